/*
 * Displays public question search results without holding them. The adapter only knows the row
 * count, and getView asks SearchedPublicQuestionCallback for each question by position as rows are
 * drawn. Each row shows the highlighted text. In preview mode it adds the question type and
 * number, otherwise the exam title with its version and question count. setItems and addItems both
 * just replace the total and redraw, so the callback must return a question for every position
 * below the last total given.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.util.SearchUtil;

public class SearchedPublicQuestionAdapter extends BaseAdapter {
    public class ViewHolder {
        TextView descTV;
        TextView examTitleTV;
        TextView questionNoTV;
    }

    public interface  SearchedPublicQuestionCallback {
        MTOPublicQuestion getPublicQuestion(int index);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Number of rows; it starts at 0, so the list is empty until a total is set.
     */
    private int mTotal;
    SearchedPublicQuestionCallback mCallback;
    /**
     * Fixed at construction; the two-argument constructor leaves it false.
     */
    private boolean mIsPreviewMode;

    public SearchedPublicQuestionAdapter(Context context, SearchedPublicQuestionCallback callback) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext  =  context;
        mCallback = callback;
        mIsPreviewMode = false;
        mTotal = 0;
    }

    public SearchedPublicQuestionAdapter(Context context, boolean isPreviewMode, SearchedPublicQuestionCallback callback) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext  =  context;
        mCallback = callback;
        mIsPreviewMode = isPreviewMode;
        mTotal = 0;
    }

    public void setItems(int total) {
        mTotal = total;
        notifyDataSetChanged();
    }

    /**
     * Sets the new total rather than adding to it, exactly like setItems, so pass the full count
     * of loaded results: 20 and then 40, not 20 and then 20.
     */
    public void addItems(int total){
        mTotal = total;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTotal;
    }

    @Override
    public String getItem(int position) {
        // Rows have no stored item, so the item is the position as text, for example "5" for row
        // 5.
        return String.valueOf(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        if (v == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.listitem_publicquestion, parent, false);

            holder.descTV = (TextView) v.findViewById(R.id.tv_desc_text);
            holder.examTitleTV = (TextView) v.findViewById(R.id.tv_exam_title);
            holder.questionNoTV = (TextView) v.findViewById(R.id.tv_question_no);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Fetched at bind time, so the callback is called again for each row as it scrolls into
        // view.
        MTOPublicQuestion pq = mCallback.getPublicQuestion(position);

        // The highlighting comes from pq.highlightedText() through SearchUtil, not from a search
        // string held by this adapter.
        holder.descTV.setText(SearchUtil.getHighlightSpannableStringBuilder(pq.highlightedText()));
        if(mIsPreviewMode) {
            holder.examTitleTV.setText(Globals.questionTypeTitle(mContext, pq.question().type()));
            // Question numbers are zero-based, so questionNo 0 is shown as number 1.
            holder.questionNoTV.setText(String.format(mContext.getString(R.string.question_no_n), pq.questionNo()+1));
        } else {
            // Joins the title and version, so version 2 of an exam shows as "title V2".
            holder.examTitleTV.setText(String.format("%s V%s", pq.title(), pq.version()));
            holder.questionNoTV.setText(String.format(mContext.getString(R.string.total_questions_n), pq.questionsCount()));
        }

        return v;
    }
}
