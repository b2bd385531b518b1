/*
 * Keeps the newest GPS fix and derives the current time from it. registerListener starts two
 * sources that both feed handlePositionResult: GPS provider updates requested every 10 s, and a
 * daemon Timer that polls the last known GPS location every 10 s. handlePositionResult keeps a fix
 * only if its fix time is newer, records elapsedRealtime when it accepts one, and passes the fix
 * to the ILocationResultAction when less than 300000 ms have passed since the previous acceptance.
 * currentTimeMillis adds the elapsed time since that snapshot to the fix time. lastKnowLocation
 * and the snapshot are shared between the timer thread and the location callbacks.
 */
package br.com.obvitro.android.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import br.com.obvitro.android.data.AppData;

import java.util.Timer;
import java.util.TimerTask;

/*
 * GPS location listener 
 * Return either a GTM fix time or last GTM fix time received by app 
 * Acquires a new GPS location every 10s 
 */

public class GpsListener {
	
	/**
	 * Updated by isGpsEnabled and by the provider enable and disable callbacks.
	 */
	private boolean gps_enabled = false;
	
	private static final int TIME_INTERVAL_UPDATE_CURRENT_LOCATION = 10000 ;
    private static final int TIME_INTERVAL_ACQUIRE_LOCATION = 10000;
    private static final int TIME_INTERVAL_TO_ACQUIRE_VALID_GPS_FIX = 300000;
    
    private Timer timer;
    private LocationManager locationManager;
    private ILocationResultAction locationResult;
    
    /**
     * elapsedRealtime when the last fix was accepted; 0 before any fix, so the first interval
     * equals the time since boot.
     */
    private long snapshotTimeSinceLastBootWithValidLocation = 0;
    private Location lastKnowLocation = null;
    
    public GpsListener(){
    	snapshotTimeSinceLastBootWithValidLocation = 0;
    }
    
    /**
     * Fetches the LocationManager on first use; any exception counts as GPS off.
     */
    public boolean isGpsEnabled( Context context ){
    	
    	if( locationManager == null )
    		locationManager = 
    				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	
    	try{
    		if( locationManager != null ){
    			
    			Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setCostAllowed(false);

				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				
    		}else{
    			gps_enabled = false;
    		}
    	}catch(Exception ex){
    		gps_enabled = false;
    	}
    	return gps_enabled;
    }
    
    public boolean registerListener( Context context ){
    	
    	boolean success = false;
    	
    	// A non-null timer marks an active registration, so a second call returns false and
    	// requests nothing.
    	if( timer == null ){
    		
    		if( locationManager == null )
    			locationManager = 
    			(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    		
    		// A minimum distance of 0 means updates are limited only by the 10 s interval.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
    				TIME_INTERVAL_ACQUIRE_LOCATION, 
    				0, 
    				listenerOnGpsChanges);
    		
    		
    		// A daemon timer thread does not keep the process alive, and the 0 delay below makes
    		// the first poll run at once.
    		timer = new Timer("GpsListener.TimerGpsUpdate", true);
    		
    		timer.scheduleAtFixedRate(new GetLastLocationTask(),
    				0,
    				TIME_INTERVAL_UPDATE_CURRENT_LOCATION );
    		
    		 success = true;
    	}
    	
    	return success;
    }
    
    public void unregisterListener(){
    	
    	if( timer != null ){
    		
    		// cancel stops future runs and purge drops the cancelled tasks; nulling both fields
    		// lets registerListener start over with a fresh LocationManager.
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    	
    	if( locationManager != null ){    				
    		
    		locationManager.removeUpdates(listenerOnGpsChanges);
    		locationManager = null;
    	}
    }
    
    public boolean hasRegisteredListener(){
    	
    	return( timer != null );
    }
    
    /*
     * Returns a valid fix, either a span of time since the last GTM fix or a real GTM fix
     * -1 if there is no last known fix
     */
    public long currentTimeMillis(){
    	
    	long systemClock = -1;
    	
    	// Example: with fix time T accepted at elapsedRealtime 50000 and a current value of 80000,
    	// the result is T + 30000. It is -1 while no fix is held.
    	if( lastKnowLocation != null ){
			
			long lastGpsTime = lastKnowLocation.getTime();
			long timeOffsetSinceLastLocation = 
					SystemClock.elapsedRealtime() - snapshotTimeSinceLastBootWithValidLocation;
			
			systemClock = lastGpsTime + timeOffsetSinceLastLocation;
		}
		
		return systemClock;
    }
    
    /*
     * Returns a GTM fix or null if no GTM fix was received
     */
    public Location getLocation(){
    	
    	return lastKnowLocation;
    }
    
    public void setOnLocationResult( ILocationResultAction locationResult ){
    	this.locationResult = locationResult;
    }
    
    private void handlePositionResult( Location gps_loc ){
		
		if( lastKnowLocation == null ){
			
			lastKnowLocation = gps_loc;
		}else{
			
			long lastGpsTime = lastKnowLocation.getTime();
			long newGpsTime = gps_loc.getTime();
			
			// Older fixes and the same fix read again (equal times) are dropped, so the snapshot
			// keeps the time when the fix was first accepted.
			if( newGpsTime <= lastGpsTime ){
				
				return;
			}
			
			lastKnowLocation = gps_loc; 
		}
		
		// Measured before the snapshot is overwritten. Example: for the first fix at
		// elapsedRealtime 1000000 the gap is 1000000, at least 300000, so no callback runs; a fix
		// 10000 ms later does trigger it.
		long locationRefreshUpdateInterval = 
				SystemClock.elapsedRealtime() - snapshotTimeSinceLastBootWithValidLocation;
		
		snapshotTimeSinceLastBootWithValidLocation = SystemClock.elapsedRealtime();
		
		if( locationRefreshUpdateInterval < TIME_INTERVAL_TO_ACQUIRE_VALID_GPS_FIX ){
			
			if( locationResult != null ){ 
				
				locationResult.onLocationUpdate( gps_loc );
			}
		}
    }
    
    private LocationListener listenerOnGpsChanges = new LocationListener(){
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		// Clearing the fix makes currentTimeMillis return -1 until a new fix arrives, while the
		// snapshot keeps its old value.
		@Override
		public void onProviderEnabled(String provider) {
			
			gps_enabled = true;
			lastKnowLocation = null; // clear last GTM fix
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
			gps_enabled = false;
			lastKnowLocation = null; // clear last GTM fix
		}
		
		@Override
		public void onLocationChanged(Location location) {
			
			if( location != null ){
				
				handlePositionResult( location );
			}
		}
	};
    
    private class GetLastLocationTask extends TimerTask {
		   
		@Override
		public void run() {
			   
			if(isGpsEnabled(AppData.getInstance().getAppContext())){
			
				if( gps_enabled ){
												
					// Returns the provider's cached fix, which handlePositionResult ignores unless
					// it is newer than the one held.
					Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					if( gps_loc != null ){ 
		        					        		
						handlePositionResult( gps_loc );
					}	
				}else{
						
					lastKnowLocation = null; // clear last GTM fix
					snapshotTimeSinceLastBootWithValidLocation = 0;	
				}
			}
						
		}
	}


   }
