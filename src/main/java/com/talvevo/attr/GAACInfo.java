/*
 * Holds an attribute certificate's access-control fields as plain strings, set only through
 * setters, with every field starting empty rather than null.
 */
package com.talvevo.attr;

/**
 * 属性证书的访问控制信息
 */
public class GAACInfo {

	private String startDate = "";

	private String endDate = "";

	private String serialNumber = "";

	// 每项为{角色名, 角色权威}
	private String[][] roles = new String[0][2];

	public void setGAACStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setGAACEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setGAACSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Keeps the caller's array reference itself, so later changes to that array show here.
	 */
	public void setGAACRoles(String[][] roles) {
		this.roles = roles;
	}
}
