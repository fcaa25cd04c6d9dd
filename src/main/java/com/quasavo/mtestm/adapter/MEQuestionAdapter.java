/*
 * Lists question references, each an exam id and a question number, and asks the callback for
 * everything a row shows. getView calls MyCallBack on every bind, so the adapter holds no row data
 * beyond the references. setItems swaps the array and refreshes the list.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.util.SearchUtil;
import com.quasavo.mtestm.util.StringUtil;

import java.util.Locale;

/**
 * Questions found across several exams. Each row's summary and the search text come from the
 * callback; the search text is highlighted in the question text.
 */
public class MEQuestionAdapter extends BaseAdapter {

    public class ViewHolder {
        TextView mDescText;
        TextView mExamTitle;
        TextView mQuestionNo;
        ImageView mIVWrong;
        ImageView mIVFavorited;
        ImageView mIVNoted;
    }

    /**
     * Both methods are called for every row bound, so a change in the search text shows only after
     * the list redraws.
     */
    public interface MyCallBack {
        MTOExamQuestionSummary getQuestionSummary(String examId, int questionNo);
        String getSearchText();
    }

    private LayoutInflater mInflater;
    /**
     * Null until setItems is called; getCount then reports zero.
     */
    MTOExamQuestionNo[] mNoes;
    MyCallBack mCallBack;

    public MEQuestionAdapter(Context context, MyCallBack cb) {
        mCallBack = cb;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(MTOExamQuestionNo[] items) {
        mNoes = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        if (mNoes == null) return 0;
        return mNoes.length;
    }

    public Object getItem(int position) {
        return mNoes[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.listitem_mequestion, parent, false);
            holder.mDescText = (TextView) v.findViewById(R.id.tv_desc_text);
            holder.mExamTitle = (TextView) v.findViewById(R.id.tv_exam_title);
            holder.mQuestionNo = (TextView) v.findViewById(R.id.tv_question_no);
            holder.mIVWrong = (ImageView) v.findViewById(R.id.iv_wrong);
            holder.mIVFavorited = (ImageView) v.findViewById(R.id.iv_favorited);
            holder.mIVNoted = (ImageView) v.findViewById(R.id.iv_noted);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Each row holds only its exam id and question number; the summary is looked up again on
        // each bind.
        MTOExamQuestionSummary qSummary = mCallBack.getQuestionSummary(mNoes[position].examId(), mNoes[position].questionNo());
        String searchText = mCallBack.getSearchText();
        String descText = qSummary.descText();
        // Highlighting runs only when the search text is non-empty and found ignoring case;
        // otherwise the plain text is set, which also drops any spans a recycled row held.
        if (searchText.length() > 0 && StringUtil.caseInsensitiveContains(descText, searchText))
            holder.mDescText.setText(SearchUtil.getSearchSpannableStringBuilder(descText, searchText));
        else
            holder.mDescText.setText(descText);

        holder.mExamTitle.setText(qSummary.examTitle());
        // questionNo is zero-based, so question 0 shows as "1".
        holder.mQuestionNo.setText(String.format(Locale.US, "%d", qSummary.questionNo() + 1));
        // INVISIBLE keeps each icon's space, so the three marks keep fixed places.
        holder.mIVWrong.setVisibility(qSummary.wrong() ? View.VISIBLE : View.INVISIBLE);
        holder.mIVFavorited.setVisibility(qSummary.favorited() ? View.VISIBLE : View.INVISIBLE);
        holder.mIVNoted.setVisibility(qSummary.noted() ? View.VISIBLE : View.INVISIBLE);
        return v;
    }
}
