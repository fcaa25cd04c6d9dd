/*
 * Single callback whose int argument carries the number of new shares.
 */
package com.quasavo.mtestm.listenerinterface;

public interface NewSharesListener {

    void onNewSharesArrived(int count);
}
