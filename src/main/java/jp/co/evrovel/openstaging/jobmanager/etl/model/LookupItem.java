/*
 * Lookup entry for one select-item index, holding the lookup columns it is searched against, the
 * table and column whose value is output, and replacement data.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LookupItem {
    public int index = -1;
    protected ArrayList<LookupItemTarget> targets = new ArrayList<LookupItemTarget>();
    public String replaceData = "";
    /** 変換結果を取得するルックアップテーブルのオブジェクトIDとカラムID */
    public String outputObjectId = null;
    public String outputColumnId = null;

    public LookupItem(Attributes attrs) {
        // The index attribute is required, and missing or non-numeric text throws
        // NumberFormatException; the output ids become null when their attributes are absent.
        index = Integer.parseInt(attrs.getValue("index"));
        outputObjectId = attrs.getValue("outputObjectId");
        outputColumnId = attrs.getValue("outputColumnId");
    }

    /**
     * 検索対象と出力カラムをもち、値を変換する項目かどうかを返す。
     */
    public boolean isConvertLookupItem() {
        // Needs at least one target and a non-empty output column. For example, an item with
        // targets but an outputColumnId of "" gives false.
        return !targets.isEmpty() && outputColumnId != null && outputColumnId.length() > 0;
    }

    public void addTarget(LookupItemTarget target) {
        targets.add(target);
    }
    
    public List<LookupItemTarget> getTargets() {
        return targets;
    }

    public String getReplaceData() {
        return replaceData;
    }

    public void setReplaceData(String replaceData) {
        this.replaceData = replaceData;
    }
    
    
}
