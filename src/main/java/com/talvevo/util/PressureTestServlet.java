/*
 * Runs a load test as a servlet: init reads an XML config from the web app directory, loads each
 * testData entry with its certificate, and builds the result tree. Each request then picks one
 * entry at random, asks JitAcComp for the privilege list it grants, and times the call. Each
 * outcome is appended as a success or failure element under a shared static result tree. After
 * each request, per-window average times are computed and the tree is rewritten to disk. All state
 * is static and tree changes go through the class lock, so concurrent requests wait on each other
 * only around recording and saving, not around the timed call.
 */
package com.talvevo.util;

import com.talvevo.attr.JitAcComp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/**
 * @Description: 压测Servlet，压测逻辑在此
 */
public class PressureTestServlet extends HttpServlet {
	private static Element testDataRoot = null;
	/**
	 * PKI, PMI and audit sections of the config, set once in init and read by every doTestTask
	 * call.
	 */
	private static Element pkiConfig = null;
	private static Element pmiConfig = null;
	private static Element auditConfig = null;
	private static Element testData = null;
	/**
	 * Indexed in step with testDatas: testCerts[i] is the certificate named by the cert child of
	 * testDatas entry i.
	 */
	private static X509Certificate[] testCerts = null;
	private static List testDatas = null;
	/**
	 * File name under baseDir that saveResult and statTestRes write to; fillTestInfo sets it to
	 * testResult_0.xml and service bumps the suffix each time a statistics window closes.
	 */
	private static String testResultFile = "testResult.xml";
	private static String baseDir = "";
	private static String testStatInfoNodeName = "testStatInfo";
	private static String successResultNodeName = "successResult";
	private static String failedResultNodeName = "failedResult";
	private static String errorResultName = "failedInfo";
	private static String successResultName = "successInfo";
	/**
	 * Root of the result tree shared by all requests; after fillTestInfo it holds a success list,
	 * a failure list and a testStatInfo node, and these children are emptied at the end of each
	 * window.
	 */
	private static Element testResult = new Element("testResult");
	private static int testDataLength = 0;
	/**
	 * Number of requests per window, read from the pressure element in init with 1000 as the
	 * default.
	 */
	private static int statResultInterval = 1000;
	private static int statTimes = 0; // 已统计次数
	private static long testTimes = 0; // 测试次数
	/**
	 * These counters are never reset, so the root attributes give totals over the servlet's life
	 * while the child lists hold only the current window.
	 */
	private static long totalTimes = 0; // 总计测试次数
	private static long successTimes = 0; // 成功次数
	private static long failedTimes = 0; // 失败次数

	/**
	 * 将压测结果保存至Element中
	 * 
	 * @param result
	 */
	private static synchronized void appResult(Element result) {
		// The element name decides the list: success elements go under successResult and failure
		// ones under failedResult, while an element with any other name only raises totalTimes.
		if (successResultName.equals(result.getName())) {
			successTimes++;
			testResult.getChild(successResultNodeName).addContent(result);
		}
		if (errorResultName.equals(result.getName())) {
			failedTimes++;
			testResult.getChild(failedResultNodeName).addContent(result);
		}
		totalTimes++;
		// 填充总结果
		testResult.setAttribute("totalTimes", totalTimes + "");
		testResult.setAttribute("successTimes", successTimes + "");
		testResult.setAttribute("failedTimes", failedTimes + "");
	}

	/**
	 * 填充测试统计信息
	 * 
	 * @param testTimes
	 * @param threadCount
	 * @param dataLen
	 */
	private static synchronized void fillTestInfo(int testTimes, int threadCount, int dataLen) {
		Element testStatInfo = new Element(testStatInfoNodeName);
		testStatInfo.setAttribute("testTimes", testTimes + "");
		testStatInfo.setAttribute("threadCount", threadCount + "");
		testStatInfo.setAttribute("dataLen", dataLen + "");
		// These three children must exist before the first request, since appResult, saveResult
		// and statTestRes look them up with getChild and use the result directly.
		testResult.addContent(new Element(successResultNodeName));
		testResult.addContent(new Element(failedResultNodeName));
		testResult.addContent(testStatInfo);
		testResultFile = "testResult_0.xml";
	}

