/*
 * Describes one editable property as five strings. Only value has a setter, so id, title,
 * placeholder and type stay as the constructor set them, unless code in this package writes the
 * fields directly.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;

public class MTOProperty implements Serializable {
    public MTOProperty(String id, String title, String placeholder, String type, String value) {
        mPropertyId = id;
        mTitle = title;
        mPlaceholder = placeholder;
        mType = type;
        mValue = value;
    }

    /*Data Properties*/
    public String propertyId() { return this.mPropertyId; }

    public String title() { return this.mTitle; }

    public String placeholder() { return this.mPlaceholder; }

    public String type() { return this.mType; }

    public String value() {return this.mValue; }
    public void setValue(String value) { mValue = value; }

    String mPropertyId;
    String mTitle;
    String mPlaceholder;
    String mType;
    String mValue;
}
