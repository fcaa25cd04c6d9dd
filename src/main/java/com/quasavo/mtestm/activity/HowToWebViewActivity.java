/*
 * Shows a web page named in the intent extras and intercepts some link taps. The page loads in a
 * WebView with JavaScript on. Reaching progress 100 closes the indicator, and a load error swaps
 * in an error layout with a reload button. Links starting with "motibang" are handled as in-app
 * commands. http links to .xls, .xlsx or .zip files are downloaded into the cache; afterwards a
 * dialog offers to preview the file through a FileProvider URI or import it through
 * ImportMainActivity. mLoadError is shared by the error callback, the page-finished callback and
 * the reload button.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class HowToWebViewActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    public static final String ARG_SOURCE = "ARG_SOURCE";
    public static final String ARG_TITLE = "ARG_TITLE";
    String mSource;
    /**
     * Set by onReceivedError and cleared by the reload button. It keeps the error layout showing
     * when onPageFinished follows a failed load.
     */
    boolean mLoadError;
    WebView	mWebView;
    View	mErrorLayout;
    View    mRelaodButton;

    static final String	TAG = "HowToWebViewActivity";

    /**
     * Starts this screen from any context with the title and page URL packed into the extras that
     * onCreate reads.
     */
    public static void gotoActivity(Context context, String title, String source) {
        Intent intent = new Intent(context, HowToWebViewActivity.class);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_SOURCE, source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howto_webview);
        ButterKnife.bind(this);
        mWebView = (WebView) findViewById(R.id.webView);
        mErrorLayout = findViewById(R.id.error_layout);
        mRelaodButton = findViewById(R.id.reload_button);
        mLoadError = false;

        Bundle bundle = getIntent().getExtras();
        mSource = bundle.getString(ARG_SOURCE);
        String title = bundle.getString(ARG_TITLE);

        createNavigationBar(R.layout.actionbar_importmain, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        // Removes the JavaScript bridge objects registered under these three names, if any.
        // Exceptions are ignored so that page setup carries on.
        webSettings.setJavaScriptEnabled(true);
        try {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
        }
        mWebView.loadUrl(mSource);
        // The indicator stays up until onProgressChanged reports 100.
        startIndicatorWithMessage();
        setModelView(this);

        mRelaodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before reloading so that onPageFinished can bring the WebView back after
                // onReceivedError has hidden it.
                mLoadError = false;
                mWebView.loadUrl(mSource);
                mErrorLayout.setVisibility(View.GONE);
                startIndicatorWithMessage();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LogUtil.d(TAG, "onProgressChanged " + newProgress);
                // Only exactly 100 closes the indicator; intermediate progress values are just
                // logged.
                if(100 == newProgress)
                    cancelIndicator();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the WebView itself, not only the page, so the error layout takes its place
                // until a later load finishes without an error.
                view.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mLoadError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(!mLoadError) {
                    mErrorLayout.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try{
                    if(url.startsWith("motibang")){
                        if(url.contains("share_exam")){
                            Uri uri = Uri.parse(url);
                            if(uri != null){
                                String server_id = uri.getQueryParameter("server_id");
                                if(server_id != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(HowToWebViewActivity.this, ServerExamDetailActivity.class);
                                    intent.putExtra("ARG_SERVER_ID", server_id);
                                    startActivity(intent);
                                    return true;
                                }
                            }
                        }
                        if(url.contains("pay_vip_user")){
                            Uri uri = Uri.parse(url);
                            if(uri != null){
                                Intent intent = new Intent();
                                intent.setClass(HowToWebViewActivity.this, PayVIPUserActivity.class);
                                startActivity(intent);
                                return true;
                            }
                        }
                        // 无法识别的指令，提示升级应用
                        alertUpgradeAppMessage();
                        return true;
                    } else if(url.startsWith("http")){
                        // Only file names ending in .xls, .xlsx or .zip are downloaded and
                        // consumed here. Any other http URL returns false, and the WebView loads
                        // it as usual.
                        URL _url = new URL(url);
                        String filename = FileUtil.getFileNameFromUrl(_url);
                        if(filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".zip")) {
                            downloadFile(_url, filename);
                            return true;
                        }
                    }
                }catch (Exception e){
                    // Any exception, such as a malformed URL, leaves the link to the WebView by
                    // returning false.
                    e.printStackTrace();
                }
                return false;
            }
        });
    }
    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the download indicator that onPostExecute closes through hideProgress.
     */
    public void showLoading(){
        startIndicatorWithMessage(getString(R.string.downloading));
    }
    public void hideProgress(){
        stopIndicator();
    }

    /**
     * Copies the file into the cache "web" folder off the main thread, then offers preview or
     * import if the screen is not destroyed by then. On any failure the indicator closes and
     * nothing else is shown.
     */
    void downloadFile(final URL url, final String destFileName){
        showLoading();
        new AsyncTask<Void, Void, Void>(){
            File destFile;
            // Stays -1 unless the copy runs to the end without an exception. onPostExecute shows
            // the file dialog only for 0.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                try {
                    InputStream bufferedInputStream = new BufferedInputStream(url.openStream(), 8192);
                    // Files always go into a "web" folder under the app cache directory, which is
                    // created on first use.
                    String dirPath = MTestMApplication.sContext.getCacheDir().getAbsolutePath()+"/web/";
                    File dir = new File(dirPath);
                    if(!dir.exists()){
                        FileUtil.createDir(dir);
                    }
                    destFile = new File(dir, destFileName);
                    // Rejects names whose canonical path leaves the web folder. A name such as
                    // "../x.zip" throws here and leaves ret at -1, so no dialog is shown.
                    if(!destFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)){
                        throw new IOException("Invalid file name: " + destFileName);
                    }
                    // An earlier download with the same name is removed, so the new bytes replace
                    // it.
                    if(destFile.exists()){
                        destFile.delete();
                    }
                    OutputStream out = new FileOutputStream(destFile);
                    int bytesRead;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                    out.close();
                    bufferedInputStream.close();
                    ret = 0;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                hideProgress();
                // The screen may have been closed during the download, and the dialog needs a live
                // activity window, so it is skipped in that case.
                if(ret == 0 && !isDestroyed()){
                    showFileAction(destFileName, destFile.getAbsolutePath());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showFileAction(final String fileName, final String filePath){
        DialogInterface.OnClickListener listener_cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener listener_preview = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                previewFile(HowToWebViewActivity.this, fileName, filePath);
            }
        };
        DialogInterface.OnClickListener listener_import = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The import screen receives the downloaded file's cache path wrapped in an
                // SDFile.
                SDFile importedFile = new SDFile(filePath);
                Intent intent = new Intent();
                intent.setClass(HowToWebViewActivity.this, ImportMainActivity.class);
                intent.putExtra("ARG_IMPORTED_FILE", importedFile);
                startActivity(intent);
            }
        };
        // The dialog uses the theme resolved from R.attr.DialogTheme rather than the activity's
        // own theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme));
        AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper).create();
        alertDialog.setMessage(fileName);
        // Positive previews the file, negative imports it and neutral only dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.preview), listener_preview);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.import_exam), listener_import);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), listener_cancel);
        alertDialog.show();
    }

    private void previewFile(Context context, String fileName, String filePath){
        String mineType;
        // Only these five extensions get a MIME type. Any other name returns silently and nothing
        // is shown.
        if(fileName.toLowerCase().endsWith(".xls")){
            mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
        } else if(fileName.toLowerCase().endsWith(".xlsx")){
            mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
        } else if(fileName.toLowerCase().endsWith(".doc")){
            mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
        } else if(fileName.toLowerCase().endsWith(".docx")){
            mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
        } else if(fileName.toLowerCase().endsWith(".zip")){
            mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        } else {
            return;
        }
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider authority is the package name plus ".provider"; it must match the
        // provider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getApplicationContext().getPackageName() + ".provider", file);
        intent.setDataAndType(uri, mineType);
        // Lets the receiving app read the content URI without needing access to the cache
        // directory itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null result means no installed app handles this MIME type, so a message is shown
        // instead. The cast holds because this activity passes itself as the context.
        if (intent.resolveActivity(context.getApplicationContext().getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            String message = context.getString(R.string.not_found_app_to_open_file);
            ((BaseActivity)context).alertMessage(message);
        }
    }
}
