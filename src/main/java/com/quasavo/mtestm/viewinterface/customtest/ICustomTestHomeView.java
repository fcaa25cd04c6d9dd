/*
 * Shows a list of MTOCustomTest items; the first page comes whole, and later pages arrive with a
 * hasMore flag.
 */
package com.quasavo.mtestm.viewinterface.customtest;

import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface ICustomTestHomeView extends IBaseView {
    void showCustomTests(ArrayList<MTOCustomTest> customTests);

    void loadMoreCompleted(ArrayList<MTOCustomTest> customTests, boolean hasMore);
}
