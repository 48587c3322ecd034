/*
 * Exercises the PostgreSQL side of the staging tool against a live server at the URL written by
 * datasource(). Connection settings and a three-table repository are written as XML under the test
 * root, then read back through ConnectObjectManager. An ETL job that refers to those table ids is
 * parsed by ETLJobDAO. The first test checks the table metadata read from the database. The second
 * generates, registers and calls the ETL procedure and checks every table it writes. The third
 * converts column types offline; the database tests drop their tables in finally blocks.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static jp.co.evrovel.openstaging.TestSql.query;
import static jp.co.evrovel.openstaging.TestSql.run;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.dbutil.PostgresUtil;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.ETLJobDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;

/** PostgreSQL: repository reading, the ETL procedure (generate, register, call), type conversion. */
class PostgresSQLCreatorDAOTest {

    /**
     * Database name passed to DBUtilManager to pick the PostgreSQL templates and DAO, and used as
     * the source side in the type conversion.
     */
    private static final String PG = "PostgreSQL";

    /**
     * Builds connect object 30 with tables pg3_src, pg3_lk and pg3_dst, which get dbObjectId 1, 2
     * and 3 in that order; job() refers to them by those ids.
     */
    private static ConnectObject datasource() throws Exception {
        StringBuilder s = new StringBuilder("<ConnectObject version=\"1.0\" connectObjectId=\"30\" connectObjectName=\"pg3\""
                + " db=\"PostgreSQL\"><URL>jdbc:postgresql://127.0.0.1:5432/test</URL><User>postgres</User><Password></Password>"
                + "<InitScript></InitScript><DBRepository>");
        // Each row is a table name followed by column specs "name:type[:length]"; a spec without a
        // length is written with the text "null" as its dataLength.
        String[][] tables = { { "pg3_src", "id:int4", "code:varchar:5", "name:varchar:20" },
                { "pg3_lk", "code:varchar:5", "label:varchar:20" }, { "pg3_dst", "id:int4", "label:varchar:20", "name:varchar:3" } };
        for (int t = 0; t < tables.length; t++) {
            s.append("<DBObject dbObjectId=\"").append(t + 1).append("\" dbObjectName=\"public.").append(tables[t][0])
                    .append("\" dbObjectType=\"TABLE\"><DBColumns>");
            for (int c = 1; c < tables[t].length; c++) {
                String[] col = tables[t][c].split(":");
                // Column number and id are both the spec position c. The first column is the
                // primary key except in the lookup table (t == 1). For example, "code:varchar:5"
                // in table 0 gives id 2, length 5 and primaryKey false.
                s.append("<DBColumn dbColumnNo=\"").append(c).append("\" dbColumnId=\"").append(c).append("\" dbColumnName=\"")
                        .append(col[0]).append("\" dataType=\"").append(col[1]).append("\" dataLength=\"")
                        .append(col.length > 2 ? col[2] : "null").append("\" notNull=\"false\" primaryKey=\"")
                        .append(c == 1 && t != 1).append("\"/>");
            }
            s.append("</DBColumns><DBIndexes/></DBObject>");
        }
        // The file must exist before getConnectObject("30") loads it, so the write comes first.
        TestRoot.write("datasource/30.xml", s.append("</DBRepository></ConnectObject>").toString());
        return ConnectObjectManager.getConnectObject("30");
    }

    /**
     * The opening tag is left unclosed after connectNo, so config must begin with ">". A type
     * string with an embedded quote can add further attributes, such as dbObjectId. A null prev or
     * next leaves out that link element.
     */
    private static String workObject(String id, String type, String config, String prev, String next) {
        return "<WorkObject workObjectId=\"" + id + "\" workType=\"" + type + "\" connectNo=\"1\"" + config
                + "<Position>" + (prev == null ? "" : "<PreviousWorkObjects><WorkObject workObjectId=\"" + prev + "\"/></PreviousWorkObjects>")
                + (next == null ? "" : "<NextWorkObjects><WorkObject workObjectId=\"" + next + "\"/></NextWorkObjects>")
                + "</Position></WorkObject>";
    }

