/*
 * Stand-in for the EU VAT-number check service (VIES, SOAP 1.1 operation checkVat of
 * urn:ec.europa.eu:taxud:vies:services:checkVat:types). A small HTTP server on 127.0.0.1 that
 * answers checkVat requests from the table it is given: a listed number is valid with its name
 * and address, any other is invalid with "---" for both, as the service reports it. An empty
 * country code or number gets the service's INVALID_INPUT fault. The app reaches it when the
 * preference "general:vies-address" holds getAddress().
 */
package vies;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import loopback.LoopbackServer;

public final class VatCheckServer extends LoopbackServer {
	public static final String NAMESPACE = "urn:ec.europa.eu:taxud:vies:services:checkVat:types";

	private final Map<String, String[]> table = new ConcurrentHashMap<>();
	private volatile int requests;

	/**
	 * Listens on a free port of 127.0.0.1 at once.
	 */
	public VatCheckServer() throws IOException {
		startServing();
	}

	/**
	 * Registers a valid number. The address lines are separated with "\n", as the service sends
	 * them.
	 */
	public VatCheckServer add(String countryCode, String vatNumber, String name, String address) {
		table.put(countryCode + vatNumber, new String[] {name, address});
		return this;
	}

	/**
	 * The service address to store in "general:vies-address".
	 */
	public String getAddress() {
		return "http://127.0.0.1:" + getPort() + "/taxation_customs/vies/services/checkVatService";
	}

	/**
	 * The number of checkVat requests answered so far.
	 */
	public int getRequestCount() {
		return requests;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		String head = readHead(in);
		int length = 0;
		for (String line : head.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(line.substring(colon + 1).trim());
		}
		byte[] body = new byte[length];
		for (int read = 0; read < length; ) {
			int n = in.read(body, read, length - read);
			if (n < 0)
				throw new IOException("Request body cut short");
			read += n;
		}

		int status;
		String response;
		if (!head.startsWith("POST ")) {
			status = 405;
			response = "";
		}
		else {
			String[] request = parseRequest(body);
			if (request == null || request[0].isEmpty() || request[1].isEmpty()) {
				status = 500;
				response = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>INVALID_INPUT</faultstring></soap:Fault>");
			}
			else {
				status = 200;
				response = envelope(answer(request[0], request[1]));
			}
			requests++;
		}

		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 500 ? " Internal Server Error" : " Method Not Allowed") + "\r\n"
				+ "Content-Type: text/xml; charset=UTF-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream(512);
		int state = 0;
		while (state < 4) {
			int c = in.read();
			if (c < 0)
				throw new IOException("Request head cut short");
			head.write(c);
			state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : c == '\r' ? 1 : 0;
		}
		return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * countryCode and vatNumber of a checkVat request, or null if it is none.
	 */
	private static String[] parseRequest(byte[] body) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			if (document.getElementsByTagNameNS(NAMESPACE, "checkVat").getLength() != 1)
				return null;
			NodeList country = document.getElementsByTagNameNS(NAMESPACE, "countryCode");
			NodeList number = document.getElementsByTagNameNS(NAMESPACE, "vatNumber");
			if (country.getLength() != 1 || number.getLength() != 1)
				return null;
			return new String[] {country.item(0).getTextContent().trim(), number.item(0).getTextContent().trim()};
		}
		catch (Exception e) {
			return null;
		}
	}

	private String answer(String countryCode, String vatNumber) {
		String[] entry = table.get(countryCode + vatNumber);
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<ns2:checkVatResponse xmlns:ns2=\"" + NAMESPACE + "\">"
				+ "<ns2:countryCode>" + escape(countryCode) + "</ns2:countryCode>"
				+ "<ns2:vatNumber>" + escape(vatNumber) + "</ns2:vatNumber>"
				+ "<ns2:requestDate>" + date.format(new Date()) + "</ns2:requestDate>"
				+ "<ns2:valid>" + (entry != null) + "</ns2:valid>"
				+ "<ns2:name>" + escape(entry != null ? entry[0] : "---") + "</ns2:name>"
				+ "<ns2:address>" + escape(entry != null ? entry[1] : "---") + "</ns2:address>"
				+ "</ns2:checkVatResponse>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body
				+ "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
