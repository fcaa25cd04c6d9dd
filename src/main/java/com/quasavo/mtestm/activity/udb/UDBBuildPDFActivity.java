/*
 * Builds a filtered, randomly sized selection of stored questions and exports it as a PDF that is
 * handed to a share intent. Filter choices go into UDBBuildPDFViewModel: categories come from
 * UDBMSelectCategoryActivity, difficulties from MultiSelectItemActivity, and three checkboxes,
 * while the random count comes from a one-section ChooseRandomAdapter. The OK button validates the
 * count, then a popup picks questions only or questions with correct answers. The view model calls
 * back createPDF with an HTML file, PdfConverter turns it into a PDF, and on success sendPDF
 * shares it. The export folder is emptied each time the screen is created.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.MultiSelectItemActivity;
import com.quasavo.mtestm.adapter.ChooseRandomAdapter;
import com.quasavo.mtestm.model.ChooseQuestionSection;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.util.PdfConverter;
import com.quasavo.mtestm.viewinterface.udb.IUDBBuildPDFView;
import com.quasavo.mtestm.viewmodel.udb.UDBBuildPDFViewModel;

import java.io.File;
import java.util.ArrayList;

public class UDBBuildPDFActivity extends BaseActivity<IUDBBuildPDFView, UDBBuildPDFViewModel> implements IUDBBuildPDFView, ChooseRandomAdapter.ChooseRandomAdapterCallBack, PdfConverter.PdfConverterCallback {
    /**
     * Two request codes let onActivityResult tell the category and difficulty pickers apart.
     */
    public static final int REQUEST_CHOOSE_CATEGORIES = 1001;
    public static final int REQUEST_CHOOSE_DIFFICULTIES = 1002;

    View mLayoutCategory;
    TextView mTVCategories;
    View mLayoutDifficulty;
    TextView mTVDifficulties;
    CheckBox mCBIncludeMastered;
    CheckBox mCBWrongsOnly;
    CheckBox mCBFavoritesOnly;
    ListView mListViewRandom;
    Button mButtonOK;

    /**
     * Holds the single section built in showView; edits to its random count come back through
     * chooseRandomCountChanged.
     */
    ChooseRandomAdapter mAdapterRandom;

    @Override
    public Class<UDBBuildPDFViewModel> getViewModelClass() {
        return UDBBuildPDFViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udb_activity_build_pdf);
        ButterKnife.bind(this);

        boolean bECCn = Globals.isMTestMCN() || Globals.isMTestMEECN();

        mLayoutCategory = (View) findViewById(R.id.layout_category);
        mTVCategories = (TextView) findViewById(R.id.tv_categories);
        mLayoutDifficulty = (View) findViewById(R.id.layout_difficulty);
        mTVDifficulties = (TextView) findViewById(R.id.tv_difficulties);
        mCBIncludeMastered = (CheckBox) findViewById(R.id.cb_include_mastered);
        mCBWrongsOnly = (CheckBox) findViewById(R.id.cb_wrongs_only);
        mCBFavoritesOnly = (CheckBox) findViewById(R.id.cb_favorites_only);
        mListViewRandom = (ListView) findViewById(R.id.lv_random);
        mButtonOK = (Button) findViewById(R.id.btn_ok);

        createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.export_pdf));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Each checkbox writes its state straight into the view model as it changes.
        mCBIncludeMastered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setIncludeMastered(isChecked);
            }
        });

        mCBWrongsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setWrongsOnly(isChecked);
            }
        });

        mCBFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setFavoritesOnly(isChecked);
            }
        });

        // The activity is passed as both arguments; because it implements
        // ChooseRandomAdapterCallBack, count edits reach chooseRandomCountChanged.
        mAdapterRandom = new ChooseRandomAdapter(this, this);
        mListViewRandom.setAdapter(mAdapterRandom);

        mLayoutCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UDBBuildPDFActivity.this, UDBMSelectCategoryActivity.class);
                // The category picker gets a handle rather than ids, and on OK the view model
                // reloads instead of reading any extras.
                intent.putExtra("ARG_FULL_CATEGORY_HANDLE", getViewModel().getFullCategoryHandle());

                startActivityForResult(intent, REQUEST_CHOOSE_CATEGORIES);
            }
        });

        mLayoutDifficulty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UDBBuildPDFActivity.this, MultiSelectItemActivity.class);
                intent.putExtra("ARG_ITEM_TITLES", getViewModel().getAllDifficultyTitles());
                // The picker gets every difficulty title plus the currently selected indexes, and
                // it returns the new selection under the same key.
                intent.putExtra("ARG_SELECTED_INDEXES", getViewModel().getSelectedDifficultyIds());

                startActivityForResult(intent, REQUEST_CHOOSE_DIFFICULTIES);
            }
        });

        mButtonOK.setText(getString(R.string.start_export));
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both guards return silently with no message, so an invalid count or an empty
                // draw just ignores the tap.
                if (!getViewModel().randomCountIsValid()) {
                    return;
                }

                // The drawn list is only checked for emptiness here; getPDF receives only the
                // context and the answers flag.
                ArrayList<UDBQuestionNo> uniqueRndQuestionNoes = getViewModel().getRandomQuestionNoes();
                if (uniqueRndQuestionNoes == null || uniqueRndQuestionNoes.size()==0) {
                    return;
                }
                PopupMenu popup = new PopupMenu(UDBBuildPDFActivity.this, mButtonOK);
                popup.getMenuInflater().inflate(R.menu.export_pdf_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //create pdf
                        if (item.getItemId() == R.id.export_questions) {
                            // false exports questions only, and true (the
                            // export_questions_correct_answers item) adds the correct answers.
                            getViewModel().getPDF(getApplicationContext(), false);

                        } else if (item.getItemId() == R.id.export_questions_correct_answers) {
                            getViewModel().getPDF(getApplicationContext(), true);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Any earlier export folder is deleted and recreated, so each visit starts with an empty
        // folder. mkdir creates only the last path segment, and its result is not checked.
        File pdfFolder = new File(getViewModel().getFolderPath());
        if (!pdfFolder.exists()) {
            pdfFolder.mkdir();

        }else{
            Globals.examManager().deleteFolder(pdfFolder.getAbsolutePath());
            pdfFolder.mkdir();
        }

        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void showView() {
        mTVCategories.setText(getViewModel().categoryTitles());
        mTVDifficulties.setText(getViewModel().difficultyLevelTitles());
        // Only the include-mastered box is set from the view model; the wrongs-only and
        // favorites-only boxes keep their widget state.
        mCBIncludeMastered.setChecked(getViewModel().includeMastered());

        // One untitled section covers every question: with questionCount 25, seqFrom is 1, seqTo
        // is 25, and randomCount is the view model's current value.
        ArrayList<ChooseQuestionSection> aSections = new ArrayList<ChooseQuestionSection>();
        ChooseQuestionSection section = new ChooseQuestionSection();
        section.title = "";
        section.questionsCount = getViewModel().questionCount();
        section.randomCount = getViewModel().randomCount();
        section.seqFrom = 1;
        section.seqTo = section.questionsCount;
        aSections.add(section);
        mAdapterRandom.setItems(aSections);
        // The button state tracks the same check the click handler repeats.
        if (getViewModel().randomCountIsValid()) {
            mButtonOK.setEnabled(true);
        } else {
            mButtonOK.setEnabled(false);
        }
    }

    @Override
    public void chooseRandomCountChanged(ArrayList<ChooseQuestionSection> aSections) {
        // Only the first section is read, since showView builds exactly one; an empty list is
        // ignored.
        if (aSections.size() < 1) {
            return;
        }

        ChooseQuestionSection section = aSections.get(0);
        getViewModel().setRandomCount(section.randomCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CHOOSE_CATEGORIES == requestCode && RESULT_OK == resultCode) {
            // Categories are not passed back in the result, so the view model reloads to pick up
            // the new selection.
            getViewModel().reloadData();
        }

        if (REQUEST_CHOOSE_DIFFICULTIES == requestCode && RESULT_OK == resultCode) {
            Bundle bundle = data.getExtras();
            // The picker returns the selected positions, which are stored as difficulty ids.
            int[] selectedIds = bundle.getIntArray("ARG_SELECTED_INDEXES");

            getViewModel().setSelectedDifficultyIds(selectedIds);
        }
    }

    @Override
    public void createPDF(String fileTitle, String html, String folderPath) {
        // The html argument is a file path, not markup; it is wrapped as a File and converted with
        // the view model's base path. The result arrives in onPdfConverterSuccess or
        // onPdfConverterFail.
        File pdf = new File(html);
        String basePath = getViewModel().getBasePath();

        PdfConverter.getInstance().convert(this, fileTitle, basePath, pdf, this);
    }

    @Override
    public void onPdfConverterSuccess(File filePdf) {
        sendPDF(filePdf);
    }

    @Override
    public void onPdfConverterFail() {

    }

    public boolean sendPDF(File output) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // getUriForFile builds a content URI under the authority packageName plus ".provider",
        // which must match a FileProvider declared by the app, and it throws if the file lies
        // outside that provider's configured paths.
        Uri path = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", output);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setType("application/pdf");
        startActivity(intent);
        // Always returns false; onPdfConverterSuccess ignores the value.
        return false;
    }


}