	/**
	 * 将当前结果保存至文件中
	 * 
	 * @param times
	 */
	private static synchronized void saveResult(long times) {
		Element tmpE = null;
		// Each call adds one avgNode to testStatInfo holding averages over every result recorded
		// in the current window so far, so a window of N requests ends with N avgNodes.
		Element avgNode = new Element("avgNode");
		avgNode.setAttribute("testTimes", times + "");
		List list = testResult.getChild(successResultNodeName).getChildren(successResultName);
		// 计算成功耗时
		int successTimes = list.size();
		long successTotalTime = 0;
		long successAvgTime = 0;
		for (int i = 0; i < successTimes; i++) {
			tmpE = (Element) list.get(i);
			successTotalTime += Long.parseLong(tmpE.getAttributeValue("useTime"));
		}
		// Integer division guarded against an empty list; useTime values 5 and 8 give 13 / 2 = 6.
		successAvgTime = successTotalTime / (successTimes != 0 ? successTimes : 1);
		avgNode.setAttribute("successAvgTime", successAvgTime + "");
		// 计算失败耗时
		list = testResult.getChild(failedResultNodeName).getChildren(errorResultName);
		int errorTimes = list.size();
		long errorTotalTime = 0;
		long errorAvgTime = 0;
		if (errorTimes != 0) {
			for (int i = 0; i < errorTimes; i++) {
				tmpE = (Element) list.get(i);
				errorTotalTime += Long.parseLong(tmpE.getAttributeValue("useTime"));
			}
			errorAvgTime = errorTotalTime / errorTimes;
		} else {
			errorAvgTime = 0;
		}
		avgNode.setAttribute("errorAvgTime", errorAvgTime + "");
		// 计算总计平均耗时
		avgNode.setAttribute("totalAvgTime", (successTotalTime + errorTotalTime) / ((successTimes + errorTimes) != 0 ? (successTimes + errorTimes) : 1) + "");
		// The totalAvgTime set above is weighted by count over both lists: two successes totalling
		// 13 ms and one failure of 30 ms give 43 / 3 = 14.
		testResult.getChild(testStatInfoNodeName).addContent(avgNode);
		// The whole tree, with every detailed result of the window, is rewritten to the current
		// file on each request.
		XMLKit.writeElementToFile(testResult, new File(baseDir, testResultFile));
	}

	/**
	 * 统计当前压测结果
	 */
	private static synchronized void statTestRes() {
		Element statNode = testResult.getChild(testStatInfoNodeName);
		List avgNodes = statNode.getChildren("avgNode");
		if (avgNodes != null) {
			Element tmpE = null;
			// Averages the window's avgNodes with equal weight each; successAvgTime values 10, 20
			// and 30 give 60 / 3 = 20.
			int testTimes = avgNodes.size();
			long totalSuccessAvgTime = 0;
			long totalErrorAvgTime = 0;
			long totalTotalAvgTime = 0;
			for (int i = 0; i < testTimes; i++) {
				tmpE = (Element) avgNodes.get(i);
				totalSuccessAvgTime += Long.parseLong(tmpE.getAttributeValue("successAvgTime"));
				totalErrorAvgTime += Long.parseLong(tmpE.getAttributeValue("errorAvgTime"));
				totalTotalAvgTime += Long.parseLong(tmpE.getAttributeValue("totalAvgTime"));
			}
			// Zero nodes become 1 to avoid dividing by zero, so an empty window reports
			// totalTestTimes as 1.
			testTimes = testTimes == 0 ? 1 : testTimes;
			Element totalStatNode = statNode.getChild("totalAvgNode");
			// Reuses an existing totalAvgNode so repeated calls within one window overwrite it
			// rather than adding another.
			if (totalStatNode == null) {
				totalStatNode = new Element("totalAvgNode");
				statNode.addContent(totalStatNode);
			}
			totalStatNode.setAttribute("totalTestTimes", testTimes + "");
			totalStatNode.setAttribute("successAvgTime", (totalSuccessAvgTime / testTimes) + "");
			totalStatNode.setAttribute("errorAvgTime", (totalErrorAvgTime / testTimes) + "");
			totalStatNode.setAttribute("totalAvgTime", (totalTotalAvgTime / testTimes) + "");
		}
		// Writes to the file of the window being closed, before service switches to the next name.
		XMLKit.writeElementToFile(testResult, new File(baseDir, testResultFile));
	}

