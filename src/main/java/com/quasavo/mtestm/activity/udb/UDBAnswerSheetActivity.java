/*
 * Shows the answer sheet while an exam is being taken: a grid of numbered question cells plus
 * counters whose meaning depends on the answer mode. onCreate reads the mode once to hide the
 * counter rows and the grade button that do not apply. Tapping a cell broadcasts
 * "action_goto_question" with its zero-based position and finishes, leaving navigation to whatever
 * receives the broadcast. The grade button starts a turn-in through the view model, with a
 * confirmation first if unanswered questions remain. turnInFinished then broadcasts
 * "action_turn_in_exam" with the exam answer id and finishes, and showTitle refreshes the
 * counters, the scroll position and the grid.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.udb.IUDBAnswerSheetView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;
import com.quasavo.mtestm.viewmodel.udb.UDBAnswerSheetViewModel;

import java.util.Locale;

public class UDBAnswerSheetActivity extends BaseActivity<IUDBAnswerSheetView, UDBAnswerSheetViewModel>
        implements IUDBAnswerSheetView
{
    static final String TAG = "MEAnswerSheetActivity";
    GridView mGridView;
    TextView mTVAnswered;
    TextView mTVUnanswered;
    private LayoutInflater mInflater;
    GridAdapter mAdapter;
    Button mButtonGradeMe;
    View mLayoutAnswered2;
    View mLayoutAnswered3;
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_meanswer_sheet);
        ButterKnife.bind(this);
		
		mGridView = (GridView) findViewById(R.id.gridView);
		mTVAnswered = (TextView) findViewById(R.id.value_answered);
		mTVUnanswered = (TextView) findViewById(R.id.value_unanswered);
		mButtonGradeMe = (Button) findViewById(R.id.button_grade_me);
		mLayoutAnswered2 = findViewById(R.id.layout_answered_2);
		mLayoutAnswered3 = findViewById(R.id.layout_answered_3);
		mTVCorrects = (TextView) findViewById(R.id.value_corrects);
		mTVWrongs = (TextView) findViewById(R.id.value_wrongs);
		mTVUnanswers = (TextView) findViewById(R.id.value_unanswers);
		
		createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
				0, getString(R.string.answer_sheet));
		setNavigationLeftBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The navigation back button only finishes. Unlike a cell tap, it sends no
				// broadcast.
				finish();
			}
		});

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setModelView(this);
		
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("action_goto_question");
				// The position is the zero-based grid index, the same index getView uses to look
				// up progress.
				intent.putExtra("arg_question_no", position);
				LocalBroadcastManager.getInstance(UDBAnswerSheetActivity.this).sendBroadcast(intent);
				//goto question, return to answer question activity
				finish();
			}
		});
		
		// Viewing mode hides both counter rows and the grade button. Batch practicing hides row 2
		// and the button. Every other mode hides only row 3.
		if(getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing)
		{
			mLayoutAnswered2.setVisibility(View.GONE);
			mLayoutAnswered3.setVisibility(View.GONE);
			mButtonGradeMe.setVisibility(View.GONE);
		}
		else if(getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing)
		{
			mLayoutAnswered2.setVisibility(View.GONE);
			mButtonGradeMe.setVisibility(View.GONE);
		}
		else
		{
			mLayoutAnswered3.setVisibility(View.GONE);
		}
		
		mButtonGradeMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// turnIn runs from the dialog's OK listener only when unanswered questions remain;
				// otherwise it runs at once.
				if(getViewModel().existingUnanswered())
				{
					alertMessage(getString(R.string.grade_me_if_exist_unanswered_questions),
							getString(R.string.ok), getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									turnIn();
								}
							});
				}
				else
				{
					turnIn();
				}
			}
		});
	}

	/**
	 * This only starts the turn-in. The broadcast and the finish happen in turnInFinished.
	 */
	void turnIn()
	{
		getViewModel().turnIn();
	}

	@Override
	public void turnInFinished()
	{
		Intent intent = new Intent("action_turn_in_exam");
		// A receiver must read this extra using this exact key with its exact casing.
		intent.putExtra("Arg_Exam_Answer_Id", getViewModel().examAnswerId());
		LocalBroadcastManager.getInstance(UDBAnswerSheetActivity.this).sendBroadcast(intent);
		finish();
	}
	
	@Override
	public void showTitle(int answered, int corrects, int unanswered)
	{
		// In practicing mode, wrongs are derived as answered minus corrects, so 10 answered with 7
		// correct shows 3. The other modes format the answered and unanswered counts into string
		// resources.
		if(getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing)
		{
			mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
			mTVWrongs.setText(String.format(Locale.US, "%d", answered - corrects));
			mTVUnanswers.setText(String.format(Locale.US, "%d", unanswered));
		}
		else
		{
			mTVAnswered.setText(String.format(Locale.US, getString(R.string.answered_count), answered));
			mTVUnanswered.setText(String.format(Locale.US, getString(R.string.unanswered_count), unanswered));
		}
		// This applies the same back-by-one rule as the report: position 5 smooth-scrolls to 4,
		// and 0 stays at 0.
		int index = getViewModel().getFirstPosition();
		if(index > 0)
			index = index - 1;
		mGridView.smoothScrollToPositionFromTop(index, 0);
		mAdapter.notifyDataSetChanged();
	}
	
	public static class ViewHolder
	{
		public ButtonProgressView buttonProgress;
	}

    public class GridAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return getViewModel().questionsCount();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder vh;
			if (view == null)
			{
				vh = new ViewHolder();
				view = mInflater.inflate(R.layout.griditem_report_sheet, null);
				vh.buttonProgress = (ButtonProgressView) view.findViewById(R.id.button_progress);
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			String text = String.format(Locale.US, "%d", i + 1);
			vh.buttonProgress.setText(text);
			// In practicing mode, a progress above 0 counts as answered. In the other modes,
			// progress is read as a percentage.
			float progress = getViewModel().getProgress(i);
			
			// In practicing mode, an answered cell loses its stroke and is filled with the correct
			// color when correct, or set to percent 0 when wrong, with white text either way. An
			// unanswered cell keeps the stroke, gets mt_bg2 as its wrong color and uses dark text.
			if(getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing)
			{
				vh.buttonProgress.setSupport(true);
				vh.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
				vh.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
				vh.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
				vh.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));
				if(progress > 0)
				{
					if(getViewModel().answerIsCorrect(i))
					{
						vh.buttonProgress.setStrokeWidth(0);
						vh.buttonProgress.setCorrectPercent(1.0f);
						vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
					}
					else
					{
						vh.buttonProgress.setStrokeWidth(0);
						vh.buttonProgress.setCorrectPercent(0.0f);
						vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
					}
				}
				else
				{
					vh.buttonProgress.setCorrectPercent(0.0f);
					vh.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
					vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
				}
			}
			else
			{
				// All style values are set again on every bind because recycled cells keep
				// whatever the previous question set.
				vh.buttonProgress.setSupport(true);
				vh.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
				vh.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
				vh.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
				vh.buttonProgress.setCorrectColor(Color.parseColor("#4991F1"));
				
				// Progress of 100 or more fills the cell. Progress from 0 up to 100 fills it in
				// proportion with the correct color switched to grey, so 40 gives 0.4 and 0 gives
				// an empty cell with dark text. A negative progress gives percent 0 with light
				// text.
				if(progress >= 100)
				{
					vh.buttonProgress.setStrokeWidth(0);
					vh.buttonProgress.setCorrectPercent(1.0f);
					vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
				}
				else if(progress >= 0)
				{
					vh.buttonProgress.setCorrectColor(Color.parseColor("#A1A1A1"));
					vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
					vh.buttonProgress.setCorrectPercent(progress / 100);
				}
				else
				{
					vh.buttonProgress.setCorrectPercent(0.0f);
					vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
				}
			}
			
			// Asks for a redraw so the updated settings take effect.
			vh.buttonProgress.postInvalidate();
			
			return view;
		}
	}

	@Override
	public Class<UDBAnswerSheetViewModel> getViewModelClass() {
		return UDBAnswerSheetViewModel.class;
	}
}
