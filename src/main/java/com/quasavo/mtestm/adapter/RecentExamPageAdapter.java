/*
 * Pages through recent UserExam entries in a ViewPager, each page showing the title, author,
 * modified date and answer progress. instantiateItem inflates each page fresh, adds it to the
 * container and returns the view as its own key. isViewFromObject matches that key by identity and
 * destroyItem removes it. A page tap reports the exam's id and level-exam flag to
 * RecentExamPageCallBack.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.UserExam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Recent Exam List Page
 */

public class RecentExamPageAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Must be non-null, because getCount reads its size directly.
     */
    private ArrayList<UserExam> mData;
    RecentExamPageCallBack mCallBack;

    public RecentExamPageAdapter(Context context, ArrayList<UserExam> data, RecentExamPageCallBack cb){
        mContext = context;
        mData = data;
        mCallBack = cb;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View pageView = View.inflate(mContext, R.layout.pageview_recent_exam, null);

        TextView title = (TextView)pageView.findViewById(R.id.title);
        TextView author = (TextView)pageView.findViewById(R.id.author);
        TextView ended = (TextView)pageView.findViewById(R.id.ended);
        TextView tv_questions_info = (TextView)pageView.findViewById(R.id.questions_info);

        UserExam me =  mData.get(position);
        title.setText(me.title);
        author.setText(me.author);

        ended.setText(mContext.getString(R.string.modified) + " " + MTODataConverter.localizedDateFrom(me.created));
        // Progress is formatted only when total is positive, so there is no division by zero. The
        // percentage is computed in doubles: 3 of 4 answered passes 75.0, 3 and 4 to the format
        // string, and Locale.US keeps the decimal point a period.
        if(me.total > 0)
            tv_questions_info.setText(String.format(Locale.US, mContext.getString(R.string.exam_answered_progress), (100.0 * (double) me.answeredCount) / (double) me.total, me.answeredCount, me.total));
        else
            tv_questions_info.setText("");

        container.addView(pageView);
        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks the exam up again at tap time by this page's position.
                UserExam ue = mData.get(position);
                mCallBack.onClickRecentExam(ue.id, ue.isLevelExam);
            }
        });

        return pageView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position,
                            final Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 75% of the pager width, so part of the next page shows beside it.
        return 0.75f;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    public interface RecentExamPageCallBack {
        void onClickRecentExam(String id, boolean isLevelExam);
    }
}
