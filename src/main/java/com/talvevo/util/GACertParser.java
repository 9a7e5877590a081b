/*
 * Wraps one X509Certificate and exposes its serial number, subject and issuer DNs, validity dates,
 * encoding and four custom extensions as strings. The certificate comes from PKIKit (raw bytes or
 * a file name), from LDAPReader.cvtCert, or from Base64 text, and each setter replaces the
 * previous certificate. Getters return "" when no certificate is set, but getCertCode returns
 * null.
 */
package com.talvevo.util;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class GACertParser {
	/**
	 * Shared by getNotBefore and getNotAfter, which format dates in the JVM's default time zone.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private X509Certificate x509Cert = null;
	/**
	 * 证书扩展值key
	 */
	private static final String stationExt = "1.2.86.53525105.0.1";
	private static final String dutyLevelExt = "1.2.86.53525105.0.2";
	private static final String policeTypeExt = "1.2.86.53525105.0.3";
	private static final String chargeExt = "1.2.86.53525105.0.4";

	public GACertParser() {
	}

	public GACertParser(byte[] certCode) {
		setCert(certCode);
	}

	public GACertParser(String certFileName) {
		setCert(certFileName);
	}
	
	public GACertParser(X509Certificate certObj){
		this.x509Cert=LDAPReader.cvtCert(certObj);
	}

	public void setCert(X509Certificate certObj) {
		 x509Cert=LDAPReader.cvtCert(certObj);
	}
	
	public void setCert(byte[] certCode) {
		x509Cert = PKIKit.getInstance().getX509Cert(certCode);
	}
	

	public void setCert(String certFileName) {
		x509Cert = PKIKit.getInstance().getX509Cert(certFileName);
	}
	
	/**
	 * If decoding throws, only a stack trace is printed, and if it returns null nothing changes.
	 * In both cases the earlier certificate stays in place.
	 */
	public void setCertInBase64(String base64Code) {
		try {
			byte[] certCode = Base64.decode(base64Code);
			if(certCode!=null)
				setCert(certCode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public X509Certificate getCert() {
		return x509Cert;
	}

	/**
	 * 获取证书序列号，返回值为16进制小写表示
	 * 
	 * @return
	 */
	public String getCertSN() {
		// BigInteger.toString(16) yields lowercase hex without leading zeros.
		return x509Cert != null ? x509Cert.getSerialNumber().toString(16) : "";
	}

	public String getCertDN() {
		return x509Cert != null ? x509Cert.getSubjectDN().getName() : "";
	}

	public String getIssuerDN() {
		return x509Cert != null ? x509Cert.getIssuerDN().getName() : "";
	}

	public String getNotBefore() {
		return x509Cert != null ? sdf.format(x509Cert.getNotBefore()) : "";
	}

	public String getNotAfter() {
		return x509Cert != null ? sdf.format(x509Cert.getNotAfter()) : "";
	}

	public byte[] getCertCode() {
		try {
			return x509Cert != null ? x509Cert.getEncoded() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Yields "" both when no certificate is set and when encoding fails.
	 */
	public String getCertBase64Code() {
		try {
			byte[] certCode = x509Cert != null ? x509Cert.getEncoded() : null;
			if (certCode == null)
				return "";
			return Base64.encode(certCode);
		} catch (CertificateEncodingException e) {
			return "";
		}
	}

	/**
	 * 返回分割后的证书信息，String[0]=name; String[1]=单位name; String[2]=辖区name;
	 * 
	 * @return
	 */
	public String[] getName_IDN_UID() {
		// GADN splits the subject DN on commas. With fewer than 8 parts, all three fields stay "".
		GADN dnParser = new GADN(getCertDN());
		return new String[] { dnParser.name, dnParser.idn, dnParser.uid };
	}

	/**
	 * 分割后的证书信息DN，样式为:"name, 单位name, 辖区name;"
	 * 
	 * @return
	 */
	public String getParseredDN() {
		// Each missing field shows as an empty string between the commas.
		GADN dnParser = new GADN(getCertDN());
		return dnParser.name + "," + dnParser.idn + "," + dnParser.uid;
	}

	/**
	 * 获取证书中警察所在单位字段
	 * 
	 * @return
	 */
	public String getStation() {
		return getExtensionValue(stationExt);
	}

	/**
	 * 获取证书中警衔字段
	 * 
	 * @return
	 */
	public String getDutyLevel() {
		return getExtensionValue(dutyLevelExt);
	}

	/**
	 * 获取证书中警种字段
	 * 
	 * @return
	 */
	public String getPoliceType() {
		return getExtensionValue(policeTypeExt);
	}

	/**
	 * 获取证书中职位字段
	 * 
	 * @return
	 */
	public String getCharge() {
		return getExtensionValue(chargeExt);
	}

	/**
	 * 获取证书扩展值
	 * 
	 * @param extensionKey
	 * @return
	 */
	public String getExtensionValue(String extensionKey) {
		// The JDK returns the extension's DER-encoded octet string. It is decoded with the
		// platform default charset and trimmed, and a missing certificate or extension gives "".
		byte[] ev = x509Cert != null ? x509Cert.getExtensionValue(extensionKey): null;
		return ev != null ? new String(ev).trim() : "";
	}
}
