/*
 * Shows one user's profile and lets the user edit the alias, the two share flags and the
 * group-admin state, while a view model holds the data and does the saving. onCreate binds the
 * views and wires listeners that pass edits to getViewModel(). The view model answers through
 * showProfile, saveProfileCompleted, addContactCompleted and setGroupAdminSuccess. Both the
 * navigation-bar button and the system back key run saveProfile, which copies the two share
 * checkboxes into the view model before asking it to save. The screen closes only when
 * saveProfileCompleted arrives, and showProfile rebuilds every field and row visibility from the
 * view model each time it runs.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.IUserProfileView;
import com.quasavo.mtestm.viewmodel.UserProfileViewModel;

public class UserProfileActivity
        extends BaseActivity<IUserProfileView, UserProfileViewModel>
        implements IUserProfileView {

    final static String TAG = "UserProfileActivity";

    CircleImageView mThumbnail;
    TextView mTVDisplayedName;
    ImageView mVipImage;
    TextView mTVName;

    View mAliasLayout;
    TextView mTVAlias;

    TextView mTVWhatsUp;

    View mDontSendSharesLayout;
    CheckBox mDontSendShares;

    CheckBox mHideShares;

    View mDividerIsAdmin;
    View mLayoutIsAdmin;
    CheckBox mCBIsAdmin;

    Button mAddButton;
    LinearLayout mLayoutAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        ButterKnife.bind(this);

        mThumbnail = findViewById(R.id.value_thumbnail);
        mTVDisplayedName = findViewById(R.id.value_displayedname);
        mVipImage = findViewById(R.id.iv_vipimage);
        // The VIP badge starts hidden, and showProfile shows it only when the view model reports
        // isPaid.
        mVipImage.setVisibility(View.GONE);
        mTVName = findViewById(R.id.value_name);
        mAliasLayout = findViewById(R.id.layout_alias);
        mTVAlias = findViewById(R.id.value_alias);
        mTVWhatsUp = findViewById(R.id.value_whatsup);

        mDontSendSharesLayout = findViewById(R.id.layout_dont_send_shares);
        mDontSendShares = findViewById(R.id.dont_send_shares);

        mHideShares = findViewById(R.id.hide_shares);

        mDividerIsAdmin = findViewById(R.id.divider_is_admin);
        mLayoutIsAdmin = findViewById(R.id.layout_is_admin);
        mCBIsAdmin = findViewById(R.id.value_is_admin);

        mAddButton = findViewById(R.id.button_add);
        mLayoutAdd = findViewById(R.id.layout_add);

        createNavigationBar(R.layout.actionbar_user_profile,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.my_profile));
        // The left bar button saves rather than finishing directly; finish happens later, in
        // saveProfileCompleted.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        setModelView(UserProfileActivity.this);

        mAliasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_set_alias, (ViewGroup) findViewById(R.id.create_layout));
                // The alias field starts empty each time the dialog opens; it is not pre-filled
                // with the current alias.
                final EditText editText = (EditText)dialogView.findViewById(R.id.alias);
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(new ContextThemeWrapper(UserProfileActivity.this, getAttrResourceId(R.attr.DialogTheme)));
                dlgAlert.setTitle(R.string.alias);
                dlgAlert.setView(dialogView);
                // Cancel leaves the alias unchanged, and AlertDialog dismisses itself after either
                // button.
                dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field still sets the alias, to the empty string.
                        String newAlias = editText.getText().toString();
                        getViewModel().setAlias(newAlias);
                        // The label takes the typed text at once instead of reading it back from
                        // the view model.
                        mTVAlias.setText(newAlias);
                    }
                });
                dlgAlert.show();
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().addContact();
            }
        });

        // Sends the box's new state right after the tap; setGroupAdminSuccess later resets the box
        // from the view model's isGroupAdmin value.
        mCBIsAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().setGroupAdmin(mCBIsAdmin.isChecked());
            }
        });
    }

    @Override
    public Class<UserProfileViewModel> getViewModelClass() {
        return UserProfileViewModel.class;
    }

    /**
     * The checkbox states reach the view model only here, and they are set before the save call so
     * that the save sees both current values.
     */
    void saveProfile() {
        getViewModel().setDontSendShare(mDontSendShares.isChecked());
        getViewModel().setHideShares(mHideShares.isChecked());
        getViewModel().saveProfile();
    }

    @Override
    public void showProfile() {
        // A known contact gets the alias and don't-send-shares rows; anyone else gets only the add
        // row, and these rows are swapped as a set.
        if (getViewModel().isMyContact()) {
            mLayoutAdd.setVisibility(View.GONE);
            mAliasLayout.setVisibility(View.VISIBLE);
            mDontSendSharesLayout.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutAdd.setVisibility(View.VISIBLE);
            mAliasLayout.setVisibility(View.GONE);
            mDontSendSharesLayout.setVisibility(View.GONE);
        }

        // A failed load, or a completed load with a null bitmap, falls back to the default avatar;
        // start and cancel leave the view unchanged.
        ImageLoader.getInstance().displayImage(getViewModel().thumbnailURL(), mThumbnail, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) {
                    mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        mTVDisplayedName.setText(getViewModel().displayedName());
        mTVName.setText(getViewModel().name());
        mTVAlias.setText(getViewModel().alias());
        mTVWhatsUp.setText(getViewModel().whatsUp());
        // Overwrites any unsaved checkbox state with the view model's values each time showProfile
        // runs.
        mDontSendShares.setChecked(getViewModel().dontSendShare());
        mHideShares.setChecked(getViewModel().hideShares());

        if (getViewModel().isPaid()) {
            mVipImage.setVisibility(View.VISIBLE);
        }
        else {
            mVipImage.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty treats null and "" alike, so the admin row and its divider show only
        // for a non-empty group id, and the box is then enabled only when canEditIsAdmin is true.
        if (TextUtils.isEmpty(getViewModel().groupId())) {
            mLayoutIsAdmin.setVisibility(View.GONE);
            mDividerIsAdmin.setVisibility(View.GONE);
        }
        else {
            mCBIsAdmin.setChecked(getViewModel().isGroupAdmin());
            mLayoutIsAdmin.setVisibility(View.VISIBLE);
            mDividerIsAdmin.setVisibility(View.VISIBLE);
            mCBIsAdmin.setEnabled(getViewModel().canEditIsAdmin());
        }
    }

    @Override
    public void onBackPressed() {
        saveProfile();
    }

    @Override
    public void saveProfileCompleted() {
        finish();
    }

    @Override
    public void addContactCompleted() {
        // After a contact is added, the view model reloads so the contact-only rows can change.
        getViewModel().reloadData();
    }

    @Override
    public void setGroupAdminSuccess() {
        mCBIsAdmin.setChecked(getViewModel().isGroupAdmin());
    }
}
