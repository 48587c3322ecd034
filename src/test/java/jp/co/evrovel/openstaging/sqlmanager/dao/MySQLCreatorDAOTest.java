/*
 * Generates the MySQL routine for ETL job J350 and runs it on a real MariaDB server through the
 * same DAO calls the ETL command uses. run writes the job and data source and generates the
 * routine script. It then recreates the source, lookup and target tables and the lookup and load
 * error log tables, registers the routine and calls it, returning its result. The tests then read
 * the target table, both log tables and the procedure log row. A last test checks how MySQLUtil
 * reads live tables into a DBRepository.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.dbutil.MySQLUtil;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.ETLJobDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.UtilDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;

/** MySQL (MariaDB) side of the SQL layer, on the real server. */
class MySQLCreatorDAOTest {

	/**
	 * Data source 35 stores three tables, and the stored widths can differ from the live ones:
	 * my3_src.name is stored as varchar(20) but created as varchar(30), which lets a 26-letter
	 * name reach the load step.
	 */
	private static final String DATASOURCE = "<ConnectObject version=\"1.0\" connectObjectId=\"35\" connectObjectName=\"my\" db=\"MySQL\">"
			+ "<URL>jdbc:mysql://127.0.0.1:3306/test</URL><User>root</User><Password></Password><InitScript></InitScript>"
			+ "<DBRepository>" + table(1, "my3_src", "id:int:-1:true", "code:varchar:10", "name:varchar:20")
			+ table(2, "my3_lk", "code:varchar:10:true", "cname:varchar:20")
			+ table(3, "my3_dst", "id:int:-1:true", "name:varchar:20", "cname:varchar:20")
			+ "</DBRepository></ConnectObject>";

	private static String table(int id, String name, String... columns) {
		// Each column spec is name:type:length, and any fourth field marks a primary key; id and
		// number both follow position, so "code:varchar:10:true" in first place gives id 1 and key
		// true.
		StringBuilder sb = new StringBuilder("<DBObject dbObjectId=\"" + id + "\" dbObjectName=\"" + name
				+ "\" dbObjectType=\"TABLE\"><DBColumns>");
		for (int i = 0; i < columns.length; i++) {
			String[] c = columns[i].split(":");
			sb.append("<DBColumn dbColumnNo=\"" + (i + 1) + "\" dbColumnId=\"" + (i + 1) + "\" dbColumnName=\"" + c[0]
					+ "\" dataType=\"" + c[1] + "\" dataLength=\"" + c[2] + "\" primaryKey=\"" + (c.length > 3) + "\"/>");
		}
		return sb.append("</DBColumns></DBObject>").toString();
	}

