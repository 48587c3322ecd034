/*
 * Tests two readers of files under the test root's conf folder. One parses a datasource XML into a
 * ConnectObject with its objects, columns and index. The other checks user name and password pairs
 * against a user list through LoginCheck.
 */
package jp.co.evrovel.openstaging.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.settingtool.LoginCheck;

class CommonTest {

    @Test
    void readsDatasourceFileFromRoot() throws Exception {
        // The file name and connectObjectId both use 91; column 1's dataLength is the literal text
        // null and column 2's is 40.
        TestRoot.write("datasource/91.xml",
                "<ConnectObject version=\"1.0\" connectObjectId=\"91\" connectObjectName=\"pg\" db=\"PostgreSQL\">"
                        + "<URL>jdbc:postgresql://127.0.0.1:5432/test</URL><User>postgres</User><Password></Password>"
                        + "<InitScript></InitScript><DBRepository>"
                        + "<DBObject dbObjectId=\"1\" dbObjectName=\"public.customer\" dbObjectType=\"TABLE\"><DBColumns>"
                        + "<DBColumn dbColumnNo=\"1\" dbColumnId=\"1\" dbColumnName=\"id\" dataType=\"int4\" dataLength=\"null\" notNull=\"true\" primaryKey=\"true\"/>"
                        + "<DBColumn dbColumnNo=\"2\" dbColumnId=\"2\" dbColumnName=\"name\" dataType=\"varchar\" dataLength=\"40\" notNull=\"false\" primaryKey=\"false\"/>"
                        + "</DBColumns><DBIndexes><DBIndex dbIndexId=\"1\" dbIndexName=\"customer_name_idx\" dbIndexType=\"Normal\">"
                        + "<DBIndexColumn dbIndexColumnId=\"2\"/></DBIndex></DBIndexes></DBObject></DBRepository></ConnectObject>");
        ConnectObject co = ConnectObjectManager.getConnectObject(91);
        assertEquals("PostgreSQL", co.getDb());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/test", co.getUrl());
        // Objects, columns and indexes are looked up by the id attribute values written above,
        // passed as strings.
        DBObject customer = co.getObject("1");
        assertEquals("public.customer", customer.dbObjectName);
        DBColumn name = customer.getColumn("2");
        assertEquals("varchar", name.dataType);
        // dataLength comes back as the string 40, not as a number.
        assertEquals("40", name.dataLength);
        assertEquals("customer_name_idx", customer.getIndex("1").dbIndexName);
    }

    @Test
    void loginCheckAcceptsOnlyExactUserAndPassword() throws Exception {
        // The first line is a comment, and bob's entry has a third field.
        TestRoot.write("user/user.conf", "# users\nalice,secret\nbob,x,y\n");
        assertTrue(LoginCheck.isLoginCertify(Constants.USER_PATH, "UTF-8", "alice", "secret"));
        // Only the case of the password differs, so the test expects an exact, case-sensitive
        // match.
        assertFalse(LoginCheck.isLoginCertify(Constants.USER_PATH, "UTF-8", "alice", "Secret"));
        // The test expects a line with an extra field not to certify, even when its first two
        // fields match.
        assertFalse(LoginCheck.isLoginCertify(Constants.USER_PATH, "UTF-8", "bob", "x"));
    }
}
