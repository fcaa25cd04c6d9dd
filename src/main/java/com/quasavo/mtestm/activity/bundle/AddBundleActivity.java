/*
 * Builds the screen that creates or updates a bundle of exams, keeping the form in step with the
 * MTOBundle held by AddBundleViewModel. Title and description go into the view model only when
 * save is tapped, while the checkbox, category, price tier, exam list and logo update it as soon
 * as they change. Category, price tier and exam selection are handed to other activities through
 * startActivityForResult, and onActivityResult writes their returned extras into the view model
 * and the visible labels. A logo comes from the gallery or the camera, passes through a square
 * UCrop crop, is scaled and then goes to the view model's changeLogo. The view model reaches this
 * screen through the IAddBundleView methods showBundle, successMessage and changeLogoCompleted,
 * once setModelView has linked them in onCreate.
 */
package com.quasavo.mtestm.activity.bundle;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseExamCategoryActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.adapter.BundleExamEditAdapter;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.util.ImageUtil;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.bundle.IAddBundleView;
import com.quasavo.mtestm.viewmodel.bundle.AddBundleViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * It also implements the adapter callback interface, so the remove and move actions on exam rows
 * come back to onRemoveExamFromBundle and onMoveBundleExam.
 */
public class AddBundleActivity
    extends BaseActivity<IAddBundleView, AddBundleViewModel>
    implements IAddBundleView, BundleExamEditAdapter.BundleExamEditAdapterCallBack {

    final static String TAG = "AddBundleActivity";

    /**
     * These request codes are told apart in onActivityResult together with UCrop.REQUEST_CROP in
     * the same if-else chain, so each one must stay distinct from the others and from that value.
     */
    final static int REQUEST_CHOOSE_BUNDLE_CATEGORY = 1001;
    final static int REQUEST_TAKE_PHOTO = 1002;
    final static int REQUEST_CHOOSE_PHOTO = 1003;
    final static int REQUEST_SELECT_EXAM_FOR_BUNDLE = 1004;
    final static int REQUEST_SELECT_PRICE_TIER = 1005;

    @BindView(R.id.scrollview)
    ScrollView mScrollView;

    @BindView(R.id.edit_title)
    ClearEditText mEditTitle;

    @BindView(R.id.layout_logo)
    View mLayoutLogo;

    @BindView(R.id.edit_desc)
    EditText mEditDesc;

    @BindView(R.id.tv_category_title)
    TextView mTVCategoryTitle;

    @BindView(R.id.layout_category)
    View mLayoutCategory;

    @BindView(R.id.tv_price_title)
    TextView mTVPriceTitle;

    @BindView(R.id.layout_price)
    View mLayoutPrice;

    @BindView(R.id.cb_free_for_vip)
    CheckBox mCBFreeForVip;

    @BindView(R.id.iv_bundle_logo)
    ImageView mIVLogo;

    @BindView(R.id.iv_add_exam)
    ImageView mIVAddExam;

    @BindView(R.id.list_view_exams)
    ListViewForScrollView mListViewExams;

    /**
     * Created in onCreate. It is refilled by setItems with a fresh list built from the bundle each
     * time the exams change.
     */
    BundleExamEditAdapter mAdapter;

    @BindView(R.id.layout_category_and_price)
    View mLayoutCategoryAndPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_bundle);

        ButterKnife.bind(this);

        this.mScrollView = (ScrollView)findViewById(R.id.scrollview);
        this.mEditTitle = (ClearEditText)findViewById(R.id.edit_title);
        this.mLayoutLogo = findViewById(R.id.layout_logo);
        this.mEditDesc = (EditText)findViewById(R.id.edit_desc);
        this.mTVCategoryTitle = (TextView)findViewById(R.id.tv_category_title);
        this.mLayoutCategory = findViewById(R.id.layout_category);
        this.mTVPriceTitle = (TextView)findViewById(R.id.tv_price_title);
        this.mLayoutPrice = findViewById(R.id.layout_price);
        this.mCBFreeForVip = (CheckBox)findViewById(R.id.cb_free_for_vip);
        this.mIVLogo = (ImageView)findViewById(R.id.iv_bundle_logo);
        this.mIVAddExam = (ImageView)findViewById(R.id.iv_add_exam);
        this.mListViewExams = (ListViewForScrollView)findViewById(R.id.list_view_exams);

        // The category and price row stays visible only when isMTestMCN() is true and there is no
        // current company id. For example, with the flag true and a company id of "abc" the row is
        // hidden, and with the flag false it is hidden whatever the id.
        this.mLayoutCategoryAndPrice = findViewById(R.id.layout_category_and_price);
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                this.mLayoutCategoryAndPrice.setVisibility(View.GONE);
            }
        }
        else {
            this.mLayoutCategoryAndPrice.setVisibility(View.GONE);
        }

        this.mLayoutCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AddBundleActivity.this, ChooseExamCategoryActivity.class);
                    intent.putExtra("ARG_COUNTRY_CODE", "");
                    // The current category id is passed so the picker knows the existing choice.
                    // Its answer comes back in the REQUEST_CHOOSE_BUNDLE_CATEGORY branch of
                    // onActivityResult.
                    intent.putExtra("ARG_CATEGORY_ID", getViewModel().getBundle().categoryId());
                    startActivityForResult(intent, REQUEST_CHOOSE_BUNDLE_CATEGORY);
                }
            });
        this.mLayoutPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AddBundleActivity.this, SelectPriceTierActivity.class);
                    intent.putExtra("ARG_COUNTRY_CODE", "");
                    // Same pattern as the category picker. The chosen tier comes back in the
                    // REQUEST_SELECT_PRICE_TIER branch.
                    intent.putExtra("ARG_PRICE_TIER_ID", getViewModel().getBundle().priceTierId());
                    startActivityForResult(intent, REQUEST_SELECT_PRICE_TIER);
                }
            });
        this.mCBFreeForVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click listener runs after the checkbox has toggled, so isChecked gives
                    // the new state that goes to the view model.
                    getViewModel().setFreeForVIP(((CheckBox)v).isChecked());
                }
            });
        this.mLayoutLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup offers two logo sources. Both paths end in startCrop, either
                    // directly from onActivityResult or through the captured file.
                    PopupMenu popup = new PopupMenu(AddBundleActivity.this, mLayoutLogo);
                    popup.getMenuInflater().inflate(R.menu.change_thumbnail_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (item.getItemId() == R.id.choose_from_photos) {

                                    MTestMApplication.getInstance().refreshLastSplashAdTime();

                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                                }

                                else if (item.getItemId() == R.id.take_photo) {

                                    // The reason text is only filled in when isMTestMCN() is true.
                                    String reason = "";
                                    if (Globals.isMTestMCN()) {
                                        reason = "访问相机，以便获取专题logo";
                                    }

                                    AddBundleActivity.this.requestPermission(reason, Manifest.permission.CAMERA, true, new RequestPermissionCallBack() {
                                            @Override
                                            public void requestPermissionCompleted(boolean hasPermission) {

                                                // If permission is denied, the camera is never
                                                // launched and no request code is pending.
                                                if (!hasPermission) {
                                                    return;
                                                }

                                                MTestMApplication.getInstance().refreshLastSplashAdTime();

                                                // The capture target uses a fixed name in the cache
                                                // root. The REQUEST_TAKE_PHOTO branch of
                                                // onActivityResult rebuilds this same path, so the
                                                // two must stay identical.
                                                File folder = new File(Globals.getCacheRootPath());
                                                File dest = new File(folder, "_camera_output.jpg");

                                                // FileProvider.getUriForFile needs a provider whose
                                                // authority is the package name plus ".provider" and
                                                // that covers this folder. Otherwise it throws
                                                // IllegalArgumentException.
                                                Uri uri = FileProvider.getUriForFile(AddBundleActivity.this,
                                                                                     AddBundleActivity.this.getApplicationContext().getPackageName() + ".provider",
                                                                                     dest);

                                                Intent intent = new Intent();
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setAction("android.media.action.IMAGE_CAPTURE");
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                                            }
                                            
                                        });
                                }

                                // Returning true marks every menu click as handled, including
                                // items that match neither id.
                                return true;
                            }
                        });
                    popup.show();
                }
            });
        this.mEditTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEditTitle.setCursorVisible(true);
                }
            });
        this.mIVAddExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AddBundleActivity.this, SelectExamForBundleActivity.class);
                    MTOBundle bundle = getViewModel().getBundle();
                    // The array holds the instance handles of the bundle's current exams in list
                    // order. For example, a bundle with three exams gives a three-element array,
                    // and an empty bundle gives an empty one.
                    long[] selectedExamHandles = new long[bundle.getExamsCount()];
                    for (int i = 0; i < bundle.getExamsCount(); i++) {
                        MTOBundleExam exam = bundle.getExam(i);
                        selectedExamHandles[i] = exam.getInstanceHandle();
                    }
                    // Together with the bundle id, these handles let the selection screen know
                    // which exams are already in the bundle. Its answer replaces the whole
                    // selection in onActivityResult.
                    intent.putExtra("ARG_EDITING_BUNDLE_ID", bundle.Id());
                    intent.putExtra("ARG_SELECTED_EXAM_HANDLES", selectedExamHandles);
                    startActivityForResult(intent, REQUEST_SELECT_EXAM_FOR_BUNDLE);
                }
            });

        // This activity is passed as both constructor arguments, so the adapter's row callbacks
        // land on this class.
        this.mAdapter = new BundleExamEditAdapter(this, this);
        this.mListViewExams.setAdapter(this.mAdapter);
        this.mListViewExams.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });

        // Starts the form scrolled to the top.
        this.mScrollView.smoothScrollTo(0, 0);

        createNavigationBar(R.layout.actionbar_add_bundle,
                            R.id.navigation_titleview,
                            R.id.navigation_cancel,
                            R.id.navigation_save,
                            getString(R.string.new_bundle));

        // A non-empty bundle Id means an existing bundle is being edited, so the default
        // new-bundle title is replaced.
        if (!TextUtils.isEmpty(getViewModel().getBundle().Id())) {
            // update mode
            this.setTitle(getString(R.string.update_bundle));
        }

        this.setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        this.setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The text fields are copied into the view model only here, so canSaveBundle
                    // and saveBundle judge the latest typed text rather than what was there at
                    // load time.
                    getViewModel().setTitle(mEditTitle.getText().toString());
                    getViewModel().setDescription(mEditDesc.getText().toString());

                    // When the view model refuses, the method returns before the confirmation
                    // dialog is shown.
                    if (!getViewModel().canSaveBundle()) {
                        return;
                    }

                    String msg = getString(R.string.want_to_publish_bundle);
                    if (!TextUtils.isEmpty(getViewModel().getBundle().Id())) {
                        msg = getString(R.string.want_to_update_bundle);
                    }

                    alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Saving starts only after the user confirms. A successful save is
                                // reported through successMessage, which closes the screen.
                                getViewModel().saveBundle();
                            }
                        });
                }
            });

        // Links this activity to the view model as its IAddBundleView.
        this.setModelView(this);

        // The notice appears only when isMTestMCN() is true, the current company id is null or
        // empty, and the account is not a partner. For example, a null company id with isPartner()
        // false shows it, while any non-empty company id never does.
        if (Globals.isMTestMCN()) {
            boolean toAlert = false;

            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId == null || companyId.length() <= 0) {
                if (!Globals.account().isPartner()) {
                    toAlert = true;
                }
            }

            if (toAlert) {
                this.alertMessage(getString(R.string.only_partner_publish_bundle));
            }
        }
    }
    
    @Override
    public Class<AddBundleViewModel> getViewModelClass() {
        return AddBundleViewModel.class;
    }

    @Override
    public void showBundle(MTOBundle bundle) {

        // A null bundle leaves the form untouched.
        if (bundle == null) {
            return;
        }

        hideKeyboard();

        this.mEditTitle.setText(bundle.title());
        this.mEditDesc.setText(bundle.desc());
        this.mCBFreeForVip.setChecked(bundle.isVipFree());
        this.mTVCategoryTitle.setText(bundle.categoryTitle());
        this.mTVPriceTitle.setText(bundle.priceTitle());

        // The logo source is chosen in order: first a local file path held by the view model (a
        // newly chosen logo), then the bundle's remote logoUrl through ImageLoader. If both are
        // empty, the image view keeps whatever it already shows.
        if (!TextUtils.isEmpty(getViewModel().getLogoFilePath())) {
            this.mIVLogo.setImageURI(Uri.fromFile(new File(getViewModel().getLogoFilePath())));
        }
        else if (!TextUtils.isEmpty(bundle.logoUrl())) {
            ImageLoader.getInstance().displayImage(bundle.logoUrl(), this.mIVLogo);
        }

        // A new list is built from the bundle's exams in order and handed to the adapter. The list
        // is new, but its elements are the bundle's own exam objects.
        ArrayList<MTOBundleExam> exams = new ArrayList<MTOBundleExam>();
        for (int i = 0; i < bundle.getExamsCount(); i++) {
            MTOBundleExam exam = bundle.getExam(i);
            exams.add(exam);
        }
        this.mAdapter.setItems(exams);
    }
    
    @Override
    public void successMessage(String msg) {
        // Finishing happens in the dialog's button handler, so the screen stays open until the
        // user acknowledges the message.
        this.alertMessage(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
    }
    
    @Override
    public void changeLogoCompleted(Bitmap logo) {
        
        // Called with the bitmap the view model accepted. Only the preview is updated here.
        this.mIVLogo.setImageBitmap(logo);
    }

    public void onRemoveExamFromBundle(int position) {

        // The position is captured when the dialog opens. If the user declines, neither the view
        // model nor the adapter changes.
        alertMessage("", getString(R.string.remove_exam_from_bundle), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // The view model and the adapter both drop the same position, so their exam orders
                // stay aligned. Removing from only one would shift every later index.
                getViewModel().removeExamFromBundle(position);
                mAdapter.removeItem(position);
            }
        });
    }

    public void onMoveBundleExam(int from, int to) {
        // Only the view model is told about the move. This method does not touch the adapter's
        // list.
        getViewModel().moveBundleExam(from, to);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (REQUEST_CHOOSE_BUNDLE_CATEGORY == requestCode) {
            if (resultCode == RESULT_OK) {
                // Results from the pickers are read from the intent's extras without a null check,
                // so those activities must return an intent with these keys on RESULT_OK.
                Bundle bundle = intent.getExtras();

                int categoryId = bundle.getInt("ARG_CATEGORY_ID");
                String categoryTitle = bundle.getString("ARG_CATEGORY_TITLE");

                getViewModel().setCategoryId(categoryId);
                getViewModel().setCategoryTitle(categoryTitle);

                // The label is set directly instead of through showBundle, so the other fields
                // keep their unsaved edits.
                this.mTVCategoryTitle.setText(categoryTitle);
            }
        }
        else if (REQUEST_SELECT_PRICE_TIER == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = intent.getExtras();

                int id = bundle.getInt("ARG_PRICE_TIER_ID");
                String title = bundle.getString("ARG_PRICE_TIER_TITLE");

                getViewModel().setPriceTierId(id);
                getViewModel().setPriceTierTitle(title);

                this.mTVPriceTitle.setText(title);
            }
        }
        else if (REQUEST_SELECT_EXAM_FOR_BUNDLE == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = intent.getExtras();

                long[] selectedExamHandles = bundle.getLongArray("ARG_SELECTED_EXAM_HANDLES");
                // The returned handles replace the view model's whole selection. The list is then
                // rebuilt from the bundle, so it shows whatever exams and order the view model
                // derived from those handles.
                getViewModel().setSelectedExamHandles(selectedExamHandles);

                MTOBundle mtoBundle = getViewModel().getBundle();

                ArrayList<MTOBundleExam> exams = new ArrayList<MTOBundleExam>();
                for (int i = 0; i < mtoBundle.getExamsCount(); i++) {
                    MTOBundleExam exam = mtoBundle.getExam(i);
                    exams.add(exam);
                }

                this.mAdapter.setItems(exams);
            }
        }
        else if (REQUEST_CHOOSE_PHOTO == requestCode) {

            if (resultCode == RESULT_OK) {

                // The gallery can report RESULT_OK without an intent or a data URI. Both cases are
                // ignored and no crop starts.
                if (null == intent) {
                    return ;
                }

                Uri uri = intent.getData();
                if (uri != null) {
                    startCrop(uri);
                }
            }
        }

        else if (UCrop.REQUEST_CROP == requestCode) {

            if (resultCode == RESULT_OK) {

                if (null == intent) {
                    return ;
                }

                // UCrop.getOutput reads the destination URI that startCrop gave to UCrop.
                Uri uri = UCrop.getOutput(intent);
                if (uri == null) {
                    return ;
                }

                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if (bitmap != null) {

                        // The cropped image, already limited to 1024 by 1024, is reduced through
                        // ImageUtil.scaleBitmap with 256 by 256 bounds before it reaches the view
                        // model. If scaling returns null, the logo is left unchanged.
                        bitmap = ImageUtil.scaleBitmap(bitmap, 256f, 256f);
                        if (bitmap != null) {
                            getViewModel().changeLogo(bitmap);
                        }
                    }
                }
                catch (IOException e) {
                    // If reading the cropped file fails, the stack trace is printed and the logo
                    // stays as it was.
                    e.printStackTrace();
                }
            }
        }

        else if (REQUEST_TAKE_PHOTO == requestCode) {

            if (resultCode == RESULT_OK) {

                File folder = new File(Globals.getCacheRootPath());
                File dest = new File(folder, "_camera_output.jpg");

                // The camera app may return RESULT_OK without having written the file, so a
                // missing file ends the flow here.
                if (!dest.exists()) {
                    return ;
                }

                // The crop starts from a file URI of the captured image in the cache root.
                Uri uri = Uri.fromFile(dest);
                if (uri == null) {
                    return ;
                }

                startCrop(uri);
            }
        }
    }


    /**
     * The compression quality is 70 and the bottom controls are shown. With free-style cropping
     * off, the user cannot break the 1:1 ratio that startCrop sets.
     */
    private UCrop.Options getCropOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(70);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);
        return options;
    }

    private void startCrop(Uri uri) {

        // Every crop writes to the same file in the app's cache directory, so each new logo
        // overwrites the previous crop output.
        Uri destUri = Uri.fromFile(new File(getCacheDir(), "crop_bundlelogo.jpg"));
        UCrop uCrop = UCrop.of(uri, destUri);
        uCrop.withAspectRatio(1.f, 1.f);
        // The crop is kept square and no larger than 1024 by 1024. Its result arrives in
        // onActivityResult under UCrop.REQUEST_CROP.
        uCrop.withMaxResultSize(1024, 1024);
        uCrop.withOptions(getCropOptions());
        uCrop.start(this);
    }


}
