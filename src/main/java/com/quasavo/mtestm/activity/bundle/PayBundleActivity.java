/*
 * Drives a bundle purchase screen: it shows the user's avatar, name and VIP status beside the
 * bundle's summary, and lets the user pick one of two payment-method rows. The pay button asks
 * PayBundleViewModel for an order. The view model replies through payRequestBundleSuccess, which
 * passes the order to Globals.payPresentHelper. That helper's success or failure goes back to the
 * view model via payResponseBundle. The view model's final verdict arrives in
 * payResponseBundleSuccess, and only a verdict of 1 ends the screen with RESULT_OK.
 */
package com.quasavo.mtestm.activity.bundle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.util.AbstractPayPresentHelper;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.bundle.IPayBundleView;
import com.quasavo.mtestm.viewmodel.bundle.PayBundleViewModel;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

public class PayBundleActivity extends BaseActivity<IPayBundleView, PayBundleViewModel> implements IPayBundleView {
  static final String TAG = "PayBundleActivity";
  static final int REQUEST_PAY_SUCCESS = 1001;
  CircleImageView mIVThumbnail;
  TextView mTVUserName, mTVVIPStatus;
  Button mButtonPay;
  View mLayoutAlipay, mLayoutWxPay;
  ImageView mIVAlipaySelected, mIVWxpaySelected;
  ImageView mIVBundleLogo;
  TextView mTVBundleTitle, mTVBundleDesc;
  TextView mTVBundleAuthor;
  ImageView mIVBundlePrivate;
  Button mBtnBundlePrice;
  TextView mTVBundleCreated;
  TextView mTVBundleIsVIPFree;

