/*
 * Validates a user's PKI certificate and reads the user's attribute certificates from PMI
 * directory servers to build a colon-separated privilege string, then reports each result to an
 * audit server over UDP or HTTP. Callers configure an instance through getInstance or the setters,
 * then call a getPrivilegeList overload. That call checks the licence against this host's MAC
 * addresses, pins the application and local codes, and can run path and CRL checks through
 * CertVerifier. It then calls getPrivilegeCert to match roles and query LDAP, and acParser to
 * append role names. Several settings, the licence state, the pinned codes, the fallback privilege
 * and the UMS maps are static, so they are shared by every instance.
 */
package com.talvevo.attr;

import cn.com.jit.license.IDAFormula;
import cn.com.jit.license.LicenseException;

import com.talvevo.certverify.CertVerifier;
import com.talvevo.certverify.DataKeeper;
import com.talvevo.certverify.ICertVerifier;
import com.talvevo.exception.GAAuditException;
import com.talvevo.exception.GACertCRLException;
import com.talvevo.exception.GACertParseException;
import com.talvevo.exception.GACertSignException;
import com.talvevo.exception.GACertTimeException;
import com.talvevo.exception.GAPrivilegeExcepion;
import com.talvevo.exception.LDAPException;
import com.talvevo.exception.PKILDAPException;
import com.talvevo.exception.PMILDAPException;
import com.talvevo.exception.ParameterException;
import com.talvevo.sdk.attribute.Attribute;
import com.talvevo.sdk.attribute.AttributeValue;
import com.talvevo.sdk.exception.BusinessException;
import com.talvevo.sdk.user.IUserBusiness;
import com.talvevo.sdk.user.User;
import com.talvevo.sdk.user.UserBusiness;
import com.talvevo.util.DNTool;
import com.talvevo.util.LDAPReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.CertificateStore.AttrCertAndInfo;
import jit.pms.app.rolerules.MatchException;
import jit.pms.app.rolerules.Role;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * PRI检验中间件
 * 
 * 本中间件完成PKI用户证书检验同时获取PMI用户权限证书，是本系统的重要组件。<br>
 * 
 */
public class JitAcComp {

	// 应用码与本地码
	static String strAppCodeAndLocalCode = "";

	/**
	 * Filled by getPrivilegeCert from the parsed subject DN, or by the public sendAuditInfo, and
	 * sent as the dn field of every audit message.
	 */
	private String certDN = ""; // 证书主题标识名

	/**
	 * Set by getPrivilegeCert to the certificate serial in hex or to a reordered subject DN,
	 * depending on SearchType. getPrivilegeList compares each AttrCertAndInfo.getInfo() against
	 * it, ignoring case, to tell personal certificates from organisation certificates.
	 */
	private String userCertSN = "";

	/**
	 * Holds the matched role codes joined by strsplitsignal, for example "A#B". Audit messages
	 * send it, and the UDP path turns an empty value into "-".
	 */
	private String userTypeCode = ""; // 用户类型

	/**
	 * Accumulator for the privilege string. getPrivilegeList resets it to "" before each lookup,
	 * acParser appends "role:" entries, and it becomes null when matching throws.
	 */
	private String myprivlege = ""; // 权限
	// 用来存储权限用

	private int privilegeType = 0; // 0为有个人权限时只取个人否则取组织,1为只取组织,-1为只取个人,2为全部

	// 审计服务器IP地址
	private String auditIP = "172.16.8.115";

	// 审计服务器端口
	private String auditPort = "3000";

	// UMS所有属性MAP
	static Map UmsAllAttributeMap = new HashMap();

	// UMS目标属性MAP
	static Map UmsTargetAttributeMap = new HashMap();

	// 要替换的属性MAP
	static Map UmsTargetReplaceMap = new HashMap();

	// PKI服务器IP,多个PKI用","分割
	private static String pkiip = "";

	// PKI服务器Port,多个PKI用","分割
	private static String pkiport = "389";

	// PMI服务器IP,多个PMI用","分割
	private static String pmiip = "";

	// PMI服务器Port,多个PMI用","分割
	private static String pmiport = "389";

	// 应用码
	private String appCode = "";

	// 本地码
	private String localCode = "";

	/**
	 * Replaced on every privilege lookup by DataKeeper.getInstance. getPrivilegeCert reads the
	 * role matcher and the PMI server list from it, so it must be set before that method runs.
	 */
	DataKeeper dataKeeper = null;

	// 权限证书存放的根节点
	private String baseDN = "c=cn";

	// 代表用户证书的标识
	private X509Certificate gaX509Cert = null;

	// 是否进行CRL校验
	private boolean verifyCRLStatus = false;

	// 是否进行路径校验
	private boolean verifyPathStatus = false;

	// 是否进行记录审计日志
	private boolean verifyAuditStatus = true;

	/**
	 * Separator placed between role codes in the LDAP search condition and in userTypeCode.
	 */
	public String strsplitsignal = "#";

	/**
	 * Result of the last path check. It is written and read within the same lookup only.
	 */
	private boolean pathResult = false;

	/**
	 * Result of the last CRL check. It is written and read within the same lookup only.
	 */
	private boolean crlResult = false;

	// 发送至Audit接口的方式支持UDP和HTTP
	private String auditMethod = "udp";

	/**
	 * Default is a single space. It is overwritten by the client IP passed in, and it is sent as
	 * the userIP field of audit messages.
	 */
	private String clientIp = " ";

	/**
	 * The "pmsLogger" category, which receives licence problems and configuration read errors.
	 * Timing and flow go to runningLogger.
	 */
	static Logger logger = null;

	// 记录系统运行日志
	static Logger runningLogger = null;

	private static boolean log4JConfigured = false;

	/**
	 * 是否验证License
	 */
	private final static boolean validateLicence = true;

	/**
	 * Licensed entries read from the licence file, split on '@'. isLicencedApp looks up each
	 * trimmed local MAC string in this list with an exact, case-sensitive match.
	 */
	private static List licencedAppInfo = new ArrayList();

	/**
	 * Becomes true after the first successful MAC match and is never reset, so later lookups in
	 * this JVM skip the MAC scan.
	 */
	private static boolean isvalidateLicense = false;

	/**
	 * Used only to stamp the call time in the running log.
	 */
	static SimpleDateFormat sdf = null;

	// 作为权限失败后，返回的缺省标识
	static String defaultPrivilege = "";
	static {
		JMConfig.configLog4J();
		logger = Logger.getLogger("pmsLogger");
		runningLogger = Logger.getLogger("runningLogger");
		runningLogger.debug("JitAcComp static called,Log4J config over.");

		// 检验licence文件
		if (!isvalidateLicense)
			loadLicence();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		defaultPrivilege = "";
	}

	/**
	 * 重新加载Log4J配置文件
	 */
	public static void reConfigLog4J()
	{
		JMConfig.configLog4J();
	}

	/**
	 * 打开或关闭中间件运行日志
	 * 
	 * @param isDebug
	 */
	public static void setDebug(boolean isDebug)
	{
		// Switches only runningLogger between DEBUG and INFO. The pmsLogger level is left
		// unchanged.
		if (isDebug)
			runningLogger.setLevel(Level.DEBUG);
		else
			runningLogger.setLevel(Level.INFO);
	}

