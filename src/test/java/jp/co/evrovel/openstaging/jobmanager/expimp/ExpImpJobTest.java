/*
 * Runs Export-Import jobs that copy tables described in PostgreSQL datasource 80 into MariaDB
 * datasource 81. setUp creates the source tables, with a secondary index, a leap-day date, NULLs
 * and a zero price, and writes both datasource files. Each test writes a job XML under job/expimp,
 * calls JobExecuter.execute with "ExpImp", and checks the MariaDB side through query. Datasource
 * 80 also lists ex8_none, which has no table on PostgreSQL, for the failure test; tearDown drops
 * the tables on both servers.
 */
package jp.co.evrovel.openstaging.jobmanager.expimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.ResourcesUtil;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.jobmanager.JobExecuter;

/** ExpImp jobs from PostgreSQL (datasource 80) to MariaDB (datasource 81). */
class ExpImpJobTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String MY = "jdbc:mysql://127.0.0.1:3306/test";

    @BeforeAll
    static void setUp() throws Exception {
        sql(PG, "postgres", "drop table if exists ex8_a", "drop table if exists ex8_b",
                "create table ex8_a (id int4 primary key, name varchar(40), price numeric(10,2))",
                "create index ex8_a_name_idx on ex8_a (name)",
                "insert into ex8_a values (1, 'apple', 1.50), (2, 'pear', 2.25), (3, null, 0)",
                "create table ex8_b (code varchar(10), qty int4, sold date)",
                "insert into ex8_b values ('x', 5, '2024-02-29'), ('y', null, null)");
        // The dbObjectIds 1-3 are what the jobs' ExportTable entries refer to; the index entry
        // lists column id 2 (name).
        TestRoot.write("datasource/80.xml", datasource("80", "PostgreSQL", PG, "postgres",
                "<DBObject dbObjectId=\"1\" dbObjectName=\"public.ex8_a\" dbObjectType=\"TABLE\"><DBColumns>"
                + column(1, "id", "int4", "null", true) + column(2, "name", "varchar", "40", false)
                + column(3, "price", "numeric", "10,2", false) + "</DBColumns><DBIndexes>"
                + "<DBIndex dbIndexId=\"1\" dbIndexName=\"ex8_a_name_idx\" dbIndexType=\"Normal\">"
                + "<DBIndexColumn dbIndexColumnId=\"2\"/></DBIndex></DBIndexes></DBObject>"
                + "<DBObject dbObjectId=\"2\" dbObjectName=\"public.ex8_b\" dbObjectType=\"TABLE\"><DBColumns>"
                + column(1, "code", "varchar", "10", false) + column(2, "qty", "int4", "null", false)
                + column(3, "sold", "date", "null", false) + "</DBColumns></DBObject>"
                + "<DBObject dbObjectId=\"3\" dbObjectName=\"public.ex8_none\" dbObjectType=\"TABLE\"><DBColumns>"
                + column(1, "id", "int4", "null", false) + "</DBColumns></DBObject>"));
        // The import side starts with an empty repository.
        TestRoot.write("datasource/81.xml", datasource("81", "MySQL", MY, "root", ""));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The PostgreSQL drops use no if exists, since setUp created both tables.
        sql(PG, "postgres", "drop table ex8_a", "drop table ex8_b");
        sql(MY, "root", "drop table if exists ex8_a", "drop table if exists ex8_b");
    }

    @Test
    void migratesTwoTablesWithIndex() throws Exception {
        // A differently shaped ex8_b already exists on MariaDB; dropTable true lets the job
        // replace it.
        sql(MY, "root", "drop table if exists ex8_a", "drop table if exists ex8_b", "create table ex8_b (x int)");
        TestRoot.write("job/expimp/E800.xml", job("E800", "copy ex8", 0, "<ExportTable exportTableId=\"1\" dbObjectId=\"1\" dropTable=\"true\"/>"
                + "<ExportTable exportTableId=\"2\" dbObjectId=\"2\" dropTable=\"true\"/>"));
        assertEquals(0, JobExecuter.execute(new String[] {"ExpImp", "E800"}));
        assertEquals("copy ex8", ResourcesUtil.getJobName("ExpImp", "E800"));
        // The NULL name comes back as "null" and the zero price as 0.00 from decimal(10,2).
        assertEquals("1:apple:1.50,2:pear:2.25,3:null:0.00,", query("select * from ex8_a order by id"));
        assertEquals("x:5:2024-02-29,y:null:null,", query("select * from ex8_b order by code"));
        // int4 arrives as int(11), varchar(40) unchanged, and numeric(10,2) as decimal(10,2).
        assertEquals("int(11):varchar(40):decimal(10,2),", query("select group_concat(column_type order by ordinal_position separator ':')"
                + " from information_schema.columns where table_schema = 'test' and table_name = 'ex8_a'"));
        // Only the secondary index, on name alone, besides the primary key.
        assertEquals("ex8_a_name_idx:name,", query("select index_name, column_name from information_schema.statistics"
                + " where table_schema = 'test' and table_name = 'ex8_a' and index_name <> 'PRIMARY'"));
    }

    @Test
    void manualRunReadsTempFileAndTruncates() throws Exception {
        // The MariaDB table already exists with a stale row 9 and a two-column index under the
        // same name.
        sql(MY, "root", "drop table if exists ex8_a", "create table ex8_a (id int primary key, name varchar(40), price decimal(10,2))",
                "create index ex8_a_name_idx on ex8_a (name, price)", "insert into ex8_a values (9, 'old', 0)");
        // Written as E800_temp.xml with SuccessCode 3, so a return of 3 shows the manual run used
        // this file rather than E800.xml.
        TestRoot.write("job/expimp/E800_temp.xml", job("E800", "copy ex8 (manual)", 3, "<ExportTable exportTableId=\"1\" dbObjectId=\"1\" dropTable=\"false\"/>"));
        assertEquals(3, JobExecuter.execute(new String[] {"ExpImp", "E800", "manual"}));
        // With dropTable false, row 9 is gone: the table was truncated and refilled.
        assertEquals("1:apple:1.50,2:pear:2.25,3:null:0.00,", query("select * from ex8_a order by id"));
        // The index now covers name only, as datasource 80 describes.
        assertEquals("ex8_a_name_idx:name,", query("select index_name, column_name from information_schema.statistics"
                + " where table_schema = 'test' and table_name = 'ex8_a' and index_name <> 'PRIMARY'"));
        // The manual run leaves a truncate script named after the temp job and export table 1.
        assertTrue(Files.exists(Paths.get(StringUtil.getDirPath(Constants.SQL_COMMAND_PATH) + "expimp/E800_temp/truncate_E800_temp_1.sql")));
    }

    @Test
    void missingTableEndsInErrorCode() throws Exception {
        // dbObjectId 3 is ex8_none, which PostgreSQL does not have.
        TestRoot.write("job/expimp/E801.xml", job("E801", "missing", 0, "<ExportTable exportTableId=\"1\" dbObjectId=\"3\" dropTable=\"true\"/>"));
        assertEquals(9, JobExecuter.execute(new String[] {"ExpImp", "E801"}));
        // The log path comes from Constants.LOG_PATH plus the job id, matching the LogFile in
        // job().
        String log = new String(Files.readAllBytes(Paths.get(StringUtil.getDirPath(Constants.LOG_PATH) + "E801.log")), "UTF-8");
        assertTrue(log.contains("Export-Import Job failed. jobID:E801"), log);
    }

    private static String job(String jobId, String name, int successCode, String tables) {
        // The SuccessCode comes from the caller and the ErrorCode is 9; tables are exported from
        // datasource 80 and imported into 81.
        return "<Job jobName=\"" + name + "\"><JobProperty><ReturnCode><SuccessCode>" + successCode
                + "</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode><LogFile>WEB-INF/log/" + jobId
                + ".log</LogFile><ConnectObjects><ExportConnectObject connectObjectId=\"80\"/>"
                + "<ImportConnectObject connectObjectId=\"81\"/></ConnectObjects></JobProperty><ExportTables>"
                + tables + "</ExportTables></Job>";
    }

    private static String datasource(String id, String db, String url, String user, String objects) {
        return "<ConnectObject version=\"1.0\" connectObjectId=\"" + id + "\" connectObjectName=\"ex8_" + id + "\" db=\"" + db
                + "\"><URL>" + url + "</URL><User>" + user + "</User><Password></Password><InitScript></InitScript>"
                + "<DBRepository>" + objects + "</DBRepository></ConnectObject>";
    }

    private static String column(int no, String name, String type, String length, boolean pk) {
        // pk sets both notNull and primaryKey.
        return "<DBColumn dbColumnNo=\"" + no + "\" dbColumnId=\"" + no + "\" dbColumnName=\"" + name + "\" dataType=\"" + type
                + "\" dataLength=\"" + length + "\" notNull=\"" + pk + "\" primaryKey=\"" + pk + "\"/>";
    }

    /**
     * Runs the statements in order on one connection; the first failure stops the rest and
     * propagates.
     */
    private static void sql(String url, String user, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** The rows of a MariaDB query, columns joined by ':' and each row ended by ','. */
    private static String query(String q) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection(MY, "root", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(q)) {
            while (rs.next()) {
                // A SQL NULL is appended as "null" by StringBuilder.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
                sb.append(',');
            }
        }
        return sb.toString();
    }
}
