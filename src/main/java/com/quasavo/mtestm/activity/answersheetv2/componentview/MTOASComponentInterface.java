/*
 * Callbacks that a component view uses to reach its host. Of these, only getAttachedFilePath is
 * called by the base view, with a description's url and the view itself.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.view.View;

import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;

public interface MTOASComponentInterface
{
	/**
	 * Must return the local path used for decoding, existence checks and playback.
	 */
	String getAttachedFilePath(String fileRelativePath, MTOASComponentBaseView componentView);

	void asComponentViewDidChangeStatus(MTOASComponentBaseView componentView);

    void asComponentViewRecreate(MTOASComponentBaseView componentView);

    MTOAnswerQuestionFragment getMainFragment();

	void asComponentViewDidLayoutViews(MTOASComponentBaseView view);

	void asComponentViewShowRestContent(MTOASComponentBaseView viCompView);

	void asComponentViewScrollToMiddle(MTOASComponentBaseView viCompView, View v);

	void asComponentViewDidStartAnswer(MTOASComponentBaseView viCompView);

	void asComponentViewWillFinishAnswer(MTOASComponentBaseView viCompView);

	void asComponentViewDidFinishAnswer(MTOASComponentBaseView viCompView);
}
