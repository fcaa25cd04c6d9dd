/*
 * Shows a properties panel for a question item taken from the user database: difficulty, category,
 * whether it is marked original, and, for questions drawn from an exam, the source exam, its
 * author and the question's number in it. createSubViews maps the item key to a question id, reads
 * its properties through out-parameter holders, fills a UDBQuestionProperty and builds the rows
 * from it. When the source exam is not known locally, a clickable row lets onClickSeeSource fetch
 * it from the server in the background and then reveal the source rows through showOriginExam. The
 * source and author rows open detail screens. Rebuilds are gated by isAvailable and signalled by
 * isStatusChanged through the stored show-correct-answer flag.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.model.UDBQuestionProperty;

public class MTOASCUDBQuestionNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Show-correct-answer flag captured by the last createSubViews past isAvailable;
     * isStatusChanged compares against it.
     */
    protected boolean stCanShowCorrectAnswer;

    /**
     * Properties of the shown question, set once the property query succeeds; the click listeners
     * and showOriginExam read it at click time, and onClickSeeSource overwrites its exam fields
     * with server data.
     */
    private UDBQuestionProperty mProp;

    /**
     * Link row offering to load the source exam; hidden once the source rows are shown, or from
     * the start when the question has no exam origin.
     */
    private TextView mClickView;
    /**
     * The source, question-number and author rows start hidden and are revealed together by
     * showOriginExam.
     */
    private TextView mSourceView;
    private TextView mQuestionNoView;
    private TextView mAuthorView;

    /**
     * Subviews are built immediately only when available.
     */
    public MTOASCUDBQuestionNoView(Context context, MTOAnswerSheetManager manager, MTOBaseASItemIndexPath indexPath, T asComponentInterface) {
        super(context, manager, indexPath, asComponentInterface);
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // Any failed check below makes createSubViews build nothing.
        if (asManager.udbASInterface() == null) {
            return false;
        }
        MTOBaseASItem item = this.item();
        if (item == null) {
            return false;
        }
        if (this.question() == null) {
            return false;
        }
        // only question items
        if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
            return false;
        }

        if (!this.canShowCorrectAnswer()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isStatusChanged() {
        // Reports a flip in the show-correct-answer setting since the last build, so the owner can
        // rebuild.
        return (this.stCanShowCorrectAnswer != this.canShowCorrectAnswer());
    }

    @Override
    public void createSubViews() {
        // Every rebuild starts empty; any early return below leaves the view blank.
        this.removeAllViews();

        if (!this.isAvailable()) {
            return;
        }

        // Recorded before the lookups, so isStatusChanged stays quiet even when a lookup fails.
        this.stCanShowCorrectAnswer = this.canShowCorrectAnswer();

        // The item key maps to a question-number record whose questionId drives the property
        // query.
        MTOUDBQuestionNo questionNo = asManager.udbASInterface().getQuestionNoFromKey(this.item().key());
        if (questionNo == null) {
            return;
        }

        // These holders act as out-parameters: the property query writes each result into its
        // holder's value.
        MTOInteger ref_categoryId = new MTOInteger();
        MTOInteger ref_difficult = new MTOInteger();
        MTOInteger ref_originType = new MTOInteger();
        MTOString ref_originExamServerId = new MTOString();
        MTOInteger ref_isMine = new MTOInteger();
        MTOInteger ref_examQuestionNo = new MTOInteger();
        MTOInteger ref_isDeleted = new MTOInteger();

        int ret  = Globals.examManager().udbLocalGetQuestionProperties(questionNo.questionId(), ref_categoryId, ref_difficult, ref_originType, ref_originExamServerId, ref_isMine, ref_examQuestionNo);
        // Only a return of 1 counts as success; anything else leaves the view empty.
        if (ret != 1) {
            return;
        }

        UDBQuestionProperty prop = new UDBQuestionProperty();
        prop.originType = ref_originType.value;
        prop.categoryId = ref_categoryId.value;
        // Category falls back to an empty string when the id has no category record.
        prop.category = "";
        MTOUDBQuestionCategory category = Globals.examManager().udbLocalGetCategory(prop.categoryId);
        if (category != null) {
            prop.category = category.title();
        }

        prop.difficultLevel = "";
        String[] levels = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        if (levels != null) {
            // The difficulty value indexes the udb_difficult_level array; a value past its end
            // leaves the label empty, e.g. 5 with a five-entry array.
            if (ref_difficult.value < levels.length) {
                prop.difficultLevel = levels[ref_difficult.value];
            }
        }

        // Only the exact value 1 marks the question as mine; any other value shows the
        // not-original label.
        prop.isMine = (ref_isMine.value == 1);
        prop.examServerId = ref_originExamServerId.value;
        // Exam text fields start empty; only a found exam, here or in onClickSeeSource, fills
        // them.
        prop.examTitle = "";
        prop.examVersion = "";
        prop.examQuestionNo = ref_examQuestionNo.value;
        prop.examAuthor = "";
        prop.examAuthorId = "";
        prop.isUpdated = false;
        // origin type 4: taken from an exam that was updated since
        if (ref_originType.value == 4) {
            prop.isUpdated = true;
        }
        prop.isDeleted = (ref_isDeleted.value == 1);

        // origin types 3 and 4: question comes from an exam
        if (prop.originType == 3 || prop.originType == 4) {
            //get exam - is exist in db
            MTOExam exam = Globals.examManager().udbLocalGetOriginExam(ref_originExamServerId.value, ref_isDeleted);
            if (exam != null) {
                prop.examTitle = exam.title();
                prop.examVersion = exam.version();
                prop.examAuthor = exam.authorName(Globals.account().userId());
                prop.examAuthorId = exam.authorId();
            }
        }

        // Stored before the views are built because the click listeners below read mProp when
        // tapped.
        mProp = prop;

        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(param);

        LinearLayout infoContainer = new LinearLayout(this.getContext());
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoContainer.setLayoutParams(param);
        infoContainer.setBackgroundColor(this.tintBackgroundColor());
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.topMargin = Globals.dpToPx(5);
        linearParam.leftMargin = Globals.dpToPx(10);
        linearParam.rightMargin = Globals.dpToPx(10);
        this.addView(infoContainer, linearParam);
        infoContainer.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

        TextView textView = new TextView(this.getContext());
        textView.setTextSize((float) (17 * mFontSizeRatio));
        textView.setTextColor(this.textColorDark());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(mContext.getString(R.string.udb_properties));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(textView, linearParam);

        textView = new TextView(this.getContext());
        textView.setTextSize((float) (15 * mFontSizeRatio));
        textView.setTextColor(this.textColorLight());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(String.format(mContext.getString(R.string.difficult_level_label_value), mProp.difficultLevel));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.topMargin = Globals.dpToPx(5);
        infoContainer.addView(textView, linearParam);

        textView = new TextView(this.getContext());
        textView.setTextSize((float) (15 * mFontSizeRatio));
        textView.setTextColor(this.textColorLight());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(String.format(mContext.getString(R.string.category_label_value), mProp.category));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(textView, linearParam);

        textView = new TextView(this.getContext());
        textView.setTextSize((float) (15 * mFontSizeRatio));
        textView.setTextColor(this.textColorLight());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        String originalStr = mContext.getString(R.string.original_no);
        if (mProp.isMine) {
            originalStr = mContext.getString(R.string.original_yes);
        }
        textView.setText(originalStr);
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(textView, linearParam);

        // Tapping this link starts the server fetch of the source exam.
        mClickView = new TextView(this.getContext());
        mClickView.setTextSize((float) (15 * mFontSizeRatio));
        mClickView.setTextColor(this.textColorBlue());
        mClickView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mClickView.setText(mContext.getString(R.string.click_see_source));
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(mClickView, linearParam);
        mClickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MTOASCUDBQuestionNoView.this.onClickSeeSource();
            }
        });

        mSourceView = new TextView(this.getContext());
        mSourceView.setTextSize((float) (15 * mFontSizeRatio));
        mSourceView.setTextColor(this.textColorBlue());
        mSourceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(mSourceView, linearParam);
        mSourceView.setVisibility(View.GONE);
        mSourceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server id is read from mProp at tap time, so it reflects any server fetch
                // made since the build.
                MTOASCUDBQuestionNoView.this.onClickExam(mProp.examServerId);
            }
        });

        mQuestionNoView = new TextView(this.getContext());
        mQuestionNoView.setTextSize((float) (15 * mFontSizeRatio));
        mQuestionNoView.setTextColor(this.textColorLight());
        mQuestionNoView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(mQuestionNoView, linearParam);
        mQuestionNoView.setVisibility(View.GONE);

        mAuthorView = new TextView(this.getContext());
        mAuthorView.setTextSize((float) (15 * mFontSizeRatio));
        mAuthorView.setTextColor(this.textColorBlue());
        mAuthorView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        infoContainer.addView(mAuthorView, linearParam);
        mAuthorView.setVisibility(View.GONE);
        mAuthorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MTOASCUDBQuestionNoView.this.onClickAuthor(mProp.examAuthorId);
            }
        });

        // Exam-origin questions with a locally found exam title show the source rows at once;
        // exam-origin questions without one keep the link visible so the exam can be fetched;
        // other origins hide the link and never show source rows.
        if (mProp.originType == 3 || mProp.originType == 4) {
            if (mProp.examTitle.length() > 0) {
                this.showOriginExam();
            }
        }
        else {
            mClickView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the source exam from the server on AsyncTask's thread pool, showing the main fragment
     * activity's busy indicator until the result arrives. doInBackground copies the exam's title,
     * version, author and author id into mProp, or records the exam manager's error message.
     * onPostExecute runs on the UI thread, stops the indicator, then either reveals the source
     * rows or shows the error in an alert.
     */
    protected void onClickSeeSource() {
        MTOAnswerQuestionFragment fragment = this.mASComponentViewInterface.getMainFragment();
        fragment.getMActivity().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            // ret is 0 on success and 1 on failure; it is set in the background and read in
            // onPostExecute.
            int ret = 0;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                MTOInteger errorCode = new MTOInteger();
                MTOExam exam = Globals.examManager().udbGetOriginExam(mProp.examServerId, errorCode);
                if (exam != null) {
                    ret = 0;
                    mProp.examTitle = exam.title();
                    mProp.examVersion = exam.version();
                    mProp.examAuthor = exam.authorName(Globals.account().userId());
                    mProp.examAuthorId = exam.authorId();
                    return null;
                }
                ret = 1;
                // The failure text comes from the exam manager's current error and is shown in an
                // alert after the task finishes.
                errorMessage = Globals.examManager().getError().getLocalizedMessage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                fragment.getMActivity().stopIndicator();
                if (ret == 0) {
                    //success
                    showOriginExam();
                }
                else {
                    fragment.getMActivity().alertMessage(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the server exam detail screen, passing the exam's server id under ARG_SERVER_ID.
     */
    public void onClickExam(String serverId) {
        Intent intent = new Intent();
        intent.setClass(mContext, ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", serverId);
        mContext.startActivity(intent);
    }

    /**
     * Opens the user home screen for the exam author, passing the author id under ARG_USER_ID.
     */
    public void onClickAuthor(String authorId) {
        Intent intent = new Intent();
        intent.setClass(mContext, UserHomeActivity.class);
        intent.putExtra("ARG_USER_ID", authorId);
        mContext.startActivity(intent);
    }

    /**
     * Fills the source, author and question-number rows from mProp and swaps the link for them;
     * called directly when the exam was found locally, or after a successful server fetch.
     */
    private void showOriginExam() {
        Context context = this.getContext();
        String examInfo = String.format(context.getString(R.string.from_exam_label_value)
                , mProp.examTitle, mProp.examVersion);
        mSourceView.setText(examInfo);

        String authorInfo = String.format(context.getString(R.string.author_label_value)
                , mProp.examAuthor);
        mAuthorView.setText(authorInfo);

        // The stored question number is zero-based and shown one-based: examQuestionNo 0 appears
        // as 1.
        String questionNoInfo = String.format(context.getString(R.string.question_no_label_value)
                , mProp.examQuestionNo + 1);
        // Updated-origin questions use a separate string with the same one-based number.
        if (mProp.isUpdated) {
            questionNoInfo = String.format(context.getString(R.string.question_no_update_label_value), mProp.examQuestionNo + 1);
        }
        mQuestionNoView.setText(questionNoInfo);

        // The link hides as the three rows appear, so it cannot start a second fetch.
        mClickView.setVisibility(View.GONE);
        mSourceView.setVisibility(View.VISIBLE);
        mAuthorView.setVisibility(View.VISIBLE);
        mQuestionNoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    public void reloadData() {

    }

}
