/*
 * Work object that accepts items but discards them; only the inherited attribute handling applies.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class IgnoreWorkObject extends WorkObject {

    public IgnoreWorkObject(Attributes attrs) {
        super(attrs);
    }

    public void addItem(IgnoreItem item) {
    }
}
