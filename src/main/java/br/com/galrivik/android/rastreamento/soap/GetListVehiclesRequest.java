/*
 * Builds a get_list_vehicles SOAP call filtered by a CNPJ and turns every child of the reply into
 * a Vehicle holding its code and plate.
 */
package br.com.galrivik.android.rastreamento.soap;

import br.com.obvitro.android.soap.SoapConnection;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

import java.util.LinkedList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GetListVehiclesRequest extends SoapConnection {

	//Nome do metodo, namespace e soap actions
	private static final String METHOD_NAME = "get_list_vehicles"; 
	private static final String NAMESPACE = "http://rastreamento.ws.galrivik.com.br/";
	private static final String SOAP_ACTION = "http://rastreamento.ws.galrivik.com.br/srv_rastreamento/get_list_vehiclesRequest";
	//URL do WDSL
	private static final String URL = "/" + WSERVICE_PACKAGE + "/srv_rastreamento?wsdl";	

	public GetListVehiclesRequest(String cnpj){
		//Seta dados básicos da conexão SOAP
		super(NAMESPACE, METHOD_NAME, SOAP_ACTION, getURLBase()+URL);
		//Adiciona parametro CNPJ para consulta
		hashParams.put("cnpj", cnpj);
	}
	
	@Override
	protected List<Vehicle> getObject(SoapObject soapObj) {
		List<Vehicle> listVehicles = new LinkedList<Vehicle>();

		try {
			if(soapObj!=null)
			{
				// Each property of the reply is one vehicle, so a reply with no properties gives
				// an empty list, not null.
				for(int i=0; i<soapObj.getPropertyCount(); i++)
				{
					SoapObject soapObject = (SoapObject)soapObj.getProperty(i);
					Vehicle vehicle = new Vehicle();
					
					vehicle.setCode((Integer) getField(soapObject, "code", Integer.class));
					vehicle.setPlate((String) getField(soapObject, "plate", String.class));
					listVehicles.add(vehicle);
				}

			}
		} catch (Exception ex){
			// A failure partway through keeps the vehicles mapped so far, so the returned list may
			// be partial.
			ex.printStackTrace();
		}
		
		// Only a null reply yields null, which lets callers tell no answer apart from an empty
		// list.
		if(soapObj==null) listVehicles = null;

		return listVehicles;
	}
	
}
