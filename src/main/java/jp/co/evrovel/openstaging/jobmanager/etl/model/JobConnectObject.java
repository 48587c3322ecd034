/*
 * Connect reference read from XML attributes, made of a connect number and a connect object id.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class JobConnectObject {
	/**
	 * Connectオブジェクト連携番号
	 */
	public int connectNo = -1;
	//Connectマスタ照会用ID
	public String connectObjectId = "";

	/**
	 * XML文字列から本クラスの情報を取得
	 * @param attrs
	 */
	public JobConnectObject(Attributes attrs) {
		// A missing or non-numeric connectNo is swallowed here, leaving the value at -1.
		try
		{
			connectNo = Integer.parseInt(attrs.getValue("connectNo"));
		}
		catch( Exception e )
		{
			
		}
		// Becomes null when the attribute is absent, replacing the "" default.
		connectObjectId = attrs.getValue("connectObjectId");
	}
}
