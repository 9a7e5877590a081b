// Stand-in for the PMI SDK (not served by any registry): an attribute certificate and its holder value.
package jit.pms.CertificateStore;

public class AttrCertAndInfo {

	private byte[] cert;

	private String info;

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
