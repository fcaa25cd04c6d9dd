/*
 * Shows the signed-in user's VIP page and drives the purchase of a VIP package. onCreate wires the
 * views and listeners, binds this activity to PayVIPUserViewModel, and then picks a default
 * payment method by region: Alipay with a method picker when Globals.isMTestMCN(), otherwise
 * Google Pay with the picker hidden. A purchase goes from the pay button to the view model, then
 * through Globals.payPresentHelper.pay, then back to the view model with the outcome, and finally
 * to PaySuccessActivity. When PaySuccessActivity returns RESULT_OK, this activity also finishes
 * with RESULT_OK. The selected package and payment method are held by the view model, and this
 * screen only mirrors them.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.VIPPackageAdapter;
import com.quasavo.mtestm.model.VIPPackage;
import com.quasavo.mtestm.util.AbstractPayPresentHelper;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.IPayVIPUserView;
import com.quasavo.mtestm.viewmodel.PayVIPUserViewModel;

import java.io.File;
import java.util.List;

/**
 * Main Activity for PayVIPUser MVVM
 *
 */
public class PayVIPUserActivity extends BaseActivity<IPayVIPUserView, PayVIPUserViewModel> implements IPayVIPUserView, VIPPackageAdapter.VIPPackageCallBack  {
    final static String TAG = "PayVIPUserActivity";

    /**
     * Request code for PaySuccessActivity; onActivityResult matches on it to close this screen
     * after a confirmed payment.
     */
    final static int REQUEST_PAY_SUCCESS = 1001;

    // views
    CircleImageView mIVThumbnail;
    TextView mTVUserName;
    TextView mTVVIPStatus;
    WebView mWebViewPrivilege;
    View mLayoutMemberAgreement;
    TextView mTVMemberAgreementNote;
    CheckBox mCBReadMemberAgreement;

    ListViewForScrollView mListView;
    VIPPackageAdapter mPackageAdapter;

    Button mButtonPay;

    // pay methods UIs
    View mLayoutPayMethods;    // pay methods container
    View mLayoutAlipay;
    View mLayoutWxPay;
    ImageView mIVAlipaySelected;
    ImageView mIVWxpaySelected;

