/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2-android SOAP
 * client library (not served by any reachable registry): writes a SoapObject as the request body
 * and reads the response body back into a SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Like ksoap2: null for a response without properties, the value of a single property, or a
	 * Vector of all property values in document order. A fault response throws.
	 */
	public Object getResponse() throws IOException {
		if (fault != null)
			throw new IOException("SOAP fault " + fault);
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject response = (SoapObject) bodyIn;
		if (response.getPropertyCount() == 0)
			return null;
		if (response.getPropertyCount() == 1)
			return response.getProperty(0);
		Vector<Object> values = new Vector<>(response.getPropertyCount());
		for (int i = 0; i < response.getPropertyCount(); i++)
			values.add(response.getProperty(i));
		return values;
	}

	@Override
	protected void writeBody(StringBuilder xml) {
		if (bodyOut instanceof SoapObject)
			writeObject(xml, (SoapObject) bodyOut, 0);
	}

	/**
	 * Each namespace gets its prefix n<depth> declared on the element that uses it.
	 */
	private void writeObject(StringBuilder xml, SoapObject object, int depth) {
		String prefix = object.getNamespace() != null ? "n" + depth : null;
		openTag(xml, prefix, object.getName(), object.getNamespace(), null);
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo property = object.getPropertyInfo(i);
			Object value = property.getValue();
			String ns = property.getNamespace();
			if (value instanceof SoapObject) {
				writeObject(xml, (SoapObject) value, depth + 1);
				continue;
			}
			String childPrefix = ns == null ? null : ns.equals(object.getNamespace()) ? prefix : "n" + (depth + 1);
			String declared = ns == null || ns.equals(object.getNamespace()) ? null : ns;
			String type = property.getType() == PropertyInfo.STRING_CLASS ? "d:string" : null;
			if (value == null) {
				xml.append('<').append(qualified(childPrefix, property.getName()));
				if (declared != null) xml.append(" xmlns:").append(childPrefix).append("=\"").append(escape(declared)).append('"');
				xml.append(" i:nil=\"true\" />");
				continue;
			}
			openTag(xml, childPrefix, property.getName(), declared, type);
			xml.append(escape(value.toString()));
			xml.append("</").append(qualified(childPrefix, property.getName())).append('>');
		}
		xml.append("</").append(qualified(prefix, object.getName())).append('>');
	}

	private static void openTag(StringBuilder xml, String prefix, String name, String namespace, String type) {
		xml.append('<').append(qualified(prefix, name));
		if (namespace != null && prefix != null) xml.append(" xmlns:").append(prefix).append("=\"").append(escape(namespace)).append('"');
		if (type != null) xml.append(" i:type=\"").append(type).append('"');
		xml.append('>');
	}

	private static String qualified(String prefix, String name) {
		return prefix != null ? prefix + ":" + name : name;
	}

	@Override
	protected void parseBody(Element content) throws IOException {
		bodyIn = readObject(content);
	}

	/**
	 * An element with child elements becomes a SoapObject, a simple one its text.
	 */
	private static SoapObject readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) node;
			PropertyInfo property = new PropertyInfo();
			property.setName(child.getLocalName());
			property.setNamespace(child.getNamespaceURI());
			if (firstChild(child, null) != null)
				property.setValue(readObject(child));
			else {
				property.setValue(child.getTextContent());
				property.setType(PropertyInfo.STRING_CLASS);
			}
			object.addProperty(property);
		}
		return object;
	}
}
