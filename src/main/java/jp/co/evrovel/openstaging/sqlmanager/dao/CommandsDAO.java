/*
 * Builds a Digester that turns a Commands XML document into a Commands object holding typed
 * command objects. Each command can carry source, execute and target WorkObjects groups of
 * BasicWorkObject entries. Element attributes are copied as properties, and setNext rules link
 * each finished child to its parent to form the tree. The digester field is inherited and assigned
 * here, so it is ready once the constructor returns.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import javax.xml.parsers.SAXParserFactory;

import jp.co.evrovel.openstaging.common.dao.AbstractDAO;
import jp.co.evrovel.openstaging.common.dao.GenericCreateFactory;
import jp.co.evrovel.openstaging.jobmanager.etl.model.Commands;

import org.apache.commons.digester.Digester;

/**
 * コマンド実行リストの原始ファイルを読み込むためのDigesterを設定するクラス。
 */
public class CommandsDAO extends AbstractDAO {

	public CommandsDAO() throws Exception {
		super();
		// デジェスタの作成（外部エンティティは読み込まない）
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// These three features stop the parser from reading outside files named in entity
		// declarations or a DTD; an unsupported feature makes setFeature throw, which fails
		// construction.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		digester = new Digester(factory.newSAXParser());
		// Commandsタグ
		digester.addFactoryCreate("Commands", new GenericCreateFactory(Commands.class));
		digester.addSetProperties("Commands");
		// Commands/Commandタグ
		digester.addFactoryCreate("Commands/Command", new CommandCreationFactory());
		// Commands/Command/SourceWorkObjectsタグ
		digester.addObjectCreate("Commands/Command/SourceWorkObjects", "jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects");
		digester.addSetProperties("Commands/Command/SourceWorkObjects");
		// Commands/Command/SourceWorkObjects/WorkObjectタグ
		digester.addObjectCreate("Commands/Command/SourceWorkObjects/WorkObject", "jp.co.evrovel.openstaging.jobmanager.etl.model.BasicWorkObject");
		digester.addSetProperties("Commands/Command/SourceWorkObjects/WorkObject");
		// setNext fires at the element's end and calls addWorkObject on the WorkObjects just below
		// it on the stack; the whole group is then handed to the command by the next rule.
		digester.addSetNext("Commands/Command/SourceWorkObjects/WorkObject", "addWorkObject");
		digester.addSetNext("Commands/Command/SourceWorkObjects", "setSourceWorkObjects");
		// Commands/Command/ExecuteWorkObjectsタグ
		digester.addObjectCreate("Commands/Command/ExecuteWorkObjects", "jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects");
		digester.addSetProperties("Commands/Command/ExecuteWorkObjects");
		// Commands/Command/ExecuteWorkObjects/WorkObject
		digester.addObjectCreate("Commands/Command/ExecuteWorkObjects/WorkObject", "jp.co.evrovel.openstaging.jobmanager.etl.model.BasicWorkObject");
		digester.addSetProperties("Commands/Command/ExecuteWorkObjects/WorkObject");
		digester.addSetNext("Commands/Command/ExecuteWorkObjects/WorkObject", "addWorkObject");
		digester.addSetNext("Commands/Command/ExecuteWorkObjects", "setExecuteWorkObjects");
		// Commands/Command/TargetWorkObjectsタグ
		digester.addObjectCreate("Commands/Command/TargetWorkObjects", "jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects");
		digester.addSetProperties("Commands/Command/TargetWorkObjects");
		// Commands/Command/TargetWorkObjects/WorkObject
		digester.addObjectCreate("Commands/Command/TargetWorkObjects/WorkObject", "jp.co.evrovel.openstaging.jobmanager.etl.model.BasicWorkObject");
		digester.addSetProperties("Commands/Command/TargetWorkObjects/WorkObject");
		digester.addSetNext("Commands/Command/TargetWorkObjects/WorkObject", "addWorkObject");
		digester.addSetNext("Commands/Command/TargetWorkObjects", "setTargetWorkObjects");
		// Commands/Command タグ
		digester.addSetNext("Commands/Command", "addCommand");
	}
}
