// Stand-in for the PMI SDK (not served by any registry): one role of an attribute certificate.
package jit.pms.ACCert;

import org.bouncycastle.asn1.x509.RoleSyntax;

public class X509Role {

	private final RoleSyntax role;

	X509Role(RoleSyntax role) {
		this.role = role;
	}

	public String getRoleName() {
		return role.getRoleNameAsString();
	}

	/**
	 * The role authority names; empty when there are none.
	 */
	public String[] getRoleAuthority() {
		return role.getRoleAuthorityAsString();
	}
}
