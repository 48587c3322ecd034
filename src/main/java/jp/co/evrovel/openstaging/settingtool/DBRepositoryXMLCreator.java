/*
 * Turns a DBRepository into XML text by hand with a StringBuilder. The output has a DBRepository
 * root holding one DBObject element per object, each with DBColumns and DBIndexes sections, and
 * each index lists its columns by id. Nesting is shown with tab characters: the caller's indent
 * level plus one tab per depth. Only names go through the escape helper; ids, types and the other
 * values are written as their plain string form.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.List;

import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

public class DBRepositoryXMLCreator {

    /**
     * One tab per nesting step.
     */
    private static final String INDENT = "\t";

    /**
     * DBRepositoryのXMLを生成します.<br>
     * @param repository DBリポジトリ
     * @return 生成されたDBRepositoryのxml
     * @throws Exception 引数がnullの場合
     */
    public static String createDBRepositoryXML(DBRepository repository) throws Exception {
        // Level 0 puts the root tags at the left margin.
        return createDBRepositoryXML(repository, 0);
    }

    /**
     * DBRepositoryのXMLを指定したインデントレベル分右にずらして生成します.<br>
     * @param repository DBリポジトリ
     * @param indentLevel インデントレベル(タブの数)
     * @return 生成されたDBRepositoryのxml
     * @throws IllegalArgumentException 引数がnull、またはインデントレベルが負の場合
     */
    public static String createDBRepositoryXML(DBRepository repository, int indentLevel) {
        // A negative level is rejected rather than treated as zero.
        if (repository == null || (indentLevel < 0)) {
            throw new IllegalArgumentException();
        }


        // インデントレベルを参照に、タブを作成する
        StringBuilder indentSb = new StringBuilder("");
        // Example: level 2 gives two tabs before the root tag, three before each DBObject, four
        // before DBColumns, five before each DBColumn and DBIndex, and six before each
        // DBIndexColumn.
        for (int i = 0; i < indentLevel; i++) {
            indentSb.append(INDENT);
        }
        String indent = indentSb.toString();


        // XML生成のStringBuilderに<DBRepository>を追加
        StringBuilder xml = new StringBuilder(indent).append("<DBRepository>\n");


        // DBOBJECT 作成
        List<DBObject> dbObjectList = repository.getDBObjectList();

        for (DBObject dbObject : dbObjectList) {
            appendDBObject(xml, dbObject, indent);
        }

        // The closing root tag has no trailing newline, unlike every inner line.
        xml.append(indent).append("</DBRepository>");


        return xml.toString();
    }

    private static void appendDBObject(StringBuilder xml, DBObject dbObject, String indent) {
        // dbObjectId and dbObjectType are written unescaped, and a null one appears as the text
        // "null".
        xml.append(indent).append(INDENT).append("<DBObject dbObjectId=\"").append(dbObject.dbObjectId).append("\" ")
                .append("dbObjectName=\"").append(escape(dbObject.dbObjectName)).append("\" ")
                .append("dbObjectType=\"").append(dbObject.dbObjectType).append("\">\n");
        xml.append(indent).append(INDENT).append(INDENT).append("<DBColumns>\n");


        // DBCOLUMN 作成
        List<DBColumn> dbColumnList = dbObject.getColumnList();
        for (DBColumn dbColumn : dbColumnList) {
            appendDBColumn(xml, dbColumn, indent);
        }


        xml.append(indent).append(INDENT).append(INDENT).append("</DBColumns>\n")
           .append(indent).append(INDENT).append(INDENT).append("<DBIndexes>\n");


        // DBINDEX 作成
        List<DBIndex> dbIndexList = dbObject.getIndexList();
        for (DBIndex dbIndex : dbIndexList) {
            appendDBIndex(xml, dbIndex, indent);
        }


        xml.append(indent).append(INDENT).append(INDENT).append("</DBIndexes>\n")
           .append(indent).append(INDENT).append("</DBObject>\n");
    }


    private static void appendDBColumn(StringBuilder xml, DBColumn dbColumn, String indent) {
        // Writes dbColumnNo, dbColumnId and dataType unescaped.
        xml.append(indent).append(INDENT).append(INDENT).append(INDENT)
                .append("<DBColumn dbColumnNo=\"").append(dbColumn.dbColumnNo).append("\" ")
                .append("dbColumnId=\"").append(dbColumn.dbColumnId).append("\" ")
                .append("dataType=\"").append(dbColumn.dataType).append("\" ")
                .append("dataLength=\"");

        // 長さが未設定(null、空、-1)の場合は "null" を出力
        if (dbColumn.dataLength == null || dbColumn.dataLength.length() == 0 || "-1".equals(dbColumn.dataLength)) {
            xml.append("null");
        } else {
            xml.append(dbColumn.dataLength);
        }

        // The pk field is written under the attribute name primaryKey.
        xml.append("\" ")
                .append("dbColumnName=\"").append(escape(dbColumn.dbColumnName)).append("\" ")
                .append("notNull=\"").append(dbColumn.notNull).append("\" ")
                .append("primaryKey=\"").append(dbColumn.pk).append("\" ")
                .append("/>\n");
    }

    private static void appendDBIndex(StringBuilder xml, DBIndex dbIndex, String indent) {
        // An index with no type is written with dbIndexType="normal".
        xml.append(indent).append(INDENT).append(INDENT).append(INDENT)
                .append("<DBIndex dbIndexId=\"").append(dbIndex.dbIndexId).append("\" ")
                .append("dbIndexName=\"").append(escape(dbIndex.dbIndexName)).append("\" ")
                .append("dbIndexType=\"").append(dbIndex.dbIndexType == null ? "normal" : dbIndex.dbIndexType ).append("\">\n");

        // DBINDEXCOLUMN 作成
        List<DBColumn> dbIndexColumnList = dbIndex.getColumnList();
        for (DBColumn dbColumn : dbIndexColumnList) {
            // Each index column is written with only its dbColumnId; its name and other fields are
            // left out.
            xml.append(indent).append(INDENT).append(INDENT).append(INDENT).append(INDENT)
                    .append("<DBIndexColumn dbIndexColumnId=\"").append(dbColumn.dbColumnId).append("\" ")
                    .append("/>\n");
        }

        // Closes each index at the same depth it was opened.
        xml.append(indent).append(INDENT).append(INDENT).append(INDENT)
                .append("</DBIndex>\n");
    }

    /** A name as attribute text: a null name gives "null", as StringBuilder writes it. */
    private static String escape(String name) {
        return StringUtil.escapeXmlAttribute(String.valueOf(name));
    }
}
