/*
 * Follows one Android location provider. It keeps the latest fix since start and its arrival time,
 * and tells a listener of each new fix together with the previous one. Between start and stop it
 * is registered with the LocationManager; a second start while running does nothing.
 */
package com.dorbera.astrocompasslite;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Tracks the fixes of one location provider.
 */
public class ProviderLocationTracker implements LocationTracker, LocationListener {

    public enum ProviderType { NETWORK, GPS }

    private final LocationManager locationManager;
    private final String provider;
    private Location lastLocation = null;
    /**
     * Wall-clock millis when lastLocation arrived, or 0 before the first fix.
     */
    private long lastTime = 0;
    private boolean running = false;
    private LocationUpdateListener listener = null;

    public ProviderLocationTracker(Context context, ProviderType type) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        provider = type == ProviderType.NETWORK ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    @Override
    public void start() {
        if (running)
            return;
        running = true;
        // A restart forgets the old fix, so hasLocation means there has been a fix since this
        // start.
        lastLocation = null;
        lastTime = 0;
        // Zero minimum time and distance ask for every fix the provider produces.
        locationManager.requestLocationUpdates(provider, 0, 0, this);
    }

    @Override
    public void start(LocationUpdateListener update) {
        start();
        listener = update;
    }

    @Override
    public void stop() {
        if (running) {
            locationManager.removeUpdates(this);
            running = false;
            // lastLocation is kept after stop, so getLocation still answers.
            listener = null;
        }
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public Location getPossiblyStaleLocation() {
        if (lastLocation != null)
            return lastLocation;
        // Before any fix since start, falls back to the provider's last known location, which may
        // be old or null.
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public boolean hasLocation() {
        return lastLocation != null;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return getPossiblyStaleLocation() != null;
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        long now = System.currentTimeMillis();
        // The listener sees the previous fix and time (null and 0 for the first) before the fields
        // move on.
        if (listener != null)
            listener.onUpdate(lastLocation, lastTime, newLoc, now);
        lastLocation = newLoc;
        lastTime = now;
    }
}