    // life cycles
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_vipuser);
        mIVThumbnail = (CircleImageView)findViewById(R.id.iv_thumbnail);
        mTVUserName = (TextView)findViewById(R.id.tv_username);
        mTVVIPStatus = (TextView)findViewById(R.id.tv_vipstatus);
        mWebViewPrivilege = (WebView)findViewById(R.id.webview_vip_privelege);
        mLayoutMemberAgreement = findViewById(R.id.lauout_member_agreement);
        mTVMemberAgreementNote = (TextView)findViewById(R.id.label_member_aggrement_note);
        mCBReadMemberAgreement = (CheckBox)findViewById(R.id.cb_read_agreement);
        // The box starts checked. Outside CN the agreement row is hidden below, so this default is
        // what lets the pay button's agreement check pass there.
        mCBReadMemberAgreement.setChecked(true);

        if (!Globals.isMTestMCN()) {
            mLayoutMemberAgreement.setVisibility(View.GONE);
        }

        try{
            // Removes these names from the WebView's JavaScript interfaces before showPage loads
            // any page into it; any exception is swallowed so the screen still opens.
            mWebViewPrivilege.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebViewPrivilege.removeJavascriptInterface("accessibility");
            mWebViewPrivilege.removeJavascriptInterface("accessibilityTraversal");
        }catch ( Exception e ) {
            // do nothing
        }

        mButtonPay = (Button)findViewById(R.id.button_pay);
        mListView = (ListViewForScrollView) findViewById(R.id.list_view_vip_packages);

        // 支付宝
        // 微信支付
        mLayoutAlipay = findViewById(R.id.layout_alipay);
        mLayoutWxPay = findViewById(R.id.layout_wxpay);
        mIVAlipaySelected = (ImageView)findViewById(R.id.iv_alipay_selected);
        mIVWxpaySelected = (ImageView)findViewById(R.id.iv_wxpay_selected);

        mLayoutPayMethods = findViewById(R.id.layout_pay_methods);

        // 初始化导航条
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,  R.id.navigation_left_touch_area,  0, getString(R.string.title_pay_vip_user));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // button 'pay' onclick
        mButtonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment is blocked with an alert until the agreement box is checked; outside CN
                // the box starts checked inside a hidden row, so this check passes.
                if (!mCBReadMemberAgreement.isChecked()) {
                    alertMessage(getString(R.string.need_agree_member_agreement_pay));
                } else {
                    // 刷新应用开屏广告时间
                    MTestMApplication.getInstance().refreshLastSplashAdTime();

                    // Starts the purchase with whatever package and payment method the view model
                    // holds at this moment.
                    getViewModel().payRequestVIPUser();
                }
            }
        });


        mLayoutAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two check icons are kept exclusive by hand: the chosen one gets the selected
                // image, the other is cleared, and then the view model records the method.
                mIVAlipaySelected.setImageResource(R.mipmap.icn_pay_method_selected);
                mIVWxpaySelected.setImageBitmap(null);

                getViewModel().setAliPay();
            }
        });

        mLayoutWxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIVAlipaySelected.setImageBitmap(null);
                mIVWxpaySelected.setImageResource(R.mipmap.icn_pay_method_selected);

                getViewModel().setWxPay();
            }
        });

        if (Globals.isMTestMCN()) {
            // 同意“会员协议”说明, 将其中“《会员协议》”的颜色变变, 并链接到相关地址
            String strMemNote = getString(R.string.agree_member_agreement_note);
            String strMemAgreementTitle = getString(R.string.member_agreement_title);
            // Each occurrence of the agreement title is wrapped in an anchor whose href is the
            // literal member_agreement, which is the key TextViewURLSpan.onClick compares against.
            strMemNote = strMemNote.replaceAll(strMemAgreementTitle, "<a style=\"color:blue;text-decoration:none;\" href='member_agreement'>" + strMemAgreementTitle + "</a>");
            mTVMemberAgreementNote.setText(Html.fromHtml("" + strMemNote, Html.FROM_HTML_MODE_LEGACY));
            mTVMemberAgreementNote.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence text = mTVMemberAgreementNote.getText();
            int end = text.length();
            // The text is read back after setMovementMethod; the cast relies on the TextView
            // holding it as a Spannable so the URLSpan ranges can be read before they are cleared.
            Spannable spannable = (Spannable) mTVMemberAgreementNote.getText();
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            //先清除掉之前所有的超链接样式，否则无法设置的自定义前景色不会起作用
            ssb.clearSpans();
            // Each original link range gets a TextViewURLSpan carrying the same href, so the
            // ranges stay clickable but with custom colour and click handling; any non-URL spans
            // from fromHtml are not restored.
            for (URLSpan urlSpan : urlSpans) {
                TextViewURLSpan clickableSpan = new TextViewURLSpan(urlSpan.getURL());
                ssb.setSpan(clickableSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTVMemberAgreementNote.setText(ssb);
        }

        // bind model
        setModelView(this);

        // Defaults are set after binding. CN starts on Alipay with the picker visible; other
        // builds use Google Pay and hide the pay-method container, so the user cannot switch.
        if (Globals.isMTestMCN()) {
            getViewModel().setAliPay();
        } else {
            getViewModel().setGooglePay();
            mLayoutPayMethods.setVisibility(View.GONE);
        }
    }

    /**
     * Link span for the agreement note: it draws light blue without an underline, and on click
     * opens WebViewActivity with the view model's agreement URL and short title. An href other
     * than member_agreement does nothing.
     */
    private class TextViewURLSpan extends ClickableSpan {
        private String clickString;
        public TextViewURLSpan(String clickString) {
            this.clickString = clickString;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.light_blue));
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            // 点击了“《会员协议》”文字
            if (clickString.equals("member_agreement")) {
                Intent intent = new Intent();
                intent.setClass(PayVIPUserActivity.this, WebViewActivity.class);
                String memberAgreementURL = getViewModel().getMemberAgreementUrl();
                intent.putExtra("ARG_SOURCE", memberAgreementURL);
                intent.putExtra("ARG_TITLE", getString(R.string.member_agreement_title_short));
                startActivity(intent);
            }
        }
    }

    @Override
    public Class<PayVIPUserViewModel> getViewModelClass() {
        return PayVIPUserViewModel.class;
    }

    @Override
    public void showPage(String html, VIPPackage[] packages, boolean b, boolean paymentAvailable) {
        // A null thumbnail path falls back to the default avatar; otherwise the path is read as a
        // local file.
        String thumbnail = getViewModel().getUserThumbnail();
        if(thumbnail == null){
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
        }else{
            mIVThumbnail.setImageURI(Uri.fromFile(new File(thumbnail)));
        }
        mTVUserName.setText(getViewModel().getUserName());
        mTVVIPStatus.setText(String.valueOf(getViewModel().getVIPStatus()));

        // The privilege HTML is loaded with no base URL; a background colour of 0 is fully
        // transparent, so the layout behind it shows through.
        mWebViewPrivilege.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        mWebViewPrivilege.setBackgroundColor(0);

        // 初始化列表
        mPackageAdapter = new VIPPackageAdapter(this, this);
        mListView.setAdapter(mPackageAdapter);
        mPackageAdapter.setItems(packages);

        // The first package is preselected; for example, packages A, B, C select A's Id. A null or
        // empty array leaves the view model's earlier selection untouched.
        if (packages != null && packages.length > 0) {
            onSelectVIPPackageId(packages[0].Id());
        }

        // 点击“列表”项
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the array end are ignored, so a row with no package behind it
                // (for example, position 3 with two packages) selects nothing.
                if (packages != null && packages.length > 0) {
                    if (position < packages.length) {
                        VIPPackage vipPackage = packages[position];
                        String packageId = vipPackage.Id();
                        onSelectVIPPackageId(packageId);
                    }
                }
            }
        });
    }

    @Override
    public String getSelectedVIPackageId() {
        return getViewModel().getSelectedPackageId();
    }

    @Override
    public void onSelectVIPPackageId(String id) {
        // The view model stores the chosen Id, then the adapter is told to redraw so rows can show
        // the new choice; mPackageAdapter must already exist, and showPage creates it before any
        // selection.
        getViewModel().onSelectedPackageId(id);
        mPackageAdapter.notifyDataSetChanged();
    }

    @Override
    public void payRequestVIPUserSuccess(int payMethod, String payId, String couponId, String payInfo) {

        // With no payment helper set in Globals, nothing happens and no response reaches the view
        // model.
        if (Globals.payPresentHelper != null) {
            Globals.payPresentHelper.pay(this, payId, payMethod, couponId, payInfo, new AbstractPayPresentHelper.OnPayCompletedListener() {
                @Override
                public void onPaySuccess(String info) {
                    // Both outcomes report back with the same method and payId. Success passes the
                    // helper's info; failure passes an empty string and drops the message.
                    getViewModel().payResponseVIPUser(payMethod, payId, true, info);
                }

                @Override
                public void onPayFailed(String message, String info) {
                    getViewModel().payResponseVIPUser(payMethod, payId, false, "");
                }

                @Override
                public void onPayGetPrices(List<AbstractPayPresentHelper.ProductPrice> prices) {
                    // no action
                }
            });
        }

    }

    @Override
    public void payResponseVIPUserSuccess(int payMethod, String couponId, boolean notifyResult, int status) {

        // A false notifyResult ends here without any message to the user.
        if (!notifyResult) {
            return;
        }

        // Status 1 opens PaySuccessActivity, 0 shows the unknown-result tip, and any other value,
        // such as -1 or 2, shows the failed tip.
        if (status == 1) {
            // pay success => 支付成功
            Intent intent = new Intent();
            intent.setClass(this, PaySuccessActivity.class);
            startActivityForResult(intent, REQUEST_PAY_SUCCESS);
        }
        else {
            if (status == 0) {
                // unknown => 未知
                alertMessage(getString(R.string.tip_pay_result_unknown));
            } else {
                // failed => 失败
                alertMessage(getString(R.string.tip_pay_result_failed));
            }
        }
    }

    // pay delegate
    @Override
    public void payGetProductsPrice(List<String> productIds) {
        // Asks the payment helper for the prices of the given product ids and hands the list to
        // the view model; only onPayGetPrices acts, and nothing happens when no helper is set.
        if (Globals.payPresentHelper != null) {
            Globals.payPresentHelper.getProductsPrice(this, productIds, new AbstractPayPresentHelper.OnPayCompletedListener() {
                @Override
                public void onPaySuccess(String info) {
                    // no action
                }

                @Override
                public void onPayFailed(String message, String info) {
                    // no action
                }

                @Override
                public void onPayGetPrices(List<AbstractPayPresentHelper.ProductPrice> prices) {
                    getViewModel().payProductsPriceCompleted(prices);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PAY_SUCCESS:
                // Only an OK result from PaySuccessActivity closes this screen and passes
                // RESULT_OK to the caller; any other result leaves the user on this page.
                if (resultCode == RESULT_OK) {
                    // 设为成功返回
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                // nothing to do.
                break;
        }
    }
}
