/*
 * Exercises the ConfigKit settings window by finding its buttons by caption and clicking them,
 * with message boxes sent into a list by the Kit subclass. pmiToolkits.ini in the runtime's home
 * directory is copied before each test and written back afterwards, so saves made here don't carry
 * over. Jobs that fill the viewer run on their own threads, so the tests poll its text until the
 * expected words appear.
 */
package com.talvevo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvevo.Demo;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings window's buttons, with its message dialogs caught (they would block). */
class ConfigKitTest {

	static class Kit extends ConfigKit {
		/**
		 * Messages in the order they were shown; tests index them 0, 1 and 2 across successive
		 * clicks.
		 */
		final List<String> messages = new ArrayList<String>();

		void echoInfo(String msg) {
			messages.add(msg);
		}

		/** Reads the settings only while they are a file (a failed read would end the JVM). */
		void loadProperties() {
			// The save-failure test swaps the file for a directory, and this guard skips loading
			// in that case.
			if (Files.isRegularFile(ini)) {
				super.loadProperties();
			}
		}
	}

	/**
	 * The file the window saves to, which the save test reads back.
	 */
	static final Path ini = Paths.get(System.getProperty("java.home"), "pmiToolkits.ini");

	byte[] shipped;

	Kit kit;

	@BeforeEach
	void openWindow() throws Exception {
		Demo.start();
		// Copied before the window loads the file, and written back in closeWindow.
		shipped = Files.readAllBytes(ini);
		kit = new Kit();
		kit.initUI();
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Writes the copy back before disposing of the viewer frame, which opens in initUI.
		Files.write(ini, shipped);
		kit.infoViewer.frame.dispose();
	}

	/**
	 * Searches nested containers depth-first for the first button with exactly this caption,
	 * returning null when none exists, so click would then throw NullPointerException.
	 */
	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			JButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	void click(String text) {
		button(kit, text).doClick();
	}

	/** The viewer's text once it holds expected (its jobs run on their own threads). */
	String viewer(String expected) throws Exception {
		// Polls up to 200 times at 100 ms, about 20 seconds, then asserts so that a timeout
		// reports the text seen.
		for (int i = 0; i < 200 && !kit.infoViewer.viewer.getText().contains(expected); i++) {
			Thread.sleep(100);
		}
		assertTrue(kit.infoViewer.viewer.getText().contains(expected), kit.infoViewer.viewer.getText());
		return kit.infoViewer.viewer.getText();
	}

	@Test
	void settingsShownSavedAndReloaded() throws Exception {
		assertEquals("127.0.0.1", kit.pkiLdapIP.getText());
		assertEquals(Demo.PORT, kit.pmiLdapPort.getText());
		assertEquals(Demo.APP, kit.appCode.getText());
		// The combo index is one more than the saved PrivilegeSetType: index 3 below is written as
		// 2.
		assertEquals(2, kit.privilegeType.getSelectedIndex());

		// A blank port gets a prompt, and the file stays byte for byte as shipped.
		kit.auditServerPort.setText(" ");
		click("保存配置");
		assertEquals("请输入AQS端口!", kit.messages.get(0));
		assertArrayEquals(shipped, Files.readAllBytes(ini));

		kit.auditServerPort.setText("3001");
		kit.privilegeType.setSelectedIndex(3);
		click("保存配置");
		assertEquals("参数保存成功！", kit.messages.get(1));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(ini.toFile())) {
			saved.load(in);
		}
		assertEquals("3001", saved.getProperty("AuditPort"));
		assertEquals("2", saved.getProperty("PrivilegeSetType"));
		// A save writes back the other settings too, such as the extension mapping Ext1.
		assertEquals("1.2.86.53525105.0.1=PositionLevel", saved.getProperty("Ext1"));

		kit.auditServerPort.setText("9");
		// Loading replaces the typed 9 with the saved 3001.
		click("载入配置");
		assertEquals("3001", kit.auditServerPort.getText());

		// a settings file that can't be written is reported, not shown as saved
		Files.delete(ini);
		Files.createDirectory(ini);
		try {
			click("保存配置");
			assertTrue(kit.messages.get(2).contains("失败"), kit.messages.get(2));
		} finally {
			Files.delete(ini);
		}
	}

	@Test
	void cacheFileBuiltAndShown() throws Exception {
		// Building runs on another thread, so the test waits for the completion text before
		// viewing.
		click("构建缓存文件");
		viewer("构建完毕");
		click("查看缓存文件");
		// The built cache holds two certificates and one CRL, the root and BJCA entries that
		// DataKeeperTest checks.
		viewer("缓存中共有证书[2]项，有CRL[1]项");
	}

	@Test
	void roleDefinitionsShown() throws Exception {
		click("查看定义");
		// Definitions appear as XML, including the custom role 21230200 with type 2.
		assertTrue(viewer("<Roles>").contains("<Role code=\"21230200\" name=\"Station110105\" type=\"2\">"));
	}

	@Test
	void privilegeTestOnADemoCertificate() throws Exception {
		click("测试配置");
		// With no certificate file chosen, the test button only prompts.
		assertEquals("请选择证书文件！", kit.messages.get(0));
		// The licence flag is forced on so the lookup can return codes.
		Demo.setLicence(true);
		kit.certFile.setText(Demo.BASEDIR + "/stubs/demo/ZhangSan.cer");
		click("测试配置");
		assertTrue(viewer("权限码为[").contains("权限码为[121:141]"));
	}

	@Test
	void sampleCodeShown() throws Exception {
		click("改造代码");
		String code = viewer("</html>");
		// The generated sample embeds the configured address, port and codes as string literals.
		assertTrue(code.contains("jitaccomp.setParameter(\"127.0.0.1\",\"" + Demo.PORT + "\");"), code);
		assertTrue(code.contains("\"127.0.0.1\",\"" + Demo.PORT + "\",\"23100\",\"110000\");"), code);
	}
}
