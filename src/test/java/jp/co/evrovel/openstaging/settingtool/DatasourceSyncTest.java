/*
 * Tests the setting tool's synchronisation of a data source's stored DBRepository with the live
 * database. sync reads the live schema through the database's DBUtil and diffs it with the stored
 * repository. It then accepts every column and index change through DBUpdateUtil, adjusts the
 * repository and writes it back as XML. Finally it reloads the file through ConnectObjectManager
 * to check which ids the columns and indexes received. The other tests build repositories in
 * memory with table and repo to check id matching, renames and the set behaviour of DBRepository
 * and DBObjectDifference.
 */
package jp.co.evrovel.openstaging.settingtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

class DatasourceSyncTest {

    @Test
    void postgresTableGainsColumnAndIndex() throws Exception {
        // PostgreSQL names the stored object with its schema, and the new note column also gets an
        // index.
        sync(92, "PostgreSQL", "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "public.st9_sync", true);
    }

    @Test
    void mariadbTableGainsColumnOnly() throws Exception {
        // The MySQL object name has no schema, and no index is added, so only the new column is
        // checked.
        sync(93, "MySQL", "jdbc:mysql://127.0.0.1:3306/test", "root", "st9_sync", false);
    }

    @Test
    void mariadbScanReadsTableWithHyphenInItsName() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", ""); Statement st = conn.createStatement()) {
            // The hyphen forces backtick quoting; the scan must still read the table under its
            // plain name.
            st.execute("CREATE TABLE `st9-order` (id int PRIMARY KEY, qty int, INDEX st9_order_qty (qty))");
            try {
                TestRoot.write("datasource/94.xml", "<ConnectObject version=\"1.0\" connectObjectId=\"94\" connectObjectName=\"st9\" db=\"MySQL\">"
                        + "<URL>jdbc:mysql://127.0.0.1:3306/test</URL><User>root</User><Password></Password><InitScript></InitScript>"
                        + "<DBRepository></DBRepository></ConnectObject>");
                DBObject table = DBUtilManager.getDBUtil("MySQL").getDBRepository(ConnectObjectManager.getConnectObject(94)).findDBObject("st9-order");
                // Columns get ids in table order, so qty, the second column, is column "2", and
                // the index lists it as its first column.
                assertEquals("qty", table.getColumn("2").dbColumnName);
                assertEquals("qty", table.findIndex("st9_order_qty").getColumnList().get(0).dbColumnName);
            } finally {
                // Drops the table even when an assertion fails, so the next run can create it
                // again.
                st.execute("DROP TABLE `st9-order`");
            }
        }
    }

    /** The stored file knows (id, name) with ids 3 and 7 and the index on name as 3; the table then gains note (and an index on it). */
    private void sync(int id, String db, String url, String user, String objectName, boolean newIndex) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, user, ""); Statement st = conn.createStatement()) {
            // Dropped first so that a table left by a failed run does not make CREATE TABLE fail.
            st.execute("DROP TABLE IF EXISTS st9_sync");
            st.execute("CREATE TABLE st9_sync (id int PRIMARY KEY, name varchar(40))");
            st.execute("CREATE INDEX st9_sync_name ON st9_sync (name)");
            String head = "<ConnectObject version=\"1.0\" connectObjectId=\"" + id + "\" connectObjectName=\"st9\" db=\"" + db
                    + "\"><URL>" + url + "</URL><User>" + user + "</User><Password></Password><InitScript></InitScript>\n";
            // Because the stored column ids are 3 and 7 rather than 1 and 2, the checks can tell
            // kept ids from ids renumbered by position.
            TestRoot.write("datasource/" + id + ".xml", head + "<DBRepository><DBObject dbObjectId=\"5\" dbObjectName=\""
                    + objectName + "\" dbObjectType=\"TABLE\"><DBColumns>"
                    + "<DBColumn dbColumnNo=\"1\" dbColumnId=\"3\" dbColumnName=\"id\" dataType=\"int4\" dataLength=\"null\" notNull=\"true\" primaryKey=\"true\"/>"
                    + "<DBColumn dbColumnNo=\"2\" dbColumnId=\"7\" dbColumnName=\"name\" dataType=\"varchar\" dataLength=\"40\" notNull=\"false\" primaryKey=\"false\"/>"
                    + "</DBColumns><DBIndexes><DBIndex dbIndexId=\"3\" dbIndexName=\"st9_sync_name\" dbIndexType=\"Normal\">"
                    + "<DBIndexColumn dbIndexColumnId=\"7\"/></DBIndex></DBIndexes></DBObject></DBRepository></ConnectObject>");
            // Changes made after the file is written are what the diff must find: one new column
            // and, for PostgreSQL, a new index.
            st.execute("ALTER TABLE st9_sync ADD COLUMN note varchar(10)");
            if (newIndex) {
                st.execute("CREATE INDEX st9_sync_note ON st9_sync (note)");
            }

            ConnectObject co = ConnectObjectManager.getConnectObject(id);
            // The live repository is read before the table is dropped; everything after works on
            // this in-memory copy, so no table is left behind even if the later steps fail.
            DBRepository current = DBUtilManager.getDBUtil(db).getDBRepository(co);
            st.execute("DROP TABLE st9_sync");
            // Stored repository first, live one second.
            DBRepositoryDifference diff = DBRepositoryDifference.createDBRepositoryDifference(co.getRepository(), current);
            // the user accepts the changes of the stored table and none of the other tables found
            DBRepositoryConfirmationResult result = new DBRepositoryConfirmationResult(diff);
            result.setDBObjectConfirmationResult(new DBObjectConfirmationResult());
            // One column confirmation per table with column differences, each filled by
            // DBUpdateUtil from that table's difference.
            for (String name : diff.getDBColumnDifferenceKeyList()) {
                DBColumnConfirmationResult columns = new DBColumnConfirmationResult();
                DBUpdateUtil.setDBColumnConfirmationResult(columns, diff.getDBColumnDifference(name));
                result.putDBColumnConfirmationResult(name, columns);
            }
            for (String name : diff.getDBIndexDifferenceKeyList()) {
                DBIndexConfirmationResult indexes = new DBIndexConfirmationResult();
                DBUpdateUtil.setDBIndexConfirmationResult(indexes, diff.getDBIndexDifference(name));
                result.putDBIndexConfirmationResult(name, indexes);
            }
            // The adjusted repository is written back between the same head and closing tag, so
            // the reload reads a complete data source file.
            String xml = DBRepositoryXMLCreator.createDBRepositoryXML(DBRepositoryAdjuster.adjustDBRepository(result), 1);
            TestRoot.write("datasource/" + id + ".xml", head + xml + "\n</ConnectObject>");
        }
        DBObject table = ConnectObjectManager.getConnectObject(id).getObject("5");
        assertEquals("id", table.getColumn("3").dbColumnName);
        assertEquals("name", table.getColumn("7").dbColumnName);
        // New ids continue after the highest stored one: columns 3 and 7 give note the id 8, and
        // index 3 gives the note index the id 4, while id and name keep 3 and 7.
        assertEquals("note", table.getColumn("8").dbColumnName);
        assertEquals("st9_sync_name", table.getIndex("3").dbIndexName);
        if (newIndex) {
            assertEquals("8", table.getIndex("4").getColumnList().get(0).dbColumnId);
        }
    }

    @Test
    void storedColumnIdsFollowTheColumnNames() throws Exception {
        DBRepository setting = repo(table("5", "st9_a", "id:3", "name:7"), table("6", "st9_old", "id:1", "name:2", "note:4"));
        // the live st9_a lists name first; st9_new is st9_old renamed, without note and reordered
        DBRepository current = repo(table("1", "st9_a", "name:1", "id:2"), table("2", "st9_new", "name:1", "id:2"));
        DBRepositoryDifference diff = DBRepositoryDifference.createDBRepositoryDifference(setting, current);
        DBRepositoryConfirmationResult result = new DBRepositoryConfirmationResult(diff);
        DBObjectConfirmationResult objects = new DBObjectConfirmationResult();
        // Confirms st9_old as changed into st9_new, a rename that the user accepts.
        DBUpdateUtil.addToDBObjectConfirmationResult(objects, DBUpdateUtil.CHANGE, setting.findDBObject("st9_old"), current.findDBObject("st9_new"));
        result.setDBObjectConfirmationResult(objects);
        DBRepository adjusted = DBRepositoryAdjuster.adjustDBRepository(result);
        // The live st9_a lists name first with id 1, yet the adjusted table keeps name under its
        // stored id 7: ids follow column names, not positions.
        assertEquals("name", adjusted.getDBObject("5").getColumn("7").dbColumnName);
        // The renamed object keeps its stored id 6, and its columns keep their stored ids by name,
        // id 1 and name 2, although st9_new lists them the other way round.
        assertEquals("id", adjusted.getDBObject("6").getColumn("1").dbColumnName);
        assertEquals("name", adjusted.getDBObject("6").getColumn("2").dbColumnName);
    }

    @Test
    void objectSetsMatchEqualObjectsAndKeepNoNullCandidate() {
        DBRepository repository = repo(table("5", "st9_a", "id:3"));
        // Adding an equal object again returns false, and an object that differs only in the case
        // of its name is still found and removed.
        assertFalse(repository.addDBObject(table("5", "st9_a", "id:3")));
        assertTrue(repository.removeDBObject(table("5", "ST9_A", "id:3")));

        DBObjectDifference diff = new DBObjectDifference();
        DBObject removed = table("5", "st9_gone", "id:1");
        // The same removed object, added twice with no candidate, is listed once.
        diff.addCandidacyDBObject(removed, null);
        diff.addCandidacyDBObject(removed, null);
        assertEquals(List.of(removed), diff.getRemovedDBObjectWithNoCandidacy());
        // An unknown name gives null.
        assertNull(diff.findDBObject("st9_other"));
    }

    /** A table whose columns are given as name:id, numbered in the given order. */
    private static DBObject table(String id, String name, String... columns) {
        // Each "name:id" entry becomes an int4 column with that id, numbered by position, not null
        // false and not a primary key; for example, "name:7" in second place gives id "7" and
        // number 2.
        DBObject table = new DBObject(id, "TABLE", name);
        for (int i = 0; i < columns.length; i++) {
            String[] c = columns[i].split(":");
            table.addColumn(new DBColumn(c[1], i + 1, c[0], "int4", "null", false, false));
        }
        return table;
    }

    private static DBRepository repo(DBObject... tables) {
        DBRepository repository = new DBRepository();
        for (DBObject table : tables) {
            // The result of addDBObject, which is false for an object already present, is ignored.
            repository.addDBObject(table);
        }
        return repository;
    }
}
