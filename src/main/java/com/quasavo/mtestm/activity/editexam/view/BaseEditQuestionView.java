/*
 * Base for the row views of an exam editor. The constructor fetches the item at a list position
 * from the IEditQuestionView callback and records the number that position carries. Subclasses
 * build their widgets from mItem and override willDisappear and reloadData, which do nothing here.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.quasavo.mtestm.common.MTOEditExamItem;

public class BaseEditQuestionView<T extends IEditQuestionView> extends LinearLayout {
    protected Context mContext;
    protected MTOEditExamItem mItem;
    protected T mQInterface;
    protected int mPositionNo;
    protected int mQuestionNo, mSectionNo;

    public BaseEditQuestionView(Context context, int position, T qInterface) {
        super(context);
        mContext = context;
        mQInterface = qInterface;
        mPositionNo = position;
        mItem = mQInterface.getEditItem(mPositionNo);
        int sectionOrQuestionNo = mQInterface.getSectionOrQuestionNo(mPositionNo);
        // Only one of mSectionNo and mQuestionNo is set, chosen by whether the item is a section;
        // the other keeps its default 0.
        if (mItem.isSection()) mSectionNo = sectionOrQuestionNo;
        else mQuestionNo = sectionOrQuestionNo;
    }

    public void willDisappear() {

    }

    public void reloadData() {

    }
}
