package jp.co.evrovel.openstaging.settingtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;

class SettingToolTest {

    @Test
    void logFileReaderReturnsOnlyWhatTheLogGained() throws Exception {
        Path log = TestRoot.conf().resolve("../log/st9_job.log");
        Files.createDirectories(log.getParent());
        Files.write(log, "start\nstep 1\n".getBytes(StandardCharsets.UTF_8));
        LogFileReader reader = new LogFileReader(log.toString(), "UTF-8");
        assertEquals("\nstart\nstep 1", reader.readLogFile());
        Files.write(log, "end\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertEquals("\nend", reader.readLogFile());
        assertEquals("", reader.readLogFile());
        assertEquals(3, reader.getLineNumber());
    }

    @Test
    void viewerDataFromCsvSkipsTitleAndLimitsRows() throws Exception {
        Path csv = TestRoot.conf().resolve("../st9_preview.csv");
        Files.write(csv, "report\nid,name\n1,\"a,b\"\n\n2,\"\"\n3,c\n".getBytes(StandardCharsets.UTF_8));
        ViewerData data = new ViewerData();
        data.setCSVFile(csv.toString(), "UTF-8", 1, 2, true, ',', '"');
        assertEquals(2, data.getColumnCount());
        assertEquals("name", data.getColumnName(1));
        assertEquals(2, data.getRowCount());
        assertEquals("a,b", data.getValueAt(0, 1));
        assertEquals("", data.getValueAt(1, 1));

        Files.write(csv, "1,a\n2\n".getBytes(StandardCharsets.UTF_8));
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
                data.setResultSet(rs);
            }
            st.execute("DROP TABLE st9_view");
            assertEquals("name", data.getColumnName(1));
            assertEquals(2, data.getRowCount());
            assertEquals("a", data.getValueAt(0, 1));
            assertEquals("2", data.getValueAt(1, 0));
            assertEquals("", data.getValueAt(1, 1));
        }
    }
}
