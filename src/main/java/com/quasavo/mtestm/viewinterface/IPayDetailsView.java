/*
 * Extends IBaseView. The initial details arrive as an ArrayList of PayDetail, and further ones
 * arrive as a PayDetail array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.PayDetail;

import java.util.ArrayList;

public interface IPayDetailsView extends IBaseView {

    void showDetails(ArrayList<PayDetail> details);

    void loadMoreCompleted(PayDetail[] payDetails);

}
