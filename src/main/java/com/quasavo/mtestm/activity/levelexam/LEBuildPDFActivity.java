/*
 * Lets the user export the level exam to PDF, either for all levels or for a from/to range, with
 * or without correct answers. The select buttons and the two range fields push the choice into the
 * view model and call markChanged(). Through ILEBuildPDFView the screen receives showExam() to
 * fill in the title and counts, and createPDF() with a file path. That file goes to PdfConverter,
 * and on success the PDF is offered to other apps by an ACTION_SEND intent with a FileProvider
 * URI. The output folder is emptied and recreated in onCreate before setModelView attaches this
 * view.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.util.PdfConverter;
import com.quasavo.mtestm.viewinterface.levelexam.ILEBuildPDFView;
import com.quasavo.mtestm.viewmodel.levelexam.LEBuildPDFViewModel;

import java.io.File;
import java.util.Locale;

public class LEBuildPDFActivity extends BaseActivity<ILEBuildPDFView, LEBuildPDFViewModel> implements ILEBuildPDFView, PdfConverter.PdfConverterCallback {
    TextView                mTitle;
    TextView                mTVAllCount;
    TextView                mTVRangeCount;
    Button                  mExport;
    Button                  mBtnAll;
    Button                  mBtnRange;
    View                    mLayoutRange;
    View                    mLayoutSelectAll;
    View                    mLayoutSelectRange;
    EditText                mETRangeFrom;
    EditText                mETRangeTo;

    @Override
    public Class<LEBuildPDFViewModel> getViewModelClass() {
        return LEBuildPDFViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_le_build_pdf);
        ButterKnife.bind(this);
        
        // initview must run before the listeners below are attached, because they dereference the
        // fields it fills.
        initview();
        
        // Marks "all" as selected and updates the model before markChanged(). The range inputs are
        // hidden because they only apply to a range export.
        mLayoutSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnAll.setBackgroundResource(R.mipmap.btn_test_option_correct);
                mBtnAll.setTextColor(Color.parseColor("#ffffff"));
                mBtnRange.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                mBtnRange.setTextColor(Color.parseColor("#59A4F4"));

                getViewModel().setIsSelectedAllLevels(true);
                getViewModel().markChanged();

                mLayoutRange.setVisibility(View.GONE);
            }
        });

        // This mirrors the "all" handler: range becomes selected and the range inputs are shown.
        mLayoutSelectRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnAll.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                mBtnAll.setTextColor(Color.parseColor("#59A4F4"));
                mBtnRange.setBackgroundResource(R.mipmap.btn_test_option_correct);
                mBtnRange.setTextColor(Color.parseColor("#ffffff"));

                getViewModel().setIsSelectedAllLevels(false);
                getViewModel().markChanged();

                mLayoutRange.setVisibility(View.VISIBLE);
            }
        });

        mExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export is refused when the model rejects the range, or when the range inputs are
                // shown and either field is not an integer. The text is checked directly because
                // the watchers ignore text that fails to parse. For example, typing "12" and then
                // clearing the field leaves the model at 12 while the field is empty, so the alert
                // is shown.
                if (!getViewModel().rangeIsValid() || (mLayoutRange.getVisibility() == View.VISIBLE
                        && !(rangeTextIsInteger(mETRangeFrom) && rangeTextIsInteger(mETRangeTo)))) {
                    alertMessage(getString(R.string.invalid_levels_range));
                    return;
                }

                final PopupMenu popup = new PopupMenu(LEBuildPDFActivity.this, mExport);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.export_pdf_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // false exports questions only and true adds correct answers. Any other
                        // item does nothing but still consumes the click.
                        if (item.getItemId() == R.id.export_questions)
                            getViewModel().getPDF(getApplicationContext(), false);
                        else if (item.getItemId() == R.id.export_questions_correct_answers) {
                            getViewModel().getPDF(getApplicationContext(), true);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        mETRangeFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text, a lone "-" or a number beyond int range throws here and is ignored,
                // so the model keeps its previous value.
                try {
                    int value = Integer.parseInt(editable.toString().trim());
                    getViewModel().setRangeFrom(value);
                    getViewModel().markChanged();
                } catch (NumberFormatException e) {

                }
            }
        });

        mETRangeTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    int value = Integer.parseInt(editable.toString().trim());
                    getViewModel().setRangeTo(value);
                    getViewModel().markChanged();
                } catch (NumberFormatException e) {

                }
            }
        });
        
        createNavigationBar(R.layout.actionbar_build_pdf, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_update, getString(R.string.export_pdf));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The folder starts empty on each visit. mkdir creates only the last path level and its
        // result is not checked.
        File folder = new File(getViewModel().getFolderPath());
        if (!folder.exists())
            folder.mkdir();
        else
        {
            Globals.examManager().deleteFolder(folder.getAbsolutePath());
            folder.mkdir();
        }
        
        // Runs last, so the fields, listeners and folder are already set up when the view is
        // attached.
        setModelView(this);
    }

    /**
     * True only if the trimmed text parses as an int; "" and "3.5" give false.
     */
    private boolean rangeTextIsInteger(EditText editText) {
        try {
            Integer.parseInt(editText.getText().toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void initview(){
        mTitle = findViewById(R.id.tv_exam_title);
        mTVAllCount = findViewById(R.id.tv_all_count);
        mTVRangeCount = findViewById(R.id.tv_range_count);
        mBtnAll = findViewById(R.id.btn_all);
        mBtnRange = findViewById(R.id.btn_range);
        mExport = findViewById(R.id.btn_export_pdf);
        mLayoutSelectAll = findViewById(R.id.layout_select_all);
        mLayoutSelectRange = findViewById(R.id.layout_select_range);
        mLayoutRange = findViewById(R.id.layout_range);
        mETRangeFrom = findViewById(R.id.edit_range_from);
        mETRangeTo = findViewById(R.id.edit_range_to);
    }

    @Override
    public void showExam(MTOExam exam, int levelCount, int rangeFrom, int rangeTo) {
        // A null exam leaves every field as it was.
        if (exam == null)
            return;

        mTitle.setText(exam.title());
        mTVAllCount.setText(String.format(Locale.US, getString(R.string.n_levels_selected), levelCount));
        // The count is inclusive, so a range from 3 to 7 shows 5 levels.
        mTVRangeCount.setText(String.format(Locale.US, getString(R.string.n_levels_selected), rangeTo - rangeFrom + 1));
        // setText fires the TextWatchers above, which pass these values back to the model and call
        // markChanged().
        mETRangeFrom.setText(String.format(Locale.US, "%d", rangeFrom));
        mETRangeTo.setText(String.format(Locale.US, "%d", rangeTo));
    }

    @Override
    public void createPDF(String title, String path, String content) {
        File file = new File(path);
        final String basePath = getViewModel().getBasePath();
        // This activity is both the context and the callback, so the result arrives in
        // onPdfConverterSuccess or onPdfConverterFail.
        PdfConverter.getInstance().convert(this, title, basePath, file, this);
    }

    @Override
    public void onPdfConverterSuccess(File pdfFile) {
        sendPDF(pdfFile);
    }

    @Override
    public void onPdfConverterFail() {

    }

    public boolean sendPDF(File file) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The URI authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
        emailIntent.setType("application/pdf");
        startActivity(emailIntent);
        return false;
    }

    /**
     * Unlike sendPDF, this grants read access on the URI and starts only when some app can handle
     * text/html. Both methods return false.
     */
    public boolean sendHTML(File file) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
        sendIntent.setType("text/html");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (sendIntent.resolveActivity(getApplicationContext().getPackageManager()) != null)
            startActivity(sendIntent);
        return false;
    }
}
