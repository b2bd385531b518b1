package org.ksoap2.serialization;

/**
 * Stand-in for the ksoap2 library: an element holding text.
 */
public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