	/**
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 * 压测服务方法
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// 随机取测试数据
		int dataIndex = new Random().nextInt(testDataLength);
		// One random index selects both the test entry and its certificate, relying on init
		// keeping them aligned. The timed call runs outside the lock, so requests overlap here.
		String testRes = doTestTask(null, (Element) testDatas.get(dataIndex), testCerts[dataIndex]);
		long times;
		// 计数、保存、统计与清空须与appResult互斥（同一把类锁）
		synchronized (PressureTestServlet.class) {
			// times is this request's sequence number over the servlet's life; with an interval of
			// 1000, requests 1000, 2000 and so on close a window.
			times = ++testTimes;
			saveResult(times);
			// 每到达到统计次数则统计数据
			if (times % statResultInterval == 0) {
				statTestRes();
				// The next window writes to a new numbered file and starts with empty lists and an
				// empty testStatInfo; the total attributes on the root are left untouched.
				testResultFile = "testResult_" + (++statTimes) + ".xml";
				testResult.getChild(successResultNodeName).removeContent();
				testResult.getChild(failedResultNodeName).removeContent();
				testResult.getChild(testStatInfoNodeName).removeContent();
			}
		}
		// The response echoes the sequence number and the string returned by doTestTask.
		res.setContentType("text/html;charset=UTF-8");
		PrintWriter out = res.getWriter();
		out.println("<h1 align=\"center\">");
		out.println(times + "");
		out.println("");
		out.println("");
		out.println(testRes);
		out.println("");
		out.flush();
	}

	/**
	 * 创建访问JIT-ACComp请求，并等待其执行结果
	 * 
	 * @param jitaccomp
	 * @param testData
	 * @param userCert
	 * @return
	 */
	private String doTestTask(JitAcComp jitaccomp, Element testData, X509Certificate userCert) {
		long startTime = System.currentTimeMillis();
		long useTime = 0;
		// service passes null, so each request builds a fresh JitAcComp.
		if (jitaccomp == null) {
			jitaccomp = new JitAcComp();
		}
		try {
			// If configuring the PKI connection throws, the exception text is returned without
			// calling appResult, so the request adds no result element and no counter change,
			// though service still counts it.
			jitaccomp.setParameter(pkiConfig.getAttributeValue("", ""), pkiConfig.getAttributeValue("port", "389"));
			jitaccomp.isCheckCertPath("true".equals(pkiConfig.getAttributeValue("checkCertChain", "false")));
			jitaccomp.isCheckCRL("true".equals(pkiConfig.getAttributeValue("checkCRL", "false")));
		} catch (Exception e) {
			return e + "";
		}
		// Audit settings are applied only when sendAudit is exactly true; method defaults to udp
		// and port to 8000.
		if ("true".equals(auditConfig.getAttributeValue("sendAudit", "false"))) {
			try {
				jitaccomp.setAuditParameter(auditConfig.getAttributeValue("", ""), auditConfig.getAttributeValue("port", "8000"));
				jitaccomp.setNeedAudit(true);
				jitaccomp.setAuditMethod(auditConfig.getAttributeValue("method", "udp"));
			} catch (Exception e) {
				return e + "";
			}
		} else {
			jitaccomp.setNeedAudit(false);
		}
		jitaccomp.setPrivilegeSetType(2);
		// Label for the record, in the form cert@appCode:localCode.
		String testInfo = testData.getChildText("cert") + "@" + testData.getChildText("appCode") + ":" + testData.getChildText("localCode");
		jitaccomp.setPKICertificate(userCert);
		String privilege = null;
		try {
			// 向JIT-ACComp申请已授权权限列表
			privilege = jitaccomp.getPrivilegeList(pmiConfig.getAttributeValue("", ""), pmiConfig.getAttributeValue("port", "389"), testData.getChildText("appCode"), testData.getChildText("localCode"));
		} catch (Exception e) {
			// A thrown lookup is treated like an empty answer and recorded as a failure.
			privilege = null;
		}
		// Time runs from method entry, so it covers building and configuring the component as well
		// as the lookup.
		if (privilege != null && privilege.length() != 0) {
			Element successRes = new Element(successResultName);
			successRes.addContent(testInfo + "'s privilege are[" + privilege + "]");
			useTime = System.currentTimeMillis() - startTime;
			successRes.setAttribute("useTime", useTime + "");
			appResult(successRes); // 保存当前测试结果
			return "" + testInfo + "" + privilege + "" + useTime + "";
		} else {
			Element errorRes = new Element(errorResultName);
			errorRes.addContent(testInfo + "'s privilege failed get failed");
			useTime = System.currentTimeMillis() - startTime;
			errorRes.setAttribute("useTime", useTime + "");
			appResult(errorRes);
			return "" + testInfo + "" + useTime + "";
		}
	}

	/**
	 * @param servletConfig
	 * @throws ServletException
	 * 压测初始化，载入配置信息
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Config and certificate paths are resolved against the web application's real directory.
		baseDir = servletConfig.getServletContext().getRealPath("");
		String configFile = servletConfig.getInitParameter("configFile");
		System.out.println("init(ServletConfig arg0) called.");
		System.out.println("configFile=" + configFile);
		System.out.println("baseDir=" + baseDir);

		testDataRoot = XMLKit.getRootElement(new File(baseDir, configFile));
		// getRootElement returns null on any read or parse failure, which stops the servlet from
		// starting.
		if (testDataRoot == null) {
			System.out.println("load testData[" + configFile + "] error!");
			throw new ServletException("load testData[" + configFile + "] error!");
		}
		pkiConfig = testDataRoot.getChild("pkiConfig");
		pmiConfig = testDataRoot.getChild("pmiConfig");
		auditConfig = testDataRoot.getChild("auditConfig");
		testDatas = testDataRoot.getChildren("testData"); // 加载测试列表
		if (testDatas == null || testDatas.size() == 0) {
			System.out.println("testDatas is null.quit!");
			throw new ServletException("testDatas is null.quit!");
		}
		testDataLength = testDatas.size();
		testCerts = new X509Certificate[testDataLength]; // 加载证书列表
		for (int i = 0; i < testCerts.length; i++) {
			Element tmpE = (Element) testDatas.get(i);
			// Each cert path is taken relative to baseDir.
			testCerts[i] = PKIKit.getX509Cert(baseDir + File.separator + tmpE.getChildText("cert"));
		}
		statResultInterval = Integer.parseInt(testDataRoot.getChild("pressure").getAttributeValue("statResultInterval", "1000"));
		System.out.println("");
		// Must run after the data is loaded and before any request, since it creates the result
		// children that every request uses; the first two arguments are fixed at 1.
		fillTestInfo(1, 1, testDataLength);
	}
}