	/**
	 * 根据配置参数创建中间件实例
	 * 
	 * @return 中间件实例，注入参数出错时返回null
	 */
	public static synchronized JitAcComp getInstance()
	{
		// Each call builds a new instance rather than returning a shared one. Any configuration
		// error is logged and yields null, so callers must check the result.
		JitAcComp instance = new JitAcComp();

		// 设置PKI
		try
		{
			// setParameter requires the same number of comma-separated IPs and ports. For example,
			// two IPs with one port throws ParameterException, and this method then returns null.
			instance.setParameter(JMConfig.getInstance().getParam("PKIIP", "10.1.1.104"), JMConfig
					.getInstance().getParam("PKIPort", "389"));
			// Only the exact lowercase string "true" enables the check. "TRUE" or "yes" disables
			// it.
			instance.isCheckCertPath("true".equals(JMConfig.getInstance().getParam("IsCheckCertPath",
					"true")));
			instance.isCheckCRL("true".equals(JMConfig.getInstance().getParam("IsCheckCRL",
					"true")));
		}
		catch (Exception e)
		{
			runningLogger.error("注入PKI配置参数时发生错误：" + e);
			return null;
		}
		// 设置PMI参数
		try
		{
			instance.setBaseDN(JMConfig.getInstance().getParam("BaseDN", "c=cn"));
			// pmiip and pmiport are static, so this assignment changes the servers for every
			// instance.
			pmiip = JMConfig.getInstance().getParam("PMIIP", "10.1.1.107");
			pmiport = JMConfig.getInstance().getParam("PMIPort", "389");
			// A non-numeric PrivilegeSetType throws NumberFormatException, which is caught below
			// and makes this method return null.
			instance.setPrivilegeSetType(Integer.parseInt(JMConfig.getInstance().getParam(
					"PrivilegeSetType", "0")));
			instance.appCode = JMConfig.getInstance().getParam("AppCode", "01000");
			instance.localCode = JMConfig.getInstance().getParam("LocalCode", "010000");
		}
		catch (Exception e)
		{
			runningLogger.error("注入PMI配置参数时发生错误：" + e);
			return null;
		}
		// 注入审计服务器参数
		try
		{

			// setAuditMethod switches to HTTP only when the value equals "http" ignoring case. Any
			// other value, including "UDP", keeps the "udp" default.
			instance.setAuditMethod(JMConfig.getInstance().getParam("AuditMethod", "UDP"));
			instance.setAuditParameter(JMConfig.getInstance().getParam("AuditIP", "10.1.1.114"),
					JMConfig.getInstance().getParam("AuditPort", "3000"));
			instance.verifyAuditStatus = "true".equals(JMConfig.getInstance().getParam("IsAudit",
					"true"));
		}
		catch (Exception e)
		{
			runningLogger.error("注入审计配置参数时发生错误：" + e);
			return null;
		}

		return instance;

	}

	/**
	 * 加载License
	 */
	private static final void loadLicence()
	{
		// Cleared first so that a reload never keeps entries from an earlier licence.
		licencedAppInfo.clear();

		// The licence file is expected as license.lce directly inside the java.home directory.
		String licenceFileName = (new StringBuilder(String.valueOf(System.getProperty("java.home"))))
				.append(File.separator).append("license.lce").toString();
		File lceFile = new File(licenceFileName);
		IDAFormula licence = null;
		// When the file is missing the list stays empty. isLicencedApp then never matches, and
		// every privilege lookup returns null.
		if (!lceFile.exists())
		{
			logger.warn((new StringBuilder("Licence[")).append(licenceFileName).append("] not found.")
					.toString());
			return;
		}

		try
		{
			licence = IDAFormula.getInstance(lceFile.getAbsolutePath());
		}
		catch (LicenseException e)
		{
			logger.warn((new StringBuilder("load licence[")).append(licenceFileName).append("]error:")
					.append(e).toString());
			return;
		}
		String appInfo = null;
		String systemName = null;
		try
		{
			// If reading either value fails, appInfo stays null and the check below leaves the
			// list empty.
			systemName = licence.getSystemValue1();
			appInfo = licence.getCustomValue("应用信息");
		}
		catch (LicenseException e)
		{
			logger.warn((new StringBuilder("load licence info error:")).append(e).toString());
		}
		// The licence counts only when its system name is PMS-MIDDLEWARE and its application-info
		// field is non-empty.
		if (appInfo == null || appInfo.length() <= 0 || !"PMS-MIDDLEWARE".equals(systemName))
		{
			return;
		}
		else
		{
			String appList[] = LDAPReader.strSplit(appInfo, "@");
			for (int i = 0; i < appList.length; i++)
			{
				licencedAppInfo.add(appList[i]);
			}
			return;
		}
	}

	/**
	 * Probes interface indexes 0 to 9 through getMyMac and stops at the first empty answer, so it
	 * returns at most 10 entries. An index with no address hides all later ones, and an exception
	 * ends the scan with whatever was collected.
	 */
	public static List getMACAddress()
	{
		List macList = new ArrayList();
		int _nIndex = 0;
		String sMac = "";
		try
		{
			for (_nIndex = 0; _nIndex < 10; ++_nIndex)
			{
				sMac = getMyMac(_nIndex);
				if (sMac.trim().length() <= 0) return macList;
				macList.add(sMac);
			}
		}
		catch (Exception e)
		{
		}
		return macList;
	}

	/**
	 * 检查本机MAC地址是否在License授权范围内
	 * 
	 * @param appCode
	 * @param localCode
	 * @return
	 */
	private boolean isLicencedApp(String appCode, String localCode)
	{
		List macList = new ArrayList();

		macList = getMACAddress();

		for (int i = 0; i < macList.size(); i++)
		{
			String curMac = (String) macList.get(i);
			if (licencedAppInfo.contains(curMac.trim()))
			{
				isvalidateLicense = true;
				return true;
			}
		}

		logger.error("computer Mac " + macList + "Not Match License File");
		return false;
	}

	/**
	 * 获取用户权限
	 * 
	 * @param gaX509Cert
	 *            X509证书，PKI证书
	 * @param clientIP
	 *            用户的IP
	 * @param appCode
	 *            应用码
	 * @param localCode
	 *            本地码
	 * @return String 权限串（所有权限以":"分割，例111:121:122）
	 */
	public synchronized String getPrivilegeList(X509Certificate gaX509Cert, String clientIP,
			String appCode, String localCode)
	{
		// Stores the codes on the instance before delegating. They must equal the pair pinned by
		// the first lookup in this JVM, or the inner call returns null.
		this.appCode = appCode;
		this.localCode = localCode;
		return getPrivilegeList(gaX509Cert, clientIP);
	}

	/**
	 * 获取用户权限
	 * 
	 * @param gaX509Cert
	 * @param clientIP
	 * @return
	 */

	public synchronized String getPrivilegeList(X509Certificate gaX509Cert, String clientIP)
	{
		// Any exception from the inner lookup is logged and turned into "". A failed licence or
		// code-pin check still comes back as null, because the inner method returns null without
		// throwing.
		this.clientIp = clientIP;
		this.gaX509Cert = LDAPReader.cvtCert(gaX509Cert);
		String privilege = "";
		try
		{
			privilege = this.getPrivilegeList(pmiip, pmiport, this.appCode, this.localCode);
		}
		catch (Exception e)
		{
			runningLogger.warn("获取权限时发生错误:" + e);
			return "";
		}
		return privilege;
	}

	/**
	 * Accepts the value and does nothing; kept only so callers of the method still compile.
	 */
	public void setdefualtTime(long userTime)
	{
		return;
	}

	public void setDownLoadInterval(long crlDownloadInterval)
	{
		return;
	}

	/**
	 * Always returns 0. The matching setter stores nothing.
	 */
	public long getDownLoadInterval()
	{
		return 0;
	}

	/**
	 * 设置用户证书
	 * 
	 * @param gaX509Cert
	 *            用户证书
	 */
	public void setPKICertificate(X509Certificate gaX509Cert)
	{
		this.gaX509Cert = LDAPReader.cvtCert(gaX509Cert);
	}

	/**
	 * 设置组织和个人用户优先级
	 * 
	 * @param type
	 *            优先级
	 */
	public void setPrivilegeSetType(int type)
	{
		this.privilegeType = type;
	}

	/**
	 * 保留的接口，不做任何处理
	 * 
	 * @param i
	 */
	public void setDebug(int i)
	{
		// Does nothing. The static setDebug(boolean) is the one that changes the log level.
		return;
	}

	public void setCertType(int i)
	{
		return;
	}

	/**
	 * The value is stored as given, for example "HTTP". sendAuditInfo uses UDP only when the
	 * stored method is exactly "udp", so any value stored here sends audits over HTTP.
	 */
	public void setAuditMethod(String methodName)
	{
		if (methodName.equalsIgnoreCase("http"))
		{
			this.auditMethod = methodName;
		}
	}

