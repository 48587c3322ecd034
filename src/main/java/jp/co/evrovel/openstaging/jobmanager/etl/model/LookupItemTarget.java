/*
 * One lookup search column, with a comparison type that defaults to EQUAL.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class LookupItemTarget {
    public String dbObjectId = "";
    public String dbColumnId = "";
    public LookupTargetTypeEnum lookupTargetType = LookupTargetTypeEnum.EQUAL;

    public LookupItemTarget(Attributes attrs) {
        dbObjectId = attrs.getValue("dbObjectId");
        dbColumnId = attrs.getValue("dbColumnId");
        // Only a present attribute is converted; valueOf needs the exact constant name and throws
        // IllegalArgumentException otherwise.
        if (attrs.getValue("lookupTargetType") != null) {
            lookupTargetType = LookupTargetTypeEnum.valueOf(attrs.getValue("lookupTargetType"));
        }
    }
}
