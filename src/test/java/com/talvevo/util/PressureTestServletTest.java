/*
 * Deploys the webapp in an embedded Jetty server and drives the /pressureTest servlet over HTTP.
 * The webapp folder is first copied to a temporary directory, so the result file the servlet
 * writes lands there and not in the source tree. Two sequential requests and then twenty
 * concurrent ones check three things: each response carries a request number on its second line,
 * the numbers stay unique under concurrency, and the result XML gains one avgNode per request.
 */
package com.talvevo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** The servlet in a container, deployed from a copy of src/main/webapp by its web.xml. */
class PressureTestServletTest {

	@Test
	void eachRequestRunsOneTestAndAddsAnAvgNode() throws Exception {
		Path source = Paths.get(Demo.BASEDIR, "src/main/webapp");
		Path webapp = Files.createTempDirectory("webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Casting the method reference to Iterable lets for-each walk the stream. Files.walk
			// yields each directory before its contents, and copying a directory creates it empty,
			// so a file's parent always exists by the time the file is copied. The root maps to
			// the temporary directory itself, which already exists, and REPLACE_EXISTING lets that
			// first copy succeed.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, webapp.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Port 0 lets the operating system pick a free port. The real port is read back from the
		// connector when the URL is built.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext(webapp.toString(), "/"));
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
					+ "/pressureTest");
			String page = "";
			// Only the second response is kept, so the page checked below should carry the number
			// 2.
			for (int i = 0; i < 2; i++) {
				try (InputStream in = url.openStream()) {
					page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			assertTrue(page.startsWith("<h1 align=\"center\">\n2\n"), page);
			// the PKI address attribute's name is blank in the servlet, so the address is refused
			assertTrue(page.contains("ParameterException: PKI的IP参数不能为空"), page);
			// concurrent requests are counted each once
			ExecutorService pool = Executors.newFixedThreadPool(20);
			List<Future<String>> pages = new ArrayList<Future<String>>();
			for (int i = 0; i < 20; i++) {
				pages.add(pool.submit(() -> {
					try (InputStream in = url.openStream()) {
						// Index 1 is the line after the heading, which holds the request number.
						return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")[1];
					}
				}));
			}
			Set<String> numbers = new HashSet<String>();
			for (Future<String> p : pages) {
				numbers.add(p.get());
			}
			pool.shutdown();
			// Twenty distinct numbers from twenty requests means no two concurrent requests
			// received the same number.
			assertEquals(20, numbers.size(), numbers.toString());
			Element result = XMLKit.getRootElement(new File(webapp.toFile(), "testResult_0.xml"));
			// 22 is the two sequential requests plus the twenty concurrent ones, at one avgNode
			// each.
			assertEquals(22, result.getChild("testStatInfo").getChildren("avgNode").size());
		} finally {
			// Stops the server in finally so the port is released even when an assertion fails.
			server.stop();
		}
	}
}
