/*
 * Builds a scrolling editor page for one exam level: a section title view, then one description
 * view for each description held by the level item at this fragment's position, then bottom
 * padding. The position travels as a string argument set by newInstance and parsed in
 * onCreateView. onCreateView then reads the level from the host activity, plans rows in mRows
 * through initRows, and turns each row into a view kept in mQuestionViews. Start, update and
 * disappear events fan out over that list. Callbacks from the child views go to the host activity
 * when one is attached, and the section, question, option and material callbacks do nothing here.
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
import com.quasavo.mtestm.common.MTOEditExamOneLevel;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditOneLevelFragment extends Fragment implements IEditQuestionView {

    /**
     * Tags for ListRow.type; they are only compared against each other inside this class.
     */
    private static final int ItemType_SectionTitle = 13;
    private static final int ItemType_SectionDesc = 14;

    /**
     * The argument key for the page number this fragment represents.
     */
    static final String ARG_POSITION_NO = "ARG_POSITION_NO";

    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    int mPosition;

    LinearLayout mRootLayout;
    ScrollView mScrollView;

    final String TAG = this.getClass().getSimpleName();

    public EditOneLevelFragment() {
    }

    /**
     * One planned row of the page. For description rows, no is the description index within the
     * level item. initRows leaves optionNo at its default of 0.
     */
    public class ListRow {
        public int type;
        public int no;
        public int optionNo;    // for EditQuestionDescView
    }

    /**
     * Within this class mActivity is only ever set to null, in onDetach. While it is null,
     * getMActivity falls back to getActivity().
     */
    protected EditOneLevelActivity mActivity;
    private MTOEditExamOneLevel mEditLevel;
    private ArrayList<ListRow> mRows;
    /**
     * Holds the views in the same order as mRows. It stays null until onCreateView runs, so the
     * update methods and willDisappear require onCreateView to have run first.
     */
    List<BaseEditQuestionView> mQuestionViews;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static EditOneLevelFragment newInstance(int positionNo) {
        Bundle args = new Bundle();
        // The number is stored as text and parsed back in onCreateView, so 3 becomes "3" and then
        // 3 again.
        args.putString(ARG_POSITION_NO, String.valueOf(positionNo));

        EditOneLevelFragment fragment = new EditOneLevelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /*-----------------------
    Lifecycle
    -----------------------*/

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Root View
        LinearLayout rootLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(lp);
        // Takes the color from the theme attribute, with the color resource as a fallback.
        rootLayout.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));

        Bundle bundle = getArguments();

        String posStr = bundle.getString(ARG_POSITION_NO);
        // mPosition must be set before initRows, because initRows looks up the level item with
        // getEditItem(mPosition).
        mPosition = Integer.parseInt(posStr);
        mQuestionViews = new ArrayList<>();

        mEditLevel = getMActivity().getEditLevel();
        mRows = new ArrayList<>();
        mRootLayout = rootLayout;

        // Needs mRows and mPosition set above. It fills mRows only; the views are built from it
        // below.
        initRows();

        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams lp_scr = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp_scr);
        scrollView.setVerticalScrollBarEnabled(false);
        // The scroll view is the root layout's only child, and every row goes into the content
        // layout inside it.
        mRootLayout.addView(scrollView);
        mScrollView = scrollView;

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp2);
        scrollView.addView(contentLayout);

        // Each planned row becomes exactly one view. A row whose type matches neither tag gets no
        // view.
        for (ListRow row: mRows) {
            if (row.type == ItemType_SectionTitle) {
                EditSectionTitleView sectionTitleView = new EditSectionTitleView(getMActivity()
                        , mPosition
                        , this);

                contentLayout.addView(sectionTitleView);
                mQuestionViews.add(sectionTitleView);
            }
            else if (row.type == ItemType_SectionDesc) {
                // desc type 4
                EditQuestionDescView descView = new EditQuestionDescView(getMActivity()
                                                    , mPosition
                                                    , 4
                                                    , row.optionNo
                                                    , row.no
                                                    , this);

                // The view is added both to the layout and to mQuestionViews, so reloads and the
                // update methods reach it. Those methods later find it by the type 4 passed here,
                // its optionNo and its no.
                contentLayout.addView(descView);
                mQuestionViews.add(descView);
            }
        }

        LinearLayout paddingLayout = new LinearLayout(getContext());
        paddingLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams barrierLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paddingLayout.setLayoutParams(barrierLp);
        // The bottom padding is 350 - 60 = 290 dp, converted to pixels. It adds scrollable space
        // under the last row, so that row can scroll up away from the bottom edge.
        paddingLayout.setPadding(0, 0, 0, Globals.dpToPx( 350.0 - 60.0));
        contentLayout.addView(paddingLayout);

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each time the fragment starts, every child view re-reads its data.
        reloadData();
    }

    public void reloadData() {
        // Before onCreateView the list is null, so a call made that early does nothing.
        if (mQuestionViews != null) {
            for (BaseEditQuestionView qView : mQuestionViews) {
                qView.reloadData();
            }
        }
    }

    /*-----------------------
    Methods
    -----------------------*/
    public void updateQuestionDesc(int type, int optionNo, int no) {
        // Does a linear search for the first description view matching type, optionNo and no. The
        // break means at most one view is updated, and no match means nothing happens. For
        // example, (4, 0, 1) updates the second description row.
        for (BaseEditQuestionView item : mQuestionViews) {
            if (item instanceof EditQuestionDescView) {
                EditQuestionDescView descView = (EditQuestionDescView)item;
                if (descView.getDescType() == type
                        && descView.getOptionNo() == optionNo
                        && descView.getNo() == no) {
                    descView.updateQuestionDesc();
                    break;
                }
            }
        }
    }

    /**
     * Uses the same three-key search as updateQuestionDesc, and passes the ratio only to the first
     * matching view.
     */
    public void updateQuestionDescImageWidth(int type, int optionNo, int no, float widthRatio) {
        for (BaseEditQuestionView item : mQuestionViews) {
            if (item instanceof EditQuestionDescView) {
                EditQuestionDescView descView = (EditQuestionDescView)item;
                if (descView.getDescType() == type
                        && descView.getOptionNo() == optionNo
                        && descView.getNo() == no) {
                    descView.updateQuestionDescImageWidth(widthRatio);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same search again, this time forwarding the height ratio.
     */
    public void updateQuestionDescImageHeight(int type, int optionNo, int no, float heightRatio) {
        for (BaseEditQuestionView item : mQuestionViews) {
            if (item instanceof EditQuestionDescView) {
                EditQuestionDescView descView = (EditQuestionDescView)item;
                if (descView.getDescType() == type
                        && descView.getOptionNo() == optionNo
                        && descView.getNo() == no) {
                    descView.updateQuestionDescImageHeight(heightRatio);
                    break;
                }
            }
        }
    }

    /**
     * Returns the level index parsed from the arguments. It is 0 until onCreateView has run.
     */
    public int getPosition() {
        return mPosition;
    }

    /*-----------------------
    Helper Methods
    -----------------------*/

    private void initRows() {
        // Clearing first keeps repeated calls from duplicating rows. The title row always comes
        // first.
        mRows.clear();
        ListRow row = new ListRow();
        row.type = ItemType_SectionTitle;
        mRows.add(row);

        MTOEditExamItem oneLevelItem = getEditItem(mPosition);

        // check section desc
        int nSectionDescNo = 0;
        boolean checkedDesc = false;
        while (true) {
            MTOInteger section_desc_type = new MTOInteger();
            MTOString section_desc = new MTOString();
            // The loop keeps going while getDesc returns 1 and stops on any other result. For
            // example, with two descriptions, indices 0 and 1 return 1 and index 2 does not,
            // giving the rows title, desc 0, desc 1.
            int res = oneLevelItem.getDesc(nSectionDescNo, section_desc_type, section_desc);
            if (res != 1) break;

            ListRow row2 = new ListRow();
            row2.type = ItemType_SectionDesc;
            row2.no = nSectionDescNo;
            mRows.add(row2);

            nSectionDescNo++;
            checkedDesc = true;
        }
        // always keep at least one desc row
        if (!checkedDesc) {
            oneLevelItem.insertDesc(0, MTOQuestion.MTDescType_Text, "");

            ListRow row2 = new ListRow();
            row2.type = ItemType_SectionDesc;
            row2.no = 0;
            mRows.add(row2);
        }
    }

    /*-----------------------
    Life Cycle
    -----------------------*/

    public void willDisappear() {
        // Forwards the event to every child view in row order.
        for (BaseEditQuestionView qView : mQuestionViews) {
            qView.willDisappear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Child views are notified before the superclass handles the configuration change.
        willDisappear();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Children are notified after the superclass detach, and mActivity is cleared last. From
        // then on getMActivity relies on getActivity().
        willDisappear();
        mActivity = null;
    }

    /*-----------------------
    IEditQuestionView
    -----------------------*/

    protected EditOneLevelActivity getMActivity() {
        // Prefers the stored reference and otherwise casts the current host, so the host must be
        // an EditOneLevelActivity or the cast fails.
        if (mActivity != null) {
            return mActivity;
        }
        else {
            return (EditOneLevelActivity) getActivity();
        }
    }

    @Override
    public void willChangeDesc(int descType, int subLevelNo, int subLevelSubNo) {
        // This method and the forwarding methods after it check for a host first. Without one, the
        // call is silently dropped.
        if (getMActivity() != null) {
            getMActivity().willChangeDesc(descType, subLevelNo, subLevelSubNo);
        }
    }

    @Override
    public void enlargeImage(View hero, String filepath) {
        if (getMActivity() != null) {
            getMActivity().enlargeImage(hero, filepath);
        }
    }

    @Override
    public void didChangeDescAudio(File audioFile) {
        if (getMActivity() != null) {
            getMActivity().didChangeDescAudio(audioFile);
        }
    }

    @Override
    public void insertDescBelow(int descType, int above_sub_number, int question_number) {
        if (getMActivity() != null) {
            getMActivity().insertDescBelow(descType, above_sub_number, question_number);
        }
    }

    @Override
    public void deleteDesc(int descType, int sub_number, int question_number) {
        if (getMActivity() != null) {
            getMActivity().deleteDesc(descType, sub_number, question_number);
        }
    }

    @Override
    public MTOEditExamItem getEditItem(int number) {
        if (getMActivity() != null) {
            return getMActivity().getEditItem(number);
        }
        // Returns null when no host activity is attached.
        return null;
    }

    @Override
    public void requestPermission(String permission, String firstRequestReason, BaseActivity.RequestPermissionCallBack callBack) {
        if (getMActivity() != null) {
            // Always passes true as the third argument to the activity's four-argument
            // requestPermission.
            getMActivity().requestPermission(permission, firstRequestReason, true, callBack);
        }
    }

    @Override
    public boolean hasSection() {
        // This page is never treated as having sections.
        return false;
    }

    @Override
    public int getSectionOrQuestionNo(int questionNum) {
        // Question numbers map to themselves, because no section offset is applied on this page.
        return questionNum;
    }

    /**
     * This page shows only a title and descriptions, so the section, question and content-count
     * callbacks below have no effect here.
     */
    @Override
    public void onDeleteSection() {

    }

    @Override
    public void onInsertSectionAbove() {

    }

    @Override
    public void onDeleteQuestion() {

    }

    @Override
    public void onInsertQuestionAbove() {

    }

    @Override
    public void onInsertQuestionBelow() {

    }

    // change question
    @Override
    public void onChangeQuestionType(int quesType) {

    }

    /**
     * Always reports option numbering type 0 for this page.
     */
    @Override
    public int getOptionNoType() {
        return 0;
    }

    /**
     * Not part of the interface overrides here; it always reports that no material is present.
     */
    public boolean getHasMaterial() {
        return false;
    }

    @Override
    public void onChangeMaterialType(int matType) {

    }

    @Override
    public void onChangeOptionsCount(int optsCount) {

    }

    @Override
    public void onChangeResponsesCount(int optsCount) {

    }

    @Override
    public void onChangeBlanksCount(int contentsCount) {

    }

    @Override
    public void onChangeCorrectionsCount(int contentsCount) {

    }

}
