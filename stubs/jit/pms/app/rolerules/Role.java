// Stand-in for the PMI SDK (not served by any registry): a matched role.
package jit.pms.app.rolerules;

public class Role {

	private final String code;

	private final int type;

	Role(String code, int type) {
		this.code = code;
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	/**
	 * 0 global, 1 extended, 2 custom
	 */
	public int getType() {
		return type;
	}
}
