/*
 * Single callback that shows the details of an MTOUserCompany.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserCompany;

public interface ICompanyInfoView extends IBaseView {
    void showView(MTOUserCompany company);
}
