/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2-android SOAP client library
 * (not served by any reachable registry): name, namespace, value and type of one property of a
 * SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	/** The type of string values, written as xsd:string. */
	public static final Class STRING_CLASS = String.class;

	public String name;
	public String namespace;
	public Object value;
	public Object type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
