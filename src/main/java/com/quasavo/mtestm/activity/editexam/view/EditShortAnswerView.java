/*
 * Edits the reference answer of a short-answer question held by the inherited mItem. The
 * constructor builds a caption and one bordered multi-line EditText per entry returned by
 * getAnswers. getAnswers always yields exactly one entry, so one box appears. reloadData copies
 * mAnswers into the boxes, and willDisappear writes edited text back. mAnswers is the last value
 * read from mItem and is the baseline both methods compare against, so it is refreshed after each
 * write.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;

public class EditShortAnswerView<T extends IEditQuestionView> extends BaseEditQuestionView<T>
{
	static final String TAG = "EditShortAnswerView";

	/**
	 * Snapshot of the stored answer, index-aligned with mETBlanks; it is read once in the
	 * constructor and again after each save.
	 */
	ArrayList<String> 	mAnswers;

	/**
	 * Edit boxes created in the constructor, one per mAnswers entry, so the two lists start with
	 * equal sizes.
	 */
	ArrayList<EditText> mETBlanks;

	public EditShortAnswerView(Context context, int pos, T instance) {
		super(context, pos, instance);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));
		LayoutParams layoutParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParam);
		this.setBackgroundColor(MTestMApplication.getInstance().getAttrColor(R.attr.profile_bg, R.color.profile_bg));

		//Reference answer text view
		TextView tvText = new TextView(context);
		tvText.setTextSize(17);
		tvText.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
		tvText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		LayoutParams txtParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		txtParams.weight = 1;
		txtParams.bottomMargin = Globals.dpToPx(10);
		addView(tvText, txtParams);

		String txt = context.getString(R.string.reference_answer);
		tvText.setText(txt);

		// Box texts are not set here; they stay empty until reloadData runs.
		mAnswers = getAnswers();
		mETBlanks = new ArrayList<EditText>();
		for (int i = 0; i < mAnswers.size(); i++) {
			LinearLayout innerContainer = new LinearLayout(context);
			innerContainer.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams innerContainerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			innerContainerParams.bottomMargin = Globals.dpToPx(12);
			innerContainer.setLayoutParams(innerContainerParams);

			EditText edtAnswer = new EditText(context);
			LayoutParams editParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			editParams.gravity = Gravity.TOP;
			editParams.weight = 1;
			editParams.leftMargin = Globals.dpToPx(6);
			editParams.rightMargin = Globals.dpToPx(6);
			edtAnswer.setLayoutParams(editParams);
			edtAnswer.setSingleLine(false);
			edtAnswer.setMinimumHeight(Globals.dpToPx(80));
			edtAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
			ColorDrawable background = new ColorDrawable();
			background.setRadius(0.0f);
			background.setColor(Color.TRANSPARENT);
			background.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
			background.setStrokeDashWidth(Globals.dpToPx(1));
			edtAnswer.setBackground(background.getDrawable());
			edtAnswer.setPadding(Globals.dpToPx(5), 0, 0, 0);
			innerContainer.addView(edtAnswer);
			mETBlanks.add(edtAnswer);
			addView(innerContainer);
		}
	}


	@Override
	public void reloadData() {
		for (int i = 0; i < mETBlanks.size(); i++) {
			EditText edtAnswer = mETBlanks.get(i);
			edtAnswer.setText(mAnswers.get(i));
		}
	}


	@Override
	public void willDisappear() {
		boolean hasChanges = false;
		for (int i = 0; i < mETBlanks.size(); i++) {
			// Guards mAnswers.get(i) should the two lists ever differ in size.
			if (i >= mAnswers.size()) break;
			// Any box whose text differs from its snapshot marks the question changed; unchanged
			// text leaves mItem untouched.
			if (mETBlanks.get(i).getText().toString().compareTo(mAnswers.get(i)) != 0) {
				hasChanges = true;
				break;
			}
		}

		if (hasChanges) {
			//keep the old score, then clear existing answers
			ArrayList<String> oldAnswer = new ArrayList<>();
			ArrayList<Float> oldScores = new ArrayList<Float>();
			MTOString outAnswer = new MTOString();
			MTOFloat outScore = new MTOFloat();
			// The score must be read before clearAnswer, since clearing discards it; for example,
			// a stored "Paris" worth 2.0 that is edited to "Paris, France" is saved as "Paris,
			// France" still worth 2.0.
			mItem.getFillInBlankAnswer(0, outAnswer, outScore);
			oldScores.add(outScore.value);

			mItem.clearAnswer();
			//add new
			String answer = "";
			// Only the first box is saved, matching the single entry getAnswers produces.
			if (mETBlanks.size() > 0)
				answer = mETBlanks.get(0).getText().toString();

			mItem.addFillInBlankAnswer(answer, oldScores.get(0));

			// Re-reading resets the baseline, so a second willDisappear without edits finds no
			// change.
			mAnswers = getAnswers();
		}
	}


	ArrayList<String> getAnswers() {
		ArrayList<String> answer = new ArrayList<String>();
		ArrayList<Float> scores = new ArrayList<Float>();

		MTOString outAns = new MTOString();
		MTOFloat outScore = new MTOFloat();
		// A return of 1 means an answer exists at index 0; any other result adds an empty string,
		// so the list never comes back empty.
		if (mItem.getFillInBlankAnswer(0, outAns, outScore) == 1)
			answer.add(outAns.value);
		else
			answer.add("");

		return answer;
	}
}
