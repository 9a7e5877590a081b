/*
 * Checks an X.509 user certificate against cached issuer certificates and revocation lists from a
 * shared DataKeeper, which setDataKeeper must install before any check runs. For flag "path", a
 * Verifier tests the certificate's signature against its issuer's public key, found by issuer DN,
 * and tests its validity period against the current time. For flag "crl", it looks for the
 * certificate's serial in the issuer's revoked list. check_old instead walks up through issuers
 * until it reaches a self-signed certificate, and each failure is logged and thrown as one of the
 * declared exceptions.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAIOException;
import com.talvevo.exception.PKILDAPException;
import com.talvevo.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class CertVerifier implements ICertVerifier
{
	private static Logger runningLogger = Logger.getLogger("runningLogger");
	/**
	 * Static, so every instance reads the same caches; it stays null until setDataKeeper is
	 * called.
	 */
	private static DataKeeper dataKeeper = null;
	public static void setDataKeeper(DataKeeper dataKeeper) {
		CertVerifier.dataKeeper = dataKeeper;
	}

	public void check_old(X509Certificate userCert,String verifyFlag) 
		throws GACertCRLException, GACertSignException,GACertTimeException,
		PKILDAPException, GACertParseException,GAIOException{
		// Both caches must hold data even though a given flag uses only one of them; an empty map
		// is treated as a failed load.
		Map certMap = dataKeeper.getCertMap();
		if(certMap.isEmpty()){
			String errInfo = "certMap is empty,cache data load faild!";
			runningLogger.error(errInfo);
			throw new GAIOException(errInfo);
		}
		
		Map crlMap = dataKeeper.getCRLMap();
		if(crlMap.isEmpty()){
			String errInfo = "crlMap is empty,cache data load faild!";
			runningLogger.error(errInfo);
			throw new GAIOException(errInfo);
		}
		
		Verifier verify = new Verifier();
		X509Certificate certToCheck = userCert; 
		X509Certificate rootCert = null;
		ArrayList crlRefList = null;
		Object tmpObj = null;
		String rootCertDN;
		String certDN;
		// Each pass checks certToCheck against its issuer and then moves one level up; for "path"
		// the walk ends only at a self-signed certificate, or with GAIOException when an issuer is
		// missing.
		while(true){
			certDN = certToCheck.getSubjectDN().getName();
			rootCertDN = certToCheck.getIssuerDN().getName();
			runningLogger.debug("正在校验证书:["+certDN+"]");
 
			// After an earlier "path" pass, rootCert is this same certificate, so the root's
			// signature is checked with its own key.
			if(certDN.equals(rootCertDN)){
				//自签根证书处理
				//此处可能抛出异常：GACertSignException GACertTimeException
				verify.setX509Root(rootCert);
				verify.signCheck(certToCheck);
				verify.timeLimitCheck(certToCheck,new Date());
				runningLogger.debug("已成功上溯校验到系统根证，校验完全通过.");
				break;
			}
			if("path".equals(verifyFlag)){
				//若路径校验证书，怎获取各级上级证书
				tmpObj = certMap.get(rootCertDN);
				if(tmpObj != null&&tmpObj instanceof X509Certificate){
					rootCert = (X509Certificate)tmpObj;
				}
				else{
					String errInfo = "!!!未找到签发用户证书的根证["+rootCertDN+"],证书链校验未通过！";
					runningLogger.error(errInfo);
					throw new GAIOException(errInfo);
				}
				//此处可能抛出异常：GACertSignException GACertTimeException
				verify.setX509Root(rootCert);
				verify.signCheck(certToCheck);
				verify.timeLimitCheck(certToCheck,new Date());
			}
			// The break means only the certificate in hand is checked against a CRL; issuers above
			// it are not.
			if("crl".equals(verifyFlag)){
				tmpObj = crlMap.get(rootCertDN);
				if(tmpObj != null&&tmpObj instanceof ArrayList){
					crlRefList = (ArrayList)tmpObj;
				}
				else{
					String errInfo = 
						"!!!系统没有根证["+rootCertDN+"]之CRL，不能进行CRL校验，不允许访问!";
					runningLogger.warn(errInfo);
					throw new GAIOException(errInfo);
				}
				//此处可能抛出异常：GACertCRLException
				verify.setX509Crl(crlRefList);
				verify.crlCheck(certToCheck);
				
				break;
			}
			//检验最外层用户证书完毕。
			certToCheck = rootCert;
			
		}

	}
	/**
	 * Checks one level only and fetches just the cache its flag needs; the flag is compared
	 * exactly, so any value other than "path" or "crl" runs no check.
	 */
	public void check(X509Certificate userCert,String verifyFlag) 
		throws GACertCRLException, GACertSignException,GACertTimeException,
		PKILDAPException, GACertParseException,GAIOException{		
		Verifier verify = new Verifier();
		Object tmpObj = null;
		X509Certificate rootCert = null;
		String certDN = userCert.getSubjectDN().getName();
		String rootCertDN = userCert.getIssuerDN().getName();
		runningLogger.debug("正在校验证书:["+certDN+"]...");
		if("path".equals(verifyFlag)){
			Map certMap = dataKeeper.getCertMap();
			if(certMap.isEmpty()){
				String errInfo = "certMap is empty,cache data load faild!";
				runningLogger.error(errInfo);
				throw new GAIOException(errInfo);
			}
			
			//若路径校验证书，怎获取各级上级证书
			tmpObj = certMap.get(rootCertDN);
			if(tmpObj != null&&tmpObj instanceof X509Certificate){
				rootCert = (X509Certificate)tmpObj;
			}
			else{
				
				// Starts empty so the log line below still prints if encoding fails.
				String base64Cert="";
				try {
					base64Cert = Base64.encode(userCert.getEncoded());
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
				String errInfo = "---用户证书DN["+certDN+"]---";
				runningLogger.error(errInfo);
				errInfo = "---用户证书base64["+base64Cert+"]---";
				runningLogger.error(errInfo);
				errInfo = "!!!未找到签发用户证书的根证["+rootCertDN+"],证书链校验未通过！";
				runningLogger.error(errInfo);
				throw new GAIOException(errInfo);
			}
			//此处可能抛出异常：GACertSignException GACertTimeException
			verify.setX509Root(rootCert);
			verify.signCheck(userCert);
			// A certificate outside its validity window fails with GACertTimeException when
			// expired, or with GACertParseException when not yet valid.
			verify.timeLimitCheck(userCert,new Date());
			runningLogger.debug("证书["+certDN+"]校验通过.");
		}
		
		if("crl".equals(verifyFlag)){
			Map crlMap = dataKeeper.getCRLMap();
			if(crlMap.isEmpty()){
				String errInfo = "crlMap is empty,cache data load faild!";
				runningLogger.error(errInfo);
				throw new GAIOException(errInfo);
			}
			ArrayList crlRefList = null;
			tmpObj = crlMap.get(rootCertDN);
			// A missing entry, or a value that is not an ArrayList, is refused like an absent CRL,
			// so a certificate whose issuer has no cached list never passes "crl".
			if(tmpObj != null&&tmpObj instanceof ArrayList){
				crlRefList = (ArrayList)tmpObj;
			}
			else{
				String base64Cert="";
				try {
					base64Cert = Base64.encode(userCert.getEncoded());
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
				String errInfo = "---用户证书DN["+certDN+"]---";
				runningLogger.error(errInfo);
				errInfo = "---用户证书base64["+base64Cert+"]---";
				runningLogger.error(errInfo);
				errInfo = 
					"!!!系统没有根证["+rootCertDN+"]之CRL，不能进行CRL校验，不允许访问!";
				runningLogger.warn(errInfo);
				throw new GAIOException(errInfo);
			}
			
			//此处可能抛出异常：GACertCRLException GACertParseException
			verify.setX509Crl(crlRefList);
			verify.crlCheck(userCert);
			runningLogger.debug("证书["+certDN+"]CRL校验通过.");
			
		}
		
	}

}
