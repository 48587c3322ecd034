/*
 * Runs ETL jobs end to end against local PostgreSQL and MariaDB servers. Each test creates the
 * et4_ tables, writes a datasource XML and a job XML through TestRoot, calls JobExecuter.execute
 * with "ETL" and the job id, then reads the target tables back. prepare gives the tables the
 * dbObjectId and dbColumnId numbers that the job XML built by writeJob and wo refers to, so the
 * two must change together. Assertions compare the returned code with the job's SuccessCode 0 or
 * ErrorCode 9 and check the loaded rows; @AfterAll drops the tables on both servers.
 */
package jp.co.evrovel.openstaging.jobmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.TestRoot;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** ETL jobs run through JobExecuter on the real servers: tableview → extract → transform → lookup → load. */
class ETLJobTest {

    /**
     * Local test databases reached with an empty password by every getConnection in this class.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String MY = "jdbc:mysql://127.0.0.1:3306/test";

    /** Source (id, name, code), lookup (code, label), two targets (id, name, label); rows 1-3. */
    private static Connection prepare(int dsId, String db, String url, String user, String intType,
            String dstCheck) throws Exception {
        Connection conn = DriverManager.getConnection(url, user, "");
        // Dropping first lets reruns start from fresh tables; the returned Statement is reused for
        // the creates and inserts below.
        Statement st = dropTables(conn);
        st.execute("create table et4_src (id int primary key, name varchar(40), code varchar(40))");
        st.execute("create table et4_code (code varchar(40), label varchar(40))");
        // dstCheck is spliced inside et4_dst's column list, so a caller can pass ", check (id <>
        // 2)" to make one source row fail on load.
        st.execute("create table et4_dst (id int primary key, name varchar(40), label varchar(40)" + dstCheck + ")");
        st.execute("create table et4_dst2 (id int primary key, name varchar(40), label varchar(40))");
        st.execute("insert into et4_src values (1, 'alice', 'T'), (2, 'bob', 'O'), (3, 'carol', 'T')");
        st.execute("insert into et4_code values ('T', 'Tokyo'), ('O', 'Osaka')");
        String cols = "";
        // Each row holds the dbObjectId, the table name, then the names of columns 1-3; a null
        // leaves that column out, so et4_code's label keeps dbColumnId 3, the id the lookup in
        // writeJob addresses.
        String[][] tables = {{"1", "et4_src", "id", "name", "code"}, {"2", "et4_code", "code", null, "label"},
            {"3", "et4_dst", "id", "name", "label"}, {"4", "et4_dst2", "id", "name", "label"}};
        for (String[] t : tables) {
            cols += "<DBObject dbObjectId=\"" + t[0] + "\" dbObjectName=\"" + t[1] + "\" dbObjectType=\"TABLE\"><DBColumns>";
            for (int c = 1; c <= 3; c++) {
                if (t[c + 1] != null) {
                    // Only columns named id get intType (int4 on PostgreSQL, int on MariaDB) with
                    // a "null" length and are flagged not-null primary key; every other column is
                    // varchar of length 40.
                    boolean id = t[c + 1].equals("id");
                    cols += "<DBColumn dbColumnNo=\"" + c + "\" dbColumnId=\"" + c + "\" dbColumnName=\"" + t[c + 1]
                        + "\" dataType=\"" + (id ? intType + "\" dataLength=\"null" : "varchar\" dataLength=\"40")
                        + "\" notNull=\"" + id + "\" primaryKey=\"" + id + "\"/>";
                }
            }
            cols += "</DBColumns></DBObject>\n";
        }
        // The file name and connectObjectId are both dsId, which the job's ConnectObject connectNo
        // 1 points at.
        TestRoot.write("datasource/" + dsId + ".xml", "<ConnectObject version=\"1.0\" connectObjectId=\"" + dsId
            + "\" connectObjectName=\"et4\" db=\"" + db + "\"><URL>" + url + "</URL><User>" + user
            + "</User><Password></Password><InitScript></InitScript><DBRepository>\n" + cols
            + "</DBRepository></ConnectObject>");
        // The caller owns the connection and closes it.
        return conn;
    }

    private static Statement dropTables(Connection conn) throws Exception {
        Statement st = conn.createStatement();
        // A single multi-table drop if exists, accepted by both PostgreSQL and MariaDB.
        st.execute("drop table if exists et4_src, et4_code, et4_dst, et4_dst2");
        return st;
    }

    @AfterAll
    static void dropTables() throws Exception {
        // getConnection() on the returned statement yields the connection opened just here, which
        // is then closed.
        dropTables(DriverManager.getConnection(PG, "postgres", "")).getConnection().close();
        dropTables(DriverManager.getConnection(MY, "root", "")).getConnection().close();
    }

