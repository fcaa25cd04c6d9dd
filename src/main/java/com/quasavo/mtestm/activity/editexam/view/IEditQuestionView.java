/*
 * Contract that question edit views use to query and change the exam through their host. It covers
 * numbering and option-style lookups, structural inserts and deletes, type and count changes,
 * description and audio editing, permission requests, and fetching the edit item at a list
 * position.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.view.View;

import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOEditExamItem;

import java.io.File;

public interface IEditQuestionView {
	boolean hasSection();
	int getSectionOrQuestionNo(int pos);
	int getOptionNoType();

	void onInsertSectionAbove();
	void onDeleteSection();
	void onInsertQuestionAbove();
	void onInsertQuestionBelow();
	void onDeleteQuestion();

	void onChangeQuestionType(int newType);
	void onChangeMaterialType(int newType);
	void onChangeOptionsCount(int newCount);
	void onChangeResponsesCount(int newCount);
	void onChangeCorrectionsCount(int newCount);
	void onChangeBlanksCount(int newCount);

	void enlargeImage(View imgView, String filePath);
	void deleteDesc(int sectionNo, int questionNo, int descNo);
	void insertDescBelow(int sectionNo, int questionNo, int descNo);
	void willChangeDesc(int sectionNo, int questionNo, int descNo);
	void didChangeDescAudio(File audioFile);

	void requestPermission(String permission, String message, BaseActivity.RequestPermissionCallBack callback);

	MTOEditExamItem getEditItem(int pos);

}
