/*
 * Static helpers that read XML into a detached JDOM root element, write an element to a file, and
 * turn an element into text or back. Every parser comes from newBuilder. Parse and output failures
 * are printed rather than thrown, and the readers then return null.
 */
package com.talvevo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * @Description: XML相关工具类
 */
public class XMLKit {

	/**
	 * 创建不解析外部实体的SAXBuilder
	 */
	private static SAXBuilder newBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references stay as nodes instead of being replaced by their text.
		builder.setExpandEntities(false);
		return builder;
	}

	public static Element getRootElement(File xmlFile) {
		Element root = null;
		try {
			Document doc = newBuilder().build(xmlFile);
			// Detaching gives a parentless root that can be placed in another document or passed
			// to writeElementToFile.
			root = doc.detachRootElement();
			return root;
		} catch (Exception e) {
			// Any failure yields null, which PressureTestServlet.init checks for.
			e.printStackTrace();
			return null;
		}
	}

	public static Element getRootElement(InputStream inputStream) {
		Element root = null;
		try {
			Document doc = newBuilder().build(inputStream);
			root = doc.detachRootElement();
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeElementToFile(Element e, File fileObj, String enCode) {
		try (FileOutputStream fow = new FileOutputStream(fileObj)) {
			// A null encoding falls back to UTF-8.
			XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding(enCode == null ? "UTF-8" : enCode));
			// new Document(e) needs e to have no parent; detaching afterwards lets the same
			// element be written again, as PressureTestServlet does on every request.
			xo.output(new Document(e), fow);
			e.detach();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void writeElementToFile(Element e, File fileObj) {
		try (FileOutputStream fow = new FileOutputStream(fileObj)) {
			XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
			xo.output(new Document(e), fow);
			e.detach();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void writeElementToFile(Element e, String fileName) {
		writeElementToFile(e, new File(fileName));
	}

	public static void writeElementToFile(Element e, String fileName, String enCode) {
		writeElementToFile(e, new File(fileName), enCode);
	}

	public static Element parseElement(String xmlCode) {
		Element e = null;
		try {
			// Returns null when the text cannot be parsed.
			e = newBuilder().build(new StringReader(xmlCode)).detachRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return e;
	}

	public static String Element2Str(Element e, String enCode) {
		StringWriter sw = new StringWriter();
		try {
			XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding(enCode == null ? "UTF-8" : enCode));
			// Only the element is written, with no XML declaration.
			xo.output(e, sw);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return sw.toString();
	}

	public static void main(String[] args) {
		// Manual demo: prints a built element as text, then reads GARole.xml from the working
		// directory and prints its root name.
		Element node = new Element("Role");
		node.setAttribute("code", "");
		node.setAttribute("name", "");
		Element appCode = new Element("ApplicationCode");
		appCode.setAttribute("Operater", "");
		appCode.setText("ApplicationCodeValueAll");
		node.addContent(appCode);
		String str = Element2Str(node, "");
		System.out.println("str=\r\n" + str);
		Element root = getRootElement(new File("GARole.xml"));
		System.out.println(root.getName());
		root.setAttribute("", "");
		System.out.println(root.getAttributeValue(""));
	}
}
