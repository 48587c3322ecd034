/*
 * Runs load-mode ETL jobs on both local servers, each test once per database through
 * @ParameterizedTest with "PostgreSQL" or "MySQL". prepare recreates the md6_ tables from TABLES
 * and writes datasource 60 or 61, whose repository is derived from the same definitions. writeJob
 * then writes a four-object job that reads one table and loads another, JobExecuter.execute runs
 * it with a process date, and TestSql.query reads the result as "col|col;" rows. Job ids come from
 * job(db, n), so the two databases never share a job file, and drop also removes the view, table
 * and sequence that jobs leave behind.
 */
package jp.co.evrovel.openstaging.jobmanager.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static jp.co.evrovel.openstaging.TestSql.query;
import static jp.co.evrovel.openstaging.TestSql.run;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.jobmanager.JobExecuter;

/** Load modes run as jobs on PostgreSQL and MariaDB: dimension, fact, Insert/Update, difference update, check records. */
class LoadModesTest {

    /** dbObjectId = position + 1; "serial" is the dimension's surrogate key. */
    private static final String[] TABLES = { "md6_src:code varchar(10) primary key, name varchar(20), note varchar(20)",
            "md6_dim:skey serial primary key, code varchar(10), name varchar(20), note varchar(20)",
            "md6_sale:id int primary key, code varchar(10), sdate date, amount int",
            "md6_fact:id int primary key, skey bigint, sdate date, amount int",
            "md6_dst:code varchar(10) primary key, name varchar(20), note varchar(20)" };

    /**
     * Two source rows, a and b; tests change these or add c as they need.
     */
    private static final String SRC = "insert into md6_src values ('a', 'Alice', 'n1'), ('b', 'Bob', 'n2')";

    /**
     * For example, job("MySQL", 3) is J613 and job("PostgreSQL", 4) is J604.
     */
    private static String job(String db, int n) {
        return (db.equals("MySQL") ? "J61" : "J60") + n;
    }

    private static Connection connect(boolean pg) throws Exception {
        return pg ? DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")
                : DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    }

    /** Drops the tables and what the jobs made: the NBT table and view, the sequence. */
    private static void drop(Connection conn, String db) throws Exception {
        // Only job 0, the dimension load, leaves an NBT view and table, and the view is dropped
        // before its table; on MariaDB the third statement is a no-op select 1, since only
        // PostgreSQL gets job J604's sequence on md6_dst.
        run(conn, "drop view if exists os_v_nbt_" + job(db, 0), "drop table if exists os_t_nbt_" + job(db, 0)
                + ", md6_src, md6_dim, md6_sale, md6_fact, md6_dst", db.equals("MySQL") ? "select 1" : "drop sequence if exists os_s_J604_md6_dst");
    }

    @AfterAll
    static void dropAll() throws Exception {
        for (String db : new String[] { "PostgreSQL", "MySQL" }) {
            // connect takes true for PostgreSQL.
            try (Connection conn = connect(!db.equals("MySQL"))) {
                drop(conn, db);
            }
        }
    }

    /** Creates the tables and the datasource 60 (PostgreSQL) or 61 (MariaDB). */
    private static Connection prepare(String db) throws Exception {
        // Any db other than "MySQL" is treated as PostgreSQL.
        boolean pg = !db.equals("MySQL");
        String ds = pg ? "60" : "61";
        Connection conn = connect(pg);
        drop(conn, db);
        StringBuilder repo = new StringBuilder();
        for (int t = 0; t < TABLES.length; t++) {
            String[] def = TABLES[t].split(":");
            // In the DDL, serial becomes bigint on PostgreSQL and bigint auto_increment on
            // MariaDB.
            run(conn, "create table " + def[0] + " (" + def[1].replace("serial", pg ? "bigint" : "bigint auto_increment") + ")");
            repo.append("<DBObject dbObjectId=\"" + (t + 1) + "\" dbObjectName=\"" + def[0] + "\" dbObjectType=\"TABLE\"><DBColumns>");
            // The repository records serial as plain bigint on both databases.
            String[] cols = def[1].replace("serial", "bigint").split(", ");
            for (int c = 0; c < cols.length; c++) {
                // Splits on spaces and parentheses: "name varchar(20)" gives name, varchar, 20 and
                // "skey bigint primary key" gives skey, bigint, primary, key, so w[2] is a length
                // only for varchar.
                String[] w = cols[c].split("[ ()]+");
                // Primary key columns are marked not-null as well.
                boolean pk = cols[c].contains("primary");
                repo.append("<DBColumn dbColumnNo=\"" + (c + 1) + "\" dbColumnId=\"" + (c + 1) + "\" dbColumnName=\"" + w[0]
                        + "\" dataType=\"" + w[1] + "\" dataLength=\"" + (w[1].equals("varchar") ? w[2] : "null")
                        + "\" notNull=\"" + pk + "\" primaryKey=\"" + pk + "\"/>");
            }
            repo.append("</DBColumns><DBIndexes/></DBObject>");
        }
        // The URL comes from the open connection's metadata, so the datasource matches the server
        // just used.
        TestRoot.write("datasource/" + ds + ".xml", "<ConnectObject version=\"1.0\" connectObjectId=\"" + ds
                + "\" connectObjectName=\"md6\" db=\"" + db + "\"><URL>" + conn.getMetaData().getURL() + "</URL><User>" + (pg ? "postgres" : "root")
                + "</User><Password></Password><InitScript></InitScript><DBRepository>" + repo + "</DBRepository></ConnectObject>");
        // Source rows go in only after drop and the creates have reset every table.
        run(conn, SRC);
        return conn;
    }

