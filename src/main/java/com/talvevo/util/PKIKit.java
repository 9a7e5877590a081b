/*
 * Turns certificate or CRL bytes, or a certificate file, into JDK X.509 objects, using a new
 * CertificateFactory on each call. Every failure is caught and returned as null, so callers must
 * test for null. The singleton holds no state and all three decoders are static.
 */
package com.talvevo.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * 证书及CRL解码工具，输入无法解析时返回null
 */
public class PKIKit {

	private static final PKIKit instance = new PKIKit();

	private PKIKit() {
	}

	public static PKIKit getInstance() {
		return instance;
	}

	/**
	 * DER或Base64(PEM)编码的证书
	 */
	public static X509Certificate getX509Cert(byte[] certCode) {
		try {
			// A ClassCastException from this cast is caught below along with parse errors, so it
			// also yields null.
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certCode));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取.cer证书文件
	 */
	public static X509Certificate getX509Cert(String fileName) {
		try {
			// Reads the whole file and then reuses the byte-array decoder, so a missing or
			// unreadable file also ends as null.
			return getX509Cert(Files.readAllBytes(new File(fileName).toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	public static X509CRL getX509CRL(byte[] crlCode) {
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(crlCode));
		} catch (Exception e) {
			return null;
		}
	}
}
