/*
 * Runs a fixed sequence of readiness checks on a worker thread and shows one icon per check: GPS
 * enabled, GPS time up to date, network connected, ping to the configured IP, vehicle list request
 * and equipment data request. Each step shows a running icon, then a success or error icon, and
 * either calls the next step or ends the chain through finishSynchronization; the ping step shows
 * a warning instead of stopping. Checks start on their own when the screen opens and can be rerun
 * with Start, and the back button returns RESULT_OK only if the final step succeeded.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.network.NetworkHandler;
import br.com.galrivik.android.app_rastreamento.R;

public class ActivityDiagnostic extends Activity {

	public static final int ID = 2;

	private static ActivityDiagnostic instance;
	
	private ImageButton  btnBackActivity;
	private Button 		 btnCancel;
	private Button  	 btnStart;
	private ImageView    imgGps;
	private ImageView    imgGpsDatetimeOk;
	private ImageView    imgComm;
	private ImageView    imgPing;
	private ImageView    imgVehicles;
	private ImageView    imgVehicleStatus;
	private ProgressBar  pbar;
	private TextView 	 txtStatus;

	/**
	 * True only when the last check, the equipment data request, succeeded; reset to false on
	 * every start and read by the back button to choose the result code.
	 */
	private boolean success;

	/**
	 * Thread running the check chain; replaced on each Start press and cleared by Cancel.
	 */
	private Thread tSync;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							  WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.activity_diagnostic);
		instance = this;

		btnBackActivity		= (ImageButton) findViewById(R.id.actSync_btnBackActivity);
		btnCancel			= (Button) 		findViewById(R.id.actSync_btnCancel);
		btnStart			= (Button) 		findViewById(R.id.actSync_btnStart);
		txtStatus 			= (TextView)   	findViewById(R.id.actSync_txtStatus);
		imgGps 				= (ImageView)  	findViewById(R.id.actSync_imgGps);
		imgGpsDatetimeOk 	= (ImageView)  	findViewById(R.id.actSync_imgGpsDatetime);
		imgComm 			= (ImageView)  	findViewById(R.id.actSync_imgComm);
		imgPing 			= (ImageView)  	findViewById(R.id.actSync_imgCentral);
		imgVehicles 		= (ImageView)  	findViewById(R.id.actSync_imgVehicles);
		imgVehicleStatus    = (ImageView)   findViewById(R.id.actSync_imgVehicleStatus);
		pbar 				= (ProgressBar) findViewById(R.id.actSync_pbar);

		configureImageButtonActions();
		// resetSync runs here on the UI thread, so the icons are already blank when the automatic
		// start on the next line begins.
		resetSync();
		// Starts the checks as soon as the screen opens, as if the user had pressed Start.
		btnStart.performClick();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		super.onOptionsItemSelected(item);
		return false;
	}

	private void configureImageButtonActions() {
		/* Botoes de Acao */

		// Backbutton -> RESULT_OK somente se o diagnostico teve sucesso
		btnBackActivity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: if the GPS check fails, success keeps the false set by resetSync and
				// the caller gets RESULT_CANCELED.
				int resultCode = success ? RESULT_OK : RESULT_CANCELED;

				Intent intent = new Intent();
				instance.setResult(resultCode, intent);
				instance.finish();
			}
		});

		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check blocks on device or network calls, so the whole chain runs on a new
				// thread and touches views only through runOnUiThread.
				instance.tSync = new Thread(new Runnable() {
					@Override
					public void run() {
						startSynchronization();
					}
				});
				instance.tSync.start();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from the interrupt is swallowed so the back step below still runs.
				try {
					instance.tSync.interrupt();
					instance.tSync = null;
				} catch (Exception e) {}

				// Leaves through the back handler, so the result code is whatever success holds at
				// that moment.
				instance.btnBackActivity.performClick();
			}
		});
	}

	/**
	 * Called from onCreate on the UI thread and from startSynchronization on tSync; success is
	 * cleared at once, while the view reset is posted and runs before any update posted after it.
	 */
	private void resetSync() {
		success = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				instance.pbar.invalidate();
				instance.pbar.setVisibility(View.VISIBLE);
				instance.pbar.refreshDrawableState();
				instance.pbar.setIndeterminate(true);
				instance.imgGps.invalidate();
				instance.imgGps.setImageBitmap(null);
				instance.imgGpsDatetimeOk.invalidate();
				instance.imgGpsDatetimeOk.setImageBitmap(null);
				instance.imgComm.invalidate();
				instance.imgComm.setImageBitmap(null);
				instance.imgPing.invalidate();
				instance.imgPing.setImageBitmap(null);
				instance.imgVehicles.invalidate();
				instance.imgVehicles.setImageBitmap(null);
				instance.imgVehicleStatus.invalidate();
				instance.imgVehicleStatus.setImageBitmap(null);
				instance.txtStatus.setText("Não iniciado.");
			}
		});
	}

	private void startSynchronization() {
		// Runnables posted from tSync run on the UI thread in posting order, so the reset lands
		// before the Aguarde text and the first running icon.
		resetSync();
		runOnUiThread(new Runnable() {
			public void run() {
				instance.btnStart.setEnabled(false);
				instance.txtStatus.setText("Aguarde...");
				instance.pbar.setIndeterminate(true);
			}
		});
		// Each step calls the next one only on success and calls finishSynchronization on failure,
		// so the chain ends in exactly one finish call.
		runGps();
	}

	/**
	 * Re-enables Start so the checks can be run again, and stops the progress bar's indeterminate
	 * animation.
	 */
	private void finishSynchronization() {
		runOnUiThread(new Runnable() {
			public void run() {
				instance.pbar.setIndeterminate(false);
				instance.txtStatus.setText("Concluído.");
				instance.btnStart.setEnabled(true);
				instance.pbar.setVisibility(View.VISIBLE);
			}
		});
	}

    /* GPS -> Gerenciamento do serviço de GPS */

	private void runGps() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgGps.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		// A disabled GPS ends the chain here; the remaining icons stay blank.
		if(AppServices.getInstance().getGpsService().isGpsEnabled()) {
			// Success
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgGps.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
				}
			});
			runGpsDatetime();

		} else {
			// Error
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgGps.setImageDrawable(getResources().getDrawable(R.drawable.error_icon));
				}
			});
			finishSynchronization();
		}
	}

	private void runGpsDatetime() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgGpsDatetimeOk.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		// If isUptodate reports false, the chain ends and no network checks run.
		if(AppServices.getInstance().getGpsService().isUptodate()) {
			// Success
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgGpsDatetimeOk.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
				}
			});
			runNetworkComm();

		} else {
			// Error
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgGpsDatetimeOk.setImageDrawable(getResources().getDrawable(R.drawable.error_icon));
				}
			});
			finishSynchronization();
		}
	}

    /* Network comm -> Gerenciamento do serviço ativa de rede */

	private void runNetworkComm() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgComm.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		// Checks only that an active network is in the connected state, using this activity as the
		// context.
		if(NetworkHandler.isNetworkReachable(instance)) {
			// Success
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgComm.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
				}
			});
			runPing();

		} else {
			// Error
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgComm.setImageDrawable(getResources().getDrawable(R.drawable.error_icon));
			    }
	  	    });
			finishSynchronization();
		}
	}

    /* Ping: Verifica ping */

	private void runPing() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgPing.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		String remoteIp = AppData.getInstance().getPreference(AppData.PREFERENCES_IP);
		// This local shadows the field success: a failed ping, or a missing IP preference for
		// which sendPing returns false, gives only a warning icon and the chain always continues
		// to the vehicle list.
		final boolean success = NetworkHandler.sendPing(remoteIp);

		// Success || Warning
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgPing.setImageDrawable(getResources().getDrawable(success ? R.drawable.success_icon : R.drawable.warning_diag_icon));
			}
		});
		runGetListVehiclesRequest();
	}

    /* Synchronization -> Realiza o sincronismo do sistema local com o sistema remoto */

	private void runGetListVehiclesRequest() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgVehicles.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		// The return value of sendGetListVehicles decides the step; false stops the chain before
		// the equipment data request.
		if(AppServices.getInstance().getSyncService().sendGetListVehicles()) {
			// Success
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgVehicles.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
				}
			});
			runGetVehiclesStatus();

		} else {
			// Error
			runOnUiThread(new Runnable() {
				public void run() {
					instance.imgVehicles.setImageDrawable(getResources().getDrawable(R.drawable.error_icon));
			    }
		    });
			finishSynchronization();
		}
	}
	
	private void runGetVehiclesStatus() {
		// Running
		runOnUiThread(new Runnable() {
			public void run() {
				instance.imgVehicleStatus.setImageDrawable(getResources().getDrawable(R.drawable.running_icon));
			}
		});
		// The only assignment that can set success to true; the chain finishes right after,
		// whatever the result.
		success = AppServices.getInstance().getSyncService().sendGetEqpData();
		runOnUiThread(new Runnable() {
	        public void run() {
	        	instance.imgVehicleStatus.setImageDrawable(getResources().getDrawable(success ?
	        			R.drawable.success_icon : R.drawable.error_icon));
	        }
	    });
		finishSynchronization();
	}
}
