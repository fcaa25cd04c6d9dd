/*
 * Fills a RecyclerView grid with question cells grouped under section headers, taking every count,
 * title, position mapping and answer state from an AnswerSheetGridAdapterCallBack supplied by the
 * owner. Positions the callback marks as headers become view type 0 and span a full row of the
 * GridLayoutManager; all other positions become question cells of type 1. Each cell is a
 * ButtonProgressView. In an answer report, its fill, stroke and text color come from a
 * per-question result code; otherwise they come from the question's progress and the answer mode.
 * Tapping a cell passes its question number back to the callback.
 */
package com.quasavo.mtestm.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class AnswerSheetGridAdapter extends RecyclerView.Adapter<AnswerSheetGridAdapter.Holder> {
    /**
     * When true, cells are styled from getResult and, if hasScore, getScore; when false, from
     * getProgress and the answer mode.
     */
    private boolean mIsAnswerReport;
    private AnswerSheetGridAdapterCallBack mCallback;
    /**
     * Compared against the TakeQuestionViewModel answer-mode constants to choose between the
     * practicing styling and the percentage styling.
     */
    private int mAnswerModeType;
    /**
     * Number of grid columns; a header asks for all of them, so a title never shares a row with
     * question cells.
     */
    private final int mDefaultSpanCount;

    public AnswerSheetGridAdapter(int mAnswerModeType, boolean isAnswerReport, GridLayoutManager gridLayoutManager, int spanCount, AnswerSheetGridAdapterCallBack callBack) {
        this.mAnswerModeType = mAnswerModeType;
        this.mIsAnswerReport = isAnswerReport;
        this.mCallback = callBack;
        this.mDefaultSpanCount = spanCount;
        // Installs the span lookup on the caller's GridLayoutManager; with a span count of 4, a
        // header position returns 4 and fills a row, while a question position returns 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return isHeaderType(i) ? mDefaultSpanCount : 1;
            }
        });
    }

    /**
     * Span sizing, binding and getItemViewType all go through the callback's isHeader, so they
     * agree only if the callback gives the same answer for a position each time.
     */
    private boolean isHeaderType(int i) {
        return mCallback.isHeader(i);
    }

    @NonNull
    @Override
    public AnswerSheetGridAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 0 is what getItemViewType returns for headers; any other type gets the question
        // cell layout.
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_header_view_answer_sheet, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.griditem_answer_sheet, parent, false);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerSheetGridAdapter.Holder holder, int position) {
        if (isHeaderType(position)) {
            bindHeaderItem(holder, position);
        } else {
            bindGridItem(holder, position);
        }
    }

    private void bindGridItem(@NonNull AnswerSheetGridAdapter.Holder holder, int position) {
        View customView = holder.itemView;
        ButtonProgressView buttonProgressView = customView.findViewById(R.id.button_progress);
        // Adapter positions include header rows, so the callback maps a position to a zero-based
        // question number, and the label shows it one-based: question 0 reads "1".
        final int questionNo = mCallback.getQuestionNo(position);
        buttonProgressView.setText(String.format(Locale.US,"%d", questionNo + 1));
        // In a report, the score text, when there is one, replaces the plain number set above, and
        // the result code then picks the styling.
        if(mIsAnswerReport) {
            int result = mCallback.getResult(questionNo);
            if (mCallback.hasScore()) {
                float score = mCallback.getScore(questionNo);
                // Example: question 9 with score 7.5 gives "10 7.5" and number "10" of length 2.
                // The first span covers [0,2) at 19dp and the second covers [3,6) at 12dp, leaving
                // the space at index 2 unsized.
                String contentText = String.format(Locale.US, "%d %.1f", questionNo + 1, score);
                String number = String.format(Locale.US, "%d", questionNo + 1);
                buttonProgressView.setText(contentText);
                int numberLength = number.length();
                if (numberLength > 0) {
                    SpannableString str = new SpannableString(contentText);
                    str.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, numberLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12)), numberLength + 1, contentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    buttonProgressView.setText(str);
                }
            }
            // Defaults for every result code: a 1dp outline with the standard correct and wrong
            // colors. The branches below override only what differs, so code -2 and unlisted codes
            // keep the outline.
            buttonProgressView.setSupport(true);
            buttonProgressView.setStrokeWidth(Globals.dpToPx(1));
            buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
            buttonProgressView.setWrongColor(Color.parseColor("#EF6B6C"));
            buttonProgressView.setCorrectColor(Color.parseColor("#4FAB58"));
            // Codes 1 and 2 set correct percent 1, with code 2 using a different correct color;
            // code -1 sets it to 0 and keeps the wrong color set above. All three drop the outline
            // and use white text.
            if (result == 1) {
                buttonProgressView.setStrokeWidth(0);
                buttonProgressView.setCorrectPercent(1f);
                buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.white));
            } else if (result == -1) {
                buttonProgressView.setStrokeWidth(0);
                buttonProgressView.setCorrectPercent(0f);
                buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.white));
            } else if (result == 2) {
                buttonProgressView.setCorrectColor(Color.parseColor("#008C7D"));
                buttonProgressView.setStrokeWidth(0);
                buttonProgressView.setCorrectPercent(1f);
                // This branch reads white from the application instance with R.color.white as a
                // second argument, not from the callback as the other branches do.
                buttonProgressView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else if (result == -2) {
                buttonProgressView.setCorrectPercent(0f);
                buttonProgressView.setWrongColor(Color.parseColor("#00000000"));
                buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.mt_text_light));
            } else {
                buttonProgressView.setCorrectPercent(0f);
                buttonProgressView.setWrongColor(Color.parseColor("#00000000"));
                buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.mt_text_dark));
            }
        } else {
            // Outside reports, the per-question progress drives the cell; how it is read depends
            // on the mode branch below.
            float progress = mCallback.getProgress(questionNo);
            // In the two practicing modes, any positive progress counts as answered, and
            // answerIsCorrect then picks correct percent 1 or 0, both drawn without the outline.
            if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing){
                buttonProgressView.setSupport(true);
                buttonProgressView.setStrokeWidth(Globals.dpToPx(1));
                buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
                buttonProgressView.setWrongColor(Color.parseColor("#EF6B6C"));
                buttonProgressView.setCorrectColor(Color.parseColor("#4FAB58"));
                if (progress > 0) {
                    if (mCallback.answerIsCorrect(questionNo)) {
                        buttonProgressView.setStrokeWidth(0);
                        buttonProgressView.setCorrectPercent(1f);
                        buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.white));
                    } else {
                        buttonProgressView.setStrokeWidth(0);
                        buttonProgressView.setCorrectPercent(0f);
                        buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.white));
                    }
                } else {
                    buttonProgressView.setCorrectPercent(0f);
                    // Unanswered practicing cells take their wrong color from the theme's mt_bg2
                    // attribute rather than a transparent one.
                    buttonProgressView.setWrongColor(mCallback.getAttrColor(R.attr.mt_bg2));
                    buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.mt_text_dark));
                }
            } else {
                buttonProgressView.setSupport(true);
                buttonProgressView.setStrokeWidth(Globals.dpToPx(1));
                buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
                buttonProgressView.setWrongColor(Color.parseColor("#00000000"));
                buttonProgressView.setCorrectColor(Color.parseColor("#4991F1"));
                // Other modes read progress as a percentage. 100 or more fills the cell. From 0 up
                // to 100 fills a fraction drawn in the outline color, so 40 gives 0.4. A negative
                // value leaves the cell empty with light text.
                if (progress >= 100) {
                    buttonProgressView.setStrokeWidth(0);
                    buttonProgressView.setCorrectPercent(1f);
                    buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.white));
                } else if (progress >= 0) {
                    buttonProgressView.setCorrectColor(Color.parseColor("#A1A1A1"));
                    buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.mt_text_dark));
                    buttonProgressView.setCorrectPercent(progress / 100);
                } else {
                    buttonProgressView.setCorrectPercent(0f);
                    buttonProgressView.setTextColor(mCallback.getAttrColor(R.attr.mt_text_light));
                }
            }
        }
        // Requests a redraw once all the properties above are set.
        buttonProgressView.postInvalidate();
        // The listener is replaced on every bind so a recycled holder reports the question it now
        // shows, not the one from an earlier binding.
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onClickQuestion(questionNo);
            }
        });
    }

    private void bindHeaderItem(@NonNull AnswerSheetGridAdapter.Holder holder, int position) {
        View customView = holder.itemView;
        TextView textView = customView.findViewById(R.id.title);
        // Header text is looked up by adapter position, not by question number.
        String text = mCallback.sectionTitle(position);
        textView.setText(text);
    }

    @Override
    public int getItemViewType(int position) {
        return mCallback.isHeader(position) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // The callback's count must cover header rows as well as question cells, since both are
        // adapter positions.
        return mCallback.getTotalCount();
    }

    /**
     * Methods taking position receive adapter indexes that include headers; those taking
     * questionNo or mIndex receive the number returned by getQuestionNo.
     */
    public interface AnswerSheetGridAdapterCallBack {
        String sectionTitle(int position);

        boolean isHeader(int position);

        int getQuestionNo(int position);

        void onClickQuestion(int questionNo);

        boolean answerIsCorrect(int questionNo);

        float getProgress(int questionNo);

        int getAttrColor(int attrColor);

        float getScore(int mIndex);

        int getResult(int mIndex);

        boolean hasScore();

        int getTotalCount();
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
