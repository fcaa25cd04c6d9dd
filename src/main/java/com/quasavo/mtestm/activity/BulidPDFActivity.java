/*
 * Lets the user pick export options for an exam and export it as a PDF, which is then offered to
 * other apps through a share intent. Checkbox changes are stored in BuildPDFViewModel. The
 * chosen-questions row opens ChooseQuestionActivity, whose result updates choose mode, counts and
 * container setting before showView re-renders. The export button asks the view-model for the PDF.
 * createPDF, part of the view interface, receives the document path and hands it to PdfConverter,
 * which reports to onPdfConverterSuccess (sharing the file) or onPdfConverterFail (only logging).
 * The working folder is removed and made again in onCreate, so each session starts without
 * leftover files.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.PdfConverter;
import com.quasavo.mtestm.viewinterface.IBuildPDFView;
import com.quasavo.mtestm.viewmodel.BuildPDFViewModel;

import java.io.File;
import java.util.Locale;

public class BulidPDFActivity extends BaseActivity<IBuildPDFView, BuildPDFViewModel> implements IBuildPDFView, PdfConverter.PdfConverterCallback {

    /**
     * Ties the launch of the question chooser to the matching branch in onActivityResult.
     */
    static final int REQUEST_CHOOSE_QUESTION = 1001;
    Button mExport;
    TextView mTVChosenQuestions;
    CheckBox mCBExportCorrectAnswers;
    CheckBox mCBExportNotes;
    CheckBox mCBExportSections;
    CheckBox mCBRandomQuestions;
    View mLayoutChosenQuestions;

    @Override
    public Class<BuildPDFViewModel> getViewModelClass() {
        return BuildPDFViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulid_pdf);
        ButterKnife.bind(this);
        mExport = (Button) findViewById(R.id.btn_export_pdf);
        mTVChosenQuestions = (TextView) findViewById(R.id.tv_chosen_questions);
        mCBExportCorrectAnswers = (CheckBox) findViewById(R.id.cb_export_correct_answers);
        mCBExportNotes = (CheckBox) findViewById(R.id.cb_export_notes);
        mCBExportSections = (CheckBox) findViewById(R.id.cb_export_sections);
        mCBRandomQuestions = (CheckBox) findViewById(R.id.cb_random_questions);
        mLayoutChosenQuestions = findViewById(R.id.layout_chosen_questions);

        mExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is passed, not the activity, so the view-model holds no
                // reference to this screen.
                getViewModel().getPDF(getApplicationContext());
            }
        });

        createNavigationBar(R.layout.actionbar_build_pdf, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_update, getString(R.string.export_pdf));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BulidPDFActivity.this.finish();
            }
        });

        mLayoutChosenQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BulidPDFActivity.this, ChooseQuestionActivity.class);
                // The chooser gets the exam id, a flag asking for counts and the current container
                // setting; it answers with ARG_CHOOSE_MODE, ARG_CHOSEN_COUNT, ARG_TOTAL_COUNT and
                // a new ARG_CONTAINER_SETTING.
                intent.putExtra("ARG_EXAMID", getViewModel().examId());
                intent.putExtra("ARG_NEED_COUNT_ARRAY", true);
                intent.putExtra("ARG_CONTAINER_SETTING", getViewModel().containerSetting());
                BulidPDFActivity.this.startActivityForResult(intent, REQUEST_CHOOSE_QUESTION);
            }
        });

        // setChecked in showExam also fires these listeners when a box changes state, writing the
        // same value back to the view-model.
        mCBExportCorrectAnswers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setIsExportCorrectAnswers(b);
            }
        });
        mCBExportNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setIsExportNotes(b);
            }
        });
        mCBExportSections.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setIsExportSections(b);
            }
        });
        mCBRandomQuestions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setIsRandomQuestions(b);
            }
        });

        // mkdir creates only the last path segment, so the parent of the folder path must already
        // exist. An existing folder is deleted first so stale exports do not remain.
        File dir = new File(getViewModel().getFolderPath());

        if (!dir.exists()) {
            dir.mkdir();
        } else {
            Globals.examManager().deleteFolder(dir.getAbsolutePath());
            dir.mkdir();
        }

        // The view-model is attached only after the working folder is ready.
        setModelView(this);
    }

    @Override
    public void showExam() {
        // All questions chosen shows the "all" string. Otherwise the text is chosen/total, for
        // example 12 of 40 gives "12/40"; Locale.US keeps the digits ASCII.
        if (getViewModel().totalCount() == getViewModel().chosenCount())
            mTVChosenQuestions.setText(getString(R.string.all));
        else
            mTVChosenQuestions.setText(String.format(Locale.US, "%d/%d", getViewModel().chosenCount(), getViewModel().totalCount()));
        mCBExportCorrectAnswers.setChecked(getViewModel().isExportCorrectAnswers());
        mCBExportNotes.setChecked(getViewModel().isExportNotes());
        mCBExportSections.setChecked(getViewModel().isExportSections());
        mCBRandomQuestions.setChecked(getViewModel().isRandomQuestions());
    }

    @Override
    public void createPDF(String docFilePath, String folderPath, String docTitle) {
        File dir = new File(folderPath);
        String basePath = getViewModel().getBasePath();
        // The converter writes into dir, resolving the document against basePath, and reports back
        // through this activity as its callback.
        PdfConverter.getInstance().convert(this, docFilePath, basePath, dir, this);
    }

    @Override
    public void onPdfConverterSuccess(File pdfFile) {
        sendPDF(pdfFile);
    }

    @Override
    public void onPdfConverterFail() {
        LogUtil.d("TAG","onPdfConverterFail");
    }

    public boolean sendPDF(File pdfFile) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app.
        Uri pdfUrl = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", pdfFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUrl);
        emailIntent.setType("application/pdf");
        startActivity(emailIntent);

        return false;
    }

    /**
     * Grants read access on the content URI and starts the share only if some app can handle
     * text/html, so nothing is launched when none can.
     */
    public boolean sendHTML(File htmlFile) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        Uri htmlUrl = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", htmlFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, htmlUrl);
        emailIntent.setType("text/html");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (emailIntent.resolveActivity(getApplicationContext().getPackageManager()) != null)
            startActivity(emailIntent);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the chooser changes settings; a cancel leaves them as they were.
        // Each extra must be present, since unboxing a missing Integer throws.
        if (REQUEST_CHOOSE_QUESTION == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int mode = (Integer) bundle.getSerializable("ARG_CHOOSE_MODE");
                getViewModel().setChooseMode(mode);
                int chosenCount = (Integer) bundle.getSerializable("ARG_CHOSEN_COUNT");
                getViewModel().setChosenCount(chosenCount);
                int totalCount = (Integer) bundle.getSerializable("ARG_TOTAL_COUNT");
                getViewModel().setTotalCount(totalCount);

                String containerSetting = (String) bundle.getSerializable("ARG_CONTAINER_SETTING");
                getViewModel().setContainerSetting(containerSetting);
                // Redraws the screen with the counts and setting just stored.
                getViewModel().showView();
            }
        }
    }
}
