package br.com.galrivik.android.rastreamento.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.obvitro.android.network.NetworkHandler;
import br.com.obvitro.android.telephony.TelephonyHandler;
import br.com.galrivik.android.rastreamento.soap.GetEqpDataRequest;
import br.com.galrivik.android.rastreamento.soap.GetListVehiclesRequest;
import br.com.galrivik.android.rastreamento.soap.GetUserDataRequest;
import br.com.galrivik.android.rastreamento.soap.LoginRequest;
import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.EqpData;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

import java.util.List;

/**
 * Started and bound service. While running is true, a background thread repeats the vehicle-list
 * request and then the equipment-data request. The send methods are synchronized, so a bound
 * caller and the thread never send at the same time.
 */
public class SyncService extends Service implements Runnable {
	private final IBinder mBinder = new SyncServiceBinder();
	private Thread thSync = null;
	private boolean hasNewEqpData = false;
	private volatile boolean running = false;
	private Context context = this;

	public class SyncServiceBinder extends Binder
	{
		public SyncService getService() {
        	return SyncService.this;
        }
	}

	@Override
	public IBinder onBind(Intent intent){
		return mBinder;

	}

	@Override
	public void onCreate(){
        //Inicia a comunicação com o banco de dados
		if (!DatabaseHandler.getInstance().isOpen())
	    	DatabaseHandler.getInstance().open();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
        //Inicia a sincronização
		scheduleSync();
		//Retorna START_STICKY para o Serviço de Sistema Operacional ficar responsável
		//por reinicia-lo em caso de ser "matado"
		return START_STICKY;
    }

	@Override
	public void onDestroy(){
        //Cancela a sincronização
		cancelSync();

        //Finaliza a comunicação com o banco de dados
		if (DatabaseHandler.getInstance().isOpen())
			DatabaseHandler.getInstance().close();

		stopSelf();
    }

	//Envia requisição de login para o Servidor e insere no banco o cod consultor
	public synchronized boolean sendLoginRequest(String user, String password){
		Boolean sucesso = false;

        //Testa conexão com a rede
        if(NetworkHandler.isNetworkReachable(this))	    {
	    	//Recupera imei do telefone
	    	String imei = TelephonyHandler.getPhoneImei(this);

	    	//Envia requisição de login
	    	LoginRequest loginReq = new LoginRequest(imei, user, password);
	    	Integer objResponse = null;

	    	try { objResponse = loginReq.doRequest(); }
	    	catch (Exception ex) {ex.printStackTrace();}

	    	// Only a positive code counts as success. A zero or negative code is still stored as
	    	// APP_LOGIN_CODE, because only a null response skips the update.
	    	sucesso = objResponse!=null && objResponse>0;

	    	//Se houve resposta insere o cod consultor na base
	    	if(objResponse!=null)
		    	DatabaseHandler.getInstance().getTableAppAdapter().updateChave(AppData.APP_LOGIN_CODE, Integer.toString(objResponse));
	    }

	    //Retorna se a sincronizaçao foi bem sucedida
		return sucesso;
	}

	//Envia requisição para obter os dados do usuário
	public synchronized boolean sendGetUserData(int code){
		Boolean sucesso = false;

        //Testa conexão com a rede
        if(NetworkHandler.isNetworkReachable(this))	    {

        	//Recupera o código do usuário do banco
        	String strUserCode = DatabaseHandler.getInstance().getTableAppAdapter().getValor(AppData.APP_LOGIN_CODE);
        	// Requires a login code stored by sendLoginRequest. A missing or non-numeric value
        	// throws NumberFormatException out of this method.
        	int userCode = Integer.parseInt(strUserCode);

	    	GetUserDataRequest userDataReq = new GetUserDataRequest(userCode);
	    	AppUser objResponse = null;

	    	try { objResponse = userDataReq.doRequest(); }
	    	catch (Exception ex) {ex.printStackTrace();}

	    	sucesso = objResponse != null;

	    	//Se a requisição foi bem sucedida guarda o consultor no escopo global da aplicação
	    	if(objResponse!=null) AppData.CURRENT_USER = objResponse;
	    }

	    //Retorna se a sincronizaçao foi bem sucedida
		return sucesso;
	}

