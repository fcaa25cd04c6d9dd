/*
 * Lists public questions from the server, loaded page by page through a load-more footer, and
 * opens a tapped question in a read-only answer sheet. The adapter holds only a count; it reads
 * each question through this activity's getPublicQuestion, which asks PreviewServerQuestionsVM.
 * showQuestions sets the first batch and loadQuestionsMoreCompleted appends later ones, and both
 * set the footer state from noMoreData(). A tap builds an unsaved, view-only exam and loads an
 * MTOAnswerSheetManager over it. That manager is then handed to MTOPQAnswerQuestionActivity,
 * positioned at the tapped question.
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
import com.quasavo.mtestm.activity.answersheetv2.MTOPQAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.SearchedPublicQuestionAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOPublicQuestionASInterface;
import com.quasavo.mtestm.viewinterface.IPreviewServerQuestionsView;
import com.quasavo.mtestm.viewmodel.PreviewServerQuestionsVM;

import java.util.Locale;

public class PreviewServerQuestionsActivity extends BaseActivity<IPreviewServerQuestionsView, PreviewServerQuestionsVM> implements IPreviewServerQuestionsView,
        SearchedPublicQuestionAdapter.SearchedPublicQuestionCallback {
    final String TAG = getClass().getSimpleName();

    // 保存“搜索结果”的Adapter
    private SearchedPublicQuestionAdapter mAdapterQuestion;

    ListView mMainView;

    @Override
    public Class<PreviewServerQuestionsVM> getViewModelClass() {
        return PreviewServerQuestionsVM.class;
    }

    // lifecycles
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_server_questions);
        ButterKnife.bind(this);

        // views
        mMainView = (ListView) findViewById(R.id.list_view_main);

        // 1. 初始化导航条
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.preview_questions));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始化题目列表
        mAdapterQuestion = new SearchedPublicQuestionAdapter(this, true, this);
        mMainView.setAdapter(mAdapterQuestion);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int start_index = position;

                // 创建假的试卷
                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-3");               // 固定为 -3
                examAnswer.setIsTest(false);
                examAnswer.setIsView(true);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(0);
                examAnswer.setFullScore(0.0);
                examAnswer.setTitle(getString(R.string.preview_questions));

                MTOPublicQuestionASInterface asinterface = new MTOPublicQuestionASInterface(Globals.examManager(), examAnswer);

                // 创建答题表
                MTOAnswerSheetManager asmanager = new MTOAnswerSheetManager(asinterface);
                // loadStruct runs first, and initPages runs only if it returned 0. The first
                // nonzero code stops the chain, the manager's error text is shown, and no activity
                // opens.
                int error = asmanager.loadStruct();
                if (error == 0) {
                    error = asmanager.initPages();
                }
                if (error != 0) {
                    alertMessage(asmanager.getError());
                    return;
                }

                // 跳转到当前要找的题上
                MTOInteger indexInSheet = new MTOInteger();
                // The item key is the list position written in decimal with Locale.US (for
                // example, row 7 becomes "7") and looked up in group 0. If no item has that key,
                // the sheet opens on its initial page.
                if (asmanager.getItemIndexByKey(0, String.format(Locale.US, "%d", start_index), indexInSheet)) {
                    asmanager.gotoPageAtItemIndex(indexInSheet.value);
                }

                // 设弱引用
                asmanager.setWeakReference(true);

                Intent intent = new Intent();
                intent.setClass(PreviewServerQuestionsActivity.this, MTOPQAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asmanager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                intent.putExtra("ARG_Hidden_FaNo", true);
                startActivity(intent);
            }
        });

        // 下拉加载
        loadMoreInit(mMainView);

        // bind model
        setModelView(this);
    }

    // implements lifecycles
    @Override
    public void onLoadMore() {
        // Forwards the footer's load-more trigger to the view model.
        getViewModel().loadMore();
    }

    @Override
    public void showQuestions(int count) {
        // The adapter is attached again and its count replaced, so this shows the list from
        // scratch rather than extending it.
        mMainView.setAdapter(mAdapterQuestion);
        mAdapterQuestion.setItems(count);

        // 设置“下拉加载”结果
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
            loadMoreSetNoMoreText(getString(R.string.preview_questions_finished));
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadQuestionsMoreCompleted(int count) {
        // A count of zero or less is treated as a failed load. Only a positive count is appended,
        // and only then does noMoreData decide whether the footer offers more.
        if (count <= 0) {
            // 刷新失败的结果提示
            loadMoreShowFail();
        } else {
            // 追加新数据
            mAdapterQuestion.addItems(count);

            // 设置“下拉加载”结果
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
                loadMoreSetNoMoreText(getString(R.string.preview_questions_finished));
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    // delegate
    @Override
    public MTOPublicQuestion getPublicQuestion(int index) {
        // Callback the adapter uses to fetch each row's question by index from the view model.
        return getViewModel().getPublicQuestion(index);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
