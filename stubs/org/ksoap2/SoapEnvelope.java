/*
 * Stand-in for org.ksoap2.SoapEnvelope of the ksoap2-android SOAP client library (not served by
 * any reachable registry). Only what the app uses: the SOAP 1.1 envelope around a body, written
 * for a request and read back from a response, with SOAP faults reported as IOException.
 */
package org.ksoap2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
	/** SOAP 1.1 */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;

	/** The request body, written by writeBody. */
	public Object bodyOut;

	/** The response body, read by parseBody. */
	public Object bodyIn;

	/** "faultcode: faultstring" of a fault response, otherwise null. */
	protected String fault;

	public SoapEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("Only SOAP 1.1 is supported: " + version);
		this.version = version;
	}

	/**
	 * The request document in UTF-8.
	 */
	public byte[] createRequestData() {
		StringBuilder xml = new StringBuilder(512);
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD).append("\" xmlns:v=\"").append(ENV).append("\">");
		xml.append("<v:Header />");
		xml.append("<v:Body>");
		writeBody(xml);
		xml.append("</v:Body>");
		xml.append("</v:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads a response document. A Fault element in the body is kept in fault, any other first
	 * element of the body goes to parseBody.
	 */
	public void parseResponse(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		}
		catch (Exception e) {
			throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
		}

		Element envelope = document.getDocumentElement();
		if (!"Envelope".equals(envelope.getLocalName()) || !ENV.equals(envelope.getNamespaceURI()))
			throw new IOException("Not a SOAP 1.1 envelope: " + envelope.getNodeName());

		Element body = firstChild(envelope, "Body");
		if (body == null)
			throw new IOException("SOAP envelope without a body");

		bodyIn = null;
		fault = null;
		Element content = firstChild(body, null);
		if (content == null)
			return;

		if ("Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
			Element code = firstChild(content, "faultcode");
			Element text = firstChild(content, "faultstring");
			fault = (code != null ? code.getTextContent().trim() : "") + ": " + (text != null ? text.getTextContent().trim() : "");
			return;
		}

		parseBody(content);
	}

	/**
	 * Writes bodyOut inside the Body element. The plain envelope has no body encoding.
	 */
	protected void writeBody(StringBuilder xml) {
	}

	/**
	 * Reads the first element of the Body into bodyIn. The plain envelope keeps the element.
	 */
	protected void parseBody(Element content) throws IOException {
		bodyIn = content;
	}

	/**
	 * The first child element with the local name, or any first child element for null.
	 */
	protected static Element firstChild(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
			if (localName == null || localName.equals(name))
				return (Element) node;
		}
		return null;
	}

	/**
	 * Text escaped for element content and attribute values.
	 */
	protected static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
