/*
 * Runs a login form: the Ok button shows a progress dialog and starts an ActionAsync task that
 * checks network reachability, sends the typed user and password, and on success reads the stored
 * login code and requests that user's data. The task's outcome picks which prebuilt dialog
 * appears, posted through runOnUiThread. Only the success dialog's Ok finishes the screen with
 * AppData.RESULT_USERLOGIN_AUTH_OK, while the back and cancel buttons finish it with RESULT_OK.
 * onCreate must find the views and build the dialogs before any listener can fire, since the
 * listeners read those fields and the static instance when clicked.
 */
package br.com.galrivik.android.rastreamento.activities;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.network.NetworkHandler;
import br.com.obvitro.android.util.ActionAsync;
import br.com.galrivik.android.app_rastreamento.R;

public class ActivityUserLogin extends Activity
{
	/**
	 * Set in onCreate to the latest created instance; the button and dialog listeners call
	 * setResult and finish through it.
	 */
	private static ActivityUserLogin 	instance;
	
	private ImageButton					btnBackActivity;
	private Button						btnCancel;
	private Button						btnOk;
	private TextView					txtUser;
	private TextView					txtPassword;
	
	/**
	 * Each dialog is built once in createAlerts and reused for every login attempt.
	 */
	private AlertDialog					alertNetworkNok;
	private AlertDialog					alertNetworkNokSync;
	private AlertDialog					alertAuthOk;
	private AlertDialog					alertAuthNok;
	private AlertDialog					alertAuthRunning;

	
	private static final String ALERT_NETWORK_TITLE = "Conectividade";
	private static final String ALERT_NETWORK_NOK_TEXT = "Problemas com a rede. Ative a comunicação de dados de seu dispositivo.";
	private static final String ALERT_NETWORK_SYNC_NOK_TEXT = "Não foi possível se conectar à central.";
	
	private static final String ALERT_AUTH_TITLE = "Autenticação";
	private static final String ALERT_AUTH_NOK_TEXT = "Usuário não identificado. Falha na tentativa de login.";
	private static final String ALERT_AUTH_OK_TEXT = "Usuário autenticado com sucesso.";
	private static final String ALERT_AUTH_PROGRESS_TEXT = "Aguarde, identificação em progresso...";
	
