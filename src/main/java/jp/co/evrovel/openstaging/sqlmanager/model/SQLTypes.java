/*
 * Holds the ordered list of type definitions for one database, named by the element's db
 * attribute. Order carries meaning: the first entry is the default type, and the entry after a
 * match is the next candidate when a size does not fit. Both lookups compare names ignoring case.
 * When src is true, destonly entries cannot be matched.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class SQLTypes {

    protected List<SQLType> sqlTypes = new ArrayList<SQLType>();
    protected String dbType = "";
    
    public SQLTypes(Attributes attrs) {
        this.dbType = attrs.getValue("db");
    }

    public void addSQLType(SQLType sqlType) {
        this.sqlTypes.add(sqlType);
    }

    /**
     * 引数typeと名前が一致する（大文字小文字は区別しない）SQLTypeを見つけ出す。
     * srcがtrueの場合、destonlyのSQLTypeは対象外とする。
     * 
     * @param type
     * @param length
     * @param src
     * @return 一致するSQLType。見つからなければnull。
     */
    protected SQLType findSQLType(String type, String length, boolean src) {
        // Returns the first matching entry in list order, so a later duplicate name is reached
        // only if the earlier ones are destonly and src is true.
        Iterator iter = this.sqlTypes.iterator();
        while (iter.hasNext()) {
            SQLType sqlType = (SQLType) iter.next();
            if (type.equalsIgnoreCase(sqlType.name)) {
                if (src && sqlType.isDestonly()) {
                    continue;
                }
                return sqlType;
            }
        }
        return null;
    }

    protected SQLType getValidSQLType() {
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        return this.sqlTypes.get(0);
    }

    /**
     * 引数typeと名前が一致するSQLTypeの次に定義されたSQLTypeを返す。
     * 
     * @param type
     * @param length
     * @param src
     * @return 次のSQLType。見つからなければnull。
     */
    protected SQLType findNextSQLType(String type, String length, boolean src) {
        SQLType retType = null;
        int size = this.sqlTypes.size();
        // The last entry has no successor, so a match on it is never tested and the result is
        // null.
        for (int i = 0; i < size - 1; i++) {
            SQLType sqlType = this.sqlTypes.get(i);
            if (type.equalsIgnoreCase(sqlType.name)) {
                if (src && sqlType.isDestonly()) {
                    // Moving on lets a later entry with the same name that is not destonly match
                    // instead.
                    continue;
                }
                retType = this.sqlTypes.get(i + 1);
                // With src true, a destonly successor yields null rather than a search further
                // down the list.
                if (src && retType.isDestonly()) {
                    retType = null;
                }
                break;
            }
        }
        return retType;
    }
}
