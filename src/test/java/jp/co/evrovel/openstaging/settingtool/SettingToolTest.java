/*
 * Exercises three setting-tool helpers on files and a live PostgreSQL database. LogFileReader
 * returns only what a log gained since its last read. ViewerData turns a CSV file or a JDBC
 * ResultSet into rows and named columns. ReadCommands lists, for an ETL job, the command type,
 * connection, procedure name, script files and code, and which work objects are locked because
 * their script was customised. Each test writes the files it reads under the test root.
 */
package jp.co.evrovel.openstaging.settingtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;

class SettingToolTest {

    @Test
    void logFileReaderReturnsOnlyWhatTheLogGained() throws Exception {
        // The log sits in the log folder beside the conf folder of the test root.
        Path log = TestRoot.conf().resolve("../log/st9_job.log");
        Files.createDirectories(log.getParent());
        Files.write(log, "start\nstep 1\n".getBytes(StandardCharsets.UTF_8));
        LogFileReader reader = new LogFileReader(log.toString(), "UTF-8");
        // Each read returns the new lines, each preceded by a newline and without the trailing
        // one; the reader keeps its position between calls.
        assertEquals("\nstart\nstep 1", reader.readLogFile());
        Files.write(log, "end\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // After the append only "end" is returned, a read with nothing new gives "", and the line
        // count covers all three lines read so far.
        assertEquals("\nend", reader.readLogFile());
        assertEquals("", reader.readLogFile());
        assertEquals(3, reader.getLineNumber());
    }

    @Test
    void viewerDataFromCsvSkipsTitleAndLimitsRows() throws Exception {
        Path csv = TestRoot.conf().resolve("../st9_preview.csv");
        Files.write(csv, "report\nid,name\n1,\"a,b\"\n\n2,\"\"\n3,c\n".getBytes(StandardCharsets.UTF_8));
        ViewerData data = new ViewerData();
        // With these arguments the title line "report" is skipped and "id,name" gives the column
        // names. Only two rows are read: the quoted "a,b" stays one value, the blank line is not a
        // row, and "" becomes an empty string, so the second row is 2 with an empty name.
        data.setCSVFile(csv.toString(), "UTF-8", 1, 2, true, ',', '"');
        assertEquals(2, data.getColumnCount());
        assertEquals("name", data.getColumnName(1));
        assertEquals(2, data.getRowCount());
        assertEquals("a,b", data.getValueAt(0, 1));
        assertEquals("", data.getValueAt(1, 1));

        Files.write(csv, "1,a\n2\n".getBytes(StandardCharsets.UTF_8));
        // The second line has one field where the first has two, and such uneven rows are rejected
        // with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> new ViewerData().setCSVFile(csv.toString(), "UTF-8", 0, -1, false, ',', '"'));
    }

    @Test
    void viewerDataFromResultSet() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS st9_view");
            st.execute("CREATE TABLE st9_view (id int, name varchar(10))");
            st.execute("INSERT INTO st9_view VALUES (1, 'a'), (2, NULL)");
            ViewerData data = new ViewerData("st9_view");
            try (ResultSet rs = st.executeQuery("SELECT id, name FROM st9_view ORDER BY id")) {
                // ViewerData takes the rows while the ResultSet is open, so the checks still hold
                // after the result set is closed and the table dropped.
                data.setResultSet(rs);
            }
            st.execute("DROP TABLE st9_view");
            assertEquals("name", data.getColumnName(1));
            assertEquals(2, data.getRowCount());
            assertEquals("a", data.getValueAt(0, 1));
            // Values come back as strings: the int 2 as "2" and the NULL name as "".
            assertEquals("2", data.getValueAt(1, 0));
            assertEquals("", data.getValueAt(1, 1));
        }
    }

    @Test
    void readCommandsListsAnEtlJobsCommandAndLocksCustomisedWorkObjects() throws Exception {
        // Data source 94 describes the tables st9_src and st9_dst, each with one int key column,
        // used by the tableview and load work objects.
        TestRoot.write("datasource/94.xml", "<ConnectObject version=\"1.0\" connectObjectId=\"94\" connectObjectName=\"st9\" db=\"PostgreSQL\">"
                + "<URL>jdbc:postgresql://127.0.0.1:5432/test</URL><User>postgres</User><Password></Password><InitScript></InitScript>"
                + "<DBRepository><DBObject dbObjectId=\"1\" dbObjectName=\"st9_src\" dbObjectType=\"TABLE\"><DBColumns>"
                + "<DBColumn dbColumnNo=\"1\" dbColumnId=\"1\" dbColumnName=\"id\" dataType=\"int4\" dataLength=\"null\" notNull=\"true\" primaryKey=\"true\"/>"
                + "</DBColumns></DBObject><DBObject dbObjectId=\"2\" dbObjectName=\"st9_dst\" dbObjectType=\"TABLE\"><DBColumns>"
                + "<DBColumn dbColumnNo=\"1\" dbColumnId=\"1\" dbColumnName=\"id\" dataType=\"int4\" dataLength=\"null\" notNull=\"true\" primaryKey=\"true\"/>"
                + "</DBColumns></DBObject></DBRepository></ConnectObject>");
        // Job J900 chains tableview 1, extract 2, load 3 and tableview 4 on connection 1 of data
        // source 94.
        TestRoot.write("job/etl/J900.xml", "<Job jobId=\"J900\" jobName=\"st9\"><JobProperty><ProcessDate>Today</ProcessDate>"
                + "<ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode><CheckRecordCount>0</CheckRecordCount>"
                + "<LogFile logLevel=\"3\">WEB-INF/log/J900.log</LogFile><ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"94\"/>"
                + "</ConnectObjects></JobProperty><WorkFlow>"
                + wo(1, "tableview\" dbObjectId=\"1\" connectNo=\"1", "<ObjectType>table</ObjectType>", 0, 2)
                + wo(2, "extract", "<Items><Item index=\"1\"><SelectClause anotherName=\"e1\">[%1.1%]</SelectClause></Item></Items>", 1, 3)
                + wo(3, "load", "<Items><Item index=\"1\"><Target dbObjectId=\"2\" dbColumnId=\"1\"/></Item></Items><Other>"
                        + "<Dataload>Insert</Dataload><CommitRecordCount>1000</CommitRecordCount><ErrorOccur stopJobFLG=\"true\">"
                        + "<TriggerErrorRecordCount>0</TriggerErrorRecordCount></ErrorOccur></Other>", 2, 4)
                + wo(4, "tableview\" dbObjectId=\"2\" connectNo=\"1", "<ObjectType>table</ObjectType>", 3, 0)
                + "</WorkFlow></Job>");
        // Any customised script left from an earlier run is removed, so the first listing has no
        // custom code and no locks.
        Files.deleteIfExists(TestRoot.conf().resolve("sql/job/J900/etlprc_J900_3.sql.cstm"));
        ReadCommands commands = new ReadCommands("J900");
        assertEquals(List.of("ETL"), commands.getCommandTypeList());
        assertEquals(List.of("94"), commands.getCommandConnectId());
        // The procedure name joins the job id and 3, the id of the load work object.
        assertEquals(List.of("os_p_J900_3"), commands.getCommandScriptName());
        assertEquals(List.of(List.of("1", "2", "3", "4")), commands.getCommandWorkObjectIdsList());
        // Entry 1 of the first command's file list is the generated script path, and the .cstm
        // file below is placed beside it.
        String script = (String) commands.getCommandProgramFilePathList().get(0).get(1);
        assertTrue(script.endsWith("etlprc_J900_3.sql"), script);
        assertTrue(commands.getCommandProgramCodeList().get(0).get(1).toString().contains("PROCEDURE os_p_J900_3"));
        assertEquals(List.of(), commands.getLockWorkObjectIdList());

        // A .cstm file next to the script counts as customised code: it shows up as the custom
        // code of entry 1, and every work object of the command, 1 to 4, becomes locked.
        Files.write(Paths.get(script + ".cstm"), "-- mine".getBytes(StandardCharsets.UTF_8));
        commands = new ReadCommands("J900");
        assertEquals(List.of("", "-- mine"), commands.getCommandProgramCustomCodeList().get(0));
        assertEquals(List.of("1", "2", "3", "4"), commands.getLockWorkObjectIdList());

        // a script file that cannot be read fails the listing instead of leaving it half filled
        TestRoot.write("job/etl/J901.xml", "<Job jobId=\"J901\" jobName=\"st9\"><JobProperty><ProcessDate>Today</ProcessDate>"
                + "<ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode><CheckRecordCount>0</CheckRecordCount>"
                + "<LogFile logLevel=\"3\">WEB-INF/log/J901.log</LogFile><ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"94\"/>"
                + "</ConnectObjects></JobProperty><WorkFlow>"
                + wo(1, "customscript\" connectNo=\"1", "<CustomScript scriptType=\"SQL\" scriptFilePath=\"st9_missing.sql\"></CustomScript>", 0, 0)
                + "</WorkFlow></Job>");
        // The custom script file st9_missing.sql does not exist, so construction throws.
        assertThrows(Exception.class, () -> new ReadCommands("J901"));
    }

    private static String wo(int id, String type, String config, int prev, int next) {
        // type is spliced into the workType attribute, so a type string that closes the quote can
        // add further attributes such as dbObjectId; a prev or next of 0 leaves that link out.
        return "<WorkObject workObjectId=\"" + id + "\" workType=\"" + type + "\"><Config>" + config + "</Config><Position>"
                + (prev == 0 ? "" : "<PreviousWorkObjects><WorkObject workObjectId=\"" + prev + "\"/></PreviousWorkObjects>")
                + (next == 0 ? "" : "<NextWorkObjects><WorkObject workObjectId=\"" + next + "\"/></NextWorkObjects>")
                + "</Position></WorkObject>";
    }
}
