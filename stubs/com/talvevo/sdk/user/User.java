// Stand-in for the UMS client SDK (the UMS server can't be had): a user and its attributes.
package com.talvevo.sdk.user;

import java.util.ArrayList;
import java.util.List;

public class User {

	String x509subject = "";

	final List attributes = new ArrayList();

	final List baseAttr = new ArrayList();

	public String getX509subject() {
		return x509subject;
	}

	/**
	 * A list of com.talvevo.sdk.attribute.Attribute.
	 */
	public List getAttributes() {
		return attributes;
	}

	/**
	 * Strings "name=N,value=V".
	 */
	public List getBaseAttr() {
		return baseAttr;
	}
}
