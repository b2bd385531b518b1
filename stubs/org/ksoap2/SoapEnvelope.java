package org.ksoap2;

/**
 * Stand-in for the ksoap2 library, which no registry here serves: a SOAP envelope, always of
 * version 1.1. bodyOut is what HttpTransportSE sends, bodyIn what it read back.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
