/*
 * Checks the DataKeeper singleton built from the cache file that Demo.start writes: its
 * certificate map, its CRL map, its single PMI directory entry and the role matcher for each app
 * and local code. keeper() starts the directory before calling getInstance with the demo
 * addresses, and CertVerifierTest uses it too.
 */
package com.talvevo.certverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;

import java.util.Arrays;
import java.util.Map;

import jit.pms.app.rolerules.Role;
import jit.pms.app.rolerules.RoleMatcher;

import org.junit.jupiter.api.Test;

class DataKeeperTest {

	/**
	 * Subject DNs of the two cached CA certificates, used as keys into the certificate and CRL
	 * maps.
	 */
	static final String ROOT = "CN=GARootCA, C=CN";

	static final String BJCA = "CN=BJCA, L=00, L=00, ST=11, C=CN";

	static DataKeeper keeper() throws Exception {
		Demo.start();
		return DataKeeper.getInstance("127.0.0.1", Demo.PORT, "127.0.0.1", Demo.PORT, Demo.APP, Demo.LOCAL);
	}

	@Test
	void mapsRebuiltFromCacheFileEx() throws Exception {
		DataKeeper keeper = keeper();
		assertTrue(keeper.getCertMap().keySet().containsAll(Arrays.asList(ROOT, BJCA)));
		// loaded with the certificates, not downloaded later
		assertEquals(Arrays.asList("1a2b3c4d5e6f7002"), keeper.getCRLMap().get(BJCA));
		// The PMI list holds one entry, the single demo address.
		assertEquals(1, keeper.getPmiLdapList().size());
		// The no-argument getInstance returns the same object that was built with arguments.
		assertSame(keeper, DataKeeper.getInstance());
	}

	@Test
	void roleMatcherBuiltFromTheRoleDefinitionCertificates() throws Exception {
		RoleMatcher matcher = keeper().getRoleMatcher(Demo.APP, Demo.LOCAL);
		// Province 11, PoliceType 02 and Station 110101 match the global role 21230000 (type 0)
		// ahead of the extended role 21230100 (type 1).
		Role[] roles = matcher.match(Map.of("Province", "11", "PoliceType", "02", "Station", "110101"));
		assertEquals("21230000:0,21230100:1", roles[0].getCode() + ":" + roles[0].getType() + ","
				+ roles[1].getCode() + ":" + roles[1].getType());
		// An app and local pair with no role definitions yields null, not an empty matcher.
		assertNull(keeper().getRoleMatcher("99999", "990000"));
		// rebuilding is refused within five minutes of the last build
		DataKeeper.buildRoleMatcher();
		assertSame(matcher, keeper().getRoleMatcher(Demo.APP, Demo.LOCAL));
		assertNotNull(DataKeeper.getLastUpdateTime());
	}
}
