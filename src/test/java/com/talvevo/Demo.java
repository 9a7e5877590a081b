package com.talvevo;

import com.talvevo.attr.JMConfig;
import com.talvevo.attr.JitAcComp;
import com.talvevo.util.CacheFileBuilder;
import com.talvevo.util.PKIKit;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Test helper: the demo directory (the in-memory LDAP server loaded from stubs/demo/demo.ldif, on
 * the settings' address), the demo certificates, the licence switch and certificates made on the
 * fly.
 */
public class Demo {

	public static final String BASEDIR = System.getProperty("basedir", "..");

	public static final String PORT = JMConfig.getInstance().getParam("PKIPort", "1389");

	public static final String APP = "23100";

	public static final String LOCAL = "110000";

	public static final String ZHANG_DN = "CN=ZhangSan 110101198001010011, OU=00, OU=01, O=01, L=01, L=01, ST=11, C=CN";

	public static final Date NOT_BEFORE = new Date(System.currentTimeMillis() - 86400000L);

	public static final Date NOT_AFTER = new Date(System.currentTimeMillis() + 3650L * 86400000L);

	private static InMemoryDirectoryServer server;

	/**
	 * Starts the directory once, then builds cacheFileEx from it, so DataKeeper loads its maps from
	 * the file.
	 */
	public static synchronized InMemoryDirectoryServer start() throws Exception {
		if (server == null) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=cn");
			config.setSchema(null);
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
					InetAddress.getLoopbackAddress(), Integer.parseInt(PORT), null));
			server = new InMemoryDirectoryServer(config);
			server.importFromLDIF(true, BASEDIR + "/stubs/demo/demo.ldif");
			server.startListening();
			CacheFileBuilder.main(new String[] { "127.0.0.1", PORT });
		}
		return server;
	}

	/** A loopback port that nothing listens on. */
	public static String closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return String.valueOf(s.getLocalPort());
		}
	}

	public static X509Certificate cert(String name) {
		return PKIKit.getX509Cert(BASEDIR + "/stubs/demo/" + name + ".cer");
	}

	/** Tests begin behind the licence check. */
	public static void setLicence(boolean valid) throws Exception {
		Field f = JitAcComp.class.getDeclaredField("isvalidateLicense");
		f.setAccessible(true);
		f.set(null, valid);
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * @param ext the four GA extension values 1.2.86.53525105.0.1-4, or null
	 */
	public static X509Certificate makeCert(String subject, String[] ext, String issuer, KeyPair issuerKeys,
			Date notBefore, Date notAfter) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
				BigInteger.valueOf(System.nanoTime()), notBefore, notAfter, new X500Principal(subject),
				subject.equals(issuer) ? issuerKeys.getPublic() : keyPair().getPublic());
		for (int i = 0; ext != null && i < ext.length; i++) {
			b.addExtension(new ASN1ObjectIdentifier("1.2.86.53525105.0." + (i + 1)), false,
					new DERPrintableString(ext[i]));
		}
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	/** A GA user certificate with a fresh key, issued by itself. */
	public static X509Certificate makeCert(String subject, String[] ext) throws Exception {
		KeyPair keys = keyPair();
		return makeCert(subject, ext, subject, keys, NOT_BEFORE, NOT_AFTER);
	}

	/** Runs a program on this runtime as the README starts it, in dir, and returns its output. */
	public static String run(File dir, String mainClass, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = BASEDIR + "/target/classes" + File.pathSeparator + BASEDIR + "/target/lib/*";
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
