/*
 * Runs a SOAP-style HTTP endpoint on the loopback address, which the constructor binds and starts.
 * handle sends each request through readCall, which returns the first element inside the envelope
 * Body; the child elements of that element become a name-to-text parameter map. answer rereads the
 * data file through readData before it dispatches on the element's local name, and records keeps
 * only lines of the requested kind that have exactly the expected field count, turning each into a
 * map. envelope then wraps the results in an operationResponse element. An exception from parsing
 * or answering, such as an unknown operation or a missing Body, is caught in handle and returned
 * with status 500 as a fault built by fault.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the tracking server (the SOAP 1.1 service srv_rastreamento), which can't be had
 * here. It listens on 127.0.0.1 and answers login, get_user_data, get_list_vehicles and
 * get_eqp_data from a plain text file, read afresh for each request. Each line of the file is one
 * record, its fields split by '|'; '#' starts a comment:
 * <pre>
 * user|code|login|password|name|cnpj|company
 * vehicle|cnpj|code|plate
 * eqp|id|plate|hourmeter|isGprsOn|isGpsOn|isIgnitionOn|latitude|longitude|odometer|rpm|serial|temperature|timestamp_evt|timestamp_sys|velocity|voltage
 * </pre>
 * The eqp records of a plate are in time order: the last one is the newest.
 * Run: java -cp target/classes server.SrvRastreamentoStub DATA_FILE [PORT] (0 or none takes a
 * free port).
 */
public class SrvRastreamentoStub {

	public static final String PATH = "/br.com.galrivik.ws.rastreamento_000000001/srv_rastreamento";
	private static final String NAMESPACE = "http://rastreamento.ws.galrivik.com.br/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String[] USER_FIELDS = { "code", "login", "password", "name", "cnpj", "company" };
	private static final String[] VEHICLE_FIELDS = { "cnpj", "code", "plate" };
	private static final String[] EQP_FIELDS = { "id", "plate", "hourmeter", "isGprsOn", "isGpsOn",
			"isIgnitionOn", "latitude", "longitude", "odometer", "rpm", "serial", "temperature",
			"timestamp_evt", "timestamp_sys", "velocity", "voltage" };

	private final HttpServer server;
	private final Path dataFile;

	public SrvRastreamentoStub(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		SrvRastreamentoStub stub = new SrvRastreamentoStub(Paths.get(args[0]), port);
		System.out.println("srv_rastreamento stub: http://127.0.0.1:" + stub.getPort() + PATH);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			Element call = readCall(exchange.getRequestBody().readAllBytes());
			Map<String, String> params = new HashMap<String, String>();
			for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					params.put(child.getLocalName(), child.getTextContent());
				}
			}
			reply = answer(call.getLocalName(), params);
		} catch (Exception ex) {
			status = 500;
			reply = fault(String.valueOf(ex.getMessage()));
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Element readCall(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
		for (Node child = body == null ? null : body.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		throw new IllegalArgumentException("no operation in the SOAP body");
	}

	private String answer(String operation, Map<String, String> params) throws Exception {
		List<Object> returns = new ArrayList<Object>();
		List<String[]> lines = readData();
		switch (operation) {
		case "login": {
			String code = "0";
			for (Map<String, String> user : records(lines, "user", USER_FIELDS)) {
				if (user.get("login").equals(params.get("usuario")) && user.get("password").equals(params.get("senha"))) {
					code = user.get("code");
				}
			}
			returns.add(code);
			break;
		}
		case "get_user_data":
			for (Map<String, String> user : records(lines, "user", USER_FIELDS)) {
				if (user.get("code").equals(params.get("code"))) {
					returns.add(user);
				}
			}
			break;
		case "get_list_vehicles":
			for (Map<String, String> vehicle : records(lines, "vehicle", VEHICLE_FIELDS)) {
				if (vehicle.get("cnpj").equals(params.get("cnpj"))) {
					vehicle.remove("cnpj");
					returns.add(vehicle);
				}
			}
			break;
		case "get_eqp_data": {
			Map<String, String> newest = null;
			for (Map<String, String> eqp : records(lines, "eqp", EQP_FIELDS)) {
				if (eqp.get("plate").equals(params.get("vehicle_plate"))) {
					newest = eqp;
				}
			}
			if (newest == null) {
				newest = new HashMap<String, String>();
				for (String field : EQP_FIELDS) {
					newest.put(field, field.startsWith("is") ? "false" : "0");
				}
				newest.put("plate", params.get("vehicle_plate"));
				newest.put("isValidData", "false");
			} else {
				newest.put("isValidData", "true");
			}
			returns.add(newest);
			break;
		}
		default:
			throw new IllegalArgumentException("unknown operation " + operation);
		}
		return envelope(operation + "Response", returns);
	}

	private List<String[]> readData() throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				lines.add(line.split("\\|", -1));
			}
		}
		return lines;
	}

	private static List<Map<String, String>> records(List<String[]> lines, String kind, String[] fields) {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (String[] line : lines) {
			if (line[0].equals(kind) && line.length == fields.length + 1) {
				Map<String, String> record = new HashMap<String, String>();
				for (int i = 0; i < fields.length; i++) {
					record.put(fields[i], line[i + 1].trim());
				}
				records.add(record);
			}
		}
		return records;
	}

	/**
	 * One "return" element per value: a String is its text, a map gives one child element per field.
	 */
	@SuppressWarnings("unchecked")
	private static String envelope(String responseName, List<Object> returns) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element response = doc.createElementNS(NAMESPACE, "ns2:" + responseName);
		doc.appendChild(wrap(doc, response));
		for (Object value : returns) {
			Element ret = doc.createElement("return");
			response.appendChild(ret);
			if (value instanceof String) {
				ret.setTextContent((String) value);
				continue;
			}
			for (Map.Entry<String, String> field : ((Map<String, String>) value).entrySet()) {
				Element element = doc.createElement(field.getKey());
				element.setTextContent(field.getValue());
				ret.appendChild(element);
			}
		}
		return write(doc);
	}

	private static String fault(String message) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element fault = doc.createElementNS(ENV, "S:Fault");
			doc.appendChild(wrap(doc, fault));
			Element code = doc.createElement("faultcode");
			code.setTextContent("S:Server");
			fault.appendChild(code);
			Element text = doc.createElement("faultstring");
			text.setTextContent(message);
			fault.appendChild(text);
			return write(doc);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Element wrap(Document doc, Element content) {
		Element env = doc.createElementNS(ENV, "S:Envelope");
		Element body = doc.createElementNS(ENV, "S:Body");
		env.appendChild(body);
		body.appendChild(content);
		return env;
	}

	private static String write(Document doc) throws Exception {
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
		return text.toString();
	}
}
