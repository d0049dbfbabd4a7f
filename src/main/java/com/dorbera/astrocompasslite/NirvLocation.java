package com.dorbera.astrocompasslite;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

public class NirvLocation {
    private LocationTracker locationTracker = null;
    private Location loc = null;

	public NirvLocation(Context context)
	{
		// Uses the network provider through FallbackLocationTracker. Only one fix is read, so the
		// providers stop at the first update.
		locationTracker = new FallbackLocationTracker(context, ProviderLocationTracker.ProviderType.NETWORK);
		locationTracker.start(new LocationTracker.LocationUpdateListener() {
			@Override
			public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {
				locationTracker.stop();
			}
		});
		loc = locationTracker.getPossiblyStaleLocation();
	}

	/**
	 * Polls every 100 ms until the tracker has any fix, stale or not, then stops the tracker. The
	 * main thread, which receives the tracker's updates, does not poll. Returns whether there is a
	 * fix: false with none on the main thread yet, or on interrupt.
	 */
	boolean waitForLocation() {
	  try {
	    while ((loc = locationTracker.getPossiblyStaleLocation()) == null && Looper.myLooper() != Looper.getMainLooper()) {
	      Thread.sleep(100);
	    }
	  } catch (InterruptedException e) {
	    // If this happens we can bomb out early.
	  }
	  if (loc != null)
	    locationTracker.stop();
	  return loc != null;
	}
	
    public double getLongitude() 
    {
    	waitForLocation();
    	return loc.getLongitude();
    	
    }
    
    public double getLatitude() 
    {
    	waitForLocation();
    	return loc.getLatitude();
    }
    
    public double getAltitude() 
    {
    	waitForLocation();
    	return loc.getAltitude();
    }
    
    public boolean locationAvailable()
    {
    	// Counts only a current fix, while the getters above accept a stale one.
    	return locationTracker.hasLocation();
    }
}
