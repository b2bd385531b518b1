/*
 * Startup screen that checks the device before tracking begins and lets the driver go on to login
 * or the control panel. onCreate binds the views, wires the buttons, builds the dialogs,
 * initializes AppData and starts the app services; their completion callback runs the hardware
 * check on the main thread. Each resume resets the status view, reruns the check when the GPS
 * service exists, listens for network changes and starts a one-second clock timer, and onPause
 * removes the listener and the timer. The database is opened in onStart, and it is closed in
 * onDestroy after the services are stopped.
 */
package br.com.galrivik.android.rastreamento.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.gps.GpsService;
import br.com.obvitro.android.network.INetworkStateChanged;
import br.com.obvitro.android.network.NetworkStateReceiver;
import br.com.galrivik.android.app_rastreamento.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityInit extends Activity {
	public static final int ID = 5;
	/**
	 * Set in onCreate to the most recently created instance. The clock timer, the button listeners
	 * and the dialogs reach this activity through it.
	 */
	private static ActivityInit instance;
	
	/**
	 * Day-first, 24-hour pattern. In the clock timer it is used only inside the runOnUiThread
	 * block, so there it runs on the main thread.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
	
	private AlertDialog alertGps;
	private AlertDialog alertNetworkNok;
	private AlertDialog alertNetworkNokSync;
	private AlertDialog alertFirstAuth;
	
	private static final String ALERT_GPS_TITLE = "GPS";
	private static final String ALERT_GPS_TEXT = "Ative a configuração de Gps de seu dispositivo.";
	private static final String ALERT_NETWORK_TITLE = "Conectividade";
	private static final String ALERT_NETWORK_NOK_TEXT = "Problemas com a rede. Ative a comunicação de dados de seu dispositivo.";
	private static final String ALERT_NETWORK_SYNC_NOK_TEXT = "Não foi possível se conectar à central.";
	private static final String ALERT_FIRSTAUTH_TITLE = "Primeiro Acesso";
	private static final String ALERT_FIRSTAUTH_TEXT = "Algumas configurações do sistema serão solicitadas e atualizadas para que você utilize o sistema.";

	/**
	 * Created on resume only when null, then cancelled and nulled in onPause, so at most one clock
	 * timer runs while the screen is visible.
	 */
	private Timer timerClockUpdate;
	private ImageButton btnSettings;
	private ImageView imgHome;
	private ImageView btnLogout;
	private ImageView imgGps;
	private ImageView imgWifi;
	private ProgressBar pbarStatus;
	private TextView txtTitle;
	private TextView txtSubtitle;
	private TextView txtClock;
	private TextView txtUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.activity_init);
		
		instance = this;
		
        txtUsername = (TextView)findViewById(R.id.actInit_txtUsername);
		btnLogout = (ImageView)findViewById(R.id.actInit_imgDriverLogout);
		imgHome = (ImageView)findViewById(R.id.actInit_imgHome);
		imgGps = (ImageView)findViewById(R.id.actInit_imgGps);
		imgWifi = (ImageView)findViewById(R.id.actInit_imgWifi);
		txtTitle = (TextView)findViewById(R.id.actInit_txtTitle);
		txtSubtitle = (TextView)findViewById(R.id.actInit_txtSubtitle);
		txtClock = (TextView)findViewById(R.id.actInit_txtClock);
		btnSettings = (ImageButton)findViewById(R.id.actInit_btnSettings);
		pbarStatus = (ProgressBar)findViewById(R.id.actInit_pbar);

		configureImageButtonActions();
		createAlert();
		
		AppData.getInstance().initialize(this.getApplicationContext());
		// The completion callback may arrive off the main thread. The check touches views, so it
		// is posted with runOnUiThread.
		AppServices.getInstance().startServices(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startHardwareChecking();
					}
				});
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reopens the database on every start if it was closed, for example by an earlier
		// onDestroy. A handle that is already open is left as it is.
		if (!DatabaseHandler.getInstance().isOpen()) {
			DatabaseHandler.getInstance().open();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Puts the icons and texts back to the checking state first, so an old result is not shown
		// while the GPS service is still missing.
		this.resetHardwareStatus();
		
		// Before the services finish starting, the GPS service is null. The check then waits for
		// the startServices callback or a network change.
		if (AppServices.getInstance().getGpsService() != null) {
			this.startHardwareChecking();
		}
		
		// Every network change reruns the check on the main thread, so the Wi-Fi icon, the toast
		// and the status follow the connection.
		NetworkStateReceiver.registerNetworkStateCallback(new INetworkStateChanged() {
			@Override
			public void onChange(boolean isNetworkOnline) {	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startHardwareChecking();	
					}
				});
			}
		});
		
		// The logout icon shows whether there is a user to log out: the active icon with a name,
		// or the disabled icon with an empty name.
		if (AppData.CURRENT_USER != null){
			String username = AppData.CURRENT_USER.getName();
			txtUsername.setText(username);
			btnLogout.setImageDrawable(getResources().getDrawable(R.drawable.delete_icon));
		} else {
			txtUsername.setText("");
			btnLogout.setImageDrawable(getResources().getDrawable(R.drawable.delete_disabled_icon));
		}
		
        // Daemon timer whose first tick comes after 1000 ms and then every 1000 ms. Each tick
        // shows the GPS service time when the fix is up to date, otherwise a searching message
        // with the disabled GPS icon. The same fallback is used while the service is null.
        if (timerClockUpdate == null) {
            timerClockUpdate = new Timer("InitActivity.TimerClockUpdate", true);
            timerClockUpdate.scheduleAtFixedRate(new TimerTask() {
				public void run() {
                    ActivityInit.instance.runOnUiThread(new Runnable() {
                        public void run() {
							GpsService gpsSrv = AppServices.getInstance().getGpsService();
							
							if (gpsSrv != null) {
								if (gpsSrv.isUptodate()) {
									Date dtNow = new Date(gpsSrv.currentTimeMillis());
									String strDatetime = dateFormatter.format(dtNow);
									txtClock.setText(strDatetime);
									imgGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_enabled_icon));
								} else {
									txtClock.setText("Procurando satélites...");
									imgGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_disabled_icon));
								}
							} else {
								txtClock.setText("Procurando satélites...");
								imgGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_disabled_icon));
							}
                        }
                    });
                }
            }, 1000L, 1000L);
        }
	}
	
	public void onPause() {
		super.onPause();
		// Registered again on the next resume.
		NetworkStateReceiver.clearNetworkStateCallback();
		if (timerClockUpdate != null) {
			timerClockUpdate.cancel();
			timerClockUpdate = null;
		}
	}

	public void onDestroy() {
		super.onDestroy();

		// Stops the services started in onCreate, then closes the database opened in onStart if it
		// is still open.
		AppServices.getInstance().stopServices();
		
		if (DatabaseHandler.getInstance().isOpen()) {
			DatabaseHandler.getInstance().close();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		 // Only a login result of RESULT_USERLOGIN_AUTH_OK leads on to the control panel. Any
		 // other result or request code leaves this screen as it is.
		 switch (requestCode) {
		 case ActivityUserLogin.ID:
			 switch (resultCode) {
			 case AppData.RESULT_USERLOGIN_AUTH_OK:
				 Intent i = new Intent(instance, ActivityControlPanel.class);
				 instance.startActivity(i);
				 break;
			 default:
				 break;
			 }
			 break;
		 }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Returns true for every item, including items other than the settings entry, which do
		// nothing here.
		switch (item.getItemId()) {
		case R.id.actMenu_config:
			Intent intent = new Intent(instance, ActivityPreferences.class);
			instance.startActivity(intent);
			break;
		}
		
		return true;
	}

	private void configureImageButtonActions() {
		
		imgHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a user, home starts login for a result, which onActivityResult handles;
				// with a user, it opens the control panel directly.
				if (AppData.CURRENT_USER == null){
					Intent actAuth = new Intent(instance, ActivityUserLogin.class);
					ActivityInit.this.startActivityForResult(actAuth, ActivityUserLogin.ID);
				} else {
					Intent actControlPanel = new Intent(instance, ActivityControlPanel.class);
					startActivity(actControlPanel);
				}
			}
		});
		
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(instance, ActivityDiagnostic.class);
				instance.startActivity(i);
			}
		});
		
		btnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing both globals means the next tap on home goes through login again.
				AppData.CURRENT_USER = null;
				AppData.CURRENT_VEHICLE = null;
				btnLogout.setImageDrawable(getResources().getDrawable(R.drawable.delete_disabled_icon));
				txtUsername.setText("");
			}
		});
	}

	private void createAlert() {
		// One builder is reused for all four dialogs, and create() takes the title and message set
		// just before it, so each setTitle/setMessage pair must stay ahead of its create().
		// setCancelable(false) keeps each dialog up until its Ok button is pressed.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		
		alertBuilder.setTitle(ALERT_GPS_TITLE);
		alertBuilder.setMessage(ALERT_GPS_TEXT);
		alertGps = alertBuilder.create();
		alertGps.setCancelable(false);
		alertGps.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closes the dialog and opens the system location settings so GPS can be turned
				// on; the next resume reruns the check.
				alertGps.cancel();
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		
		alertBuilder.setTitle(ALERT_NETWORK_TITLE);
		alertBuilder.setMessage(ALERT_NETWORK_NOK_TEXT);
		alertNetworkNok = alertBuilder.create();
		alertNetworkNok.setCancelable(false);
		alertNetworkNok.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertNetworkNok.cancel();
			}
		});
		
		alertBuilder.setTitle(ALERT_NETWORK_TITLE);
		alertBuilder.setMessage(ALERT_NETWORK_SYNC_NOK_TEXT);
		alertNetworkNokSync = alertBuilder.create();
		alertNetworkNokSync.setCancelable(false);
		alertNetworkNokSync.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertNetworkNokSync.cancel();
			}
		});
		
		alertBuilder.setTitle(ALERT_FIRSTAUTH_TITLE);
		alertBuilder.setMessage(ALERT_FIRSTAUTH_TEXT);
		alertFirstAuth = alertBuilder.create();
		alertFirstAuth.setCancelable(false);
		alertFirstAuth.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancels only if the dialog is still showing, then opens the diagnostic screen
				// either way.
				if (alertFirstAuth.isShowing()) {
					alertFirstAuth.cancel();
				}
				Intent intent = new Intent(instance, ActivityDiagnostic.class);
				instance.startActivity(intent);
			}
		});
	}
	
	private void resetHardwareStatus() {
		this.imgGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_disabled_icon));
		this.imgWifi.setImageDrawable(getResources().getDrawable(R.drawable.wifi_disabled_icon));
		this.txtTitle.setText("Checando dispositivo...");
		this.txtSubtitle.setText("Aguarde...");
		this.pbarStatus.setIndeterminate(true);
	}
	
	private void startHardwareChecking() {
		// The check reads the GPS service. Until it is bound (a network change, or the sync
		// service connecting first), the startServices callback runs the check once it is.
		if (AppServices.getInstance().getGpsService() == null) {
			return;
		}
    	// The subtitle collects each failing part, joined by " / ". Offline with GPS off gives
    	// "Conectividade limitada / Gps desabilitado", while online with GPS off gives just "Gps
    	// desabilitado".
    	String message = "";
    	
		boolean networkEnabled = NetworkStateReceiver.isOnline();
		imgWifi.setImageDrawable(getResources().getDrawable(networkEnabled ? R.drawable.wifi_enabled_icon : R.drawable.wifi_disabled_icon));
		if (!networkEnabled) {
			message += "Conectividade limitada";
			Toast.makeText(this, ALERT_NETWORK_NOK_TEXT, Toast.LENGTH_SHORT).show();
		}
    	
		boolean isGpsEnabled = AppServices.getInstance().getGpsService().isGpsEnabled();
		boolean isGpsUptodate = AppServices.getInstance().getGpsService().isUptodate();
		// The GPS icon needs both an enabled receiver and an up-to-date fix, and the clock timer
		// may change it again on its next tick.
		imgGps.setImageDrawable(getResources().getDrawable((isGpsEnabled && isGpsUptodate ? R.drawable.gps_enabled_icon : R.drawable.gps_disabled_icon)));
		if (!isGpsEnabled) {
			if (message.length() > 0) message += " / ";
			message += "Gps desabilitado";
			alertGps.show();
		}
		
		pbarStatus.setIndeterminate(false);
		// Only GPS decides success. With the network down but GPS on, home stays enabled and the
		// subtitle reads "Dispositivo Ok.", so the offline state shows only in the Wi-Fi icon and
		// the toast.
		boolean success = isGpsEnabled;
		if (!success) {
			txtTitle.setText("Verifique configurações.");
			txtSubtitle.setText(message);
			imgHome.setEnabled(false);
			imgHome.setImageDrawable(getResources().getDrawable(R.drawable.car_blue_icon));
		} else {
			txtTitle.setText("Checagem concluída.");
			txtSubtitle.setText("Dispositivo Ok.");
			imgHome.setEnabled(true);
			imgHome.setImageDrawable(getResources().getDrawable(R.drawable.car_blue_icon));
		}
	}
	
	public void onClockUpdate(Long systemClock) {
		// Ignores zero and negative values, which leaves the previous text. The view is looked up
		// through instance rather than through the txtClock field.
		if (systemClock > 0) {
			Date dtSystem = new Date(systemClock);
			String strDate = dateFormatter.format(dtSystem);
			TextView txtClock = (TextView)instance.findViewById(R.id.actInit_txtClock);
			txtClock.setText(strDate);
		}
	}
}
