/*
 * A bound, sticky Android service that owns one GpsListener. onCreate registers the listener and
 * stores each fix it forwards in AppData.LOCATION, and onDestroy unregisters it. Clients get this
 * instance through GpsServiceBinder and read the time, GPS state and location.
 */
package br.com.obvitro.android.gps;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import br.com.obvitro.android.data.AppData;

/*
 * Gps Service
 */

public class GpsService extends Service{
	
	private GpsListener gpsListener;
	
	private final IBinder mBinder = new GpsServiceBinder();
	
	@Override
	public IBinder onBind(Intent intent) {		
		return mBinder;
	}

	public class GpsServiceBinder extends Binder {
		
		public GpsService getService(){
			return GpsService.this;
		}
	}
	
	@Override
    public void onCreate() {
		
		gpsListener = new GpsListener();
		
		gpsListener.setOnLocationResult( new ILocationResultAction() {
			
			@Override
			public void onLocationUpdate( Location location ) {
				
				AppData.LOCATION = location;
			}
		});
		
		this.gpsListener.registerListener(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
    public void onDestroy() {
		
		this.gpsListener.unregisterListener();
		this.stopSelf();
	}
	
	public long currentTimeMillis(){
		
		return this.gpsListener.currentTimeMillis();
	}
	
	public boolean isUptodate(){
		// True once a fix is held, since currentTimeMillis returns -1 without one.
		return ( this.currentTimeMillis() > 0 );
	}
	
	public boolean isGpsEnabled(){
		return ( this.gpsListener.isGpsEnabled(this) );
	}
	
	public Location getLocation(){
		
		return this.gpsListener.getLocation();
	}
}
