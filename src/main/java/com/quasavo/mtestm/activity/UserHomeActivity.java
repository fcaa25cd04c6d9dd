/*
 * Profile screen for one user, whose id comes from the view model's userId. onCreate looks up the
 * views, hides the VIP badge and the group section, and builds the navigation bar. It then
 * registers this activity as the view and wires taps that open follow lists, follower lists,
 * exams, bundles and the full profile, each given that userId. The view model answers through
 * showView, which fills every section from an MTOUser. followCompleted refreshes only the follow
 * counts and button, and setGroupAdminSuccess re-syncs the admin checkbox. Bundle rows report
 * their index back, and that index is looked up in the user's popularBundles array.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.activity.bundle.PublishedBundlesActivity;
import com.quasavo.mtestm.adapter.PublishedBundleAdapter;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.IUserHomeView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;
import com.quasavo.mtestm.viewmodel.UserHomeViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class UserHomeActivity extends BaseActivity<IUserHomeView, UserHomeViewModel> implements IUserHomeView,
		PublishedBundleAdapter.PublishedBundleCallBack {
	final static String TAG = "UserHomeActivity";

	ScrollView mScrollView;
	CircleImageView mThumbnail;
	TextView mTVDisplayedName;
	TextView mTVCertDesc;
	TextView mTVFollowInfo;
	TextView mTVFollowerInfo;
	ImageView mVipImage;

	/// Basic Info
	View mLayoutBasicInfo;

	TextView mTVUserName;
	TextView mTVWhatsUp;
	TextView mTVCreated;
	TextView mTVFollowAction;

	/// Exams
	View mLayoutExams;

	TextView mTVExams;
	TextView mTVDownloads;
	TextView mTVFavorites;
	TextView mTVReviewings;

	//// Bundles
	View mLayoutBundles;
	
	View mSeparatorBundles;

	ListViewForScrollView mListViewBundles;
	PublishedBundleAdapter mAdapter;
	
	View mLayoutGroupInfo;

	/**
	 * Shown only when the view model has a group id; toggling it asks the view model to change
	 * this user's admin status in that group.
	 */
	CheckBox mCBIsAdmin;

	View mLayoutIPRegion;
	TextView mTVIPRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home);
		ButterKnife.bind(this);

		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		mThumbnail = (CircleImageView) findViewById(R.id.iv_thumbnail);
		mTVDisplayedName = (TextView) findViewById(R.id.tv_displayedname);
		mTVCertDesc = (TextView) findViewById(R.id.tv_cert_desc);
		mTVFollowInfo = (TextView) findViewById(R.id.tv_follow_info);
		mTVFollowerInfo = (TextView) findViewById(R.id.tv_follower_info);
		mVipImage = (ImageView) findViewById(R.id.iv_vipimage);

		// Hidden until showView finds a paid user.
		mVipImage.setVisibility(View.GONE);

		mLayoutBasicInfo = findViewById(R.id.layout_basic_info);

		mTVUserName = (TextView) findViewById(R.id.tv_username);
		mTVWhatsUp = (TextView) findViewById(R.id.tv_whatsup);
		mTVCreated = (TextView) findViewById(R.id.tv_created);
		mTVFollowAction = (TextView) findViewById(R.id.tv_follow_action);

		mLayoutExams = findViewById(R.id.layout_exams);

		mTVExams = (TextView) findViewById(R.id.tv_exams);
		mTVDownloads = (TextView) findViewById(R.id.tv_downloads);
		mTVFavorites = (TextView) findViewById(R.id.tv_favorites);
		mTVReviewings = (TextView) findViewById(R.id.tv_reviewings);

		mLayoutBundles = findViewById(R.id.layout_bundles);
		mSeparatorBundles = findViewById(R.id.separator_bundles);

		mListViewBundles = (ListViewForScrollView) findViewById(R.id.list_view_bundles);

		mLayoutGroupInfo = findViewById(R.id.layout_group_info);
		mCBIsAdmin = (CheckBox) findViewById(R.id.value_is_admin);

		mLayoutIPRegion = findViewById(R.id.layout_ip_region);
		mTVIPRegion = (TextView) findViewById(R.id.tv_ip_region);

		// Stays hidden until showView sees a non-empty groupId from the view model.
		mLayoutGroupInfo.setVisibility(View.GONE);
		mCBIsAdmin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isChecked already holds the toggled value here, so the new state is what gets
				// sent.
				getViewModel().setGroupAdmin(mCBIsAdmin.isChecked());
			}
		});

		mAdapter = new PublishedBundleAdapter(this, false, this);
		mListViewBundles.setAdapter(mAdapter);

		mListViewBundles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// Starts at the top of the scroll view.
		mScrollView.smoothScrollTo(0, 0);

		// Other users' profiles get a complain button on the right
		if (Globals.isMTestMCN() && getViewModel().userId().compareTo(Globals.account().userId()) != 0) {
			// Only this branch passes a right touch area id; the other branch passes 0 and gets no
			// right button.
			createNavigationBar(R.layout.actionbar_user_profile_complain, R.id.navigation_titleview,
					R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, "");
			setNavigationRightBarButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile may not have loaded yet, and a tap before then does nothing.
					MTOUser user = getViewModel().user();
					if (user == null)
						return;

					Intent intent = new Intent();
					intent.setClass(UserHomeActivity.this, AddComplainActivity.class);
					intent.putExtra("ARG_COMPLAIN_TYPE", AddComplainViewModel.COMPLAIN_TYPE_USER);
					intent.putExtra("ARG_COMPLAIN_USER_HANDLE", user.getInstanceHandle());
					startActivity(intent);
				}
			});
		} else {
			// This bar is used on the user's own profile, and also whenever Globals.isMTestMCN()
			// is false.
			createNavigationBar(R.layout.actionbar_user_profile, R.id.navigation_titleview,
					R.id.navigation_left_touch_area, 0, "");
		}

		setNavigationLeftBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setModelView(this);

		mLayoutBasicInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserHomeActivity.this, UserProfileActivity.class);
				// The full profile screen takes the same id under ARG_CONTACT_ID instead of
				// ARG_USER_ID.
				intent.putExtra("ARG_CONTACT_ID", getViewModel().userId());
				startActivity(intent);
			}
		});

		mTVFollowInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserHomeActivity.this, UserFollowsActivity.class);
				intent.putExtra("ARG_USER_ID", getViewModel().userId());
				startActivity(intent);
			}
		});

		mTVFollowerInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserHomeActivity.this, UserFollowersActivity.class);
				intent.putExtra("ARG_USER_ID", getViewModel().userId());
				startActivity(intent);
			}
		});

		mTVFollowAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches call the same follow(). Only the already-followed case asks for
				// confirmation first, so unfollowing is never a single tap.
				if (getViewModel().user().isMyFollow()) {
					alertMessage(getString(R.string.confirm_to_unfollow), getString(R.string.yes), getString(R.string.no),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getViewModel().follow();
						}
					});
				} else {
					getViewModel().follow();
				}
			}
		});

		mLayoutExams.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserHomeActivity.this, PublishedExamActivity.class);
				intent.putExtra("ARG_USER_ID", getViewModel().userId());
				startActivity(intent);
			}
		});

		mLayoutBundles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(UserHomeActivity.this, PublishedBundlesActivity.class);
				intent.putExtra("ARG_USER_ID", getViewModel().userId());
				startActivity(intent);
			}
		});
	}

	@Override
	public Class<UserHomeViewModel> getViewModelClass() {
		return UserHomeViewModel.class;
	}

	/// PublishedBundleCallBack
	@Override
	public void onPublishedBundleClick(int section) {
		// section is an index into popularBundles, and it matches the adapter position because
		// showView copies that array in order. For example, row 2 opens popularBundles()[2].
		MTOBundle model = getViewModel().user().popularBundles()[section];
		if (model == null)
			return;

		Intent intent = new Intent();
		intent.setClass(UserHomeActivity.this, BundleDetailActivity.class);
		intent.putExtra("ARG_BUNDLE_ID", model.Id());
		// The editing flag is forwarded so the detail screen can open in the matching mode.
		intent.putExtra("ARG_BUNDLE_IS_EDITING", model.isEditing());
		startActivity(intent);
	}
	
	@Override
	public void onPublishedBundleDelete(int section) {
	}

	@Override
	public void followCompleted(MTOUser user) {
		// Only the counts and the follow button change after a follow, with the same text and
		// colour rules that showView uses.
		mTVFollowInfo.setText(String.format(getString(R.string.follow_title_value), user.followCount()));
		mTVFollowerInfo.setText(String.format(getString(R.string.follower_title_value), user.followerCount()));
		if (user.isMyFollow()) {
			mTVFollowAction.setText(getString(R.string.following));
			mTVFollowAction.setTextColor(getAttrColor(R.attr.mt_text_light));
		} else {
			mTVFollowAction.setText(getString(R.string.add_follow));
			mTVFollowAction.setTextColor(getAttrColor(R.attr.light_red));
		}
	}

	@Override
	public void showView(MTOUser user) {

		// The default avatar replaces the thumbnail when loading fails, and also when it completes
		// with a null bitmap.
		ImageLoader.getInstance().displayImage(user.thumbnailUrl(), mThumbnail, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
			}

			@Override
			public void onLoadingFailed(String imgUrl, View view, FailReason failReason) {
				mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				if (bitmap == null) {
					mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		mTVDisplayedName.setText(user.displayedName());

		// Partners show their certification text. Other users show their status text, or the "not
		// set" string when it is empty.
		if (user.isPartner()) {
			mTVCertDesc.setText(String.format(getString(R.string.cert_title_value), user.certDesc()));
		} else {
			if (TextUtils.isEmpty(user.desc())) {
				mTVCertDesc.setText(String.format(getString(R.string.whats_up_title_value), getString(R.string.not_set)));
			} else {
				mTVCertDesc.setText(String.format(getString(R.string.whats_up_title_value), user.desc()));
			}
		}
		mTVFollowInfo.setText(String.format(getString(R.string.follow_title_value), user.followCount()));
		mTVFollowerInfo.setText(String.format(getString(R.string.follower_title_value), user.followerCount()));

		if (user.isPaid()) {
			mVipImage.setVisibility(View.VISIBLE);
		} else {
			mVipImage.setVisibility(View.GONE);
		}

		mTVUserName.setText(user.name());
		// The status text is set raw here, even when empty; only the header line substitutes "not
		// set".
		mTVWhatsUp.setText(user.desc());
		mTVCreated.setText(MTODataConverter.localizedDateFrom(user.created()));

		if (user.isMyFollow()) {
			mTVFollowAction.setText(getString(R.string.following));
			mTVFollowAction.setTextColor(getAttrColor(R.attr.mt_text_light));
		} else {
			mTVFollowAction.setText(getString(R.string.add_follow));
			mTVFollowAction.setTextColor(getAttrColor(R.attr.light_red));
		}

		// The follow button is hidden when the shown user is the signed-in account, so nobody can
		// follow themselves.
		if (user.Id().compareTo(Globals.account().userId()) == 0)
			mTVFollowAction.setVisibility(View.GONE);
		else
			mTVFollowAction.setVisibility(View.VISIBLE);

		// Locale.US keeps the counts in ASCII digits whatever the device locale.
		mTVExams.setText(String.format(Locale.US, "%d", user.examCount()));
		mTVDownloads.setText(String.format(Locale.US, "%d", user.examDownloads()));
		mTVFavorites.setText(String.format(Locale.US, "%d", user.examFavorites()));
		mTVReviewings.setText(String.format(Locale.US, "%d", user.examReviews()));

		MTOBundle[] bundles = user.popularBundles();
		// A null or empty array hides the bundle header, its separator and the list together, so
		// no empty section is drawn.
		if (bundles == null || bundles.length == 0) {
			mLayoutBundles.setVisibility(View.GONE);
			mSeparatorBundles.setVisibility(View.GONE);
			mListViewBundles.setVisibility(View.GONE);
		} else {
			mLayoutBundles.setVisibility(View.VISIBLE);
			mSeparatorBundles.setVisibility(View.VISIBLE);
			mListViewBundles.setVisibility(View.VISIBLE);

			// Copied in array order, so adapter positions stay equal to popularBundles indexes for
			// onPublishedBundleClick.
			ArrayList<MTOBundle> bundleList = new ArrayList<>();
			for (int index = 0; index < bundles.length; index++) {
				bundleList.add(bundles[index]);
			}
			mAdapter.setItems(bundleList);
		}

		// Group info depends on the view model's group id, not on the user, so it appears only
		// when the screen was opened for a group member.
		if (TextUtils.isEmpty(getViewModel().groupId())) {
			mLayoutGroupInfo.setVisibility(View.GONE);
		} else {
			mLayoutGroupInfo.setVisibility(View.VISIBLE);
			mCBIsAdmin.setChecked(getViewModel().isGroupAdmin());
			// The checkbox still shows the current value, but it can be changed only when
			// canEditIsAdmin allows it.
			mCBIsAdmin.setEnabled(getViewModel().canEditIsAdmin());
		}

		// Reset on each call, so a region left from an earlier showView disappears when the new
		// user has none.
		mLayoutIPRegion.setVisibility(View.GONE);
		if (Globals.isMTestMCN() && !TextUtils.isEmpty(user.ipRegion())) {
			mLayoutIPRegion.setVisibility(View.VISIBLE);
			mTVIPRegion.setText(user.ipRegion());
		}
	}

	@Override
	public void setGroupAdminSuccess() {
		// The checkbox is re-read from the view model rather than left as the tap set it, so it
		// matches the stored value.
		mCBIsAdmin.setChecked(getViewModel().isGroupAdmin());
	}
}
