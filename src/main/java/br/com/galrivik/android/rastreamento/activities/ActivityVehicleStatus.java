/*
 * Shows the latest status of AppData.CURRENT_VEHICLE. onCreate shows a wait dialog and runs an
 * ActionAsync task that asks the sync service for equipment data, then reads the newest stored row
 * for the plate and fills the text views through refreshEqpData. While the screen is resumed, a
 * daemon Timer checks every 15 seconds whether the service has new data, and if so reloads the
 * row, refreshes the views and shows a toast. listEqpData is shared by the task, the timer and the
 * map button, which opens ActivityMap with its first entry.
 */
package br.com.galrivik.android.rastreamento.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.util.ActionAsync;
import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.ws.rastreamento.data.EqpData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityVehicleStatus extends Activity
{
	/**
	 * Set in onCreate; the button listeners and the toast use it as the activity.
	 */
	private static ActivityVehicleStatus instance;
	private ImageButton					btnBackActivity;
	private ImageButton					btnMap;
		
	private AlertDialog					alertNetworkNokSync;
	private AlertDialog					alertVehicleStatus;
	
	/**
	 * Non-null only between startUpdate and cancelUpdate, which tracks the resumed period.
	 */
	private Timer						tmrRefreshPosition;
	/**
	 * Holds the list last read for the current plate; the map button sends its first element.
	 */
	private List<EqpData> 				listEqpData;
	
	private TextView					txtIgnition;
	private TextView					txtLatitude;
	private TextView					txtLongitude;
	private TextView					txtOdometer;
	private TextView					txtPlate;
	private TextView					txtSerial;
	private TextView					txtTimestamp;
	private TextView					txtVelocity;
	
	/**
	 * Static and recreated on each onCreate. The pattern gives day/month/year, then hours:minutes,
	 * with a dot before the seconds.
	 */
	private static SimpleDateFormat sdf;
	
	/**
	 * Coordinates with decimal commas turned into dots, for example "-23,5" becomes "-23.5".
	 */
	private String						currentLat;
	private String						currentLng;
	
	private static final String ALERT_NETWORK_TITLE = "Localização";
	private static final String ALERT_NETWORK_SYNC_NOK_TEXT = "Não foi possível atualizar os status do veículo.";
	
	private static final String ALERT_SYNC_TITLE = "Localização";
	private static final String ALERT_SYNC_TEXT = "Aguarde, solicitando dados do veículo...";
	
	public static final int ID = 6;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_vehicle_status);		
		
		instance = this;
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm.ss");
		
		btnBackActivity = (ImageButton) findViewById(R.id.actMap_btnBack);
		btnMap = (ImageButton) findViewById(R.id.actVehicleStatus_btnMap);	
		txtIgnition = (TextView) findViewById(R.id.actVehicleStatus_txtIgnition);
		txtLatitude = (TextView) findViewById(R.id.actVehicleStatus_txtLatitude);
		txtLongitude = (TextView) findViewById(R.id.actVehicleStatus_txtLongitude);
		txtOdometer = (TextView) findViewById(R.id.actVehicleStatus_txtOdometer);
		txtPlate = (TextView) findViewById(R.id.actVehicleStatus_txtPlate);
		txtSerial = (TextView) findViewById(R.id.actVehicleStatus_txtSerial);
		txtTimestamp = (TextView) findViewById(R.id.actVehicleStatus_txtTimestamp);
		txtVelocity = (TextView) findViewById(R.id.actVehicleStatus_txtVelocity);
		
		// Only refreshEqpData enables the button, and it runs only after a non-empty list has been
		// stored, so a map click always finds a first element.
		this.btnMap.setEnabled(false);
		
		configureImageButtonActions();
		createAlert();
		updateVehicleStatus();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reopens the database if needed before the timer starts reading from it.
		if(!DatabaseHandler.getInstance().isOpen())
		{
			DatabaseHandler.getInstance().open();
		}
		// Paired with cancelUpdate in onPause, so polling runs only while the screen is in the
		// foreground.
		this.startUpdate();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		this.cancelUpdate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Left empty so the hardware back key does nothing; the screen closes through the back button.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);		
		return true;
	}
	
	private void configureImageButtonActions()
	{
		this.btnBackActivity.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				Intent intent = new Intent();
				ActivityVehicleStatus.instance.setResult(Activity.RESULT_OK, intent);
				ActivityVehicleStatus.instance.finish();
			}
		});
		
		this.btnMap.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				// Starts the map with the first status row under "eqp.data"; no result is
				// requested.
				Intent i = new Intent(ActivityVehicleStatus.instance, ActivityMap.class);
				i.putExtra("eqp.data", listEqpData.get(0));
				ActivityVehicleStatus.instance.startActivity(i);
			}
		});
	}
	
	private void createAlert()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(ActivityVehicleStatus.ALERT_NETWORK_TITLE);
		alertBuilder.setMessage(ActivityVehicleStatus.ALERT_NETWORK_SYNC_NOK_TEXT);		
		this.alertNetworkNokSync = alertBuilder.create();
		this.alertNetworkNokSync.setCancelable(false);
		this.alertNetworkNokSync.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ActivityVehicleStatus.this.alertNetworkNokSync.cancel();
			}
		});

		// The same builder is reused, so the title and message are set again before the second
		// create().
		alertBuilder.setTitle(ActivityVehicleStatus.ALERT_SYNC_TITLE);
		alertBuilder.setMessage(ActivityVehicleStatus.ALERT_SYNC_TEXT);		
		this.alertVehicleStatus = alertBuilder.create();
		// Has no button; the task dismisses it once the sync call returns or fails.
		this.alertVehicleStatus.setCancelable(false);
	}
	
	private void updateVehicleStatus()
	{
		this.alertVehicleStatus.show();
		
		Runnable task = new Runnable()
		{
			@Override
			public void run() 
			{				
				// Starts false so that an exception from the sync call counts as a failure and
				// raises the alert.
				boolean sucesso = false;
				try
				{
					sucesso = AppServices.getInstance().getSyncService().sendGetEqpData();	
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}	
				// Closed before the database read, whether or not the sync succeeded.
				ActivityVehicleStatus.this.alertVehicleStatus.cancel();
				
				// The local table is read even after a failed sync, so rows stored earlier can be
				// shown together with the failure alert.
				if(AppData.CURRENT_VEHICLE != null)
				{
					String plate = AppData.CURRENT_VEHICLE.getPlate();
					listEqpData = DatabaseHandler.getInstance().getTableVehicleStatusAdapter().getListEqpData(plate, 1);
					if(listEqpData.size() > 0)
					{
						refreshEqpData(listEqpData.get(0));	
						// The service is released only when a row was actually displayed.
						AppServices.getInstance().getSyncService().releaseEqpData();
					}
				}

				if(!sucesso)
				{	
					ActivityVehicleStatus.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							ActivityVehicleStatus.this.alertNetworkNokSync.show();
						}
					});
				}
			}
		};
		
		// Left empty because the task itself posts every UI change.
		Runnable onSyncComplete = new Runnable()
		{
			@Override
			public void run() 
			{
				
			}
		};
		
		ActionAsync actSync = new ActionAsync(task, onSyncComplete);
		actSync.execute();
	}
	
	private void refreshEqpData(final EqpData eqpData)
	{
		// Posts itself to the UI thread, so the background task can call it; when the caller is
		// already on the UI thread, runOnUiThread runs it immediately.
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{			
				ActivityVehicleStatus.this.currentLat = eqpData.getLatitude().replace(",", ".");
				ActivityVehicleStatus.this.currentLng = eqpData.getLongitude().replace(",", ".");
				ActivityVehicleStatus.this.txtIgnition.setText(eqpData.isIsIgnitionOn() ? "Ligada" : "Desligada");
				ActivityVehicleStatus.this.txtLatitude.setText(eqpData.getLatitude());
				ActivityVehicleStatus.this.txtLongitude.setText(eqpData.getLongitude());
				// An odometer of 1234 is shown as "1234 km".
				ActivityVehicleStatus.this.txtOdometer.setText(Integer.toString(eqpData.getOdometer()) + " km");
				ActivityVehicleStatus.this.txtPlate.setText(eqpData.getPlate());
				ActivityVehicleStatus.this.txtSerial.setText(eqpData.getSerial());
				ActivityVehicleStatus.this.txtVelocity.setText(Integer.toString(eqpData.getVelocity()) + " km/h");				
				
				// Date treats the value as milliseconds since the epoch.
				long timestamp = eqpData.getTimestamp_evt();
				Date dt = new Date(timestamp);
	
				ActivityVehicleStatus.this.txtTimestamp.setText(sdf.format(dt));
				ActivityVehicleStatus.this.btnMap.setEnabled(true);
			}
		});
	}
	
	private void cancelUpdate()
	{
		if(this.tmrRefreshPosition != null)
		{
			this.tmrRefreshPosition.cancel();
			this.tmrRefreshPosition.purge();
		}
		
		// Cleared because a cancelled Timer cannot be scheduled again, so startUpdate builds a new
		// one on the next resume.
		this.tmrRefreshPosition = null;
	}
	
	private void startUpdate()
	{
		if(this.tmrRefreshPosition == null)
		{
			// A daemon thread, so the timer does not keep the process alive on its own.
			this.tmrRefreshPosition = new Timer("UpdateTimerTask", true);	
			// The first check runs 15000 ms after resume and then every 15000 ms, since onCreate
			// has already loaded the first data.
			this.tmrRefreshPosition.schedule(new UpdateTimerTask(), 15000, 15000);
		}
	}
	
	/**
	 * An inner class, so each run can read and replace the activity's listEqpData and post to its
	 * UI thread.
	 */
	public class UpdateTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// Exceptions are caught inside run so they cannot end the Timer thread; a failed check
			// simply waits for the next period.
			try
			{
				// The database is queried only when the sync service reports new data.
				if(AppServices.getInstance().getSyncService().hasNewEqpData())
				{
					if(AppData.CURRENT_VEHICLE != null)
					{
						String plate = AppData.CURRENT_VEHICLE.getPlate();
						// Kept in a local until it has a row, so the map button never reads an empty list.
						List<EqpData> newestEqpData = DatabaseHandler.getInstance().getTableVehicleStatusAdapter().getListEqpData(plate, 1);
						if(newestEqpData.size() > 0)
						{
							listEqpData = newestEqpData;
							// Released only after a non-empty row has been stored for display.
							AppServices.getInstance().getSyncService().releaseEqpData();
							ActivityVehicleStatus.this.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									// Reads listEqpData when the runnable executes on the UI
									// thread, not when it was posted.
									ActivityVehicleStatus.this.refreshEqpData(listEqpData.get(0));
									Toast.makeText(ActivityVehicleStatus.instance, "Nova posição detectada.", Toast.LENGTH_LONG).show();
								}
							});
						}
						
					}
				}
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}