	/**
	 * 设置权限DN
	 * 
	 * @param baseDN
	 *            权限证书存放的根节点
	 */
	public void setBaseDN(String baseDN)
	{
		this.baseDN = baseDN;
	}

	/**
	 * 设置用户的机器IP
	 * 
	 * @param clientIp
	 */
	public void setClientIP(String clientIp)
	{
		this.clientIp = clientIp;
	}

	/**
	 * 设置审计服务器,同时开启审计
	 * 
	 * @param auditIP
	 *            IP
	 * @param auditPort
	 *            端口
	 * @return void
	 */
	public void setAuditParameter(String auditIP, String auditPort) throws ParameterException
	{
		// A null or empty IP or port is rejected before anything is stored. On success, auditing
		// is also switched on.
		if (auditIP == null || auditIP.equals(""))
		{
			throw new ParameterException("审计服务器的IP参数不能为空");
		}
		else if (auditPort == null || auditPort.equals(""))
		{
			throw new ParameterException("审计服务器的Port参数不能为空");
		}
		else
		{
			this.auditIP = auditIP;
			this.auditPort = auditPort;
			this.verifyAuditStatus = true;

		}
	}

	/**
	 * 设置是否进行审计
	 * 
	 * @param needAudit
	 */
	public void setNeedAudit(boolean needAudit)
	{
		this.verifyAuditStatus = needAudit;
	}

	/**
	 * 设置是否进行CRL校验
	 * 
	 * @param status
	 *            默认false
	 */
	public void isCheckCRL(boolean status)
	{
		this.verifyCRLStatus = status;
	}

	/**
	 * 设置是否进行证书链校验
	 * 
	 * @param status
	 *            默认false
	 */
	public void isCheckCertPath(boolean status)
	{
		this.verifyPathStatus = status;
	}

	/**
	 * 设置PKI的IP地址和Port信息
	 * 
	 * @param ip
	 * @param port
	 * @throws ParameterException
	 */
	public void setParameter(String ip, String port) throws ParameterException, PKILDAPException
	{
		if (ip == null || ip.equals(""))
		{
			throw new ParameterException("PKI的IP参数不能为空");
		}
		else if (port == null || port.equals(""))
		{
			throw new ParameterException("PKI的Port参数不能为空");
		}
		else
		{
			// Tokens are counted, not validated, so "a,b" with "389,389" passes while "a,b" with
			// "389" throws.
			if ((new StringTokenizer(ip, ",")).countTokens() != (new StringTokenizer(port, ","))
					.countTokens())
			{
				throw new ParameterException("PKI的IP地址要与Port号一一对应");
			}
			else
			{
				// Static fields, shared by all instances.
				pkiip = ip;
				pkiport = port;
			}
		}
	}

	/**
	 * Rereads every setting through findByName on each call, applies it, and then queries the PMI
	 * servers named in configuration rather than the ones stored on the instance.
	 */
	public synchronized String getPrivList(X509Certificate gaX509Cert) throws LDAPException,
			GACertParseException, GACertCRLException, GACertSignException, GACertTimeException,
			Exception
	{
		try
		{
			setBaseDN(JMConfig.getInstance().findByName("BaseDN"));
			setParameter(JMConfig.getInstance().findByName("PKIIP"), JMConfig.getInstance()
					.findByName("PKIPort"));
			// The interval is only parsed here, since the setter stores nothing. A non-numeric
			// value still throws, and that exception is logged and rethrown below.
			setDownLoadInterval(Long.parseLong(JMConfig.getInstance().findByName("DownLoadInterval"))
							);

			if (JMConfig.getInstance().findByName("IsCheckCertPath").equals("true"))
			{
				// 路径安验
				isCheckCertPath(true);
			}
			else
			{
				isCheckCertPath(false);
			}

			if (JMConfig.getInstance().findByName("IsCheckCRL").equals("true"))
			{
				// CRL安验
				isCheckCRL(true);
			}
			else
			{
				isCheckCRL(false);
			}

			// The audit IP and port are applied only when IsAudit is "true", because
			// setAuditParameter would switch auditing back on.
			if ("true".equals(JMConfig.getInstance().findByName("IsAudit")))
			{
				verifyAuditStatus = true;
				setAuditMethod(JMConfig.getInstance().getParam("AuditMethod", "udp"));
				setAuditParameter(JMConfig.getInstance().findByName("AuditIP"), JMConfig.getInstance()
								.findByName("AuditPort"));
			}
			else
			{
				verifyAuditStatus = false;
			}

			privilegeType = Integer.parseInt(JMConfig.getInstance().getParam("PrivilegeSetType", "0"));

		}
		catch (Exception ex)
		{
			logger.error("读取PMI配置文件出现错误", ex);
			throw ex;
		}

		// The certificate is stored as given; the other entry points pass it through
		// LDAPReader.cvtCert first.
		this.gaX509Cert = gaX509Cert;

		return this.getPrivilegeList(JMConfig.getInstance().findByName("PMIIP"), JMConfig
				.getInstance().findByName("PMIPort"), JMConfig.getInstance().findByName("AppCode"),
				JMConfig.getInstance().findByName("LocalCode"));

	}

	/**
	 * 更新参数
	 * 
	 * @param pkiIp
	 * @param pkiPort
	 * @param pmiIp
	 * @param pmiPort
	 * @param appCode
	 */
	public void updateParam(String pkiIp, String pkiPort, String pmiIp, String pmiPort,
			String appCode, String localCode)
	{
		// Creates the DataKeeper on first use and then pushes the new parameters to it. The static
		// PKI and PMI addresses change for every instance.
		if (dataKeeper == null)
		{
			dataKeeper = DataKeeper.getInstance(pkiIp, pkiPort, pmiIp, pmiPort, appCode, localCode);
		}
		dataKeeper.setParameters(pkiIp, pkiPort, pmiIp, pmiPort, appCode, localCode);
		pkiip = pkiIp;
		pkiport = pkiPort;
		pmiip = pmiIp;
		pmiport = pmiPort;
		this.appCode = appCode;
		this.localCode = localCode;
		return;
	}

