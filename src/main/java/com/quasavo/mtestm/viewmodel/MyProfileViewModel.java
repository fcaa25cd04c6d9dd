/*
 * Backs the profile screen. It loads the account's name, description, contact details, thumbnail
 * path and storage counters on a background thread, then asks the bound IMyProfileView to show
 * them. It also runs account actions the same way: changing or deleting the thumbnail, saving name
 * and description, the daily status request, linking and unlinking WeiXin, the exam-rank setting
 * and uploading question logs. Each action uses an AsyncTask on the thread pool and reports back
 * through the view, skipping callbacks while no view is bound. The mLoading flag lets only one of
 * reloadData, changeThumbnail, deleteThumbnail and updateProfile run at a time. Listeners
 * registered with MainListener in onCreate are removed in onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.WeiXinAuthListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IMyProfileView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class MyProfileViewModel extends AbstractViewModel<IMyProfileView>
		implements AccountListener, WeiXinAuthListener {
	/**
	 * Set on the main thread before a guarded task starts and cleared at the end of its
	 * onPostExecute. A second guarded call made while it is true returns at once without queuing
	 * any work.
	 */
	boolean mLoading;

	/**
	 * These four counters are written only when getStorage returns 0. After a failed load they
	 * keep their earlier values, which are zero on the first load.
	 */
	long mUsedStorage;
	long mQuotaStorage;
	long mMonthDownloadQuestions;
	long mMonthQuotaQuestions;

	String mName;
	String mWhatsUp;
	/**
	 * Null when the account has no thumbnail or when getThumbnail does not return 1.
	 */
	String mIconFilePath;
	boolean mHideExamRank;
	/**
	 * Once isLinkPhone() or isLinkEmail() sets these flags to true, nothing in this class sets
	 * them back to false.
	 */
	boolean isLinkPhone;
	boolean isLinkEmail;
	/**
	 * reloadData fills these with the raw account values. isLinkPhone() and isLinkEmail() later
	 * replace them with masked forms.
	 */
	String mLinkPhone;
	String mLinkEmail;

	/**
	 * Resets the link and loading state and registers for account and WeiXin callbacks. onDestroy
	 * must undo both registrations.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState,
	                     Bundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		this.mLoading = false;
		isLinkPhone = false;
		isLinkEmail = false;
		mLinkPhone = "";
		mLinkEmail = "";
		mHideExamRank = false;
		MainListener.getInstance().registAccountListener(this);
		MainListener.getInstance().registWeiXinAuthListener(this);
	}

	/**
	 * A reload runs every time a view is bound. If a guarded task is already running, mLoading
	 * makes it a no-op.
	 */
	@Override
	public void onBindView(IMyProfileView view) {
		super.onBindView(view);
		reloadData();
	}
	
	void showView() {
		if (getView() == null) {
			return;
		}
		getView().showProfile();
	}

	/**
	 * The account is synced first so that the name, description and contact fields read afterwards
	 * come from it. Only a storage-query failure counts as an error, and that error closes the
	 * screen.
	 */
	public void reloadData() {
		if (mLoading) {
			return;
		}
		mLoading = true;

		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			MTOError error = null;

			@Override
			protected Void doInBackground(Void... params) {
				final Context context = MTestMApplication.sContext;
				MTOAccount account = Globals.account();
				account.sync();

				mName = account.name();
				mWhatsUp = account.desc();
				mLinkEmail = account.emailAddress();
				mLinkPhone = account.mobile();
				// Cleared before the check so a path from an earlier load does not survive once
				// the thumbnail is gone.
				mIconFilePath = null;

				if (account.hasThumbnail()) {
					MTOString outPath = new MTOString();
					ret = account.getThumbnail(outPath);
					// Here success is a return of 1, unlike the other account calls in this class,
					// which use 0. ret is overwritten by getStorage just below, so a thumbnail
					// failure never reaches onPostExecute.
					if (ret == 1) {
						mIconFilePath = outPath.value;
					}
				}

				MTOString statusId = new MTOString();
				MTOLong used = new MTOLong();
				MTOLong quota = new MTOLong();
				MTOLong monthDown = new MTOLong();
				MTOLong monthQuota = new MTOLong();
				MTOInteger signupType = new MTOInteger();
				MTOInteger hideExamRank = new MTOInteger();
				ret = account.getStorage(statusId, used, quota, monthDown,
						monthQuota, signupType, hideExamRank);
				if (ret == 0) {
					mUsedStorage = used.value;
					mQuotaStorage = quota.value;
					mMonthDownloadQuestions = monthDown.value;
					mMonthQuotaQuestions = monthQuota.value;
					// The server reports the flag as an integer; only 1 hides the rank.
					mHideExamRank = (hideExamRank.value == 1);
				} else {
					error = account.getError();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (getView() != null) {
					getView().stopIndicator();
				}

				// error is set only by the storage query. On failure the message is shown and the
				// view is finished instead of showing a partial profile.
				if (error != null) {
					// error
					if (getView() != null) {
						getView().alertMessage(error);
						getView().finish();
					}
				} else {
					showView();
				}
				// Cleared last, after the view callbacks, so no new guarded task can start in
				// between.
				mLoading = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public long usedStorage() {
		return mUsedStorage;
	}

	public long quotaStorage() {
		return mQuotaStorage;
	}

	public long monthDownloadQuestions() {
		return mMonthDownloadQuestions;
	}

	public long monthQuotaQuestions() {
		return mMonthQuotaQuestions;
	}

	public String name() {
		return this.mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String whatsUp() {
		return this.mWhatsUp;
	}

	public void setWhatsUp(String whatsUp) {
		this.mWhatsUp = whatsUp;
	}

	public String iconFilePath() {
		return mIconFilePath;
	}

	public boolean hideExamRank() {
		return mHideExamRank;
	}

	/**
	 * Points to the same cache file that changeThumbnail deletes and rewrites before uploading.
	 */
	public File thumbnailFile() {
		final Context context = MTestMApplication.sContext;
		String cacheDir = context.getCacheDir().getAbsolutePath();
		String thumbnailTmpPath = cacheDir + "/thumbnailtmp.png";
		return new File(thumbnailTmpPath);
	}

	/**
	 * Takes a centred square crop along the shorter side and scales it so that side becomes 512.
	 * For 1024x768, scale is 512/768 ≈ 0.667, offsetX is (1024-768)/2 = 128, and a 768x768 region
	 * starting at x=128 becomes 512x512. A square image takes the else branch with offset 0.
	 * Smaller images are scaled up, so 256x256 uses scale 2.
	 */
	Bitmap croppedBitmap(Bitmap bitmap) {
		final int thumbnailMaxSize = 512;

		boolean isWidth = bitmap.getWidth() > bitmap.getHeight();
		// first, scale into 512 * 512
		float scale = (float) thumbnailMaxSize;
		if (isWidth) {
			scale = scale / (float)bitmap.getHeight();
		}
		else {
			scale = scale / (float)bitmap.getWidth();
		}
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		Bitmap newBitmap = null;
		if (isWidth) {
			int offsetX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
			newBitmap = Bitmap.createBitmap(
					bitmap, offsetX, 0, bitmap.getHeight(), bitmap.getHeight(), m, true);
		}
		else {
			int offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
			newBitmap = Bitmap.createBitmap(
					bitmap, 0, offsetY,
					bitmap.getWidth(), bitmap.getWidth(), m, true);
		}
		return newBitmap;
	}

	/**
	 * Returns the masked number only after isLinkPhone() has run; before that it holds whatever
	 * reloadData stored.
	 */
	public String LinkPhone() {
		return mLinkPhone;
	}

	public String LinkEmailAddress() {
		return mLinkEmail;
	}

	/**
	 * Reads the mobile number from the account each time. A non-empty number sets the flag and
	 * stores a masked copy via StringUtil.maskString(…, 2, 2). An empty number leaves both the
	 * flag and the stored value as they were.
	 */
	public boolean isLinkPhone() {
		MTOAccount account = Globals.account();
		String mobile_phone = account.mobile();

		if (mobile_phone.length() > 0) {
			isLinkPhone = true;
			mLinkPhone = StringUtil.maskString(mobile_phone, 2, 2);
		}

		return isLinkPhone;
	}

	/**
	 * Same flow as isLinkPhone, but masks with the arguments 2 and 6.
	 */
	public boolean isLinkEmail() {
		MTOAccount account = Globals.account();
		String emailAddress = account.emailAddress();

		if (emailAddress.length() > 0) {
			isLinkEmail = true;
			mLinkEmail = StringUtil.maskString(emailAddress, 2, 6);
		}

		return isLinkEmail;
	}

	/**
	 * In the background it deletes the old temporary file, crops the bitmap, compresses it as JPEG
	 * at quality 90 into memory, writes the bytes to the cache file and uploads that file. The
	 * cropped bitmap is kept so the view can show it once the upload succeeds.
	 */
	public void changeThumbnail(final Bitmap bm) {
		if (mLoading) {
			return;
		}
		mLoading = true;

		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			MTOError error = null;
			Bitmap croppedBm;

			@Override
			protected Void doInBackground(Void... params) {
				final Context context = MTestMApplication.sContext;
				MTOAccount account = Globals.account();
				String cacheDir = context.getCacheDir().getAbsolutePath();
				String thumbnailTmpPath = cacheDir + "/thumbnailtmp.png";
				File file = new File(thumbnailTmpPath);
				// Deleting first means a write that fails partway never uploads stale bytes left
				// from an earlier run.
				if (file.exists()) {
					file.delete();
				}
				croppedBm = croppedBitmap(bm);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				croppedBm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] imageInByte = baos.toByteArray();
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(imageInByte);
					} finally {
						// Closing in finally releases the stream even when write throws. The
						// upload runs only after the close has flushed the file.
						fos.close();
					}
					ret = account.uploadThumbnail(file.getAbsolutePath());
					if (ret != 0) {
						error = account.getError();
					}
				} catch (FileNotFoundException e) {
					// An I/O exception leaves error null and ret at -1. onPostExecute then just
					// stops the indicator and reports neither success nor failure.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (error != null) {
					// error
					if (getView() != null) {
						getView().alertMessage(error);
					}
				} else if (ret == 0) {
					MainListener.getInstance().postAccountProfileChangedCallback();
					if (getView() != null) {
						getView().changeThumbnailCompleted(croppedBm);
					}
				}
				mLoading = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes the server-side thumbnail. On success it broadcasts the profile change so other
	 * listeners refresh before the view is told.
	 */
	public void deleteThumbnail() {
		if (mLoading) {
			return;
		}
		mLoading = true;

		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			MTOError error = null;
			@Override
			protected Void doInBackground(Void... params) {
				final Context context = MTestMApplication.sContext;
				MTOAccount account = Globals.account();
				// Delete thumbnail
				ret = account.deleteThumbnail();
				if (ret != 0) {
					error = account.getError();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (error != null) {
					// error
					if (getView() != null) {
						getView().alertMessage(error);
					}
				} else {
					MainListener.getInstance().postAccountProfileChangedCallback();
					if (getView() != null) {
						getView().deleteThumbnailCompleted();
					}
				}
				mLoading = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * mName must be non-null, from reloadData or setName, or trim() throws. A blank name only
	 * shows a toast. When both name and description match the account, the view is told the update
	 * completed and no request is sent. Both checks run before the mLoading guard, so they also
	 * apply while another task is running.
	 */
	public void updateProfile() {
		if (TextUtils.isEmpty(mName.trim())) {
			if (getView() != null) {
				getView().toastMessage(MTestMApplication.sContext.getString(R.string.user_name_is_blank));
			}
			return;
		}
		else if (mName.compareTo(Globals.account().name()) == 0 &&
				mWhatsUp.compareTo(Globals.account().desc()) == 0) {
			if (getView() != null) {
				getView().updateProfileCompleted();
			}
			return;
		}
		if (mLoading) {
			return;
		}
		mLoading = true;

		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			MTOError error = null;
			@Override
			protected Void doInBackground(Void... params) {

				final Context context = MTestMApplication.sContext;
				MTOAccount account = Globals.account();
				// Update nickname and what's up
				account.setName(mName);
				account.setDesc(mWhatsUp);
				ret = account.update();
				if (ret != 0) {
					error = account.getError();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (error != null) {
					// error
					if (getView() != null) {
						getView().alertMessage(error);
					}
				} else {
					MainListener.getInstance().postAccountProfileChangedCallback();
					if (getView() != null) {
						getView().updateProfileCompleted();
					}
				}
				mLoading = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Not guarded by mLoading, so it can overlap other tasks. On success every returned value is
	 * stored in MTOPrefs, the push token is sent if requested and present, and the account is
	 * synced.
	 */
	public void callDailyRequest(boolean bindDeviceToken) {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			MTOError error = null;

			@Override
			protected Void doInBackground(Void... params) {
				final Context context = MTestMApplication.sContext;
				MTOInteger isPaid = new MTOInteger();
				MTOInteger hadBeenPaid = new MTOInteger();
				MTOInteger isIndividualVip = new MTOInteger();
				MTOLong vipExpired = new MTOLong();
				MTOInteger vipDaysLeft = new MTOInteger();
				MTOInteger payVipEnabled = new MTOInteger();
				MTOInteger payAlipayEnabled = new MTOInteger();
				MTOString policyUpdateVersion = new MTOString();
				MTOString policyUpdateNote = new MTOString();
				MTOInteger watchAdPromoEnabled =
						new MTOInteger();
				MTOInteger unreadNoticeCount = new MTOInteger();
				MTOInteger totalBadges = new MTOInteger();
				ret = Globals.examManager().dailyRequest(
						isPaid, hadBeenPaid, isIndividualVip, vipExpired, vipDaysLeft, payVipEnabled,
						payAlipayEnabled, policyUpdateVersion, policyUpdateNote,
						watchAdPromoEnabled, unreadNoticeCount, totalBadges);
				if (ret == 0) {
					Date now = new Date();
					// Stores the current Unix time in seconds plus 8 * 60 * 60 = 28800 seconds,
					// which is eight hours.
					MTOPrefs.setCheckUserIsPaidTime(now.getTime() / 1000 + 8 * 60 * 60);
					MTOPrefs.setUserIsPaid(isPaid.value != 0);
					MTOPrefs.setUserHadBeenPaid(hadBeenPaid.value != 0);
					MTOPrefs.setUserIsIndividualVip(isIndividualVip.value != 0);
					MTOPrefs.setUserVipExpired(vipExpired.value);
					MTOPrefs.setUserVipDaysLeft(vipDaysLeft.value);
					MTOPrefs.setPayVIPUserEnabled(payVipEnabled.value != 0);
					MTOPrefs.setPayAlipayEnabled(payAlipayEnabled.value != 0);
					MTOPrefs.setPolicyUpdateVersion(policyUpdateVersion.value);
					MTOPrefs.setPolicyUpdateNote(policyUpdateNote.value);
					MTOPrefs.setWatchAdPromoEnabled(watchAdPromoEnabled.value != 0);
					MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
					MTOPrefs.setTotalBadges(totalBadges.value);
					if (bindDeviceToken) {
						String deviceToken = MTOPrefs.getPushDeviceToken();
						if (!TextUtils.isEmpty(deviceToken)) {
							Globals.account().updateNotificationDeviceToken(deviceToken);
						}
					}
					Globals.account().sync();
				}
				else {
					// Only logged here; the error itself is fetched just below so the view can
					// show it.
					LogUtil.d("TAG", "dailyRequest failed, ret=" + ret);
				}
				if (ret != 0) {
					error = Globals.examManager().getError();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}
				if (ret == 0) {
					if (getView() != null) {
						getView().callDailyRequestSuccess();
					}
				} else {
					// An alert appears only if the exam manager supplied an error object;
					// otherwise a failure passes silently apart from the indicator stopping.
					if (getView() != null && error != null) {
						getView().alertMessage(error);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called through the WeiXin listener registered in onCreate. The code is passed to
	 * userLinkWeiXin. The error text is resolved on the background thread, so only a plain string
	 * crosses to the main thread.
	 */
	@Override
	public void onWeiXinAuthSuccess(final String wxCode) {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			String errorMessage = "";
			@Override
			protected Void doInBackground(Void... params) {
				ret = Globals.account().userLinkWeiXin(wxCode);
				if (ret != 0) {
					errorMessage = Globals.account().getError().getLocalizedMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (ret == 0) {
					if (getView() != null) {
						getView().linkWeiXinSuccess();
					}
				}
				else {
					if (getView() != null) {
						getView().alertMessage(errorMessage);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same flow as linking: on failure the account's localized error message is shown, and on
	 * success the view's unlink callback runs.
	 */
	public void unlinkWeiXin() {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			String errorMessage = "";
			@Override
			protected Void doInBackground(Void... params) {
				ret = Globals.account().userUnlinkWeiXin();
				if (ret != 0) {
					errorMessage = Globals.account().getError().getLocalizedMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (ret == 0) {
					if (getView() != null) {
						getView().unlinkWeiXinSuccess();
					}
				}
				else {
					if (getView() != null) {
						getView().alertMessage(errorMessage);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * mHideExamRank changes only after the server call succeeds. The view's setHideExamRankSuccess
	 * runs in both branches; on failure the stored value is unchanged and an alert follows.
	 */
	public void setHideExamRank(final boolean value) {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = -1;
			String errorMessage = "";
			@Override
			protected Void doInBackground(Void... params) {
				ret = Globals.account().setHideExamRank(value);
				if (ret != 0) {
					errorMessage = Globals.account().getError().getLocalizedMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (ret == 0) {
					mHideExamRank = value;
					if (getView() != null) {
						getView().setHideExamRankSuccess();
					}
				}
				else {
					if (getView() != null) {
						getView().setHideExamRankSuccess();
						getView().alertMessage(errorMessage);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Callback from uploadQuestionLogs; it is invoked on the main thread, and only if a view is
	 * still bound.
	 */
	public interface OnUploadQuestionLogsListener {
		void onUploadQuestionLogsSuccess();
	}

	/**
	 * Whether wrong-answer logs are included comes from MTOPrefs. Unlike the other tasks, ret
	 * starts at 0, so it reads as success until the exam manager call returns.
	 */
	public void uploadQuestionLogs(final OnUploadQuestionLogsListener listener) {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}
		new AsyncTask<Void, Void, Void>() {
			int ret = 0;
			String errorMessage = "";
			@Override
			protected Void doInBackground(Void... params) {
				boolean includeWrongLogs =
						MTOPrefs.getIncludeWrongLogs();
				MTOInteger acceptedCount = new MTOInteger();
				ret = Globals.examManager().uploadQuestionLogs(acceptedCount, includeWrongLogs, true);
				if (ret != 0) {
					errorMessage = Globals.examManager().getError().getLocalizedMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (ret == 0) {
					if (getView() != null) {
						listener.onUploadQuestionLogsSuccess();
					}
				}
				else {
					if (getView() != null) {
						getView().alertMessage(errorMessage);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onAccountProfileChanged() {
	}

	/**
	 * Finishes the screen only when the account reports it has expired; other login or logout
	 * changes leave it open.
	 */
	@Override
	public void onAccountLoginLogout() {
		if (Globals.account().isExpired()) {
			if (getView() != null) {
				getView().finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Unregisters from MainListener so this view model no longer receives account or WeiXin
	 * callbacks after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainListener.getInstance().unRegistAccountListener(this);
		MainListener.getInstance().unRegistWeiXinAuthListener(this);
	}
}
