/*
 * Runs ETL jobs end to end through JobExecuter against live PostgreSQL and MariaDB databases on
 * localhost, which are reached through the PG and MY URLs. setUp recreates the tables and writes
 * datasources 50 and 51 to describe them. Each test then writes a job XML built by the string
 * helpers and checks the return code and the table contents. wo is the base builder, and bridge,
 * load and script assemble chains of work objects from it. write wraps a flow in job properties
 * that map connectNo 1 to datasource 50 and connectNo 2 to datasource 51.
 */
package jp.co.evrovel.openstaging.jobmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jp.co.evrovel.openstaging.TestRoot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ETL jobs with JDBC bridge, CSV and custom-script commands: PostgreSQL (datasource 50), MariaDB (51). */
class BridgeJobTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String MY = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * Each clause contains "1." once, so replace("1.", "91.") gives [%91.1%] to [%91.4%].
     */
    private static final String ROW = "[%1.1%],[%1.2%],[%1.3%],[%1.4%]";
    /**
     * Truncates and then inserts, commits every 100 rows and stops the job at error count 0; tests
     * splice in extra elements with replace.
     */
    private static final String LOAD = "<Other><Dataload>Truncate/Insert</Dataload><CommitRecordCount>100</CommitRecordCount>"
        + "<ErrorOccur stopJobFLG=\"true\"><TriggerErrorRecordCount>0</TriggerErrorRecordCount></ErrorOccur></Other>";

    @BeforeAll
    static void setUp() throws Exception {
        // The rows include nulls, a zero price and a leap day, so the round trip covers null,
        // decimal scale and date handling.
        sql(PG, "drop table if exists br5_src", "drop table if exists br5_back", "drop table if exists br5_csv",
            "create table br5_src (id int4 primary key, name varchar(20), price numeric(8,2), day date)",
            "insert into br5_src values (1, 'alice', 12.5, '2024-01-02'), (2, 'bob', null, null), (3, 'carol', 0, '2024-02-29')",
            "create table br5_back (id int4 primary key, name varchar(20), price numeric(8,2), day date)",
            "create table br5_csv (id int4 primary key, name varchar(20), note varchar(20))");
        // The check on br5_chk rejects id 2, and failedLoadRunsErrorScriptAndStops depends on
        // that.
        sql(MY, "drop table if exists br5_dst", "drop table if exists br5_chk", "drop table if exists br5_log",
            "create table br5_dst (id int primary key, name varchar(20), price decimal(8,2), day date)",
            "create table br5_chk (id int primary key, name varchar(20), price decimal(8,2), day date, check (id <> 2))",
            "create table br5_log (msg varchar(40))");
        // In this spec the fourth field marks id as the primary key, and the length 8\,2 escapes
        // its comma so that it is not split.
        String four = "id:int4:null:true,name:varchar:20,price:numeric:8\\,2,day:date:null";
        // Datasource 50 gets objects 1, 3 and 5, and datasource 51 gets objects 2, 4 and 6; jobs
        // refer to tables by these ids.
        TestRoot.write("datasource/50.xml", datasource(50, "PostgreSQL", PG, "postgres", "1:br5_src:" + four,
            "3:br5_back:" + four, "5:br5_csv:id:int4:null:true,name:varchar:20,note:varchar:20"));
        four = four.replace("int4", "int").replace("numeric", "decimal");
        TestRoot.write("datasource/51.xml", datasource(51, "MySQL", MY, "root", "2:br5_dst:" + four,
            "4:br5_chk:" + four, "6:br5_log:msg:varchar:40"));
    }

    /** PostgreSQL → MariaDB temp table → load, then back the same way into PostgreSQL. */
    @Test
    void bridgesTablesBothWaysAndLoads() throws Exception {
        sql(MY, "delete from br5_dst");
        // Objects 1 to 6 copy br5_src through temp table 91 into br5_dst. Objects 7 to 12 copy
        // br5_dst through temp table 97 into br5_back. Object 6 has no next object and object 7
        // has no previous one.
        write("J500", bridge(1, 1, 1, 2) + load(4, 2, 2) + bridge(7, 2, 2, 1) + load(10, 3, 1));
        // 0 is the SuccessCode that write puts into the job.
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J500"}));
        // Decimals come back with scale 2 (12.5 as 12.50, 0 as 0.00), and null columns print as
        // null.
        String rows = "1,alice,12.50,2024-01-02;2,bob,null,null;3,carol,0.00,2024-02-29;";
        assertEquals(rows, query(MY, "select * from br5_dst order by id"));
        assertEquals(rows, query(PG, "select * from br5_back order by id"));
    }

    /** A CSV file with a quoted delimiter, an empty quoted field and an unextracted column, loaded with casts. */
    @Test
    void loadsCsvFile() throws Exception {
        // The file has a header row, a quoted comma in row 1 and an empty quoted name in row 2.
        Path csv = TestRoot.write("br5.csv", "id,skip,name,note\n1,x,\"Smith, J\",a\n2,y,\"\",\"b\"\n");
        // Item 2 is marked extract="false", and the extract step reads items 1, 3 and 4 from temp
        // table 90.
        String items = "<Items>" + item(1, "id", "") + item(2, "skip", " extract=\"false\"") + item(3, "name", "")
            + item(4, "note", "") + "</Items><Other><CSVFile>" + csv.toAbsolutePath() + "</CSVFile>"
            + "<CharactorCode>UTF-8</CharactorCode><HasTitleRow>true</HasTitleRow></Other>";
        // The workType string closes its own quote to add attributes. AutoCast is spliced in
        // before CommitRecordCount.
        write("J501", wo(1, "csv", items, 0, 2)
            + wo(2, "temptable\" dbObjectId=\"90\" connectNo=\"1", "<ObjectType>table</ObjectType>", 1, 3)
            + wo(3, "extract", select("[%90.1%],[%90.3%],[%90.4%]"), 2, 4)
            + wo(4, "load", target(5, 3) + LOAD.replace("<Commit", "<AutoCast>true</AutoCast><Commit"), 3, 0));
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J501"}));
        // ",," shows that the empty quoted field loads as an empty string; a null would print as
        // null.
        assertEquals("1,Smith, J,a;2,,b;", query(PG, "select * from br5_csv order by id"));
    }

    /** An SQL script (its .cstm copy wins once made), then a shell script. */
    @Test
    void runsCustomScripts() throws Exception {
        Path out = TestRoot.conf().resolve("../br5.out");
        Path cstm = TestRoot.conf().resolve("sql/job/J502/customScript_J502_1.sql.cstm");
        // Deleting the .cstm file makes the first run use the inline text. The file's name joins
        // job J502 and work object 1.
        Files.deleteIfExists(cstm);
        // Script 1 runs three SQL statements on connectNo 2, then script 2 writes done by shell
        // redirection.
        write("J502", script(1, "SQL", "delete from br5_log;\ninsert into br5_log values ('a');\ninsert into br5_log values ('b');", 0, 2)
            + script(2, "Shell", "echo done > " + out.toAbsolutePath(), 1, 0));
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J502"}));
        assertEquals("a;b;", query(MY, "select * from br5_log order by msg"));
        assertEquals("done\n", Files.readString(out));
        // The second run is expected to execute this copy instead of the inline text, which leaves
        // only c.
        Files.writeString(cstm, "delete from br5_log;\ninsert into br5_log values ('c')");
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", "J502"}));
        assertEquals("c;", query(MY, "select * from br5_log"));
    }

    /** The load fails (row 2 breaks a check): its error script runs and stopJobFLG skips the next command. */
    @Test
    void failedLoadRunsErrorScriptAndStops() throws Exception {
        // br5_dst holds id 2, and the check on br5_chk rejects that row.
        sql(MY, "delete from br5_log", "delete from br5_dst", "insert into br5_dst values (1, 'a', 1, null), (2, 'b', 2, null)");
        // Script 8 is reached only through ErrorOccur, and script 9 has no previous or next
        // object.
        write("J503", wo(1, "tableview\" dbObjectId=\"2\" connectNo=\"2", "<ObjectType>table</ObjectType>", 0, 2)
            + wo(2, "extract", select(ROW.replace("1.", "2.")), 1, 3)
            + wo(3, "load", target(4, 4) + LOAD.replace("</ErrorOccur>",
                "<CustomScript><WorkObject workObjectId=\"8\"/></CustomScript></ErrorOccur>"), 2, 0)
            + script(8, "SQL", "insert into br5_log values ('error')", 0, 0)
            + script(9, "SQL", "insert into br5_log values ('next')", 0, 0));
        // 9 is the ErrorCode; a log holding only error shows that script 8 ran and script 9 did
        // not.
        assertEquals(9, JobExecuter.execute(new String[] {"ETL", "J503"}));
        assertEquals("error;", query(MY, "select * from br5_log"));
    }

    /** tableview (connectNo from) → jdbcbridge → temptable 9id (connectNo to, OriginalTable) → id + 3. */
    private static String bridge(int id, int table, int from, int to) {
        // The temp table id is 9 followed by id: bridge(7, …) makes 97, and load(10, …) reads it
        // back as 9(10 − 3).
        return wo(id, "tableview\" dbObjectId=\"" + table + "\" connectNo=\"" + from, "<ObjectType>table</ObjectType>", 0, id + 1)
            + wo(id + 1, "jdbcbridge", select(ROW.replace("1.", table + "."))
                + "<Other><FetchRecordCount>2</FetchRecordCount><CommitRecordCount>2</CommitRecordCount></Other>", id, id + 2)
            + wo(id + 2, "temptable\" dbObjectId=\"9" + (id) + "\" connectNo=\"" + to, "<ObjectType>table</ObjectType>"
                + "<OriginalTable dbObjectId=\"" + table + "\" connectNo=\"" + from + "\"/>", id + 1, id + 3);
    }

    /** extract from the temp table 9(id - 3) → load into table (connectNo no) → tableview. */
    private static String load(int id, int table, int no) {
        return wo(id, "extract", select(ROW.replace("1.", "9" + (id - 3) + ".")), id - 1, id + 1)
            + wo(id + 1, "load", target(table, 4) + LOAD, id, id + 2)
            + wo(id + 2, "tableview\" dbObjectId=\"" + table + "\" connectNo=\"" + no, "<ObjectType>table</ObjectType>", id + 1, 0);
    }

    private static String select(String clauses) {
        // Each comma-separated clause becomes an Item indexed from 1 with the alias eN, so a
        // clause cannot contain a comma itself.
        String items = "";
        String[] c = clauses.split(",");
        for (int i = 0; i < c.length; i++) {
            items += "<Item index=\"" + (i + 1) + "\"><SelectClause anotherName=\"e" + (i + 1) + "\">" + c[i] + "</SelectClause></Item>";
        }
        return "<Items>" + items + "</Items>";
    }

    private static String item(int i, String name, String attrs) {
        return "<Item index=\"" + i + "\" csvNo=\"" + i + "\"" + attrs + "><SelectClause anotherName=\"" + name + "\"/></Item>";
    }

    private static String target(int table, int count) {
        String items = "";
        for (int i = 1; i <= count; i++) {
            items += "<Item index=\"" + i + "\"><Target dbObjectId=\"" + table + "\" dbColumnId=\"" + i + "\"/></Item>";
        }
        return "<Items>" + items + "</Items>";
    }

    private static String script(int id, String type, String text, int prev, int next) {
        // Every script runs on connectNo 2. & is escaped before <, so the &lt; that escaping
        // produces is not escaped again.
        return wo(id, "customscript\" connectNo=\"2", "<CustomScript scriptType=\"" + type + "\" scriptFilePath=\"\">"
            + text.replace("&", "&amp;").replace("<", "&lt;") + "</CustomScript>", prev, next);
    }

    private static String wo(int id, String type, String config, int prev, int next) {
        // A prev or next of 0 leaves out that element, which marks the start or the end of a
        // chain; type is inserted unescaped.
        return "<WorkObject workObjectId=\"" + id + "\" workType=\"" + type + "\"><Config>" + config + "</Config><Position>"
            + (prev == 0 ? "" : "<PreviousWorkObjects><WorkObject workObjectId=\"" + prev + "\"/></PreviousWorkObjects>")
            + (next == 0 ? "" : "<NextWorkObjects><WorkObject workObjectId=\"" + next + "\"/></NextWorkObjects>")
            + "</Position></WorkObject>\n";
    }

    private static void write(String jobId, String flow) throws Exception {
        // The job goes to job/etl/<id>.xml, with return codes 0 for success and 9 for error.
        TestRoot.write("job/etl/" + jobId + ".xml", "<Job jobId=\"" + jobId + "\" jobName=\"br5\"><JobProperty>"
            + "<ProcessDate>Today</ProcessDate><ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode>"
            + "<CheckRecordCount>0</CheckRecordCount><LogFile logLevel=\"3\">WEB-INF/log/" + jobId + ".log</LogFile><ConnectObjects>"
            + "<ConnectObject connectNo=\"1\" connectObjectId=\"50\"/><ConnectObject connectNo=\"2\" connectObjectId=\"51\"/>"
            + "</ConnectObjects></JobProperty><WorkFlow>\n" + flow + "</WorkFlow></Job>");
    }

    /** Tables as "objectId:name:column:type:length[:pk],…" (a length's comma escaped as \,). */
    private static String datasource(int id, String db, String url, String user, String... tables) {
        String objects = "";
        for (String table : tables) {
            // The limit of 3 keeps the whole column list, colons included, in t[2].
            String[] t = table.split(":", 3);
            objects += "<DBObject dbObjectId=\"" + t[0] + "\" dbObjectName=\"" + t[1] + "\" dbObjectType=\"TABLE\"><DBColumns>";
            // Splits only on commas that no backslash precedes: "price:numeric:8\,2" yields price,
            // numeric and 8,2.
            String[] columns = t[2].split("(?<!\\\\),");
            for (int c = 0; c < columns.length; c++) {
                String[] col = columns[c].replace("\\,", ",").split(":");
                // Any fourth field makes the column both the primary key and not null.
                boolean pk = col.length > 3;
                objects += "<DBColumn dbColumnNo=\"" + (c + 1) + "\" dbColumnId=\"" + (c + 1) + "\" dbColumnName=\"" + col[0]
                    + "\" dataType=\"" + col[1] + "\" dataLength=\"" + col[2] + "\" notNull=\"" + pk + "\" primaryKey=\"" + pk + "\"/>";
            }
            objects += "</DBColumns></DBObject>";
        }
        return "<ConnectObject version=\"1.0\" connectObjectId=\"" + id + "\" connectObjectName=\"br5\" db=\"" + db + "\"><URL>"
            + url + "</URL><User>" + user + "</User><Password></Password><InitScript></InitScript><DBRepository>" + objects
            + "</DBRepository></ConnectObject>";
    }

    private static void sql(String url, String... statements) throws Exception {
        // Uses the user postgres for PG and root otherwise, with an empty password in both cases.
        try (Connection conn = DriverManager.getConnection(url, url == PG ? "postgres" : "root", "")) {
            Statement st = conn.createStatement();
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    private static String query(String url, String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection conn = DriverManager.getConnection(url, url == PG ? "postgres" : "root", "")) {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Joins columns with commas and ends each row with a semicolon; a null column
                    // appends the text null.
                    rows.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.append(";");
            }
        }
        return rows.toString();
    }
}
