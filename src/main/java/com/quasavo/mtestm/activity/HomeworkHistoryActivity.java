/*
 * Shows a paged list of one group's homework and opens a statistics report for the tapped item.
 * onCreate titles the screen with the "group_name" extra, wires the list to its adapter and
 * load-more footer, and then registers this activity with the view model. The view model calls
 * back into showHomework for the first page, loadMoreCompleted for later pages, and
 * seeHomeworkReport, which reads the statistics the view model now holds. When the report screen
 * returns RequestCode_Homework_Delete_Report as its result code, the data reloads and a deletion
 * flag is set. Both back paths pass RESULT_CODE to the caller only when that flag is set.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.HomeworkHistoryAdapter;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.viewinterface.IHomeworkHistoryView;
import com.quasavo.mtestm.viewmodel.HomeworkHistoryViewModel;

import java.util.ArrayList;

public class HomeworkHistoryActivity extends BaseActivity<IHomeworkHistoryView, HomeworkHistoryViewModel> implements IHomeworkHistoryView  {
    public static final int RequestCode_Homework_Report = 2001;
    /**
     * In onActivityResult this value is compared against the result code, not the request code:
     * the report screen returns it to signal a deletion.
     */
    public static final int RequestCode_Homework_Delete_Report = 2002;

    /**
     * Result handed back to the caller only when isDeleteSuccess is true; otherwise the caller
     * gets the default result.
     */
    public static final int RESULT_CODE = 1;

    ListView mListViewHomework;
    HomeworkHistoryAdapter mAdapterHomework;
    /**
     * Read from the launching intent's "group_name" extra and used only as the navigation bar
     * title.
     */
    String group_name;
    @Override
    public Class<HomeworkHistoryViewModel> getViewModelClass() {
        return HomeworkHistoryViewModel.class;
    }

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_homework_history);
        group_name = getIntent().getStringExtra("group_name");
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, group_name);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors onBackPressed, so the toolbar button and the system back key report a
                // deletion the same way.
                if(getViewModel().isDeleteSuccess()){
                    setResult(RESULT_CODE);
                }
                finish();
            }
        });

        mListViewHomework = (ListView) findViewById(R.id.list_view_homework);
        mAdapterHomework = new HomeworkHistoryAdapter(this);
        mListViewHomework.setAdapter(mAdapterHomework);
        mListViewHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the view model's list size lies past the last loaded item,
                // so it has no homework behind it. With 10 items, tapping position 10 does
                // nothing.
                if(getViewModel().getListSize()!= position) {
                    GroupHomework homework = (GroupHomework) mAdapterHomework.getItem(position);
                    getViewModel().getHomeworkStatistics(homework);
                }
            }
        });
        // Called after the adapter exists, because showHomework and loadMoreCompleted write into
        // mAdapterHomework.
        loadMoreInit(mListViewHomework);
        setModelView(this);
    }

    @Override
    public void showHomework(ArrayList<GroupHomework> homeworks) {
        // A null list means the first load failed. The failure footer appears only while the
        // account is not expired; for an expired account nothing changes here.
        if(homeworks == null){
            if(Globals.account().isExpired() == false) {
                loadMoreShowFail();
            }
        } else {
            // Replaces the whole list. The footer then offers further loading unless the view
            // model reports no more data.
            mAdapterHomework.setItems(homeworks);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        getViewModel().loadMore();
    }

    @Override
    public void loadMoreCompleted(GroupHomework[] pagingHomeworks) {
        // A null page means the request failed. Unlike showHomework, the failure footer is shown
        // whatever the account state, and a successful page is appended rather than replacing the
        // list.
        if(pagingHomeworks == null){
            loadMoreShowFail();
        }else {
            mAdapterHomework.addItems(pagingHomeworks);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }
     /**
     * 作业统计
     */
    @Override
    public void seeHomeworkReport() {
        // All four extras come from the view model's state for the homework last passed to
        // getHomeworkStatistics.
        Intent intent = new Intent();
        intent.setClass(this, CreatedHWReportActivity.class);
        intent.putExtra("ARG_CORRECT_RATES", getViewModel().getCorrectRates());
        intent.putExtra("ARG_HOMEWORK_HANDLE", getViewModel().getStaticsHomework().getInstanceHandle());
        intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
        intent.putExtra("ARG_GROUP_NAME", getViewModel().getGroupName());
        startActivityForResult(intent, RequestCode_Homework_Report);
    }
    @Override
    public void onBackPressed() {
        if(getViewModel().isDeleteSuccess()){
            setResult(RESULT_CODE);
        }
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RequestCode_Homework_Report && resultCode == RequestCode_Homework_Delete_Report){
            // Reloads so the deleted homework leaves the list, and records the deletion so that
            // leaving this screen returns RESULT_CODE.
            getViewModel().reloadData();
            getViewModel().setDeleteSuccess(true);
        }
    }
}
