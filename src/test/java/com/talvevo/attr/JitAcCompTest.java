/*
 * Drives JitAcComp's full privilege lookup against the in-memory demo directory. startDirectory
 * brings the directory up, builds its cache and forces the licence flag once; each test then asks
 * for the codes of ZhangSan, LiSi or a generated certificate under one privilege-set type. A fresh
 * loopback UDP socket per test receives the audit record so its fields can be asserted. Tests that
 * change shared state, such as the DataKeeper addresses or the settings object, put it back in
 * finally blocks.
 */
package com.talvevo.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;
import com.talvevo.certverify.DataKeeper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The privilege chain: path and CRL checks, role match, PMI directory, privilege types, audit.
 * ZhangSan matches the global role 21230000 and the extended role 21230100 and has a personal AC
 * (121, 141); LiSi is revoked and matches the global and the custom role 21230200.
 */
class JitAcCompTest {

	/**
	 * Loaded once in startDirectory and only read by the tests afterwards.
	 */
	static X509Certificate zhang;

	static X509Certificate li;

	/**
	 * Bound to an ephemeral loopback port for each test; the five-second timeout makes
	 * receiveAudit fail instead of hanging when no record arrives.
	 */
	DatagramSocket audit;

	@BeforeAll
	static void startDirectory() throws Exception {
		// Order matters: the directory and its cache file come first, then the licence flag,
		// before any certificate is looked up below.
		Demo.start();
		Demo.setLicence(true);
		zhang = Demo.cert("ZhangSan");
		li = Demo.cert("LiSi");
	}

	@BeforeEach
	void openAudit() throws Exception {
		audit = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		audit.setSoTimeout(5000);
	}

	@AfterEach
	void closeAudit() {
		audit.close();
	}

	/** As configured in pmiToolkits.ini, with the audit sent to this test's socket. */
	JitAcComp comp(int privilegeType) throws Exception {
		JitAcComp comp = JitAcComp.getInstance();
		// Points the audit at this test's socket, replacing any earlier target, then sets the
		// privilege-set type, from -1 to 2 as the first test traces.
		comp.setAuditParameter("127.0.0.1", String.valueOf(audit.getLocalPort()));
		comp.setPrivilegeSetType(privilegeType);
		return comp;
	}

	/**
	 * This form of getPrivilegeList takes no certificate, so it is set just before the call; the
	 * host, Demo.PORT, app code and local code follow.
	 */
	String privileges(JitAcComp comp, X509Certificate cert) throws Exception {
		comp.setPKICertificate(cert);
		return comp.getPrivilegeList("127.0.0.1", Demo.PORT, Demo.APP, Demo.LOCAL);
	}