	public synchronized boolean sendGetListVehicles(){
		boolean sucesso = false;

		if(AppData.CURRENT_USER != null)
		{
	        //Testa conexão com a rede
	        if(NetworkHandler.isNetworkReachable(this))	    {
		    	//Envia requisição de veículos
		    	GetListVehiclesRequest req = new GetListVehiclesRequest(AppData.CURRENT_USER.getCnpj());
		    	List<Vehicle> objResponse = null;

		    	try { objResponse = req.doRequest(); }
		    	catch (Exception ex) {ex.printStackTrace();}

		    	//Se a requisição foi bem sucedida insere os veículos na base
		    	if(objResponse != null)
		    		DatabaseHandler.getInstance().getTableVehicleAdapter().store(objResponse);

		    	sucesso = objResponse!=null;
		    }
		}
		else
			sucesso = true;

		//Retorna se a sincronizaçao foi bem sucedida
		return sucesso;
	}

	public synchronized boolean sendGetEqpData(){
		boolean sucesso = false;

		if(AppData.CURRENT_VEHICLE != null)
		{
	        //Testa conexão com a rede
	        if(NetworkHandler.isNetworkReachable(this))	    {
		    	//Recupera imei do telefone
		    	String imei = TelephonyHandler.getPhoneImei(this);

		    	//Envia requisição de dados de equipamento
		    	GetEqpDataRequest req = new GetEqpDataRequest(imei);
		    	EqpData objResponse = null;

		    	try { objResponse = req.doRequest(); }
		    	catch (Exception ex) {ex.printStackTrace();}

		    	//Se existem dados válidos do equipamento insere no banco
		    	if(objResponse != null && objResponse.isIsValidData())
		    	{
		    		long rowId = DatabaseHandler.getInstance().getTableVehicleStatusAdapter().insert(objResponse);
		    		// Set on each valid response by whether the insert created a row. Null or
		    		// invalid responses keep the previous value until releaseEqpData clears it.
		    		hasNewEqpData = rowId > 0;
		    	}

		    	// Success only means a response arrived, even when its data was invalid and
		    	// nothing was stored.
		    	sucesso = objResponse!=null;
		    }
		}
		else
			sucesso = true;

		//Retorna se a sincronizaçao foi bem sucedida
		return sucesso;
	}

	public boolean hasNewEqpData(){
		return hasNewEqpData;
	}	
	
	public void releaseEqpData(){
		this.hasNewEqpData = false;
	}
	
	private void cancelSync(){
		// Clearing the flag lets run() exit after its current sleep slice. The thread reference is
		// dropped after the join whether or not the thread has ended.
		running = false;
		if(thSync!=null)
			try { thSync.join(5000); } catch (Exception ex) {}
		thSync = null;
	}
	
    /**
     * A repeated onStartCommand only sets running again and keeps the existing thread.
     */
    private void scheduleSync(){
    	//Sinaliza a thread como ativa
    	running = true;
    	
    	//Inicia a Thread
    	if(thSync==null)
    	{
    		thSync = new Thread(this, "ThreadSyncService");
    		thSync.start();
    	}
    }
    
	@Override
	public void run() {
    	while(running)
    	{
    		try {
    			//Recupera o intervalo de sincronização (em minutos) e o converte para milisegundos
    			//Ex: 5 * 60 * 1000 = 5 Minutos
        		String sDelayInterval = AppData.getInstance().getPreference(AppData.PREFERENCES_SYNC_INTERVAL);
        		// Example: a preference of "5" gives 5 * 60 * 1000 = 300000 ms, slept as ten
        		// slices of 30000 ms. A missing, non-numeric or non-positive preference sleeps the
        		// factory default of 3 minutes, so the loop never runs without sleeping.
        		int delayInterval = 0;
        		try { delayInterval = Integer.parseInt(sDelayInterval) * 60 * 1000; } catch (NumberFormatException ex) {}
        		if(delayInterval <= 0) delayInterval = 3 * 60 * 1000;
    			
    			//Se possui acesso a rede envia uma nova requisição
    	        if(NetworkHandler.isNetworkReachable(context)) {
    	        	//Se enviou a requisição de lista de veículos com sucesso
    	        	//então envia a requisição pelos dados do equipamento
    	        	if(this.sendGetListVehicles())
    	        		this.sendGetEqpData();
    	        }
    			
    	        //Dorme durante o intervalo, em dez partes para poder ser interrompido
    			int i = 0;
    			while(i<10 && running)
    			{
    				// Sleeping in tenths means cancelSync is noticed within one tenth of the
    				// interval.
    				Thread.sleep(delayInterval/10);
    				i++;
    			}
    		} catch (Exception ex) {}
    	}		
	}
}
