/*
 * Single callback that passes the id of the updated custom test.
 */
package com.quasavo.mtestm.listenerinterface;

public interface CustomTestListener {

    void onCustomTestUpdated(String testId);
}
