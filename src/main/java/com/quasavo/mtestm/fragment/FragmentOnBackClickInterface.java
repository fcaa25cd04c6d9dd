/*
 * Declares one back-press callback that returns a boolean.
 */
package com.quasavo.mtestm.fragment;

public interface FragmentOnBackClickInterface {
    boolean onBackPressed();
}
