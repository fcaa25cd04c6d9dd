/*
 * Shows a summary of an exam that is ready to publish, and publishes it with an optional remark.
 * The summary (question count, maximum score, localized duration and storage, title and
 * description) is read once from PublishExamViewModel in onCreate. The group list arrives through
 * setGroup, and each row's switch is passed back by index through setSwitch. Pressing publish
 * stores the remark and then asks the view model to publish. publishSuccess shows a confirmation
 * whose OK button returns RESULT_CODE and closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.PublishHomeworkAdapter;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ChooseGroup;
import com.quasavo.mtestm.viewinterface.IPublishExamView;
import com.quasavo.mtestm.viewmodel.PublishExamViewModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main Activity for PublishExam MVVM
 */
public class PublishExamActivity extends BaseActivity<IPublishExamView, PublishExamViewModel> implements IPublishExamView,  PublishHomeworkAdapter.MyCallBack {

    /**
     * Result returned after a successful publish. It is 1, not RESULT_OK (-1), so callers must
     * compare against this constant.
     */
    public static final int RESULT_CODE = 1;
    // views
    TextView mTitle;
    TextView mDesc;
    EditText mRemark;
    TextView mTVQuestionsCount;
    TextView mTVMaximumScores;
    TextView mTVDuration;
    TextView mTVStorage;
    Button mPublish;
    ListView listView;

    PublishHomeworkAdapter mAdapter;

    @Override
    public Class<PublishExamViewModel> getViewModelClass() {
        return PublishExamViewModel.class;
    }

    // lifecycles
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_exam);
        ButterKnife.bind(this);

        // The adapter exists from the start so that setGroup can fill it whenever the group list
        // arrives.
        mAdapter = new PublishHomeworkAdapter(this, this);
        listView = (ListView) findViewById(R.id.list_view_main);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0,
                getString(R.string.publish_exam));

        mTitle = (TextView) findViewById(R.id.tv_title);
        mDesc = (TextView) findViewById(R.id.tv_remark);
        mRemark = (EditText) findViewById(R.id.edit_remark);
        mTVQuestionsCount = (TextView) findViewById(R.id.value_questions_count);
        mTVMaximumScores = (TextView) findViewById(R.id.value_maximum_scores);
        mTVDuration = (TextView) findViewById(R.id.value_duration);
        mTVStorage = (TextView) findViewById(R.id.value_storage);
        mPublish = (Button) findViewById(R.id.btn_publish);

        // These reads run before setModelView at the end of onCreate, so they depend on the view
        // model already being available at this point.
        mTVQuestionsCount.setText(String.format(Locale.US, getString(R.string.info_number_of_questions), getViewModel().getCount()));
        mTVMaximumScores.setText(String.format(Locale.US, getString(R.string.info_maximum_scores), getViewModel().getMaxScore()));

        mTVDuration.setText(String.format(Locale.US, getString(R.string.info_durations), MTODataConverter.localizedDuration(getViewModel().getDuration())));
        mTVStorage.setText(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(getViewModel().getStorage())));

        mTitle.setText(getViewModel().getTitle());
        mDesc.setText(getViewModel().getDesc());

        mPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is stored first so that publishExam sees the text as it is when the
                // button is pressed.
                getViewModel().setMessage(mRemark.getText().toString());
                // after publishSuccess, call setResult and finish. othewise, not set
                getViewModel().publishExam();
            }
        });
        // 1. 初始化导航条
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // bind model
        setModelView(this);
    }


    @Override
    public void setSwitch( int i, boolean isCheck) {
        // Forwards one row's switch state, keyed by index i, to the view model.
        getViewModel().setIsChoose(i, isCheck);
    }

    @Override
    public void setGroup(ArrayList<ChooseGroup> chooseGroups) {
        mAdapter.setItems(chooseGroups);
        listView.setAdapter(mAdapter);
        // The ListView is resized to its full content after every update, so all groups are laid
        // out at once rather than scrolling inside the list.
        setListViewHeightBasedOnChildren(listView);
    }
    @Override
    public void publishSuccess() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the dialog's positive button sets the result and finishes; closing the
                // dialog any other way leaves the screen open with no result set.
                setResult(RESULT_CODE);
                finish();
            }
        };
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper( this,  getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(getString(R.string.thanks_publishing_exam));
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok), listener);
        dlg.show();
    }


    /**
     * Builds and measures each row with a spec of 0 (unspecified width and height), sums the
     * heights, and adds one divider between each pair of rows. For example, three rows of 100 px
     * with 2 px dividers give 300 + 2 × 2 = 304, and an empty adapter gives 0. Without an adapter
     * the height is left unchanged.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        PublishHomeworkAdapter listAdapter = (PublishHomeworkAdapter) listView.getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


}
