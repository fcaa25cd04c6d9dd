/*
 * A mutable box for one float, read and written through its public field.
 */
package com.quasavo.mtestm.common;

public class MTOFloat {
    public float value;

    public MTOFloat() {
    }
}
