// Stand-in for the licence server's client (not served by any registry): it always refuses, so no
// licence file, key or setting passes the licence check.
package cn.com.jit.license;

public class IDAFormula {

	private IDAFormula() {
	}

	public static IDAFormula getInstance(String licenceFile) throws LicenseException {
		throw new LicenseException("licence [" + licenceFile + "] refused");
	}

	public String getSystemValue1() throws LicenseException {
		throw new LicenseException("licence refused");
	}

	public String getCustomValue(String name) throws LicenseException {
		throw new LicenseException("licence refused");
	}
}
