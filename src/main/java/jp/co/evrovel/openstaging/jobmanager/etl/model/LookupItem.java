package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LookupItem {
    public int index = -1;
    protected ArrayList<LookupItemTarget> targets = new ArrayList<LookupItemTarget>();
    public String replaceData = "";

    public LookupItem(Attributes attrs) {
        // The index attribute is required; a missing or non-numeric value throws
        // NumberFormatException.
        index = Integer.parseInt(attrs.getValue("index"));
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
