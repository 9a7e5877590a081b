/*
 * Checks LDAPReader and GetMinConnect against the in-memory directory that Demo.start brings up
 * once for the class, plus a port from Demo.closedPort that the tests treat as refusing
 * connections. Each test method gets its own reader, opened before it and closed after it. The
 * lookups cover attribute certificates found by '#'-joined serials and by holder DN, role
 * certificates, CA certificates and CRLs, null results when the directory is down, and the
 * ordering of server pairs by reachability. The directory is static and shared by all tests, so
 * any entry a test adds is deleted again in a finally block.
 */
package com.talvevo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;
import com.talvevo.exception.LDAPException;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jit.pms.CertificateStore.AttrCertAndInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

class LDAPReaderTest {

	static final String APP_DN = "CN=23100110000,c=cn";

	static InMemoryDirectoryServer server;

	/**
	 * Set once in directory() and used wherever a test needs its connections to fail.
	 */
	static String closedPort;

	/**
	 * This is an instance field, and JUnit builds a new test instance for each method by default,
	 * so every test gets a fresh reader on the live port. The before and after hooks open and
	 * close only that reader.
	 */
	LDAPReader reader = new LDAPReader("127.0.0.1", Demo.PORT);

	@BeforeAll
	static void directory() throws Exception {
		server = Demo.start();
		closedPort = Demo.closedPort();
	}

	@BeforeEach
	void open() {
		reader.open();
	}

	@AfterEach
	void close() {
		reader.close();
	}

	/**
	 * Collects getInfo of each element into a set, so the assertions ignore the order of results
	 * and collapse repeated values. Each element is cast to AttrCertAndInfo, so a list holding
	 * anything else fails with ClassCastException.
	 */
	static Set<String> infos(List acList) {
		Set<String> infos = new HashSet<String>();
		for (Object o : acList) {
			infos.add(((AttrCertAndInfo) o).getInfo());
		}
		return infos;
	}

	@Test
	void privilegeCertificatesBySerialAndByHolderDn() throws Exception {
		// Two serials joined by '#' are expected to come back as one result per serial, each
		// carrying its own serial as its info.
		assertEquals(new HashSet<String>(Arrays.asList("21230000", "1a0e2a700ba26b09")),
				infos(reader.getGAPrivilegeAC(APP_DN, "21230000#1a0e2a700ba26b09")));

		// filter characters in a holder DN are matched as themselves
		String holder = "CN=Wang (Acting)*, C=CN";
		// Reuses the certificate bytes of an entry the directory already holds, so the added
		// holder entry carries a real attribute certificate whose bytes can be compared when they
		// come back.
		byte[] ac = server.getEntry("cn=21230000," + APP_DN).getAttributeValueBytes("attributeCertificateAttribute");
		Entry entry = new Entry("cn=wang," + APP_DN);
		entry.addAttribute("objectClass", "x509AC");
		entry.addAttribute("x509acHolderDN", holder);
		entry.addAttribute("attributeCertificateAttribute", ac);
		server.add(entry);
		try {
			List found = reader.getGAPrivilegeAC(APP_DN, holder);
			assertEquals(new HashSet<String>(Arrays.asList(holder)), infos(found));
			assertArrayEquals(ac, ((AttrCertAndInfo) found.get(0)).getCert());
			// If '*' acted as a wildcard, this prefix would match the entry added above, so the
			// empty result shows the holder DN is escaped.
			assertTrue(reader.getGAPrivilegeAC(APP_DN, "CN=Wang*").isEmpty());
		} finally {
			// Runs even when an assertion fails, because the server is shared with the other
			// tests.
			server.delete("cn=wang," + APP_DN);
		}
	}

	@Test
	void roleDefinitionsCaCertificatesAndCrl() throws Exception {
		assertEquals(1, reader.getGARoleAC(APP_DN).size());
		// The keys of the child CA map are subject DNs with a space after each comma, one for each
		// CA under c=cn.
		assertEquals(new HashSet<String>(Arrays.asList("CN=GARootCA, C=CN", "CN=BJCA, L=00, L=00, ST=11, C=CN")),
				reader.getChildCAList("c=cn").keySet());
		// The lookup DN has no spaces but the returned subject does, so the reader is expected to
		// match DNs by more than their exact text.
		assertEquals("CN=GARootCA, C=CN", reader.getCACert("CN=GARootCA,C=CN").getSubjectDN().getName());

		X509CRL crl = PKIKit.getX509CRL(reader.getCRLCode("CN=BJCA, L=00, L=00, ST=11, C=CN"));
		// getRevokedCertificates returns a set, so the test takes its first entry and compares the
		// serial in base 16, which has no leading zeros.
		assertEquals("1a2b3c4d5e6f7002", crl.getRevokedCertificates().iterator().next().getSerialNumber().toString(16));
		// a DN given from C=CN down is turned round
		assertTrue(reader.getCRLCode("C=CN,ST=11,L=00,L=00,CN=BJCA").length > 0);
		// No CRL is expected for the root CA, and the reader answers null rather than an empty
		// array.
		assertNull(reader.getCRLCode("CN=GARootCA, C=CN"));
	}

	@Test
	void unreachableDirectoryGivesNull() {
		// Points at the closed port. The test expects open not to throw and each lookup then to
		// return null instead of raising.
		LDAPReader down = new LDAPReader("127.0.0.1", closedPort);
		down.open();
		assertNull(down.getGARoleAC(APP_DN));
		assertNull(down.getGAPrivilegeAC(APP_DN, "21230000"));
	}

	@Test
	void reachableServerComesFirst() throws Exception {
		String[] closed = { "127.0.0.1", closedPort };
		String[] live = { "127.0.0.1", Demo.PORT };
		// The closed pair is listed first, and the result must move the reachable pair to index 0.
		List ordered = LDAPReader.getOptLDAPList(new ArrayList(Arrays.asList(closed, live)));
		assertArrayEquals(live, (String[]) ordered.get(0));
		// Three hosts against two ports are expected to yield two pairs.
		assertEquals(2, LDAPReader.buildLDAPList("127.0.0.1,127.0.0.2,127.0.0.3", "389,390").size());

		GetMinConnect min = new GetMinConnect();
		assertArrayEquals(live, min.getConnection(new String[][] { closed, live }, "pki"));
		// getReferParam is static and, after the call above, is expected to list the chosen pair
		// first.
		assertArrayEquals(live, (String[]) GetMinConnect.getReferParam().get(0));
		// When no pair is reachable, getConnection throws LDAPException instead of returning a
		// value.
		assertThrows(LDAPException.class, () -> min.getConnection(new String[][] { closed }, "pmi"));
	}
}