	/** tableview 1 → extract 2 → transform 3 → lookup 4 → load 5 → tableview 6 */
	private static String job(String dataLoad, String triggerCount) {
		// Every work object after the first names its single predecessor through this template.
		String pos = "<Position><PreviousWorkObjects><WorkObject workObjectId=\"%d\"/></PreviousWorkObjects></Position>";
		// Extract items 1 to 3 take my3_src's id, code and name, ordered by id, and the transform
		// upper-cases item 3. The converting lookup matches item 2 against my3_lk's code and
		// replaces it with cname, removing and logging records without a match. The load writes
		// item 1 to id, item 3 to name and item 2 to cname of my3_dst.
		return "<Job jobId=\"J350\" jobName=\"my3\"><JobProperty><ProcessDate>Today</ProcessDate>"
				+ "<ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode>"
				+ "<CheckRecordCount>0</CheckRecordCount><LogFile logLevel=\"3\">WEB-INF/log/J350.log</LogFile>"
				+ "<ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"35\"/></ConnectObjects></JobProperty><WorkFlow>"
				+ "<WorkObject workObjectId=\"1\" workType=\"tableview\" dbObjectId=\"1\" connectNo=\"1\">"
				+ "<Config><ObjectType>table</ObjectType></Config></WorkObject>"
				+ "<WorkObject workObjectId=\"2\" workType=\"extract\" connectNo=\"1\"><Config><Items>"
				+ "<Item index=\"1\"><SelectClause anotherName=\"e1\">[%1.1%]</SelectClause><OrderBy orderByNo=\"1\" type=\"asc\"/></Item>"
				+ "<Item index=\"2\"><SelectClause anotherName=\"e2\">[%1.2%]</SelectClause></Item>"
				+ "<Item index=\"3\"><SelectClause anotherName=\"e3\">[%1.3%]</SelectClause></Item>"
				+ "</Items></Config>" + String.format(pos, 1) + "</WorkObject>"
				+ "<WorkObject workObjectId=\"3\" workType=\"transform\" connectNo=\"1\"><Config><Items>"
				+ "<Item index=\"3\"><Sql>upper([%3%])</Sql></Item></Items></Config>" + String.format(pos, 2) + "</WorkObject>"
				+ "<WorkObject workObjectId=\"4\" workType=\"lookup\" connectNo=\"1\"><Config><Items>"
				+ "<Item index=\"2\" outputObjectId=\"2\" outputColumnId=\"2\"><LookupTarget dbObjectId=\"2\" dbColumnId=\"1\"/></Item>"
				+ "</Items><Other><Lookup execute=\"true\" lookupType=\"convert\"><NoExistRecords><Remove execute=\"true\">"
				+ "<ToFile execute=\"true\"><File>my3.txt</File></ToFile></Remove></NoExistRecords></Lookup></Other></Config>"
				+ String.format(pos, 3) + "</WorkObject>"
				+ "<WorkObject workObjectId=\"5\" workType=\"load\" connectNo=\"1\"><Config><Items>"
				+ "<Item index=\"1\"><Target dbObjectId=\"3\" dbColumnId=\"1\"/></Item>"
				+ "<Item index=\"3\"><Target dbObjectId=\"3\" dbColumnId=\"2\"/></Item>"
				+ "<Item index=\"2\"><Target dbObjectId=\"3\" dbColumnId=\"3\"/></Item></Items>"
				+ "<Other><Dataload>" + dataLoad + "</Dataload><CommitRecordCount>1000</CommitRecordCount>"
				+ "<ErrorOccur stopJobFLG=\"true\"><TriggerErrorRecordCount>" + triggerCount + "</TriggerErrorRecordCount></ErrorOccur>"
				+ "</Other></Config>" + String.format(pos, 4) + "</WorkObject>"
				+ "<WorkObject workObjectId=\"6\" workType=\"tableview\" dbObjectId=\"3\" connectNo=\"1\">"
				+ "<Config><ObjectType>table</ObjectType></Config>" + String.format(pos, 5) + "</WorkObject>"
				+ "</WorkFlow></Job>";
	}

	private static ConnectObject co() throws Exception {
		// The file is rewritten on each call, so every test starts from the same stored
		// repository.
		TestRoot.write("datasource/35.xml", DATASOURCE);
		return ConnectObjectManager.getConnectObject(35);
	}

	/**
	 * Collects the job's work objects of one class, in the job's order.
	 */
	private static <T> List<T> of(ETLJob job, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (WorkObject wo : job.getWorkObjects()) {
			if (type.isInstance(wo)) {
				list.add(type.cast(wo));
			}
		}
		return list;
	}

