/*
 * Imitates ksoap2's HTTP transport using the JDK alone. call writes envelope.bodyOut as a SOAP 1.1
 * envelope and POSTs it with the given timeout for both connecting and reading. It then parses the
 * reply's Body and turns the Body's first element into nested SoapObject and SoapPrimitive values
 * in envelope.bodyIn. A SOAP fault, or any status other than 200, is thrown as an IOException that
 * carries the faultstring or the status.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the ksoap2 library: a SOAP 1.1 call over HTTP, with the JDK's HttpURLConnection and
 * DOM. The request's body holds the method element in its namespace, one child element per
 * property. The reply's first body element becomes envelope.bodyIn; a SOAP fault or an HTTP error
 * is thrown.
 */
public class HttpTransportSE {

	public boolean debug;
	public String requestDump;
	public String responseDump;

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		byte[] request = writeEnvelope((SoapObject) envelope.bodyOut);
		if (debug) {
			requestDump = new String(request, StandardCharsets.UTF_8);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		byte[] response;
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			response = in == null ? new byte[0] : in.readAllBytes();
		} finally {
			connection.disconnect();
		}
		if (debug) {
			responseDump = new String(response, StandardCharsets.UTF_8);
		}

		Element body = null;
		try {
			body = readBody(response);
		} catch (Exception ex) {
			if (status == 200) {
				throw ex;
			}
		}
		Element first = body == null ? null : firstElement(body);
		if (first != null && "Fault".equals(first.getLocalName()) && SoapEnvelope.ENV.equals(first.getNamespaceURI())) {
			throw new IOException("SOAP fault: " + childText(first, "faultstring"));
		}
		if (status != 200) {
			throw new IOException("HTTP " + status);
		}
		envelope.bodyIn = first == null ? null : read(first);
	}

	private static byte[] writeEnvelope(SoapObject method) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element env = doc.createElementNS(SoapEnvelope.ENV, "v:Envelope");
		doc.appendChild(env);
		Element body = doc.createElementNS(SoapEnvelope.ENV, "v:Body");
		env.appendChild(body);
		Element call = doc.createElementNS(method.getNamespace(), "n0:" + method.getName());
		body.appendChild(call);
		for (int i = 0; i < method.getPropertyCount(); i++) {
			Element param = doc.createElement(method.getPropertyName(i));
			Object value = method.getProperty(i);
			param.setTextContent(value == null ? "" : value.toString());
			call.appendChild(param);
		}
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Element readBody(byte[] response) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		Node body = doc.getDocumentElement().getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
		if (body == null) {
			throw new IOException("SOAP reply without Body");
		}
		return (Element) body;
	}

	/**
	 * An element with child elements is a SoapObject of them; one with text a SoapPrimitive; an
	 * empty one a SoapObject "anyType" with no property.
	 */
	private static Object read(Element element) {
		if (firstElement(element) == null) {
			String text = element.getTextContent();
			return text.isEmpty() ? new SoapObject(element.getNamespaceURI(), "anyType") : new SoapPrimitive(text);
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				object.addProperty(child.getLocalName(), read((Element) child));
			}
		}
		return object;
	}

	private static Element firstElement(Element parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && localName.equals(child.getLocalName())) {
				return child.getTextContent();
			}
		}
		return "";
	}
}
