package com.dorbera.astrocompasslite;

import android.content.Context;

/**
 * Holds one location fix, fetched by getLocation.
 */
public class LocationHandlerActivity
{
	protected Boolean accessLock = false;
	protected double longitude = 0,latitude = 0;
	NirvLocation loc = null;

	public void getLocation(Context context)
	{
		loc = new NirvLocation(context);
		// With no fix yet, locationAvailable stays as it was.
		if (!loc.waitForLocation())
			return;
		longitude = loc.getLongitude();
		latitude = loc.getLatitude();
		// Set only after both coordinates are read, so locationAvailable is true once getLocation
		// returns with a fix.
		accessLock = true;	    
	}		

	double getLongitude()
	{
		synchronized (accessLock) {
			return longitude;
		}
	}

	double getLatitude()
	{
		synchronized (accessLock) {
			return latitude;
		}
	}

	double getAltitude()
	{
		synchronized (accessLock) {
			return loc.getAltitude();
		}
	}
	boolean locationAvailable()
	{
		synchronized (accessLock) {
			return accessLock;
		}
	}

}
