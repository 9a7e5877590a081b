// Stand-in for the licence server's client (not served by any registry).
package cn.com.jit.license;

public class LicenseException extends Exception {

	public LicenseException(String msg) {
		super(msg);
	}
}
