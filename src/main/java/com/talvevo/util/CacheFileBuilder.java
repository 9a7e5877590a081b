/*
 * Builds a local cache file of CA certificates and their CRLs. The root certificate comes from
 * java.home/CA.cer, the child CA certificates come from LDAPReader.getChildCAList(baseDN), and
 * each child CA's CRL comes from getCRLCode. Every entry is wrapped in a DataObject keyed by its
 * DN string. The whole Hashtable is serialized with ObjectOutputStream to java.home/cacheFileEx.
 * Each progress message goes to the log and also to infoViewer when one is set. main reads
 * timeouts and the host and port from JMConfig, opens the LDAPReader, calls buildCacheFile and
 * then closes the reader.
 */
package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 构造证书吊销列表本地缓存文件
 */

public class CacheFileBuilder {
	/**
	 * This field is static, so calling setInfoViewer on any instance changes where buildCacheFile
	 * reports progress. When it is null, messages go only to the logger.
	 */
	static InfoViewer infoViewer = null;
	/**
	 * This is the base DN for the child CA search. Because it is static, setBaseDN changes it for
	 * every later buildCacheFile call.
	 */
	private static String baseDN = "c=cn";
	private static Logger logger = null;
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Formats elapsed seconds with two decimals, for example 1.5 becomes "1.50".
	 */
	private final static DecimalFormat numFormater = new DecimalFormat("#0.00");
	static {
		PropertyConfigurator.configure(System.getProperty("java.home")
				+ File.separator + "log4j.config");
		logger = Logger.getLogger("pmsLogger");
	}

	//设置起始DN
	public void setBaseDN(String baseDN2) {
		baseDN = baseDN2;
	}

	public void setInfoViewer(InfoViewer viewer) {
		infoViewer = viewer;
	}

	/**
	 * 下载所有二级证书/CRL列表
	 * @param lr LDAP控制类
	 */

