/*
 * Mutable string holder that methods fill as an out-value; it starts empty.
 */
package com.quasavo.mtestm.common;

public class MTOString {
    public String value = "";

    public MTOString() {
    }
}
