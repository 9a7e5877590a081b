/*
 * Runs a multithreaded load test of privilege lookups and writes the timings to an XML file. main
 * reads a test-data XML file with a pressure element, config elements and testData entries, and
 * parses each entry's certificate once. It then runs testTimes rounds of threadCount threads, and
 * each thread passes a randomly chosen entry to doTestTask. Each task reports a success or failure
 * element through the synchronized appResult, which appends it to the shared testResult tree.
 * After each round saveResult appends an avgNode and rewrites the file. statTestRes then averages
 * those nodes and exits the JVM; fillTestInfo must run first because it creates the child elements
 * the others fetch.
 */
package com.talvevo.util;

import com.talvevo.attr.JitAcComp;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import org.jdom.Element;

public class LoadRunnerTestDemo {
	/**
	 * Set by main before any thread starts; worker threads read the config children from it.
	 */
	private static Element root=null;
	/**
	 * fillTestInfo replaces this with a name built from the test parameters, and main restores a
	 * path given as the second argument afterwards.
	 */
	private static String testResultFile="testResult.xml";
	private static String testStatInfoNodeName = "testStatInfo";
	private static String successResultNodeName="successResult";
	private static String failedResultNodeName="failedResult";
	private static String errorResultName="failedInfo";
	private static String successResultName="successInfo";
	/**
	 * Shared by all threads; every change goes through synchronized static methods, which all lock
	 * on the class.
	 */
	private static Element testResult=new Element("testResult");
	/**
	 * These counters accumulate across all rounds and the preload run and are never reset.
	 */
	private static long totalTimes=0;
	private static long successTimes=0;
	private static long failedTimes=0;
	/**
	 * 本方法同步追加测试结果
	 * @param result,key=testInfo,text:权限等信息
	 */
	private synchronized static void appResult(Element result){
		// Routing is by element name; an element with any other name still increments totalTimes.
		if(successResultName.equals(result.getName())){
			successTimes++;
			testResult.getChild(successResultNodeName).addContent(result);
		}
		if(errorResultName.equals(result.getName())){
			failedTimes++;
			testResult.getChild(failedResultNodeName).addContent(result);
		}
		totalTimes++;
		
		// Rewritten on every call so the root attributes always match the latest counts.
		testResult.setAttribute("totalTimes",totalTimes+"");
		testResult.setAttribute("successTimes",successTimes+"");
		testResult.setAttribute("failedTimes",failedTimes+"");
	}
	
	/**
	 * 本方法填充测试参数信息
	 * @param testTimes 测试次数
	 * @param threadCount 并发数
	 * @param dataLen 测试集长度
	 */
	private synchronized static void fillTestInfo(int testTimes,int threadCount,int dataLen){
		Element testStatInfo=new Element(testStatInfoNodeName);
		testStatInfo.setAttribute("testTimes",testTimes+"");
		testStatInfo.setAttribute("threadCount",threadCount+"");
		testStatInfo.setAttribute("dataLen",dataLen+"");
		// appResult, saveResult and statTestRes fetch these three children with getChild, so
		// calling any of them before this method finds null.
		testResult.addContent(new Element(successResultNodeName));
		testResult.addContent(new Element(failedResultNodeName));
		testResult.addContent(testStatInfo);
		// For example, 5 rounds, 10 threads and 3 entries give testResult_5_10_3.xml.
		testResultFile="testResult_"+testTimes+"_"+threadCount+"_"+dataLen+".xml";
	}
	
