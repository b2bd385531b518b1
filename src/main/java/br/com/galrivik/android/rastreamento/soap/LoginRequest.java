package br.com.galrivik.android.rastreamento.soap;

import android.location.Location;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.soap.SoapConnection;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Login request. The response holds the user code as the primitive property "return".
 */
public class LoginRequest extends SoapConnection {

	//Nome do metodo, namespace e soap action
	private static final String METHOD_NAME = "login"; 
	private static final String NAMESPACE = "http://rastreamento.ws.galrivik.com.br/";
	
	private static final String SOAP_ACTION = "http://rastreamento.ws.galrivik.com.br/srv_rastreamento/loginRequest";
	//URL do WDSL
	private static final String URL = "/" + WSERVICE_PACKAGE + "/srv_rastreamento?wsdl";
			
	public LoginRequest(String imei, String user, String password){
        //Seta dados básicos da conexão SOAP
		super(NAMESPACE, METHOD_NAME, SOAP_ACTION, getURLBase()+URL);
        //Adiciona parametro imei do telefone para consulta
        hashParams.put("imei", imei);
        //Adiciona parametro usuario para consulta
        hashParams.put("usuario", user);
        //Adiciona parametro senha para consulta
        hashParams.put("senha", password);
        
		// AppData.LOCATION must be set, or reading its coordinates throws here.
		Location location = AppData.LOCATION;
		
		//Adiciona parametro coordenada atual
		hashParams.put("latitude", Double.toString(location.getLatitude()));
		//Adiciona parametro coordenada atual
		hashParams.put("longitude", Double.toString(location.getLongitude()));
    }

	@Override
	protected Integer getObject(SoapObject soapObj) {
		SoapPrimitive soapValue;
		Integer userCode = null;
		
		try {
			// A null soapObj, a missing "return" or a non-numeric value is caught and yields null.
			// The caller counts only codes above zero as success.
			soapValue = (SoapPrimitive)soapObj.getProperty("return");
			userCode = Integer.valueOf(soapValue.getValue().toString());
		} catch (Exception ex){
			ex.printStackTrace();
		}

		if(soapObj==null) userCode = null;

        return userCode;
	}
}
