/*
 * Mutable int holder whose public value field a callee can write a result into.
 */
package com.quasavo.mtestm.common;

public class MTOInteger {
    public int value;

    public MTOInteger() {
    }
}
