/*
 * Shows the progress and results of importing exam sheets from a file, and sends the user on to
 * save one sheet, save a combined exam, or send feedback with the file attached. onCreate sets up
 * the views, the navigation bar and the listeners, binds itself as the view of
 * ImportMainViewModel, and then shows the imported file's name and size. The view model then
 * drives the screen through the IImportMainView callbacks: showImportProgress while the import
 * runs, then showImportedExam or showErrorAndExit. Both save paths store the exam ids to save in
 * the view model before starting ImportSaveExamActivity with an "ARG_EXAM_ID" extra.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionActivity;
import com.quasavo.mtestm.adapter.ImportSheetResultAdapter;
import com.quasavo.mtestm.common.MTOImportExamTask;
import com.quasavo.mtestm.common.MTOImportSheetResult;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.viewinterface.IImportMainView;
import com.quasavo.mtestm.viewmodel.ImportMainViewModel;

import java.io.File;

public class ImportMainActivity extends BaseActivity<IImportMainView, ImportMainViewModel>
                                implements IImportMainView {
    static final String TAG = "ImportMainActivity";

    ProgressBar mImportProgressBar;
    TextView mProgressTopLabel;
    TextView mProgressBottomLabel;
    RelativeLayout mImportProgressLayout;

    LinearLayout mImportContentLayout;
    RelativeLayout mImportHeaderLayout;
    TextView mImportFileName;
    TextView mImportFileSize;
    ListView mListViewResult;

    LinearLayout mImportFooterLayout;
    Button mButtonCombine;

    ImportSheetResultAdapter mAdapterResult;

    /**
     * Feedback button in the action bar. It starts hidden and is shown only when no sheet has
     * questions or when showErrorAndExit runs.
     */
    TextView mRightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importmain);
        ButterKnife.bind(this);

        //init views
        mImportProgressLayout = (RelativeLayout) findViewById(R.id.import_progress_layout);
        mImportProgressBar = (ProgressBar) findViewById(R.id.import_progressbar);
        mProgressTopLabel = (TextView) findViewById(R.id.progress_top_label);
        mProgressBottomLabel = (TextView) findViewById(R.id.progress_bottom_label);

        mImportHeaderLayout = (RelativeLayout) findViewById(R.id.import_header_layout);
        mImportFileName = (TextView) findViewById(R.id.import_file_name);
        mImportFileSize = (TextView) findViewById(R.id.import_file_size);

        mImportContentLayout = (LinearLayout) findViewById(R.id.import_content_layout);

        mImportFooterLayout = (LinearLayout) findViewById(R.id.import_footer_layout);
        mButtonCombine = (Button) findViewById(R.id.button_combine);


        ActionBar actionBar = actionBar();
        createNavigationBar(R.layout.actionbar_back_title_right,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_textview,
                getString(R.string.import_exam));

        // Looked up after createNavigationBar, which is given the layout and the id of this text
        // view.
        mRightTextView = actionBar.getCustomView().findViewById(R.id.navigation_right_textview);
        mRightTextView.setText(getString(R.string.feedback));
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImportMainActivity.this.feedbackAction();
            }
        });
        // Hidden here; showImportedExam or showErrorAndExit may reveal it later.
        mRightTextView.setVisibility(View.GONE);


        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        //setup listview
        setModelView(this);

        mListViewResult = (ListView) findViewById(R.id.list_view);
        // A footer added this way is selectable by default, so tapping it also reaches the item
        // listener with a position one past the last sheet.
        View footerView = getLayoutInflater().inflate(R.layout.footer_200dp, null);
        mListViewResult.addFooterView(footerView);

        mAdapterResult = new ImportSheetResultAdapter(ImportMainActivity.this);
        mListViewResult.setAdapter(mAdapterResult);

        mListViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                // Taps are ignored in four cases: there is no result at this position, the exam is
                // already saved, the sheet has no questions, or its import failed. Only a tap that
                // passes all four opens the save screen.
                MTOImportSheetResult mtoImportSheetResult = getViewModel().getSheetResult(pos);
                if (mtoImportSheetResult == null) {
                    return;
                }
                if (getViewModel().isExamSuccessSaved(mtoImportSheetResult.examId())){
                    return;
                }
                if (mtoImportSheetResult.questionsCount() == 0) {
                    return;
                }

                if (!mtoImportSheetResult.isImportSuccess()) { //skip failed sheet
                    return;
                }

                // A one-element array lets a single sheet go through the same view-model save path
                // as a combined set.
                String[] willSaveExamIds = new String[1];
                willSaveExamIds[0] = mtoImportSheetResult.examId();
                getViewModel().setWillSaveExamIds(willSaveExamIds);

                Intent intent = new Intent();
                intent.setClass(ImportMainActivity.this, ImportSaveExamActivity.class);
                intent.putExtra("ARG_EXAM_ID", mtoImportSheetResult.examId());
                startActivity(intent);
            }
        });


        mButtonCombine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MTOImportExamTask importExamTask = getViewModel().getImportTask();
                if (importExamTask == null) {
                    return;
                }
                MTOString mergedTestExamIdString = new MTOString();
                // combineSheets writes the merged exam id into mergedTestExamIdString and returns
                // the ids to save. A null return means combining failed, and the reason is read
                // from the task's error.
                String[] willSaveExamIds = importExamTask.combineSheets(mergedTestExamIdString);
                if (willSaveExamIds == null) {
                    String message = importExamTask.getError().getLocalizedMessage();
                    alertMessage(message);
                    return;
                }

                getViewModel().setWillSaveExamIds(willSaveExamIds);

                Intent intent = new Intent();
                intent.setClass(ImportMainActivity.this, ImportSaveExamActivity.class);
                // The merged id filled in by combineSheets is passed here, not any one sheet's id.
                intent.putExtra("ARG_EXAM_ID", mergedTestExamIdString.value);
                startActivity(intent);
            }
        });


        SDFile sdFile = getViewModel().getImportedFile();
        mImportFileName.setText(sdFile.name());
        mImportFileSize.setText(sdFile.size());
    }

    @Override
    public Class<ImportMainViewModel> getViewModelClass() {
        return ImportMainViewModel.class;
    }



    @Override
    public void showImportProgress(int processed, int total, int progressIndex) {
        // The total > 0 guard prevents division by zero; when it fails, the bar keeps its previous
        // value while the labels still update.
        if (total > 0) {
            // The division is integer division, done before the 0.5 is added. For example,
            // processed 2 and total 3 give 200 / 3 = 66, then 66.5, which the cast turns into 66.
            int percent = (int) (processed * 100 / total + 0.5);
            mImportProgressBar.setProgress(percent);
        }

        mProgressTopLabel.setText(String.format(getString(R.string.total_n_sheets),
                getViewModel().getSheetCount()));
        // progressIndex counts from zero, so one is added for display; index 0 shows as sheet 1.
        mProgressBottomLabel.setText(String.format(getString(R.string.importing_sheet_n),
                progressIndex + 1));
    }

    @Override
    public void hideImportProgress() {
        mImportProgressLayout.setVisibility(View.GONE);
        mImportContentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showImportedExam(MTOImportSheetResult[] items) {
        // Switches from the progress layout to the content layout before the list is filled.
        hideImportProgress();

        mAdapterResult.setItems(items);
        // Passes the saved exam ids along with the items so the adapter can show which sheets are
        // already saved.
        mAdapterResult.setSuccessSaveExamIds(getViewModel().getSuccessSaveExamIds());
        mAdapterResult.notifyDataSetChanged();

        // The footer holding the combine button is only ever made visible here and is never hidden
        // again in this class.
        if (getViewModel().canCombineSheets()) {
            mImportFooterLayout.setVisibility(View.VISIBLE);
        }

        // All sheets count as failed when there are no items, or when the view model reports zero
        // questions in total; in that case the feedback button is offered.
        boolean allFail = (items == null || items.length == 0 ||
                getViewModel().getTotalQuestionsCount() == 0);

        if (allFail) {
            mRightTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the feedback screen with the imported file's absolute path as an attachment. It does
     * nothing if there is no imported file or the file no longer exists on disk.
     */
    private void feedbackAction() {
        SDFile importedFile = getViewModel().getImportedFile();
        if (importedFile == null) {
            return;
        }

        File file = importedFile.file();
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(ImportMainActivity.this, AddFeedbackSessionActivity.class);
        intent.putExtra("ARG_SHOW_MY_FEEDBACKS", true);
        intent.putExtra("ARG_ATTACHMENT_FILE_PATH", file.getAbsolutePath());
        startActivity(intent);
    }

    @Override
    public void showErrorAndExit(String message) {
        String feedbackString = getString(R.string.feedback);
        // The feedback button is shown as well, so feedback can still be sent from the action bar
        // after the dialog closes.
        mRightTextView.setVisibility(View.VISIBLE);

        // The dialog's first button opens feedback and leaves this screen open; the second button,
        // Back, finishes the activity.
        alertMessage("", message,
                feedbackString,
                getString(R.string.back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImportMainActivity.this.feedbackAction();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }


    @Override
    public void successMessage(String message) {
        // The activity finishes once the success dialog's button is pressed.
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
