/*
 * Builds the editing screen for one section item of an exam. onCreateView reads the position
 * argument, fetches the item through the host EditOneSectionActivity, and lets initRows turn it
 * into a row list of one title row plus one row per description. It then creates one view per row
 * inside a scroll view and keeps them in mQuestionViews. onStart, onConfigurationChanged, onDetach
 * and the update methods fan out to those views. Description edits, inserts, deletes, permission
 * requests, image enlarging and audio changes go back to the host activity, while the
 * question-level callbacks of IEditQuestionView do nothing here.
 */
package com.quasavo.mtestm.activity.editexam;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.editexam.view.BaseEditQuestionView;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionDescView;
import com.quasavo.mtestm.activity.editexam.view.EditSectionTitleView;
import com.quasavo.mtestm.activity.editexam.view.IEditQuestionView;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditOneSectionFragment extends Fragment implements IEditQuestionView {
    final String TAG = getClass().getSimpleName();

    /**
     * The fragment argument representing the position of the edited item.
     */
    static final String ARG_POSITION_NO = "ARG_POSITION_NO";

    /**
     * One entry in the row plan built by initRows. type is 13 for the title or 14 for a
     * description, and no is the description index. initRows never sets optionNo, so it stays 0.
     */
    public class ListRow {
        public int type;
        public int optionNo;
        public int no;
    }

    private ArrayList<ListRow> mRows;
    /**
     * onCreateView compares against these constants, but initRows writes the literals 13 and 14,
     * so the two must stay equal.
     */
    private static final int ItemType_SectionTitle = 13;
    private static final int ItemType_SectionDesc = 14;

    ScrollView mScrollView;

    protected EditOneSectionActivity mActivity;
    /**
     * Returns the cached field when set, otherwise casts the host activity, so hosting this
     * fragment in any other activity type fails with a ClassCastException here.
     */
    protected EditOneSectionActivity getMActivity() {
        return mActivity == null ? (EditOneSectionActivity) getActivity() : mActivity;
    }

    LinearLayout mRootLayout;

    int mPosition;  // Note: This is position of item in edit section; not question number.
    List<BaseEditQuestionView> mQuestionViews;
    private MTOEditExamOneSection mEditSection;

    /**
     * The section number is stored as a string and parsed back with Integer.parseInt in
     * onCreateView, so the two sides must stay in step.
     */
    public static EditOneSectionFragment newInstance(int sectionNo) {
        Bundle args = new Bundle();
        args.putString(ARG_POSITION_NO, String.valueOf(sectionNo));
        EditOneSectionFragment fragment = new EditOneSectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public EditOneSectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(params);
        rootLayout.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));

        // mPosition must be set before initRows, which looks up the edited item by it.
        mPosition = Integer.parseInt(getArguments().getString(ARG_POSITION_NO));
        mQuestionViews = new ArrayList<>();
        mEditSection = getMActivity().getEditSection();

        mRows = new ArrayList<>();
        mRootLayout = rootLayout;
        // Must run before the loop below, which walks mRows, and it may add an empty description
        // to the item.
        initRows();

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        mRootLayout.addView(scrollView);
        mScrollView = scrollView;

        LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsSectionLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionLayout.setLayoutParams(paramsSectionLayout);
        scrollView.addView(sectionLayout);

        for (ListRow row : mRows) {
            if (row.type == ItemType_SectionTitle) {
                EditSectionTitleView editSectionTitleView = new EditSectionTitleView(getMActivity(), mPosition, this);
                sectionLayout.addView(editSectionTitleView);
                mQuestionViews.add(editSectionTitleView);
            }
            else if (row.type == ItemType_SectionDesc) {
                // Every description row gets the same fixed descType, and the update methods below
                // find a view by that same value together with optionNo and no.
                EditQuestionDescView editQuestionDescView = new EditQuestionDescView(getMActivity(),
                        mPosition, 4, row.optionNo, row.no, this);
                sectionLayout.addView(editQuestionDescView);
                mQuestionViews.add(editQuestionDescView);
            }
        }

        // An empty layout with 290 dp of bottom padding adds blank space after the last row, so
        // the last rows can be scrolled further up.
        LinearLayout paddingLayout = new LinearLayout(getContext());
        paddingLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paddingLayout.setLayoutParams(paddingParams);
        paddingLayout.setPadding(0, 0, 0, Globals.dpToPx(290.0));
        sectionLayout.addView(paddingLayout);

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, so the views show the item's current data after
        // returning from another screen.
        reloadData();
    }

    public void reloadData() {
        if (mQuestionViews != null) {
            for (BaseEditQuestionView questionView : mQuestionViews) {
                questionView.reloadData();
            }
        }
    }

    /**
     * Finds the first description view whose type, option number and index all match, and stops
     * there; if none match, nothing happens.
     */
    public void updateQuestionDesc(int descType, int optionNo, int no) {
        for (BaseEditQuestionView qv : mQuestionViews) {
            if (qv instanceof EditQuestionDescView) {
                EditQuestionDescView queryQuestionDescView = (EditQuestionDescView)qv;
                if (queryQuestionDescView.getDescType() == descType
                        && queryQuestionDescView.getOptionNo() == optionNo
                        && queryQuestionDescView.getNo() == no) {
                    queryQuestionDescView.updateQuestionDesc();
                    break;
                }
            }
        }
    }

    /**
     * Same three-key lookup as updateQuestionDesc, but passes the scale on to the matched view's
     * image width.
     */
    public void updateQuestionDescImageWidth(int descType, int optionNo, int no, float scale) {
        for (BaseEditQuestionView qv : mQuestionViews) {
            if (qv instanceof EditQuestionDescView) {
                EditQuestionDescView queryQuestionDescView = (EditQuestionDescView)qv;
                if (queryQuestionDescView.getDescType() == descType
                        && queryQuestionDescView.getOptionNo() == optionNo
                        && queryQuestionDescView.getNo() == no) {
                    queryQuestionDescView.updateQuestionDescImageWidth(scale);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup again, this time applying the scale to the image height.
     */
    public void updateQuestionDescImageHeight(int descType, int optionNo, int no, float scale) {
        for (BaseEditQuestionView qv : mQuestionViews) {
            if (qv instanceof EditQuestionDescView) {
                EditQuestionDescView queryQuestionDescView = (EditQuestionDescView)qv;
                if (queryQuestionDescView.getDescType() == descType
                        && queryQuestionDescView.getOptionNo() == optionNo
                        && queryQuestionDescView.getNo() == no) {
                    queryQuestionDescView.updateQuestionDescImageHeight(scale);
                    break;
                }
            }
        }
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Plans one title row, then one row per description, probing getDesc with rising indexes until
     * it stops returning 1. For an item with two descriptions this gives title, desc 0, desc 1. An
     * item with none gets an empty text description inserted at 0 and yields title, desc 0.
     */
    private void initRows() {
        mRows.clear();
        ListRow r = new ListRow();
        r.type = 13;
        mRows.add(r);
        MTOEditExamItem editExamItem = getEditItem(mPosition);
        int descNo = 0;
        boolean hasDesc = false;
        while (editExamItem.getDesc(descNo, new MTOInteger(), new MTOString()) == 1) {
            r = new ListRow();
            r.type = 14;
            r.no = descNo;
            mRows.add(r);
            descNo++;
            hasDesc = true;
        }
        if (!hasDesc) {
            // No desc yet: insert an empty one so there is always a row to edit
            editExamItem.insertDesc(0, MTOQuestion.MTDescType_Text, "");
            r = new ListRow();
            r.type = 14;
            r.no = 0;
            mRows.add(r);
        }
    }

    /**
     * Lets each view finish pending work before it goes away. Does nothing before the views exist.
     */
    public void willDisappear() {
        if (mQuestionViews != null) {
            for (BaseEditQuestionView questionView : mQuestionViews) {
                questionView.willDisappear();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Views finish pending work before super handles the configuration change.
        willDisappear();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Views are told to finish, then the cached activity is cleared, so later calls fall back
        // to getActivity().
        willDisappear();
        mActivity = null;
    }

    /**
     * Returns null when the fragment has no host activity.
     */
    public MTOEditExamItem getEditItem(int position) {
        if (getMActivity() != null) {
            return getMActivity().getEditItem(position);
        }
        return null;
    }

    /**
     * Fixed answers for the section screen: no section, option type 0, no material.
     */
    public boolean hasSection() {
        return false;
    }

    public int getOptionNoType() {
        return 0;
    }

    /**
     * These question and section structure callbacks are empty in this fragment.
     */
    @Override
    public void onInsertQuestionAbove() {
    }

    @Override
    public void onInsertQuestionBelow() {
    }

    @Override
    public void onDeleteQuestion() {
    }

    @Override
    public void onChangeQuestionType(int type) {
    }

    @Override
    public void onChangeMaterialType(int type) {
    }

    public boolean getHasMaterial() {
        return false;
    }

    @Override
    public void onChangeOptionsCount(int oldCount) {
    }

    @Override
    public void onChangeBlanksCount(int oldCount) {
    }

    @Override
    public void onChangeCorrectionsCount(int oldCount) {
    }

    @Override
    public void onChangeResponsesCount(int oldCount) {
    }

    @Override
    public void onInsertSectionAbove() {
    }

    @Override
    public void onDeleteSection() {
    }

    /**
     * Maps a position to itself, so position 3 returns 3.
     */
    @Override
    public int getSectionOrQuestionNo(int pos) {
        return pos;
    }

    /**
     * Each forwarding method from here on does nothing when the fragment is not attached to an
     * activity.
     */
    public void willChangeDesc(int descType, int optionNo, int descNo) {
        if (getMActivity() != null)
            getMActivity().willChangeDesc(descType, optionNo, descNo);
    }

    public void requestPermission(String permission, String reason, BaseActivity.RequestPermissionCallBack callback) {
        if (getMActivity() != null) {
            getMActivity().requestPermission(permission, reason, true, callback);
        }
    }

    @Override
    public void enlargeImage(View imageView, String imagePath) {
        if (getMActivity() != null)
            getMActivity().enlargeImage(imageView, imagePath);
    }

    public void insertDescBelow(int descType, int optionNo, int descNo) {
        if (getMActivity() != null)
            getMActivity().insertDescBelow(descType, optionNo, descNo);
    }

    public void deleteDesc(int descType, int optionNo, int descNo) {
        if (getMActivity() != null)
            getMActivity().deleteDesc(descType, optionNo, descNo);
    }

    @Override
    public void didChangeDescAudio(File audioFile) {
        if (getMActivity() != null)
            getMActivity().didChangeDescAudio(audioFile);
    }
}
