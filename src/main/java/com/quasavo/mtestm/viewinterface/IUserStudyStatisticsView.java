/*
 * Has four callbacks, only one of which carries data.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.UserStudyStatisticsLogDetail;

import java.util.ArrayList;

public interface IUserStudyStatisticsView extends IBaseView {
	void showUserStatistics();
	void onDataRangeChanged();
	void onSelectedStatisItemChanged();
	/**
	 * Receives examId, logGroup, pos and the matching list of UserStudyStatisticsLogDetail items.
	 */
	void onCurChartDayChanged(int examId, int logGroup, int pos, ArrayList<UserStudyStatisticsLogDetail> details);
}
