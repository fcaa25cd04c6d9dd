/*
 * Opens any address in a WebView set up for general pages: wide viewport with overview mode, pinch
 * zoom without on-screen controls, cache-first loading, DOM storage and JavaScript. A custom
 * WebViewClient decides each navigation: addresses that do not start with http: or https: go to
 * another app through an ACTION_VIEW intent, while web addresses load in the same WebView with a
 * Referer header. SSL certificate errors are put to the user in a dialog that either continues or
 * cancels the load. The address and bar title come from the intent extras ARG_SOURCE and
 * ARG_TITLE.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

import java.util.HashMap;
import java.util.Map;

public class WebViewForAnyURLActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    public static final String ARG_SOURCE = "ARG_SOURCE";
    public static final String ARG_TITLE = "ARG_TITLE";
    static final String TAG = "WebViewForAnyURL";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_howto_webview);

        ButterKnife.bind(this);
        mWebView=(WebView)findViewById(R.id.webView);

        // Callers must supply extras; without them the bundle is null and reading the address
        // fails.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString(ARG_SOURCE);
        String title = bundle.getString(ARG_TITLE);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView toLoadWeb = (WebView)findViewById(R.id.webView);

        // Webview的设置
        WebSettings webSetting = toLoadWeb.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when nothing is cached.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setAllowFileAccess(true); // 允许访问文件
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSetting.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSetting.setDefaultTextEncodingName("utf-8");//设置编码格式

        webSetting.setDomStorageEnabled(true);

        // remove these Java objects to prevent from security exceptions
        try {
            toLoadWeb.removeJavascriptInterface("searchBoxJavaBridge_");
            toLoadWeb.removeJavascriptInterface("accessibility");
            toLoadWeb.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
        }
        toLoadWeb.loadUrl(url);

        // non-http links are handed to other apps, http(s) links load here with a Referer header
        toLoadWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false for a null address leaves the WebView to handle the navigation
                // itself.
                if(null == url) return false;
                try{
                    if (!url.startsWith("http:") && !url.startsWith("https:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // With CATEGORY_BROWSABLE, only activities that declare themselves
                        // browsable can take the link.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Component and selector are cleared so the intent is resolved only by its
                        // action, category and data.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // If no app can handle the link, startActivity throws, the catch below
                        // swallows it and the link is simply dropped.
                        startActivity(intent);
                    }
                    else
                    {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        // The Referer is the page shown before this navigation, read before the
                        // new load begins.
                        extraHeaders.put("Referer", view.getUrl());
                        // mWebView is the same view as the one passed in, so the page loads in
                        // place.
                        mWebView.loadUrl(url, extraHeaders);
                    }
                }
                catch(Exception e){}
                // Returning true means the WebView never loads an address on its own; every
                // non-null address goes through the branches above.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String msg = getString(R.string.ssl_certificate_error);
                // The handler stays pending until the user picks a button: continue calls proceed
                // and loads despite the error, cancel stops the load.
                alertMessage("", msg, getString(R.string.title_continue), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });

            }

        });

        setModelView(this);
    }

    //判断是否安装某app
    private boolean appInstalledOrNot(String uri){
        // The argument is used as a package name; getPackageInfo throws NameNotFoundException when
        // no such package is installed, which becomes false.
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try{
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed=true;
        }
        catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            app_installed=false;
        }
        return app_installed;
    }

}