	/**
	 * 获取客户端的权限
	 * 
	 * @param ip
	 *            PMI权限服务器IP
	 * @param port
	 *            PMI权限服务器Port
	 * @param appCode
	 *            应用Code
	 * @param localCode
	 *            本地码
	 * @return String 权限串
	 */
	public synchronized String getPrivilegeList(String ip, String port, String appCode,
			String localCode) throws LDAPException, GACertParseException, GACertCRLException,
			GACertSignException, GACertTimeException, Exception
	{

		// 如果没有通过license检查
		if (!isvalidateLicense)
		{
			// The licence is checked before any argument validation. A failure returns null
			// instead of throwing.
			if (!isLicencedApp(appCode, localCode))
			{
				logger.error("found invalid license ");
				return null;
			}
		}
		// 首次调用时记录应用码本地码，之后的调用必须一致
		if ("".equals(strAppCodeAndLocalCode))
			strAppCodeAndLocalCode = appCode + localCode;
		else
		{
			if (!strAppCodeAndLocalCode.equals(appCode + localCode))
			{
				logger.warn("当前应用码本地码[" + appCode + localCode + "]与保存的不一致["
						+ strAppCodeAndLocalCode + "]");
				return null;
			}
		}

		long startTime = System.currentTimeMillis();
		long tmpStartTime = 0;
		runningLogger.info("中间件在[" + sdf.format(new Date()) + "]被调用");
		// 调用正常性校验

		if (ip == null || "".equals(ip))
		{
			runningLogger.error("!!![" + (System.currentTimeMillis() - startTime)
					+ "]毫秒后异常结束:PMI之IP参数为空!");
			throw new ParameterException("PMI之IP参数为空!");
		}
		if (port == null || "".equals(port))
		{
			runningLogger.error("!!![" + (System.currentTimeMillis() - startTime)
					+ "]毫秒后异常结束:PMI之Port参数为空");
			throw new ParameterException("PMI之Port参数为空!");
		}
		if (appCode == null || appCode.equals(""))
		{
			runningLogger.error("!!![" + (System.currentTimeMillis() - startTime)
					+ "]毫秒后异常结束:应用码参数为空!");
			throw new ParameterException("应用码参数为空!");
		}
		if (localCode == null || localCode.equals(""))
		{
			runningLogger.error("!!![" + (System.currentTimeMillis() - startTime)
					+ "]毫秒后异常结束:本地码参数为空!");
			throw new ParameterException("本地码参数为空!");
		}
		// The IP list and port list must have the same number of comma-separated entries, matching
		// position by position.
		if ((new StringTokenizer(ip, ",")).countTokens() != (new StringTokenizer(port, ","))
				.countTokens())
		{
			runningLogger.error("!!![" + (System.currentTimeMillis() - startTime)
					+ "]毫秒后异常结束:PMI的IP地址与Port号不匹配!");
			throw new ParameterException("PMI的IP地址与Port号不匹配！(应该一一对应)");
		}

		// The validated values replace the static PMI settings and the instance codes used by
		// getPrivilegeCert.
		pmiip = ip;
		pmiport = port;
		this.appCode = appCode;
		this.localCode = localCode;

		// A DataKeeper is fetched for the current PKI and PMI settings and handed to CertVerifier
		// statically. This must happen before the path and CRL checks, which create CertVerifier
		// objects.
		dataKeeper = DataKeeper.getInstance(pkiip, pkiport, pmiip, pmiport, appCode, localCode);
		CertVerifier.setDataKeeper(dataKeeper);
		// Every exception from the path check becomes false, so callers receive a generic
		// Exception and the specific certificate error type is lost.
		if (verifyPathStatus)
		{
			tmpStartTime = System.currentTimeMillis();
			try
			{
				pathResult = verifyCertPath(gaX509Cert);
			}
			catch (Exception e)
			{
				pathResult = false;
			}
			runningLogger.info("证书链验证结果为：" + pathResult + ",耗时["
					+ (System.currentTimeMillis() - tmpStartTime) + "]毫秒");
			if (!pathResult)
			{
				runningLogger.warn("中间件调用结束，耗时[" + (System.currentTimeMillis() - startTime)
						+ "]毫秒！");
				throw new Exception("用户证书链验证未通过！");
			}
		}
		// The CRL check follows the same rule as the path check: any failure ends the lookup with
		// a generic Exception.
		if (verifyCRLStatus)
		{
			tmpStartTime = System.currentTimeMillis();
			try
			{
				crlResult = verifyCRL(gaX509Cert);
			}
			catch (Exception e)
			{
				crlResult = false;
			}
			runningLogger.info("CRL验证结果为：" + crlResult + ",耗时["
					+ (System.currentTimeMillis() - tmpStartTime) + "]毫秒");
			if (!crlResult)
			{
				runningLogger.warn("中间件调用结束，耗时[" + (System.currentTimeMillis() - startTime)
						+ "]毫秒！");
				throw new Exception("用户证书CRL校验未通过");
			}
		}

		// Reset before acParser appends, so privileges from the previous lookup do not leak into
		// this one.
		this.myprivlege = "";
		try
		{
			tmpStartTime = System.currentTimeMillis();
			// A null list means no PMI server returned a result, as opposed to an empty list of
			// certificates.
			List pacList = getPrivilegeCert(gaX509Cert);
			runningLogger.info("匹配角色及访问LDAP耗时["
					+ (System.currentTimeMillis() - tmpStartTime) + "]毫秒");

			// LDAP访问失败时的处理
			if (pacList == null)
			{
				// With useDefaultPrivilege at its default "1", the shortest non-empty privilege
				// string seen so far is returned. That is "" if no lookup has succeeded yet. This
				// path sends an audit record even when auditing is switched off.
				if ("1".equals(JMConfig.getInstance().getParam("useDefaultPrivilege", "1")))
				{
					sendAuditInfo(defaultPrivilege);
					runningLogger.warn("中间件件调用结束，耗时[" + (System.currentTimeMillis() - startTime)
							+ "]毫秒;获取权限时发生LDAP访问异常，返回缓存中最短的权限码[" + defaultPrivilege
							+ "]给用户,以确保业务系统继续运转");
					return defaultPrivilege;
				}
				else
				{
					runningLogger.error("中间件调用结束，共耗时[" + (System.currentTimeMillis() - startTime)
							+ "]毫秒,获取该用户类型的权限时出错");
					// This exception is rethrown by the first catch below rather than being
					// swallowed into a null privilege.
					throw new GAPrivilegeExcepion("获取该用户权限时出错:连接LDAP出错！");
				}
			}

			tmpStartTime = System.currentTimeMillis();

			// A certificate counts as personal when its info equals userCertSN. Mode -1 keeps only
			// personal certificates, 1 keeps only organisation certificates, 0 prefers personal
			// ones, and 2 keeps all of them. Any other mode parses nothing, so the result is "".
			if (this.privilegeType == -1)
			{
				// 只考虑个人的权限
				for (int i = 0; i < pacList.size(); i++)
				{
					AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
					if (tmpAtt.getInfo().equalsIgnoreCase(this.userCertSN))
					{
						// 匹配
						acParser(tmpAtt.getCert());
					}
				}
			}
			else if (this.privilegeType == 1)
			{
				// 只考虑组织的权限
				for (int i = 0; i < pacList.size(); i++)
				{
					AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
					if (!tmpAtt.getInfo().equalsIgnoreCase(this.userCertSN))
					{
						// 匹配
						acParser(tmpAtt.getCert());
					}
				}
			}
			else if (this.privilegeType == 0)
			{
				// 先考虑个人的权限,如果个人权限存在不考虑组织权限

				boolean hasPersonPrv = false;
				// Example for mode 0: with the list [personal, org1], only the personal
				// certificate is parsed. With [org1, org2], both organisation certificates are
				// parsed.
				for (int i = 0; i < pacList.size(); i++)
				{
					AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
					if (tmpAtt.getInfo().equalsIgnoreCase(this.userCertSN))
					{
						hasPersonPrv = true;
						break;
					}

				}
				if (hasPersonPrv)
				{
					for (int i = 0; i < pacList.size(); i++)
					{
						AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
						if (tmpAtt.getInfo().equalsIgnoreCase(this.userCertSN))
						{
							// 匹配
							acParser(tmpAtt.getCert());
						}
					}
				}
				else
				{
					for (int i = 0; i < pacList.size(); i++)
					{
						AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
						if (!tmpAtt.getInfo().equalsIgnoreCase(this.userCertSN))
						{
							// 匹配
							acParser(tmpAtt.getCert());
						}
					}
				}
			}
			else if (this.privilegeType == 2)
			{
				for (int i = 0; i < pacList.size(); i++)
				{
					AttrCertAndInfo tmpAtt = (AttrCertAndInfo) pacList.get(i);
					acParser(tmpAtt.getCert());
				}
			}

			runningLogger.info("解析用户权限耗时[" + (System.currentTimeMillis() - tmpStartTime)
					+ "]毫秒");

		}
		catch (GAPrivilegeExcepion pe)
		{
			throw pe;
		}
		catch (Exception pe)
		{
			// Any other failure, for example a GACertParseException from acParser or from role
			// matching, yields a null privilege. The audit step below still runs with that null.
			runningLogger.error("匹配权限发生异常，返回空(null)权限!" + pe);
			this.myprivlege = null;
		}
		tmpStartTime = System.currentTimeMillis();
		String privlegeList = this.myprivlege;

		if (privlegeList != null)
		{
			// Removes the colon left by acParser's last append, so "111:121:" becomes "111:121".
			if (privlegeList.endsWith(":"))
			{
				privlegeList = privlegeList.substring(0, privlegeList.length() - 1);

				this.myprivlege = privlegeList;
			}
		}
		
		/**
		 * 把权限串进行排重
		 */
		if (privlegeList != null && privlegeList.length() > 0)
        {
            // Duplicates are dropped while first-seen order is kept, so "111:121:111" becomes
            // "111:121". A single code without a colon is left as it is.
            if (privlegeList.indexOf(':') != -1)
            {
                String privleges[] = LDAPReader.strSplit(privlegeList, ":");
                List validatePrvList = new ArrayList();
                String validatePrivlegeStr = "";
                for (int i = 0; i < privleges.length; ++i)
                {
                    if (!validatePrvList.contains(privleges[i]))
                    {
                        validatePrvList.add(privleges[i]);
                        validatePrivlegeStr = validatePrivlegeStr + privleges[i] + ":";
                    }
                }
                privlegeList = validatePrivlegeStr.substring(0,
                        validatePrivlegeStr.length() - 1);
                this.myprivlege = privlegeList;
                validatePrvList.clear();
            }
        }
		
		// defaultPrivilege keeps the shortest non-empty result seen by any instance. For example,
		// an existing "111:121" (7 characters) is replaced by "111" (3 characters).
		if (privlegeList != null && privlegeList.length() > 0)
		{
			// defaultPrivilege is shared by all instances, so the class is locked
			synchronized (JitAcComp.class)
			{
				if (defaultPrivilege == null || defaultPrivilege.length() == 0
						|| privlegeList.length() < defaultPrivilege.length())
				{
					defaultPrivilege = privlegeList;
				}
			}
		}

		if (this.verifyAuditStatus)
		{
			sendAuditInfo(privlegeList);
		}

		runningLogger.info("获取到的权限码为[" + privlegeList + "]");

		runningLogger.info("中间件完成所有任务共耗时[" + (System.currentTimeMillis() - startTime)
				+ "]毫秒(包含方法调用耗时)后正常结束");
		// The result is null when matching failed and "" when no certificate contributed a role.
		return privlegeList;
	}