	/**
	 * Blocks for one datagram until the socket timeout; the record is read as GBK from a 2048-byte
	 * buffer, so anything longer would be cut off.
	 */
	String receiveAudit() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		audit.receive(p);
		return new String(p.getData(), 0, p.getLength(), "GBK");
	}

	@Test
	void privilegesOfEachPrivilegeSetType() throws Exception {
		// only personal; personal before group; only group (the extended role, not the global one)
		assertEquals("121:141", comp(-1).getPrivilegeList(zhang, "127.0.0.1", Demo.APP, Demo.LOCAL));
		// With a personal AC present, type 0 returns it alone, the same 121:141 that type -1
		// gives.
		assertEquals("121:141", comp(0).getPrivilegeList(zhang, "127.0.0.1", Demo.APP, Demo.LOCAL));
		assertEquals("121:122", comp(1).getPrivilegeList(zhang, "127.0.0.1", Demo.APP, Demo.LOCAL));
		// both, each code once
		String all = comp(2).getPrivilegeList(zhang, "127.0.0.1", Demo.APP, Demo.LOCAL);
		// Type 2 merges 121:141 with 121:122; the shared 121 appears once, giving three codes in
		// an order the test leaves open.
		assertEquals(3, all.split(":").length);
		assertEquals(new HashSet<String>(Arrays.asList("121", "122", "141")),
				new HashSet<String>(Arrays.asList(all.split(":"))));
	}

	@Test
	void auditRecordByUdp() throws Exception {
		JitAcComp comp = comp(0);
		comp.setClientIP("127.0.0.2");
		assertEquals("121:141", privileges(comp, zhang));
		// The record layout is DN|app code|privileges|matched role code|client IP|local code; here
		// the extended role 21230100 is the role code.
		assertEquals(Demo.ZHANG_DN + "|23100|121:141|21230100|127.0.0.2|110000", receiveAudit());
	}

	@Test
	void auditRecordByHttp() throws Exception {
		// A loopback server accepting one connection plays the HTTP audit receiver, so the request
		// line, headers and body can be checked.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			JitAcComp comp = comp(0);
			comp.setAuditMethod("HTTP");
			comp.setAuditParameter("127.0.0.1", String.valueOf(server.getLocalPort()));
			// Runs on its own thread so this thread can accept the connection and reply; the
			// combined code 23100110000 arrives split into appCode 23100 and localCode 110000.
			Thread sender = new Thread(() -> comp.sendAuditInfo(Demo.ZHANG_DN, "21230100", "127.0.0.2",
					"23100110000", "121:141"));
			sender.start();
			String body;
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "GBK"));
				String line;
				int length = 0;
				assertTrue(in.readLine().startsWith("POST /mvcOpt/mvcOpt.do"));
				// Headers end at the first empty line, and only Content-Length is kept; 15 is the
				// length of "content-length:".
				while (!(line = in.readLine()).isEmpty()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				// A single read may return fewer chars than asked for, so this loops until the
				// whole length is in; the body is URL-encoded ASCII, so chars match bytes.
				char[] buf = new char[length];
				for (int n = 0; n < length;) {
					n += in.read(buf, n, length - n);
				}
				body = new String(buf);
				OutputStream out = s.getOutputStream();
				// A 200 reply with no body lets the sender finish, and join waits for it for at
				// most five seconds.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				out.flush();
				sender.join(5000);
			}
			// The DN arrives form-encoded: '=' as %3D, ',' as %2C, the space after each comma as
			// '+', and the space inside CN as %23, a '#'.
			assertTrue(body.startsWith("dn=CN%3DZhangSan%23110101198001010011%2C+OU%3D00"), body);
			assertTrue(body.endsWith("&appCode=23100&privilege=121%3A141&userTypeCode=21230100"
					+ "&userIP=127.0.0.2&localCode=110000"), body);
		}
	}

	@Test
	void revokedCertificateRefusedByCrlCheck() throws Exception {
		// The four-argument form lets the CRL refusal escape as an exception whose message names
		// CRL.
		Exception e = assertThrows(Exception.class, () -> privileges(comp(0), li));
		assertTrue(e.getMessage().contains("CRL"), e.getMessage());
		// the two-argument form reports the failure as ""
		assertEquals("", comp(0).getPrivilegeList(li, "127.0.0.1"));
	}

	@Test
	void unknownIssuerRefusedByPathCheck() throws Exception {
		// Carries ZhangSan's DN and extensions but is issued by itself, so only the issuer sets it
		// apart; the CRL check is turned off so that the path check is the one that fails.
		X509Certificate stranger = Demo.makeCert(Demo.ZHANG_DN, new String[] { "0001", "110101", "02", "0001" });
		JitAcComp comp = comp(0);
		comp.isCheckCRL(false);
		Exception e = assertThrows(Exception.class, () -> privileges(comp, stranger));
		assertTrue(e.getMessage().contains("证书链"), e.getMessage());
	}

	@Test
	void roleTypesCustomOverExtendedOverGlobal() throws Exception {
		// Both checks are off because the generated certificates have no issuer in the directory;
		// type 1 returns group codes, so only the chosen role decides the result.
		JitAcComp comp = comp(1);
		comp.isCheckCertPath(false);
		comp.isCheckCRL(false);
		// global 21230000 and custom 21230200 match: custom
		assertEquals("131", privileges(comp, li));
		// only the global role matches
		assertEquals("111", privileges(comp, Demo.makeCert(
				"CN=WangWu 110101199001010033, OU=00, OU=03, O=01, L=01, L=01, ST=11, C=CN",
				new String[] { "0003", "110101", "03", "0003" })));
		// no role matches
		assertNull(privileges(comp, Demo.makeCert(
				"CN=ZhaoLiu 120101199001010044, OU=00, OU=03, O=01, L=01, L=01, ST=12, C=CN",
				new String[] { "0003", "120101", "03", "0003" })));
	}

	@Test
	void umsValuesReplaceCertificateValuesInTheRoleMatch() throws Exception {
		// ZhangSan's DN with PoliceType 03 alone would match only the global role; UMS holds 02
		X509Certificate cert = Demo.makeCert(Demo.ZHANG_DN, new String[] { "0001", "110101", "03", "0001" });
		JitAcComp comp = comp(0);
		comp.isCheckCertPath(false);
		comp.isCheckCRL(false);
		assertEquals("121:122", privileges(comp, cert));
	}

	@Test
	void umsAttributesAndDealOverMap() throws Exception {
		JitAcComp comp = comp(0);
		// Looking up the DN also fills the static UmsAllAttributeMap that getDealOverMap reads
		// afterwards.
		assertEquals(Demo.ZHANG_DN, comp.getUmsAttributes(Demo.ZHANG_DN).getX509subject());
		Map certValues = new HashMap();
		certValues.put("PoliceType", "99");
		certValues.put("Station", "110101");
		// Through the rule PoliceCategory→PoliceType, UMS's 02 replaces the certificate's 99,
		// while Station has no rule and passes through unchanged.
		Map dealt = comp.getDealOverMap(certValues);
		assertEquals("02", dealt.get("PoliceType"));
		assertEquals("110101", dealt.get("Station"));
		assertEquals("0001", JitAcComp.UmsAllAttributeMap.get("Duty"));

		// An unknown DN empties the static map, after which getDealOverMap returns values equal to
		// its input.
		comp.getUmsAttributes("CN=Nobody, C=CN");
		assertTrue(JitAcComp.UmsAllAttributeMap.isEmpty());
		assertEquals(certValues, comp.getDealOverMap(certValues));
	}

	@Test
	void defaultPrivilegeWhenPmiDirectoryUnreachable() throws Exception {
		assertEquals("121:141", privileges(comp(-1), zhang));
		// The first lookup leaves defaultPrivilege non-empty; its audit datagram is read off so
		// the later receive gets the fallback's record.
		receiveAudit();
		String shortest = JitAcComp.defaultPrivilege;
		assertFalse(shortest.isEmpty());
		DataKeeper keeper = DataKeeper.getInstance();
		// The second host and port move to a port nothing listens on; the finally restores
		// Demo.PORT so later tests reach the directory again.
		keeper.setParameters("127.0.0.1", Demo.PORT, "127.0.0.1", Demo.closedPort(), Demo.APP, Demo.LOCAL);
		try {
			JitAcComp comp = comp(-1);
			comp.setNeedAudit(false);
			assertEquals(shortest, privileges(comp, zhang));
			// sent even with the audit off
			assertTrue(receiveAudit().contains("|" + shortest + "|"));
		} finally {
			keeper.setParameters("127.0.0.1", Demo.PORT, "127.0.0.1", Demo.PORT, Demo.APP, Demo.LOCAL);
		}
	}

	@Test
	void otherApplicationCodesRefusedAfterTheFirst() throws Exception {
		// Once the instance has served app 23100, another app code yields null rather than an
		// exception.
		assertNull(comp(0).getPrivilegeList(zhang, "127.0.0.1", "99999", "990000"));
	}

	@Test
	void getPrivListReadsTheSettings() throws Exception {
		// A plain new instance takes its directories and codes from the settings, so no setters
		// are needed before this call.
		JitAcComp comp = new JitAcComp();
		assertEquals("121:141", comp.getPrivList(zhang));
		// a setting it can't read ends the call, before the unset CRL check lets the revoked LiSi in
		Field field = JMConfig.class.getDeclaredField("prop");
		field.setAccessible(true);
		Properties prop = (Properties) field.get(JMConfig.getInstance());
		Object interval = prop.remove("DownLoadInterval");
		try {
			JitAcComp fresh = new JitAcComp();
			fresh.setAuditParameter("127.0.0.1", String.valueOf(audit.getLocalPort()));
			assertThrows(NumberFormatException.class, () -> fresh.getPrivList(li));
		} finally {
			prop.put("DownLoadInterval", interval);
		}
	}

	@Test
	void updateParamPointsTheComponentAtTheDirectories() throws Exception {
		JitAcComp comp = comp(1);
		// Pointing the component at the demo directory lets the two-argument form work; type 1
		// gives the group codes 121:122.
		comp.updateParam("127.0.0.1", Demo.PORT, "127.0.0.1", Demo.PORT, Demo.APP, Demo.LOCAL);
		assertEquals("121:122", comp.getPrivilegeList(zhang, "127.0.0.1"));
	}
}
