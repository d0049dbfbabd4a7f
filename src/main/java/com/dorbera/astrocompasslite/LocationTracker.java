/*
 * Contract for a location source: start it, optionally with a listener given each old and new fix
 * with their times, stop it, and query current or possibly stale fixes.
 */
package com.dorbera.astrocompasslite;

import android.location.Location;

public interface LocationTracker 
{
	public interface LocationUpdateListener
	{
		public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
	}
	
	public void start ();
	public void start (LocationUpdateListener update);
	public void stop ();
	public Location getLocation ();
	public Location getPossiblyStaleLocation ();
	public boolean hasLocation ();
	public boolean hasPossiblyStaleLocation ();
}
