/*
 * Holds one cached certificate or the summary of one CRL: its file length, its this-update and
 * next-update times as "yyyy-MM-dd HH:mm:ss" strings, and its revoked entries as a count and as
 * hex serials. setCrl derives all the CRL fields from an X509CRL in one call, and their setters
 * are private, so those fields change only through it.
 */
package com.talvevo.certverify;

import java.io.Serializable;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DataObject implements Serializable{
	private static final long serialVersionUID = -2000022320500225L;
	private X509Certificate cert = null;
	private ArrayList crlRefList = null;
	private int crlRefCount = 0;
	private int crlFileLen = 0;
	private String crlUpdThisTime ;
	private String crlUpdNextTime ;
	static private SimpleDateFormat sdf = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public X509Certificate getCert() {
		return cert;
	}
	public void setCert(X509Certificate certCode) {
		this.cert = certCode;
	}
	/**
	 * Serials go through BigInteger.toString(16), giving lowercase hex without leading zeros; for
	 * example, serial 255 becomes "ff", the same form Verifier.crlCheck builds for its lookup.
	 */
	public void setCrl(X509CRL crl,int crlFileLen){
		this.setCrlFileLen(crlFileLen);
		setCrlUpdThisTime(sdf.format(crl.getThisUpdate()));
		setCrlUpdNextTime(sdf.format(crl.getNextUpdate()));
		Set crlSet = crl.getRevokedCertificates();
		// getRevokedCertificates returns null when the CRL lists no entries; the count and list
		// then keep their values, which on a fresh object are 0 and null.
		if(crlSet != null){
			this.setCrlRefCount(crlSet.size());
			if(crlSet.size() >0){
				ArrayList<String> crlList = new ArrayList<String>();
				Iterator it = crlSet.iterator();
				while(it.hasNext()){
					X509CRLEntry crlEntry = (X509CRLEntry)it.next();
					crlList.add(crlEntry.getSerialNumber().toString(16));
				}
				this.setCrlRefList(crlList);
			}
		}
	}
	
	public void setCrlRefList(ArrayList crlRefList) {
		this.crlRefList = crlRefList;
	}
	public ArrayList getCrlRefList() {
		return crlRefList;
	}
	private void setCrlRefCount(int crlRefCount) {
		this.crlRefCount = crlRefCount;
	}
	public int getCrlRefCount() {
		return crlRefCount;
	}
	private void setCrlFileLen(int crlFileLen) {
		this.crlFileLen = crlFileLen;
	}
	public int getCrlFileLen() {
		return crlFileLen;
	}
	
	private void setCrlUpdThisTime(String crlUpdThisTime) {
		this.crlUpdThisTime = crlUpdThisTime;
	}
	public String getCrlUpdThisTime() {
		return crlUpdThisTime;
	}
	private void setCrlUpdNextTime(String crlUpdNextTime) {
		this.crlUpdNextTime = crlUpdNextTime;
	}
	public String getCrlUpdNextTime() {
		return crlUpdNextTime;
	}
	
}
