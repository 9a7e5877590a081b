// Stand-in for the PMI SDK (not served by any registry): the fields of an RFC 5755 attribute certificate.
package jit.pms.ACCert;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;

public class AttributeCertificate {

	private final AttributeCertificateInfo info;

	AttributeCertificate(org.bouncycastle.asn1.x509.AttributeCertificate ac) {
		this.info = ac.getAcinfo();
	}

	public Date getNotBefore() throws ParseException {
		return info.getAttrCertValidityPeriod().getNotBeforeTime().getDate();
	}

	public Date getNotAfter() throws ParseException {
		return info.getAttrCertValidityPeriod().getNotAfterTime().getDate();
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}

	/**
	 * One X509Role for each value of the role attribute (2.5.4.72).
	 */
	public X509Role[] getRoles() {
		List<X509Role> roles = new ArrayList<X509Role>();
		for (int i = 0; i < info.getAttributes().size(); i++) {
			Attribute attr = Attribute.getInstance(info.getAttributes().getObjectAt(i));
			if (X509AttributeIdentifiers.id_at_role.equals(attr.getAttrType())) {
				for (ASN1Encodable value : attr.getAttributeValues()) {
					roles.add(new X509Role(RoleSyntax.getInstance(value)));
				}
			}
		}
		return roles.toArray(new X509Role[roles.size()]);
	}
}
