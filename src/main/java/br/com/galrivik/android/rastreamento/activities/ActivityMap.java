/*
 * Map screen that places a marker at the equipment position passed in the starting intent and
 * keeps it current. Each resume clears the map, reads the "eqp.data" extra once, centres on that
 * position and starts a 30-second timer, and onPause cancels the timer. On each tick, when the
 * sync service reports new data and a vehicle is selected, the newest stored entry for the
 * vehicle's plate replaces eqpData. The marker is then redrawn on the main thread. The back key is
 * ignored, so only the back button leaves the screen.
 */
package br.com.galrivik.android.rastreamento.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.ws.rastreamento.data.EqpData;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMap extends FragmentActivity {
	
	private static ActivityMap instance;
	private GoogleMap googleMap;

	private Timer tmrRefreshPosition;
	private EqpData eqpData;
	
	private ImageButton btnBack;
	private ImageButton btnPosition; 

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_map);

		instance = this;
		btnBack = (ImageButton)findViewById(R.id.actMap_btnBack);
		btnPosition = (ImageButton)findViewById(R.id.actMap_btnPosition);
		
		configureImageButtonActions();
	}
	
	@Override
	public void onBackPressed() {}

	@Override protected void onResume() {
		super.onResume();
		
		// The "eqp.data" extra is read only when a map exists, because setCurrentPosition needs
		// both, and only once, so newer data from the timer survives a pause.
		if (this.initilizeMap()) {	
			if (eqpData == null) {
				eqpData = (EqpData)getIntent().getExtras().getSerializable("eqp.data");
			}
			this.setCurrentPosition();
		} else {
			// map could not be created; check Google Play services
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);			
		}
		this.startUpdate();
	}
	
	@Override public void onPause() {
		super.onPause();
		this.cancelUpdate();
	}

	private void configureImageButtonActions() {
		btnBack.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Sends RESULT_OK with an empty intent, so the caller gets no data back.
				Intent i = new Intent();
				ActivityMap.instance.setResult(RESULT_OK, i);
				ActivityMap.instance.finish();
			}
		});
		
		btnPosition.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				setCurrentPosition();
			}
		});		
	}
	
	/**
	 * Returns false when the fragment is missing, when it is not a map fragment, or when getMap
	 * yields null and clear() throws. googleMap is then null, so setCurrentPosition does nothing.
	 * clear() removes the markers from any earlier resume.
	 */
	private boolean initilizeMap() {
		boolean success = false;
		try {
			Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.map);
			SupportMapFragment mapFragment = (SupportMapFragment)fragment;
			googleMap = mapFragment.getMap();
			googleMap.clear();
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			googleMap = null;
		}
		return success;
	}
	
	private void setCurrentPosition() {
		// Without a map there is nothing to place, whether from the button or the timer.
		if (googleMap == null) {
			return;
		}
		// The coordinates are strings and are parsed here, so a non-numeric value throws
		// NumberFormatException. Each call adds another marker; only the clear() in initilizeMap
		// removes old ones.
		String latitude = eqpData.getLatitude();
		String longitude = eqpData.getLongitude();
	
		Double dLat = Double.parseDouble(latitude);
		Double dLng = Double.parseDouble(longitude);		
		LatLng gPoint = new LatLng(dLat, dLng);
				
		Marker mPoint = googleMap.addMarker(new MarkerOptions()
                .title("Posição")
                .position(gPoint)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_green_icon)));

		// Centres the camera on the new marker at zoom level 16.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoint.getPosition(), 16));
	}
	
	private void cancelUpdate() {
		if (tmrRefreshPosition != null) {
			tmrRefreshPosition.cancel();
			tmrRefreshPosition.purge();
		}	
		// Nulling the field lets the next startUpdate create a new timer, since a cancelled Timer
		// cannot take new tasks.
		tmrRefreshPosition = null;
	}
	
	private void startUpdate() {
		if (tmrRefreshPosition == null) {
			tmrRefreshPosition = new Timer("ActivityMap.UpdateTimerTask", true);
			// 30000 ms: the first run comes 30 s after resume, then one every 30 s.
			int refreshInterval = 30000;
			tmrRefreshPosition.schedule(new UpdateTimerTask(), refreshInterval, refreshInterval);
		}
	}
	
	public class UpdateTimerTask extends TimerTask {
		@Override public void run() {
			// check has new locations and create system message
			try {
				// Runs on the timer thread: the data check and the database read happen here, and
				// only the map and toast go to the main thread. The empty catch stops any
				// exception from ending the Timer thread, so the next tick still runs.
				if (AppServices.getInstance().getSyncService().hasNewEqpData() && AppData.CURRENT_VEHICLE != null) {
					String plate = AppData.CURRENT_VEHICLE.getPlate();
					List<EqpData> listEqpData = DatabaseHandler.getInstance().getTableVehicleStatusAdapter().getListEqpData(plate, 1);
					if (listEqpData.size() > 0) {
						// Takes the first entry of the list as the new position. An empty list
						// leaves eqpData and the map as they are.
						ActivityMap.instance.eqpData = listEqpData.get(0);
						
						AppServices.getInstance().getSyncService().releaseEqpData();

						runOnUiThread(new Runnable() {
							@Override public void run() {
								// map calls must run on the main thread
								setCurrentPosition();
								Toast.makeText(ActivityMap.instance, "Nova posição detectada.", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
