/*
 * Runs single certificate checks whose inputs are set on the instance beforehand: setX509Root must
 * come before signCheck, and the ArrayList form of setX509Crl before crlCheck. Each check returns
 * normally on success and turns a failure into a project exception; the static signCheck reports
 * its result as a boolean instead.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

class Verifier
{
	private X509Certificate mxRootCert;
	private X509CRL mX509CRL;
	private Logger runningLogger = Logger.getLogger("runningLogger");
	private ArrayList crlRefList;

	public void setX509Crl(X509CRL crl)
	{
		mX509CRL = crl;
	}

	public void setX509Crl(ArrayList crlRefList)
	{
		this.crlRefList = crlRefList;
	}


	public void setX509Root(X509Certificate root)
	{
		mxRootCert = root;
	}

	/** 限制期限验证方法 　
	 * @param xdate 时间验证参考日期。
	 * @throws GACertTimeException 证书已经过期，
	 * @throws GACertParseException 证书尚未生效。
	 */
	public void timeLimitCheck(X509Certificate mX509Cert,Date xdate)
		throws GACertTimeException,GACertParseException { 
		try {
			// A null date makes checkValidity use the current time.
			if(xdate==null){
				mX509Cert.checkValidity();
			}
			else{
				mX509Cert.checkValidity(xdate);
			}
		} catch (CertificateNotYetValidException ex) {
			runningLogger.error("证书无效："+ex.toString());
			throw new GACertParseException("证书无效");
		} catch(CertificateExpiredException ex) {
			throw new GACertTimeException("证书已经过期");
		}
	}
	
	public void crlCheck(X509Certificate mX509Cert)
		throws GACertCRLException, GACertParseException{
		boolean  revokeFlag = false;
		
		try{
			// A null or empty list counts as no revocations; otherwise the serial, as lowercase
			// hex, must not appear in the list.
			if((crlRefList != null)&&(crlRefList.size() > 0)){
				String ref = mX509Cert.getSerialNumber().toString(16);
				if(crlRefList.contains(ref)){
					revokeFlag = true;
				}
			}
			else{
				revokeFlag = false;
			}		
		}
		catch(Exception ex){
			runningLogger.error("证书注销检测异常:"+ex.toString());
			throw new GACertParseException("证书注销检测异常");
		}
		if(revokeFlag){
			throw new GACertCRLException("此证书已经被注销!");
		}
	}


	public void signCheck(X509Certificate cert) throws GACertSignException
	{
		try{
			cert.verify(mxRootCert.getPublicKey());
		}
		catch(Exception ex){
			throw new GACertSignException("证书签名错误");
		}
	}

	
	/**
	 * Needs no instance state; any exception from verify, such as a wrong key or a bad signature,
	 * yields false.
	 */
	public static boolean signCheck(X509Certificate cert,X509Certificate rootCert){
		try{
			cert.verify(rootCert.getPublicKey());
		}
		catch(Exception ex){
			return false;
		}
		return true;
	}
}
