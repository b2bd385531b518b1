/*
 * Builds a get_user_data SOAP call keyed by a numeric user code and maps the first child of the
 * reply into an AppUser with its cnpj, name, login, password, code and company.
 */
package br.com.galrivik.android.rastreamento.soap;

import br.com.obvitro.android.soap.SoapConnection;
import br.com.galrivik.ws.rastreamento.data.AppUser;

import org.ksoap2.serialization.SoapObject;

public class GetUserDataRequest extends SoapConnection {

	//Nome do metodo, namespace e soap actions
	private static final String METHOD_NAME = "get_user_data"; 
	private static final String NAMESPACE = "http://rastreamento.ws.galrivik.com.br/";
	private static final String SOAP_ACTION = "http://rastreamento.ws.galrivik.com.br/srv_rastreamento/get_user_dataRequest";    
	//URL do WDSL
	private static final String URL = "/" + WSERVICE_PACKAGE + "/srv_rastreamento?wsdl";
				
	public GetUserDataRequest(int code){
		//Seta dados básicos da conexão SOAP
		super(NAMESPACE, METHOD_NAME, SOAP_ACTION, getURLBase()+URL);
        //Adiciona parametro codigo do user para consulta
        hashParams.put("code", Integer.toString(code));        
    }
	
	@Override
	protected AppUser getObject(SoapObject soapObj) {
		AppUser user = null;
		try {
			// A null reply throws NullPointerException here, which is caught below, so the result
			// is null either way.
			SoapObject soapObject = (SoapObject)soapObj.getProperty(0);

			user = new AppUser();
			user.setCnpj((String) getField(soapObject, "cnpj", String.class));
			user.setName((String) getField(soapObject, "name", String.class));
			user.setLogin((String) getField(soapObject, "login", String.class));
			user.setPassword((String) getField(soapObject, "password", String.class));
			user.setCode((Integer) getField(soapObject, "code", Integer.class));
			user.setCompany((String) getField(soapObject, "company", String.class));
			
		} catch (Exception ex){
			ex.printStackTrace();
			// Any mapping failure discards the partly built user instead of returning it half
			// filled.
			user = null;
		}

		if(soapObj==null) user = null;

		return user;
	}
}
