/*
 * Reads the shipped settings through the JMConfig singleton. Named lookups return null, or the
 * given fallback, for an absent key. The static maps hold the file's four extension-name mappings
 * and its single UMS rule, which takes the UMS attribute PoliceCategory for PoliceType.
 */
package com.talvevo.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talvevo.Demo;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JMConfigTest {

	@Test
	void settingsAndTheExtAndUmsMapsComeFromPmiToolkitsIni() {
		JMConfig config = JMConfig.getInstance();
		assertEquals(Demo.APP, config.findByName("AppCode"));
		assertNull(config.findByName("NoSuchKey"));
		assertEquals("fallback", config.getParam("NoSuchKey", "fallback"));

		assertEquals(4, JMConfig.extInfoMap.size());
		assertEquals("Station", JMConfig.extInfoMap.get("1.2.86.53525105.0.2"));
		assertEquals("PoliceType", JMConfig.extInfoMap.get("1.2.86.53525105.0.3"));

		assertEquals(1, JMConfig.useUms);
		assertEquals(Map.of("PoliceCategory", "PoliceType"), JMConfig.UmsRuleAttributeMap);
		assertEquals(Map.of("PoliceCategory", "1"), JMConfig.UmsRuleReplaceMap);
	}
}
