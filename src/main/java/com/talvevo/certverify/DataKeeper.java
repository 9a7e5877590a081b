/*
 * Keeps a single process-wide cache of CA certificates, their CRLs and role matchers, stored as a
 * serialized map under java.home and refreshed from LDAP directories on timers. The six-argument
 * getInstance builds it once: it sets the PKI and PMI directory lists and LDAPReader timeouts,
 * builds the first role matcher, and loads the cache file or rebuilds it from the root certificate
 * file plus sub-CA certificates and CRLs fetched over LDAP. It then schedules deployAutoTask,
 * whose daily task re-ranks the directories, rebuilds role matchers, can pick up new sub-CAs, and
 * schedules a download for each CA near its CRL's next update time. cacheDataMap (DN to
 * DataObject) is the persisted state, certMap and crlMap are views derived from it, and
 * crlGetTimes limits how often updateCacheFile writes the map out.
 */
package com.talvevo.certverify;

import com.talvevo.attr.JMConfig;
import com.talvevo.util.LDAPReader;
import com.talvevo.util.PKIKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.app.rolerules.GARoleMatcher;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataKeeper {

	
	/**
	 * Shared logger set up by the static block below; setDebug switches its level between DEBUG
	 * and INFO.
	 */
	private static Logger autoTaskLogger = null;
	/**
	 * Persisted state: certificate subject DN to DataObject, which holds the certificate and, once
	 * downloaded, its CRL. updateCacheFile serializes exactly this map and loadCacheFile merges it
	 * back.
	 */
	private final Map cacheDataMap = new Hashtable();
	/**
	 * CA DN to the DataObject's CRL reference list, filled only when that list is non-null;
	 * dayAutoTask uses containsKey here to decide whether a CA already has a CRL.
	 */
	private final Map crlMap = new Hashtable();
	/**
	 * CA DN to certificate, including the root certificate from rootCAFile; getAllCRL and
	 * dayAutoTask walk its keys.
	 */
	private final Map certMap = new Hashtable();
	/**
	 * Role matchers keyed by appCode + "@" + localCode, e.g. "A1" and "L2" give "A1@L2"; the
	 * static buildRoleMatcher splits keys on "@" to rebuild each one.
	 */
	private final Map roleMatcherCache = new Hashtable();
	/**
	 * Epoch milliseconds of the last role matcher rebuild, used for the five-minute limit and by
	 * getLastUpdateTime.
	 */
	private static long lastUpdateTime = 0;
	/**
	 * Serialized cache location; updateCacheFile writes this name plus ".tmp" first.
	 */
	private final String cacheFile = System.getProperty("java.home") + File.separator + "cacheFileEx";
	/**
	 * Root certificate file, read by loadRootCA and again by getChildCA for signature checks.
	 */
	private final String rootCAFile = System.getProperty("java.home") + File.separator + "CA.cer";
	/**
	 * Any certMap key containing this text is treated as the root and gets no CRL download;
	 * getInstance replaces it with the RootCACN setting before loading the cache.
	 */
	private String rootCACN = "RootCA";
	private static DataKeeper instance = null;
	/**
	 * Elements are String[] pairs, [0] host and [1] port, as adjustLdapList reads them and
	 * configLDAPList adds them.
	 */
	private List pkiLDAPList = null;
	private List pmiLDAPList = null;
	/**
	 * Shared pattern used both to format log times and to parse getCrlUpdNextTime in dayAutoTask.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Successful getOneCRL downloads since dayAutoTask last reset it to 0; updateCacheFile writes
	 * only when this is a multiple of 7 or equals crlMap.size().
	 */
	private int crlGetTimes = 0;
	
	static {
		
		autoTaskLogger = Logger.getLogger("autoTaskLogger");
		// No appenders on this logger means log4j has not been set up for it yet, so JMConfig
		// configures it and the logger is fetched again.
		if (!autoTaskLogger.getAllAppenders().hasMoreElements()) {
			JMConfig.configLog4J();
			autoTaskLogger = Logger.getLogger("autoTaskLogger");
		}
	}
	private void setPkiLdapList(String ipList, String portList) {
		

		this.pkiLDAPList = LDAPReader.buildLDAPList(ipList, portList);
		
	}
	
	private void setPmiLdapList(String ipList, String portList) {

		
		this.pmiLDAPList = LDAPReader.buildLDAPList(ipList, portList);

	}
	
	// Reorders both LDAP lists by connection speed (fastest first)
	private void adjustLdapList(){

		
		// Both lists are replaced by the ranked lists LDAPReader returns, so later readers of the
		// fields see the new order.
		this.pkiLDAPList = LDAPReader.getOptLDAPList(this.pkiLDAPList);
		this.pmiLDAPList = LDAPReader.getOptLDAPList(this.pmiLDAPList);
		
		// The ranked order is logged only for lists with more than one entry.
		int len = this.pkiLDAPList.size();
		String[] tmpA = null;
		if(len > 1) {
			
			autoTaskLogger.debug("PKI目录顺序(按建立连接速度由快到慢)：");
			for(int i = 0; i < this.pkiLDAPList.size(); i++) {
				
				tmpA = (String[])this.pkiLDAPList.get(i);
				autoTaskLogger.debug(tmpA[0] + ":" + tmpA[1]);
			}
		}
		
		len = this.pmiLDAPList.size();
		if(len > 1) {
			
			autoTaskLogger.debug("PMI目录顺序(按建立连接速度由快到慢)：");
			for(int i = 0; i < this.pmiLDAPList.size(); i++) {
				
				tmpA = (String[])this.pmiLDAPList.get(i);
				autoTaskLogger.debug(tmpA[0] + ":" + tmpA[1]);
			}
		}
	}

	
	private void deployAutoTask() {
		
		autoTaskLogger.debug("正在部署日定时任务...");
		String downLoadCRLTime = JMConfig.getInstance().getParam("downLoadCRLTime", "12:01");
		String downLoadCRLInterval = JMConfig.getInstance().getParam("downLoadCRLInterval", "24");
		
		// A value that does not split into exactly two parts on ":" falls back to 12:01; each half
		// is then parsed on its own, so a bad hour resets only the hour to 12 and a bad minute
		// only the minute to 1.
		String[] tmpA = LDAPReader.strSplit(downLoadCRLTime, ":");
		if(tmpA == null || tmpA.length != 2) {
			
			tmpA = new String[]{"12", "01"};
		}
		
		int sHour = 12;
		int sMin = 1;
		
		try {
			
			sHour = Integer.parseInt(tmpA[0].trim());
			
		}catch(Exception e) {
			
			sHour = 12;
		}
		
		try {
			
			sMin = Integer.parseInt(tmpA[1].trim());
			
		}catch(Exception e) {
			
			sMin = 1;
		}
		
		
		int interval = 24;
		try {
			
			interval = Integer.parseInt(downLoadCRLInterval.trim());
			
		}catch(Exception e) {
			
			interval = 24;
		}
		
		// Intervals outside 4 to 240 hours are reset to 24, e.g. "2" becomes 24 while "48" stays
		// 48.
		if(interval < 4 || interval > 240) {
			
			interval = 24;
		}
		
		// Even the largest allowed value, 240 * 3600000 = 864,000,000, fits in an int before it is
		// widened to long.
		long downLoadInterval = interval * 3600000;

		Calendar calendar = Calendar.getInstance();
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// Only the hour and minute are changed; seconds and milliseconds keep the current time's
		// values.
		calendar.set(Calendar.HOUR_OF_DAY, sHour);
		calendar.set(Calendar.MINUTE, sMin);
		
		// Only hours are compared: at 12:30 with a 12:01 start, 12 <= 12 takes this branch with a
		// first time already past, and Timer then runs the first execution at once.
		if(nowHour <= sHour) {
			
			autoTaskLogger.info("定时任务将被部署在：" + sdf.format(calendar.getTime()));
			
			// Each branch starts its own Timer, whose thread is not a daemon and is never
			// cancelled here.
			new Timer().scheduleAtFixedRate(new TimerTask(){
						
				public void run(){	
							
					dayAutoTask();
					
				}
						
			}, calendar.getTime(), downLoadInterval);
			
		}else {
			
			// Start time already passed today: run once shortly, then schedule from tomorrow
			autoTaskLogger.info("程序加载时，已经过了指定的部署时间，5秒钟后执行日定时任务一次先！");
			
			new Timer().schedule(new TimerTask(){
						
				public void run(){	
							
					dayAutoTask();
					
				}
						
			}, 5000);
			
			
			// E.g. loaded at 15:00 with a 12:01 start: one run at about 15:00:05, then fixed-rate
			// runs from 12:01 tomorrow every interval hours.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			autoTaskLogger.info("然后，下次定时任务被部署在(明天)：" + sdf.format(calendar.getTime()));
			
			new Timer().scheduleAtFixedRate(new TimerTask(){
						
				public void run(){	
							
					dayAutoTask();
					
				}
						
			}, calendar.getTime(), downLoadInterval);
			
		} 
			
		autoTaskLogger.debug("日定时任务部署完毕，将于每日[" + sHour + "时" + sMin + "分]每隔" + interval + "小时执行一次");
		
	}
	

	/**
	 * Only the six-argument getInstance creates the object.
	 */
	private DataKeeper() {
	}
	
	/**
	 * A missing file, any read or deserialization error, a non-Map object or a map too small all
	 * end in buildNewCacheFile.
	 */
	private synchronized void loadCacheFile() {

		

		autoTaskLogger.debug("正在载入缓存文件[" + this.cacheFile + "]...");
		File dtoFileObj = new File(this.cacheFile);

		Object sObj = null;
		if (dtoFileObj.exists()) {

			autoTaskLogger.debug("缓存文件上次更新时间[" + sdf.format(new Date(dtoFileObj.lastModified()))
					+ "]大小[" + dtoFileObj.length() + "]字节");
			

			ObjectInputStream ois = null;
			// try-with-resources closes the file stream; the object stream is closed separately in
			// finally.
			try (FileInputStream fis = new FileInputStream(dtoFileObj)) {

				ois = new ObjectInputStream(fis);
				sObj = ois.readObject();
			} catch (Exception ex) {

				autoTaskLogger.warn("!!!载入缓存文件[" + this.cacheFile + "]出错:" + ex.toString());

				sObj = null;
			} finally {
				if (ois != null)
					try {
						ois.close();
					} catch (IOException e) {
					}
			}
		} else {
			autoTaskLogger.warn("缓存文件[" + this.cacheFile + "]未部署或已被删除！");
		}

		if ((sObj != null) && ((sObj instanceof Map))) {

			Map tmpCacheData = (Map) sObj;
			// The same size-one threshold as updateCacheFile, so a map holding only the root
			// certificate entry is neither saved nor accepted on load.
			if ((tmpCacheData != null) && (tmpCacheData.size() > 1)) {

				// Merges the saved map into the live one and derives certMap and crlMap from it;
				// no CRL is downloaded on this path, so dayAutoTask refreshes them later.
				this.cacheDataMap.putAll(tmpCacheData);
				fillCrl_ChildCA_Map();
				autoTaskLogger.debug("缓存数据已被成功地从缓存文件载入内存!");
				return;
			}
			autoTaskLogger.warn("发现缓存文件内容为空！");
		}

		autoTaskLogger.warn("缓存文件[" + this.cacheFile + "]载入失败，重新构建之(需要下载所有的二级根证及其CRL)...");
		
		buildNewCacheFile();
	}

	private synchronized void updateCacheFile() {

		// Maps of one entry or fewer are never written.
		if (this.cacheDataMap.size() <= 1) {
			autoTaskLogger.warn("发现缓存对象内容为空，不予以保存！");
			return;
		}

		// Only persist every 7th CRL download, or once all CRLs of the day have been fetched
		if ((this.crlGetTimes % 7 != 0) && (this.crlGetTimes != this.crlMap.size())) 
		{
			// E.g. with 10 CAs in crlMap, counts 1 to 6 skip, 7 writes, 8 and 9 skip and 10
			// writes; a count of 0, as during the first build, always writes.
			autoTaskLogger.debug("当日crlGetTimes=[" + this.crlGetTimes + "]，不用更新缓存文件，跳过！");
			return;
		}

		// The map is written to a temporary file first and only renamed over the cache file after
		// the write succeeds.
		String tmpCacheFileName = this.cacheFile + ".tmp";
		autoTaskLogger.debug("当日crlGetTimes=[" + this.crlGetTimes + "]，保存临时缓存文件["
				+ tmpCacheFileName + "]...");

		long startTime = System.currentTimeMillis();

		File tmpCacheFile = new File(tmpCacheFileName);

		ObjectOutputStream oos = null;
		try {

			oos = new ObjectOutputStream(new FileOutputStream(tmpCacheFile));

			oos.writeObject(this.cacheDataMap);
			oos.close();

		} catch (IOException ex2) {
			
			autoTaskLogger.error("保存缓存文件[" + tmpCacheFileName + "]时出错:", ex2);
			// the cache file in place is kept
			return;
		}  finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		

		autoTaskLogger.info("缓存文件[" + tmpCacheFileName + "]保存成功，耗时["
				+ (System.currentTimeMillis() - startTime) / 1000.0D + "]秒，文件大小["
				+ tmpCacheFile.length() + "]字节，更新时间["
				+ sdf.format(new Date(tmpCacheFile.lastModified())) + "]");

		autoTaskLogger.debug("crlGetTimes=[" + this.crlGetTimes + "],保存当日缓存文件...");

		// Replace the cache file with the freshly written temporary file
		File dayCacheFile = new File(this.cacheFile);
		// The old file is deleted before renaming because File.renameTo is not guaranteed to
		// replace an existing target; the outcome is only logged.
		if (dayCacheFile.exists()) {

			dayCacheFile.delete();
		}

		boolean res = tmpCacheFile.renameTo(new File(this.cacheFile));

		autoTaskLogger.debug("当日缓存文件[" + this.cacheFile + "]保存" + (res ? "成功" : "失败") + "!");
	}

	/**
	 * Returns the field itself; adjustLdapList and setParameters replace the list rather than
	 * change it.
	 */
	public List getPkiLdapList() {
		
		return pkiLDAPList;
	}
	
	public List getPmiLdapList() {
		
		return pmiLDAPList;
	}

	public static void setDebug(boolean debug) {

		autoTaskLogger.setLevel(debug ? Level.DEBUG : Level.INFO);
	}

	public static String getLastUpdateTime() {
		return sdf.format(new Date(lastUpdateTime));
	}

	/**
	 * Returns the live map, which timer threads keep updating.
	 */
	public Map getCRLMap() {
		return this.crlMap;
	}

	public Map getCertMap() {
		return this.certMap;
	}

	/**
	 * Returns null when no matcher exists for the pair, because its build failed or it was never
	 * requested.
	 */
	public RoleMatcher getRoleMatcher(String appCode, String localCode) {
		return (RoleMatcher) this.roleMatcherCache.get(appCode + "@" + localCode);
	}

	public static void buildRoleMatcher()
	{
		// Needs the singleton and at least one PMI directory; with an empty matcher cache the
		// five-minute check is skipped, but the loop then has nothing to rebuild.
		if ((instance == null)||(instance.pmiLDAPList == null)||(instance.pmiLDAPList.isEmpty())) {
			autoTaskLogger.warn("数据缓存对象未构建或PMI之LDAP参数为空，不能构建角色匹配实例");
			return;
		}
		// Rebuilds are limited to one every 5 minutes
		if ((!instance.roleMatcherCache.isEmpty())
				&& (System.currentTimeMillis() - lastUpdateTime <= 300000)) {

			autoTaskLogger
					.warn("系统限制：角色匹配实例构建操作最短时间间隔为5分钟，本次请求被拒绝！");
			return;
		}

		autoTaskLogger.debug("正在构建角色匹配实例缓存数据...");
		// Walks a copy of the keys, so a pair that getInstance adds meanwhile does not break the
		// loop; that pair has just been built and is left as it is.
		List set = new ArrayList(instance.roleMatcherCache.keySet());
		// A key whose rebuild fails keeps its previous matcher, because put runs only for a
		// non-null result.
		Iterator iter = set.iterator();
		String key = "";

		String[] appInfo = null;

		while (iter.hasNext()) {
			
			key = iter.next().toString();
			autoTaskLogger.debug("正在自动构建[" + key + "]之权限匹配缓存对象...");
			appInfo = LDAPReader.strSplit(key, "@");
			RoleMatcher tmpRoleMatcher = instance.buildRoleMatcher(
					appInfo[0], appInfo[1]);

			if (tmpRoleMatcher != null) {
				
				instance.roleMatcherCache.put(key, tmpRoleMatcher);
				autoTaskLogger.debug("[" + key + "]之权限匹配缓存对象构建成功!");
			} else {
				autoTaskLogger.warn("[" + key + "]'s roleMatcher build failed.");
			}
		}

		
		// Stamped even if every rebuild failed, so the next attempt still waits five minutes.
		lastUpdateTime = System.currentTimeMillis();
		autoTaskLogger.debug("角色匹配实例缓存数据构建任务执行完毕!");
	}

	/**
	 * Tries each PMI directory in order until getGARoleAC returns a non-null list, then
	 * concatenates the first role name of every attribute certificate, with no separator, into the
	 * string GARoleMatcher is built from. Returns null when no directory answers, parsing fails or
	 * the matcher cannot be built.
	 */
	private RoleMatcher buildRoleMatcher(String appCode, String localCode) {

		autoTaskLogger.debug("Try to build[" + appCode + "@" + localCode + "]'s RoleMatcher");

		long start = System.currentTimeMillis();

		LDAPReader ldapReader = new LDAPReader();
		List acList = null;
		
		int len = this.pmiLDAPList.size();
		for (int i = 0; i < len; i++) {

			ldapReader.setLDAPEnv(this.pmiLDAPList.get(i));
			
			// Open the directory in a separate thread so the attempt can be bounded by the search timeout
			ExecutorService executor = Executors.newSingleThreadExecutor();    
			FutureTask future =    
			        new FutureTask(new Callable<String>() {
			    public String call() 
			    {  
						ldapReader.open();

						return "";
			    }   
			});    
			executor.execute(future);    
			try     
			{      
			    // The search timeout is kept in seconds (configured default 600), hence the factor
			    // 1000; on timeout, failure or interrupt the open task is cancelled with
			    // interruption, and the search below still runs on this reader.
			    future.get(LDAPReader.getSearchTimeOut()*1000, TimeUnit.MILLISECONDS);   
			}  
			catch (InterruptedException e) {    
			    future.cancel(true);    
			}   
			catch (ExecutionException e) {    
			    future.cancel(true);   
			}   
			catch (TimeoutException e) {  
				autoTaskLogger.error("buildRoleMatcher过程中打开目录超时,超时时间为"
						+ LDAPReader.getSearchTimeOut() + "秒钟");
			    future.cancel(true);    
			}    
			finally    
			{    
			    // A new single-thread executor is made per directory and shut down here, which
			    // lets its thread end once the task finishes.
			    executor.shutdown();    
			}  
			
			// The entry name joins the two codes directly, e.g. "A1", "L2" and the default base
			// "c=cn" give "CN=A1L2,c=cn".
			acList = ldapReader.getGARoleAC("CN=" + appCode + localCode + ","
					+ JMConfig.getInstance().getParam("BaseDN", "c=cn"));
			ldapReader.close();

			if (acList != null)
				break;
		}
		
		if (acList == null) {

			return null;
		}

		StringBuffer buf = new StringBuffer();
		try {

			int len1 = acList.size();
			for (int i = 0; i < len1; i++) {

				AttributeCertificate acparser = CertificateFactory
						.generateAttributeCertificate((byte[]) acList.get(i),
								"der");

				// Only the first role of each certificate is used; an empty role array or a parse
				// error leads to null through the catch below.
				X509Role role = acparser.getRoles()[0];
				buf.append(role.getRoleName());
			}
		} catch (Exception e) {
			autoTaskLogger.error("解析属性证书时出错：" + e);
			return null;
		}

		RoleMatcher matcher = null;
		try {

			matcher = new GARoleMatcher(buf.toString());
		} catch (Exception e) {

			autoTaskLogger.warn("构建公安角色匹配实例出错：" + e.toString());
		}

		autoTaskLogger.debug("[" + appCode + "@" + localCode + "]'s RoleMatcher build ok,use["
				+ (System.currentTimeMillis() - start) / 1000L + "]seconds");

		return matcher;
	}

	/**
	 * Does nothing until the six-argument getInstance has created the singleton; both lists are
	 * replaced without re-ranking, then a matcher for the pair is added if missing.
	 */
	public void setParameters(String pkiIp, String pkiPort, String pmiIp,
			String pmiPort, String appCode, String localCode) {

		if (instance != null) {

			instance.pkiLDAPList = LDAPReader.buildLDAPList(pkiIp, pkiPort);
			instance.pmiLDAPList = LDAPReader.buildLDAPList(pmiIp, pmiPort);
			
			appendRoleMatcher(appCode, localCode);
		}
	}

	/**
	 * Returns null until the six-argument overload has run.
	 */
	public static synchronized DataKeeper getInstance() {

		return instance;
	}
	
	/**
	 * The class lock makes the set-up below run once; later calls only add a matcher for a new
	 * pair.
	 */
	public static synchronized DataKeeper getInstance(String pkiIp, String pkiPort, String pmiIp,
			String pmiPort, String appCode, String localCode) {

		if (instance == null) {

			autoTaskLogger.info("正在构建数据缓存对象...");
			long start = System.currentTimeMillis();

			instance = new DataKeeper();
			autoTaskLogger.debug("===应用加载后，中间件首次被调用，将进行一些初始化工作...===");
			
			autoTaskLogger.debug("PKI Config info[" + pkiIp + "@" + pkiPort + "]");
			autoTaskLogger.debug("PMI Config info[" + pmiIp + "@" + pmiPort + "]");
			autoTaskLogger.debug("default appCode=[" + appCode + "]");
			autoTaskLogger.debug("default localCode=[" + localCode + "]");

			instance.setPkiLdapList(pkiIp, pkiPort);
			instance.setPmiLdapList(pmiIp, pmiPort);
			// Timeouts are set on LDAPReader before adjustLdapList, appendRoleMatcher or
			// loadCacheFile contact any directory.
			LDAPReader.setSearchTimeOut(JMConfig.getInstance().getParam("searchTimeOut", "600"));
			LDAPReader.setTimeOutParam(
					JMConfig.getInstance().getParam("connTimeOut", "30"),
					JMConfig.getInstance().getParam("readTimeOut", "180"),
					JMConfig.getInstance().getParam("retryTimes", "3"));
			instance.adjustLdapList();

			// Needs pmiLDAPList, so it comes after the lists are set.
			instance.appendRoleMatcher(appCode, localCode);
			autoTaskLogger.debug("RoleMatcher构造完毕");
		
			lastUpdateTime = System.currentTimeMillis();
			// Must be set before loadCacheFile, because the CRL download that a rebuild starts
			// skips DNs containing this text.
			instance.rootCACN = JMConfig.getInstance().getParam("RootCACN", "RootCA");
			instance.loadCacheFile();
			
			String autoTaskDelay = JMConfig.getInstance().getParam("autoTaskDelay", "5");
			int tmpInt = 0;
			int delayTime = 300000;
			
			try {

				tmpInt = Integer.parseInt(autoTaskDelay);
				// Delay is in minutes: "10" gives 600000 ms, while "1", "0" or "90" become 5
				// minutes, and a non-number gives 300000 ms.
				if ((tmpInt <= 1) || (tmpInt > 60)) {
					tmpInt = 5;
				}

				delayTime = tmpInt * 60000;

			} catch (Exception e) {
				delayTime = 300000;
			}
			
			// deployAutoTask runs once on this Timer after the delay; that Timer's thread is not
			// cancelled.
			new Timer().schedule(new TimerTask() {

				public void run() {

					instance.deployAutoTask();

				}

			}, delayTime);

			autoTaskLogger.info("数据缓存对象构建完毕，耗时[" + (System.currentTimeMillis() - start) + "]毫秒");

			autoTaskLogger.debug("定时任务部署在[" + delayTime / 60000 + "]分钟后执行！");
		}else{
			
			instance.appendRoleMatcher(appCode, localCode);
		}

		return instance;
	}

	/**
	 * Builds only when the key is absent; a failed build adds no key, so the next call for that
	 * pair tries again, while the static rebuild never sees it.
	 */
	private void appendRoleMatcher(String appCode, String localCode) {
		
		String roleMatcherKey = appCode + "@" + localCode;
		if (!this.roleMatcherCache.containsKey(roleMatcherKey)) {
			
			RoleMatcher tmpRoleMatcher = buildRoleMatcher(appCode, localCode);
			
			if (tmpRoleMatcher != null) {
				
				this.roleMatcherCache.put(roleMatcherKey, tmpRoleMatcher);
			}else{
				
				autoTaskLogger.warn("[" + appCode + "@" + localCode
						+ "]'s roleMatcher build failed.");
			}
			
			autoTaskLogger.debug("append app[" + roleMatcherKey + "]");
		}
	}


	/**
	 * The root and sub-CA certificates are cached on the calling thread, but CRLs are fetched on a
	 * new thread, so the caller returns before any CRL is present; updateCacheFile there waits for
	 * the object lock.
	 */
	private void buildNewCacheFile() {

		

		autoTaskLogger.debug("正在执行构建新的缓存数据任务...");

		loadRootCA();
		Map tmpCAList = getChildCA();
		putChildCAInCache(tmpCAList);
		
		// CRL download and persisting run in the background
		new Thread() {

			public void run() {

				getAllCRL();
				updateCacheFile();

			}
		}.start();

		autoTaskLogger.debug("新的缓存数据构建任务执行完毕!");
	}

	private void loadRootCA() {

		X509Certificate rootCert = PKIKit.getX509Cert(this.rootCAFile);

		if (rootCert != null) {

			// Keyed by getSubjectDN().getName(), the same form fillCrl_ChildCA_Map uses, so keys
			// match after a reload.
			String certDN = rootCert.getSubjectDN().getName();

			DataObject dataObj = new DataObject();
			dataObj.setCert(rootCert);

			this.cacheDataMap.put(certDN, dataObj);

			this.certMap.put(certDN, rootCert);
		} else {

			autoTaskLogger.error("系统根证未能被载入到缓存，请检查根证文件!!!");
		}
		autoTaskLogger.debug("系统根证被正确的载入到缓存");
	}

	/**
	 * Fallback that reads PKIIP and PKIPort from configuration; only a comma in the IP value
	 * triggers splitting, and the lists are paired by index, so "a,b,c" with "389,389" gives two
	 * entries.
	 */
	private void configLDAPList() {

		if (this.pkiLDAPList == null) {
			this.pkiLDAPList = new Vector();
		}
		
		String pkiIP = JMConfig.getInstance().findByName("PKIIP");
		String pkiPort = JMConfig.getInstance().findByName("PKIPort");

		if (pkiIP.indexOf(',') != -1) {

			String[] ipA = LDAPReader.strSplit(pkiIP, ",");
			String[] portA = LDAPReader.strSplit(pkiPort, ",");

			for (int i = 0; i < Math.min(ipA.length, portA.length); i++) {
				
				this.pkiLDAPList.add(new String[]{ ipA[i], portA[i]});
			}

		}else{
			
			String[] tmpA = {pkiIP, pkiPort};
			this.pkiLDAPList.add(tmpA);
		}

		autoTaskLogger.debug("从配置文件获取LDAP配置参数成功");
	}

	/**
	 * Queries the directory named by defaultPKILDAP ("host:port") under the fixed base "c=cn" and
	 * keeps only certificates whose signature checks against the root certificate. Never returns
	 * null; on failure the map is empty.
	 */
	private Map getChildCA() {

		autoTaskLogger.debug("正在从LDAP获取子CA根证信息...");
		long startTime = System.currentTimeMillis();

		// Fills pkiLDAPList from configuration so later CRL downloads have directories to use.
		if ((this.pkiLDAPList == null) || (this.pkiLDAPList.isEmpty())) {
			autoTaskLogger.error("未注入正确的LDAP列表信息");
			configLDAPList();
		}
		boolean successful = false;
		
		Map newChildCAMap = new Hashtable();

		LDAPReader ldapReader = new LDAPReader();
		String defaultPKILdap = JMConfig.getInstance().getParam("defaultPKILDAP", "10.1.1.104:389");
		autoTaskLogger.debug("查询二级根证使用的LDAP信息[" + defaultPKILdap + "]");

		String baseDN = "c=cn";

		autoTaskLogger.debug("使用的baseDN为" + baseDN);
		
		String [] ipPort = LDAPReader.strSplit(defaultPKILdap, ":");

		ldapReader.setLDAPEnv(ipPort[0], ipPort[1]);
		ldapReader.open();

		Map tmpMap = ldapReader.getChildCAList(baseDN);
		if ((tmpMap != null) && (!tmpMap.isEmpty())) {
			

			X509Certificate rootCert = PKIKit.getX509Cert(this.rootCAFile);

			// Keep only sub-CA certificates signed by the root certificate
			Iterator iterator = tmpMap.entrySet().iterator();
			Map.Entry mapEntry = null;
			X509Certificate tmpCert = null;
			while (iterator.hasNext()) {
				
				mapEntry = (Map.Entry) iterator.next();
				autoTaskLogger.debug("正在校验[" + mapEntry.getKey() + "]...");

				tmpCert = (X509Certificate) mapEntry.getValue();
				if (Verifier.signCheck(tmpCert, rootCert)) {
					newChildCAMap.put(mapEntry.getKey().toString(), tmpCert);
				} else {
					autoTaskLogger.error("found error rootCA!");
				}
			}

			// Marked successful whenever the directory returned entries, even if every one failed
			// the signature check.
			successful = true;

		}

		ldapReader.close();

		autoTaskLogger.debug("从LDAP获取子CA根证信息" + (successful ? "成功" : "失败") + "！耗时["
				+ (System.currentTimeMillis() - startTime) / 1000.0D + "]秒");
		
		return newChildCAMap;
	}

	/**
	 * A fresh DataObject is made for every certMap key, root included, replacing the root's entry
	 * from loadRootCA with one holding the same certificate.
	 */
	private void putChildCAInCache(Map caInfo) {
		autoTaskLogger.debug("正在将子CA根证信息加入缓存..");

		this.certMap.putAll(caInfo);

		if (this.certMap.isEmpty()) {
			autoTaskLogger.warn("未获得正确的二级根CA列表");
			return;
		}

		Set set = this.certMap.keySet();
		Iterator iter = set.iterator();

		DataObject dataObj = null;
		X509Certificate tmpCert = null;

		while (iter.hasNext()) {

			String rootCertDN = (String) iter.next();

			dataObj = new DataObject();

			tmpCert = (X509Certificate) this.certMap.get(rootCertDN);
			dataObj.setCert(tmpCert);

			this.cacheDataMap.put(rootCertDN, dataObj);
		}

		autoTaskLogger.debug("将子CA根证信息加入缓存成功！");
	}

	private void getAllCRL() {
		
		autoTaskLogger.debug("正在获取所有子CA之CRL...");
		long startTime = System.currentTimeMillis();

		Set set = this.certMap.keySet();
		// Works on a snapshot array of the DNs, so certMap changes made meanwhile do not affect
		// this run.
		String[] certDNList = (String[]) set.toArray(new String[set.size()]);

		byte[] crlCode = null;
		List failed = new Vector();
		

		LDAPReader ldapReader = new LDAPReader();
		int j = 0, k = certDNList.length;
		String cACertDN = null;
		
		int len = this.pkiLDAPList.size();
		for (int i = 0; i < len; i++) {


			ldapReader.setLDAPEnv(this.pkiLDAPList.get(i));
			ldapReader.open();
			for (; j < k; j++) {
				
				cACertDN = certDNList[j];
				// The root CA has no CRL to download
				if (cACertDN.indexOf(this.rootCACN) != -1) 
				{
					continue;
				}
				
				crlCode = ldapReader.getCRLCode(cACertDN);
				if (crlCode != null) {
				
					X509CRL tmpCRL = PKIKit.getX509CRL(crlCode);
					if(tmpCRL != null) {
						
						// Relies on putChildCAInCache having made a DataObject for every certMap
						// key.
						DataObject dataObj = (DataObject) this.cacheDataMap.get(cACertDN);
						
						dataObj.setCrl(tmpCRL, crlCode.length);
						this.cacheDataMap.put(cACertDN, dataObj);
						
						if (dataObj.getCrlRefList() != null) {

							this.crlMap.put(cACertDN, dataObj.getCrlRefList());
						}
					}else{
						
						autoTaskLogger.warn("!!!下载[" + cACertDN + "]之CRL时出现错误数据！");
						failed.add(cACertDN);
					}
					
				}else{
					
					autoTaskLogger.warn("!!!下载[" + cACertDN + "]之CRL失败！");
					failed.add(cACertDN);
				}

			}

			ldapReader.close();
			if (j == k) {
				break;
			}
		}

		// DNs with no data or unparsable data are retried once against the default directory.
		if (failed.size() > 0) {

			retryGetCRL(failed);
		}

		autoTaskLogger.debug("获取所有子CA之CRL完成，耗时["
				+ (System.currentTimeMillis() - startTime) / 1000.0D + "]秒");
	}
	
	// Retries the failed CRL downloads against the default PKI LDAP
	private void retryGetCRL(List dnList) {
		
		autoTaskLogger.info("发现未能正常下载到的CRL,跳转到默认LDAP重试,共有[" + dnList.size() + "]项CRL需要重试");

		
		if ((dnList == null) || (dnList.isEmpty())) {

			return;
		}

		LDAPReader ldapReader = new LDAPReader();

		String defaultPKILdap = JMConfig.getInstance().getParam("defaultPKILDAP", "10.1.1.104:389");
		autoTaskLogger.debug("重新下载构建缓存时未下载到的CRL，使用的LDAP信息[" + defaultPKILdap + "]");

		String baseDN = JMConfig.getInstance().getParam("baseDN", "c=cn");

		autoTaskLogger.debug("使用的baseDN为" + baseDN);

		String [] ipPort = LDAPReader.strSplit(defaultPKILdap, ":");
		ldapReader.setLDAPEnv(ipPort[0], ipPort[1]);
		ldapReader.open();
		String cACertDN = null;
		// Each DN is tried once; a second failure is only logged and the CA has no CRL until
		// dayAutoTask fetches it.
		for (int i = 0; i < dnList.size(); i++) {

			cACertDN = dnList.get(i).toString();
			autoTaskLogger.debug("正在下载[" + cACertDN + "]之CRL");

			byte[] crlCode = ldapReader.getCRLCode(cACertDN);
			if(crlCode != null) {
				
				X509CRL crl = PKIKit.getX509CRL(crlCode);
				if(crl != null) {
					
					DataObject dataObj = (DataObject) this.cacheDataMap.get(cACertDN);
					
					dataObj.setCrl(crl, crlCode.length);
					this.cacheDataMap.put(cACertDN, dataObj);
					
					if (dataObj.getCrlRefList() != null) {

						this.crlMap.put(cACertDN, dataObj.getCrlRefList());
					}
				}else{
					
					autoTaskLogger.warn("重新下载CRL时下载到错误的数据!");
				}
				
			}else{
				
				autoTaskLogger.warn("重新下载CRL时下载失败!");
			}
		}
		
		ldapReader.close();
		// crlGetTimes is not increased here, so during the first build it is still 0 and the write
		// goes through.
		updateCacheFile();
		
		autoTaskLogger.info("访问默认LDAP重试下载完毕！");
	}

	// Tries each PKI LDAP in turn until one returns a valid CRL
	private synchronized void getOneCRL(String cACertDN) {
		autoTaskLogger.debug("正在下载[" + cACertDN + "]之CRL...");

		long startTime = System.currentTimeMillis();

		boolean successful = false;

		LDAPReader ldapReader = new LDAPReader();
		
		int len = this.pkiLDAPList.size();
		for (int i = 0; i < len; i++) 
		{

			// Each directory is opened, queried and closed before the data is parsed; invalid data
			// moves on to the next directory.
			ldapReader.setLDAPEnv(this.pkiLDAPList.get(i));
			ldapReader.open();

			byte[] crlCode = ldapReader.getCRLCode(cACertDN);

			ldapReader.close();
			if (crlCode != null) 
			{
				X509CRL crl = PKIKit.getX509CRL(crlCode);
				
				if(crl != null) {
					
					autoTaskLogger.debug("下载到CRL对象本次更新时间[" + sdf.format(crl.getThisUpdate())
							+ "],下次更新时间[" + sdf.format(crl.getNextUpdate()) + "],数据长度["
							+ crlCode.length + "]字节.");

					autoTaskLogger.debug("更新CRL对象至缓存对象...");

					DataObject dataObj = (DataObject) this.cacheDataMap.get(cACertDN);
					
					dataObj.setCrl(crl, crlCode.length);
					this.cacheDataMap.put(cACertDN, dataObj);

					if (dataObj.getCrlRefList() != null) 
					{
						this.crlMap.put(cACertDN, dataObj.getCrlRefList());
					}


					autoTaskLogger.debug("缓存对象数据更新成功！");

					successful = true;
					// Counted only on success; this count decides whether updateCacheFile below
					// writes.
					this.crlGetTimes += 1;

					break;
				}else{
					
					autoTaskLogger.warn("下载[" + cACertDN + "]之CRL时，下载到错误的数据，引起LDAP访问跳转！");
				}
				

			}
			else
			{
				autoTaskLogger.warn("下载[" + cACertDN + "]之CRL时，发生LDAP跳转!");
			}

		}

		autoTaskLogger.debug("[" + cACertDN + "]之CRL下载" + (successful ? "成功" : "失败") + "！耗时：["
				+ (System.currentTimeMillis() - startTime) / 1000.0D + "]秒");

		if (successful) {

			updateCacheFile();
		}
	}

	/**
	 * Runs on timer threads: resets the write counter, re-ranks directories, rebuilds matchers,
	 * can add new sub-CAs, then fetches or schedules each CA's CRL.
	 */
	private void dayAutoTask() {

		autoTaskLogger.debug("开始执行需要每日定时运行的任务...");

		this.crlGetTimes = 0;
		
		this.adjustLdapList();
		
		buildRoleMatcher();

		if ("1".equals(JMConfig.getInstance().getParam("getRootCAEveryDay",
				"0"))) {
			autoTaskLogger.info("配置为每日下载二级CA根证一次，中间件会感知CA的增加!");

			Map newChildCA = getChildCA();
			autoTaskLogger.debug("newChildCA.size()=" + newChildCA.size() + ",childCAMap.size()="
					+ this.certMap.size());
			// certMap also holds the root certificate
			if (newChildCA.size() > this.certMap.size() - 1) {

				autoTaskLogger.info("查询到更多的子CA，需要更新缓存数据!");

				// New CAs have no cacheDataMap or crlMap entry yet, so the loop below creates
				// their DataObject and downloads at once.
				this.certMap.putAll(newChildCA);
			}
		} else {
			autoTaskLogger.info("配置为不用每日下载二级CA根证，中间件不感知CA增加!");
		}

		String downLoadCRLDelay = JMConfig.getInstance().getParam(
				"downLoadCRLDelay", "5");
		int tmpInt = 0;
		long delayTime = 300000L;

		try {

			tmpInt = Integer.parseInt(downLoadCRLDelay);
			// Minutes after a CRL's next update time to wait; values outside 1 to 10 become 5.
			if ((tmpInt <= 0) || (tmpInt > 10)) {
				tmpInt = 5;
			}

			delayTime = tmpInt * 60000;
		} catch (Exception e) {
			delayTime = 300000L;
		}

		Set set = this.certMap.keySet();

		Iterator iter = set.iterator();


		Object tmpObj = null;
		DataObject dataObj = null;
		X509Certificate tmpCert = null;

		while (iter.hasNext()) {

			final String cACertDN = (String)iter.next();
			if (cACertDN.indexOf(this.rootCACN) != -1) {
				continue;
			}

			if (this.crlMap.containsKey(cACertDN)) {
				autoTaskLogger.debug("正在处理[" + cACertDN + "]之CRL更新任务...");

				dataObj = (DataObject) this.cacheDataMap.get(cACertDN);

				Date nextUpdate = null;

				try {
					// The stored next update time is a string in the sdf pattern.
					nextUpdate = sdf.parse(dataObj.getCrlUpdNextTime());
				} catch (ParseException e) {

					e.printStackTrace();
				}

				long nextUpdateTime = nextUpdate.getTime();
				long nowTime = System.currentTimeMillis();

				// Download shortly after the CRL's next update time, or right away if that is already past
				final long distance = nextUpdateTime + delayTime - nowTime;
				// E.g. next update 14:00, delay 5 minutes: at 13:00 the distance is 65 minutes and
				// a timer fires at 14:05; at 14:10 it is -5 minutes and the download runs now on
				// this thread.
				if (distance >= 0L) {
					Date time = new Date(nextUpdateTime + delayTime);

					// One Timer per CA, used for a single run.
					final Timer crlTimer = new Timer();
					crlTimer.schedule(new TimerTask() {
						
						public void run() {
							
							getOneCRL(cACertDN);
							// one download only, so the timer's thread is ended
							crlTimer.cancel();
						}
						
					}, time);

					autoTaskLogger.debug("CRL尚未更新，部署了在其下次更新时间[" + sdf.format(nextUpdate) + "]之后"
							+ delayTime / 60000L + "分钟进行延迟下载的任务！");
				} else {

					autoTaskLogger.debug("CRL下次更新时间[" + sdf.format(nextUpdate) + "]已经过了"
							+ delayTime / 60000L + "分钟以上，马上下载！");
					getOneCRL(cACertDN);
				}

			} else {

				// No CRL yet: either a CA added while running, which has no DataObject, or one
				// whose CRL failed during the first build.
				tmpObj = this.cacheDataMap.get(cACertDN);
				if (tmpObj == null) {

					tmpCert = (X509Certificate) this.certMap.get(cACertDN);
					autoTaskLogger.info("发现运行期间增加的CA[" + cACertDN + "]，该证书于["
							+ sdf.format(tmpCert.getNotBefore()) + "]开始生效！");

					dataObj = new DataObject();
					dataObj.setCert(tmpCert);

					this.cacheDataMap.put(cACertDN, dataObj);
				} else {

					autoTaskLogger.info("发现首次构建缓存文件时，[" + cACertDN + "]的CRL未能正常下载，自动任务补齐下载之！");
				}

				getOneCRL(cACertDN);
			}

		}

		autoTaskLogger.debug("每日定时任务执行完毕!");
	}

	// Rebuilds certMap and crlMap from the cached data objects
	private void fillCrl_ChildCA_Map() {

		autoTaskLogger.debug("正在填充CRL及子CA缓存数据...");

		DataObject dataObj = null;
		X509Certificate tmpCert = null;
		ArrayList crlList = null;
		int c1 = 0;
		int c2 = 0;

		String tmpCertDN = "";

		Object tmpObj = null;

		Set set = this.cacheDataMap.keySet();

		Iterator iter = set.iterator();
		String key = "";

		while (iter.hasNext()) {
			
			key = (String) iter.next();
			
			tmpCertDN = "";

			tmpObj = this.cacheDataMap.get(key);
			// Entries that are not DataObjects are skipped with a warning.
			if ((tmpObj == null) || (!(tmpObj instanceof DataObject))) {
				
				autoTaskLogger.warn("[" + key + "]'s data error!");

				continue;
			}

			dataObj = (DataObject) tmpObj;

			tmpCert = dataObj.getCert();
			if (tmpCert != null) 
			{
				tmpCertDN = tmpCert.getSubjectDN().getName();
				this.certMap.put(tmpCertDN, tmpCert);
				c1++;
			}
			
			crlList = dataObj.getCrlRefList();
			
			if (crlList != null) {
				
				this.crlMap.put(tmpCertDN, crlList);
				c2++;
			}

		}

		// c1 counts certificates and c2 CRL lists loaded.
		autoTaskLogger.debug("填充CRL及子CA缓存数据成功!,共载入子CA[" + c1 + "]个，CRL[" + c2 + "]个");
	}
}
