/*
 * Runs CertVerifier's check and check_old against demo and generated certificates and asserts
 * which exception class each failure raises. Issuers and CRLs come from the DataKeeper that
 * cache() sets statically. cache() also starts the demo directory through DataKeeperTest.keeper,
 * so it has to run before any check. One test adds a CA to the shared certificate map and removes
 * it in a finally block.
 */
package com.talvevo.certverify;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talvevo.Demo;
import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAIOException;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertVerifierTest {

	static X509Certificate zhang;

	static X509Certificate li;

	static DataKeeper keeper;

	/**
	 * A new verifier for each test instance, all sharing the keeper set statically below.
	 */
	ICertVerifier verifier = new CertVerifier();

	@BeforeAll
	static void cache() throws Exception {
		keeper = DataKeeperTest.keeper();
		// setDataKeeper is static and must run before the first check; every verifier in this
		// class uses this keeper.
		CertVerifier.setDataKeeper(keeper);
		zhang = Demo.cert("ZhangSan");
		li = Demo.cert("LiSi");
	}

	@Test
	void demoUserPassesPathAndCrl() throws Exception {
		// ZhangSan passes both flags, and check_old is expected to agree with check.
		verifier.check(zhang, "path");
		verifier.check(zhang, "crl");
		new CertVerifier().check_old(zhang, "path");
		new CertVerifier().check_old(zhang, "crl");
	}

	@Test
	void revokedCertificate() {
		assertThrows(GACertCRLException.class, () -> verifier.check(li, "crl"));
		assertThrows(GACertCRLException.class, () -> new CertVerifier().check_old(li, "crl"));
	}

	@Test
	void unknownIssuerAndIssuerWithoutCrl() throws Exception {
		// The issuer DN is absent from the cache, so both flags fail with GAIOException rather
		// than with a signature error.
		X509Certificate stranger = Demo.makeCert(Demo.ZHANG_DN, null, "CN=Nobody, C=CN", Demo.keyPair(),
				Demo.NOT_BEFORE, Demo.NOT_AFTER);
		assertThrows(GAIOException.class, () -> verifier.check(stranger, "path"));
		assertThrows(GAIOException.class, () -> verifier.check(stranger, "crl"));
		assertThrows(GAIOException.class, () -> new CertVerifier().check_old(stranger, "path"));
	}

	@Test
	void signatureAndDates() throws Exception {
		// the issuer's name, another key
		X509Certificate forged = Demo.makeCert(Demo.ZHANG_DN, null, DataKeeperTest.BJCA, Demo.keyPair(),
				Demo.NOT_BEFORE, Demo.NOT_AFTER);
		assertThrows(GACertSignException.class, () -> verifier.check(forged, "path"));

		String caDN = "CN=TestCA, C=CN";
		KeyPair caKeys = Demo.keyPair();
		X509Certificate ca = Demo.makeCert(caDN, null, caDN, caKeys, Demo.NOT_BEFORE, Demo.NOT_AFTER);
		// The generated CA joins the shared map so its subjects pass the issuer lookup and the
		// signature; the finally removes it so other tests see the cache as built.
		keeper.getCertMap().put(caDN, ca);
		try {
			long day = 86400000L;
			long now = System.currentTimeMillis();
			// Valid from nine days ago until yesterday, so only the date check can fail.
			X509Certificate expired = Demo.makeCert(Demo.ZHANG_DN, null, caDN, caKeys, new Date(now - 9 * day),
					new Date(now - day));
			assertThrows(GACertTimeException.class, () -> verifier.check(expired, "path"));
			// Starts tomorrow; for this case the test expects GACertParseException, not
			// GACertTimeException.
			X509Certificate notYetValid = Demo.makeCert(Demo.ZHANG_DN, null, caDN, caKeys, new Date(now + day),
					new Date(now + 9 * day));
			assertThrows(GACertParseException.class, () -> verifier.check(notYetValid, "path"));
		} finally {
			keeper.getCertMap().remove(caDN);
		}
	}
}
