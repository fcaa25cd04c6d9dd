/*
 * Shows one group member's homework answers as a grid of numbered score tiles, lets the marker
 * open any tile in the question-marking screen, and saves marks through the view model. onCreate
 * binds the views, builds the navigation bar, hands this activity to the base class as the view,
 * and attaches a grid adapter that reads every tile from the view model when it is drawn. The
 * view-interface methods showHomeworkReport and showMarkAnswerReport are where view model data
 * reaches the screen. Tapping a tile builds an answer-sheet manager for the view model's question
 * numbers, moves it to the tapped item and starts the marking activity for a result. A result that
 * reports changes makes the view model reload.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOGMHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOGroupMemberHomeworkASInterface;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.ICreatedHWMarkAnswerView;
import com.quasavo.mtestm.viewmodel.CreatedHWMarkAnswerVM;

import java.util.Locale;

public class CreatedHWMarkAnswerActivity extends BaseActivity<ICreatedHWMarkAnswerView, CreatedHWMarkAnswerVM> implements ICreatedHWMarkAnswerView {
    GridAdapter mAdapter;
    Button mButtonSave;
    GridViewForScrollView mGridView;
    CircleImageView mIVThumbnail;
    private LayoutInflater mInflater;
    View mLayoutExaminee;
    View mLayoutSave;
    ScrollView mScrollView;
    TextView mTVExaminee;
    TextView mTVHomeworkStatus;
    TextView mTVTitle;

    /**
     * Caches the tile's progress button, so a recycled grid cell skips the findViewById lookup.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    /**
     * Holds no data of its own: the count and each mark come from the view model each time a tile
     * is drawn. getItem and getItemId return placeholders, so the click handler relies only on the
     * position.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getViewModel().markAnswersCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View rowView;
            if (view == null) {
                holder = new ViewHolder();
                rowView = mInflater.inflate(R.layout.griditem_report_sheet, null);
                holder.buttonProgress = (ButtonProgressView) rowView.findViewById(R.id.button_progress);
                rowView.setTag(holder);
            } else {
                rowView = view;
                holder = (ViewHolder) rowView.getTag();
            }

            String noString = String.format(Locale.US, "%d", i + 1);
            holder.buttonProgress.setText(noString);

            MTOHomeworkAnswerMark answerMark = getViewModel().getAnswerMark(i);
            // The label uses the mark's own zero-based no(), not the grid position, plus two. For
            // example, no() 4 with totalScore 7.5 gives "5 7.50".
            String text = String.format(Locale.US, "%d %.2f", answerMark.no() + 1, answerMark.totalScore());
            noString = String.format(Locale.US, "%d", answerMark.no() + 1);

            holder.buttonProgress.setText(text);

            // The length of the number part sets the span boundaries. For "5 7.50", noStrLen is 1:
            // 20dp covers index 0 ("5"), and 14dp covers indices 2 to 6 ("7.50"), so the space at
            // index 1 keeps its default size.
            int noStrLen = noString.length();
            if (noStrLen > 0) {
                Spannable str = new SpannableString(text);
                str.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(20)), 0, noStrLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(14)), noStrLen + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.buttonProgress.setText(str);
            }
            // Every style property is set again on each bind, because a recycled view would
            // otherwise keep the previous tile's marked or unmarked look.
            holder.buttonProgress.setSupport(true);
            holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
            holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
            holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

            // A marked tile is filled fully with the correct (green) colour, with no stroke and
            // white text. An unmarked tile keeps the grey stroke, has 0% fill with the wrong
            // colour swapped for the background colour, and uses dark text.
            if (answerMark.marked()) {
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(1.0f);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else {
                holder.buttonProgress.setCorrectPercent(0.0f);
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            }
            holder.buttonProgress.postInvalidate();

            return rowView;
        }
    }

    /**
     * Request code for the marking screen; onActivityResult checks it before acting on a result.
     */
    public static final int REQUEST_MARK_ANSWER = 2001;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_created_hw_markanswer);
        ButterKnife.bind(this);

        mGridView = (GridViewForScrollView) findViewById(R.id.gridView);
        mScrollView = (ScrollView) findViewById(R.id.scrollview_exam_detail);
        mTVTitle = (TextView) findViewById(R.id.tv_title);
        mTVHomeworkStatus = (TextView) findViewById(R.id.tv_hwstatus);
        mLayoutSave = findViewById(R.id.layout_save);
        mButtonSave = (Button) findViewById(R.id.button_save);
        mTVExaminee = (TextView) findViewById(R.id.tv_examinee);
        mIVThumbnail = (CircleImageView) findViewById(R.id.iv_thumbnail);

        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving is left entirely to the view model, and this screen does not change when
                // the button is pressed.
                getViewModel().saveMark();
            }
        });

        String title = getString(R.string.homework_marking_detail);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The inflater must exist before the adapter is attached, because getView uses mInflater
        // as soon as the grid starts laying out tiles.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If the view model has no question numbers or exam answer yet, the tap is ignored
                // without any message.
                int[] noes = getViewModel().getNoes();
                if (noes == null) return;
                MTOExamAnswer exam = getViewModel().getExamAnswer();
                if (exam == null) return;
                // Flags the exam as covering only part of the questions, matching the noes subset
                // passed to the interface below.
                exam.setIsPartQuestions(true);
                MTOGroupMemberHomeworkASInterface asInterface = new MTOGroupMemberHomeworkASInterface(
                        Globals.examManager(), exam,
                        getViewModel().getHomework(), getViewModel().getGroupMemberId(),
                        noes
                );

                MTOAnswerSheetManager asmanager = new MTOAnswerSheetManager(asInterface);
                // Enables the manager option named setAllowAnswerMM before the structure is
                // loaded.
                asmanager.option().setAllowAnswerMM(true);
                // Each step returns 0 on success. initPages runs only if loadStruct succeeded, and
                // any nonzero code shows the manager's error and stops before navigating.
                int errCode = asmanager.loadStruct();
                if (errCode == 0)
                    errCode = asmanager.initPages();
                if (errCode == 0) {
                    MTOInteger realIndex = new MTOInteger();
                    // Looks up the tapped position, written as a decimal string, under key group
                    // 0. If there is no match, the manager stays on whatever page initPages left
                    // it on.
                    boolean hasAnswer = asmanager.getItemIndexByKey(0, String.format(Locale.US, "%d", i), realIndex);
                    if (hasAnswer) {
                        asmanager.gotoPageAtItemIndex(realIndex.value);
                    }
                }

                if (errCode != 0) {
                    alertMessage(asmanager.getError());
                    return;
                }
                asmanager.setWeakReference(true);

                Intent intent = new Intent();
                intent.setClass(CreatedHWMarkAnswerActivity.this, MTOGMHWAnswerQuestionActivity.class);
                // The manager itself is passed in the Intent, so its type must be one that
                // putExtra accepts, such as Serializable or Parcelable.
                intent.putExtra("ARG_ASMANAGER", asmanager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                // Asks the marking screen to hide the answer sheet and to open in score-marking
                // mode.
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                intent.putExtra("ARG_Is_MarkScore",true);

                startActivityForResult(intent,REQUEST_MARK_ANSWER);
            }
        });

    }

    @Override
    public Class<CreatedHWMarkAnswerVM> getViewModelClass() {
        return CreatedHWMarkAnswerVM.class;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the marking request is handled. Data is reloaded only when that
        // result carries data_is_modified as true, so unchanged marks keep the current grid.
        if ((requestCode == REQUEST_MARK_ANSWER) && (resultCode == Activity.RESULT_OK)) {
            boolean isModified = data.getExtras().getBoolean("data_is_modified");
            if (isModified) {
                getViewModel().reloadData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showHomeworkReport() {
        mTVTitle.setText(getViewModel().examTitle());
        mTVHomeworkStatus.setText(getViewModel().getHomeworkStatus());
        // Rebinds every tile from the view model, so new counts and scores appear after a load or
        // reload.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showMarkAnswerReport() {
        mTVExaminee.setText(getViewModel().getMemberName());
        if (getViewModel().getMemberHasThumbnail()) {
            // The default avatar is shown first as a placeholder while ImageLoader fetches the
            // member's thumbnail URL in the background. Members without a thumbnail keep only the
            // default.
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
            String url = Globals.contactManager().getThumbnailURL(getViewModel().getGroupMemberId());
            ImageLoader.getInstance().displayImage(url, mIVThumbnail);
        } else {
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
        }
    }
}
