package br.com.obvitro.android.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import br.com.obvitro.android.gps.GpsService;
import br.com.galrivik.android.rastreamento.services.SyncService;

/**
 * Starts and binds the GPS and sync services and keeps the bound instances. The Context comes from
 * AppData, so AppData.initialize must run first.
 */
public class AppServices {

	private static AppServices instance;

	// Servico de Rastreamento
	private SyncService srvSyncService;
	private boolean srvSyncBound;
	// Servico de GPS
	private GpsService srvGpsService;
	private boolean srvGpsBound;
	
	private Runnable onBoundServices;
	
    /** 
     * Retorna referência única desta instancia singleton
     */
	public static AppServices getInstance() {
		if(instance == null) {
			instance = new AppServices();
		}
		return instance;
	}
	
    /**
     * Constructor Restrito
     */
    private AppServices() { }
    
    public void startServices(Runnable onBound) {
    	// The callback runs once per connected service, so it fires twice, in either order. When
    	// it first runs, the other getter may still return null.
    	onBoundServices = onBound;
		Context context = AppData.getInstance().getAppContext();
		// Servico GPS
		Intent iGpsService = new Intent(context, GpsService.class);
		// Starting before binding keeps the service running after unbind, until stopServices calls
		// stopService.
		context.startService(iGpsService);
		// A binding made counts as bound at once, so stopServices unbinds it even before it connects.
		srvGpsBound = context.bindService(new Intent(context, GpsService.class), 
				srvConnGpsService, Context.BIND_AUTO_CREATE);
		// Servico de Rastreamento
		Intent iService = new Intent(context, SyncService.class);
		context.startService(iService);
		srvSyncBound = context.bindService(new Intent(context, SyncService.class), 
				srvConnSyncService, Context.BIND_AUTO_CREATE);
    }
    
    public void stopServices() {
		Context context = AppData.getInstance().getAppContext();
		// Unbinds only what is bound, because unbindService on a connection that is not registered
		// throws IllegalArgumentException.
		if (srvGpsBound) {
			context.unbindService(srvConnGpsService);
			srvGpsBound = false;
		}
		if (srvSyncBound) {
			context.unbindService(srvConnSyncService);
			srvSyncBound = false;
		}
		Intent iService = new Intent(context, SyncService.class);
		context.stopService(iService);
		Intent iGpsService = new Intent(context, GpsService.class);
		context.stopService(iGpsService);
    }
    
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection srvConnGpsService = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Cast the IBinder and get the GpsService instance
				GpsService.GpsServiceBinder binder = (GpsService.GpsServiceBinder) service;
				srvGpsService = binder.getService();
				srvGpsBound = true;
				// Executa callback
				if(onBoundServices != null) {
					onBoundServices.run();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared. getGpsService keeps returning the last instance.
				srvGpsBound = false;
			}
	};
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection srvConnSyncService = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Cast the IBinder and get the SyncService instance
				SyncService.SyncServiceBinder binder = (SyncService.SyncServiceBinder) service;
				srvSyncService = binder.getService();
				srvSyncBound = true;
				// Executa callback
				if(onBoundServices != null) {
					onBoundServices.run();
				}				
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared. getSyncService keeps returning the last instance.
				srvSyncBound = false;
			}

	};
	
    /**
     * Null until onServiceConnected has run for this service.
     */
    public GpsService getGpsService() {
    	return srvGpsService;
    }
    
    public SyncService getSyncService() {
    	return srvSyncService;
    }
    
 }
