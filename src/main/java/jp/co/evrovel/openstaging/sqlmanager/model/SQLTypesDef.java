/*
 * Converts a column's type from a source database to a destination database using the type groups
 * read from sqltypes.xml. The source type picks the group, and that group's list for the
 * destination database is then walked in order. It starts from the first type and moves to the
 * next whenever the scaled size fails the round-off check. Conversions with no fitting type throw
 * SQLTypeConvertException. Any other failure, such as a missing list or a non-numeric size,
 * becomes JobXMLParseException.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.exception.SQLTypeConvertException;

public class SQLTypesDef {
    
    protected List<SQLTypesGroup> groups = new ArrayList<SQLTypesGroup>();
    
    public void addGroup(SQLTypesGroup group) {
        this.groups.add(group);
    }

    /**
     * 引数srcDBTypeで指定されたDBから抽出したテーブルから得たcolumnを、
     * destDBTypeのDBが使用可能な型に変換する。
     * columnのdataTypeからsqltypes.xml中のデータ型を見つけ出し、destDBTypeに指定された
     * DBで使用可能かつ適切なデータ型を設定したColumnを返す。
     * @param srcDBType src
     * @param column　変換元のデータ型設定済みカラム
     * @param destDBType　書き込み先のDB
     * @return　変換後のデータ型設定済みのカラム
     * @throws JobXMLParseException
     */
    public DBColumn convertType(String srcDBType, DBColumn column, String destDBType) throws JobXMLParseException {
        try {
            String dataType = column.dataType;
            String dataLength = column.dataLength;

            SQLType srcSQLType = null;
            SQLTypes srcSQLTypes = null;
            SQLTypesGroup typesGroup = null;
            // Groups are searched in the order they were added, and the first group whose source
            // list holds a non-destonly type with this name wins.
            Iterator iter0 = this.groups.iterator();
            while (iter0.hasNext()) {
                SQLTypesGroup g = (SQLTypesGroup) iter0.next();
                SQLTypes st = g.findSQLTypes(srcDBType);
                if (st == null) {
                    continue;
                }
                SQLType s = st.findSQLType(dataType, dataLength, true);
                if (s != null) {
                    srcSQLType = s;
                    srcSQLTypes = st;
                    typesGroup = g;
                    break;
                }
            }
            if (srcSQLType == null) {
                // 変換対象外ならそのまま返す
                return column;
            }
            // unused指定のデータ型は使用できないので、グループの有効なデータ型に置き換える
            if (srcSQLType.unused) {
                // Only the sizeRatio of the source type is read after this point, so the
                // replacement changes just the scaling.
                srcSQLType = srcSQLTypes.getValidSQLType();
            }
            SQLTypes destSQLTypes = typesGroup.findSQLTypes(destDBType);
            SQLType destSQLType = destSQLTypes.getValidSQLType();
            // Stays "-1" when the column or the destination type takes no size, and the new column
            // then has no length.
            String destDataLength = "-1";
            while (destSQLType != null) {
                // A length of "-1" or "false" on the first candidate stops the search at once,
                // whatever its size limits.
                if ("-1".equals(dataLength) || "false".equalsIgnoreCase(destSQLType.length)) {
                    destDataLength = "-1";
                    break;
                }
                // A fixed length on the type is used as is, ignoring the column's own size.
                if (destSQLType.length.length() > 0) {
                    destDataLength = destSQLType.length;
                    break;
                }
                double ratio = (double) destSQLType.sizeRatio / (double) srcSQLType.sizeRatio;
                // Rounding up before multiplying means a ratio of 4 over 3 gives 2, and a ratio
                // below 1 gives 1, so a positive ratio never shrinks the size.
                ratio = Math.ceil(ratio);
                List<String> splitedSize = StringUtil.splitString(column.dataLength, ",");
                int firstSize = Integer.parseInt(splitedSize.get(0));
                firstSize = firstSize * (int) ratio;
                StringBuilder sizeSb = new StringBuilder(String.valueOf(firstSize));
                // Only the first part of the size is scaled, so "10,2" with ratio 4 becomes "40,2"
                // and the scale stays the same.
                for (int i = 1; i < splitedSize.size(); i++) {
                    sizeSb.append(",").append(splitedSize.get(i));
                }
                destDataLength = sizeSb.toString();
                String roundedSize = StringUtil.roundDBColumnSize(destDataLength, destSQLType.maxLength,
                        destSQLType.minLength);
                // A changed result from roundDBColumnSize means the size fell outside this type's
                // maxLength or minLength.
                if (!destDataLength.equals(roundedSize)) {
                    // サイズが範囲に収まらない場合は次のデータ型を試す
                    destSQLType = destSQLTypes.findNextSQLType(destSQLType.name, null, false);
                } else {
                    break;
                }
            }
            // Reached only when the search ran past the end of the list or the next type was
            // missing.
            if (destSQLType == null) {
                String lengthStr = "";
                if (column.dataLength != null && !"-1".equals(column.dataLength)) {
                    // dataLengthが「-1」の場合は長さを付けない
                    lengthStr = "(" + dataLength + ")";
                }
                String typeStr = column.dataType + lengthStr;
                throw new SQLTypeConvertException(typeStr + "の" + srcDBType
                        + "から" + destDBType + "への適切な型変換が存在しない");
            }

            // destSQLTypeで使用可能なデータ型が見つかった。
            return new DBColumn(column.dbColumnId, column.dbColumnNo, column.dbColumnName, destSQLType.name,
                    destDataLength, column.pk, column.notNull);
        } catch (SQLTypeConvertException sqltce) {
            // Rethrown as it is so the general handler below does not replace its message.
            throw sqltce;
        } catch (Exception e) {
            throw new JobXMLParseException(column.dataType + ":" + column.dataLength
                    + "に関するsqltypes.xmlの定義が不完全です");
        }
    }
}
