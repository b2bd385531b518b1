/*
 * Base for SOAP web service calls: a subclass fills hashParams, calls doRequest and converts the
 * reply in getObject, with getField to read typed fields. doRequest builds a SOAP 1.1 request from
 * namespace and method name, adds every parameter as a string property, posts it to url with
 * soapAction and hands the response body to getObject.
 */
package br.com.obvitro.android.soap;

import br.com.obvitro.android.data.AppData;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public abstract class SoapConnection {
    /**
     * Connection timeout in milliseconds given to HttpTransportSE, so 30 seconds.
     */
    private final static int TIMEOUT = 30000;

    protected static String WSERVICE_PACKAGE = "br.com.galrivik.ws.rastreamento_000000001";

    private String namespace;
    private String methodName;
    private String soapAction;
    private String url;

    protected HashMap<String, String> hashParams = new HashMap<String, String>();

    public SoapConnection(String iNamespace, String iMethodName, String iSoapAction, String iURL) {
        namespace 	= iNamespace;
        methodName 	= iMethodName;
        soapAction 	= iSoapAction;
        url 		= iURL;
    }

    public static String getURLBase() {
        String remoteIp = AppData.getInstance().getPreference(AppData.PREFERENCES_IP);
        String port		= AppData.getInstance().getPreference(AppData.PREFERENCES_PORT);

        return "http://". concat(remoteIp +":"+ port);
    }

    public <T> T doRequest() throws Exception {
        SoapObject request = new SoapObject(namespace, methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = false;
        envelope.setOutputSoapObject(request);

        SoapObject response = null;

        if (hashParams.size() > 0) {
            for (Map.Entry<String, String> paramKey : hashParams.entrySet()) {
                request.addProperty(paramKey.getKey(), paramKey.getValue());
            }
        }

        final HttpTransportSE ht = new HttpTransportSE(url, TIMEOUT);
        // With debug set the transport keeps requestDump and responseDump, which are printed after
        // the call.
        ht.debug = true;

        try {
            ht.call(soapAction, envelope);
            response = (SoapObject) envelope.bodyIn;

            System.out.println("-------- RESQUEST -----------");
            System.out.println(ht.requestDump);
            System.out.println("-------- RESPONSE -----------");
            System.out.println(ht.responseDump);
        } catch (Exception iError) {
            // Any failure, from the network, the parsing or a body that is not a SoapObject,
            // becomes a null response, so getObject must accept null.
            response = null;
            iError.printStackTrace();
        }
        return getObject(response);
    }

    protected abstract <T> T getObject(SoapObject iResponse);

    protected <T> Object getField(SoapObject iSoapObj, String iField, Class<T> clasz) {
        Object objReturn = null;

        // Every value is read as text and then parsed; Integer or Long throw NumberFormatException
        // on non-numeric text, Boolean gives true only for true in any case, and an unlisted class
        // returns null.
        String value = iSoapObj.getProperty(iField).toString();

        if(clasz == Integer.class)
        {
            objReturn = Integer.parseInt(value);
        }
        else if(clasz == Long.class)
        {
            objReturn = Long.parseLong(value);
        }
        else if(clasz == String.class)
        {
            if(value.equals("anyType{}"))
            {
                value = "";
            }
            objReturn = value;
        }
        else if(clasz == Boolean.class)
        {
            objReturn = Boolean.parseBoolean(value);
        }
        return objReturn;
    }
}
