/*
 * Binds a list of Section objects, each row carrying its own grid adapter of question buttons, and
 * sends grid taps and the marking check back through the owner's MyCallBack. Sections arrive
 * through setItems, and each outer getView builds a new QuestionGridAdapter and a new click
 * listener over that row's Section. The inner adapter reads questionNoes, isSelecteds and
 * questionScores by the same index, so the last two must be at least as long as the first.
 * Question numbers passed to the callback are the questionNoes entries minus one.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.GridViewForScrollView;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.view.ButtonProgressView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The score sheet of an exam with sections: one row per section with its title, total score and
 * a grid of its questions, drawn like the sheet without sections. Tapping a question reports its
 * 0-based number to the callback.
 */
public class ModifyExamAdapter extends BaseAdapter {

    /**
     * Implemented by the owner; the adapter holds no selection or marking state of its own and
     * asks through this interface.
     */
    public interface MyCallBack {
        void selectPosition(int position);
        /**
         * Receives the 0-based question number; the grid uses the answer to choose a text color
         * for scored questions.
         */
        boolean allowMarkAnswer(int position);
    }

    private LayoutInflater mInflater;
    MyCallBack mCallBack;
    /**
     * Starts empty so the list can be drawn before any setItems call.
     */
    ArrayList<Section> mItems = new ArrayList<Section>();

    public ModifyExamAdapter(Context context, MyCallBack callBack) {
        mCallBack = callBack;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself rather than a copy and asks the list to redraw.
     */
    public void setItems(ArrayList<Section> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list from setItems shows as an empty list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Views are inflated only when the list has no recycled row; otherwise the tagged
            // holder is reused and only the data below is rebound.
            convertView = mInflater.inflate(R.layout.listitem_modify_exam_section, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.value_title);
            holder.scoreTV = (TextView) convertView.findViewById(R.id.value_score);
            holder.gridView = (GridViewForScrollView) convertView.findViewById(R.id.grid_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Section section = mItems.get(position);
        holder.titleTV.setText(section.title);
        holder.scoreTV.setText(MTODataConverter.localizedScore(section.score, false));
        // A new grid adapter per bind, so a recycled row never shows the questions of the section
        // it held before.
        holder.gridView.setAdapter(new QuestionGridAdapter(section));
        // The listener is also replaced on every bind, so it captures this row's section and not a
        // recycled one.
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid index i maps to the exam-wide question number, e.g. questionNoes {5, 6, 7}
                // and a tap on the second button reports 6 - 1 = 5.
                mCallBack.selectPosition(section.questionNoes[i] - 1);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView scoreTV;
        GridViewForScrollView gridView;
    }

    /**
     * The questions of one section. questionNoes are 1-based across the whole exam.
     */
    class QuestionGridAdapter extends BaseAdapter {
        /**
         * The section whose parallel arrays drive every button in this grid.
         */
        Section mSection;

        QuestionGridAdapter(Section section) {
            mSection = section;
        }

        @Override
        public int getCount() {
            // A section without questions shows an empty grid.
            return mSection.questionNoes == null ? 0 : mSection.questionNoes.length;
        }

        @Override
        public Object getItem(int i) {
            return mSection.questionNoes[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled button keeps no earlier text or color, because the number, stroke and
            // text color are all set again below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.griditem_modify_exam_sheet, viewGroup, false);
            }
            ButtonProgressView button = (ButtonProgressView) convertView.findViewById(R.id.button_progress);
            int questionNo = mSection.questionNoes[i];
            // Plain number first; only answered questions have it replaced by the number-and-score
            // text below.
            button.setText(String.format(Locale.US, "%d", questionNo));
            button.setSupport(true);
            button.setStrokeWidth(Globals.dpToPx((float) 1.0));
            button.setStrokeColor(Color.parseColor("#A1A1A1"));
            button.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
            // Answered questions show their score, colored red when the score is below 0.1 and
            // otherwise by the callback's marking check.
            if (mSection.isSelecteds[i]) {
                float score = mSection.questionScores[i];
                // Scores under 0.1, including 0, count as no score.
                if (score < 0.1) {
                    button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_red, R.color.light_red));
                } else if (mCallBack.allowMarkAnswer(questionNo - 1)) {
                    button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_marking, R.color.mt_text_marking));
                } else {
                    button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }
                String number = String.format(Locale.US, "%d", questionNo);
                // Locale.US keeps ASCII digits and a dot, e.g. question 12 with score 3.5 gives
                // "12 3.50" (length 7).
                String title = String.format(Locale.US, "%d %.2f", questionNo, score);
                SpannableString spannableString = new SpannableString(title);
                // Large size over the number only; for "12 3.50" this is characters 0 to 2.
                spannableString.setSpan(new AbsoluteSizeSpan(Globals.dpToPx((float) 19.0)), 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The start skips the single space, so for "12 3.50" the small size covers
                // characters 3 to 7, which is the score.
                spannableString.setSpan(new AbsoluteSizeSpan(Globals.dpToPx((float) 12.0)), number.length() + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(spannableString);
            } else {
                // Unanswered questions keep the plain number set above, in the light color.
                button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            }
            // Requests a redraw so the custom view repaints with the new stroke, colors and text.
            button.postInvalidate();
            return convertView;
        }
    }
}
