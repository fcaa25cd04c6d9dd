/*
 * Lets the user build one custom test from several exams and then either publish it or hand the
 * result back to the screen that opened it. The view model owns the exam list and the totals and
 * reports them through showExams. The OK button asks it to build question containers, and the
 * outcome arrives in genContainersSuccess. Exams are added through a folder chooser and edited one
 * at a time in ChooseQuestionScoreActivity. Results from both screens are passed to the view model
 * in onActivityResult, and onResume asks it to reload every time the screen returns to the
 * foreground.
 */
package com.quasavo.mtestm.activity.customtest;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseFolderActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.adapter.multiexams.MultiExamAdapter;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.MultiExamItemModel;
import com.quasavo.mtestm.viewinterface.IChooseMultiExamQScoreView;
import com.quasavo.mtestm.viewmodel.ChooseMultiExamQScoreVM;

import java.util.ArrayList;

public class ChooseMultiExamQScoreActivity extends BaseActivity<IChooseMultiExamQScoreView, ChooseMultiExamQScoreVM>
        implements IChooseMultiExamQScoreView, SwipeRefreshLayout.OnRefreshListener, MultiExamAdapter.MultiExamAdapterCallBack {

    Bundle mBundle;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView mMainView;
    private MultiExamAdapter mAdapterExam;
    /**
     * Question count and score totals, copied from the most recent showExams call.
     */
    int mChosenTotalCount;
    float mChosenTotalScore;

    final String TAG = getClass().getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell which child screen has returned; they only
     * need to be distinct within this activity.
     */
    static final int REQUEST_CHOOSE_QUESTION = 1001;
    static final int REQUEST_CHOOSE_EXAM = 1002;
    static final int REQUEST_PAY = 1003;
    static final int REQUEST_PUBLISH = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_exam_qscore);
        ButterKnife.bind(this);

        mChosenTotalCount = 0;
        mChosenTotalScore = 0.0f;

        mBundle = getIntent().getExtras();
        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        Button btnOK = findViewById(R.id.btn_ok);
        createActionBar();

        mAdapterExam = new MultiExamAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Pull-to-refresh is only allowed while the list is scrolled to its very top
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                // The value i is the first visible position. For example, after a small scroll the
                // first row is still item 0, but its top is at -12, so refresh stays disabled
                // until the row lines up with the top of the list again.
                mSwipeRefreshLayout.setEnabled(i == 0 && topRowVerticalPosition >= 0);
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The containers are built by the view model, and the result comes back through
                // genContainersSuccess rather than being returned here.
                getViewModel().genContainers();
            }
        });

        setModelView(this);
    }

    @Override
    public Class<ChooseMultiExamQScoreVM> getViewModelClass() {
        return ChooseMultiExamQScoreVM.class;
    }

    @Override
    public void onResume() {
        super.onResume();

        getViewModel().reloadData();
    }

    @Override
    public void genContainersSuccess(MTOExamGeneralQuestionContainer[] containers, int totalCount) {
        // Paid users may publish up to 1000 questions and free users up to 100. Both checks use a
        // strict greater-than, so exactly 100 or 1000 passes. A free user with 150 questions gets
        // the purchase dialog, and a paid user with 1200 gets the limit alert; in both cases
        // nothing is published.
        if (getViewModel().nextToPublish()) {
            if (MTOPrefs.getUserIsPaid()) {
                if (totalCount > 1000) {
                    alertMessage(String.format(getString(R.string.custom_test_total_questions_limit_tip), 1000));
                    return;
                }
            }
            else {
                if (totalCount > 100) {
                    askPurchaseVIP();
                    return;
                }
            }

            Intent intent = new Intent();
            intent.setClass(ChooseMultiExamQScoreActivity.this, PublishCustomTestActivity.class);
            // Containers travel to the publish screen as their long instance handles, kept in the
            // same order as the containers array, because an intent extra can carry a long array.
            long[] instanceHandles = new long[containers.length];
            for (int i = 0; i < containers.length; i++) {
                instanceHandles[i] = containers[i].getInstanceHandle();
            }
            intent.putExtra("ARG_CONTAINERS", instanceHandles);
            startActivityForResult(intent, REQUEST_PUBLISH);
        } else {
            // When this screen is not the last step before publishing, it returns its launching
            // intent unchanged with RESULT_OK.
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void askPurchaseVIP() {
        // The message is filled with the free limit (100) and the paid limit (1000), the same
        // numbers genContainersSuccess checks against.
        String message = String.format(getString(R.string.custom_test_total_questions_limit_free_tip), 100, 1000);
        // The cancel button has no action of its own; pressing an AlertDialog button dismisses the
        // dialog anyway.
        DialogInterface.OnClickListener disposeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fixed reason string is passed to purchaseVIP, which forwards it to the payment
                // screen.
                ChooseMultiExamQScoreActivity.this.purchaseVIP("自制试卷");
            }
        };

        AlertDialog alertDialog = (new AlertDialog.Builder(new ContextThemeWrapper(this,
                getAttrResourceId(R.attr.DialogTheme)))).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_purchase_vip), purchaseListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.cancel), disposeListener);
        alertDialog.show();
    }

    @Override
    public void purchaseVIP(String reason) {
        // The payment screen receives the reason as ARG_REASON.
        Intent intent = new Intent();
        intent.setClass(this, PayVIPUserActivity.class);
        intent.putExtra("ARG_REASON", reason);
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onMultiExamClick(int position) {
        MultiExamItemModel item = getViewModel().getExam(position);
        // A position with no exam behind it is ignored, so no chooser opens.
        if (item == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(ChooseMultiExamQScoreActivity.this, ChooseQuestionScoreActivity.class);
        intent.putExtra("ARG_EXAMID", item.examId());
        intent.putExtra("ARG_CONTAINER_SETTING", item.containerSetting());
        // Passing false stops the child screen from publishing on its own. It returns its chosen
        // count, score and container setting instead, and the REQUEST_CHOOSE_QUESTION branch below
        // reads them.
        intent.putExtra("ARG_NEXT_TO_PUBLISH", false);
        startActivityForResult(intent, REQUEST_CHOOSE_QUESTION);
    }

    @Override
    public void onMultiExamDelete(int position) {
        getViewModel().deleteExam(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void quitActivity() {
        // With no exams listed the screen closes at once; otherwise the user must confirm before
        // leaving. Only the navigation bar's left button comes through here, because onBackPressed
        // goes straight to the default behaviour.
        if (mAdapterExam.getCount() == 0) {
            finish();
        } else {
            alertMessage("", getString(R.string.want_to_quit), getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    public void createActionBar() {
        // The left bar button asks before quitting, and the right bar button opens the exam
        // chooser, whose pick arrives in the REQUEST_CHOOSE_EXAM branch.
        createNavigationBar(R.layout.actionbar_multi_exam_detail, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.choose_question));
        setNavigationLeftBarButton(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                quitActivity();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ChooseMultiExamQScoreActivity.this, ChooseFolderActivity.class);
                intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", false);
                intent.putExtra("ARG_MYEXAMS_ONLY", false);
                intent.putExtra("ARG_MYEXAMS_AND_PUBLIC", false);
                startActivityForResult(intent, REQUEST_CHOOSE_EXAM);
            }
        });
    }

    @Override
    public void showExams(ArrayList<MultiExamItemModel> quizs, int totalCount, int totalChosenCount, float totalChosenScore) {
        // Stops the spinner that onRefresh started, whether or not the data changed.
        mSwipeRefreshLayout.setRefreshing(false);
        mAdapterExam.setItems(quizs);
        mChosenTotalCount = totalChosenCount;
        mChosenTotalScore = totalChosenScore;
        // The title shows the chosen question count and the total score together, formatted by the
        // string resource.
        setTitle(String.format(getString(R.string.n_questions_total_scores_f), totalChosenCount, totalChosenScore));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CHOOSE_EXAM == requestCode) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the chooser is expected to return extras containing ARG_EXAMID. A
                // null id is ignored, so no exam is added.
                Bundle extras = data.getExtras();
                String examId = (String) extras.getSerializable("ARG_EXAMID");
                if (examId == null) {
                    return;
                }

                getViewModel().addExam(examId);
            }
        }
        else if (REQUEST_CHOOSE_QUESTION == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String examId = (String) extras.getSerializable("ARG_EXAMID");
                // getInt and getFloat fall back to 0 when the key is absent, so a result without
                // counts records zero questions and zero score for that exam.
                int totalChosenCount = extras.getInt("ARG_CHOSEN_COUNT");
                float totalChosenScore = extras.getFloat("ARG_CHOSEN_SCORE");
                String containerSetting = (String) extras.getSerializable("ARG_CONTAINER_SETTING");
                getViewModel().updateMultiExamItem(examId, totalChosenCount, totalChosenScore, containerSetting);
            }
        }
        else if (requestCode == REQUEST_PUBLISH) {
            if (resultCode == RESULT_OK) {
                // A successful publish is passed on to this screen's own caller, and this screen
                // closes, so the whole custom-test flow unwinds.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
