/*
 * Shows one web page in a WebView under a back-title navigation bar, taking the page address and
 * the bar title from the intent extras ARG_SOURCE and ARG_TITLE. It uses the plain base view model
 * because it has no callbacks of its own.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

public class WebViewActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    public static final String ARG_SOURCE = "ARG_SOURCE";
    public static final String ARG_TITLE = "ARG_TITLE";
    static final String TAG = "WebViewActivity";

    /**
     * onResume and onPause only delegate to the base class.
     */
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

        // Callers must start this activity with extras; if none were put, getExtras returns null
        // and the next line fails.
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

        // Looks up the same view that is already held in mWebView.
        WebView toLoadWeb = (WebView)findViewById(R.id.webView);

        // JavaScript is turned on for every page loaded here.
        toLoadWeb.getSettings().setJavaScriptEnabled(true);

        // remove these Java objects to prevent from security exceptions
        try {
            toLoadWeb.removeJavascriptInterface("searchBoxJavaBridge_");
            toLoadWeb.removeJavascriptInterface("accessibility");
            toLoadWeb.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {

        }

        toLoadWeb.loadUrl(url);

        setModelView(this);
    }
}