    /** One flow per target: the first transforms name with upper() and looks code up as label. */
    private static void writeJob(String jobId, int dsId) throws Exception {
        StringBuilder flows = new StringBuilder();
        for (int f = 0; f < 2; f++) {
            // Work object ids are offset by 10 per flow (1-6 and 11-16) so the flows never share
            // ids; flow 0's load is 5, the suffix of the error log table the failure test reads.
            int w = f * 10;
            String items = "";
            String loads = "";
            for (int i = 1; i <= 3; i++) {
                // Extract item i selects column i of dbObjectId 1 ([%1.i%]) as e<i>; load item i
                // writes column i of et4_dst (object 3) or et4_dst2 (object 4).
                items += "<Item index=\"" + i + "\"><SelectClause anotherName=\"e" + i + "\">[%1." + i + "%]</SelectClause></Item>";
                loads += "<Item index=\"" + i + "\"><Target dbObjectId=\"" + (3 + f) + "\" dbColumnId=\"" + i + "\"/></Item>";
            }
            // The type argument closes the workType attribute and appends dbObjectId and
            // connectNo, so tableview objects carry their table; flow 0's extract passes to the
            // transform (3), flow 1's straight to its load (15).
            flows.append(wo(w + 1, "tableview\" dbObjectId=\"1\" connectNo=\"1", "<ObjectType>table</ObjectType>", 0, w + 2))
                .append(wo(w + 2, "extract", "<Items>" + items + "</Items>", w + 1, f == 0 ? w + 3 : w + 5));
            if (f == 0) {
                // Item 2 (name) is wrapped in upper(); the lookup replaces item 3 (code) with
                // et4_code column 3 (label) where et4_code column 1 matches, so 'T' becomes
                // 'Tokyo'.
                flows.append(wo(w + 3, "transform", "<Items><Item index=\"2\"><Sql>upper([%2%])</Sql></Item></Items>", w + 2, w + 4))
                    .append(wo(w + 4, "lookup", "<Items><Item index=\"3\" outputObjectId=\"2\" outputColumnId=\"3\">"
                        + "<LookupTarget dbObjectId=\"2\" dbColumnId=\"1\"/></Item></Items>"
                        + "<Other><Lookup execute=\"true\" lookupType=\"convert\"/></Other>", w + 3, w + 5));
            }
            // Truncate/Insert empties the target first; commits come every 1000 records, and with
            // stopJobFLG and a trigger count of 0 the failure test expects one rejected row to end
            // the job with ErrorCode 9.
            flows.append(wo(w + 5, "load", "<Items>" + loads + "</Items><Other><Dataload>Truncate/Insert</Dataload>"
                    + "<CommitRecordCount>1000</CommitRecordCount><ErrorOccur stopJobFLG=\"true\"><TriggerErrorRecordCount>0</TriggerErrorRecordCount>"
                    + "</ErrorOccur></Other>", f == 0 ? w + 4 : w + 2, w + 6))
                .append(wo(w + 6, "tableview\" dbObjectId=\"" + (3 + f) + "\" connectNo=\"1", "<ObjectType>table</ObjectType>", w + 5, 0));
        }
        writeJob(jobId, dsId, flows);
    }

    private static void writeJob(String jobId, int dsId, CharSequence flows) throws Exception {
        // The log path uses the job id, and connectNo 1, used by every tableview, maps to
        // datasource dsId.
        TestRoot.write("job/etl/" + jobId + ".xml", "<Job jobId=\"" + jobId + "\" jobName=\"et4\"><JobProperty>"
            + "<ProcessDate>Today</ProcessDate><ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode>"
            + "<CheckRecordCount>0</CheckRecordCount><LogFile logLevel=\"3\">WEB-INF/log/" + jobId + ".log</LogFile>"
            + "<ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"" + dsId + "\"/></ConnectObjects>"
            + "</JobProperty><WorkFlow>\n" + flows + "</WorkFlow></Job>");
    }

    /**
     * A prev or next of 0 omits that link, marking the first or last object of a flow.
     */
    private static String wo(int id, String type, String config, int prev, int next) {
        return "<WorkObject workObjectId=\"" + id + "\" workType=\"" + type + "\"><Config>" + config + "</Config><Position>"
            + (prev == 0 ? "" : "<PreviousWorkObjects><WorkObject workObjectId=\"" + prev + "\"/></PreviousWorkObjects>")
            + (next == 0 ? "" : "<NextWorkObjects><WorkObject workObjectId=\"" + next + "\"/></NextWorkObjects>")
            + "</Position></WorkObject>\n";
    }