    /** tableview pg3_src - extract - transform upper(name) - lookup code -> label - load pg3_dst. */
    private static ETLJob job() throws Exception {
        // Starts with ">" to close the WorkObject tag that workObject() leaves open.
        String table = "><Config><ObjectType>table</ObjectType></Config>";
        // The flow links 1 to 6 in a chain through PreviousWorkObjects and NextWorkObjects. The
        // load uses Truncate/Insert with a commit after every record, and its error section sets
        // stopJobFLG with an empty error-count limit.
        String xml = "<Job jobId=\"J300\" jobName=\"pg3 copy\"><JobProperty><ProcessDate>Today</ProcessDate>"
                + "<ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode><CheckRecordCount>2</CheckRecordCount>"
                + "<LogFile logLevel=\"3\">WEB-INF/log/J300.log</LogFile>"
                + "<ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"30\"/></ConnectObjects></JobProperty><WorkFlow>"
                + workObject("1", "tableview\" dbObjectId=\"1", table, null, "2")
                + workObject("2", "extract", "><Config><Items>"
                        + "<Item index=\"1\"><SelectClause anotherName=\"e1\">[%1.1%]</SelectClause></Item>"
                        + "<Item index=\"2\"><SelectClause anotherName=\"e2\">[%1.2%]</SelectClause></Item>"
                        + "<Item index=\"3\"><SelectClause anotherName=\"e3\">[%1.3%]</SelectClause></Item></Items></Config>", "1", "3")
                + workObject("3", "transform", "><Config><Items><Item index=\"3\"><Sql>upper([%3%])</Sql></Item></Items></Config>", "2", "4")
                + workObject("4", "lookup", "><Config><Items><Item index=\"2\" outputObjectId=\"2\" outputColumnId=\"2\">"
                        + "<LookupTarget dbObjectId=\"2\" dbColumnId=\"1\"/></Item></Items><Other><Lookup execute=\"true\" lookupType=\"convert\">"
                        + "<NoExistRecords><Remove execute=\"true\"><ToFile execute=\"true\"><File>J300.log</File></ToFile></Remove>"
                        + "</NoExistRecords></Lookup></Other></Config>", "3", "5")
                + workObject("5", "load", "><Config><Items>"
                        + "<Item index=\"1\"><Target dbObjectId=\"3\" dbColumnId=\"1\"/></Item>"
                        + "<Item index=\"2\"><Target dbObjectId=\"3\" dbColumnId=\"2\"/></Item>"
                        + "<Item index=\"3\"><Target dbObjectId=\"3\" dbColumnId=\"3\"/></Item></Items>"
                        + "<Other><Dataload>Truncate/Insert</Dataload><CommitRecordCount>1</CommitRecordCount>"
                        + "<ErrorOccur stopJobFLG=\"true\"><TriggerErrorRecordCount/></ErrorOccur></Other></Config>", "4", "6")
                + workObject("6", "tableview\" dbObjectId=\"3", table, "5", null) + "</WorkFlow></Job>";
        // write returns the file path, and parse reads the job from that file.
        return (ETLJob) new ETLJobDAO().parse(TestRoot.write("job/etl/J300.xml", xml).toString());
    }



    @Test
    void repositoryReadsColumnsInTableOrderAndSkipsOwnObjects() throws Exception {
        ConnectObject co = datasource();
        try (Connection conn = DBUtilManager.getConnection(co)) {
            // Dropping first lets a run that was left behind by an earlier failure still create
            // the tables. os_t_pg3_repo is there to show that tables with this prefix are left out
            // of the repository.
            run(conn, "drop table if exists pg3_repo, os_t_pg3_repo",
                    "create table pg3_repo (id int4 primary key, d date, c numeric(10,2), b varchar(10))",
                    "create index pg3_repo_b on pg3_repo (b)", "create table os_t_pg3_repo (x int)");
            try {
                DBRepository repo = new PostgresUtil().getDBRepository(co);
                DBObject t = repo.findDBObject("public.pg3_repo");
                StringBuilder cols = new StringBuilder();
                for (DBColumn c : t.getColumnList()) {
                    cols.append(c.dbColumnId).append(c.dbColumnName).append(':').append(c.dataType).append(':')
                            .append(c.dataLength).append(':').append(c.pk).append(' ');
                }
                // Each entry is id, name, type, length and pk. numeric(10,2) keeps "10,2" as its
                // length, while int4 and date have a null length.
                assertEquals("1id:int4:null:true 2d:date:null:false 3c:numeric:10,2:false 4b:varchar:10:false ",
                        cols.toString());
                assertEquals("b", t.findIndex("pg3_repo_b").getColumnList().get(0).dbColumnName);
                // The os_t_ table exists in the database but is not returned by the repository.
                assertNull(repo.findDBObject("public.os_t_pg3_repo"));
            } finally {
                run(conn, "drop table pg3_repo, os_t_pg3_repo");
            }
        }
    }

