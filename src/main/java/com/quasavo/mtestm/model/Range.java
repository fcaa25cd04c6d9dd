package com.quasavo.mtestm.model;

/**
 * A span of text: its start offset and its number of characters.
 */
public class Range {
    public int location;
    public int length;

    public Range(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
