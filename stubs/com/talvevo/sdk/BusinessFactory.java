// Stand-in for the UMS client SDK (the UMS server can't be had): the users are kept in the
// configuration file, e.g. uimstkconfig.xml under java.home:
// <users><user dn="CN=..,C=CN"><attribute name="N" code="C"><value name="N" code="C"/></attribute>
// <baseAttr name="N" value="V"/></user></users>
package com.talvevo.sdk;

import com.talvevo.sdk.exception.BusinessException;

import java.io.File;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BusinessFactory {

	private static Element users = new Element("users");

	public static void setConfigPath(String path) throws BusinessException {
		try {
			users = new SAXBuilder().build(new File(path)).getRootElement();
		} catch (Exception e) {
			throw new BusinessException("cannot load UMS configuration [" + path + "]: " + e);
		}
	}

	public static Element getUsers() {
		return users;
	}
}