    @Test
    void generatedProcedureMovesRowsAndLogsErrorsAndLookupFailures() throws Exception {
        ConnectObject co = datasource();
        ETLJob job = job();
        SQLCreatorTemplates t = DBUtilManager.getSQLCreatorTemplates(PG);
        SQLCreatorDAO dao = DBUtilManager.getSQLCreatorDAO(PG);
        ExtractWorkObject extract = (ExtractWorkObject) job.getWorkObject("2");
        LoadWorkObject load = (LoadWorkObject) job.getWorkObject("5");
        LookupWorkObject lookup = (LookupWorkObject) job.getWorkObject("4");
        List<TableViewWorkObject> sources = new ArrayList<TableViewWorkObject>();
        for (WorkObject wo : job.getPreviousWorkObjects(extract)) {
            sources.add((TableViewWorkObject) wo);
        }
        // Generated scripts go in the parent directory of the configuration directory.
        String dir = TestRoot.conf().resolve("..").toString();
        // The script is built from the XML metadata alone, so it can be generated before the
        // tables exist.
        String script = dao.generateExecuteScriptFile(job, sources.toArray(new TableViewWorkObject[0]), extract,
                new TransformWorkObject[] { (TransformWorkObject) job.getWorkObject("3") }, load,
                new LookupWorkObject[] { lookup }, co, t, dir);
        // Builds the call to procedure os_p_J300_5 with process date 20240101 quoted as an SQL
        // literal.
        String call = dao.generateCallProcedureSQL("os_p_J300_5", new String[] { "'20240101'" }, t);
        try (Connection conn = DBUtilManager.getConnection(co)) {
            // Seed rows, traced through the job: id 1 (a, abc) loads as Alpha/ABC. For id 2,
            // TOOLONG does not fit varchar(3) and is logged as load error 22001. Code z has no
            // match in pg3_lk, so id 3 goes to the lookup log. The null name in id 4 loads as
            // null. Row 9 in pg3_dst should be removed by the truncate. The log tables and the
            // sequence come from the generated scripts, and element [1] of the load-error result
            // is the one used.
            run(conn, "drop table if exists pg3_src, pg3_lk, pg3_dst, os_t_lookuplog_J300_4, os_t_loaderrorlog_J300_5",
                    "drop sequence if exists os_s_J300_public_pg3_dst",
                    "create table pg3_src (id int4 primary key, code varchar(5), name varchar(20))",
                    "create table pg3_lk (code varchar(5), label varchar(20))",
                    "create table pg3_dst (id int4 primary key, label varchar(20), name varchar(3))",
                    "insert into pg3_src values (1, 'a', 'abc'), (2, 'b', 'toolong'), (3, 'z', 'xyz'), (4, 'a', null)",
                    "insert into pg3_lk values ('a', 'Alpha'), ('b', 'Beta')", "insert into pg3_dst values (9, 'old', 'old')",
                    SQLCreatorDAO.getTemplate(dao.generateLookupLogScriptFile(job, lookup, dir, t)),
                    SQLCreatorDAO.getTemplate(dao.generateLoadErrorLogScriptFile(job, load, co, dir, t,
                            SQLTypesDefDAO.getSQLTypeDef())[1]),
                    SQLCreatorDAO.getTemplate(dao.generateCreateSequenceScriptFile(job, load, co, dir, t)),
                    dao.generateCreateETLProcedureLogTableSQL(t), "delete from os_t_prcdr_log where job_id = 'J300'");
            try {
                // The procedure must be registered on the server before the call below can run.
                dao.registProcedure(co, "os_p_J300_5", script, t);
                // query returns each row's columns joined by "|" with ";" after each row, so "0;"
                // is the single return value 0.
                assertEquals("0;", query(conn, call));
                // Row 9 is gone and only the two rows that passed both the lookup and the length
                // check remain.
                assertEquals("1|Alpha|ABC;4|Alpha|null;", query(conn, "select * from pg3_dst order by id"));
                assertEquals("22001|id, label, name|2,Beta,TOOLONG;",
                        query(conn, "select os_c_sqlstate, os_c_columns, os_c_record from os_t_loaderrorlog_J300_5"));
                assertEquals("20240101|3,z,XYZ;", query(conn, "select os_c_process_date, os_c_record from os_t_lookuplog_J300_4"));
                // Status 0, four rows read, two inserted, one load error and one lookup failure.
                // The sequence's last_value of 4 is appended to the same string.
                assertEquals("0|4|2|1|1;4;", query(conn, "select status, read_count, insert_count, error_count,"
                        + " lookup_fail_count from os_t_prcdr_log where job_id = 'J300'") + query(conn, "select last_value from os_s_J300_public_pg3_dst"));

                // over the error limit with the stop flag: stops at the failing row, keeps what was loaded, returns 1
                load.triggerErrorRecordCount = "0";
                // The procedure has to be regenerated and registered again under the same name for
                // the new limit to take effect.
                dao.registProcedure(co, "os_p_J300_5", dao.generateExecuteScriptFile(job,
                        sources.toArray(new TableViewWorkObject[0]), extract, new TransformWorkObject[] {
                                (TransformWorkObject) job.getWorkObject("3") }, load, new LookupWorkObject[] { lookup }, co, t, dir), t);
                // This time the call returns 1 instead of 0.
                assertEquals("1;", query(conn, call));
                // The truncate and row 1 survived; the run ended at row 2.
                assertEquals("1|Alpha|ABC;", query(conn, "select * from pg3_dst order by id"));
                // Only two rows were read before the stop. Filtering on status = 1 skips the log
                // row from the first, successful call.
                assertEquals("1|2|1;", query(conn, "select status, read_count, error_count from os_t_prcdr_log"
                        + " where job_id = 'J300' and status = 1"));
            } finally {
                // The drop names the procedure's parameter types (varchar, integer), which must
                // match the registered signature.
                run(conn, "drop procedure if exists os_p_J300_5(varchar, integer)",
                        "drop table pg3_src, pg3_lk, pg3_dst, os_t_lookuplog_J300_4, os_t_loaderrorlog_J300_5",
                        "drop sequence os_s_J300_public_pg3_dst", "delete from os_t_prcdr_log where job_id = 'J300'");
            }
        }
    }

