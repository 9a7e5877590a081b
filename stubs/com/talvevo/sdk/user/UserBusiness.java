// Stand-in for the UMS client SDK (the UMS server can't be had): looks the user up in the users
// that BusinessFactory loaded.
package com.talvevo.sdk.user;

import com.talvevo.sdk.BusinessFactory;
import com.talvevo.sdk.attribute.Attribute;
import com.talvevo.sdk.attribute.AttributeValue;
import com.talvevo.sdk.exception.BusinessException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.jdom.Element;

public class UserBusiness implements IUserBusiness {

	/**
	 * The user whose DN names the same DN, compared in canonical form.
	 */
	public User getUserByDN(String dn) throws BusinessException {
		try {
			X500Principal wanted = new X500Principal(dn);
			for (Iterator it = BusinessFactory.getUsers().getChildren("user").iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (wanted.equals(new X500Principal(e.getAttributeValue("dn")))) {
					return toUser(e);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new BusinessException("bad DN [" + dn + "]: " + e.getMessage());
		}
		throw new BusinessException("no user [" + dn + "]");
	}

	private static User toUser(Element e) {
		User user = new User();
		user.x509subject = e.getAttributeValue("dn");
		for (Iterator it = e.getChildren("attribute").iterator(); it.hasNext();) {
			Element a = (Element) it.next();
			List values = new ArrayList();
			for (Iterator v = a.getChildren("value").iterator(); v.hasNext();) {
				Element value = (Element) v.next();
				values.add(new AttributeValue(value.getAttributeValue("name"), value.getAttributeValue("code")));
			}
			user.attributes.add(new Attribute(a.getAttributeValue("name"), a.getAttributeValue("code"), values));
		}
		for (Iterator it = e.getChildren("baseAttr").iterator(); it.hasNext();) {
			Element b = (Element) it.next();
			user.baseAttr.add("name=" + b.getAttributeValue("name") + ",value=" + b.getAttributeValue("value"));
		}
		return user;
	}
}
