/*
 * Shows a question's saved note under a "question note" title bar, or just a 10dp spacer if no
 * note is saved. The delegate fills the noted flag and the note text through holder objects it
 * receives. The text is wrapped as a single text description and rendered by the shared
 * description builder.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.common.MTOString;

public class QuestionNoteView<T extends IQuestionView> extends BaseQuestionView<T> {
    public QuestionNoteView(Context context, int no, MTOQuestion question, final T qvDelegat) {
        super(context, no, question, qvDelegat);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(0), Globals.dpToPx(5), Globals.dpToPx(0), Globals.dpToPx(5));

        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        // noted and note are filled in by the delegate; their values are only read after this
        // call.
        mQVInterface.getQuestionNoted(mQuestion.no(), noted, note);
        // A noted value of 0 means no note, so the view ends with a 10dp blank spacer and skips
        // the title bar and text.
        if(noted.value == 0) {
            addView(new TextView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(10)));
            return;
        }

        TextView noteTitleView = new TextView(getContext());
        noteTitleView.setTextSize(19.0f * mTextSizeRatio);
        noteTitleView.setTextColor(textColorLight());
        noteTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        noteTitleView.setText(context.getString(R.string.question_note));
        noteTitleView.setBackgroundColor(titleBackgroundColor());
        noteTitleView.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
        addView(noteTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40))));

        // The note text becomes a one-element description array so the same renderer used for
        // question text can display it.
        MTOQuestionDesc noteDescs[] = new MTOQuestionDesc[] { MTOQuestionDesc.createFromText(note.value)};
        View noteDescView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, noteDescs, true, -1);
        // The 30dp bottom padding separates the note from whatever is stacked below it.
        noteDescView.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), Globals.dpToPx(30));
        addView(noteDescView);
    }
}