    /**
     * Joins the first three columns with commas; SQL NULL turns into the text "null" through
     * string concatenation, and every query passed here must return at least three columns.
     */
    private static List<String> rows(Connection conn, String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next()) {
            rows.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3));
        }
        return rows;
    }

    private static void copiesRows(String jobId, int dsId, String db, String url, String user, String intType)
            throws Exception {
        // An empty dstCheck adds no constraint, so all three rows load.
        try (Connection conn = prepare(dsId, db, url, user, intType, "")) {
            writeJob(jobId, dsId);
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", jobId}));
            // et4_dst shows the upper() transform and the code-to-label lookup applied; et4_dst2,
            // loaded by the second flow, is an unchanged copy.
            assertEquals(List.of("1,ALICE,Tokyo", "2,BOB,Osaka", "3,CAROL,Tokyo"),
                rows(conn, "select * from et4_dst order by id"));
            assertEquals(List.of("1,alice,T", "2,bob,O", "3,carol,T"), rows(conn, "select * from et4_dst2 order by id"));
        }
    }

    @Test
    void copiesRowsOnPostgreSQL() throws Exception {
        copiesRows("J400", 40, "PostgreSQL", PG, "postgres", "int4");
    }

    @Test
    void copiesRowsOnMariaDB() throws Exception {
        // MariaDB is addressed with db "MySQL" and plain int ids.
        copiesRows("J401", 41, "MySQL", MY, "root", "int");
    }

    /** Types as PostgresUtil reads them (bool "1", timestamp "19") reach the generated DDL through sqltypes.xml. */
    @Test
    void loadsBooleanAndTimestampColumnsOnPostgreSQL() throws Exception {
        // Builds its own tables and datasource 44 instead of using prepare, since the columns
        // differ.
        try (Connection conn = DriverManager.getConnection(PG, "postgres", "")) {
            Statement st = dropTables(conn);
            st.execute("create table et4_src (id int primary key, vip bool, seen timestamp)");
            st.execute("create table et4_dst (id int primary key, vip bool, seen timestamp)");
            st.execute("insert into et4_src values (1, true, '2024-01-01 10:00:00'), (2, false, null)");
            // One column list, closing its DBObject, serves both et4_src and et4_dst, with bool
            // given length 1 and timestamp length 19.
            String cols = "<DBColumns><DBColumn dbColumnNo=\"1\" dbColumnId=\"1\" dbColumnName=\"id\" dataType=\"int4\""
                + " dataLength=\"null\" notNull=\"true\" primaryKey=\"true\"/><DBColumn dbColumnNo=\"2\" dbColumnId=\"2\""
                + " dbColumnName=\"vip\" dataType=\"bool\" dataLength=\"1\" notNull=\"false\" primaryKey=\"false\"/><DBColumn"
                + " dbColumnNo=\"3\" dbColumnId=\"3\" dbColumnName=\"seen\" dataType=\"timestamp\" dataLength=\"19\""
                + " notNull=\"false\" primaryKey=\"false\"/></DBColumns></DBObject>";
            TestRoot.write("datasource/44.xml", "<ConnectObject version=\"1.0\" connectObjectId=\"44\" connectObjectName=\"et4\""
                + " db=\"PostgreSQL\"><URL>" + PG + "</URL><User>postgres</User><Password></Password><InitScript></InitScript>"
                + "<DBRepository><DBObject dbObjectId=\"1\" dbObjectName=\"et4_src\" dbObjectType=\"TABLE\">" + cols
                + "<DBObject dbObjectId=\"3\" dbObjectName=\"et4_dst\" dbObjectType=\"TABLE\">" + cols
                + "</DBRepository></ConnectObject>");
            String items = "";
            String loads = "";
            for (int i = 1; i <= 3; i++) {
                items += "<Item index=\"" + i + "\"><SelectClause anotherName=\"e" + i + "\">[%1." + i + "%]</SelectClause></Item>";
                loads += "<Item index=\"" + i + "\"><Target dbObjectId=\"3\" dbColumnId=\"" + i + "\"/></Item>";
            }
            writeJob("J404", 44, wo(1, "tableview\" dbObjectId=\"1\" connectNo=\"1", "<ObjectType>table</ObjectType>", 0, 2)
                + wo(2, "extract", "<Items>" + items + "</Items>", 1, 3)
                + wo(3, "load", "<Items>" + loads + "</Items><Other><Dataload>Insert</Dataload></Other>", 2, 4)
                + wo(4, "tableview\" dbObjectId=\"3\" connectNo=\"1", "<ObjectType>table</ObjectType>", 3, 0));
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J404"}));
            // getString returns PostgreSQL booleans as t and f; the null timestamp arrives as SQL
            // NULL and prints as "null".
            assertEquals(List.of("1,t,2024-01-01 10:00:00", "2,f,null"), rows(conn, "select * from et4_dst order by id"));
        }
    }

    @Test
    void failedLoadRecordsErrorsAndGivesErrorCode() throws Exception {
        // The check on et4_dst rejects id 2, so exactly one row of flow 0's load fails.
        try (Connection conn = prepare(42, "MySQL", MY, "root", "int", ", check (id <> 2)")) {
            writeJob("J402", 42);
            assertEquals(9, JobExecuter.execute(new String[] {"ETL", "J402"}));
            // The rejected row is recorded in a table named after the job and the load work object
            // 5.
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from os_t_loaderrorlog_J402_5");
            rs.next();
            assertEquals(1, rs.getInt(1));
            // The job's log file, resolved relative to the configuration directory, must name the
            // exception class.
            String log = Files.readString(TestRoot.conf().resolve("../log/J402.log"));
            assertTrue(log.contains("ETLSQLExecuteException"), log);
        }
    }

    /** A condition on a Count(Distinct) item goes to HAVING as Count(Distinct column): codes with two names. */
    @Test
    void conditionOnCountDistinctItemFiltersGroups() throws Exception {
        try (Connection conn = prepare(45, "MySQL", MY, "root", "int", "")) {
            // Item 1 groups by code; item 2 counts distinct names under the condition > 1; the
            // load writes code into et4_code column 1 and the count into column 3 (label).
            writeJob("J405", 45, wo(1, "tableview\" dbObjectId=\"1\" connectNo=\"1", "<ObjectType>table</ObjectType>", 0, 2)
                + wo(2, "extract", "<Items><Item index=\"1\"><SelectClause anotherName=\"e1\">[%1.3%]</SelectClause>"
                    + "<GroupBy groupByFlg=\"true\"/></Item><Item index=\"2\"><SelectClause anotherName=\"e2\">[%1.2%]"
                    + "</SelectClause><GroupBy groupByFlg=\"false\">Count(Distinct)</GroupBy><WhereClauses>"
                    + "<WhereClause index=\"1\">&gt; 1</WhereClause></WhereClauses></Item></Items>", 1, 3)
                + wo(3, "load", "<Items><Item index=\"1\"><Target dbObjectId=\"2\" dbColumnId=\"1\"/></Item><Item index=\"2\">"
                    + "<Target dbObjectId=\"2\" dbColumnId=\"3\"/></Item></Items><Other><Dataload>Truncate/Insert</Dataload></Other>", 2, 4)
                + wo(4, "tableview\" dbObjectId=\"2\" connectNo=\"1", "<ObjectType>table</ObjectType>", 3, 0));
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J405"}));
            // T has alice and carol (count 2), O has only bob (count 1), so after Truncate/Insert
            // only T remains; the selected null pads the row to the three columns rows() reads.
            assertEquals(List.of("T,2,null"), rows(conn, "select code, label, null from et4_code"));
        }
    }

    /** "null" skips commandIds as it does the other arguments; a job that cannot run exits its JVM with 1. */
    @Test
    void commandLineSkipsNullCommandIdsAndFailsWithStatus1() throws Exception {
        // A job whose WorkFlow is empty needs no database.
        TestRoot.write("job/etl/J406.xml", "<Job jobId=\"J406\"><JobProperty><ReturnCode><SuccessCode>0</SuccessCode>"
            + "<ErrorCode>9</ErrorCode></ReturnCode><LogFile>WEB-INF/log/J406.log</LogFile></JobProperty><WorkFlow/></Job>");
        // The three "null" arguments and the trailing "0" still let the job return SuccessCode 0.
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J406", "null", "null", "null", "0"}));
        // Runs main in a separate JVM so its exit status can be read; the ':' classpath separators
        // fit Unix-style systems, and all output is discarded.
        Process missingJob = new ProcessBuilder("java", "-cp", "target/test-classes:target/classes:target/lib/*",
            JobExecuter.class.getName(), "ETL", "J4missing").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A job file that does not exist makes the process exit with status 1.
        assertEquals(1, missingJob.waitFor());
    }

    @Test
    void testCommandsSelectCommands() throws Exception {
        try (Connection conn = prepare(43, "MySQL", MY, "root", "int", "")) {
            writeJob("J403", 43);
            // With "1" as the fifth argument, the first flow's target stays empty while the second
            // flow's target receives all three rows.
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J403", "null", "null", "1"}));
            assertEquals(List.of(), rows(conn, "select * from et4_dst"));
            assertEquals(3, rows(conn, "select * from et4_dst2").size());
        }
    }
}
