/*
 * Mutable long holder whose public value field a callee can write a result into.
 */
package com.quasavo.mtestm.common;

public class MTOLong {
    public long value;

    public MTOLong() {
    }
}
