/*
 * Lists questions by their numbers. setItems supplies an int array, and each row asks MyCallBack
 * for that number's MTOExamQuestionSummary and for the current search text. getView reuses
 * recycled rows through a ViewHolder kept as the view tag. It then fills in the description with
 * any match highlighted, the displayed question number and the wrong, favorited and noted markers.
 * The adapter holds no question data itself, so the callback must answer for every number in the
 * array.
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
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.util.SearchUtil;
import com.quasavo.mtestm.util.StringUtil;

import java.util.Locale;

public class SEQuestionAdapter extends BaseAdapter {

    /**
     * Caches the row's child views so recycled rows skip findViewById; it is stored as the view's
     * tag.
     */
    public class ViewHolder {
        TextView mDescText;
        TextView mExamTitle;
        TextView mQuestionNo;
        ImageView mIVWrong;
        ImageView mIVFavorited;
        ImageView mIVNoted;
    }

    public interface MyCallBack {
         MTOExamQuestionSummary getQuestionSummary(int no);
         String getSearchText();
    }

    private LayoutInflater mInflater;
    /**
     * One question number per row, passed to the callback; null means an empty list.
     */
    int[] mNoes;
    MyCallBack mCallBack;

    public SEQuestionAdapter(Context context, MyCallBack cb) {
        mCallBack = cb;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(int[] items) {
        // The array is kept by reference, not copied.
        mNoes = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        if(mNoes == null) return 0;
        return mNoes.length;
    }

    public Object getItem(int position) {
        // Returns the question number boxed as an Integer.
        return mNoes[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        // A null convertView means there is no row to recycle; otherwise its tag is the ViewHolder
        // set in this branch.
        if (v == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.listitem_mequestion, parent, false);

            holder.mDescText = (TextView) v.findViewById(R.id.tv_desc_text);
            holder.mExamTitle = (TextView) v.findViewById(R.id.tv_exam_title);
            holder.mQuestionNo = (TextView) v.findViewById(R.id.tv_question_no);
            holder.mIVWrong = (ImageView)v.findViewById(R.id.iv_wrong);
            holder.mIVFavorited = (ImageView)v.findViewById(R.id.iv_favorited);
            holder.mIVNoted = (ImageView)v.findViewById(R.id.iv_noted);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        int qNo = mNoes[position];
        MTOExamQuestionSummary qSummary = mCallBack.getQuestionSummary(qNo);

        String searchText = mCallBack.getSearchText();

        String descText = qSummary.descText();
        // Highlighting is used only when the search text is non-empty and found case-insensitively
        // in the description. Otherwise the plain text is set, which also drops highlighting left
        // on a recycled row.
        if(searchText.length() > 0 && StringUtil.caseInsensitiveContains(descText, searchText))
            holder.mDescText.setText(SearchUtil.getSearchSpannableStringBuilder(descText, searchText));
        else
            holder.mDescText.setText(descText);

        // The exam title is always blanked in this list.
        holder.mExamTitle.setText("");
        // Summaries number questions from zero, so questionNo 0 shows as 1.
        holder.mQuestionNo.setText(String.format(Locale.US, "%d", qSummary.questionNo()+1));

        // Each marker is set in both branches so a recycled row never keeps another question's
        // icon; INVISIBLE keeps the icon's space.
        if(qSummary.wrong())
            holder.mIVWrong.setVisibility(View.VISIBLE);
        else
            holder.mIVWrong.setVisibility(View.INVISIBLE);

        if(qSummary.favorited())
            holder.mIVFavorited.setVisibility(View.VISIBLE);
        else
            holder.mIVFavorited.setVisibility(View.INVISIBLE);

        if(qSummary.noted())
            holder.mIVNoted.setVisibility(View.VISIBLE);
        else
            holder.mIVNoted.setVisibility(View.INVISIBLE);

        return v;
    }
}
