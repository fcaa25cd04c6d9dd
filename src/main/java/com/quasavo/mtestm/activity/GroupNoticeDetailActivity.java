/*
 * Shows one group notice, with its title, author and relative creation time, read count, and a
 * body whose links respond to taps. It also lets the user delete the notice after a yes/no prompt.
 * onCreate builds the views and the navigation bar, calls setModelView(this), and then hides the
 * delete control when the view model says the notice cannot be deleted. showGroupNotice fills the
 * fields, and deleteNoticeSuccess closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupNotice;
import com.quasavo.mtestm.util.DateUtil;
import com.quasavo.mtestm.viewinterface.IGroupNoticeDetailView;
import com.quasavo.mtestm.viewmodel.GroupNoticeDetailViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The detailed view of a group notice
 */
public class GroupNoticeDetailActivity extends BaseActivity<IGroupNoticeDetailView, GroupNoticeDetailViewModel> implements IGroupNoticeDetailView {

    TextView mTVTitle;
    TextView mTVAuthorAndDate;
    TextView mTVReadCount;
    TextView mTVBody;
    TextView mTVDelete;

    @Override
    public Class<GroupNoticeDetailViewModel> getViewModelClass() {
        return GroupNoticeDetailViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupnotice_detail);
        ButterKnife.bind(this);

        mTVTitle = findViewById(R.id.tv_notice_title);
        mTVAuthorAndDate = findViewById(R.id.tv_author_and_date);
        mTVReadCount = findViewById(R.id.tv_read_count);
        mTVBody = findViewById(R.id.tv_notice_content);
        // LinkMovementMethod makes links inside the notice body respond to taps instead of being
        // plain text.
        mTVBody.setMovementMethod(LinkMovementMethod.getInstance());

        mTVDelete = findViewById(R.id.tv_delete_notice);
        mTVDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is not immediate. The listener passed along with the yes and no labels
                // is what calls deleteNotice.
                alertMessage(getString(R.string.want_to_delete_bulletin), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getViewModel().deleteNotice();
                    }
                });
            }
        });

        createNavigationBar(R.layout.actionbar_groupnotice_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.bulletin_detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupNoticeDetailActivity.this.finish();
            }
        });

        setModelView(this);

        // The permission is read after setModelView(this), and the delete control stays visible
        // only when it is true.
        boolean canDelete = getViewModel().getCanDelete();
        if (!canDelete) {
            mTVDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public void showGroupNotice(GroupNotice groupNotice) {
        mTVTitle.setText(groupNotice.title);

        Date now = new Date();
        // The day difference picks the label. At 0 days the time is shown, for example "14:05"; 1
        // and 2 use the yesterday and two-days-ago strings; any other value, negatives included,
        // shows a full date such as "2023-01-31" style yyyy-MM-dd.
        long days = DateUtil.daysBetween(now, groupNotice.created);
        String createdString;
        if (days == 0) {
            createdString = new SimpleDateFormat("HH:mm").format(groupNotice.created);
        }
        else if (days == 1) {
            createdString = MTestMApplication.sContext.getString(R.string.yesterday);
        }
        else if (days == 2) {
            createdString = MTestMApplication.sContext.getString(R.string.two_days_ago);
        }
        else {
            createdString = new SimpleDateFormat("yyyy-MM-dd").format(groupNotice.created);
        }

        mTVAuthorAndDate.setText(groupNotice.authorName + " " + createdString);

        // The n_read resource is a format string that receives the read count, formatted with
        // Locale.US.
        String readCountDesc = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.n_read), groupNotice.readCount);
        mTVReadCount.setText(readCountDesc);

        mTVBody.setText(groupNotice.body);
    }

    @Override
    public void deleteNoticeSuccess() {
        finish();
    }
}
