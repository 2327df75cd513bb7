/*
 * Stand-in for org.ksoap2.serialization.SoapObject of the ksoap2-android SOAP client library (not
 * served by any reachable registry): an XML element with a namespace, a name and an ordered list
 * of properties (child elements).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	protected final String namespace;
	protected final String name;
	protected final ArrayList<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/**
	 * The value of the property: a String for a simple element, a SoapObject for a complex one.
	 */
	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(name).append('{');
		for (PropertyInfo property : properties)
			out.append(property.getName()).append('=').append(property.getValue()).append("; ");
		return out.append('}').toString();
	}
}
