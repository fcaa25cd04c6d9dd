/*
 * Shows ExamBundle items page by page; each later page comes with a hasMore flag beside the new
 * items.
 */
package com.quasavo.mtestm.viewinterface.bundle;

import com.quasavo.mtestm.model.ExamBundle;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface IDownloadedBundleView extends IBaseView {
    void showBundles(ArrayList<ExamBundle> bundles);

    void loadMoreCompleted(ArrayList<ExamBundle> bundles, boolean hasMore);
}
