/*
 * Builds a get_eqp_data SOAP call carrying the phone IMEI, the current vehicle plate and the
 * current location, then maps the first property of the reply into an EqpData. The constructor
 * reads global state from AppData, so a current vehicle and a location must both be set before it
 * runs, or it throws NullPointerException.
 */
package br.com.galrivik.android.rastreamento.soap;

import android.location.Location;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.soap.SoapConnection;
import br.com.galrivik.ws.rastreamento.data.EqpData;

import org.ksoap2.serialization.SoapObject;

public class GetEqpDataRequest extends SoapConnection {

	//Nome do metodo, namespace e soap actions
	private static final String METHOD_NAME = "get_eqp_data"; 
	private static final String NAMESPACE = "http://rastreamento.ws.galrivik.com.br/";
	private static final String SOAP_ACTION = "http://rastreamento.ws.galrivik.com.br/srv_rastreamento/get_eqp_dataRequest";
	//URL do WDSL
	private static final String URL = "/" + WSERVICE_PACKAGE + "/srv_rastreamento?wsdl";	

	public GetEqpDataRequest(String imei) {
		//Seta dados básicos da conexão SOAP
		super(NAMESPACE, METHOD_NAME, SOAP_ACTION, getURLBase()+URL);

		//Adiciona parametro imei para consulta
		hashParams.put("imei", imei);
		String vhPlate = AppData.CURRENT_VEHICLE.getPlate();
		// A vehicle without a plate is sent as an empty string rather than as a null parameter.
		if(vhPlate==null) vhPlate = "";
		hashParams.put("vehicle_plate", vhPlate);
		
		// Coordinates are sent as Double.toString text, so a latitude of -23.5 becomes "-23.5".
		Location location = AppData.LOCATION;
		
		//Adiciona parametro coordenada atual
		hashParams.put("latitude", Double.toString(location.getLatitude()));
		//Adiciona parametro coordenada atual
		hashParams.put("longitude", Double.toString(location.getLongitude()));
	}

	@Override
	protected EqpData getObject(SoapObject soapObj) {
		EqpData eqpdata = null;
		try {
			if(soapObj!=null)
			{
				// Only the first child of the reply is read, and it must be a complex object. A
				// missing child or a failed cast ends in the catch below, which returns null.
				SoapObject soapObject = (SoapObject)soapObj.getProperty(0);
				eqpdata = new EqpData();
				// Each getField call names the reply element and its expected Java type, and the
				// result is cast straight to the setter's type.
				eqpdata.setId((Integer) getField(soapObject, "id", Integer.class));
				eqpdata.setPlate((String) getField(soapObject, "plate", String.class));

				eqpdata.setHourmeter((Integer) getField(soapObject, "hourmeter", Integer.class));
				eqpdata.setIsGprsOn((Boolean) getField(soapObject, "isGprsOn", Boolean.class));
				eqpdata.setIsGpsOn((Boolean) getField(soapObject, "isGpsOn", Boolean.class));
				eqpdata.setIsIgnitionOn((Boolean) getField(soapObject, "isIgnitionOn", Boolean.class));
				eqpdata.setIsValidData((Boolean) getField(soapObject, "isValidData", Boolean.class));
				eqpdata.setLatitude((String) getField(soapObject, "latitude", String.class));
				eqpdata.setLongitude((String) getField(soapObject, "longitude", String.class));
				eqpdata.setOdometer((Integer) getField(soapObject, "odometer", Integer.class));
				eqpdata.setRpm((Integer) getField(soapObject, "rpm", Integer.class));
				eqpdata.setSerial((String) getField(soapObject, "serial", String.class));
				eqpdata.setTemperature((String) getField(soapObject, "temperature", String.class));
				eqpdata.setTimestamp_evt((Long) getField(soapObject, "timestamp_evt", Long.class));
				eqpdata.setTimestamp_sys((Long) getField(soapObject, "timestamp_sys", Long.class));
				eqpdata.setVelocity((Integer) getField(soapObject, "velocity", Integer.class));
				eqpdata.setVoltage((String) getField(soapObject, "voltage", String.class));

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while mapping discards the partly filled object, so callers get either a
			// fully mapped EqpData or null.
			eqpdata = null;
		}

		if(soapObj==null) eqpdata = null;

		return eqpdata;
	}
}
