/*
 * Reads the serialized cache file written by the builder and reports on its contents. main
 * configures log4j and picks the file: java.home/cacheFileEx, or the first argument. It then calls
 * loadMap, fillCrlMap and echoInfo in that order, because the later two read the static map that
 * loadMap sets. echoInfo walks each DN entry and writes its certificate into cas/. It reports each
 * CRL's size, revoked count and update times, then the totals and JVM memory. Messages go to the
 * log and to infoViewer when one is set.
 */
package com.talvevo.util;

import com.talvevo.certverify.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 读取证书吊销列表本地缓存文件
 */

public class CacheFileViewer {
	/**
	 * This is static, so a setter call on any instance affects all output.
	 */
	static InfoViewer infoViewer = null;
	
	public void setInfoViewer(InfoViewer viewer) {
		infoViewer = viewer;
	}
	
	private static Logger logger = Logger.getLogger("pmsLogger");

	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 待校验的缓存数据
	 */
	private static Map map = null;

	/**
	 * map中只包含证书发行者的CRL部分
	 */
	private static final Map crlMap = new HashMap();
	
	/**
	 * Synchronized on the class. map is reset to null first, so a failed or unexpected read leaves
	 * null rather than earlier data.
	 */
	private synchronized static void loadMap(String cacheFileName) {
		String info = "正在载入["+cacheFileName+"]文件...";
		if(infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		
		Object o = null;
		map = null;
		ObjectInputStream ois = null;
		// try-with-resources closes fis. ois is closed separately in finally.
		try (FileInputStream fis = new FileInputStream(cacheFileName)) {
			ois = new ObjectInputStream(fis);
			o = ois.readObject();
		} catch (Exception ex) {
			info = "读取本地缓存文件出错:" +ex.toString();
			if(infoViewer != null) {
				infoViewer.appendInfo(info);
			}
			logger.error(info);
			map = null;
		} finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		// Only a Map result is kept. Any other deserialized object leaves map null.
		if(o != null && o instanceof Map) {
			map = (Map)o;
		}
	}
	
	/**
	 * 提取CRL部分
	 */
	private static void fillCrlMap() {
		// Cleared on each call so entries from an earlier load do not linger.
		if(!crlMap.isEmpty()) {
			crlMap.clear();
		}
		if(map == null) {
			return;
		}
        
        Set set = map.keySet( );
        Iterator iter = set.iterator();
		String key;
		while(iter.hasNext()) {			
			key = (String)iter.next();
			// Every value is cast to DataObject. A value of another type throws ClassCastException
			// here, whereas echoInfo skips such values.
			crlMap.put(key,
				((DataObject) map.get(key)).getCrlRefList());
		}
	}
	
	/**
	 * Exceptions are printed, not rethrown, so callers continue even when the write fails.
	 */
	static void saveFile(File fileObj,byte[] fileContent) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileObj);
			fos.write(fileContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 保存根证到cas目录
	 */
	static void saveCACertFile(String fileName,byte[] certCode) {
		// The path is relative to the working directory. mkdir creates only this one level.
		String dirName = "cas";
		if(!(new File(dirName)).exists()) {
			(new File(dirName)).mkdir();
		}
		// The DN becomes the file name as is, commas and equals signs included.
		File fileObj = new File(dirName, fileName);
		saveFile(fileObj,certCode);
	}
	
	/**
	 * 保存CRL到crls目录
	 */
	static void saveCRLFile(String fileName,byte[] crlCode) {
		String dirName = "crls";
		if(!(new File(dirName)).exists()) {
			(new File(dirName)).mkdir();
		}
		File fileObj = new File(dirName, fileName);
		saveFile(fileObj,crlCode);
	}
		
	/**
	 * 打印所有二级证书和下属的CRL列表
	 * 同时统计整个证书体系中所有CRL的注销数量
	 */
	private static void echoInfo() throws Exception{
		if(map == null || map.isEmpty()) {
			logger.info("缓存数据为空或丢失！");
			return;
		}            
        Set set = map.keySet( );
        Iterator iter = set.iterator();
		
		Object tmpObj = null;
		DataObject dataObj = null;		
		X509Certificate tmpCert = null;
		X509CRL tmpCRL = null;
		String cACertDN = null;
		
		int certCount = 0;
		int crlCount = 0;				
		byte[] crlCode = null;
		String info = "缓存文件内容展示如下：";
		if(infoViewer != null) {
			infoViewer.appendInfo(info);
		}
		logger.info(info);
		
		//起整个证书体系下所有CRL累计的注销证书数量
		long totalRvkCount = 0;		
		long totalCRLSize = 0;
		
		while(iter.hasNext()) {			
			cACertDN = (String)iter.next();
			tmpObj = map.get(cACertDN);
			
			// Entries that are not DataObjects are skipped and not counted.
			if(tmpObj == null || !(tmpObj instanceof DataObject)) {
				continue;
			}
			dataObj = (DataObject)tmpObj;			
			tmpCert = dataObj.getCert();
			//保存根证
			saveCACertFile(cACertDN + ".cer",tmpCert.getEncoded());
			certCount++;
			
	        info = "====================================================================";
	        if(infoViewer != null) {
	        	infoViewer.appendInfo(info);
			}
			logger.info(info);
	        info = "DN=[" + cACertDN + "]的根证内容长度：["
	        				+ tmpCert.getEncoded().length + "]字节"; 
	        if(infoViewer != null) {
	        	infoViewer.appendInfo(info);
			}
			logger.info(info);
			info = "有效期从[" + sdf.format(tmpCert.getNotBefore()) + "]至["
							+ sdf.format(tmpCert.getNotAfter()) + "]";
			if(infoViewer != null) {
	        	infoViewer.appendInfo(info);
			}
			logger.info(info);
			
			totalCRLSize += dataObj.getCrlFileLen();
			// A length of zero means no CRL was stored. For example, 2560 bytes is shown as 2.5K
			// through "#.##".
			if(dataObj.getCrlFileLen() != 0) {
				
				totalRvkCount += dataObj.getCrlRefCount();
				DecimalFormat df = new DecimalFormat("#.##");
		        info = "已下载到此根证所发布的CRL，CRL文件长度共["
		    		+ df.format((double)dataObj.getCrlFileLen()/(double)1024)
		    		+"]K"
		    		+"，目前其中有["
		    		+ dataObj.getCrlRefCount() 
		    		+"]项被注销的证书。";
		        if(infoViewer != null) {
		        	infoViewer.appendInfo(info);
				}
				logger.info(info);
		        info = "该CRL本次更新@[" 
        			+ dataObj.getCrlUpdThisTime()
		    		+ "]，下次更新@["
		    		+ dataObj.getCrlUpdNextTime() + "]";
		        if(infoViewer != null) {
		        	infoViewer.appendInfo(info);
				}
				logger.info(info);
		        
				crlCount++;
			}
			else {
				info = "未能正确下载到CRL或此CA不发布CRL!";
				if(infoViewer != null) {
		        	infoViewer.appendInfo(info);
				}
				logger.warn(info);
			}

		}
		
        info = "====================================================================";
        if(infoViewer != null) {
        	// Integer division drops the fraction, for example 1500 bytes shows as 1K.
        	infoViewer.appendInfo("所有CRL加起来共计["+totalCRLSize/1024+"]K");
        	infoViewer.appendInfo("所有CRL加起来共计注销证书：["+totalRvkCount + "]张");
        	infoViewer.appendInfo("当前JVM内存情况：已分配["
        	+Runtime.getRuntime().totalMemory()/1024/1024
        	+"]M，空闲["
        	+Runtime.getRuntime().freeMemory()/1024/1024
        	+"]M");
		}
		// The viewer gets the totals before the separator, while the logger gets only the
		// separator.
		if(infoViewer != null) {
        	infoViewer.appendInfo(info);
		}
		
		logger.info(info);
        // certCount includes the root entry, which has no CRL, so it usually exceeds crlCount.
        info = "缓存中共有证书["+certCount
        		+"]项，有CRL["+crlCount
        		+"]项(系统根证无CRL)";
        if(infoViewer != null) {
        	infoViewer.appendInfo(info);
		}
		logger.info(info);
        info = "==============================End===================================";
        if(infoViewer != null) {
        	infoViewer.appendInfo(info);
		}
		logger.info(info);
        
	}	
	
	private static final String log4Config = System.getProperty("java.home") 
	+ File.separator + "log4j.config";
	
	/**
	 * Falls back to BasicConfigurator only when configure itself throws.
	 */
	private static void initLog4J() {
		try {
			PropertyConfigurator.configure(log4Config);
		} catch (Exception ex) {
			logger.warn("没有找到配置文件，系统使用默认配置...");
			BasicConfigurator.configure();
		} 
	}	
	
	public static void main(String[] args) {
	    initLog4J();
		String cacheFile = System.getProperty("java.home") + File.separator
				+ "cacheFileEx";
		// The first argument replaces the default cache path.
		if (args.length >= 1) {
			cacheFile = args[0];
		}
		loadMap(cacheFile);
		fillCrlMap();
		try {
			echoInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