	/**
	 * 本方法将统计结果写入文件
	 * @param times
	 */
	private synchronized static void saveResult(int times){
		Element tmpE=null;
		Element avgNode=new Element("avgNode");
		avgNode.setAttribute("testTimes",times+"");
		// The lists hold every result since the start, so each avgNode is a running average over
		// all rounds so far, including preload.
		List list=testResult.getChild(successResultNodeName).getChildren(successResultName);
		int successTimes=list.size();
		long successTotalTime=0;
		long successAvgTime=0;
		for(int i=0;i<successTimes;i++){
			tmpE=(Element)list.get(i);
			successTotalTime+=Long.parseLong(tmpE.getAttributeValue("useTime"));
		}
		// With no successes the divisor becomes 1, giving 0 instead of an ArithmeticException;
		// useTimes 120 and 80 give 200/2=100.
		successAvgTime=successTotalTime/(successTimes!=0?successTimes:1);
		avgNode.setAttribute("successAvgTime",successAvgTime+"");
		list=testResult.getChild(failedResultNodeName).getChildren(errorResultName);
		int errorTimes=list.size();
		long errorTotalTime=0;
		long errorAvgTime=0;
		if(errorTimes==0){
			errorAvgTime=0;
		}else{
			for(int i=0;i<errorTimes;i++){
				tmpE=(Element)list.get(i);
				errorTotalTime+=Long.parseLong(tmpE.getAttributeValue("useTime"));
			}
			errorAvgTime=errorTotalTime/errorTimes;
		}
		avgNode.setAttribute("errorAvgTime",errorAvgTime+"");
		// This average is weighted by count: two successes totalling 200 ms and one failure of 400
		// ms give 600/3=200.
		avgNode.setAttribute("totalAvgTime",(successTotalTime+errorTotalTime)/((successTimes+errorTimes)!=0?(successTimes+errorTimes):1)+"");
		testResult.getChild(testStatInfoNodeName).addContent(avgNode);
		// The whole tree is rewritten each time, so the file always holds the latest state.
		XMLKit.writeElementToFile(testResult,new File(testResultFile));
		System.out.println(""+times);
	}
	
	
	/**
	 * 本方法对测试结果进行统计
	 *
	 */
	private synchronized static void statTestRes(){
		Element statNode=testResult.getChild(testStatInfoNodeName);
		List avgNodes=statNode.getChildren("avgNode");
		if(avgNodes!=null){
			Element tmpE=null;
			// Takes the plain mean of the per-round averages, one avgNode per call to saveResult,
			// without weighting by result count.
			Element totalStatNode=new Element("totalAvgNode");
			int testTimes=avgNodes.size();
			long totalSuccessAvgTime=0;
			long totalErrorAvgTime=0;
			long totalTotalAvgTime=0;
			for(int i=0;i<testTimes;i++){
				tmpE=(Element)avgNodes.get(i);
				totalSuccessAvgTime+=Long.parseLong(tmpE.getAttributeValue("successAvgTime"));
				totalErrorAvgTime+=Long.parseLong(tmpE.getAttributeValue("errorAvgTime"));
				totalTotalAvgTime+=Long.parseLong(tmpE.getAttributeValue("totalAvgTime"));
			}
			if(testTimes==0)
				testTimes=1;
			
			totalStatNode.setAttribute("successAvgTime",totalSuccessAvgTime/testTimes+"");
			totalStatNode.setAttribute("errorAvgTime",totalErrorAvgTime/testTimes+"");
			totalStatNode.setAttribute("totalAvgTime",totalTotalAvgTime/testTimes+"");
			statNode.addContent(totalStatNode);
		}
		XMLKit.writeElementToFile(testResult,new File(testResultFile));
		
		System.out.println(""+testResultFile+"]");
		// Ends the JVM right after the final write, so main returns nothing further.
		System.exit(0);
	}
	
	
	/**
	 * 本方法执行一次权限获取测试并记录结果
	 * @param jitaccomp
	 * @param userCert
	 */
	private static void doTestTask(JitAcComp jitaccomp,Element pkiConfig,Element pmiConfig,Element auditConfig,Element testData,X509Certificate userCert){
		if(pkiConfig==null){
			System.out.println("pkiConfig is null,doTestTask quit!");
			return;
		}
		if(pmiConfig==null){
			System.out.println("pmiConfig is null,doTestTask quit!");
			return;
		}
		if(auditConfig==null){
			System.out.println("auditConfig is null,doTestTask quit!");
			return;
		}
		if(testData==null){
			System.out.println("testData is null,doTestTask quit!");
			return;
		}
		// The timing includes component setup and any wait for the lock below, not only the
		// lookup.
		long startTime=System.currentTimeMillis();
		long useTime=0;
		// A null component means single-instance mode is off, so each task builds its own.
		if(jitaccomp==null)
			jitaccomp=new JitAcComp();
		// Configuration errors are only printed; the task continues, and a failed lookup is then
		// recorded as a failure.
		try {
			jitaccomp.setParameter(pkiConfig.getAttributeValue("",""),pkiConfig.getAttributeValue("port","389"));
			jitaccomp.isCheckCertPath("true".equals(pkiConfig.getAttributeValue("checkCertChain","false")));
			jitaccomp.isCheckCRL("true".equals(pkiConfig.getAttributeValue("checkCRL","false")));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if("true".equals(auditConfig.getAttributeValue("sendAudit","false"))){
			try {
				jitaccomp.setAuditParameter(auditConfig.getAttributeValue("",""),auditConfig.getAttributeValue("port","8000"));
				jitaccomp.setNeedAudit(true);
				jitaccomp.setAuditMethod(auditConfig.getAttributeValue("method","udp"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}else{
			jitaccomp.setNeedAudit(false);
		}
		// Applied on every call, so a shared instance is reconfigured by each thread before it
		// takes the lock.
		jitaccomp.setPrivilegeSetType(2);
		String testInfo=testData.getChildText("cert")+"@"+testData.getChildText("appCode")+":"+testData.getChildText("localCode");
		String privilege=null;
		//单实例时证书与取权限须在同一把锁内，以免取到其它线程的证书
		synchronized(jitaccomp){
			jitaccomp.setPKICertificate(userCert);
			try {
				privilege=jitaccomp.getPrivilegeList(pmiConfig.getAttributeValue("",""),pmiConfig.getAttributeValue("port","389"),testData.getChildText("appCode"),testData.getChildText("localCode"));
			} catch (Exception e) {
				// Any exception is recorded as a failure, the same as an empty result.
				privilege=null;
			}
		}
		// Both branches store useTime as an attribute, which saveResult parses with
		// Long.parseLong.
		if(privilege==null||privilege.length()==0){
			Element errorRes=new Element(errorResultName);
			errorRes.addContent(testInfo+"'s privilege failed get failed");
			useTime=System.currentTimeMillis()-startTime;
			errorRes.setAttribute("useTime",useTime+"");
			appResult(errorRes);
		}else{
			Element successRes=new Element(successResultName);
			successRes.addContent(testInfo+"'s privilege are["+privilege+"]");
			useTime=System.currentTimeMillis()-startTime;
			successRes.setAttribute("useTime",useTime+"");
			appResult(successRes);
		}
	}
	
	
	/**
	 * Returns a value from 0 to rang-1; rang must be positive, or Random.nextInt throws
	 * IllegalArgumentException.
	 */
	static synchronized int getRdIndex(int rang){
		return new Random().nextInt(rang);
	}
	
	/**
	 * The optional first argument is the test-data path, and the optional second is the result
	 * path.
	 */
	public static void main(String[] args){
		String testDataFile="testData.xml";
		if(args.length>0)
			testDataFile=args[0];
		if(args.length>1)
			testResultFile=args[1];
		
		// Deletes the file under the name known at this point, before fillTestInfo renames it.
		File resFile=new File(testResultFile);
		if(resFile.exists())
			resFile.delete();
		
		root=XMLKit.getRootElement(new File(testDataFile));
		if(root==null){
			System.out.println("load testDataFile["+testDataFile+"] failed.");
			return;
		}
		
		int testTimes=0;
		int threadCount=0;
		Element pressure=root.getChild("pressure");
		// The pressure element must exist, and the values must be integers, or parseInt throws
		// NumberFormatException.
		testTimes=Integer.parseInt(pressure.getAttributeValue("testTimes","1"));
		threadCount=Integer.parseInt(pressure.getAttributeValue("threadCount","1"));
		List testDatas=root.getChildren("testData");
		if(testDatas==null||testDatas.size()==0){
			System.out.println("testDatas is null.quit!");
			return;
		}
		
		int testDataLength=testDatas.size();
		// Certificates are parsed once and share indexes with testDatas, so a thread picks a
		// matching entry and certificate.
		final X509Certificate[] testCerts=new X509Certificate[testDataLength];
		Element tmpE=null;
		for(int i=0;i<testCerts.length;i++){
			tmpE=(Element)testDatas.get(i);
			testCerts[i]=PKIKit.getX509Cert(tmpE.getChildText("cert"));
		}
		System.out.println("");
		
		//填充测试配置
		fillTestInfo(testTimes,threadCount,testDatas.size());
		// Overrides the parameter-based name from fillTestInfo when the caller gave an explicit
		// path.
		if(args.length>1)
			testResultFile=args[1];
		final boolean doPreload="true".equals(pressure.getAttributeValue("preload","false"));
		final JitAcComp testObj=new JitAcComp();
		//是否采用单实例
		final boolean singleInstance="true".equals(pressure.getAttributeValue("singleInstance","false"));
		System.out.println(""+(singleInstance?"":"")+"");
		//考虑预/延迟加载
		if(doPreload){
			System.out.println("");
			// Preload always uses the first entry, and its averages are saved as round 0.
			doTestTask(singleInstance?testObj:null,root.getChild("pkiConfig"),root.getChild("pmiConfig"),root.getChild("auditConfig"),(Element)(testDatas.get(0)),testCerts[0]);
			saveResult(0);
			int pause=Integer.parseInt(pressure.getAttributeValue("pauseAfterPreload","10"));
			if(pause>0){
				System.out.println(""+pause+"");
				try {
					// Seconds are converted to milliseconds with a long literal so large values do
					// not overflow int.
					Thread.sleep(pause*1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		//多线程统计,每个线程运行一次
		final int pauseEachTime=Integer.parseInt(pressure.getAttributeValue("pauseEachTime","0"));
		System.out.println("");
		for(int i=0;i<testTimes;i++){
			int count=i+1;
			System.out.println(""+count+""+threadCount+"");
			Thread[] threads=new Thread[threadCount];
			for(int j=0;j<threadCount;j++){
				// Each thread draws its own index, so several threads in one round may test the
				// same entry.
				final int dataIndex=new Random().nextInt(testDataLength);//对需要访问的id号采用随机模式
				final Element tmpNode=(Element)testDatas.get(dataIndex);
				System.out.print(""+(j+1)+""+dataIndex+">");
				threads[j]=new Thread(){
					public void run(){
						doTestTask(singleInstance?testObj:null,root.getChild("pkiConfig"),root.getChild("pmiConfig"),root.getChild("auditConfig"),tmpNode,testCerts[dataIndex]);
					}
				};
				threads[j].start();
			}
			//本轮统计前等待所有线程结束
			for(int j=0;j<threadCount;j++){
				try {
					threads[j].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Thread Run over.");
			if(pauseEachTime>0){
				// No pause follows the last round.
				if(i!=(testTimes-1)){
					System.out.println(""+pauseEachTime+"");
					try {
						Thread.sleep(pauseEachTime*1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			saveResult(i+1);
		}
		System.out.println("");
		int saveResDelay=Integer.parseInt(pressure.getAttributeValue("saveResDelay","10"));
		System.out.println(""+saveResDelay+"");
		try {
			// The delay is in seconds, like the other pause settings.
			Thread.sleep(saveResDelay*1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// statTestRes calls System.exit, so nothing after this line runs.
		statTestRes();
		
	}
	
	
}