	/**
	 * 发送审计日志
	 * 
	 * @param strCertDN
	 * @param userTypeCode
	 * @param clientIP
	 * @param applicationCode
	 * @param privlegeList
	 * @return
	 */
	public synchronized int sendAuditInfo(String strCertDN, String userTypeCode, String clientIP,
			String applicationCode, String privlegeList)
	{
		// Stores the audit fields on the instance before sending. These values, especially appCode
		// and localCode, stay in place for later lookups made through the two-argument
		// getPrivilegeList. The return value is always 0, and send failures are only logged.
		this.certDN = strCertDN;
		this.userTypeCode = userTypeCode;
		this.clientIp = clientIP;
		// applicationCode为11位时包含应用码和本地码，否则整体作为应用码
		if (applicationCode.length() != 11)
		{
			this.appCode = applicationCode;
			this.localCode = "";

		}
		else
		{
			this.appCode = applicationCode.substring(0, 5);
			this.localCode = applicationCode.substring(5);
		}

		this.sendAuditInfo(privlegeList);

		return 0;
	}

	/**
	 * 发送审计日志
	 */
	private void sendAuditInfo(String privlegeToSend)
	{
		// Audit failures surface as GAAuditException and are logged here as warnings, so a failed
		// audit never fails the privilege lookup.
		long tmpStartTime = System.currentTimeMillis();
		runningLogger.info("Audit Server info[" + this.auditMethod + " to " + this.auditIP + ":"
				+ this.auditPort + "]");
		try
		{
			if (this.auditMethod.equals("udp"))
			{
				auditOptUDP(this.certDN, privlegeToSend);
			}
			else
			{
				auditOptHttp(this.certDN, privlegeToSend);
			}
		}
		catch (Exception e)
		{
			runningLogger.warn("发送审计日志时发生异常：" + e);
		}
		runningLogger.info("发送行为审计数据完毕，耗时[" + (System.currentTimeMillis() - tmpStartTime)
				+ "]毫秒");
	}

	private void auditOptUDP(String dn, String tempPriv) throws GAAuditException
	{
		// Empty values become "-" so the message keeps six fields. The "-" for userTypeCode is
		// written back to the field and persists.
		if (tempPriv == null || "".equals(tempPriv))
			tempPriv = "-";
		if (this.userTypeCode == null || "".equals(this.userTypeCode))
			this.userTypeCode = "-";
		// Fields are separated by '|' in a fixed order: dn, appCode, privilege, userTypeCode,
		// clientIp, localCode. The text is sent as GBK bytes in one datagram, and the socket is
		// closed by try-with-resources.
		String str = dn + "|" + this.appCode + "|" + tempPriv + "|" + this.userTypeCode + "|"
				+ this.clientIp + "|" + this.localCode;

		try
		{
			byte[] temp = str.getBytes("GBK");
			runningLogger.debug("UDP发送审计信息开始");
			try (DatagramSocket ds = new DatagramSocket())
			{
				DatagramPacket dp = new DatagramPacket(temp, temp.length,
						InetAddress.getByName(this.auditIP), Integer.parseInt(this.auditPort));
				ds.send(dp);
			}
			runningLogger.debug("UDP发送审计信息成功");
		}
		catch (Exception e)
		{
			runningLogger.error("udp发送审计信息出错:" + e.toString());
			throw new GAAuditException("udp发送审计信息出错" + e.toString());
		}
	}

	private void auditOptHttp(String dn, String tempPriv) throws GAAuditException
	{
		try
		{
			runningLogger.debug("HTTP发送审计信息开始");

			// 对dn参数中的空格处理
			int i = dn.indexOf(" ");
			if (i != -1)
			{
				String temp1 = dn.substring(0, i).trim();
				String temp2 = dn.substring(i + 1, dn.length());
				dn = temp1 + "#" + temp2;
			}
			// The port string is parsed here, so a non-numeric port fails the send and is wrapped
			// in GAAuditException.
			URL url = new URL("http", this.auditIP, Integer.parseInt(this.auditPort),
					"/mvcOpt/mvcOpt.do");
			// 对特殊字符编码
			String name = "dn=" + MyConsert.encode(dn, "UTF-8");
			String temppriv = MyConsert.encode(tempPriv, "UTF-8");
			String auditURL = name + "&appCode=" + this.appCode + "&privilege=" + temppriv
					+ "&userTypeCode=" + this.userTypeCode + "&userIP=" + clientIp + "&localCode="
					+ this.localCode;
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			// The body is converted to GBK bytes, decoded back with the platform default charset,
			// and written through a PrintWriter that also uses the default charset.
			out.print(new String(auditURL.getBytes("GBK")));
			out.close();
			// Opening the response stream makes the POST complete. The response body is not read.
			connection.getInputStream().close();
			runningLogger.debug("HTTP发送审计信息结束");
		}
		catch (Exception ex)
		{
			runningLogger.error("HTTP发送审计信息出错：" + ex.toString());
			throw new GAAuditException("HTTP发送审计信息出错" + ex.toString());
		}

	}

	/**
	 * 属性证书解析
	 * 
	 * @param bytes
	 * @return GAACInfo 访问控制信息
	 * @throws GACertParseException
	 */
	private GAACInfo acParser(byte[] bytes) throws GACertParseException
	{
		// Parses DER bytes. For each role, the trimmed role name plus ":" is appended to
		// myprivlege once per authority, so a role with two authorities appears twice until the
		// deduplication step. A role with no authorities adds nothing. The placeholder role name
		// is paired but never appended.
		try
		{
			AttributeCertificate acparser = CertificateFactory.generateAttributeCertificate(bytes,
					"der");

			GAACInfo gaacinfo = new GAACInfo();

			gaacinfo.setGAACStartDate(acparser.getNotBefore().toString());
			gaacinfo.setGAACEndDate(acparser.getNotAfter().toString());
			gaacinfo.setGAACSerialNumber(acparser.getSerialNumber().toString());

			Vector tempRolesName = new Vector();
			Vector tempRolesValue = new Vector();
			X509Role[] roles = acparser.getRoles();
			int i = 0;
			for (i = 0; i < roles.length; i++)
			{
				X509Role role = roles[i];
				String[] authoritys = role.getRoleAuthority();
				String roleNames = role.getRoleName();
				for (int j = 0; j < authoritys.length; j++)
				{
					tempRolesName.add(roleNames);
					tempRolesValue.add(authoritys[j]);

					// 占位角色名不计入权限串
					if (!roleNames.trim().equals("!@#$%^&*,!@#$%^&*"))
					{
						this.myprivlege = this.myprivlege + roleNames.trim() + ":";

					}

				}
			}

			String[][] gaACRoles = new String[tempRolesName.size()][2];
			for (i = 0; i < tempRolesName.size(); i++)
			{
				gaACRoles[i][0] = (String) tempRolesName.get(i);
				gaACRoles[i][1] = (String) tempRolesValue.get(i);
			}
			gaacinfo.setGAACRoles(gaACRoles);

			return gaacinfo;
		}
		catch (Exception e)
		{
			runningLogger.error("解析属性证书错误:" + e.toString());
			// Any parse or accessor failure is replaced by a GACertParseException. The original
			// detail appears only in the running log.
			throw new GACertParseException("解析属性证书错误");
		}
	}

