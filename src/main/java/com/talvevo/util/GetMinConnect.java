/*
 * Measures an anonymous JNDI connect to each LDAP host and port pair and returns the pair that
 * connected fastest. The lists in refer and pmirefer are static, so every instance shares them.
 * For "pki", refer is rebuilt with the winner first.
 */
package com.talvevo.util;

import com.talvevo.exception.LDAPException;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class GetMinConnect {
	private static Logger logger = Logger.getLogger("pmsLogger");

	/**
	 * refer is written by setReferParam, which is an instance method yet affects all callers.
	 */
	private static List refer;
	private static List pmirefer;

	public void setReferParam(List list) {
		refer = list;
	}

	public static List getReferParam() {
		return refer;
	}

	public static void setPMIParam(List list) {
		pmirefer = list;
	}

	public static List getPMIParam() {
		return pmirefer;
	}

	public String[] getConnection(String[][] ldapInfo, String whichLdap)
			throws Exception {
		// 找出连接速度最快的LDAP
		DirContext ctx = null;
		try {
			// 设各LDAP地址的连接时间
			long[] connectTime = new long[ldapInfo.length];
			int minIndex = 0; // 最快LDAP的下标
			int canConnectNumber = 0; // 能够连接的LDAP的数目
			// 将以前的LDAP按顺序保存下来
			List vector =new Vector();
			for (int i = 0; i < ldapInfo.length; i++) {
				vector.add(ldapInfo[i]);
				// 取当前时间的毫秒数
				Date beginTime = new Date();
				long beginMillis = beginTime.getTime();
				Hashtable ldapconnect = new Hashtable();
				try {
					// 取得LDAP的连接地址
					ldapconnect.put(Context.INITIAL_CONTEXT_FACTORY,
							"com.sun.jndi.ldap.LdapCtxFactory");
					ldapconnect.put(Context.PROVIDER_URL, "ldap://"
							+ ldapInfo[i][0] + ":" + ldapInfo[i][1]);
					ldapconnect.put(Context.SECURITY_AUTHENTICATION, "simple");
					// Connects that take longer than 500 ms fail, and a failure is recorded as
					// time 0.
					ldapconnect.put("com.sun.jndi.ldap.connect.timeout", "500");
					ctx = new InitialDirContext(ldapconnect);
					if (ctx != null) {
						Date endTime = new Date();
						long endMillis = endTime.getTime();
						connectTime[i] = endMillis - beginMillis;
						ctx.close();
						canConnectNumber++;
					} else {
						// 无法连接LDAP，该LDAP的连接时间设为0
						connectTime[i] = 0;
						ctx.close();
					}
				} catch (Exception e) {
					// 无法连接LDAP，该LDAP的连接时间设为0
					connectTime[i] = 0;
				}
			}
			// This throw, and any other exception in the block, reaches the outer catch and
			// surfaces as LDAPException. An empty ldapInfo ends here too.
			if (canConnectNumber == 0) {
				logger.info("所有给定LDAP都无法连接！");
				throw new Exception("所有给定LDAP都无法连接！");
			}
			// 比较所有的连接时间，取最小的那个；0表示无法连接，需由其他LDAP的连接时间替换
			long minTime = connectTime[0];
			for (int i = 0; i < connectTime.length; i++) {
				// While minTime is 0, the slot is taken unconditionally. For times [0,30,20] the
				// index goes 0, 1, then 2. Ties keep the earlier entry.
				if (minTime == 0 || connectTime[i] != 0 && minTime > connectTime[i]) {
					minIndex = i;
					minTime = connectTime[i];
				}
			}
			if (whichLdap.equals("pki")) {
				logger.info("所选PKI LDAP为：" + ldapInfo[minIndex][0]);
			} else {
				logger.info("所选PMI LDAP为：" + ldapInfo[minIndex][0]);
			}
			String[] result = { ldapInfo[minIndex][0], ldapInfo[minIndex][1] };
			// For [A,B,C] with C fastest, refer becomes [C,A,B]. Any other whichLdap only logs and
			// leaves both lists unchanged.
			if(whichLdap.equals("pki")){
				List newList=new Vector();
				//遍历将速度最快的LDAP放到Vector中的第一个，其余LDAP按顺序排列
			    newList.add(vector.remove(minIndex));
				for(int i=0;i<vector.size();i++){
					newList.add(vector.get(i));
				}
			    setReferParam(newList); // 将速度最快的LDAP放到参数表中
			}
			return result;
		} catch (Exception e) {
			logger.info("LDAP连接异常" + e.toString());
			throw new LDAPException("LDAP连接异常");
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}
}
