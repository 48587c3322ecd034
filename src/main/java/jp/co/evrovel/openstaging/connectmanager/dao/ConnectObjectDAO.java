/*
 * Sets up a Commons Digester that turns a ConnectObject XML document into the model. The root
 * element becomes a ConnectObject whose URL, User, Password and InitScript children set
 * properties. DBRepository, DBObject, DBColumn and DBIndex elements are created and handed to
 * their parent by setNext rules. An index resolves its column references through its owning
 * DBObject, so the parent link is set when the DBIndex element begins, before any DBIndexColumn
 * child calls addColumn. Parsing is done through the parse method inherited from AbstractDAO.
 */
package jp.co.evrovel.openstaging.connectmanager.dao;

import javax.xml.parsers.SAXParserFactory;

import jp.co.evrovel.openstaging.common.dao.AbstractDAO;
import jp.co.evrovel.openstaging.common.dao.GenericCreateFactory;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.SetTopRule;
import org.xml.sax.Attributes;

public class ConnectObjectDAO extends AbstractDAO {

	public ConnectObjectDAO() throws Exception {
		// The digester field is inherited, and every rule below is registered on this one
		// instance.
		digester = new Digester(SAXParserFactory.newInstance().newSAXParser());

		digester.addFactoryCreate("ConnectObject", new GenericCreateFactory(ConnectObject.class));
		digester.addBeanPropertySetter("ConnectObject/URL", "url");
		digester.addBeanPropertySetter("ConnectObject/User", "user");
		digester.addBeanPropertySetter("ConnectObject/Password", "password");
		digester.addBeanPropertySetter("ConnectObject/InitScript", "initScript");

		digester.addObjectCreate("ConnectObject/DBRepository", DBRepository.class);
		digester.addSetNext("ConnectObject/DBRepository", "setRepository");

		String dbObjectElement = "ConnectObject/DBRepository/DBObject";
		digester.addFactoryCreate(dbObjectElement, new GenericCreateFactory(DBObject.class));
		// A setNext rule fires at the element's end. A DBObject is therefore passed to the
		// repository's addDBObject only after its columns and indexes have been attached.
		digester.addSetNext(dbObjectElement, "addDBObject");

		//DBObject/DBColumns
		String dbColumnElement = "ConnectObject/DBRepository/DBObject/DBColumns/DBColumn";
		digester.addFactoryCreate(dbColumnElement, new GenericCreateFactory(DBColumn.class));
		// Columns are added to the DBObject at each DBColumn end. An index column that refers to a
		// column not yet added gets null from getColumn, and DBIndex.addColumn then throws
		// IllegalArgumentException.
		digester.addSetNext(dbColumnElement, "addColumn");

		//DBObject/DBIndexes
		String dbIndexElement = "ConnectObject/DBRepository/DBObject/DBIndexes/DBIndex";
		digester.addFactoryCreate(dbIndexElement, new GenericCreateFactory(DBIndex.class));
		digester.addSetNext(dbIndexElement, "addIndex");

		//DBIndex作成直後(begin時)に親のDBObjectをsetDBObjectで設定する(DBIndexColumnのaddColumnがdbObjectを参照するため)
		digester.addRule(dbIndexElement, new SetTopRuleStartsOnBegin("setDBObject"));

		// At the element's end, the dbIndexColumnId attribute is passed as the single argument to
		// DBIndex.addColumn(String) on the index at the top of the stack.
		String dbIndexColumnElement = "ConnectObject/DBRepository/DBObject/DBIndexes/DBIndex/DBIndexColumn";
		digester.addCallMethod(dbIndexColumnElement,"addColumn",1,new Class[]{String.class});
		digester.addCallParam(dbIndexColumnElement,0,"dbIndexColumnId");
	}

	

	/**
	 * SetTopRuleの処理をend時ではなくbegin時に実行するルール
	 */
	private class SetTopRuleStartsOnBegin extends SetTopRule {
		public SetTopRuleStartsOnBegin(String methodName){
			super(methodName);
		}

		/**
		 * Calling super.end right after super.begin makes SetTopRule call setDBObject on the new
		 * DBIndex (the top) with the DBObject beneath it. This happens at once, before the child
		 * elements are processed.
		 */
		public void begin(String namespace,String name,
				Attributes attributes) throws Exception {
			super.begin(namespace, name, attributes);
			super.end(namespace, name);
		}
		/**
		 * Left empty so that setDBObject is not called a second time at the element's end.
		 */
		public void end (String namespace, String name){

		}
	}
}
