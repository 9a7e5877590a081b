/*
 * Checks GenGACode against demo and generated certificates. Each test sets a certificate, parses
 * its DN, then reads the six DN fields, the extension map, the subject DN as returned, or the
 * user-type codes built from the app and local codes. The certificates here are self-signed and
 * never verified, so only their DN text, notBefore date and extensions matter.
 */
package com.talvevo.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talvevo.Demo;
import com.talvevo.exception.GACertParseException;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenGACodeTest {

	/**
	 * Sets the certificate first, then runs parserDN, so every getter the tests read sees parsed
	 * values.
	 */
	static GenGACode parse(X509Certificate cert) throws Exception {
		GenGACode gen = new GenGACode();
		gen.setx509(cert);
		gen.parserDN();
		return gen;
	}

	/**
	 * Joins the six fields with '|' in the order S, city, county, O, the OU9a value and the OUbc
	 * value, so one assertEquals covers them all.
	 */
	static String fields(GenGACode gen) {
		return gen.getgaxS() + "|" + gen.getgaxLCity() + "|" + gen.getgaxLCounty() + "|" + gen.getgaxOU78()
				+ "|" + gen.getgaxOU9a() + "|" + gen.getgaxOUbc();
	}

	/**
	 * Self-signed with a fresh key and no extensions, so only the DN and notBefore vary, which the
	 * November 2004 test needs.
	 */
	static X509Certificate cert(String dn, Date notBefore) throws Exception {
		return Demo.makeCert(dn, null, dn, Demo.keyPair(), notBefore, Demo.NOT_AFTER);
	}

	@Test
	void dnFieldsAndExtensionsOfTheDemoUser() throws Exception {
		GenGACode gen = parse(Demo.cert("ZhangSan"));
		assertEquals(Demo.ZHANG_DN, gen.getSubjectDN());
		// The DN is CN-first, so ST=11, both L values are 01, O=01, the second OU (01) is OU9a and
		// the first OU (00) is OUbc.
		assertEquals("11|01|01|01|01|00", fields(gen));
		// Extensions come back keyed by the names in JMConfig.extInfoMap; for example, the .0.2
		// OID is read as Station.
		Map ext = gen.getExtensionMap();
		assertEquals("110101", ext.get("Station"));
		assertEquals("02", ext.get("PoliceType"));
		assertEquals("02", gen.getkz3());
	}

	@Test
	void dnParsedTheSameInBothOrders() throws Exception {
		// CN first: the first OU is OUbc and the first L the county; C first: the other way round
		assertEquals("12|ci|co|78|9a|bc",
				fields(parse(cert("CN=A 1, OU=bc, OU=9a, O=78, L=co, L=ci, ST=12, C=CN", Demo.NOT_BEFORE))));
		assertEquals("12|ci|co|78|9a|bc",
				fields(parse(cert("C=CN, ST=12, L=ci, L=co, O=78, OU=9a, OU=bc, CN=A 1", Demo.NOT_BEFORE))));
	}

	@Test
	void subjectDnOfNovember2004Beijing() throws Exception {
		String dn = "CN=A 1, OU=x, OU=y, O=78, L=co, L=ci, ST=11, C=CN";
		// GregorianCalendar months count from zero, so 10 is November and 11 is December. A
		// November 2004 notBefore with ST=11 returns the DN with both the OU pair and the L pair
		// swapped, while a December one returns it as issued.
		Date nov2004 = new GregorianCalendar(2004, 10, 15).getTime();
		assertEquals("CN=A 1, OU=y, OU=x, O=78, L=ci, L=co, ST=11, C=CN", parse(cert(dn, nov2004)).getSubjectDN());
		Date dec2004 = new GregorianCalendar(2004, 11, 15).getTime();
		assertEquals(dn, parse(cert(dn, dec2004)).getSubjectDN());
	}

	@Test
	void userTypeCodes() throws Exception {
		GenGACode gen = parse(Demo.cert("ZhangSan"));
		// With no app or local code set, the code can't be built, so the call throws.
		assertThrows(GACertParseException.class, () -> gen.getCommonUserTypeCode());
		gen.setAppCode(Demo.APP);
		gen.setLocalCode("110000");
		// own province, city level: 22..
		assertEquals("22330000", gen.getCommonUserTypeCode());
		// The user-type code is the first six digits of the common code: 22330000 gives 223300.
		assertEquals("223300", gen.getUsertypeCode());
		// another province: 32..
		gen.setLocalCode("120000");
		assertEquals("32330000", gen.getCommonUserTypeCode());
		// the ministry (S=01): 11.., a non-leader ends in 3 as at every other level
		GenGACode ministry = parse(cert("CN=A 1, OU=00, OU=00, O=01, L=00, L=00, ST=01, C=CN", Demo.NOT_BEFORE));
		ministry.setAppCode(Demo.APP);
		ministry.setLocalCode("110000");
		assertEquals("11330000", ministry.getCommonUserTypeCode());
		// a local code too short for its digits
		gen.setLocalCode("1");
		assertThrows(GACertParseException.class, () -> gen.getUsertypeCode());
	}
}