	public static final int ID = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_user_login);		
		
		instance = this;
		btnBackActivity = (ImageButton) findViewById(R.id.actUserLogin_btnBackActivity);	
		btnCancel = (Button) findViewById(R.id.actUserLogin_btnCancel);
		btnOk = (Button) findViewById(R.id.actUserLogin_btnOk);
		// The casts are to EditText, but the fields are typed TextView because the task only needs
		// getText.
		txtUser = (EditText) findViewById(R.id.actUserLogin_txtUser);
		txtPassword = (EditText) findViewById(R.id.actUserLogin_txtPassword);
		
		// The listeners read the dialog fields only at click time, and no click can arrive before
		// onCreate returns, so building the dialogs after wiring the buttons is enough.
		configureImageButtonActions();
		createAlerts();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Left empty so the hardware back key does nothing; the screen closes only through the back or
	 * cancel buttons or a confirmed login.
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
		// Returns true for every item, consuming the selection without acting on it.
		super.onOptionsItemSelected(item);		
		return true;
	}
	
	private void createAlerts()
	{
		// One builder is reused for all five dialogs; each create() takes the title and message
		// set just before it, so every dialog needs its own setTitle and setMessage ahead of its
		// create().
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(ActivityUserLogin.ALERT_NETWORK_TITLE);
		alertBuilder.setMessage(ActivityUserLogin.ALERT_NETWORK_NOK_TEXT);		
		this.alertNetworkNok = alertBuilder.create();
		this.alertNetworkNok.setCancelable(false);
		this.alertNetworkNok.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ActivityUserLogin.this.alertNetworkNok.cancel();
			}
		});
		
		alertBuilder.setTitle(ActivityUserLogin.ALERT_NETWORK_TITLE);
		alertBuilder.setMessage(ActivityUserLogin.ALERT_NETWORK_SYNC_NOK_TEXT);		
		this.alertNetworkNokSync = alertBuilder.create();
		this.alertNetworkNokSync.setCancelable(false);
		this.alertNetworkNokSync.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ActivityUserLogin.this.alertNetworkNokSync.cancel();
			}
		});
		
		alertBuilder.setTitle(ActivityUserLogin.ALERT_AUTH_TITLE);
		alertBuilder.setMessage(ActivityUserLogin.ALERT_AUTH_NOK_TEXT);		
		this.alertAuthNok = alertBuilder.create();
		this.alertAuthNok.setCancelable(false);
		this.alertAuthNok.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ActivityUserLogin.this.alertAuthNok.cancel();
			}
		});
		
		alertBuilder.setTitle(ActivityUserLogin.ALERT_AUTH_TITLE);
		alertBuilder.setMessage(ActivityUserLogin.ALERT_AUTH_OK_TEXT);		
		this.alertAuthOk = alertBuilder.create();
		this.alertAuthOk.setCancelable(false);
		this.alertAuthOk.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Sets the result before finishing, so the calling activity receives
				// RESULT_USERLOGIN_AUTH_OK together with an empty intent.
				ActivityUserLogin.this.alertAuthOk.cancel();
				Intent intent = new Intent();
				ActivityUserLogin.instance.setResult(AppData.RESULT_USERLOGIN_AUTH_OK, intent);
				ActivityUserLogin.instance.finish();
			}
		});
		
		alertBuilder.setTitle(ActivityUserLogin.ALERT_AUTH_TITLE);
		alertBuilder.setMessage(ActivityUserLogin.ALERT_AUTH_PROGRESS_TEXT);		
		this.alertAuthRunning = alertBuilder.create();
		// Has no button and cannot be cancelled by the user, so only the task can dismiss it,
		// which it does in both network branches.
		this.alertAuthRunning.setCancelable(false);
	}
	
	private void configureImageButtonActions()
	{
		this.btnBackActivity.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				Intent intent = new Intent();
				// Returns RESULT_OK with an empty intent, which reports that no login took place.
				ActivityUserLogin.instance.setResult(Activity.RESULT_OK, intent);
				ActivityUserLogin.instance.finish();
			}
		});
		
		this.btnCancel.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				// Cancel reuses the back button's handler, so both buttons leave the screen the
				// same way.
				ActivityUserLogin.this.btnBackActivity.performClick();
			}
		});
		
		this.btnOk.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				// Clears any failure dialog left from an earlier attempt before showing the
				// progress dialog.
				ActivityUserLogin.this.alertAuthNok.cancel();
				ActivityUserLogin.this.alertAuthRunning.show();
				
				Runnable task = new Runnable()
				{
					@Override
					public void run() 
					{
						// If the network is unreachable no request is sent, and the progress
						// dialog is swapped for the network alert.
						if(NetworkHandler.isNetworkReachable(ActivityUserLogin.instance))
						{
							String user = txtUser.getText().toString();
							String password = txtPassword.getText().toString();
							// success ends up as the result of the second call. For example, a
							// login returning true with the stored value "42" gives userCode 42
							// and then sendGetUserData(42). A false login skips the lookup and
							// leaves success false.
							boolean success = AppServices.getInstance().getSyncService().sendLoginRequest(user, password);
							if(success)
							{
								String strUserCode = DatabaseHandler.getInstance().getTableAppAdapter().getValor(AppData.APP_LOGIN_CODE);
								int userCode = Integer.parseInt(strUserCode);
								success = AppServices.getInstance().getSyncService().sendGetUserData(userCode);
							}
							
							// Dismissed here before choosing which result dialog to post.
							if(ActivityUserLogin.this.alertAuthRunning.isShowing())
							{
								ActivityUserLogin.this.alertAuthRunning.cancel();
							}
							
							if(success)
							{
								ActivityUserLogin.this.runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										ActivityUserLogin.this.alertAuthOk.show();
									}
								});
							}
							else
							{
								ActivityUserLogin.this.runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										ActivityUserLogin.this.alertAuthNok.show();
									}
								});
							}
						}
						else
						{							
							ActivityUserLogin.this.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									ActivityUserLogin.this.alertAuthRunning.cancel();
									ActivityUserLogin.this.alertNetworkNok.show();
								}
							});
						}
					}
				};
				
				// Left empty because the task itself posts every dialog change.
				Runnable onSyncComplete = new Runnable()
				{
					@Override
					public void run() 
					{
						
					}
				};
				
				// A new ActionAsync is built for each click.
				ActionAsync authAction = new ActionAsync(task, onSyncComplete);
				authAction.execute();
			}
		});
	}
}
