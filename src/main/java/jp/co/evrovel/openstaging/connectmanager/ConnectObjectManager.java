/*
 * Loads a ConnectObject by parsing the XML file in the data-source directory whose name is the id
 * plus ".xml". Each call creates a new ConnectObjectDAO, and the int overload converts the id to
 * text and delegates.
 */
package jp.co.evrovel.openstaging.connectmanager;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.dao.ConnectObjectDAO;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;

/**
 * ConnectObject取得API。
 * データソースディレクトリの<connectObjectId>.xmlファイルから読み込むAPI
 */
public class ConnectObjectManager {
	private ConnectObjectManager(){}
	/** ConnectObject取得 */
	public static ConnectObject getConnectObject(String connectObjectId) throws Exception{
		ConnectObjectDAO dao = new ConnectObjectDAO();
		// The path is the directory returned by StringUtil.getDirPath followed by the id and
		// ".xml", so id 5 reads the file "5.xml" there.
		return (ConnectObject) dao.parse(StringUtil.getDirPath(Constants.DATASOURCE_PATH)+connectObjectId+".xml");
	}
	public static ConnectObject getConnectObject(int connectObjectId) throws Exception{
		return getConnectObject(String.valueOf(connectObjectId));
	}
	
}