	public static void buildCacheFile(LDAPReader lr) {
		// Keys are subject DN strings and values are DataObjects. This whole map is what gets
		// serialized.
		Map cacheData = new Hashtable();
		
		// 系统根证取自JAVA_HOME/CA.cer
		X509Certificate rootCert = PKIKit.getX509Cert(System
				.getProperty("java.home")+ File.separator + "CA.cer");
		
		// If CA.cer could not be loaded, the cache holds only child CA entries.
		if (null != rootCert) {
			String certDN = rootCert.getSubjectDN().getName();
			DataObject dataObj = new DataObject();
			dataObj.setCert(rootCert);
			cacheData.put(certDN, dataObj);
			logger.info("系统根证被正确的载入到缓存文件");
		}
		
		//======================获取所有二级根证列表=====================
		String info = "正在从LDAP获取二级根证列表...";
		if (infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		boolean getCAOK = false;
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		Map certCache = new Hashtable();
		info = "查询二级根证使用的baseDN为" + baseDN;
		logger.debug(info);
		if (infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		
		// Values are cast to X509Certificate further down, so the reader must return certificates
		// keyed by DN.
		Map tmpCAMap = lr.getChildCAList(baseDN);
		if (tmpCAMap != null && !tmpCAMap.isEmpty()) {
			certCache.putAll(tmpCAMap);
			getCAOK = true;
		}

		// Converts milliseconds to seconds, for example 1234 ms becomes 1.234 and is shown as
		// "1.23".
		double useTime = (System.currentTimeMillis() - startTime) / 1000D;
		if (getCAOK) {
			info = "获取二级根证成功，耗时["
					+ numFormater.format(useTime) + "]秒";
			if (infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		} else {
			info = "获取二级根证失败，耗时["
					+ numFormater.format(useTime) + "]秒";
			if (infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.warn(info);
		}

		// The timer restarts here, so the first CRL's time does not include the CA list query.
		startTime = System.currentTimeMillis();
		double totalUseTime = 0;
		if (!certCache.isEmpty()) { // 获取到至少一张二级证书
									// 开始根据二级证书列表下载对应的CRL
			// 开始下载每一个二级根证所发布的CRL

			Set set = certCache.keySet();
			Iterator iter = set.iterator();
			String l2RootCertDN;
			X509Certificate tmpCert = null;
			DataObject dataObj = null;
			byte[] crlCode = null;
			X509CRL tmpCRL = null;
			while (iter.hasNext()) {
				l2RootCertDN = (String) iter.next();
				dataObj = new DataObject();
				tmpCert = (X509Certificate) certCache.get(l2RootCertDN);
				dataObj.setCert(tmpCert);
				info = "根证书["+ l2RootCertDN + "]于[" + sdf.format(tmpCert.getNotBefore()) + "]颁发";
				if (infoViewer != null) {
					infoViewer.appendInfo(info);
				}
				logger.info(info);
				
				crlCode = lr.getCRLCode(l2RootCertDN);
				endTime = System.currentTimeMillis();
				// Each interval runs from the previous endTime, so one iteration's time also
				// includes the previous iteration's logging. totalUseTime adds up these intervals.
				useTime = (endTime - startTime) / 1000D;
				totalUseTime += useTime;
				startTime = endTime;

				if (crlCode != null) { // 获取到二级根证的CRL
					tmpCRL = PKIKit.getX509CRL(crlCode);
					// If the bytes do not parse as a CRL, the DataObject keeps only the
					// certificate, with no CRL and no ref list set.
					if (tmpCRL != null) {
						info = "其CRL本次更新时间["
								+ sdf.format(tmpCRL.getThisUpdate())
								+ "],下次更新时间["
								+ sdf.format(tmpCRL.getNextUpdate()) + "]下载耗时["
								+ numFormater.format(useTime) + "]秒";
						if (infoViewer != null) {
							infoViewer.appendInfo(info);
						}
						logger.info(info);
						dataObj.setCrl(tmpCRL, crlCode.length);
					}
				} else {
					// When there are no CRL bytes, the entry still gets a non-null ref list: a
					// one-element list holding a single space.
					ArrayList crlList = new ArrayList();
					crlList.add(" ");
					dataObj.setCrlRefList(crlList);
				}
				// A child DN equal to the root's DN replaces the root entry, because put
				// overwrites.
				cacheData.put(l2RootCertDN, dataObj);
			}
			info = "下载所有(" + certCache.size() + "个)CRL累计耗时["
					+ numFormater.format(totalUseTime) + "]秒";
			if(infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		} else {
			info = "未获取到系统二级根证列表导致无法下载CRL！";
			if(infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			
			logger.warn(info);
		}

		// 除系统根证外至少还有一项数据时才写入缓存文件
		if (!cacheData.isEmpty() && cacheData.size() > 1) {
			String cacheFileName = System.getProperty("java.home")
					+ File.separator + "cacheFileEx";
			File cacheFile = new File(cacheFileName);
		
			ObjectOutputStream oos = null;
			try {
				// FileOutputStream replaces any existing cacheFileEx.
				oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
				oos.writeObject(cacheData);
				oos.close();
			} catch (IOException ex) {
				info = "写本地缓存文件出错:" + ex;
				if(infoViewer != null) {
					infoViewer.appendInfo(info);
				}
				
				logger.error("写本地缓存文件出错:" + ex);
				// Returns before the size and time report. The finally block still runs.
				return;
			} finally {
				if (oos != null)
					try {
						oos.close();
					} catch (IOException e) {
					}
			}
			endTime = System.currentTimeMillis();
			// startTime was last set at the end of the final CRL download, or before the loop if
			// there were none. So this time covers the write and everything after that point.
			useTime = (endTime - startTime) / 1000D;
			info = "缓存文件["+ cacheFileName + "]构建完毕！\r\n文件大小["
					+ cacheFile.length() + "]字节,保存文件耗时["
					+ numFormater.format(useTime) + "]秒";
			if (infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.info(info);
		} else {
			info = "未获取到正确缓存数据，构建缓存文件失败！";
			if(infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.warn(info);
			
		}
	}

	/**
	 * 测试全部二级根证下载
	 */
	static String certDNList[] = {
			"CN=ENCA,L=00,L=00,ST=41,C=CN",
			"CN=AHCA,L=00,L=00,ST=34,C=CN",
			"CN=GZCA,L=00,L=00,ST=52,C=CN",
			"CN=HLCA,L=00,L=00,ST=23,C=CN",
			"CN=HNCA,L=00,L=00,ST=43,C=CN",
			"CN=JXCA,L=00,L=00,ST=36,C=CN",
			"CN=FJCA,L=00,L=00,ST=35,C=CN",
			"CN=GXCA,L=00,L=00,ST=45,C=CN",
			"CN=EBCA,L=00,L=00,ST=13,C=CN",
			"CN=ZJCA,L=00,L=00,ST=33,C=CN",
			"CN=QHCA,L=00,L=00,ST=63,C=CN",
			"CN=JSCA,L=00,L=00,ST=32,C=CN",
			"CN=JLCA,L=00,L=00,ST=22,C=CN",
			"CN=LNCA,L=00,L=00,ST=21,C=CN",
			"CN=YNCA,L=00,L=00,ST=53,C=CN",
			"CN=GSCA,L=00,L=00,ST=62,C=CN",
			"CN=JGCA,L=00,L=00,ST=01,C=CN",
			"CN=XJCA,L=00,L=00,ST=65,C=CN",
			"CN=SNCA,L=00,L=00,ST=61,C=CN",
			"CN=HNCA,L=00,L=00,ST=46,C=CN",
			"CN=GDCA,L=00,L=00,ST=44,C=CN",
			"CN=NXCA,L=00,L=00,ST=64,C=CN",
			"CN=SXCA,L=00,L=00,ST=14,C=CN",
			"CN=SDCA,L=00,L=00,ST=37,C=CN",
			"CN=TJCA,L=00,L=00,ST=12,C=CN",
			"CN=HBCA,L=00,L=00,ST=42,C=CN",
			"CN=XZCA,L=00,L=00,ST=54,C=CN",
			"CN=NMCA,L=00,L=00,ST=15,C=CN",
			"CN=BJCA,L=00,L=00,ST=11,C=CN",
			"CN=SHCA,L=00,L=00,ST=31,C=CN",
			"CN=TLCA,L=00,L=00,ST=80,C=CN",
			"CN=BTCA,L=00,L=00,ST=66,C=CN",
			"CN=CQCA,L=00,L=00,ST=50,C=CN",
			"CN=SCCA,L=00,L=00,ST=51,C=CN",
			"CN=JTCA,L=00,L=00,ST=81,C=CN" };

	/**
	 * Fetches each fixed DN with getCACert and logs success or failure. It does not touch the
	 * cache file.
	 */
	static void testRefSearch(LDAPReader lr) {
		logger.info("下载二级根证测试..." + certDNList.length);
		X509Certificate tmpCert = null;
		for (int i = 0; i < certDNList.length; i++) {
			tmpCert = lr.getCACert(certDNList[i]);
			if (tmpCert != null) {
				logger.info("根证["
						+ tmpCert.getSubjectDN().getName() + "]下载成功！");
			} else {
				logger.warn("根证[" + certDNList[i] + "]下载失败");
			}
		}
	}

	public static void main(String[] args) {
		logger.info("开始构建缓存文件...");

		// Defaults are passed as strings: 600 for search, 30 for connect, 180 for read and 3 for
		// retries.
		LDAPReader.setSearchTimeOut(JMConfig.getInstance().getParam(
				"searchTimeOut", "600"));
		LDAPReader.setTimeOutParam(JMConfig.getInstance().getParam(
				"connTimeOut", "30"), JMConfig.getInstance().getParam(
				"readTimeOut", "180"), JMConfig.getInstance().getParam(
				"retryTimes", "3"));
		
		String ip = JMConfig.getInstance().findByName("PKIIP");
		// Only the first comma-separated entry of PKIIP and of PKIPort is used.
		ip = LDAPReader.strSplit(ip, ",")[0];
		String port = JMConfig.getInstance().findByName("PKIPort");
		port = LDAPReader.strSplit(port, ",")[0];
		// Both arguments are needed to override the config. A single argument is ignored.
		if (args.length >= 2) {
			ip = args[0];
			port = args[1];
		}
		String info = "LDAP参数：PKIIP="+ip+",port="+port;
		if(infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		info = "正在访问LDAP，请稍等...";
		if(infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		// The reader must be opened before buildCacheFile uses it.
		LDAPReader lr = new LDAPReader(ip, port);
		lr.open();
		buildCacheFile(lr);
		lr.close();
	}
}
