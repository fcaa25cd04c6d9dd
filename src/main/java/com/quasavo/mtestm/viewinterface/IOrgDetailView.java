/*
 * Extends IBaseView with a callback for one MTOOrg and three completion callbacks that take no
 * arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOOrg;

public interface IOrgDetailView extends IBaseView {

	void showOrg(MTOOrg org);

	void joinOrgSuccess();

	void rejectOrgSuccess();
	
	void quitOrgSuccess();

}
