/*
 * Parses the SQL types definition XML with Commons Digester into an SQLTypesDef tree of groups,
 * each holding SQLTypes lists of SQLType entries. The constructor registers rules that create each
 * object and attach it to its parent through addGroup, addSQLTypes and addSQLType. getSQLTypeDef
 * parses the file on first use and caches the result statically.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import javax.xml.parsers.SAXParserFactory;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.common.dao.AbstractDAO;
import jp.co.evrovel.openstaging.common.dao.GenericCreateFactory;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLType;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypes;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesDef;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesGroup;

import org.apache.commons.digester.Digester;

public class SQLTypesDefDAO extends AbstractDAO {
	/**
	 * Once set, later calls return this same object instead of reading the file again.
	 */
	private static SQLTypesDef parsedObject = null;

	public SQLTypesDefDAO() throws Exception {
		super();
		// 外部エンティティは読み込まない
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		digester = new Digester(factory.newSAXParser());

		digester.addObjectCreate("SQLTypesDef", SQLTypesDef.class);

		// 入力ファイルの読み込み
		digester.addObjectCreate("SQLTypesDef/Groups/Group", SQLTypesGroup.class);
		// addSetNext fires when the element ends and passes the new group to its parent's addGroup
		// method.
		digester.addSetNext("SQLTypesDef/Groups/Group",
				"addGroup");
		digester.addFactoryCreate("SQLTypesDef/Groups/Group/SQLTypes",
				new GenericCreateFactory(SQLTypes.class));
		digester.addSetNext("SQLTypesDef/Groups/Group/SQLTypes",
				"addSQLTypes");
		digester.addFactoryCreate("SQLTypesDef/Groups/Group/SQLTypes/SQLType",
				new GenericCreateFactory(SQLType.class));
		digester.addSetNext("SQLTypesDef/Groups/Group/SQLTypes/SQLType",
				"addSQLType");

	}

	/**
	 * The file name comes from the SQLTypes.properties message key, resolved under the SQL command
	 * directory.
	 */
	public static SQLTypesDef getSQLTypeDef() throws Exception {
		if (parsedObject == null) {
			String path = StringUtil.getDirPath(Constants.SQL_COMMAND_PATH)
					+ Messages.getString("SQLTypes.properties");

			parsedObject = (SQLTypesDef)new SQLTypesDefDAO().parse(path);
		}
		return parsedObject;
	}

}
