// Stand-in for the UMS client SDK (the UMS server can't be had).
package com.talvevo.sdk.attribute;

public class AttributeValue {

	private final String name;

	private final String code;

	public AttributeValue(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
