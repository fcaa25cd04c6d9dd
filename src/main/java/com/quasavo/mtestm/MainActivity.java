/*
 * Hosts the main tab screen: a RadioGroup of four tabs switches between four fragments that stay
 * alive by being hidden and shown, while badges over the share and account tabs show counts read
 * from MTOPrefs. Every incoming intent, at creation and through onNewIntent, goes through
 * handleIntent, which resumes a pending exam download, opens the screen named by a VIEW URI's
 * host, or copies an opened file into a cache folder for the import screen. The activity registers
 * with the MainListener singleton for share, review, detail, notice, feedback and
 * foreground/background events in onCreate and unregisters each in onDestroy, so those two lists
 * must stay paired. Going to the background starts a question-log upload through MainViewModel
 * unless an answering or note screen is on top.
 */
package com.quasavo.mtestm;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.EditQuestionNoteActivity;
import com.quasavo.mtestm.activity.ImportMainActivity;
import com.quasavo.mtestm.activity.JoiningGroupInformationActivity;
import com.quasavo.mtestm.activity.LoginActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerSheetActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOMEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOUDBAnswerQuestionActivity;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionListener;
import com.quasavo.mtestm.activity.feedback.UserFeedbackSessionsActivity;
import com.quasavo.mtestm.activity.udb.UDBEditQuestionNoteActivity;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.fragment.AccountMainFragment;
import com.quasavo.mtestm.fragment.FragmentOnBackClickInterface;
import com.quasavo.mtestm.fragment.HomeFragment;
import com.quasavo.mtestm.fragment.SearchHomeFragment;
import com.quasavo.mtestm.fragment.ShareExamFragment;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.listenerinterface.BundleDetailListener;
import com.quasavo.mtestm.listenerinterface.ExamDetailListener;
import com.quasavo.mtestm.listenerinterface.ExamReviewListener;
import com.quasavo.mtestm.listenerinterface.NewSharesListener;
import com.quasavo.mtestm.listenerinterface.ShareExamTaskListener;
import com.quasavo.mtestm.listenerinterface.UserNoticesListener;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.AbstractIDVerifyHelper;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.viewinterface.IMainView;
import com.quasavo.mtestm.viewmodel.MainViewModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends BaseActivity<IMainView, MainViewModel> implements IMainView, ShareExamTaskListener, NewSharesListener, ExamReviewListener, ExamDetailListener, BundleDetailListener, UserNoticesListener, AppBackFrontListener, AddFeedbackSessionListener  {
	/**
	 * Taken from the runtime class, so a subclass would log under its own simple name.
	 */
	private String TAG = this.getClass().getSimpleName();
	RadioGroup mTabBars;
	ImageView shareBadgeAnchor, accountBadgeAnchor;
	/**
	 * Each BadgeView draws its count over its anchor image view; setBadge configures and shows or
	 * hides them.
	 */
	BadgeView shareBadgeView, accountBadgeView;
	
	//fragments
	Fragment mLastFragment;
	/**
	 * Holds the checked RadioButton view id, not a position; 0 means no tab yet, and because
	 * resource ids are never 0 the first check always passes the guard in the tab listener.
	 */
	int mLastFragmentIndex;
	Fragment mHomeFragment;
	SearchHomeFragment mSearchFragment;
	ShareExamFragment mShareFragment;
	AccountMainFragment mAccountFragment;
	/**
	 * Fragment.SavedState keyed by the index given to saveFragmentState; written to the bundle in
	 * onSaveInstanceState and read back in onCreate after recreation.
	 */
	SparseArray<Fragment.SavedState> savedStateSparseArray = new SparseArray<>();
	
	LocationManager mLocationManager;
	private String mLocationProvider;
	
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setTranslucentStatusBar();
		// Runs before the views and fragments exist; it may start another activity and finish this
		// one, but the rest of onCreate still runs.
		handleIntent(getIntent());
		
		mTabBars = findViewById(R.id.rg_tab);
		shareBadgeAnchor = findViewById(R.id.badgeview3);
		shareBadgeView = new BadgeView(this, shareBadgeAnchor);
		accountBadgeAnchor = findViewById(R.id.badgeview4);
		accountBadgeView = new BadgeView(this, accountBadgeAnchor);
		MainListener.getInstance().registShareExamTaskListener(this);
		
		setModelView(this);
		
		//fragments
		if (savedInstanceState != null) { //重新创建的activity
			// Reads back the array under the same key that onSaveInstanceState writes.
			savedStateSparseArray = savedInstanceState.getSparseParcelableArray("savedStateSparseArray");
		}
		mLastFragment = null;
		mLastFragmentIndex = 0;
		// Fresh instances are made on every creation; none is attached until switchFragment adds
		// it.
		mHomeFragment = new HomeFragment();
		mSearchFragment = new SearchHomeFragment();
		mShareFragment = new ShareExamFragment();
		mAccountFragment = new AccountMainFragment();
		
		mTabBars.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Selecting the tab that is already current does nothing, so its fragment is not
				// hidden and re-shown.
				if (mLastFragmentIndex == i) {
					return;
				}
				
				Fragment lastFragment = mLastFragment;
				if (i == R.id.rb_localexam) {
					switchFragment(mHomeFragment, i, "local-exam-fragment");
				}
				else if (i == R.id.rb_searchexam) {
					switchFragment(mSearchFragment, i, "search-exam-fragment");
				}
				else if (i == R.id.rb_shareexam) {
					switchFragment(mShareFragment, i, "share-exam-fragment");
				}
				else if (i == R.id.rb_account) {
					switchFragment(mAccountFragment, i, "account-exam-fragment");
				}
			}
		});
		// Only a fresh start selects the first tab here; the check fires the listener above, which
		// adds the home fragment.
		if (savedInstanceState == null) {
			mTabBars.check(R.id.rb_localexam);
		}
		
		MainListener.getInstance().registNewSharesListener(this);
		MainListener.getInstance().registExamReviewListener(this);
		MainListener.getInstance().registExamDetailListener(this);
		MainListener.getInstance().registBundleDetailListener(this);
		MainListener.getInstance().registUserNoticesListener(this);
		MainListener.getInstance().registAppBackFrontListener(this);
		MainListener.getInstance().registAddFeedbackSessionListener(this);
		
		// The result of getUserIsPaid is not used here; on the MTestMCN build it is called only
		// when the account has no current company id, on other builds always.
		if (Globals.isMTestMCN()){
			if(Globals.account().getCurrentCompanyId().length() <= 0) //非团体支付，限制调用
				MTOPrefs.getUserIsPaid();
		}
		else{
			MTOPrefs.getUserIsPaid();
		}
				
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Handles one intent in two independent steps: first a pending exam download, then, for
	 * ACTION_VIEW, a URI whose host selects the target.
	 */
	private void handleIntent(Intent intent){
		String action = intent.getAction();
		// When true, each launch below finishes this activity so the launched screen takes its
		// place.
		boolean rootActivityIsMainActivity = MTestMApplication.getInstance().rootActivityIsMainActivity();
		
		// Reads getIntent() rather than the parameter; both match because onNewIntent calls
		// setIntent before this method.
		String type = this.getIntent().getType();
		LogUtil.d(TAG, "type="+type);
		
		MTOExamManager mtoExamManager = Globals.examManager();
		// Used as an out parameter: existUncompletedExamDownload fills serverId.value when it
		// returns true.
		MTOString serverId = new MTOString();
		if(mtoExamManager.existUncompletedExamDownload(serverId)) {
			//下载考试
			Intent intentExamDetail = new Intent();
			intentExamDetail.setClass(MainActivity.this, ServerExamDetailActivity.class);
			intentExamDetail.putExtra("ARG_SERVER_ID", serverId.value);
			// Sends the server id together with ARG_DOWNLOAD_NOW set to true.
			intentExamDetail.putExtra("ARG_DOWNLOAD_NOW", true);
			startActivity(intentExamDetail);
			if (rootActivityIsMainActivity) {
				finish();
			}
		}
		
		// Intents with any other action, such as a plain launch, stop after the download check.
		if (Intent.ACTION_VIEW.equals(action)) {
			//完整的url信息
			final Uri uri = intent.getData();
			if (uri == null){
				return;
			}
			
			//  host 部分是域名，例如：www.google.com host就是www.google.com
			String host = uri.getHost();
			LogUtil.d(TAG, "host="+host);
			// For example, host share_exam with query server_id=42 opens the exam detail screen
			// with ARG_SERVER_ID "42"; with server_id missing nothing happens.
			if(host!=null && host.equals("share_exam")){
				String strServerId = uri.getQueryParameter("server_id");
				if (strServerId!=null){
					Intent intentExamDetail = new Intent();
					intentExamDetail.setClass(MainActivity.this, ServerExamDetailActivity.class);
					intentExamDetail.putExtra("ARG_SERVER_ID", strServerId);
					startActivity(intentExamDetail);
					if (rootActivityIsMainActivity) {
						finish();
					}
				}
			}
			else if (host!=null && host.equals("share_bundle")){
				String bundleId = uri.getQueryParameter("bundle_id");
				if (bundleId!=null){
					Intent intentBundleDetail = new Intent();
					intentBundleDetail.setClass(MainActivity.this, BundleDetailActivity.class);
					intentBundleDetail.putExtra("ARG_BUNDLE_ID", bundleId);
					intentBundleDetail.putExtra("ARG_BUNDLE_IS_EDITING", false);
					startActivity(intentBundleDetail);
					if (rootActivityIsMainActivity) {
						finish();
					}
				}
			}
			else if (host!=null && host.equals("share_group")){
				String publicId = uri.getQueryParameter("public_id");
				if (publicId!=null){
					// Asynchronous: the view model answers through mGroupForJoining, and this
					// branch never finishes the activity.
					getViewModel().getMTGroupForJoiningHandle(publicId);
				}
			}
			else if (host!=null && host.equals("goto_exam_detail")){
				String strServerId = uri.getQueryParameter("server_id");
				if (strServerId!=null){
					Intent intentExamDetail = new Intent();
					intentExamDetail.setClass(MainActivity.this, ServerExamDetailActivity.class);
					intentExamDetail.putExtra("ARG_SERVER_ID", strServerId);
					startActivity(intentExamDetail);
					if (rootActivityIsMainActivity) {
						finish();
					}
				}
			}
			else if (host!=null && host.equals("goto_editing_bundle_detail")){
				String bundleId = uri.getQueryParameter("bundle_id");
				// Absent gives false; "false" or "0", in any case, also give false, and any other
				// value gives true.
				boolean isEditing = uri.getBooleanQueryParameter("is_editing", false);
				if (bundleId!=null){
					Intent intentBundleDetail = new Intent();
					intentBundleDetail.setClass(MainActivity.this, BundleDetailActivity.class);
					intentBundleDetail.putExtra("ARG_BUNDLE_ID", bundleId);
					intentBundleDetail.putExtra("ARG_BUNDLE_IS_EDITING", isEditing);
					startActivity(intentBundleDetail);
					if (rootActivityIsMainActivity) {
						finish();
					}
				}
			}
			else if (host!=null && host.equals("new_feedback_reply")){
				String feedbackId = uri.getQueryParameter("feedback_id");
				if (feedbackId!=null){
					Intent intentUserFeedbackSession = new Intent();
					intentUserFeedbackSession.setClass(MainActivity.this, UserFeedbackSessionsActivity.class);
					intentUserFeedbackSession.putExtra("ARG_FEEDBACK_ID", feedbackId);
					startActivity(intentUserFeedbackSession);
					if (rootActivityIsMainActivity) {
						finish();
					}
				}
			}
			else if (host!=null && host.equals("pay_vip_user")){
				// Needs no query parameters.
				Intent intentPayVIPUser = new Intent();
				intentPayVIPUser.setClass(this, PayVIPUserActivity.class);
				startActivity(intentPayVIPUser);
				if (rootActivityIsMainActivity) {
					finish();
				}
			}
			else if (host!=null && host.equals("ali_idverify")){
				// With no helper set the URI is ignored; the callbacks only show a result message.
				if (Globals.idVerifyHelper != null) {
					Globals.idVerifyHelper.queryVerify(this, new AbstractIDVerifyHelper.OnIDVerifiedListener() {
						@Override
						public void onIDVerifiedSuccess(String userId, String extra) {
							alertMessage(MainActivity.this.getString(R.string.id_verify_success));
						}
						
						@Override
						public void onIDVerifiedFailed(int statusCode, String message) {
							// A null or empty message falls back to the generic failure string.
							if (TextUtils.isEmpty(message)) {
								message = MainActivity.this.getString(R.string.id_verify_failed);
							}
							alertMessage(message);
						}
						
						@Override
						public void onIDVerifiedWaiting() {
							
						}
					});
				}
			}
			else{
				// Every other host, null included, is treated as a file to import; the copy runs
				// on the thread-pool executor and the follow-up runs back on the main thread in
				// onPostExecute.
				new AsyncTask<Void,Void,Void>(){
					// Shared between the two phases; it stays null when neither a path nor a copy
					// is obtained, and then onPostExecute does nothing.
					File importedFile = null;
					@Override
					protected Void doInBackground(Void... voids) {
						LogUtil.d(TAG, "uri="+uri);
						// The display name comes from the content provider; null when the query
						// finds nothing or fails, for example for a plain file URI.
						String fileName = MainActivity.getContentName(getContentResolver(), uri);
						if (fileName == null) {
							// Without a display name the URI path is used directly as a local file
							// path.
							String filePath = getIntent().getData().getPath();
							importedFile = new File(filePath);
							LogUtil.d(TAG, "fileName == null");
							LogUtil.d(TAG, "filePath=" + importedFile.getAbsolutePath());
						} else {
							// Copies the content into the cache temp folder; null when the copy
							// fails or the name is rejected.
							String filePath = getAttachment(uri, fileName);
							LogUtil.d(TAG, "fileName = " + fileName);
							LogUtil.d(TAG, "filePath=" + filePath);
							
							if (filePath != null) {
								importedFile = new File(filePath);
							}
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						if (importedFile != null) {
							// Paths under /storage, such as /storage/emulated/0/q.xls, need
							// READ_EXTERNAL_STORAGE before import; any other path opens the import
							// screen at once.
							if (importedFile.getAbsolutePath().startsWith("/storage")) {
								String reason = "";
								if (Globals.isMTestMCN()) {
									reason = "读取本地文件，以便导入题库";
								}
								requestPermission(reason, Manifest.permission.READ_EXTERNAL_STORAGE,
										true, new RequestPermissionCallBack() {
											@Override
											public void requestPermissionCompleted(boolean granted) {
												// A refused permission ends the import silently.
												if (!granted) return;
												Intent intent = new Intent();
												intent.setClass(MainActivity.this, ImportMainActivity.class);
												intent.putExtra("ARG_IMPORTED_FILE", new SDFile(importedFile));
												startActivity(intent);
												if (rootActivityIsMainActivity) {
													finish();
												}
											}
										});
							}
							else {
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, ImportMainActivity.class);
								intent.putExtra("ARG_IMPORTED_FILE", new SDFile(importedFile));
								startActivity(intent);
								if (rootActivityIsMainActivity) {
									finish();
								}
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * Hides the previous tab's fragment, then adds the new one under its tag on first use or shows
	 * it again later. Example: home to search the first time hides home and adds search; search
	 * back to home hides search and shows home. The surrounding executePendingTransactions calls
	 * make isAdded reflect earlier commits and finish this one before the fields record the new
	 * tab.
	 */
	private void switchFragment(Fragment fragment, int index, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.executePendingTransactions();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// Never hides the fragment about to be shown.
		if (mLastFragment != null && mLastFragment != fragment) {
			transaction.hide(mLastFragment);
		}
		
		if (!fragment.isAdded()) {
			transaction.add(R.id.content, fragment, tag).commit();
		} else {
			transaction.show(fragment).commit();
		}
		fragmentManager.executePendingTransactions();
		
		mLastFragment = fragment;
		mLastFragmentIndex = index;
	}
	
	/**
	 * Removes every tab fragment that is attached, in one transaction.
	 */
	private void removeAllFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		if (mHomeFragment != null && mHomeFragment.isAdded()) {
			transaction.remove(mHomeFragment);
		}
		if (mSearchFragment != null && mSearchFragment.isAdded()) {
			transaction.remove(mSearchFragment);
		}
		if (mShareFragment != null && mShareFragment.isAdded()) {
			transaction.remove(mShareFragment);
		}
		if (mAccountFragment != null && mAccountFragment.isAdded()) {
			transaction.remove(mAccountFragment);
		}
		
		// Runs from onDestroy, which can follow onSaveInstanceState; a plain commit after state is
		// saved throws IllegalStateException.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * The fragment must currently be attached to this activity's FragmentManager for its state to
	 * be saved.
	 */
	private void saveFragmentState(int index, Fragment fragment) {
		savedStateSparseArray.put(index, getSupportFragmentManager().saveFragmentInstanceState(fragment));
	}
	
	/**
	 * Only works before the fragment is added; an index with no entry yields null, which means no
	 * restored state.
	 */
	private void restoreFragmentState(int index, Fragment fragment) {
		fragment.setInitialSavedState(savedStateSparseArray.get(index));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtil.d("TAG", "MainActivity onSaveInstanceState");
		// Persists the per-index fragment states so onCreate can restore them after recreation.
		outState.putSparseParcelableArray("savedStateSparseArray", savedStateSparseArray);
	}
	
	@Override
	public Class<MainViewModel> getViewModelClass() {
		return MainViewModel.class;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void onBackPressed() {
		// Gives the topmost fragment the first chance at the back key; if it returns true it has
		// consumed the press, otherwise default handling runs.
		int cnt = getSupportFragmentManager().getBackStackEntryCount();
		
		Fragment curFragment = getLastNotNull(getSupportFragmentManager().getFragments());
		if (!(curFragment instanceof FragmentOnBackClickInterface)) {
			super.onBackPressed();
		}
		else {
			FragmentOnBackClickInterface hostFragment = (FragmentOnBackClickInterface) curFragment;
			
			if (!hostFragment.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Scans from the end and returns the last non-null fragment; null for an empty or all-null
	 * list.
	 */
	private Fragment getLastNotNull(List<Fragment> fragmentList) {
		for (int i = fragmentList.size() - 1; i >= 0; i--) {
			Fragment fragment = fragmentList.get(i);
			if (fragment != null) {
				return fragment;
			}
		}
		return null;
	}
	
	
	
	@Override
	public void onShareExamTaskStarted() {
		// Every tab is disabled while a share task runs, so the tab cannot change;
		// onShareExamTaskStopped enables them again.
		for (int columnIndex = 0; columnIndex < mTabBars.getChildCount(); columnIndex++) {
			mTabBars.getChildAt(columnIndex).setEnabled(false);
		}
	}
	
	@Override
	public void onShareExamTaskStopped() {
		for (int columnIndex = 0; columnIndex < mTabBars.getChildCount(); columnIndex++) {
			mTabBars.getChildAt(columnIndex).setEnabled(true);
		}
	}
	
	/**
	 * Unlike the URI branches in handleIntent, these listener launches never finish this activity.
	 */
	@Override
	public void onGotoExamDetail(String serverId) {
		Intent intent = new Intent();
		intent.setClass(this, ServerExamDetailActivity.class);
		intent.putExtra("ARG_SERVER_ID", serverId);
		startActivity(intent);
	}
	
	@Override
	public void onGotoEditingBundleDetail(String serverId, boolean isEditing) {
		Intent intent = new Intent();
		intent.setClass(this, BundleDetailActivity.class);
		intent.putExtra("ARG_BUNDLE_ID", serverId);
		intent.putExtra("ARG_BUNDLE_IS_EDITING", isEditing);
		startActivity(intent);
	}
	
	/**
	 * Only serverId is used to open the detail screen.
	 */
	public void onNewExamReviewArrived(String serverId, String examTitle){
		Intent intent = new Intent();
		intent.setClass(this, ServerExamDetailActivity.class);
		intent.putExtra("ARG_SERVER_ID", serverId);
		startActivity(intent);
	}
	
	@Override
	public void onExamReviewSaved(ExamReview examReview) {
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LogUtil.d("TAG", "MainActivity onStop");
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d("TAG", "MainActivity onDestroy");
		// Fragments are removed before super.onDestroy, then every listener registered in onCreate
		// is unregistered.
		removeAllFragments();
		
		super.onDestroy();
		MainListener.getInstance().unRegistShareExamTaskListener(this);
		MainListener.getInstance().unRegistNewSharesListener(this);
		MainListener.getInstance().unRegistExamReviewListener(this);
		MainListener.getInstance().unRegistExamDetailListener(this);
		MainListener.getInstance().unRegistBundleDetailListener(this);
		MainListener.getInstance().unRegistUserNoticesListener(this);
		MainListener.getInstance().unRegistAppBackFrontListener(this);
		MainListener.getInstance().unRegistAddFeedbackSessionListener(this);
		
		LogUtil.d("TAG", "MainActivity before uploadQuestionLogsOnDestory");
		// Pending question logs are sent as the activity ends; the returned status is only logged.
		int sentQuestionLogRet = getViewModel().uploadQuestionLogsOnDestory(); //上传logs里的数据
		LogUtil.d("TAG", "MainActivity after uploadQuestionLogsOnDestory ret = " + sentQuestionLogRet);
		
	}
	
	//AppBackFrontListener start
	@Override
	public void onListenerFromBackToFront() {
		LogUtil.d("TAG", "MainActivity onListenerFromBackToFront");
		// Returning to the foreground stops any background log upload started in
		// onListenerFromFrontToBack.
		getViewModel().stopUploadQuestionLogsInBackground();
	}
	
	@Override
	public void onListenerFromFrontToBack() {
		LogUtil.d("TAG", "MainActivity onListenerFromFrontToBack");
		Activity currentActivity = MTestMApplication.getInstance().getCurrentActivity();
		//考试页面中?
		if (currentActivity != null && (currentActivity instanceof MTOSEAnswerQuestionActivity || currentActivity instanceof MTOMEAnswerQuestionActivity || currentActivity instanceof MTOUDBAnswerQuestionActivity || currentActivity instanceof MTOLEAnswerQuestionActivity || currentActivity instanceof MTOAnswerSheetActivity || currentActivity instanceof EditQuestionNoteActivity || currentActivity instanceof UDBEditQuestionNoteActivity)){
			LogUtil.d("TAG", "MainActivity onListenerFromFrontToBack 在答题页面 currentActivity " + currentActivity.getLocalClassName());
		}
		else {
			LogUtil.d("TAG", "MainActivity onListenerFromFrontToBack currentActivity " + (currentActivity != null ? currentActivity.getLocalClassName() : null));
			getViewModel().uploadQuestionLogsInBackground();
		}
	}
	//AppBackFrontListener stop
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d("TAG", "MainActivity onResume");
		
		// The share badge shows total badges minus unread notices, floored at 0: total 7 with 3
		// unread gives 4 on share and 3 on account; total 2 with 5 unread gives 0 on share.
		int newSharedCount = MTOPrefs.getTotalBadges() - MTOPrefs.getUnreadNoticeCount();
		if (newSharedCount < 0){
			newSharedCount = 0;
		}
		setBadge(shareBadgeView, newSharedCount);
		setBadge(accountBadgeView, MTOPrefs.getUnreadNoticeCount());
		
		//每一次进入都更新，所以放到这里
		int screenWidth = getScreenWidth();
		int screenHeight = getScreenHeight();
		LogUtil.d(TAG, "width="+screenWidth+" height="+screenHeight);
		// The current display size is stored on the account each time the activity resumes.
		Globals.account().setScreenSize(screenWidth, screenHeight);
		
		//MEE没登陆，直接进入登陆页面
		if(Globals.isMTestMEECN() && !Globals.account().isValid()) {
			Intent intentForLogin = new Intent();
			intentForLogin.setClass(MTestMApplication.sContext, LoginActivity.class);
			startActivity(intentForLogin);
		}
		else {
			if(!getViewModel().checkUserIsPaid())
			{
				getViewModel().checkNewVersion();
			}
		}
	}
	
	@Override
	public void onNewSharesArrived(int newSharedCount) {
		int newTotalCount = MTOPrefs.getTotalBadges() - MTOPrefs.getUnreadNoticeCount();
		if (newTotalCount < 0){
			newTotalCount = 0;
		}
		setBadge(shareBadgeView, newTotalCount);
	}
	
	@Override
	public void onFeedbackReplyArrived(String feedbackId) {
		Intent intent = new Intent();
		intent.setClass(this, UserFeedbackSessionsActivity.class);
		intent.putExtra("ARG_FEEDBACK_ID", feedbackId);
		startActivity(intent);
	}
	
	@Override
	public void onUnreadUserNoticeChanged() {
		setBadge(accountBadgeView, MTOPrefs.getUnreadNoticeCount());
	}
	
	public void setBadge(BadgeView badgeView, int count){
		// A count of 0 hides the badge; above 999 it shows "999+", so 1500 reads "999+" and 42
		// reads "42".
		if (count == 0) {
			badgeView.hide();
		} else {
			if (count > 999) {
				badgeView.setText("999+");
			} else {
				badgeView.setText(String.valueOf(count));
			}
			badgeView.setTextColor(getAttrColor(R.attr.white));
			// The background colour comes from badge_background_mourn only on the MTestMCN build
			// while getIsMourningTime is true.
			if (Globals.isMTestMCN() && MTOPrefs.getIsMourningTime()) { //国内下半旗
				badgeView.setBadgeBackgroundColor(this.getColor(R.color.badge_background_mourn));
			}
			else {
				badgeView.setBadgeBackgroundColor(getAttrColor(R.attr.badge_background));
			}
			// 单位SP
			badgeView.setTextSize(12);
			badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
			// Offsets the badge 25dp horizontally and -15dp vertically from the centre position.
			badgeView.setBadgeCenterMargin(badgeView.dipToPixels(25), -1 * badgeView.dipToPixels(15)); // 设置在原本位置的基础上 (左右) +25 (上下) -15
			badgeView.show();
		}
	}
	
	public void hideShareBadge(){
		shareBadgeView.hide();
	}
	
	public void hideAccountBadge(){
		accountBadgeView.hide();
	}
	
	/**
	 * Adds an ungranted permission to the list; returns false only when it is ungranted and no
	 * rationale should be shown, otherwise true.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			if (!shouldShowRequestPermissionRationale(permission)) {
				return false;
			}
		}
		return true;
	}
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		// The dialog is themed from the DialogTheme attribute; Cancel has no listener and just
		// dismisses.
		new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)))
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null)
				.create()
				.show();
	}
	
	//MainActivity-version
	@Override
	public void checkNewVersionCompleted(Boolean newVersionAvailable, String version, String message) {
		if (newVersionAvailable) {
			// The release text is built by filling version and message into the
			// whats_new_in_version format.
			String msg = String.format(getString(R.string.whats_new_in_version), version, message);
			alertMessage(getString(R.string.update_available), msg, getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
					try {
						// Opens the store page for this package through a market URI; with no app
						// able to handle it a toast is shown instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						toastMessage(getString(R.string.not_found_app_market));
					}
				}
			});
		}
	}
	
	/**
	 * Reads the single display-name column from the first row; returns null for a null cursor, no
	 * rows, a missing column or any exception, and always closes the cursor.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[]{
					android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME
			}, null, null, null);
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToFirst();
			// "_display_name" is the literal value of the DISPLAY_NAME column requested above.
			int nameColumn = cursor.getColumnIndex("_display_name");
			if(nameColumn >= 0){
				return cursor.getString(nameColumn);
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Copies the content at uri into a file named fileName inside the mtestm.tmp cache folder and
	 * returns its absolute path, or null on rejection or I/O failure.
	 */
	public String getAttachment(Uri uri, String fileName) {  //根据uri和filename获得到被打开的文件的内容
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(uri);
			String path = Globals.getCacheRootPath(); //上层目录
			File cacheDir = new File(path);
			
			File tmpDir = new File(cacheDir, "mtestm.tmp/");
			// Emptying the folder first means only the latest imported file is kept there.
			tmpDir.mkdirs();
			if (tmpDir.listFiles() != null)  //先将下面的文件全部删除
			{
				File[] files = tmpDir.listFiles();
				for (File file : files) file.delete();
			}
			
			// getName() drops any directory part of the name, and the canonical check rejects
			// names that still leave the folder: ".." resolves to the cache root, which does not
			// start with the folder path plus a separator, so null is returned.
			File file = new File(tmpDir, new File(fileName).getName());
			if (!file.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
				if (inputStream != null) {
					inputStream.close();
				}
				return null;
			}
			
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			while ((len = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, len);
			}
			fileOutputStream.close();
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed here whether the copy succeeded or failed.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	//----------------------------------------------IView ---------------------------------------------------//
	
	//IGroupMainView Start
	@Override
	public void mGroupForJoining(GroupMain groupMain) {
		// Result of getMTGroupForJoiningHandle from the share_group URI; the group is passed
		// serialized under the key "group".
		Intent intent = new Intent();
		intent.setClass(this, JoiningGroupInformationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("group", groupMain);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	//IGroupMainView End
	
	//IMainView Start
	@Override
	public int getScreenWidth() {
		// Width and height in pixels of the default display, stored on the account in onResume.
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public int getScreenHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}
	
	@Override
	public void onAddFeedbackSessionSuccess() {

	}

	//IMainView End
	
}
