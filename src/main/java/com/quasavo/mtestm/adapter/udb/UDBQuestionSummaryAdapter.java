/*
 * Lists questions from an array of question id and number pairs. It fetches each row's summary
 * from the callback at bind time instead of storing summaries. A row shows the question's
 * description, with the search text highlighted when it occurs regardless of case. It also shows
 * the category title, a difficulty label taken from a string-array resource, and mastered and
 * noted marks.
 */
package com.quasavo.mtestm.adapter.udb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.common.MTOUDBQuestionSummary;
import com.quasavo.mtestm.util.SearchUtil;
import com.quasavo.mtestm.util.StringUtil;

public class UDBQuestionSummaryAdapter extends BaseAdapter {

    public interface MyCallBack {
        /**
         * Must return a summary for every pair in the current array, because getView uses the
         * result without a null check.
         */
        MTOUDBQuestionSummary getQuestionSummary(int questionId, int questionNo);
        /**
         * Must not return null, since getView reads its length. An empty string turns highlighting
         * off.
         */
        String getSearchText();
    }
    MyCallBack mCallBack;
    private LayoutInflater mInflater;
    /**
     * The array given to setItems, used as is; null shows as an empty list.
     */
    MTOUDBQuestionNo[] mNoes;

    /**
     * Kept in each row's tag so the child views are looked up only once per inflated row.
     */
    public class ViewHolder
    {
        TextView mDescText;
        TextView mCategoryTitle;
        TextView mDifficulty;
        ImageView mIVMastered;
        ImageView mIVNoted;
    }

    public UDBQuestionSummaryAdapter(Context context, MyCallBack callBack) {
        mCallBack = callBack;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(MTOUDBQuestionNo[] noes) {
        mNoes = noes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mNoes == null) {
            return 0;
        }
        else {
            return mNoes.length;
        }
    }

    @Override
    public Object getItem(int position) {
        return mNoes[position];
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
            convertView = mInflater.inflate(R.layout.listitem_udb_question_summary, parent, false);

            holder.mDescText = (TextView) convertView.findViewById(R.id.tv_desc_text);
            holder.mCategoryTitle = (TextView) convertView.findViewById(R.id.tv_category_title);
            holder.mDifficulty = (TextView) convertView.findViewById(R.id.tv_difficulty);
            holder.mIVMastered = (ImageView) convertView.findViewById(R.id.iv_mastered);
            holder.mIVNoted = (ImageView) convertView.findViewById(R.id.iv_noted);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Set Value
        MTOUDBQuestionNo no = mNoes[position];
        // The summary is fetched again on every bind, so changes behind the callback appear after
        // notifyDataSetChanged without calling setItems.
        MTOUDBQuestionSummary summary = mCallBack.getQuestionSummary(no.questionId(), no.questionNo());

        String key = mCallBack.getSearchText();
        String desc = summary.descText();
        // Highlights only when the key is non-empty and the description contains it regardless of
        // case. Both branches set the text, so a reused row never keeps the previous row's spans.
        if (key.length() > 0 && StringUtil.caseInsensitiveContains(desc, key)) {
            holder.mDescText.setText(SearchUtil.getSearchSpannableStringBuilder(desc, key));
        }
        else {
            holder.mDescText.setText(desc);
        }

        holder.mCategoryTitle.setText(summary.categoryTitle());

        // The level names are read from application-wide resources on each bind. Example: level 1
        // shows the array's second entry.
        String[] difficultyText = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        // A level outside the array range clears the difficulty label.
        if (difficultyText != null && summary.difficultyLevel() >= 0 && summary.difficultyLevel() < difficultyText.length) {
            holder.mDifficulty.setText(difficultyText[summary.difficultyLevel()]);
        } else {
            holder.mDifficulty.setText("");
        }

        if (summary.mastered()) {
            holder.mIVMastered.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout whether or not it is shown; the same
            // holds for the noted icon below.
            holder.mIVMastered.setVisibility(View.INVISIBLE);
        }

        if (summary.noted()) {
            holder.mIVNoted.setVisibility(View.VISIBLE);
        } else {
            holder.mIVNoted.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
