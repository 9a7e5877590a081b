/*
 * Parses and normalizes distinguished names with Bouncy Castle's X509Name and keeps the most
 * recently parsed name as instance state. The string constructor or DNConvert (dnSort calls it)
 * sets that name. getDNInfo, tostring and the equals methods only read it, and they return null or
 * false while it is unset. Comparisons use X509Name's string forms, not the raw text.
 */
package com.talvevo.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;

public class DNTool {
	// GA DNs name the province "s", which X509Name knows only as "st"
	static {
		X509Name.DefaultLookUp.put("s", X509Name.ST);
	}

	private X509Name x509 = null;

	public DNTool() {
	}

	public DNTool(String dn) {
		String newdn = dn.trim();
		x509 = new X509Name(newdn);
	}

	/**
	 * Any failure, including a null argument, yields false instead of propagating, and the stored
	 * name is left as it was.
	 */
	public boolean dnCheck(String dn) throws Exception {
		try {
			new X509Name(dn.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns every value of one attribute of the stored DN, in DN order. Null means no DN is
	 * stored or the key is unknown, and an empty list means the attribute is absent.
	 */
	public List getDNInfo(String s) {
		// 查询DN中该表达式对应的值，返回list
		if (x509 == null)
			return null;
		int i = 0;
		List list = new ArrayList();
		Vector vt1 = x509.getValues();
		Vector vt2 = x509.getOIDs();
		Hashtable ht = X509Name.DefaultLookUp;
		// Lowercasing lets "S" and "s" both resolve through DefaultLookUp, including the "s"
		// mapping added above.
		Object key = ht.get(s.toLowerCase());
		if (key == null)
			return null;
		// getValues and getOIDs are parallel, so index i pairs a value with its attribute. For
		// "s=123,e=cn,t=org,c=cn,s=qqq", "s" collects 123 and qqq.
		while (i != vt2.size()) {
			if (key.equals(vt2.get(i))) {
				list.add((String) vt1.elementAt(i));
			}
			i++;
		}
		return list;
	}

	public String dnSort(String dn) throws Exception {
		return DNConvert(dn);
	}

	public String DNConvert(String dn) throws Exception {
		X509Name x509 = new X509Name(dn.trim());
		// The stored name is replaced only after parsing succeeds, so a bad DN throws and keeps
		// the previous one.
		this.x509 = x509;
		return x509.toString().trim();
	}

	// 重写equals
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof DNTool)) {
			return false;
		}

		return equals(((DNTool) o).tostring());
	}

	public boolean equals(String dn) {
		String tmp = null;
		try {
			// 只做规范化比较，不改变当前保存的DN
			tmp = new X509Name(dn.trim()).toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False when the argument failed to parse or this tool has no name.
		return tmp != null && this.x509 != null && tmp.equals(this.x509.toString().trim());
	}

	public String tostring() {
		if (x509 == null) {
			return null;
		}
		return x509.toString().trim();
	}

	public static void main(String[] args) throws Exception {
		String aa1 = "cn=张三,  o=示例公司,ou=kdk ,e=zhangsan@mail.example,c=cn";
		String aa2 = "cn=张三,o=示例公司,ou=kdk,e=zhangsan@mail.example,c=cn";
		String aa3 = "CN=ABC, O=ORG ,C=CN,OU=123";
		String aa4 = "ou=123,c=cn,o=org,cn=abc";
		String aa5 = "s=123,e=cn,t=org,c=cn,s=qqq";
		DNTool com = new DNTool();
		System.out.println("old1:");
		System.out.println(aa1);
		System.out.println("new1:");
		System.out.println(com.DNConvert(aa1));
		
		System.out.println("old3:");
		System.out.println(aa3);
		System.out.println("new3:");
		System.out.println(com.DNConvert(aa3));
		
		System.out.println("old4:");
		System.out.println(aa4);
		System.out.println("new4:");
		System.out.println(com.DNConvert(aa4));
		
		System.out.println("old5:");
		System.out.println(aa5);
		System.out.println("new5:");
		System.out.println(com.DNConvert(aa5));

		DNTool c = new DNTool("cn=ABC, o=ORG ,c=CN,ou=123");
		System.out.println("this is the dn: " + c.tostring());
		if (c.equals("CN=ABC,O=ORG,C=CN,OU=123")) {
			System.out.println("the two dn is equals");
		} else {
			System.out.println("the two dn is not equals");
		}
		// com holds aa5 from the last DNConvert, so both of its s values are printed.
		List list = com.getDNInfo("s");
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i).toString());
		}
	}
}
