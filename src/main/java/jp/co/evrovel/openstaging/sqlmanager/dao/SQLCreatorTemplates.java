/*
 * Loads an SQL dialect definition from an XML property file. The first SQL element, found
 * depth-first, becomes the root for XPath lookups through JXPath. getValue and getNode answer
 * those lookups and throw JobXMLParseException when nothing matches. The constructor uses getValue
 * to find the procedure template files and read them into the public string fields, with all paths
 * relative to the resource directory.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;


import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SQLCreatorTemplates {
	/**
	 * These hold template bodies filled by the constructor. loadDimension and loadFact stay empty
	 * when their files cannot be read.
	 */
	public String all = "";
	public String lookup = "";
	public String load = "";
	public String lookupRemove = "";
	public String loadDimension = "";
	public String loadFact = "";

	protected JXPathContext context;

	public SQLCreatorTemplates(String propertyFile) throws Exception {
		this(Constants.SQL_COMMAND_PATH, propertyFile);
	}

	public SQLCreatorTemplates(String resourceDir, String propertyFile) throws Exception {
		String dir = StringUtil.getDirPath(resourceDir);
		// SQLのプロパティファイルを開く（外部エンティティは読み込まない）
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(dir + propertyFile);
		Element root = document.getDocumentElement();
		Element sqlElement = getSQLElement(root);
		context = JXPathContext.newContext(sqlElement);
		// プロパティファイルの読み込み
		all = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/All"));
		lookup = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/Lookup"));
		load = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/Load"));
		lookupRemove = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/LookupRemove"));
		// These two are optional: any failure, including a missing key, leaves them empty. If
		// LoadDimension fails, LoadFact is not attempted.
		try {
			loadDimension = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/LoadDimension"));
			loadFact = SQLCreatorDAO.getTemplate(dir + getValue("Procedure/PropertyFile/LoadFact"));
		} catch(Exception e) {
			// 取得できない場合は空のままとする
		}
	}

	protected Element getSQLElement(Element root) {
		// Pre-order depth-first search: each element child is tested by name before its own
		// subtree, and that subtree is searched before the next sibling. Returns null when no SQL
		// element exists.
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();
				if (nodeName.equals("SQL")) {
					return (Element)child;
				}
				Element r = getSQLElement((Element)child);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}


	/**
	 * Uses the same search order as getSQLElement, looking for a FunctionList element.
	 */
	protected Node getFunctionListNode(Element root) {
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();
				if (nodeName.equals("FunctionList")) {
					return (Element)child;
				}
				Node r = getFunctionListNode((Element)child);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * テンプレートから値を取得する。
	 * @param prop
	 * @return
	 * @throws JobXMLParseException
	 */
	public String getValue(String prop) throws JobXMLParseException {
		// The path is evaluated against the SQL element, and a null result means no match.
		String r = (String)context.getValue(prop);
		if (r == null) {
			throw new JobXMLParseException("cannnot find property:" + prop);
		}
		return r;
	}

	public Node getNode(String tempXpath) throws JobXMLParseException  {
		Pointer pointer = context.getPointer(tempXpath);
		if (pointer == null) {
			throw new JobXMLParseException("cannnot find xpath:" + tempXpath);
		}
		return (Element)pointer.getNode();
	}

}
