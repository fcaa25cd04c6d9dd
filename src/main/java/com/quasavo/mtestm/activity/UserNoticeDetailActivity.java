/*
 * Displays one user notice, with its title, its creation time and a body shown in one of three
 * ways. The view model calls showUserNotice. A non-empty body URL is loaded in the WebView with
 * JavaScript on. A body that StringUtil treats as HTML is wrapped in styled markup if needed and
 * rendered in the WebView. Any other body is shown as plain text with clickable web links and
 * custom-scheme links. Links clicked inside the WebView are not followed in place; they are handed
 * to an external ACTION_VIEW intent.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserNotice;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IUserNoticeDetailView;
import com.quasavo.mtestm.viewmodel.UserNoticeDetailViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class UserNoticeDetailActivity  extends BaseActivity<IUserNoticeDetailView, UserNoticeDetailViewModel> implements IUserNoticeDetailView {

    TextView mTVTitle;
    TextView mTVCreated;
    WebView mWebViewBody;
    View mLayoutBodyText;
    TextView mTVBodyText;

    @Override
    public Class<UserNoticeDetailViewModel> getViewModelClass() {
        return UserNoticeDetailViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usernotice_detail);
        ButterKnife.bind(this);
        mTVTitle = findViewById(R.id.tv_notice_title);
        mTVCreated = findViewById(R.id.tv_notice_created);
        mWebViewBody = findViewById(R.id.layout_body_web);
        mLayoutBodyText = findViewById(R.id.layout_body_text);
        mTVBodyText = findViewById(R.id.tv_notice_body);

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.message_detail));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setModelView(this);

        try {
            // The named JavaScript interfaces are removed from the WebView, and any exception from
            // this is ignored so that setup goes on.
            mWebViewBody.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebViewBody.removeJavascriptInterface("accessibility");
            mWebViewBody.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {}

        mWebViewBody.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // 页面加载结束的时候
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL returns false, which leaves the load to the WebView itself.
                if (url == null) {
                    return false;
                }

                // Each non-null URL is opened through an external ACTION_VIEW intent. A failure,
                // such as no app being able to handle it, is swallowed silently.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {}

                // Returning true stops the WebView from navigating away from the notice.
                return true;
            }
        });
    }

    @Override
    public void showUserNotice(MTOUserNotice userNotice) {
        mTVTitle.setText(userNotice.title());

        Date date = new Date();
        // The time is formatted with the device's default locale, for example "2020-01-05 09:30";
        // the Date made just above is not used.
        String createdText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(userNotice.created());
        mTVCreated.setText(createdText);

        String bodyURL = userNotice.bodyUrl();
        String body = userNotice.body();

        if ((bodyURL != null) && bodyURL.length()> 0) {
            WebSettings webSettings = mWebViewBody.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebViewBody.setVisibility(View.VISIBLE);
            mLayoutBodyText.setVisibility(View.GONE);
            mWebViewBody.loadUrl(bodyURL);

        } else if (StringUtil.isHTMLString(body)){
            // Only a fragment without a "<body>" tag is wrapped. A full document keeps its own
            // styling.
            if (body.indexOf("<body>")<0) {
                // The color is the theme text color with the alpha masked off, then printed as six
                // hex digits; for example, 0xFF336699 masked with 0xFFFFFF gives "336699". The
                // font size is fixed at 17px.
                String htmlStyle = String.format(Locale.US, "<html style=\"color: #%s; font-size: %dpx; line-height:1.4;\" > <body> %s </body></html>",
                        String.format(Locale.US, "%06x", getAttrColor(R.attr.mt_text_dark) & 0xFFFFFF),
                        17,
                        body);
                body = htmlStyle;
            }
            // A transparent background lets the activity background show behind the rendered HTML.
            mWebViewBody.setBackgroundColor(Color.TRANSPARENT);
            mWebViewBody.setVisibility(View.VISIBLE);
            mLayoutBodyText.setVisibility(View.GONE);
            // With a null base URL, relative links in the body have no base to resolve against.
            mWebViewBody.loadDataWithBaseURL(null,body, "text/html", "UTF-8",null);

        } else {
            mWebViewBody.setVisibility(View.GONE);
            mLayoutBodyText.setVisibility(View.VISIBLE);
            LogUtil.d("TAG","body="+body);
            mTVBodyText.setText(body);
            Linkify.addLinks(mTVBodyText, Linkify.WEB_URLS);
            // Matches links in the custom scheme made of letters, digits and ?=&_/.- characters,
            // and makes them clickable beside the ordinary web URLs.
            Pattern pattern = Pattern.compile("motibang://[a-zA-Z0-9?=&_/.-]+");
            Linkify.addLinks(mTVBodyText, pattern, "motibang");
            // Without LinkMovementMethod the linkified spans would show but would not respond to
            // taps.
            mTVBodyText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
