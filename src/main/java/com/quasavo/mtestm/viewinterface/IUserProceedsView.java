/*
 * Takes daily MTOUserDailyProceeds records paired with one MTOUserTotalProceeds: the first load as
 * an ArrayList, later loads as arrays, each with the total.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserDailyProceeds;
import com.quasavo.mtestm.common.MTOUserTotalProceeds;

import java.util.ArrayList;

public interface IUserProceedsView extends IBaseView {
	void showDetails(ArrayList<MTOUserDailyProceeds> dailyProceeds, MTOUserTotalProceeds totalProceeds);
	void loadMoreCompleted(MTOUserDailyProceeds[] dailyProceeds, MTOUserTotalProceeds totalProceeds);
}