    /**
     * tableview (src) → extract (every column, ordered by the first) → load → tableview (dst); targets[i] holds the
     * attributes of item i + 1's Target after dbObjectId, other the load's Config/Other (null: a confirmtable of dst instead).
     */
    private static void writeJob(String db, int n, int check, int src, int dst, String other, String... targets)
            throws Exception {
        // The length of targets sets the number of extract items, which is why the confirmtable
        // test passes three empty strings.
        String items = "";
        String loads = "";
        for (int i = 1; i <= targets.length; i++) {
            // Only the first item is ordered, ascending.
            items += "<Item index=\"" + i + "\"><SelectClause anotherName=\"e" + i + "\">[%" + src + "." + i + "%]</SelectClause>"
                    + (i == 1 ? "<OrderBy orderByNo=\"1\" orderBy=\"ASC\"/>" : "") + "</Item>";
            // targets[i - 1] is raw attribute text spliced after dbObjectId, such as dbColumnId
            // and flag attributes.
            loads += "<Item index=\"" + i + "\"><Target dbObjectId=\"" + dst + "\" " + targets[i - 1] + "/></Item>";
        }
        String jobId = job(db, n);
        // CheckRecordCount takes check, and connectObjectId 60 or 61 matches the datasource
        // prepare wrote.
        TestRoot.write("job/etl/" + jobId + ".xml", "<Job jobId=\"" + jobId + "\" jobName=\"md6\"><JobProperty>"
                + "<ProcessDate>Today</ProcessDate><ReturnCode><SuccessCode>0</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode>"
                + "<CheckRecordCount>" + check + "</CheckRecordCount><LogFile logLevel=\"3\">" + "WEB-INF/log/" + jobId + ".log</LogFile>"
                + "<ConnectObjects><ConnectObject connectNo=\"1\" connectObjectId=\"" + (db.equals("MySQL") ? 61 : 60)
                + "\"/></ConnectObjects></JobProperty><WorkFlow>"
                + wo(1, "tableview\" dbObjectId=\"" + src, "<ObjectType>table</ObjectType>", 0, 2)
                + wo(2, "extract", "<Items>" + items + "</Items>", 1, 3)
                + (other == null ? wo(3, "confirmtable\" dbObjectId=\"" + dst, "", 2, 0) : wo(3, "load", "<Items>" + loads + "</Items><Other>" + other + "<CommitRecordCount>100</CommitRecordCount>"
                        + "<ErrorOccur stopJobFLG=\"true\"><TriggerErrorRecordCount>0</TriggerErrorRecordCount></ErrorOccur></Other>", 2, 4)
                + wo(4, "tableview\" dbObjectId=\"" + dst, "<ObjectType>table</ObjectType>", 3, 0)) + "</WorkFlow></Job>");
    }

    private static String wo(int id, String type, String config, int prev, int next) {
        // Every work object carries connectNo 1 here, so the tableview type only needs to append
        // dbObjectId.
        return "<WorkObject workObjectId=\"" + id + "\" workType=\"" + type + "\" connectNo=\"1\"><Config>" + config
                + "</Config><Position>"
                + (prev == 0 ? "" : "<PreviousWorkObjects><WorkObject workObjectId=\"" + prev + "\"/></PreviousWorkObjects>")
                + (next == 0 ? "" : "<NextWorkObjects><WorkObject workObjectId=\"" + next + "\"/></NextWorkObjects>")
                + "</Position></WorkObject>";
    }



