/*
 * Mutable holder with one public boolean field, false until set.
 */
package com.quasavo.mtestm.common;

public class MTOBoolean {
    public boolean value;

    public MTOBoolean() {
    }
}