	private static void exec(Connection conn, String... sqls) throws Exception {
		try (Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/**
	 * Renders each row as comma-joined columns ending in ";"; a SQL NULL becomes the text null,
	 * since StringBuilder appends a null String that way.
	 */
	private static String rows(Connection conn, String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= n; i++) {
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				sb.append(";");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the job, generates its routine, creates the tables the routine needs, registers it twice (the second
	 * time over the first) and calls it as the ETL command does; returns the routine's result.
	 */
	private static String run(Connection conn, String dataLoad, String triggerCount, String srcRows, String dstRows)
			throws Exception {
		String jobFile = TestRoot.write("job/etl/J350.xml", job(dataLoad, triggerCount)).toString();
		ETLJob job = (ETLJob) new ETLJobDAO().parse(jobFile);
		ConnectObject co = co();
		SQLCreatorTemplates t = DBUtilManager.getSQLCreatorTemplates(co.getDb());
		MySQLCreatorDAO dao = (MySQLCreatorDAO) DBUtilManager.getSQLCreatorDAO(co.getDb());
		// Generated scripts and log files go to the log folder beside conf.
		String dir = TestRoot.conf().getParent().resolve("log").toString();
		ExtractWorkObject extract = of(job, ExtractWorkObject.class).get(0);
		LookupWorkObject lookup = of(job, LookupWorkObject.class).get(0);
		LoadWorkObject load = of(job, LoadWorkObject.class).get(0);
		// The script is generated before the tables exist, from the stored repository alone; the
		// extract's single predecessor is the source table view.
		String script = dao.generateExecuteScriptFile(job,
				new TableViewWorkObject[] { (TableViewWorkObject) job.getPreviousWorkObjects(extract)[0] }, extract,
				of(job, TransformWorkObject.class).toArray(new TransformWorkObject[0]),
				load, new LookupWorkObject[] { lookup }, co, t, dir);
		// The tables are recreated for each run with the given rows, the procedure log table's
		// creation SQL is run, and earlier log rows of this routine are deleted so that LOG sees
		// only this call.
		exec(conn, "drop table if exists my3_src, my3_lk, my3_dst",
				"create table my3_src (id int, code varchar(10), name varchar(30))",
				"create table my3_lk (code varchar(10) primary key, cname varchar(20))",
				"create table my3_dst (id int primary key, name varchar(20), cname varchar(20))",
				"insert into my3_src values " + srcRows, "insert into my3_lk values ('a','AA'),('b','BB')",
				"insert into my3_dst values " + dstRows, dao.generateCreateETLProcedureLogTableSQL(t),
				"delete from OS_T_PRCDR_LOG where procedure_name = 'os_p_J350_5'");
		// The lookup log and load error log tables are recreated from the generated scripts; the
		// error log call returns the table name first and the script passed to getTemplate second.
		UtilDAO.recreateTable("os_t_lookuplog_J350_4",
				SQLCreatorDAO.getTemplate(dao.generateLookupLogScriptFile(job, lookup, dir, t)), conn, co);
		String[] errorLog = dao.generateLoadErrorLogScriptFile(job, load, co, dir, t, SQLTypesDefDAO.getSQLTypeDef());
		UtilDAO.recreateTable(errorLog[0], SQLCreatorDAO.getTemplate(errorLog[1]), conn, co);
		// Registering twice checks that a routine can be registered over an existing one.
		dao.registProcedure(co, "os_p_J350_5", script, t);
		dao.registProcedure(co, "os_p_J350_5", script, t);
		try (PreparedStatement ps = conn.prepareStatement(
				dao.generateCallProcedureSQL("os_p_J350_5", new String[] { "?" }, t))) {
			ps.setString(1, "20240131");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}

	/**
	 * Columns in order: job id, status, then the read, insert, update, error and lookup-failure
	 * counts.
	 */
	private static final String LOG = "select job_id, status, read_count, insert_count, update_count, error_count,"
			+ " lookup_fail_count from OS_T_PRCDR_LOG where procedure_name = 'os_p_J350_5'";

	private static void drop(Connection conn) throws Exception {
		// The routine is dropped as a function, along with the three data tables and the two log
		// tables that run created.
		exec(conn, "drop function os_p_J350_5",
				"drop table my3_src, my3_lk, my3_dst, os_t_lookuplog_J350_4, os_t_loaderrorlog_J350_5");
	}

	/**
	 * Truncate/Insert with a transform and a converting lookup that removes (and logs) the records it cannot
	 * find; a duplicate key becomes an error record.
	 */
	@Test
	void etlRoutineTransformsLooksUpAndLoads() throws Exception {
		try (Connection conn = DBUtilManager.getConnection(co())) {
			// Four rows are read. 'zz' has no lookup match, so row 3 is removed and logged. Ids 1
			// and 2 load as X/AA and Y/BB, the second id 2 hits the key and becomes one error
			// record, and the old row 9 goes with the truncate. Five allowed errors are not
			// exceeded, so the result is 0.
			assertEquals("0", run(conn, "Truncate/Insert", "5", "(1,'a','x'),(2,'b','y'),(2,'a','dup'),(3,'zz','z')",
					"(9,'old','old')"));
			assertEquals("1,X,AA;2,Y,BB;", rows(conn, "select * from my3_dst order by id"));
			// The error record carries the server's error number and the values after transform
			// and lookup: DUP and AA.
			assertEquals("1062,2,DUP,AA;", rows(conn, "select os_c_errno, id, name, cname from os_t_loaderrorlog_J350_5"));
			// The lookup log keeps the record as it stood at the lookup, with the name already
			// upper-cased and the code not converted.
			assertEquals("3,Z,zz;", rows(conn, "select os_c_record from os_t_lookuplog_J350_4"));
			// Status 0, read 4, inserted 2, updated 0, errors 1, lookup failures 1.
			assertEquals("J350,0,4,2,0,1,1;", rows(conn, LOG));
			drop(conn);
		}
	}

	/**
	 * Insert/Update updates an existing key; past TriggerErrorRecordCount with stopJobFLG the routine stops and
	 * returns 1. A record the error table cannot hold is logged by its message only.
	 */
	@Test
	void etlRoutineUpdatesAndStopsPastTheErrorCount() throws Exception {
		try (Connection conn = DBUtilManager.getConnection(co())) {
			// Id 1 exists, so it is updated to X/AA. Id 2's 26-letter name is longer than
			// my3_dst.name allows and becomes an error. With a trigger count of 0, that first
			// error stops the routine, which returns 1, so id 3 is never read.
			assertEquals("1", run(conn, "Insert/Update", "0", "(1,'a','x'),(2,'b','abcdefghijklmnopqrstuvwxyz'),(3,'a','z')",
					"(1,'old','old')"));
			assertEquals("1,X,AA;", rows(conn, "select * from my3_dst order by id"));
			// The error table cannot hold the record either, so only the error number is kept and
			// id stays null.
			assertEquals("1406,null;", rows(conn, "select os_c_errno, id from os_t_loaderrorlog_J350_5"));
			// Status 1, read 2, inserted 0, updated 1, errors 1, lookup failures 0.
			assertEquals("J350,1,2,0,1,1,0;", rows(conn, LOG));
			drop(conn);
		}
	}

	/** getDBRepository reads a table's columns in table order with their types and its index; os_ objects are not read. */
	@Test
	void dbRepositoryReadsTablesButNotTheProductsOwn() throws Exception {
		try (Connection conn = DBUtilManager.getConnection(co())) {
			// A table named like the lookup log tables is created next to my3_repo to show that
			// names starting with os_ are left out.
			exec(conn, "drop table if exists my3_repo, os_t_lookuplog_J351_1",
					"create table my3_repo (id int primary key, d date, c decimal(10,2) not null, b varchar(10))",
					"create index my3_repo_cb on my3_repo (c, b)", "create table os_t_lookuplog_J351_1 (x int)");
			// The repository is read once and the tables are dropped right after, so the checks
			// run on the in-memory copy.
			DBRepository repository = new MySQLUtil().getDBRepository(co());
			exec(conn, "drop table my3_repo, os_t_lookuplog_J351_1");
			StringBuilder sb = new StringBuilder();
			DBObject repo = repository.findDBObject("my3_repo");
			for (DBColumn c : repo.getColumnList()) {
				sb.append(c.dbColumnId + ":" + c.dbColumnName + ":" + c.dataType + ":" + c.dataLength + ":" + c.pk + ":"
						+ c.notNull + ";");
			}
			// Each entry gives id, name, type, length, primary key and not null. int reports
			// length 11, date -1, and decimal its precision and scale as "10,2"; the primary key
			// column counts as not null.
			assertEquals("1:id:int:11:true:true;2:d:date:-1:false:false;3:c:decimal:10,2:false:true;"
					+ "4:b:varchar:10:false:false;", sb.toString());
			DBIndex index = repo.findIndex("my3_repo_cb");
			// The index is Normal with its columns in index order, c before b, not in table order.
			assertEquals("Normal:c,b", index.dbIndexType + ":" + index.getColumnList().get(0).dbColumnName + ","
					+ index.getColumnList().get(1).dbColumnName);
			for (DBObject o : repository.getDBObjectList()) {
				// Lowercasing makes the os_ check independent of the case in which MariaDB reports
				// names.
				assertFalse(o.dbObjectName.toLowerCase().startsWith("os_"), o.dbObjectName);
			}
		}
	}
}
