/*
 * Chooses which command object a Digester rule creates for an element by an exact, case-sensitive
 * match on its type attribute; a missing or unknown type yields an IgnoreCommand, not an error.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import jp.co.evrovel.openstaging.jobmanager.etl.command.CSVBridgeCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CustomScriptCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.DBBridgeCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.ETLCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.IgnoreCommand;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * 実行するコマンドのタイプでインスタンスを生成する。
 *
 */
class CommandCreationFactory extends AbstractObjectCreationFactory {
	public Object createObject(Attributes attrs) throws Exception {
		String type = attrs.getValue("type");
		if (type != null) {
			if ("JDBCBridge".equals(type)) {
				return new DBBridgeCommand();
			}
			else if ("csv".equals(type)) {
				return new CSVBridgeCommand();
			}
			else if ("ETL".equals(type)) {
				return new ETLCommand();
			}
			else if ("customscript".equals(type)) {
				return new CustomScriptCommand();
			}
		}
		// Reached when type is null or matches none of the four names, e.g. "csv " with a space,
		// so parsing goes on with a placeholder command.
		return new IgnoreCommand();
	}
}