    /** Dimension md6_dim from md6_src, run on 2024-01-01 and, after a's name (history) and b's note changed and c came, on 2024-02-01. */
    private static void loadDimension(Connection conn, String db) throws Exception {
        // The items map code to md6_dim column 2 as the dimension code, name to column 3 with
        // history kept, and note to column 4; column 1 of object 2 (skey) is the surrogate key.
        writeJob(db, 0, 0, 1, 2, "<Dataload>Insert</Dataload><LoadType>Dimension</LoadType>"
                + "<DWHExtraOption><DimensionSurrogateKey>[%2.1%]</DimensionSurrogateKey></DWHExtraOption>",
                "dbColumnId=\"2\" dimensionCodeFlg=\"true\"", "dbColumnId=\"3\" historyManagementFlg=\"true\"", "dbColumnId=\"4\"");
        // The third argument is the process date of the run.
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, 0), "20240101"}));
        // Between runs, a's name (history-managed) and b's note (not managed) change, and new
        // member c arrives.
        run(conn, "update md6_src set name = 'Alicia' where code = 'a'", "update md6_src set note = 'n9' where code = 'b'",
                "insert into md6_src values ('c', 'Carol', 'n3')");
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, 0), "20240201"}));
    }

    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void dimensionLoadAddsMembersAndKeepsHistory(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            loadDimension(conn, db);
            // b's note change overwrote row 2 in place, while a's name change added row 3 and c
            // got row 4.
            assertEquals("1|a|Alice|n1;2|b|Bob|n9;3|a|Alicia|n1;4|c|Carol|n3;", query(conn, "select * from md6_dim order by skey"));
            // The NBT view shows a's first version closed by the second run and every other
            // version still open, each starting from the process date of the run that created it.
            assertEquals("a|Alice|2024-01-01|old;a|Alicia|2024-02-01|cur;b|Bob|2024-01-01|cur;c|Carol|2024-02-01|cur;",
                    query(conn, "select os_c_dimension_code, name, os_c_from_date, case when os_c_to_date < '9999-12-31'"
                            + " then 'old' else 'cur' end from os_v_nbt_" + job(db, 0) + " order by 1, 3"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void factLoadTakesTheDimensionKeyValidOnItsDate(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            loadDimension(conn, db);
            // Sales fall either in January, before a's rename, or in February, after it.
            run(conn, "insert into md6_sale values (1, 'a', '2024-01-15', 10), (2, 'a', '2024-02-15', 20), (3, 'b', '2024-02-15', 30)");
            // Item 2's code is replaced by the surrogate key from job 0's dimension that is valid
            // on item 3's date.
            writeJob(db, 1, 0, 3, 4, "<Dataload>Insert</Dataload><LoadType>Fact</LoadType>", "dbColumnId=\"1\"",
                    "dbColumnId=\"2\" surrogateKeyFlg=\"true\" dimensionJobId=\"" + job(db, 0) + "\"",
                    "dbColumnId=\"3\" dateColumnFlg=\"true\"", "dbColumnId=\"4\"");
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, 1), "20240301"}));
            // Sale 1 (a, Jan 15) gets skey 1 (Alice), sale 2 (a, Feb 15) gets skey 3 (Alicia), and
            // sale 3 (b) gets skey 2.
            assertEquals("1|1|2024-01-15|10;2|3|2024-02-15|20;3|2|2024-02-15|30;", query(conn, "select * from md6_fact order by id"));
        }
    }

    /** Insert/Update into md6_dst holding a (changed in md6_src) and z (not in md6_src). */
    private static String insertUpdate(Connection conn, String db, int n, String difference) throws Exception {
        // md6_dst starts with a, whose values differ from md6_src, and z, which md6_src lacks.
        run(conn, "insert into md6_dst values ('a', 'Old', 'o1'), ('z', 'Zed', 'z1')");
        writeJob(db, n, 0, 1, 5, "<Dataload>Insert/Update</Dataload>" + difference, "dbColumnId=\"1\"", "dbColumnId=\"2\"",
                "dbColumnId=\"3\"");
        assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, n), "20240101"}));
        return query(conn, "select * from md6_dst order by code");
    }

    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void insertUpdateUpdatesExistingRowsAndInsertsNewOnes(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            // a is updated from the source, b is inserted, and z is kept.
            assertEquals("a|Alice|n1;b|Bob|n2;z|Zed|z1;", insertUpdate(conn, db, 2, ""));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void differenceUpdateAlsoDeletesRowsMissingFromTheSource(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            // Same run, but z, absent from the source, is deleted.
            assertEquals("a|Alice|n1;b|Bob|n2;", insertUpdate(conn, db, 3, "<DifferenceUpdate>true</DifferenceUpdate>"));
        }
    }

    /** On PostgreSQL the procedure counts read records into os_s_<job>_<table> every CheckRecordCount records; MySQL has no sequence. */
    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void checkRecordCountCountsIntoTheSequence(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            // Three source rows against a CheckRecordCount of 2.
            run(conn, "insert into md6_src values ('c', 'Carol', 'n3')");
            writeJob(db, 4, 2, 1, 5, "<Dataload>Truncate/Insert</Dataload>", "dbColumnId=\"1\"", "dbColumnId=\"2\"", "dbColumnId=\"3\"");
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, 4), "20240101"}));
            assertEquals("a|Alice|n1;b|Bob|n2;c|Carol|n3;", query(conn, "select * from md6_dst order by code"));
            if (db.equals("PostgreSQL")) {
                // The sequence is named os_s_<job>_<table>; with three rows read and a count of 2
                // it ends at 2.
                assertEquals("2;", query(conn, "select last_value from os_s_J604_md6_dst"));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "PostgreSQL", "MySQL" })
    void confirmTableReceivesTheExtractedRows(String db) throws Exception {
        try (Connection conn = prepare(db)) {
            // A null other makes the flow end in a confirmtable, and three empty targets give
            // three extract items.
            writeJob(db, 5, 0, 1, 5, null, "", "", "");
            assertEquals(0, JobExecuter.execute(new String[] {"ETL", job(db, 5), "20240101"}));
            assertEquals("a|Alice|n1;b|Bob|n2;", query(conn, "select * from md6_dst order by code"));
        }
    }
}
