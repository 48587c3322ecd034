package jp.co.evrovel.openstaging.sqlmanager.dao;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesDef;

/**
 * ジョブからコマンドを作成します。
 */
public class CommandCreatorDAO {

	/**
	 * DBオブジェクトのカラムの型を、接続元から接続先のデータベースの型に変換します（sqltypes.xml）。
	 * 変換できない型があればSQLTypeConvertExceptionになります。
	 */
	public static DBObject convertDBObject(DBObject dbObject, ConnectObject src, ConnectObject dest,
			SQLTypesDef typesDef) throws Exception {
		return CommonUtils.convertDBObject(dbObject, src.getDb(), dest.getDb());
	}
}
