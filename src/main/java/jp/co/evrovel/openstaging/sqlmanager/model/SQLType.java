/*
 * Holds one data-type definition taken from the attributes of a SAX XML element: its name, length
 * limits, fixed length, two flags and a size ratio. Missing length attributes become "" so callers
 * can call length() on them without a null check, but a missing name stays null. A flag is set
 * only when its attribute is "true" in any letter case. sizeRatio stays 1 when the attribute is
 * absent or empty, and a non-numeric value throws NumberFormatException from the constructor.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import org.xml.sax.Attributes;

public class SQLType {
    protected String maxLength = "";
    protected String minLength = "";
    protected String name = "";
    protected String length = "";
    /**
     * When a source type is marked unused, the conversion replaces it with the first type in its
     * database's list.
     */
    protected boolean unused = false;
    /**
     * A destonly type is skipped when looking up source types, but it can still be chosen as a
     * destination type.
     */
    protected boolean destonly = false;
    /**
     * The destination ratio is divided by the source ratio and rounded up to scale a column's
     * first size, so ratios 4 and 1 turn size 10 into 40.
     */
    protected int sizeRatio = 1;
    protected static final int NUM_OF_BYTES_PER_CHAR = 4;

    public SQLType(Attributes attrs) {
        this.name = attrs.getValue("name");
        this.maxLength = attrs.getValue("maxLength");
        if (this.maxLength == null) {
            this.maxLength = "";
        }
        this.minLength = attrs.getValue("minLength");
        if (this.minLength == null) {
            this.minLength = "";
        }
        this.length = attrs.getValue("length");
        if (this.length == null) {
            this.length = "";
        }
        String unusedStr = attrs.getValue("unused");
        if (unusedStr != null //
                && unusedStr.equalsIgnoreCase("true")) {
            this.unused = true;
        }
        String destonlyStr = attrs.getValue("destonly");
        if (destonlyStr != null //
                && destonlyStr.equalsIgnoreCase("true")) {
            this.destonly = true;
        }

        // The empty-string check keeps a blank attribute from reaching parseInt.
        String sizeRatioStr = attrs.getValue("sizeRatio");
        if (sizeRatioStr != null && sizeRatioStr.length() > 0) {
            this.sizeRatio = Integer.parseInt(sizeRatioStr);
        }
    }

    public boolean isDestonly() {
        return this.destonly;
    }

    public String getMaxLength() {
        return this.maxLength;
    }

    public String getName() {
        return this.name;
    }

    public boolean isUnused() {
        return this.unused;
    }

    public String getMinLength() {
        return this.minLength;
    }

    public String getLength() {
        return this.length;
    }

    public int getSizeRatio() {
        return sizeRatio;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.name);
        // A length of "", "-1" or "false" means the type takes no size, so only the name is printed.
        // Length "10" gives e.g. "VARCHAR(10)".
        if (this.length != null && this.length.length() > 0 //
                && this.length.equals("-1") == false && this.length.equalsIgnoreCase("false") == false) {
            sb.append("(").append(this.length).append(")");
        }
        return sb.toString();
    }

}
