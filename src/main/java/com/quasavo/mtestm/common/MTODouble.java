/*
 * Mutable double holder; loadScores writes an exam's total score into it.
 */
package com.quasavo.mtestm.common;

public class MTODouble {
    public double value;

    public MTODouble() {
    }
}
