// Stand-in for the UMS client SDK (the UMS server can't be had).
package com.talvevo.sdk.attribute;

import java.util.List;

public class Attribute {

	private final String newName;

	private final String newCode;

	private final List attrvalue;

	public Attribute(String newName, String newCode, List attrvalue) {
		this.newName = newName;
		this.newCode = newCode;
		this.attrvalue = attrvalue;
	}

	public String getNewName() {
		return newName;
	}

	public String getNewCode() {
		return newCode;
	}

	/**
	 * A list of AttributeValue.
	 */
	public List getAttrvalue() {
		return attrvalue;
	}
}
