package br.com.obvitro.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

/**
 * Singleton
 * 
 */
public class AppData {

	public static AppData instance;
	
	// Chaves de dados globais de preferencia do SharedPreferences
	public static final String APP_FIRST_EXEC = "first_exec";
	public static String APP_LOGIN_CODE = "user_login_code";
	public static final String PREFERENCES_RESET = "reset";
	public static final String PREFERENCES_IP = "ip";
	public static final String PREFERENCES_PORT = "porta";
	public static final String PREFERENCES_SYNC_INTERVAL = "intervalo_sincronizacao";
	
	// Dados globais de apps
	public static Location LOCATION = new Location("gps");
	/**
	 * Both stay null until a vehicle or user is chosen, so readers must check for null.
	 */
	public static Vehicle CURRENT_VEHICLE = null;  
	public static AppUser CURRENT_USER = null;

	// Result codes
	public static final int RESULT_USERLOGIN_AUTH_OK = 10;
	public static final int RESULT_USERLOGIN_AUTH_NOK = 11;
	public static final int RESULT_VEHICLE_SELECTED = 20;
	
	// Local reference to the Application Context object
	private Context appContext;

	// SharedPreferences instance
	private SharedPreferences shPrefs;
	
    /** 
     * Retorna referência única desta instancia singleton
     */
	public static AppData getInstance() {
		if(instance == null) {
			instance = new AppData();
		}
		return instance;
	}
	
    /**
     * Constructor Restrito
     */
    private AppData() { }

    /**
     * Inicializa esta class
     */
    public void initialize(Context context) {
    	appContext = context;
    	shPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    	
		// Inicializacao para SharedPreferences
		if(getPreference(PREFERENCES_IP) == null) {
			setPreference(PREFERENCES_IP, "203.0.113.10");
			setPreference(PREFERENCES_PORT, "86");
			setPreference(PREFERENCES_SYNC_INTERVAL, "3");
		}    	
    }
    
    /**
     * Overwrites the stored values with the same three defaults written on first start.
     */
    public void reset() {
		setPreference(PREFERENCES_IP, "203.0.113.10");
		setPreference(PREFERENCES_PORT, "86");
		setPreference(PREFERENCES_SYNC_INTERVAL, "3");
    }
    
    /**
     * Obtem das preferencias de configuracao do App
     */
    public String getPreference(String key) {
    	// Returns null for a key never stored. Port and interval are stored as strings too and
    	// must be parsed by the caller.
    	return shPrefs.getString(key, null);
    }
    
    /**
     * Put das preferencias de configuracao do App
     */
    public void setPreference(String key, String value) {
    	SharedPreferences.Editor editor = shPrefs.edit();
    	editor.putString(key, value);
    	// commit() persists synchronously on the calling thread.
    	editor.commit();
    }

    /**
     * Obtem referência da App Context deste objeto
     */
    public Context getAppContext() {
    	return appContext;
    }
}
