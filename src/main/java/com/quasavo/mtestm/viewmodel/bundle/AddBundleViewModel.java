/*
 * Holds the editable state of a bundle being created or edited and submits it to the exam manager.
 * onCreate turns the handle passed in the arguments (or saved on recreation) into the working
 * mBundle. The view's setters then write straight into it, and setSelectedExamHandles replaces its
 * exam list. saveBundle should follow a true result from canSaveBundle, which alerts the first
 * missing field. changeLogo writes a picked image to a cache file whose path saveBundle later
 * sends with the bundle.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.bundle.IAddBundleView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddBundleViewModel extends
		AbstractViewModel<IAddBundleView>  {

	/**
	 * Key under which the caller passes the native handle of the bundle to edit; onCreate reads it
	 * with getLong, so a missing key yields handle 0.
	 */
	public static final String ARG_BUNDLE_HANDLE = "ARG_BUNDLE_HANDLE";

	MTOBundle mBundle;
	boolean mUploading;
	String mLogoFilePath;
	boolean mSuccess;

	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		Context sContext = MTestMApplication.sContext;

		mLogoFilePath = "";
		long bundleHandle = arguments.getLong(ARG_BUNDLE_HANDLE);
		mBundle = new MTOBundle(bundleHandle);
		mBundle.setWeakReference(true);
		// The working bundle is the object returned by copyBundleFrom, not the wrapper built from
		// the raw handle, so edits land on that returned object.
		mBundle = MTOBundle.copyBundleFrom(mBundle);

		mUploading = false;
		// On recreation the saved handle replaces the one from the arguments, so edits made before
		// the restart are kept.
		if (savedInstanceState != null) {
			mUploading = savedInstanceState.getBoolean("uploading");
			mLogoFilePath = savedInstanceState.getString("mLogoFilePath");
			long bundleHandle2 = savedInstanceState.getLong("mBundleHandle");
			mBundle = new MTOBundle(bundleHandle2);
			mBundle.setWeakReference(true);
			mBundle = MTOBundle.copyBundleFrom(mBundle);
		}
	}

	@Override
	public void onBindView(IAddBundleView view) {
		super.onBindView(view);
		showView();
	}

	void showView() {
		if (getView() == null) {
			return;
		}

		getView().showBundle(mBundle);
	}

	public void setTitle(String title) {
		mBundle.setTitle(title);
	}

	public void setDescription(String desc) {
		mBundle.setDesc(desc);
	}

	public String getLogoFilePath() {
		return mLogoFilePath;
	}

	public void setLogoFilePath(String logoFilePath) {
		mLogoFilePath = logoFilePath;
	}

	public void setCategoryId(int categoryId) {
		mBundle.setCategoryId(categoryId);
	}

	public void setCategoryTitle(String categoryTitle) {
		mBundle.setCategoryTitle(categoryTitle);
	}

	public void setPriceTierId(int priceTierId) {
		mBundle.setPriceTierId(priceTierId);
	}

	public void setPriceTierTitle(String tierTitle) {
		mBundle.setPriceTitle(tierTitle);
	}

	public void setFreeForVIP(boolean freeForVip) {
		mBundle.setIsVipFree(freeForVip);
	}

	public MTOBundle getBundle() {
		return mBundle;
	}

	/**
	 * Checks run in a fixed order, and only the first failure is alerted before returning false.
	 * For example, a description of 19 characters passes the empty check but stops at the length
	 * check, even if the exam list is also empty.
	 */
	public boolean canSaveBundle() {
		if (TextUtils.isEmpty(mBundle.title())) {
			if (getView() != null) {
				getView().alertMessage(
						MTestMApplication.sContext.getString(R.string.title_cannot_be_empty));
			}
			return false;
		}

		if (TextUtils.isEmpty(mBundle.desc())) {
			if (getView() != null) {
				getView().alertMessage(
						MTestMApplication.sContext.getString(R.string.desc_cannot_be_empty));
			}
			return false;
		}

		if (mBundle.desc().length() < 20) {
			if (getView() != null) {
				getView().alertMessage(
						MTestMApplication.sContext.getString(R.string.desc_cannot_less_than_20));
			}
			return false;
		}

		// Only when Globals.isMTestMCN() is true: a category is required when the account has no
		// current company id (null or empty).
		if (Globals.isMTestMCN()) {
			String currentCompanyId = Globals.account().getCurrentCompanyId();
			if ((currentCompanyId == null || currentCompanyId.length() <= 0)
					&& TextUtils.isEmpty(mBundle.categoryTitle())) {
				if (getView() != null) {
					getView().alertMessage(
							MTestMApplication.sContext.getString(R.string.bundle_category_cannot_be_empty));
				}
				return false;
			}
			
		}

		// A logo file is required only while the bundle has no Id yet; a bundle that already has
		// an Id may be saved without choosing a new logo.
		if (TextUtils.isEmpty(mBundle.Id()) && TextUtils.isEmpty(mLogoFilePath)) {
			if (getView() != null) {
				getView().alertMessage(
						MTestMApplication.sContext.getString(R.string.bundle_no_logo));
			}
			return false;
		}

		if (mBundle.getExamsCount() == 0) {
			if (getView() != null) {
				getView().alertMessage(
						MTestMApplication.sContext.getString(R.string.bundle_no_exams));
			}
			return false;
		}

		return true;
	}

	/**
	 * A null array leaves the current exams untouched, while an empty array clears them all.
	 * Otherwise the list is rebuilt in array order from a copy of each handle's exam.
	 */
	public void setSelectedExamHandles(long[] examHandles) {
		if (examHandles == null) {
			return;
		}
		mBundle.clearAllExams();
		for (int i = 0; i < examHandles.length; i++) {
			MTOBundleExam exam = MTOBundleExam
					.copyFrom(new MTOBundleExam(examHandles[i]));
			mBundle.addExam(exam);
		}
	}

	public void removeExamFromBundle(int index) {
		mBundle.removeExam(index);
	}

	public void moveBundleExam(int fromIndex, int toIndex) {
		mBundle.moveExam(fromIndex, toIndex);
	}

	/**
	 * mUploading blocks a second submission while one is in flight; it is cleared only in
	 * onPostExecute, so a failed save still unblocks the button.
	 */
	public void saveBundle() {
		if (mUploading) {
			return;
		}

		mUploading = true;
		if (getView() != null) {
			getView().startProgressWithMessage("");
		}
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

			MTOError error = null;
			int ret;

			@Override
			protected Void doInBackground(Void... params) {
				Context context = MTestMApplication.sContext;
				// mSuccess is written on the background thread and read in onPostExecute, which
				// AsyncTask runs on the main thread after this method returns.
				mSuccess = false;
				ret = Globals.examManager().createBundle(
						mBundle, mLogoFilePath);
				if (ret != 0) {
					error = Globals.examManager().getError();
					return null;
				}

				mSuccess = true;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mUploading = false;

				if (getView() != null) {
					getView().stopIndicator();
				}

				if (mSuccess) {
					if (getView() != null) {
                        // The success text depends on isEditing(): editing an existing bundle gets
                        // the message with the review wording, a new bundle gets the other one.
                        if (mBundle.isEditing()) {
							getView().successMessage(
									MTestMApplication.sContext.getString(R.string.bundle_submit_success_has_review));
						} else {
							getView().successMessage(
									MTestMApplication.sContext.getString(R.string.bundle_submit_success_no_review));
						}
					}



					// Listeners such as BundleDetailViewModel reload when the updated id matches
					// the bundle they show.
					MainListener.getInstance().postBundleUpdatedCallback(mBundle.Id());
				} else {
					if (getView() != null) {
						getView().alertMessage(error);
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Only stores the image locally; the new logo reaches the server with the next saveBundle,
	 * through mLogoFilePath.
	 */
	public void changeLogo(final Bitmap thumbnail) {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			MTOError error;
			int ret = -1;
			Bitmap croppedThumbnail;

			@Override
			protected Void doInBackground(Void... params) {
				Context context = MTestMApplication.sContext;
				Globals.account();
                String filePath = MTestMApplication.sContext.getCacheDir().getAbsolutePath()
                        + "/bundlelogotmp.png";
				File file = new File(filePath);
				// Any earlier temporary logo is removed first, so the file holds just this bitmap.
				if (file.exists()) {
					file.delete();
				}

				croppedThumbnail = thumbnail;

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				croppedThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				try {
					FileOutputStream fo = new FileOutputStream(file);
					try {
						fo.write(bytes.toByteArray());
					} finally {
						fo.close();
					}
                    // The path is recorded only after the write and close succeed; on an IO
                    // exception ret stays -1 and onPostExecute does nothing.
                    mLogoFilePath = file.getAbsolutePath();
					ret = 0;
				} catch (FileNotFoundException e) {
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
					if (getView() != null) {
						getView().alertMessage(error);
					}
				} else if (ret == 0) {
					MainListener.getInstance().postAccountProfileChangedCallback();
					if (getView() != null) {
						getView().changeLogoCompleted(croppedThumbnail);
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The upload flag, the native handle of the working bundle and the logo path are saved;
		// onCreate rebuilds the bundle from that handle.
		outState.putBoolean("importing", mUploading);
		outState.putLong("mBundleHandle", mBundle.getInstanceHandle());
		outState.putString("mLogoFilePath", mLogoFilePath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
