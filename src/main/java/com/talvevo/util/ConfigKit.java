/*
 * Swing panel that edits the PKI, PMI and audit settings kept in a properties file under the Java
 * home directory, and tests privilege retrieval through JitAcComp with those settings. main either
 * runs a console test driven by JMConfig values or builds the window: initUI lays out the three
 * parameter panels, fills them from the file, then adds the control buttons. The shared Properties
 * object is read by loadProperties and written by saveConfig. getRoleMatcherCode and doTestConfig
 * take BaseDN from that object, so they use the loaded value rather than the field. Work for the
 * cache, rule and test buttons runs on new threads that report into one shared InfoViewer.
 */
package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.attr.JitAcComp;
import com.talvevo.certverify.DataKeeper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import jit.pms.ACCert.AttributeCertificate;
import jit.pms.ACCert.CertificateFactory;
import jit.pms.ACCert.X509Role;
import jit.pms.app.rolerules.GARoleMatcher;
import jit.pms.app.rolerules.RoleMatcher;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ConfigKit extends JPanel {
	/**
	 * Fixed path of the settings file in the running JRE's home directory; loading, saving and the
	 * error messages all build a File from it.
	 */
	private static final String pmiConfig = System.getProperty("java.home")
			+ File.separator + "pmiToolkits.ini";
	/**
	 * Shared by the load, save and test paths. Properties.load adds and replaces entries but does
	 * not remove keys absent from the file, so entries from earlier loads persist across reloads.
	 */
	private Properties prop = new Properties();

	/**
	 * 填写配置文件中的参数，用于参数加载
	 */
	private void fillParams() {
		// Reads the file first, so the fields show its current values; a read failure ends the
		// process inside loadProperties. Each key missing from the file falls back to the default
		// given with it, e.g. an absent PKIPort shows 389.
		loadProperties();
		this.pkiLdapIP.setText(prop.getProperty("PKIIP", "127.0.0.1"));
		this.pkiLdapPort.setText(prop.getProperty("PKIPort", "389"));
		this.pkiBaseDN.setText(prop.getProperty("baseDN",
				"c=cn"));
		this.checkRootCA.setSelected("true".equals(prop.getProperty("IsCheckCertPath", "true")));
		this.checkCRL.setSelected("true".equals(prop.getProperty("IsCheckCRL", "true")));
		this.downLoadCRLTime.setText(prop.getProperty("downLoadCRLTime", "4:30"));

		this.pmiLdapIP.setText(prop.getProperty("PMIIP", "127.0.0.1"));
		this.pmiLdapPort.setText(prop.getProperty("PMIPort", "389"));
		this.pmiBaseDN.setText(prop.getProperty("BaseDN", "c=cn"));
		this.appCode.setText(prop.getProperty("AppCode", "23100"));
		this.localCode.setText(prop.getProperty("LocalCode", "000000"));

		// 权限类型，-1表示仅返回个人授权，1表示仅返回群体授权
		// 0表示个人授权优先，群体授权其次，2表示个人和群体授权都返回
		String type = prop.getProperty("PrivilegeSetType", "0");
		type = type.toLowerCase();
		// Maps the stored code to the combo position set up in buildPMIPanel: -1 to 0, 1 to 1, 0
		// to 2, 2 to 3. Any other value leaves the current selection as it is.
		// getSelectedPrivilegeType performs the reverse mapping, so a stored "2" selects index 3,
		// and saving writes "2" back.
		if ("0".equals(type)) {
			this.privilegeType.setSelectedIndex(2);
		} else if ("-1".equals(type)) {
			this.privilegeType.setSelectedIndex(0);
		} else if ("1".equals(type)) {
			this.privilegeType.setSelectedIndex(1);
		} else if ("2".equals(type)) {
			this.privilegeType.setSelectedIndex(3);
		}

		this.needAudit.setSelected("true".equals(prop.getProperty("IsAudit", "true")));

		// 发送方式，不分大小写
		String method = prop.getProperty("AuditMethod", "udp");
		method = method.toLowerCase();
		// Only "udp" in any case selects the first entry (UDP); every other value, including
		// "http" or a typo, selects HTTP.
		if ("udp".equals(method)) {
			this.auditMethod.setSelectedIndex(0);
		} else {
			this.auditMethod.setSelectedIndex(1);
		}
		// 审计地址和端口
		this.auditServerIP.setText(prop.getProperty("AuditIP", "127.0.0.1"));
		this.auditServerPort.setText(prop.getProperty("AuditPort", "3000"));
	}

	/**
	 * Returns true for an empty or whitespace-only field, after showing a dialog naming the field
	 * and moving focus to it so the user lands on the missing entry.
	 */
	boolean noInput(JTextField tf, String desc) {
		if ("".equals(tf.getText()) || tf.getText().trim().length() == 0) {
			echoInfo("请输入" + desc);
			tf.requestFocus();
			return true;
		}
		return false;
	}

	/**
	 * Checks the required fields in screen order and stops at the first blank one, so at most one
	 * dialog appears per attempt. The two base DN fields are not checked and may be saved empty,
	 * and content is not checked, e.g. a non-numeric port passes.
	 */
	boolean isInputOk() {
		if (noInput(this.pkiLdapIP, "PKI之LDAP地址!")) {
			return false;
		}
		if (noInput(this.pkiLdapPort, "PKI之LDAP端口!")) {
			return false;
		}
		if (noInput(this.downLoadCRLTime, "每天下载CRL时间")) {
			return false;
		}
		if (noInput(this.pmiLdapIP, "PMI之LDAP地址!")) {
			return false;
		}
		if (noInput(this.pmiLdapPort, "PMI之LDAP端口!")) {
			return false;
		}
		if (noInput(this.appCode, "应用码!")) {
			return false;
		}
		if (noInput(this.localCode, "本地码!")) {
			return false;
		}
		if (noInput(this.auditServerIP, "AQS地址!")) {
			return false;
		}
		if (noInput(this.auditServerPort, "AQS端口!")) {
			return false;
		}
		return true;
	}

	/**
	 * 界面保存参数
	 */
	private void saveConfig() {
		// Stores the field text as typed, without trimming.
		prop.setProperty("PKIIP", this.pkiLdapIP.getText());
		prop.setProperty("PKIPort", this.pkiLdapPort.getText());
		prop.setProperty("baseDN", this.pkiBaseDN.getText());
		prop.setProperty("IsCheckCertPath", this.checkRootCA.isSelected() ? "true"
				: "false");
		prop.setProperty("IsCheckCRL", this.checkCRL.isSelected() ? "true"
				: "false");
		prop.setProperty("downLoadCRLTime", this.downLoadCRLTime.getText());

		prop.setProperty("PMIIP", this.pmiLdapIP.getText());
		prop.setProperty("PMIPort", this.pmiLdapPort.getText());
		prop.setProperty("BaseDN", this.pmiBaseDN.getText());
		prop.setProperty("AppCode", this.appCode.getText());
		prop.setProperty("LocalCode", this.localCode.getText());

		// Converts the combo position back to the stored code, e.g. the third entry (index 2) is
		// written as "0".
		int type = getSelectedPrivilegeType();
		prop.setProperty("PrivilegeSetType", type + "");

		prop.setProperty("IsAudit", this.needAudit.isSelected() ? "true"
				: "false");
		prop.setProperty("AuditIP", this.auditServerIP.getText());
		prop.setProperty("AuditPort", this.auditServerPort.getText());
		// Written in lowercase, which fillParams reads back case-insensitively.
		if (this.auditMethod.getSelectedIndex() == 0) {
			prop.setProperty("AuditMethod", "udp");
		} else {
			prop.setProperty("AuditMethod", "http");
		}

		// 保存到配置文件中
		File configFile = new File(pmiConfig);
		try {
			// Replaces the whole file with every entry currently in prop, including keys this
			// panel does not edit that came from earlier loads.
			OutputStream out = new FileOutputStream(configFile);
			prop.store(out, "[PKI/PMI/Audit Parameters config file]");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			echoInfo("保存配置文件[" + configFile.getAbsolutePath() + "]失败！\r\n" + e);
			// On a write failure the in-memory values stay as set above and the file is not
			// reread.
			return;
		}
		// Rereads the file just written so prop matches its on-disk contents.
		loadProperties();
		echoInfo("参数保存成功！");
	}

	/**
	 * 读配置文件，如果失败则直接退出
	 */
	void loadProperties() {
		// The dialog is modal, so System.exit runs only after the user dismisses it; exit code -1
		// ends the whole program, including the GUI when this is reached from the reload button.
		File configFile = new File(pmiConfig);
		try {
			InputStream is = new FileInputStream(configFile);
			prop.load(is);
			is.close();
		} catch (Exception e) {
			echoInfo("载入配置文件[" + configFile.getAbsolutePath() + "]失败！"
					+ "\r\n请检查该文件是否部署在正确位置(JDK之jre目录)。");
			System.exit(-1);
		}
	}

	/**
	 * The text of these components is the live configuration: the save, test and sample-code
	 * actions read them directly, so unsaved edits take part in a test.
	 */
	JTextField pkiLdapIP = new JTextField();
	JTextField pkiLdapPort = new JTextField();
	JTextField pkiBaseDN = new JTextField();
	JCheckBox checkRootCA = new JCheckBox("校验证书链");
	JCheckBox checkCRL = new JCheckBox("校验CRL");
	JTextField downLoadCRLTime = new JTextField();

	JTextField pmiLdapIP = new JTextField();
	JTextField pmiLdapPort = new JTextField();
	JTextField pmiBaseDN = new JTextField();
	JTextField appCode = new JTextField();
	JTextField localCode = new JTextField();
	/**
	 * Its item order, fixed in buildPMIPanel, is what the index mapping in fillParams and
	 * getSelectedPrivilegeType depends on.
	 */
	JComboBox privilegeType = new JComboBox();

	JCheckBox needAudit = new JCheckBox("发送审计信息");
	/**
	 * Index 0 is UDP and index 1 is HTTP, matching the items added in buildAuditPanel.
	 */
	JComboBox auditMethod = new JComboBox();
	JTextField auditServerIP = new JTextField();
	JTextField auditServerPort = new JTextField();

	/**
	 * 程序主界面
	 */
	JPanel paramPanel = new JPanel();
	JPanel ctrlPanel = new JPanel();
	JPanel progressPanel = new JPanel();
	JPanel pkiPanel = new JPanel();
	JPanel pmiPanel = new JPanel();
	JPanel auditPanel = new JPanel();

	void initUI() {
		this.setLayout(new BorderLayout());
		this.add(paramPanel, BorderLayout.NORTH);
		this.add(ctrlPanel, BorderLayout.CENTER);
		this.add(progressPanel, BorderLayout.SOUTH);

		paramPanel.setPreferredSize(new Dimension(330, 380));
		paramPanel.setLayout(new FlowLayout());
		paramPanel.add(pkiPanel);
		paramPanel.add(pmiPanel);
		paramPanel.add(auditPanel);
		// The panels must be built before fillParams runs, because fillParams selects combo
		// indexes, and setSelectedIndex on a combo without items throws IllegalArgumentException.
		buildPKIPanel();
		buildPMIPanel();
		buildAuditPanel();
		this.fillParams();
		buildCtrlPanel();
		this.infoViewer.initUI();
	}

	/**
	 * Path of the certificate used by doTestConfig; filled by the chooser or typed directly.
	 */
	JTextField certFile = new JTextField();
	Insets btInsets = new Insets(2, 2, 2, 2);
	/**
	 * Start directory for the certificate chooser: the process working directory at construction
	 * time.
	 */
	String mWorkDir = System.getProperty("user.dir");
	/**
	 * One viewer window shared by every action; each action resizes it and calls showUI with its
	 * own title before appending lines.
	 */
	InfoViewer infoViewer = new InfoViewer();

	void buildCtrlPanel() {
		ctrlPanel.setPreferredSize(new Dimension(330, 76));

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 1));
		contentPanel.setPreferredSize(new Dimension(320, 74));
		contentPanel.setBorder(BorderFactory.createTitledBorder(""));
		ctrlPanel.add(contentPanel);

		JPanel row1 = new JPanel();
		row1.add(new JLabel("证书文件:"));
		certFile.setPreferredSize(new Dimension(176, 20));
		row1.add(certFile);
		// 浏览证书文件按钮
		JButton btSelectCert = new JButton("选择...");
		btSelectCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new FileFilter() {
					// Shows directories so the user can navigate, and files whose name ends in
					// .cer in any case, e.g. USER.CER.
					public boolean accept(File f) {
						if (f.isDirectory()
								|| f.getName().toLowerCase().endsWith(".cer")) {
							return true;
						} else {
							return false;
						}
					}

					public String getDescription() {
						return "公钥证书文件(.cer)";
					}
				});
				fileChooser.setCurrentDirectory(new File(mWorkDir));
				// Cancelling leaves the current certificate path unchanged.
				if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					String strFN = fileChooser.getSelectedFile().getPath();
					certFile.setText(strFN);
				}
			}
		});
		btSelectCert.setMargin(btInsets);
		btSelectCert.setPreferredSize(new Dimension(52, 20));
		row1.add(btSelectCert);
		contentPanel.add(row1);

		JPanel row2 = new JPanel();
		// 测试获取权限按钮
		JButton btTestConf = new JButton("测试配置");
		btTestConf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				doTestConfig();
			}
		});
		btTestConf.setMargin(btInsets);
		btTestConf.setPreferredSize(new Dimension(62, 20));
		row2.add(btTestConf);
		// 保存按钮
		JButton btSaveConf = new JButton("保存配置");
		btSaveConf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Saves only when every required field is filled; otherwise isInputOk has already
				// shown which one is missing.
				if (isInputOk()) {
					saveConfig(); // 如果输入没有错误，则保存参数
				}
			}
		});
		btSaveConf.setMargin(btInsets);
		btSaveConf.setPreferredSize(new Dimension(62, 20));
		row2.add(btSaveConf);

		// 重新载入配置文件按钮
		JButton btReloadConf = new JButton("载入配置");
		btReloadConf.setToolTipText("重新载入配置文件中的参数值");
		btReloadConf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Rereads the file and overwrites any unsaved edits in the fields.
				fillParams();
			}
		});
		btReloadConf.setMargin(btInsets);
		btReloadConf.setPreferredSize(new Dimension(62, 20));
		row2.add(btReloadConf);

		// 显示改造示例代码按钮
		JButton btShowSampleCode = new JButton("改造代码");
		btShowSampleCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Builds a JSP sample from the current field values, pasted as typed into Java
				// string literals, so the listing reflects unsaved edits.
				infoViewer.resize(600, 400);
				infoViewer.showUI("应用改造示例代码展示(基于JSP代码，供改造参考，详细信息请参考API说明文档)");

				infoViewer.appendInfo("<%@ page contentType=\"text/html; charset=GBK\" pageEncoding=\"GBK\"%>");
				infoViewer.appendInfo("<%@ page import=\"com.talvevo.attr.JitAcComp\"%>");
				infoViewer.appendInfo("<%@ page import=\"java.security.cert.X509Certificate\"%>");
				infoViewer.appendInfo("<%");
				infoViewer.appendInfo("//保存用户权限码列表的变量");
				infoViewer.appendInfo("String userPrivilege = null;");
				infoViewer.appendInfo("try{");
				infoViewer.appendInfo("  //从requst对象中获取用户证书");
				infoViewer.appendInfo("  X509Certificate[] certs=(X509Certificate[])request.");
				infoViewer.appendInfo("    getAttribute(\"javax.servlet.request.X509Certificate\");");
				infoViewer.appendInfo("  if(certs == null){");
				infoViewer.appendInfo("    out.println(\"未获取到用户证书！\");");
				infoViewer.appendInfo("    return;");
				infoViewer.appendInfo("   }");
				infoViewer.appendInfo("  X509Certificate userCert = certs[0];");
				infoViewer.appendInfo("  //定义中间件实例，用它来获取权限");
				infoViewer.appendInfo("  JitAcComp jitaccomp = new JitAcComp();");
				infoViewer.appendInfo("  //注入必要的PKI之LDAP参数");
				infoViewer.appendInfo("  jitaccomp.setParameter(" + "\""
						+ pkiLdapIP.getText() + "\"," + "\""
						+ pkiLdapPort.getText() + "\");");
				infoViewer.appendInfo("  //设置是否需要校验证书链");
				infoViewer.appendInfo("  jitaccomp.isCheckCertPath("
						+ checkRootCA.isSelected() + ");");
				infoViewer.appendInfo("  //设置是否需要校验CRL");
				infoViewer.appendInfo("  jitaccomp.isCheckCRL("
						+ checkCRL.isSelected() + ");");
				infoViewer.appendInfo("  //通过request获取用户IP地址");
				infoViewer.appendInfo("  String ip = request.getRemoteAddr();");
				infoViewer.appendInfo("  //注入IP地址以进行审计");
				infoViewer.appendInfo("  jitaccomp.setClientIP(ip);");
				// The sample uses uppercase UDP or HTTP, while saveConfig stores lowercase.
				if (auditMethod.getSelectedIndex() == 0) {
					infoViewer.appendInfo("  jitaccomp.setAuditMethod(\"UDP\");");
				} else {
					infoViewer.appendInfo("  jitaccomp.setAuditMethod(\"HTTP\");");
				}
				infoViewer.appendInfo("  //设置审计服务器地址和端口");
				infoViewer.appendInfo("  jitaccomp.setAuditParameter("
						+ "\"" + auditServerIP.getText() + "\", " + "\""
						+ auditServerPort.getText() + "\");");
				infoViewer.appendInfo("  //设置权限类型");
				// Embeds the numeric code, e.g. -1 when the first combo entry is selected.
				infoViewer.appendInfo("  jitaccomp.setPrivilegeSetType("
						+ getSelectedPrivilegeType() + ");");
				infoViewer.appendInfo("  //注入用户证书(通过它来获取权限)");
				infoViewer.appendInfo("  jitaccomp.setPKICertificate(userCert);");
				infoViewer.appendInfo("  //通过给定的PMI之LDAP获取用户权限");
				infoViewer.appendInfo("  userPrivilege = jitaccomp.getPrivilegeList(");
				infoViewer.appendInfo("    " + "\"" + pmiLdapIP.getText()
						+ "\",\"" + pmiLdapPort.getText() + "\",\""
						+ appCode.getText() + "\",\"" + localCode.getText()
						+ "\");");
				infoViewer.appendInfo("}catch(Exception e){");
				infoViewer.appendInfo("  out.println(\"获取用户权限是发生错误:\"+e);");
				infoViewer.appendInfo("  return;");
				infoViewer.appendInfo("}");
				infoViewer.appendInfo("%>");
				infoViewer.appendInfo("<html>");
				infoViewer.appendInfo("<head>");
				infoViewer.appendInfo("<title> 中间件调用测试 </title>");
				infoViewer.appendInfo("</head>");
				infoViewer.appendInfo("<body>");
				infoViewer
						.appendInfo("获取到权限后，输出查看之，如果有值，则中间件调用正常<br />");
				infoViewer.appendInfo("userPrivilege=<%=userPrivilege%>");
				infoViewer.appendInfo("</body>");
				infoViewer.appendInfo("</html>");
			}
		});
		btShowSampleCode.setMargin(btInsets);
		btShowSampleCode.setPreferredSize(new Dimension(62, 20));
		row2.add(btShowSampleCode);

		// 退出按钮
		JButton btExit = new JButton("退出");
		btExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ends the JVM without saving; unsaved edits are lost.
				System.exit(0);
			}
		});
		btExit.setMargin(btInsets);
		btExit.setPreferredSize(new Dimension(36, 20));
		row2.add(btExit);
		contentPanel.add(row2);
	}

	/**
	 * 提示信息
	 * 
	 */
	void echoInfo(String msg) {
		// Modal: the caller blocks until the user closes the dialog, which loadProperties relies
		// on before it exits.
		JOptionPane.showMessageDialog(this, msg, "Infomation",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Each of these Dimension objects is shared by every field sized with it.
	 */
	Dimension textFieldDim1 = new Dimension(140, 20);
	Dimension textFieldDim2 = new Dimension(234, 20);
	Dimension textFieldDim3 = new Dimension(234, 20);

	/**
	 * 生成PKI之LDAP参数配置面板
	 */
	void buildPKIPanel() {
		pkiPanel.setBorder(BorderFactory.createTitledBorder("PKI之LDAP参数配置"));
		pkiPanel.setPreferredSize(new Dimension(320, 130));
		pkiPanel.setLayout(new GridLayout(4, 1, 2, 2));

		JPanel row1 = new JPanel();
		row1.setLayout(new FlowLayout(FlowLayout.LEADING));
		row1.add(new JLabel("地址列表:"));
		row1.add(pkiLdapIP);
		pkiLdapIP.setPreferredSize(textFieldDim1);
		pkiLdapIP.setToolTipText("若输入多个地址须用,分割");
		JButton btBuildCache = new JButton("构建缓存文件");
		btBuildCache.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				final String pkiIp = pkiLdapIP.getText();
				// Only an exactly empty string is rejected here; unlike noInput, whitespace-only
				// input passes.
				if ("".equals(pkiIp)) {
					echoInfo("请输入PKI之LDAP地址！");
					return;
				}
				final String pkiPort = pkiLdapPort.getText();
				if ("".equals(pkiPort)) {
					echoInfo("请输入PKI之LDAP端口！");
					return;
				}

				CacheFileBuilder cfb = new CacheFileBuilder();
				infoViewer.resize(580, 420);
				infoViewer.showUI("构建缓存文件运行提示信息");
				cfb.setInfoViewer(infoViewer);
				cfb.setBaseDN(pkiBaseDN.getText());
				// Runs on a new thread so the LDAP work does not block the event thread; the final
				// locals above are what the anonymous class can capture.
				new Thread() {
					public void run() {
						// Passes only the first element LDAPReader.strSplit returns for each
						// comma-separated list, e.g. "hostA,hostB" and "389,636" give hostA and
						// 389.
						CacheFileBuilder.main(new String[] {
								LDAPReader.strSplit(pkiIp, ",")[0],
								LDAPReader.strSplit(pkiPort, ",")[0],

						});
					}
				}.start();
			}
		});
		btBuildCache.setMargin(btInsets);
		btBuildCache.setPreferredSize(new Dimension(88, 20));
		row1.add(btBuildCache);

		pkiPanel.add(row1);

		JPanel row2 = new JPanel();
		row2.setLayout(new FlowLayout(FlowLayout.LEADING));
		row2.add(new JLabel("端口列表:"));
		row2.add(pkiLdapPort);
		pkiLdapPort.setPreferredSize(textFieldDim1);
		pkiLdapPort.setToolTipText("若输入多个端口须用,分割，并要与地址个数相等");
		JButton btViewCache = new JButton("查看缓存文件");
		btViewCache.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				CacheFileViewer cfv = new CacheFileViewer();
				infoViewer.resize(580, 420);
				infoViewer.showUI("查看缓存文件内容");
				cfv.setInfoViewer(infoViewer);
				new Thread() {
					public void run() {
						// Same background pattern, with an empty argument array.
						CacheFileViewer.main(new String[] {});
					}
				}.start();
			}
		});
		btViewCache.setMargin(btInsets);
		btViewCache.setPreferredSize(new Dimension(88, 20));
		row2.add(btViewCache);
		pkiPanel.add(row2);

		JPanel row3 = new JPanel();
		row3.setLayout(new FlowLayout(FlowLayout.LEADING));
		row3.add(new JLabel("根节点名:"));
		pkiBaseDN.setPreferredSize(textFieldDim1);
		pkiBaseDN.setToolTipText("输入本地PKI之LDAP根节点名称");
		row3.add(pkiBaseDN);
		pkiPanel.add(row3);

		JPanel row4 = new JPanel();
		row4.setLayout(new FlowLayout(FlowLayout.LEADING));
		checkRootCA.setPreferredSize(new Dimension(90, 18));
		checkCRL.setPreferredSize(new Dimension(72, 18));
		row4.add(checkRootCA);
		row4.add(checkCRL);

		row4.add(new JLabel("每天"));
		downLoadCRLTime.setPreferredSize(new Dimension(38, 20));
		row4.add(downLoadCRLTime);
		row4.add(new JLabel("下载CRL"));
		pkiPanel.add(row4);
	}

	DataKeeper dataKeeper = null;

	/**
	 * 生成PMI之LDAP参数配置面板
	 */
	void buildPMIPanel() {
		pmiPanel.setBorder(BorderFactory.createTitledBorder("PMI之LDAP参数配置"));
		pmiPanel.setPreferredSize(new Dimension(320, 132));
		pmiPanel.setLayout(new GridLayout(4, 1, 2, 2));

		JPanel row1 = new JPanel();
		row1.setLayout(new FlowLayout(FlowLayout.LEADING));
		row1.add(new JLabel("权限类型:"));
		// These four items must stay in this order; fillParams and getSelectedPrivilegeType
		// translate stored codes to and from their positions.
		privilegeType.addItem("仅返回个人授权");
		privilegeType.addItem("仅返回群体权限(扩展屏蔽标准)");
		privilegeType.addItem("个人授权优先，群体授权其次(扩展屏蔽标准)");
		privilegeType.addItem("返回个人授权和群体授权(扩展屏蔽标准)");
		privilegeType.setPreferredSize(textFieldDim2);
		row1.add(privilegeType);
		pmiPanel.add(row1);

		JPanel row2 = new JPanel();
		row2.setLayout(new FlowLayout(FlowLayout.LEADING));
		row2.add(new JLabel("地址列表:"));
		row2.add(pmiLdapIP);
		pmiLdapIP.setPreferredSize(textFieldDim2);
		pmiLdapIP.setToolTipText("若输入多个地址须用,分割");
		pmiPanel.add(row2);

		JPanel row3 = new JPanel();
		row3.setLayout(new FlowLayout(FlowLayout.LEADING));
		row3.add(new JLabel("端口列表:"));
		row3.add(pmiLdapPort);
		pmiLdapPort.setPreferredSize(new Dimension(60, 20));
		pmiLdapPort.setToolTipText("若输入多个端口须用,分割，并要与地址个数相等");
		row3.add(new JLabel("根节点名:"));
		pmiBaseDN.setPreferredSize(new Dimension(110, 20));
		row3.add(pmiBaseDN);
		pmiPanel.add(row3);

		JPanel row4 = new JPanel();
		row4.setLayout(new FlowLayout(FlowLayout.LEADING));
		row4.add(new JLabel("应用编码:"));
		appCode.setPreferredSize(new Dimension(60, 20));
		appCode.setToolTipText("公安系统应用码为5位数字");
		row4.add(appCode);

		row4.add(new JLabel("本地编码:"));
		localCode.setPreferredSize(new Dimension(46, 20));
		localCode.setToolTipText("公安系统本地码为6位数字");
		row4.add(localCode);
		// 查看定义按钮
		JButton btGetRoleMatcher = new JButton("查看定义");
		btGetRoleMatcher.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				infoViewer.resize(336, 96);
				infoViewer.showUI("查看应用[" + appCode.getText() + "@"
						+ localCode.getText() + "]之群体定义...");
				// The LDAP lookup runs off the event thread; the viewer opens first, so its title
				// shows while the lookup works.
				new Thread() {
					public void run() {
						String xml = getRoleMatcherCode();
						// null means the LDAP query gave no list, or a certificate or the rule
						// text failed to parse.
						if (xml != null) {
							infoViewer.appendInfo(xml);
						} else {
							infoViewer
									.appendInfo(" 构建权限匹配对象失败！\r\n"
											+ " 请检查PMI之LDAP参数、应用码和本地码是否正确。");
						}
						// 重建权限匹配规则DataKeeper
						if (dataKeeper != null) {
							// dataKeeper is set only after a successful test in doTestConfig, so
							// the rebuild happens only once a test has passed in this session; the
							// call itself is static.
							DataKeeper.buildRoleMatcher();
						}
					}
				}.start();
			}
		});
		btGetRoleMatcher.setMargin(btInsets);
		btGetRoleMatcher.setPreferredSize(new Dimension(60, 20));
		row4.add(btGetRoleMatcher);

		pmiPanel.add(row4);
	}

	/**
	 * 构建用户权限匹配规则，并进行格式化输出显示
	 * 
	 * @return 用户权限匹配规则文本，失败时返回null
	 */
	String getRoleMatcherCode() {
		// The app code, local code and PMI address come from the fields, but the base DN comes
		// from prop, so an unsaved change to the PMI base DN field has no effect here.
		String appCodeValue = appCode.getText();
		String localCodeValue = localCode.getText();
		String pmiIP = this.pmiLdapIP.getText();
		String pmiPort = this.pmiLdapPort.getText();
		// Configures log4j only when the autoTaskLogger logger has no appenders, so repeated
		// clicks do not reconfigure it; if the configure call throws, the basic console setup is
		// used instead.
		if (!Logger.getLogger("autoTaskLogger").getAllAppenders().hasMoreElements()) {
			try {
				PropertyConfigurator.configure(System.getProperty("java.home")
						+ File.separator + "log4j.config");
			} catch (Exception ex) {
				System.out.println("没有找到配置文件，系统使用默认配置...");
				BasicConfigurator.configure();
			}
		}
		// Uses only the first address and port of the comma-separated lists.
		LDAPReader ldapReader = new LDAPReader(LDAPReader.strSplit(pmiIP, ",")[0],
				LDAPReader.strSplit(pmiPort, ",")[0]);
		ldapReader.open();
		// The entry name joins the two codes with no separator, e.g. the defaults 23100 and 000000
		// with base c=cn give CN=23100000000,c=cn.
		List acList = ldapReader.getGARoleAC("CN=" + appCodeValue
				+ localCodeValue + "," + prop.getProperty("BaseDN", "c=cn"));
		ldapReader.close();
		if (acList == null) {
			return null;
		}

		AttributeCertificate acparser;
		X509Role role;
		StringBuffer buf = new StringBuffer();
		try {
			// Each list element is taken as DER-encoded attribute certificate bytes, and the name
			// of its first role is appended with no separator, so the result is the names
			// concatenated in list order. A certificate with no roles throws inside the try, and
			// the method returns null.
			int len = acList.size();
			for (int i = 0; i < len; i++) {
				acparser = CertificateFactory
						.generateAttributeCertificate((byte[]) acList.get(i),
								"der");
				role = acparser.getRoles()[0];
				buf.append(role.getRoleName());
			}
		} catch (Exception e) {
			System.out.println("解析属性证书时出错：" + e);
			return null;
		}
		RoleMatcher matcher = null;
		try {
			// If the constructor throws on the concatenated text, null is returned instead of the
			// text.
			matcher = new GARoleMatcher(buf.toString());
		} catch (Exception e) {
			System.out.println("构建公安角色匹配实例出错：" + e.toString());
			return null;
		}
		// Carriage returns become line feeds for display, so a \r\n pair becomes two line feeds.
		return buf.toString().replace('\r', '\n');
	}

	/**
	 * 生成审计服务参数配面面板
	 */
	void buildAuditPanel() {
		auditPanel.setBorder(BorderFactory.createTitledBorder("审计服务参数配置"));
		auditPanel.setPreferredSize(new Dimension(320, 106));
		auditPanel.setLayout(new GridLayout(3, 1, 2, 2));

		JPanel row1 = new JPanel();
		row1.setLayout(new FlowLayout(FlowLayout.LEADING));
		needAudit.setPreferredSize(new Dimension(112, 18));
		row1.add(needAudit);
		row1.add(new JLabel("发送方式:"));
		row1.add(auditMethod);
		// Index 0 is UDP and index 1 is HTTP; fillParams, saveConfig and the sample code all rely
		// on this order.
		auditMethod.addItem("UDP");
		auditMethod.addItem("HTTP");
		auditMethod.setPreferredSize(new Dimension(60, 20));
		auditPanel.add(row1);

		JPanel row2 = new JPanel();
		row2.setLayout(new FlowLayout(FlowLayout.LEADING));
		row2.add(new JLabel("审计地址:"));
		row2.add(auditServerIP);
		auditServerIP.setPreferredSize(textFieldDim3);
		auditPanel.add(row2);

		JPanel row3 = new JPanel();
		row3.setLayout(new FlowLayout(FlowLayout.LEADING));
		row3.add(new JLabel("审计端口:"));
		row3.add(auditServerPort);
		auditServerPort.setPreferredSize(textFieldDim3);
		auditPanel.add(row3);
	}

	/**
	 * 测试配置是否可以正常工作
	 */
	void doTestConfig() {
		// The viewer opens before the checks below, so it stays visible even when a check fails.
		infoViewer.showUI("测试通过中间件获取权限");
		infoViewer.resize(560, 200);

		String certFileName = certFile.getText();
		if ("".equals(certFileName)) {
			echoInfo("请选择证书文件！");
			return;
		}
		// A null result is treated as a file that could not be turned into a certificate.
		X509Certificate userCert = PKIKit.getX509Cert(certFileName); // 获取证书
		if (userCert == null) {
			echoInfo("无法读取证书文件！");
			return;
		}

		infoViewer.appendInfo("正在用DN为\r\n[" + userCert.getSubjectDN().getName()
				+ "]\r\n的证书测试获取权限...");

		final JitAcComp jitaccomp = new JitAcComp();
		// 下面为注入PKI之LDAP地址等信息
		try {
			// A failure here is reported, but the test continues with whatever was set before the
			// exception.
			jitaccomp.setParameter(pkiLdapIP.getText(), pkiLdapPort.getText());
			jitaccomp.isCheckCertPath(this.checkRootCA.isSelected());
			jitaccomp.isCheckCRL(this.checkCRL.isSelected());
		} catch (Exception e) {
			infoViewer.appendInfo("注入PKI之LDAP参数失败！");
			infoViewer.appendInfo(e.toString());
		}
		if (this.needAudit.isSelected()) {
			// 需要审计
			jitaccomp.setNeedAudit(true);
			// Passes the item text, uppercase UDP or HTTP.
			jitaccomp.setAuditMethod(auditMethod.getSelectedItem().toString());
			try {
				jitaccomp.setAuditParameter(this.auditServerIP.getText(),
						this.auditServerPort.getText());
			} catch (Exception e) {
				infoViewer.appendInfo("注入审计信息参数失败！");
				infoViewer.appendInfo(e.toString());
			}
		} else {
			jitaccomp.setNeedAudit(false);
		}

		// 采用pmiToolkits.ini文件中的BaseDN配置
		jitaccomp.setBaseDN(prop.getProperty("BaseDN",
				"c=cn"));
		jitaccomp.setPrivilegeSetType(getSelectedPrivilegeType());
		jitaccomp.setPKICertificate(userCert);

		// The LDAP calls run on a new thread; jitaccomp is final so the anonymous class can use
		// it, and the field values are read again when the thread runs.
		new Thread() {
			public void run() {
				String privilege = "";
				try {
					// 这里要先更新一下中间件的LDAP参数
					jitaccomp.updateParam(pkiLdapIP.getText(), pkiLdapPort
							.getText(), pmiLdapIP.getText(), pmiLdapPort
							.getText(), appCode.getText(), localCode.getText());

					// Any exception from either call is reported and ends the thread before
					// dataKeeper is set.
					privilege = jitaccomp.getPrivilegeList(pmiLdapIP.getText(),
							pmiLdapPort.getText(), appCode.getText(),
							localCode.getText());
				} catch (Exception e) {
					infoViewer.appendInfo("获取权限失败！");
					infoViewer.appendInfo(e.toString());
					return;
				}

				infoViewer.appendInfo("获取权限成功！");
				// After success, dataKeeper is set, which lets the rule-viewer button rebuild
				// matcher rules later.
				infoViewer.appendInfo("权限码为[" + privilege + "]");
				// 测试通过后，获取规则匹配数据实例
				dataKeeper = DataKeeper.getInstance();
			}
		}.start();
	}

	/**
	 * 通过判断返回权限类型
	 * 
	 * @return 权限类型的值
	 */
	int getSelectedPrivilegeType() {
		// Starts at 0; the default branch also gives 0, which covers index -1 when nothing is
		// selected.
		int type = 0;
		switch (privilegeType.getSelectedIndex()) {
		case 0:
			type = -1;
			break;
		case 1:
			type = 1;
			break;
		case 2:
			type = 0;
			break;
		case 3:
			type = 2;
			break;
		default:
			type = 0;
		}
		return type;
	}

	public void showUI(Component comp) {
		JFrame frame = new JFrame("中间件配置测试工具v3547");
		// Closing the window ends the process, like the exit button.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(348, 498));
		frame.setResizable(false);

		frame.getContentPane().add(comp);

		// Determine the screen position for the frame.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		// Clamps the size used for centering so the offsets below are never negative; e.g. a
		// 1920x1080 screen and the 348x498 frame give location (786, 291).
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		frame.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
		frame.setVisible(true);
	}

	/**
	 * Console counterpart of doTestConfig that takes every setting from JMConfig rather than from
	 * the file this panel loads, and writes only to standard output.
	 */
	static void doConsoleTest(String certFileName, String appCode,
			String localCode) {
		X509Certificate userCert = PKIKit.getX509Cert(certFileName); // 获取证书
		if (userCert == null) {
			System.out.println("Can't covent file[" + certFileName
					+ "]to a CertObject");
			return;
		}
		System.out.println("Use The Cert which DN is\r\n["
				+ userCert.getSubjectDN().getName() + "]\r\n to get Privilege...");

		final JitAcComp jitaccomp = new JitAcComp();
		// 下面为注入PKI之LDAP地址等信息
		try {
			// Failures while setting the PKI parameters are printed, and the test goes on.
			jitaccomp.setParameter(JMConfig.getInstance().findByName("PKIIP"),
					JMConfig.getInstance().findByName("PKIPort"));
			jitaccomp.isCheckCertPath("true".equalsIgnoreCase(JMConfig
					.getInstance().findByName("IsCheckCertPath")));
			jitaccomp.isCheckCRL("true".equalsIgnoreCase(JMConfig.getInstance()
					.findByName("IsCheckCRL")));
		} catch (Exception e) {
			System.out.println("input PKI's LDAP parameters faild！");
			System.out.println(e.toString());
		}
		// When the value is not "true", no audit setting is made at all, unlike doTestConfig,
		// which sets it to false.
		if ("true".equalsIgnoreCase(JMConfig.getInstance().findByName("IsAudit"))) {
			// 需要审计
			jitaccomp.setNeedAudit(true);
			jitaccomp.setAuditMethod(JMConfig.getInstance().findByName(
					"AuditMethod"));
			try {
				jitaccomp.setAuditParameter(JMConfig.getInstance().findByName(
						"AuditIP"), JMConfig.getInstance()
						.findByName("AuditPort"));
			} catch (Exception e) {
				System.out.println("Input Audit parameters faild！");
				System.out.println(e.toString());
			}
		}
		jitaccomp.setBaseDN(JMConfig.getInstance().getParam("BaseDN", "c=cn"));
		// A non-numeric PrivilegeSetType throws NumberFormatException out of this method, since
		// the call is outside any try.
		jitaccomp.setPrivilegeSetType(Integer.parseInt(JMConfig.getInstance()
				.getParam("PrivilegeSetType", "0")));
		jitaccomp.setPKICertificate(userCert);

		String privilege = "";
		// On failure privilege stays "", so the last line prints empty brackets; a null return
		// prints [null].
		try {
			privilege = jitaccomp.getPrivilegeList(JMConfig.getInstance()
					.findByName("PMIIP"), JMConfig.getInstance().findByName(
					"PMIPort"), appCode, localCode);
		} catch (Exception e) {
			System.out.println("get Privilege failed！");
			System.out.println(e.toString());
		}
		// Success is reported only for a non-empty result.
		if (privilege != null && privilege.length() > 0)
			System.out.println("get Privilege successful！");
		System.out.println("The Privilege is[" + privilege + "]");

	}

	/**
	 * 程序入口点
	 * 
	 * @param args
	 *            为空时显示界面，或为1个参数：0-证书文件路径，或为3个参数：0-证书文件路径、1-应用码、2-本地码
	 */
	public static void main(String[] args) {
		System.out.println("you can give me certfile parameter to run in Console mode.\r\n"
						+ "or give three parameters certfile appCode localCode also run Console mode\r\n"
						+ "give no parameter will run in GUI mode.");

		// Two arguments act like one: the second is ignored, and both codes come from JMConfig
		// unless a third argument is present.
		if (args.length >= 1) {
			String certFileName = args[0];
			String appCode = JMConfig.getInstance().findByName("AppCode");
			String localCode = JMConfig.getInstance().findByName("LocalCode");
			if (args.length >= 3) {
				appCode = args[1];
				localCode = args[2];
			}
			System.out.println("Use cert[" + certFileName + "] to test...");
			System.out.println("appCode is [" + appCode + "],localCode is["
					+ localCode + "]");
			doConsoleTest(certFileName, appCode, localCode);
			// Exits with 0 whatever the test result.
			System.exit(0);
		} else {
			// 下面试图设置swing组件的系统默认风格
			try {
				// A look-and-feel failure is only printed; the window then opens with the default
				// look.
				UIManager
						.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			ConfigKit ck = new ConfigKit();
			// initUI must run before showUI, since construction only creates the empty components.
			ck.initUI();
			ck.showUI(ck);
		}
	}

}