	private List getPrivilegeCert(X509Certificate pkc) throws GACertParseException,
			PMILDAPException, PKILDAPException
	{
		boolean CUSTOM = false;
		boolean EXTENDED = false;
		boolean GLOBAL = false;

		// The certificate is parsed before any getter is used. certDN is set here, and audit
		// messages sent after this point use it.
		GenGACode gen = new GenGACode();
		// 获取X509证书
		gen.setx509(pkc);
		// 解析X509证书
		gen.parserDN();
		// 获取DN，表示证书的唯一标识
		this.certDN = gen.getSubjectDN();
		// 构住权限匹配的属性名/值
		HashMap valueMap = new HashMap();
		// These keys are the attributes the role matcher evaluates. Extension entries added below
		// can overwrite any of them, because putAll replaces existing keys.
		valueMap.put("ApplicationCode", this.appCode);
		valueMap.put("LocalCode", this.localCode);
		valueMap.put("Province", gen.getgaxS());
		valueMap.put("City", gen.getgaxLCity());
		valueMap.put("County", gen.getgaxLCounty());
		valueMap.put("DirectOrganization", gen.getgaxOU78());
		valueMap.put("Direct1Organization", gen.getgaxOU9a());
		valueMap.put("Direct2Organization", gen.getgaxOUbc());

		// The UMS maps are static, so filling them and merging them must happen under the class
		// lock. getUmsAttributes has to run first because getDealOverMap reads the map it fills.
		if (JMConfig.getInstance().useUms == 1)
		{
			// the UMS maps are static, shared by all instances
			synchronized (JitAcComp.class)
			{
				getUmsAttributes(this.certDN);
				valueMap.putAll(getDealOverMap(gen.getExtensionMap()));
			}
		}
		else
		{
			valueMap.putAll(gen.getExtensionMap());
		}
		// 从缓存获取权限匹配对象
		RoleMatcher roleMatcher = dataKeeper.getRoleMatcher(this.appCode, this.localCode);

		if (roleMatcher == null)
		{
			runningLogger.error("未获得正确的权限匹配对象！");
			throw new GACertParseException("roleMatcher is null!");
		}
		else
		{
			// 通过权限匹配对象获取权限匹配结果
			Role[] res = null;
			try
			{
				long start = System.currentTimeMillis();

				// 条件中没有角色类型时设为１１０１
				String Category = (String) valueMap.get("Category");
				// A missing or blank Category is treated as "1101", which keeps every matched role
				// below.
				if (Category == null || "".equals(Category.trim()))
				{
					valueMap.put("Category", "1101");
				}
				// 角色类型在列表中的角色编码不匹配
				String StandGA[] = { "11110000", "11210000", "11220000", "11230000", "11310000",
						"11320000", "11330000", "21110000", "21210000", "21220000", "21230000",
						"21310000", "21320000", "21330000", "22110000", "22210000", "22220000",
						"22230000", "22310000", "22320000", "22330000", "22120000", "22130000",
						"22410000", "22430000", "23110000", "23210000", "23220000", "23230000",
						"23310000", "23330000", "31110000", "31210000", "31220000", "31230000",
						"31310000", "31330000", "32110000", "32210000", "32220000", "32230000",
						"32310000", "32330000" };

				Role[] resTmp = null;

				ArrayList roleCodeList = new ArrayList();

				// A null match result leaves res null, so no role codes are found, but the LDAP
				// query still runs with only the user part.
				resTmp = roleMatcher.match(valueMap);

				if (resTmp != null)
				{
					// 角色类型为1101时保留全部匹配结果
					if ("1101".equalsIgnoreCase(((String) valueMap.get("Category")).trim()))
					{
						for (int i = 0; i < resTmp.length; i++)
						{
							roleCodeList.add(resTmp[i]);
						}
					}
					// 其他角色类型去掉列表中的角色编码
					else
					{
						for (int i = 0; i < resTmp.length; i++)
						{
							int iSignal = 0;
							for (int j = 0; j < StandGA.length; j++)
							{
								if (StandGA[j].equalsIgnoreCase(resTmp[i].getCode().trim()))
								{
									iSignal = 1;
									break;
								}
							}
							if (iSignal == 0)
							{
								roleCodeList.add(resTmp[i]);
							}
						}

					}

					res = new Role[roleCodeList.size()];
					roleCodeList.toArray(res);
				}
				runningLogger.debug("匹配角色类型耗时[" + (System.currentTimeMillis() - start) + "]毫秒");
			}
			catch (MatchException ex)
			{
				runningLogger.error("没有符合证书条件的匹配结果:" + ex.toString());
				throw new GACertParseException("没有符合证书条件的匹配结果");
			}
			String findCondition = "";
			Vector someCode = new Vector();
			int i = 0;
			if (res != null && res.length > 0)
			{
				// 角色类型优先级：2(自定义) > 1(扩展) > 0(全局)
				for (i = 0; i < res.length; i++)
				{
					if (res[i].getType() == 2)
					{
						CUSTOM = true;
						break;
					}
					else if (res[i].getType() == 1)
						EXTENDED = true;
					else if (res[i].getType() == 0) GLOBAL = true;
				}

				if (CUSTOM)
				{
					for (int i1 = 0; i1 < res.length; i1++)
					{
						if (res[i1].getType() == 2)
						{
							someCode.add(res[i1].getCode());
						}
					}
				}
				else if (EXTENDED)
				{
					for (int i1 = 0; i1 < res.length; i1++)
					{
						if (res[i1].getType() == 1)
							someCode.add(res[i1].getCode());
					}
				}
				else if (GLOBAL)
				{
					for (int i1 = 0; i1 < res.length; i1++)
					{
						if (res[i1].getType() == 0)
							someCode.add(res[i1].getCode());
					}
				}
			}

			// Each code is followed by the separator, so codes A and B produce "A#B#".
			for (i = 0; i < someCode.size(); i++)
			{
				findCondition = findCondition + someCode.get(i) + this.strsplitsignal;
			}

			// The trailing separator is dropped, so "A#B#" becomes userTypeCode "A#B". With no
			// codes, userTypeCode keeps the value from the previous lookup on this instance.
			if (findCondition.indexOf(this.strsplitsignal) > 0)
			{
				this.userTypeCode = findCondition.substring(0, findCondition
						.lastIndexOf(this.strsplitsignal));
			}

			// Hex serial without leading zeros, for example serial 255 gives "ff".
			String tempSN = pkc.getSerialNumber().toString(16);

			// 证书序列号或用户主体DN

			if ("0".equals(JMConfig.getInstance().getParam("SearchType", "0"))) // 证书序列号
			{
				this.userCertSN = tempSN;
				findCondition = findCondition + tempSN;
			}
			else
			// DN
			{
				tempSN = pkc.getSubjectDN().toString();
				DNTool dntool = new DNTool();
				try
				{
					// A conversion failure is printed and the unconverted DN is used.
					if (!tempSN.equals("")) tempSN = dntool.DNConvert(tempSN);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}

				// 用户主体DN

				if (tempSN.toUpperCase().startsWith("C=CN"))
				{
					String[] DNS = tempSN.split(",");
					String userdn = "";
					for (i = DNS.length - 1; i >= 1; i--)
					{
						userdn = userdn + DNS[i] + ",";
					}
					tempSN = userdn + DNS[0];
				}

				this.userCertSN = tempSN;
				findCondition = findCondition + tempSN;
			}

			runningLogger.info("查询角色+用户[" + findCondition + "]对应的权限属性证书");

			List acList = null;

			// The search base is the concatenated codes under baseDN, for example
			// "CN=01000010000,c=cn".
			String tmpBaseDN = "CN=" + appCode + localCode + "," + baseDN;

			List pmiLdapList = dataKeeper.getPmiLdapList();

			long start = System.currentTimeMillis();

			// PMI servers are tried in list order, each with its own LDAPReader that is opened and
			// closed. The first non-null result wins, and null is returned when every server
			// yields null.
			for (i = 0; i < pmiLdapList.size(); i++)
			{
				String tmpA[] = (String[]) pmiLdapList.get(i);
				String ip = tmpA[0];
				String port = tmpA[1];
				LDAPReader lr = new LDAPReader(ip, port);
				lr.open();
				acList = lr.getGAPrivilegeAC(tmpBaseDN, findCondition);
				lr.close();
				if (acList != null) break;
			}
			runningLogger.debug("从PMI之LDAP获取权限属性证书" + ((acList != null) ? "成功" : "失败") + "，耗时["
					+ (System.currentTimeMillis() - start) + "]毫秒");
			return acList;
		}
	}