    @Test
    void typesConvertFromPostgreSQLToMySQL() throws Exception {
        // Called only for its side effect on the test root before the conversion runs.
        TestRoot.conf();
        DBObject pg = new DBObject("1", "TABLE", "public.pg3_conv");
        // Each entry is "type:length", where -1 means no length, as with int4 and text.
        String[] types = { "int4:-1", "int8:-1", "varchar:40", "varchar:20000", "bpchar:3", "numeric:10,2", "text:-1",
                "timestamp:19", "date:-1", "bool:1" };
        for (int i = 0; i < types.length; i++) {
            String[] t = types[i].split(":");
            // Column i gets id i+1 and name "c" + i, without key or not-null flags.
            pg.addColumn(new DBColumn(String.valueOf(i + 1), i + 1, "c" + i, t[0], t[1], false, false));
        }
        StringBuilder sb = new StringBuilder();
        for (DBColumn c : CommonUtils.convertDBObject(pg, PG, "MySQL").getColumnList()) {
            sb.append(c.dataType).append('(').append(c.dataLength).append(") ");
        }
        // varchar(40) keeps its length, but varchar(20000) becomes longtext like text. bpchar maps
        // to char, numeric to decimal, timestamp to datetime with length -1 and bool to
        // tinyint(1).
        assertEquals("int(-1) bigint(-1) varchar(40) longtext(-1) char(3) decimal(10,2) longtext(-1) datetime(-1) date(-1)"
                + " tinyint(1) ", sb.toString());
    }
}
