/*
 * Joins two single-provider trackers, one for the preferred provider type and one for the other,
 * and starts and stops them together. Reads ask the preferred tracker first and fall back to the
 * other. Every update from either tracker is passed on to the one listener.
 */
package com.dorbera.astrocompasslite;

import android.content.Context;
import android.location.Location;

/**
 * Answers from the preferred provider, and from the other one while the preferred has no fix.
 */
public class FallbackLocationTracker implements LocationTracker, LocationTracker.LocationUpdateListener {

    private final ProviderLocationTracker preferred;
    private final ProviderLocationTracker other;
    private LocationUpdateListener listener = null;

    public FallbackLocationTracker(Context context, ProviderLocationTracker.ProviderType type) {
        // The other tracker always uses the opposite provider, so the pair covers both network and
        // GPS.
        preferred = new ProviderLocationTracker(context, type);
        other = new ProviderLocationTracker(context, type == ProviderLocationTracker.ProviderType.NETWORK
                ? ProviderLocationTracker.ProviderType.GPS : ProviderLocationTracker.ProviderType.NETWORK);
    }

    @Override
    public void start() {
        preferred.start(this);
        other.start(this);
    }

    @Override
    public void start(LocationUpdateListener update) {
        start();
        listener = update;
    }

    @Override
    public void stop() {
        preferred.stop();
        other.stop();
    }

    @Override
    public Location getLocation() {
        // A fix from the preferred provider since start wins; otherwise the other's is returned,
        // which is null when neither has one.
        return preferred.hasLocation() ? preferred.getLocation() : other.getLocation();
    }

    @Override
    public Location getPossiblyStaleLocation() {
        Location loc = preferred.getPossiblyStaleLocation();
        return loc != null ? loc : other.getPossiblyStaleLocation();
    }

    @Override
    public boolean hasLocation() {
        return preferred.hasLocation() || other.hasLocation();
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return preferred.hasPossiblyStaleLocation() || other.hasPossiblyStaleLocation();
    }

    @Override
    public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
        // Updates from both providers arrive here without saying which one sent them; each carries
        // its own provider's previous fix.
        if (listener != null)
            listener.onUpdate(oldLoc, oldTime, newLoc, newTime);
    }
}
