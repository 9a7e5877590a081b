/*
 * Declares the one check a user-certificate verifier offers: it returns normally when the
 * certificate passes and signals each kind of failure through its own checked exception, which the
 * caller must handle or declare.
 */
package com.talvevo.certverify;

import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAIOException;
import com.talvevo.exception.PKILDAPException;

import java.security.cert.X509Certificate;

/**
 * 用户证书校验接口，verifyFlag为"path"时校验证书链，为"crl"时校验CRL
 */
public interface ICertVerifier {

	void check(X509Certificate userCert, String verifyFlag)
		throws GACertCRLException, GACertSignException, GACertTimeException,
		PKILDAPException, GACertParseException, GAIOException;
}