	/**
	 * 执行PKI证书验证
	 * 
	 * @param gaX509Cert
	 *            证书
	 * @return boolean 验证结果 true 验证通过 false 验证不通过
	 */
	private boolean verifyCRL(X509Certificate gaX509Cert) throws GACertTimeException,
			GACertSignException, GACertCRLException, Exception
	{

		// Runs the "crl" check. The three certificate exception types are rethrown as they are,
		// and anything else becomes a plain Exception carrying the original's toString.
		// getPrivilegeList maps all of them to a failed check.
		ICertVerifier verifier = new CertVerifier();
		try
		{
			verifier.check(gaX509Cert, "crl");
			return true;
		}
		catch (GACertTimeException ex)
		{
			throw ex;
		}
		catch (GACertSignException ex)
		{
			throw ex;
		}
		catch (GACertCRLException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new Exception(ex.toString());
		}

	}

	/**
	 * 执行PKI证书验证
	 * 
	 * @param gaX509Cert
	 *            证书
	 * @return boolean 验证结果 true 验证通过 false 验证不通过
	 */
	private boolean verifyCertPath(X509Certificate gaX509Cert) throws GACertTimeException,
			GACertSignException, GACertCRLException, Exception
	{
		// Same pattern as verifyCRL, but with the "path" check.
		ICertVerifier verifier = new CertVerifier();
		try
		{
			verifier.check(gaX509Cert, "path");
			return true;
		}
		catch (GACertTimeException ex)
		{
			throw ex;
		}
		catch (GACertSignException ex)
		{
			throw ex;
		}
		catch (GACertCRLException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new Exception(ex.toString());
		}
	}

	public User getUmsAttributes(String certDN)
	{
		// Clears the static attribute map first, so no values remain from the previous user. A
		// BusinessException leaves the empty User created above, and that User is still passed to
		// printConsole and returned.
		UmsAllAttributeMap.clear();
		User user = new User();
		IUserBusiness iuser = new UserBusiness();

		// 输入用户DN
		try
		{
			user = iuser.getUserByDN(certDN);
		}
		catch (BusinessException e)
		{
			e.printStackTrace();

		}
		printConsole(user);
		return user;
	}

	// 不输出任何内容
	private static void print(String str)
	{
	}

	// 不输出任何内容
	private static void print(String key, String value)
	{
	}

	/**
	 * Stores every value code of every attribute under the attribute's new name. For a
	 * multi-valued attribute the last value overwrites the earlier ones.
	 */
	private static void attr(List attrs, String tt)
	{
		String reqs = "            ";
		String tmpValue = "";

		Iterator iter = attrs.iterator();
		while (iter.hasNext())
		{
			Attribute entry = (Attribute) iter.next();
			print(tt + "属性名称:" + entry.getNewName() + "\t属性编码：" + entry.getNewCode());
			List attrvalues = entry.getAttrvalue();
			if (attrvalues != null)
			{
				Iterator iter1 = attrvalues.iterator();
				while (iter1.hasNext())
				{
					AttributeValue entry1 = (AttributeValue) iter1.next();
					print(tt + reqs + "属性值名称 :" + entry1.getName() + "\t属性值编码 ", entry1.getCode());
					UmsAllAttributeMap.put(entry.getNewName(), entry1.getCode());
				}
			}
		}
	}

	/**
	 * Its only effect is to fill UmsAllAttributeMap from the user's attributes and base
	 * attributes, because both print methods do nothing.
	 */
	static void printConsole(User user)
	{
		if (user == null) {

			print("没有查询到用户");

			return;

		}

		print("证书DN", user.getX509subject());

		List attrs = user.getAttributes();

		if (attrs != null) {
			print("******属性*******");
			String tt = "\t";
			attr(attrs, tt);
		}

		List baseAttr = user.getBaseAttr();

		if (baseAttr != null) {

			print("******基本属性*******");

			int baseLen = baseAttr.size();

			for (int k = 0; k < baseLen; k++) {

				String str = (String) baseAttr.get(k);

				String ss1 = "";
				String ss2 = "";

				// A base attribute entry is split on ",value=", and the first 5 characters of the
				// left part are dropped. For example, "name=dept,value=42" maps "dept" to "42".
				if (str != null && !str.equals("")) {
					String[] ss = str.split(",value=");
					ss1 = ss[0].substring(5);
					ss2 = ss[1];
					UmsAllAttributeMap.put(ss1, ss2);
				}

				print("\t属性字典名称", ss1);
				print("\t属性值", ss2);

			}

		}

	}

	/**
	 * Builds the matching attributes from the certificate map and the UMS values. Configured rules
	 * map a UMS attribute name to a target key. Where the rule's replace flag is "1", the UMS
	 * value wins. Otherwise the certificate value is kept if present, and the target key is
	 * dropped if it is not. Certificate keys not touched by any rule pass through unchanged.
	 */
	public Map getDealOverMap(Map certMap)
	{
		Map retMap = new HashMap();
		Map tmpCertMap = new HashMap();
		tmpCertMap.putAll(certMap);
		UmsTargetAttributeMap.clear();
		UmsTargetReplaceMap.clear();

		Iterator iter = JMConfig.getInstance().UmsRuleAttributeMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			// Only rules whose UMS attribute has a value for this user take part. For example, a
			// rule dept to City with replace "1" and UMS dept "42" gives City = "42", overriding
			// the certificate.
			if (UmsAllAttributeMap.get(key) != null)
			{
				UmsTargetAttributeMap.put(val, UmsAllAttributeMap.get(key));
				UmsTargetReplaceMap.put(val, JMConfig.getInstance().UmsRuleReplaceMap.get(key));// 替换规则
			}

		}

