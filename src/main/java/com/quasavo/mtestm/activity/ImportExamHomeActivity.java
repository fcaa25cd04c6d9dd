/*
 * Lists import options built from the view model's sections and starts the chosen route: a web
 * page, the Wi-Fi import screen or the system file picker. A picked document is checked by MIME
 * type, copied into the app cache under a cleaned-up name and handed to ImportMainActivity. The
 * sections are loaded once in onCreate, after setModelView.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ImportExamHomeAdapter;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.model.TableCellItem;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.IImportExamHomeView;
import com.quasavo.mtestm.viewmodel.ImportExamHomeViewModel;

import java.io.File;

public class ImportExamHomeActivity extends BaseActivity<IImportExamHomeView, ImportExamHomeViewModel> implements IImportExamHomeView {
    final String	TAG = getClass().getSimpleName();
    ListView		mMainView;
    private ImportExamHomeAdapter mAdapter;

    static final int REQUEST_CHOOSE_FILE = 1005;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_exam_home);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.import_exam));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ImportExamHomeAdapter(this);
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 减去头部视图
                final int index = position - 1;
                // The header added in onCreate sits at position 0. Position 3 maps to adapter
                // index 2, and a header tap gives -1 and is ignored.
                if(index < 0){
                    return;
                }
                int viewType = mAdapter.getItemViewType(index);
                if(viewType == 1){
                    // 标题行不响应点击
                    return;
                } else {
                    TableCellItem item = (TableCellItem)mAdapter.getItem(index);
                    // A cell without an item is ignored.
                    if(item == null){
                        return;
                    }
                    String url = item.url();
                    // Web links open in HowToWebViewActivity. "motibang" links are matched by the
                    // command text they contain, and any other URL does nothing.
                    if(url.startsWith("http")) {
                        Intent intent = new Intent();
                        intent.setClass(ImportExamHomeActivity.this, HowToWebViewActivity.class);
                        intent.putExtra(HowToWebViewActivity.ARG_SOURCE, item.url());
                        intent.putExtra(HowToWebViewActivity.ARG_TITLE, item.title());
                        startActivity(intent);
                    } else if(url.startsWith("motibang") && url.contains("import_via_wifi")) {
                        Intent intent = new Intent();
                        intent.setClass(ImportExamHomeActivity.this, ImportWiFiActivity.class);
                        startActivity(intent);
                    } else if(url.startsWith("motibang") && url.contains("import_from_sd")){
                        Globals.isMTestMCN();
                        Intent intent_file = new Intent(Intent.ACTION_GET_CONTENT);
                        intent_file.addCategory(Intent.CATEGORY_OPENABLE);
                        // The picker only narrows choices to application types; the exact type
                        // check happens in onActivityResult.
                        intent_file.setType("application/*");
                        intent_file.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(intent_file, REQUEST_CHOOSE_FILE);
                    }
                }
            }
        });
        //添加头部摘要
        View headerView = getLayoutInflater().inflate(R.layout.header_import_exam_home, null);
        mMainView.addHeaderView(headerView);
        View footerView = getLayoutInflater().inflate(R.layout.footer_60dp, null);
        mMainView.addFooterView(footerView);
        setModelView(this);
        // The list is filled once here; nothing else in this class changes its items.
        mAdapter.setItems(getViewModel().getSections());
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public Class<ImportExamHomeViewModel> getViewModelClass() {
        return ImportExamHomeViewModel.class;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == RESULT_OK) {
            // A cancelled or empty pick returns silently, with no message.
            if(data == null){
                return;
            }
            Uri uri = data.getData();
            if(uri == null){
                return;
            }
            String type = null;
            try {
                // A failing type lookup is treated like an unknown type, leading to the "select an
                // Excel file" alert.
                type = getContentResolver().getType(uri);
            } catch (Exception e){
                e.printStackTrace();
            }
            if(type == null) {
                alertMessage(getString(R.string.select_excel_file_for_import));
                return;
            }
            String suffix = null;
            // Maps the reported MIME type back to an extension. A type equal to the mapping for
            // "xlsx" gives suffix "xlsx"; anything else, such as a PDF, shows the alert and stops.
            if (type.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))) {
                suffix = "xls";
            } else if (type.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"))) {
                suffix = "xlsx";
            } else if (type.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"))) {
                suffix = "zip";
            } else {
                alertMessage(getString(R.string.select_excel_file_for_import));
                return;
            }
            File cacheDir = new File(Globals.getCacheRootPath());
            String filename = FileUtil.getFileNameFromUri(this, uri);
            if(filename != null){
                // Keeps only the last path part, so "a/b/c.xls" becomes "c.xls" and the copy stays
                // inside the cache root.
                filename = new File(filename).getName();
            }
            if(filename == null || filename.isEmpty() || filename.equals(".") || filename.equals("..")){
                // A missing, empty, "." or ".." name falls back to a fixed name with the detected
                // suffix, such as "Untitled.zip".
                filename = "Untitled." + suffix;
            }
            File destFile = new File(cacheDir, filename);
            // Replaces a cached file of the same name.
            if(destFile.exists()){
                destFile.delete();
            }
            // A failed copy is reported as a missing permission to read the file; nothing is
            // imported in that case.
            if(FileUtil.copyFileUriToLocal(this, uri, destFile.getAbsolutePath())){
                SDFile importedFile = new SDFile(destFile);
                Intent intent = new Intent();
                intent.setClass(this, ImportMainActivity.class);
                intent.putExtra("ARG_IMPORTED_FILE", importedFile);
                startActivity(intent);
            } else {
                alertMessage(getString(R.string.no_permission_to_access_file));
            }
        }
    }
}