  TextView mTVBundleFavoritedCount, mTVBundleDownloadedCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pay_bundle);

    mIVThumbnail = (CircleImageView)findViewById(R.id.iv_thumbnail);
    mTVUserName = (TextView) findViewById(R.id.tv_username);
    mTVVIPStatus = (TextView) findViewById(R.id.tv_vipstatus);
    mButtonPay = (Button) findViewById(R.id.button_pay);
    mLayoutAlipay = findViewById(R.id.layout_alipay);
    mLayoutWxPay = findViewById(R.id.layout_wxpay);
    mIVAlipaySelected = (ImageView) findViewById(R.id.iv_alipay_selected);
    mIVWxpaySelected = (ImageView) findViewById(R.id.iv_wxpay_selected);

    mIVBundleLogo = (ImageView) findViewById(R.id.iv_bundle_logo);
    mTVBundleTitle = (TextView) findViewById(R.id.tv_bundle_title);
    mTVBundleDesc = (TextView) findViewById(R.id.tv_bundle_desc);
    mTVBundleAuthor = (TextView) findViewById(R.id.tv_bundle_author);
    mIVBundlePrivate = (ImageView) findViewById(R.id.image_bundle_private);
    mBtnBundlePrice = (Button) findViewById(R.id.button_bundle_price);
    mTVBundleCreated = (TextView) findViewById(R.id.tv_bundle_created);
    mTVBundleIsVIPFree = (TextView) findViewById(R.id.tv_bundle_vip_free);
    mTVBundleFavoritedCount = (TextView) findViewById(R.id.tv_bundle_favorite_count);
    mTVBundleDownloadedCount = (TextView) findViewById(R.id.tv_bundle_download_count);

    createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.title_pay_bundle));
    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PayBundleActivity.this.finish();
      }
    });

    mButtonPay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Before requesting the order, the application's refreshLastSplashAdTime is called on each
        // press.
        MTestMApplication.getInstance().refreshLastSplashAdTime();
        getViewModel().payRequestBundle();
      }
    });

    mLayoutAlipay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tapped row gets the selected icon and the other row's image is cleared, so the check
        // mark matches the method given to the view model.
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

    // setModelView comes before the view model's setAliPay, which sets the initial method once the
    // view is linked.
    setModelView(this);

    getViewModel().setAliPay();
  }

  @Override
  public Class<PayBundleViewModel> getViewModelClass() {
    return PayBundleViewModel.class;
  }

  @Override
  public void showPage(boolean show, boolean animated) {
    // user avatar
    String thumbnail = getViewModel().getUserThumbnail();
    if (thumbnail == null) {
      mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
    } else {
      mIVThumbnail.setImageURI(Uri.fromFile(new File(thumbnail)));
    }
    mTVUserName.setText(getViewModel().getUserName());
    // The VIP status value is shown as its String.valueOf text.
    mTVVIPStatus.setText(String.valueOf(getViewModel().getVIPStatus()));

    MTOBundle b = getViewModel().getBundle();

    // bundle logo
    if (!TextUtils.isEmpty(b.logoUrl())) {
      ImageLoader.getInstance().displayImage(b.logoUrl(), mIVBundleLogo);
    }
    mTVBundleTitle.setText(b.title());
    mTVBundleDesc.setText(b.desc());
    mTVBundleAuthor.setText(b.author());
    if (b.isPrivate()) {
      mIVBundlePrivate.setVisibility(View.VISIBLE);
    } else {
      mIVBundlePrivate.setVisibility(View.GONE);
    }

    // The price title is set first and then replaced by the purchased text when the bundle is
    // already bought.
    mBtnBundlePrice.setText(b.priceTitle());
    if (b.purchased()) {
      mBtnBundlePrice.setText(getString(R.string.purchased));
    }

    // getDateInstance uses the default locale's date style, so the created date's look depends on
    // the device locale.
    DateFormat formatter = DateFormat.getDateInstance();
    mTVBundleCreated.setText(formatter.format(b.created()));
    // The VIP-free label appears only for a priced bundle: a priceTierId of 0 hides it even when
    // isVipFree() is true.
    if (b.priceTierId() > 0 && b.isVipFree()) {
      mTVBundleIsVIPFree.setVisibility(View.VISIBLE);
    } else {
      mTVBundleIsVIPFree.setVisibility(View.GONE);
    }

    // Both counts pass through MTODataConverter.localizedCount rather than plain number text.
    mTVBundleDownloadedCount.setText(MTODataConverter.localizedCount(b.downloaded()));
    mTVBundleFavoritedCount.setText(MTODataConverter.localizedCount(b.favorited()));
  }

  @Override
  public void payRequestBundleSuccess(int payMethod, final String payId, String payInfo, String orderParam) {
    // With no payPresentHelper set, nothing happens: no payment starts and payResponseBundle is
    // never called.
    if (Globals.payPresentHelper != null) {
      LogUtil.d(TAG, "orderParam=" + orderParam);
      // The listener sends the same payMethod and payId back to the view model, with true for a
      // reported success and false for a failure. The price callback is left empty.
      Globals.payPresentHelper.pay(this, payId, payMethod, payInfo, orderParam, new AbstractPayPresentHelper.OnPayCompletedListener() {
        @Override
        public void onPaySuccess(String msg) {
          LogUtil.d(TAG, "调用后台接口，确认交易是否成功");
          getViewModel().payResponseBundle(payMethod, payId, true);
        }

        @Override
        public void onPayFailed(String msg, String errorMsg) {
          getViewModel().payResponseBundle(payMethod, payId, false);
        }

        @Override
        public void onPayGetPrices(List<AbstractPayPresentHelper.ProductPrice> prices) {

        }
      });
    }
  }

  @Override
  public void payResponseBundleSuccess(int payMethod, String payId, boolean waitServerResponse, int paySuccess) {
    // When the view model does not wait for the server verdict, this callback returns without any
    // message.
    if (!waitServerResponse) {
      return;
    }
    // A verdict of 1 shows a thanks dialog with the bundle title, and dismissing it sets RESULT_OK
    // and closes the screen. A verdict of 0 shows the unknown-result tip. Any other value, such as
    // -1, shows the failure tip, and the screen stays open in both of those cases.
    if (paySuccess == 1) {
      alertMessage(String.format(getString(R.string.thanks_for_purchase_bundle), getViewModel().getBundle().title()), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          PayBundleActivity.this.setResult(Activity.RESULT_OK);
          PayBundleActivity.this.finish();
        }
      });
    } else {
      if (paySuccess == 0) {
        alertMessage(getString(R.string.tip_pay_result_unknown));
      } else {
        alertMessage(getString(R.string.tip_pay_result_failed));
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

}
