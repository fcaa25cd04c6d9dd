/*
 * Two no-argument callbacks, one for UDB category changes and one for UDB question changes.
 */
package com.quasavo.mtestm.listenerinterface;

public interface UDBListener {
    
    void onUDBCategoryChanged();
    void onUDBQuestionChanged();
}
