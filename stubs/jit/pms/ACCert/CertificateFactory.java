// Stand-in for the PMI SDK (not served by any registry): parses RFC 5755 attribute certificates with Bouncy Castle.
package jit.pms.ACCert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class CertificateFactory {

	/**
	 * @param code   DER encoded attribute certificate
	 * @param format only "der"
	 */
	public static AttributeCertificate generateAttributeCertificate(byte[] code, String format) throws IOException {
		if (!"der".equalsIgnoreCase(format)) {
			throw new IOException("unsupported format: " + format);
		}
		try {
			return new AttributeCertificate(
					org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(ASN1Primitive.fromByteArray(code)));
		} catch (RuntimeException e) {
			throw new IOException("not an attribute certificate: " + e.getMessage());
		}
	}
}
