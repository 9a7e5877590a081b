/*
 * Runs the command-line programs against the demo directory, which is started once for the class,
 * and checks the files and output they produce. CacheFileBuilder runs before CacheFileViewer
 * because the viewer reads the cache file the builder writes. The console test and the load-runner
 * demo are started through Demo.run from the project directory. Both are expected to report a
 * refused licence, since the licence stub refuses every request.
 */
package com.talvevo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;
import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command-line programs, started as the README starts them. */
class ProgramsTest {

	static final File BASEDIR = new File(Demo.BASEDIR);

	@BeforeAll
	static void directory() throws Exception {
		Demo.start();
	}

	@Test
	void cacheFileBuilderThenCacheFileViewer() throws Exception {
		// The builder writes cacheFileEx under java.home. Deleting it first makes sure the read
		// below sees this run's output and not a stale file.
		File cacheFile = new File(System.getProperty("java.home"), "cacheFileEx");
		cacheFile.delete();
		CacheFileBuilder.main(new String[] { "127.0.0.1", Demo.PORT });
		Map cache;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile))) {
			cache = (Map) in.readObject();
		}
		String bjca = "CN=BJCA, L=00, L=00, ST=11, C=CN";
		assertEquals(new HashSet<String>(Arrays.asList("CN=GARootCA, C=CN", bjca)), cache.keySet());
		// The CA's DataObject is expected to list the serial that its CRL revokes.
		assertEquals(Arrays.asList("1a2b3c4d5e6f7002"), ((DataObject) cache.get(bjca)).getCrlRefList());

		// cas is relative to the working directory and is emptied so the certificates checked
		// below come from this viewer run. listFiles gives null when the folder is missing, hence
		// the empty array.
		File cas = new File("cas");
		for (File f : cas.listFiles() == null ? new File[0] : cas.listFiles()) {
			f.delete();
		}
		CacheFileViewer.main(new String[] { cacheFile.getPath() });
		// The viewer is expected to write each CA certificate to a file named after its subject DN
		// plus .cer.
		assertEquals(Demo.cert("BJCA"), PKIKit.getX509Cert(new File(cas, bjca + ".cer").getPath()));
		assertEquals(Demo.cert("CA"), PKIKit.getX509Cert(new File(cas, "CN=GARootCA, C=CN.cer").getPath()));
	}

	@Test
	void consoleTestEndsAtTheLicenceCheck() throws Exception {
		// The holder's DN is expected in brackets, and after the licence is refused the privilege
		// is printed as null.
		String out = Demo.run(BASEDIR, "com.talvevo.util.ConfigKit", "stubs/demo/ZhangSan.cer", "23100", "110000");
		assertTrue(out.contains("[" + Demo.ZHANG_DN + "]"), out);
		assertTrue(out.contains("found invalid license"), out);
		assertTrue(out.contains("The Privilege is[null]"), out);
	}

	@Test
	void loadRunnerTestDemoWritesItsResults() throws Exception {
		File result = new File(BASEDIR, "testResult_2_2_2.xml");
		// Deleted first so that the XML read below comes from this run.
		result.delete();
		String out = Demo.run(BASEDIR, "com.talvevo.util.LoadRunnerTestDemo", "testData.xml");
		assertTrue(out.contains("found invalid license"), out);
		// each round's requests end before its statistics: all five precede the last round's line
		String beforeLastStat = out.substring(0, out.lastIndexOf("Thread Run over."));
		// Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
		// the exact number of occurrences, even when the text ends with the message.
		assertEquals(5, beforeLastStat.split("found invalid license", -1).length - 1, out);
		Element root = XMLKit.getRootElement(result);
		// Deleted once parsed so that later runs start without the file.
		result.delete();
		// the preload and two rounds of two threads, each refused
		assertEquals("5", root.getAttributeValue("totalTimes"));
		assertEquals("5", root.getAttributeValue("failedTimes"));
		Element stat = root.getChild("testStatInfo");
		assertEquals(3, stat.getChildren("avgNode").size());
		assertEquals(1, stat.getChildren("totalAvgNode").size());
	}
}
