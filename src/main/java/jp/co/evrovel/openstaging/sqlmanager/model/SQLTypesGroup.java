/*
 * Maps each database name to its type list within one group; adding a second list with the same db
 * replaces the first.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.HashMap;
import java.util.Map;

public class SQLTypesGroup {
    protected Map<String, SQLTypes> sqlTypesMap = new HashMap<String , SQLTypes>();  
    
    public void addSQLTypes(SQLTypes sqlTypes) {
        this.sqlTypesMap.put(sqlTypes.dbType, sqlTypes);
    }
    
    SQLTypes findSQLTypes(String db) {
        return this.sqlTypesMap.get(db);
    }
}
