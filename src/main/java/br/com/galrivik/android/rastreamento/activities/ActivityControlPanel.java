/*
 * Hub screen that shows the plate of the vehicle in AppData.CURRENT_VEHICLE and the company of
 * AppData.CURRENT_USER, and opens the vehicle search, vehicle status and diagnostic screens for a
 * result. The vehicle search path first fetches the vehicle list on a background thread when the
 * local table is empty, and only then starts the search. A returned selection replaces
 * CURRENT_VEHICLE and the labels are redrawn. Listeners reach the activity through the static
 * instance, which onCreate sets before wiring them.
 */
package br.com.galrivik.android.rastreamento.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.util.ActionAsync;
import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

public class ActivityControlPanel extends Activity {

	public static final int ID = 1;

	/**
	 * Set in onCreate; the click listeners and result callbacks reach the activity through it
	 * rather than through the enclosing this.
	 */
	private static ActivityControlPanel instance;

	private ImageButton	 btnBackActivity;
	private ImageButton  btnVehicleSearch;
	private ImageButton  btnVehicleStatus;
	private ImageButton  btnSynchronization;
	private ImageView	 imgSync;
	private TextView  	 txtPlate;
	private TextView  	 txtCompany;
	private TextView  	 txtSync;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window requests come before setContentView, since Android rejects a feature request
		// once the content view is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							  WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.activity_control_panel);
		instance = this;

		btnBackActivity		= (ImageButton) findViewById(R.id.actControlPanel_btnBackActivity);
		btnVehicleSearch	= (ImageButton) findViewById(R.id.actControlPanel_btnVehicleSearch);
		btnVehicleStatus	= (ImageButton) findViewById(R.id.actControlPanel_btnVehicleStatus);
		btnSynchronization	= (ImageButton) findViewById(R.id.actControlPanel_btnSync);
		imgSync 	 		= (ImageView) 	findViewById(R.id.actControlPanel_imgSync);
		txtPlate 	 		= (TextView)  	findViewById(R.id.actControlPanel_txtPlate);
		txtCompany 	 		= (TextView)  	findViewById(R.id.actControlPanel_txtCompany);
		txtSync 	 		= (TextView)  	findViewById(R.id.actControlPanel_txtSyncStatus);
		
		configureImageButtonActions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes plate and company each time the screen comes back to the front, so a vehicle
		// or user changed elsewhere shows up.
		setActiveVehicle();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The back key is ignored; the screen closes only through btnBackActivity, which sets
	 * RESULT_OK.
	 */
	@Override
	public void onBackPressed() {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the vehicle search are handled; any other request code is ignored.
		switch(requestCode) {
			case ActivityVehicleSearch.ID : {
				// A selection with a null extra keeps the previous vehicle, and so does any other
				// result code such as a cancelled search, but the labels are still refreshed
				// below.
				if(resultCode == AppData.RESULT_VEHICLE_SELECTED) {
					Object objVehicle = data.getExtras().get("selected.vehicle");
					if (objVehicle != null) {
						AppData.CURRENT_VEHICLE = (Vehicle) objVehicle;
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setActiveVehicle();
					}
				});
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		super.onOptionsItemSelected(item);
		return false;
	}

	private void configureImageButtonActions() {
		/* Botoes de Acao */

		btnBackActivity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				instance.setResult(RESULT_OK, intent);
				instance.finish();
			}
		});

		btnVehicleSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fetch runs off the UI thread; the search opens once it is done.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// The server list is requested only when the local vehicle table has no
						// rows; otherwise the search opens on the stored rows.
						if (DatabaseHandler.getInstance().getTableVehicleAdapter().count() == 0) {
							AppServices.getInstance().getSyncService().sendGetListVehicles();
						}
					}
				};

				// ActionAsync runs this on the UI thread after task has finished, so the search
				// screen starts only once any fetch has returned.
				Runnable onFetchComplete = new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(ActivityControlPanel.instance, ActivityVehicleSearch.class);
						instance.startActivityForResult(i, ActivityVehicleSearch.ID);
					}
				};

				new ActionAsync(task, onFetchComplete).execute();
			}
		});

		btnVehicleStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityControlPanel.instance, ActivityVehicleStatus.class);
				instance.startActivityForResult(i, ActivityVehicleStatus.ID);
			}
		});

		btnSynchronization.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityControlPanel.instance, ActivityDiagnostic.class);
				instance.startActivityForResult(i, ActivityDiagnostic.ID);
			}
		});
	}

	/* Especificos */

	private void setActiveVehicle() {
		// The status button follows the current vehicle: with none selected it is disabled and the
		// plate is blank, so the status screen cannot open without a vehicle.
		if (AppData.CURRENT_VEHICLE != null) {
			btnVehicleStatus.setEnabled(true);
			Vehicle vehicle = AppData.CURRENT_VEHICLE;
			txtPlate.setText(vehicle.getPlate());
		} else {
			btnVehicleStatus.setEnabled(false);
			txtPlate.setText("");
		}
		if(AppData.CURRENT_USER != null) {
			txtCompany.setText(AppData.CURRENT_USER.getCompany());
		} else {
			txtCompany.setText("");
		}
	}
}
