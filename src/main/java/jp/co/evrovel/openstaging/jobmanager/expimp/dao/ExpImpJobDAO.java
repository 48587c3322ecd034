/*
 * Configures a Commons Digester that maps an export/import job XML onto an ExpImpJob. The Job
 * element creates the job, and the ReturnCode and LogFile texts set its properties. The two
 * ConnectObject elements set the source and destination connection IDs from their attribute, and
 * each ExportTable becomes an attribute map added to the job.
 */
package jp.co.evrovel.openstaging.jobmanager.expimp.dao;

import javax.xml.parsers.SAXParserFactory;

import jp.co.evrovel.openstaging.common.dao.AbstractDAO;
import jp.co.evrovel.openstaging.common.dao.AttributesCreationFactory;
import jp.co.evrovel.openstaging.jobmanager.expimp.model.ExpImpJob;

import org.apache.commons.digester.Digester;

/**
 * エクスポート/インポートジョブXMLのパーサ
 */
public class ExpImpJobDAO extends AbstractDAO {

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public ExpImpJobDAO() throws Exception {
		super();
		// The digester field comes from AbstractDAO, and each DAO gets its own SAX parser.
		digester = new Digester(SAXParserFactory.newInstance().newSAXParser());
		digester.addObjectCreate("Job", ExpImpJob.class);
		// The body text of each matched element is passed to the named setter.
		digester.addBeanPropertySetter("Job/JobProperty/ReturnCode/SuccessCode", "successCode");
		digester.addBeanPropertySetter("Job/JobProperty/ReturnCode/ErrorCode", "errorCode");
		digester.addBeanPropertySetter("Job/JobProperty/LogFile", "logFile");
		// 移行元・移行先のデータソースID
		digester.addSetProperties("Job/JobProperty/ConnectObjects/ExportConnectObject",
				"connectObjectId", "exportConnectObjectId");
		// The connectObjectId attribute is renamed to importConnectObjectId here, so the same
		// attribute name fills a different property on each of the two elements.
		digester.addSetProperties("Job/JobProperty/ConnectObjects/ImportConnectObject",
				"connectObjectId", "importConnectObjectId");
		// 移行対象テーブル（属性のMap）
		digester.addFactoryCreate("Job/ExportTables/ExportTable", new AttributesCreationFactory());
		// This rule is registered after the create rule for the same pattern, so its end step runs
		// while the map is still on the stack and passes it to the job's addExportTable.
		digester.addSetNext("Job/ExportTables/ExportTable", "addExportTable");
	}
}