		Iterator iter2 = UmsTargetAttributeMap.entrySet().iterator();
		while (iter2.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter2.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			if ("1".equalsIgnoreCase((String) UmsTargetReplaceMap.get(key)))
			{
				retMap.put(key, val);
				tmpCertMap.remove(key);

			}
			else
			{
				// Without replacement and with no certificate value, the UMS value is discarded,
				// and nothing is added under that key.
				if (certMap.get(key) == null) continue;
				retMap.put(key, certMap.get(key));
				tmpCertMap.remove(key);
			}

		}
		retMap.putAll(tmpCertMap);
		return retMap;
	}

	/**
	 * 得到Windows环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnWindow(int _nIndex)
	{
		// Reads ipconfig /all and counts lines containing the English or Chinese physical-address
		// label. It returns the text after the first ':' on the _nIndex-th such line, or "" when
		// there is no such line or on any error.
		String mac = "";
		try
		{
			String command = "ipconfig /all";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));

			String line = bufferedreader.readLine();
			String nextLine = null;
			int nIndex = 0;
			while (line != null)
			{
				nextLine = bufferedreader.readLine();
				if (line.indexOf("Physical Address") != -1
						|| line.indexOf("物理地址") != -1)
				{
					if (nIndex == _nIndex)
					{
						mac = line.split(":")[1].trim();
						break;
					}

					nIndex++;
				}
				line = nextLine;
			}

			bufferedreader.close();
			process.waitFor();
		}
		catch (Exception exception)
		{
			mac = "";
		}

		return mac.trim();
	}

	/**
	 * 得到Linux环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnLinux(int _nIndex)
	{
		// Reads ifconfig -a and counts lines where "HWaddr" or the Chinese label appears after the
		// line start. The value begins 7 characters after "HWaddr" (the label plus one space), or
		// 4 characters after the 4-character Chinese label.
		String mac = "";
		try
		{
			String command = "/sbin/ifconfig -a";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = bufferedreader.readLine().trim();
			String nextLine = null;
			int nIndex = 0;
			while (line != null)
			{
				nextLine = bufferedreader.readLine();
				line = line.trim();

				if (line.indexOf("HWaddr") > 0)
				{
					if (nIndex == _nIndex)
					{
						int i = line.indexOf("HWaddr") + 7;
						mac = line.substring(i);
						break;
					}
					nIndex++;
				}
				if (line.indexOf("硬件地址") > 0)
				{
					if (nIndex == _nIndex)
					{
						int i = line.indexOf("硬件地址") + 4;
						mac = line.substring(i);
						break;
					}
					nIndex++;
				}
				line = nextLine;
			}

			bufferedreader.close();
			process.waitFor();
		}
		catch (Exception exception)
		{
			mac = "";
		}

		return mac.trim();
	}

	/**
	 * 得到Hp unix环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnHP(int _nIndex)
	{
		// Reads lanscan output in upper case and takes the text between the first "0X" that is not
		// at the start of a line and the next space, from the _nIndex-th matching line.
		String mac = "";
		try
		{
			String command = "/usr/sbin/lanscan";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = bufferedreader.readLine().toUpperCase();
			String nextLine = null;
			int nIndex = 0;
			while (line != null)
			{
				nextLine = bufferedreader.readLine();
				line = line.toUpperCase();

				int nPose = line.indexOf("0X");
				if (nPose > 0)
				{
					if (nIndex == _nIndex)
					{
						int nStart = nPose + 2;
						int nEnd = line.indexOf(" ", nStart);
						mac = line.substring(nStart, nEnd);
						break;
					}

					nIndex++;
				}
				line = nextLine;
			}

			bufferedreader.close();
			process.waitFor();
		}
		catch (Exception exception)
		{
			mac = "";
		}

		return mac.trim();
	}

	/**
	 * 得到Sunsoft Solaris环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnSolaris(int _nIndex)
	{
		// For each line containing "NEI0", takes the text after "INET " on the following line. A
		// result of 8 characters or fewer, or any exception (including reaching the end of output
		// while reading ahead), falls back to getMacOnSolaris2. Dots are then removed.
		String mac = "";
		try
		{
			String command = "/usr/sbin/ifconfig -a";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = bufferedreader.readLine().toUpperCase();

			String nextLine = null;
			int nIndex = 0;
			while (line != null)
			{
				nextLine = bufferedreader.readLine().toUpperCase();
				if (line.indexOf("NEI0") > 0)
				{
					int nStart = nextLine.indexOf("INET") + 5;
					if (nStart < 5)
						break;

					int nEnd = nextLine.indexOf(" ", nStart);
					if (nEnd <= nStart)
						break;

					if (nIndex == _nIndex)
					{

						mac = nextLine.substring(nStart, nEnd);
						break;
					}
					nIndex++;
				}

				line = nextLine;

			}

			bufferedreader.close();
			if (mac.length() <= 8)
			{
				// 按unix 00.02.b3.f3.80.ca获取物理地址
				return getMacOnSolaris2(_nIndex);
			}
			process.waitFor();
		}
		catch (Exception ex)
		{
			return getMacOnSolaris2(_nIndex);
		}

		return replaceStr(mac, ".", "", mac);
	}

	/**
	 * 得到Sunsoft Solaris环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnSolaris2(int _nIndex)
	{
		// Takes the token after "ETHER " on the _nIndex-th line that contains it. Because the line
		// is upper-cased, letters come out in upper case, for example "0:3:ba:1f:2c:9d" becomes
		// "03BA1F2C9D". That matters because the licence comparison is case-sensitive.
		String mac = "";
		try
		{
			String command = "/usr/sbin/ifconfig -a";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = bufferedreader.readLine().toUpperCase();

			int nIndex = 0;
			while (line != null)
			{
				line = line.toUpperCase();
				int etherIndex = line.indexOf("ETHER");
				if (etherIndex >= 0)
				{
					if (nIndex == _nIndex)
					{
						etherIndex += 6;
						int nEnd = line.indexOf(" ", etherIndex);
						if (nEnd <= 0)
							nEnd = line.length();
						mac = line.substring(etherIndex, nEnd).trim();
						break;
					}
					nIndex++;
				}
				line = bufferedreader.readLine();
			}

			bufferedreader.close();
			process.waitFor();

		}
		catch (Exception ex)
		{
			System.out.println("获取Sun Solaris操作系统的Mac地址失败！(getMacOnSolaris2)");
			ex.printStackTrace();
		}

		mac = replaceStr(mac, ".", "", mac);
		mac = replaceStr(mac, ":", "", mac);

		return mac;
	}

	/**
	 * 得到IBM AIX环境下的计算机MAC地址
	 * 
	 * @return
	 */
	private static String getMacOnAIX(int _nIndex)
	{
		// Queries adapter ent<index> directly and takes the text starting 28 characters after the
		// start of the "Network Address" label.
		String mac = "";
		try
		{
			String command = "lscfg -vp -l ent" + _nIndex;
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process
					.getInputStream()));
			String line = bufferedreader.readLine().trim();
			String nextLine = null;
			while (line != null)
			{
				nextLine = bufferedreader.readLine();
				if (line.indexOf("Network Address") > 0)
				{
					int i = line.indexOf("Network Address") + 28;
					mac = line.substring(i);
					break;
				}
				line = nextLine;
			}

			bufferedreader.close();
			process.waitFor();
		}
		catch (Exception exception)
		{
			mac = "";
		}

		return mac.trim();

	}

	/**
	 * Chooses a reader by the upper-cased os.name, and the first matching test wins. An unknown or
	 * empty OS name returns "", which gives an empty MAC list and a failed licence check.
	 */
	public static String getMyMac(int _nIndex)
	{
		String sOs = System.getProperty("os.name", "");
		if (sOs.trim().length() == 0)
		{
			sOs = (String) System.getProperties().get("os.name");
		}
		if (sOs.trim().length() == 0)
		{
			System.out.println("Can't obatain the os name at runtime!");
			System.out.println("So can't mark the machine.");
			return "";
		}

		sOs = sOs.toUpperCase();
		if (sOs.indexOf("WINDOWS") >= 0)
		{
			return getMacOnWindow(_nIndex);
		}

		if (sOs.indexOf("HP") >= 0)
		{
			return getMacOnHP(_nIndex);
		}

		if (sOs.indexOf("LINUX") >= 0)
		{
			return getMacOnLinux(_nIndex);
		}
		if ((sOs.indexOf("SOLARIS") >= 0) || (sOs.indexOf("SUNOS") >= 0))
		{
			return getMacOnSolaris(_nIndex);
		}

		if (sOs.indexOf("AIX") >= 0)
		{
			return getMacOnAIX(_nIndex);
		}

		return "";
	}

	/**
	 * Replaces every occurrence by recursing until be_rep_str no longer occurs, and return_str
	 * carries the final string back up. For example, "a.b.c" with "." and "" becomes "ab.c", then
	 * "abc", which is returned.
	 */
	public static String replaceStr(String source, String be_rep_str, String rep_str,
			String return_str)
	{
		String head = "";
		String body = "";
		String temp = "";
		if (source.indexOf(be_rep_str) < 0)
		{
			return source;
		}
		else
		{
			head = source.substring(0, source.indexOf(be_rep_str));
			body = source.substring(source.indexOf(be_rep_str) + be_rep_str.length());
			temp = rep_str + body;
			return_str = replaceStr(head + temp, be_rep_str, rep_str, return_str);
		}
		return return_str;
	}

}
