package com.dorbera.astrocompasslite;

import android.content.Context;
import android.location.Location;

public class NirvLocation {
    private LocationTracker locationTracker = null;
    private Location loc = null;

	public NirvLocation(Context context)
	{
		// Uses the network provider through FallbackLocationTracker.
		locationTracker = new FallbackLocationTracker(context, ProviderLocationTracker.ProviderType.NETWORK);
		locationTracker.start();
		loc = locationTracker.getPossiblyStaleLocation();
	}

	/**
	 * Polls every 100 ms until the tracker has any fix, stale or not. It returns only then, or on
	 * interrupt, when loc can still be null.
	 */
	void waitForLocation() {
	  try {
	    while ((loc = locationTracker.getPossiblyStaleLocation()) == null) {
	      Thread.sleep(100);
	    }
	  } catch (InterruptedException e) {
	    // If this happens we can bomb out early.
	  }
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
