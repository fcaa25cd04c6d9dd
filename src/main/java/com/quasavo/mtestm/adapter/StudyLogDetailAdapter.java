/*
 * Shows study-log details, one row per UserStudyStatisticsLogDetail, reusing rows through a
 * ViewHolder tag. The title depends on the content type: server exams show "title vVersion", and
 * the other types show a fixed string resource. Duration, question count and correct rate are each
 * formatted as "number + suffix". The number part is then enlarged to 19dp and coloured dark blue
 * with spans.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsManager;
import com.quasavo.mtestm.model.UserStudyStatisticsLogDetail;

import java.util.ArrayList;

public class StudyLogDetailAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Null until setItems runs; getCount reports 0 while it is null.
     */
    ArrayList<UserStudyStatisticsLogDetail> mItems;

    public StudyLogDetailAdapter(Context context) {
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public void setItems(ArrayList<UserStudyStatisticsLogDetail> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public UserStudyStatisticsLogDetail getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each of the three value fields is styled the same way: format the text, set it, find where
     * its suffix starts, and span everything before that point.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_study_log_detail, parent, false);

            holder.titleTV = (TextView) convertView.findViewById(R.id.tv_title);
            holder.durationTV = (TextView) convertView.findViewById(R.id.tv_duration_value);
            holder.questionsTV = (TextView) convertView.findViewById(R.id.tv_questions_value);
            holder.correctRateTV = (TextView) convertView.findViewById(R.id.tv_correct_rate_value);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserStudyStatisticsLogDetail logDetail = mItems.get(position);
        // Stays empty for any content type not matched below, so the title view shows nothing.
        String contentTitle = "";

        // content types: 0 exam, 1 local exams, 2 question database, 3 custom tests
        if (logDetail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_ServerExam) {
            contentTitle = String.format("%s v%s",logDetail.examTitle(), logDetail.examVersion());
        } else if (logDetail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_LocalExam) {
            contentTitle = MTestMApplication.sContext.getString(R.string.local_exams);
        }else if (logDetail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_UDB) {
            contentTitle = MTestMApplication.sContext.getString(R.string.my_question_db);
        }else if (logDetail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_CustomTest) {
            contentTitle = MTestMApplication.sContext.getString(R.string.custom_tests);
        }

        holder.titleTV.setText(contentTitle);

        // The duration is divided by 60 as a double, so a duration of 90 gives 1.5 for the n_hrs
        // format; integer division would give 1.
        String durationStr = String.format(MTestMApplication.sContext.getString(R.string.n_hrs),(double)(logDetail.duration())/60);
        holder.durationTV.setText(durationStr);
        int suffixInd = holder.durationTV.getText().toString().indexOf(MTestMApplication.sContext.getString(R.string.suffix_hrs));
        // Requires the suffix to be found after at least one character; -1 (not found) and 0
        // (nothing before it) both leave the text unstyled.
        if (suffixInd > 0) {
            Spannable spanRange = new SpannableString(holder.durationTV.getText());
            spanRange.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRange.setSpan(new ForegroundColorSpan(MTestMApplication.getInstance().getAttrColor(R.attr.dark_blue, R.color.dark_blue)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.durationTV.setText(spanRange);
        }

        // The question count goes into the n_qs format unchanged, and the suffix_qs text marks
        // where the enlarged number ends.
        String questionsStr = String.format(MTestMApplication.sContext.getString(R.string.n_qs),logDetail.questions()) ;
        holder.questionsTV.setText(questionsStr);
        suffixInd = holder.questionsTV.getText().toString().indexOf(MTestMApplication.sContext.getString(R.string.suffix_qs));
        if (suffixInd > 0) {
            Spannable spanRange = new SpannableString(holder.questionsTV.getText());
            spanRange.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRange.setSpan(new ForegroundColorSpan(MTestMApplication.getInstance().getAttrColor(R.attr.dark_blue, R.color.dark_blue)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.questionsTV.setText(spanRange);
        }

        // Rounds to a whole percent: a rate of 87.6 formats as "88%", so the percent sign is at
        // index 2 and the span covers "88".
        String percentStr = String.format("%.0f%%", logDetail.correctRate());
        holder.correctRateTV.setText(percentStr);
        // The first "%" in the formatted text is the one the format adds, since a number formatted
        // with "%.0f" has no percent sign of its own.
        suffixInd = holder.correctRateTV.getText().toString().indexOf("%");
        if (suffixInd > 0) {
            Spannable spanRange = new SpannableString(holder.correctRateTV.getText());
            spanRange.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRange.setSpan(new ForegroundColorSpan(MTestMApplication.getInstance().getAttrColor(R.attr.dark_blue, R.color.dark_blue)), 0, suffixInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.correctRateTV.setText(spanRange);
        }

        return convertView;
    }

    public class ViewHolder {
        TextView titleTV;
        TextView durationTV;
        TextView questionsTV;
        TextView correctRateTV;
    }
}
