/*
 * Exercises certificate parsing, DN splitting and the XML helpers on the demo certificate and
 * small literal inputs. GACertParser is checked field by field, through a base64 round trip, and
 * on bytes that are not a certificate. GADN is checked on a DN written country-first. DNTool's
 * main runs with System.out captured, and XMLKit's main runs through Demo.run before a
 * write-and-read round trip.
 */
package com.talvevo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** GACertParser with GADN, DNTool and XMLKit. */
class ToolsTest {

	@Test
	void certificateFields() {
		GACertParser parser = new GACertParser(Demo.BASEDIR + "/stubs/demo/ZhangSan.cer");
		assertEquals("1a2b3c4d5e6f7001", parser.getCertSN());
		assertEquals("CN=BJCA, L=00, L=00, ST=11, C=CN", parser.getIssuerDN());
		assertEquals("02", parser.getPoliceType());
		assertEquals("110101", parser.getDutyLevel());
		// name, the text after the CN's space, and S with the five parts before it
		assertArrayEquals(new String[] { "ZhangSan", "110101198001010011", "110101010100" }, parser.getName_IDN_UID());
		// C first: S has no five parts before it, so no uid
		GADN reversed = new GADN("C=CN, ST=11, L=01, L=01, O=01, OU=01, OU=00, CN=ZhangSan 110101198001010011");
		assertEquals("ZhangSan|110101198001010011|", reversed.name + "|" + reversed.idn + "|" + reversed.uid);

		// A parser built empty and given the base64 text of the first parser is expected to hold
		// an equal certificate.
		GACertParser copy = new GACertParser();
		copy.setCertInBase64(parser.getCertBase64Code());
		assertEquals(parser.getCert(), copy.getCert());
		// Two bytes are not a certificate, and the parser is expected to return an empty DN
		// instead of throwing.
		assertEquals("", new GACertParser(new byte[] { 1, 2 }).getCertDN());
	}

	@Test
	void dnToolReadsGaDnsAndCompares() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured as UTF-8, and System.out is restored in finally so later output goes
		// to the console again even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			DNTool.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the check holds with either line ending.
		assertTrue(buf.toString("UTF-8").replace("\r", "").endsWith("the two dn is equals\n123\nqqq\n"));

		DNTool tool = new DNTool("s=11, l=01, cn=A");
		// The DN was written with a lower-case s, yet asking for S finds it, so keys are matched
		// without regard to case.
		assertEquals(Arrays.asList("11"), tool.getDNInfo("S"));
		// Expected to be equal although ST stands in place of s and there are no spaces after the
		// commas.
		assertTrue(tool.equals("ST=11,L=01,CN=A"));
		// A string with no key=value part fails the check.
		assertTrue(!tool.dnCheck("nonsense"));
	}

	@Test
	void xmlKitMainStopsAtTheBlankAttributeName() throws Exception {
		String out = Demo.run(new File(Demo.BASEDIR), "com.talvevo.util.XMLKit");
		assertTrue(out.contains("<ApplicationCode Operater=\"\">ApplicationCodeValueAll</ApplicationCode>"), out);
		assertTrue(out.contains("\nRoles\n"), out);
		// The run is expected to stop with JDOM's IllegalNameException, which is raised for the
		// blank attribute name.
		assertTrue(out.contains("IllegalNameException"), out);

		// a parsed element is written on its own
		File file = File.createTempFile("roles", ".xml");
		// Reading the file back gives the written element as the root, with its child and
		// attribute intact.
		XMLKit.writeElementToFile(XMLKit.parseElement("<Roles><Role code=\"1\"/></Roles>"), file);
		assertEquals("1", XMLKit.getRootElement(file).getChild("Role").getAttributeValue("code"));
		file.delete();
	}
}
