/*
 * Lets the user set per-question scores for an exam and then go on to publish it. Questions appear
 * either as a sectioned list (ModifyExamAdapter) or as a grid of numbered buttons drawn straight
 * from view-model state, depending on isContainSection. Tapping a question opens that question
 * read-only through an answer sheet manager. The right bar button opens batch scoring, and both of
 * these screens report back in onActivityResult, which reloads the data when "data_is_modified" is
 * set. The finish button asks the view model to create the exam; its genNewExam callback opens the
 * publishing screen, and when that returns RESULT_CODE this screen closes with RESULT_OK.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOSQSAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.ModifyExamAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.IModifyExamScoreView;
import com.quasavo.mtestm.viewmodel.ModifyExamScoreViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class ModifyExamScoreActivity extends BaseActivity<IModifyExamScoreView, ModifyExamScoreViewModel>
        implements IModifyExamScoreView, ModifyExamAdapter.MyCallBack {

    /**
     * Keys added to the forwarded extras in genNewExam.
     */
    static final String ARG_EXAMID = "ARG_EXAMID";

    static final String ARG_MAX_SCORE = "ARG_MAX_SCORE";

    @Override
    public Class<ModifyExamScoreViewModel> getViewModelClass() {
        return ModifyExamScoreViewModel.class;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        setContentView(R.layout.activity_modify_exam_score);

        // Kept so genNewExam can forward everything this screen was started with, plus the new
        // exam id and score.
        bundle = getIntent().getExtras();

        listView = (ListView) findViewById(R.id.list_view_main);
        mScore = (TextView) findViewById(R.id.tv_score);

        mFinish = (Button) findViewById(R.id.btn_finish);
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().finishGenExam();
            }
        });

        // Both fields point at the same GridView: gridView has its visibility toggled and
        // mGridView gets the adapter and the click listener.
        gridView =(GridView) findViewById(R.id.gridView) ;
        mGridView = (GridView) findViewById(R.id.gridView);
        mCount =(TextView) findViewById(R.id.tv_count) ;

        mListAdapter = new ModifyExamAdapter(this, this);

        listView.setAdapter(mListAdapter);

        createNavigationBar(R.layout.actionbar_modify_exam_score, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.set_scores));

        this.setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyExamScoreActivity.this.finish();
            }
        });

        this.setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(ModifyExamScoreActivity.this, BatchSetScoreActivity.class);
                // The batch screen may hand back an updated ARG_CONTAINER_SETTING, which
                // onActivityResult stores before reloading.
                intent.putExtra("ARG_EXAMID", ModifyExamScoreActivity.this.getViewModel().getExamId());
                intent.putExtra("ARG_CONTAINER_SETTING", ModifyExamScoreActivity.this.getViewModel().getContainerSetting());
                startActivityForResult(intent, REQUEST_SET_BY_QUESTION_TYPE);

            }
        });

        // Used by GridAdapter.getView to inflate grid cells.
        mInflater = (LayoutInflater)this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ModifyExamScoreActivity.this.clickOption(i);
            }
        });

        setModelView(this);
    }

    /**
     * Opens the question at this 0-based index in a view-only, non-saving answer sheet. The
     * structure loads first and pages are built only if that worked, so error holds the first
     * failure and aborts with an alert. The item is then found by its key, the index as a decimal
     * string (index 3 becomes "3"), and the sheet jumps to that page. The manager travels in the
     * intent, and the result comes back as REQUEST_MODIFY_SCORE.
     */
    void clickOption(int index) {
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId(ModifyExamScoreActivity.this.getViewModel().getExamId());
        examAnswer.setIsTest(false);
        examAnswer.setIsView(true);
        examAnswer.setNeedSave(false);
        examAnswer.setIsPartQuestions(false);
        examAnswer.setBatchType(0);
        examAnswer.setFullScore(0.0);
        examAnswer.setTitle("");

        MTOSingleExamASInterface asInterface = new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null);

        MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asInterface);
        int error = asManager.loadStruct();
        if (error == 0) {
            error = asManager.initPages();
        }
        if (error != 0) {
            alertMessage(asManager.getError());
            return;
        }

        //go to question
        MTOInteger outItemIndex = new MTOInteger();
        // If no item has that key, the sheet opens on whatever page initPages left current.
        if (asManager.getItemIndexByKey(0, String.format(Locale.US, "%d", index), outItemIndex)) {
            asManager.gotoPageAtItemIndex(outItemIndex.value);
        }

        asManager.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(ModifyExamScoreActivity.this, MTOSQSAnswerQuestionActivity.class);
        intent.putExtra("ARG_ASMANAGER", asManager);
        intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

        ModifyExamScoreActivity.this.startActivityForResult(intent, REQUEST_MODIFY_SCORE);
    }

    @Override
    public void showView(ArrayList<Section> items) {
        mScore.setText(String.format(ModifyExamScoreActivity.this.getString(R.string.sum_score), this.getViewModel().getExamTotalScore() ));
        if (this.getViewModel().isContainSection()) {
            gridView.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mScore.setVisibility(View.VISIBLE);
            mCount.setText(String.format(ModifyExamScoreActivity.this.getString(R.string.sum_count), ""+this.getViewModel().getQuestionCount()));
            listView.setVisibility(View.VISIBLE);

            mListAdapter.setItems(items);
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            mCount.setVisibility(View.GONE);
            mScore.setVisibility(View.VISIBLE);

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void genNewExam(String examId) {
        Intent intent = new Intent(this, PublishHomeworkActivity.class);
        bundle.putString(ARG_EXAMID, examId);
        bundle.putString(ARG_MAX_SCORE, ""+this.getViewModel().getExamTotalScore());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void selectPosition(int position) {
        clickOption(position);
    }

    @Override
    public boolean allowMarkAnswer(int position) {
        return this.getViewModel().allowMarkAnswer(position);
    }

    /**
     * Holds no items of its own: the count is the view model's question count, and each cell reads
     * its state by position, so getItem returns null and redraws need only notifyDataSetChanged.
     */
    public class GridAdapter extends BaseAdapter {


        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public int getCount() {
            return ModifyExamScoreActivity.this.getViewModel().getQuestionCount();
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            View view;
            // Recycled cells reuse their ViewHolder, so every property is set again below to
            // overwrite the previous position's state.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.griditem_modify_exam_sheet, null);
                holder.buttonProgress = (ButtonProgressView)view.findViewById(R.id.button_progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // An unselected cell shows just its 1-based number.
            String itemNo = String.format(Locale.US, "%d", i + 1);
            holder.buttonProgress.setText(itemNo);

            holder.buttonProgress.setSupport(true);
            holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1.0));
            holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
            // A selected cell shows its number and score. Text is red when the score is below 0.1
            // (0 or 0.05), the marking color when allowMarkAnswer holds, and dark otherwise. For
            // index 4 with score 2.5 the label is "5 2.50": "5" is drawn at 19 dp and, skipping
            // the space at length, "2.50" at 12 dp.
            if (ModifyExamScoreActivity.this.getViewModel().selected(i)) {
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                float score = ModifyExamScoreActivity.this.getViewModel().getScore(i);
                if (score < 0.1) {
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_red, R.color.light_red));
                } else if (ModifyExamScoreActivity.this.getViewModel().allowMarkAnswer(i)) {
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_marking, R.color.mt_text_marking));
                }
                String title = String.format(Locale.US, "%d %.2f", i+1, score);
                String titleNumber = String.format(Locale.US, "%d", i+1);
                holder.buttonProgress.setText(title);
                int length = titleNumber.length();
                if (length > 0) {
                    SpannableString spannableString = new SpannableString(title);
                    spannableString.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19.0)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12.0)), length + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.buttonProgress.setText(spannableString);
                }
            }
            else {
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            }

            // Requests a redraw so the new colors and text appear on this custom view.
            holder.buttonProgress.postInvalidate();

            return view;
        }
    }

    private LayoutInflater mInflater;
    GridAdapter mAdapter;

    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }


    Bundle bundle;
    Button mFinish;
    ListView listView;
    GridView gridView;
    TextView mScore;
    TextView mCount;
    ModifyExamAdapter mListAdapter;

    GridView mGridView;

    /**
     * The publishing screen returns this to signal it finished; it shares the value 1 with
     * REQUEST_CODE.
     */
    final static public int RESULT_CODE=1;
    final static public int REQUEST_CODE=1;

    final static public int REQUEST_MODIFY_SCORE=2001;
    final static public int REQUEST_SET_BY_QUESTION_TYPE=2002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_MODIFY_SCORE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                boolean isModified = bundle.getBoolean("data_is_modified");
                if (isModified) {
                    this.getViewModel().reloadData();
                    if (!this.getViewModel().isContainSection()) {
                        this.mAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
        else if (requestCode == REQUEST_SET_BY_QUESTION_TYPE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // Stored before reloadData so the reload uses the new setting.
                if (bundle.containsKey("ARG_CONTAINER_SETTING")) {
                    this.getViewModel().setContainerSetting(bundle.getString("ARG_CONTAINER_SETTING"));
                }
                boolean isModified = bundle.getBoolean("data_is_modified");
                if (isModified) {
                    this.getViewModel().reloadData();
                    if (!this.getViewModel().isContainSection()) {
                        this.mAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
        else if (requestCode == REQUEST_CODE) {
            // Publishing done: this screen closes and reports RESULT_OK to whoever started it.
            if (resultCode == RESULT_CODE) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
