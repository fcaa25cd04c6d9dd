/*
 * Loads and shows one bundle's details, its author label and the state of its overflow menu. It
 * also toggles the bundle's favorite flag. The bundle comes either from a handle in the arguments
 * or, when none is given, from a background reloadData fetch by id and editing flag. Both the
 * fetch and the favorite toggle report back through the bound view only if one is attached.
 * Registering with MainListener in onCreate and unregistering in onDestroy lets login, logout,
 * update and purchase events for this id trigger a reload while the view model lives.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.BundleListener;
import com.quasavo.mtestm.viewinterface.bundle.IBundleDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Locale;

public class BundleDetailViewModel extends
		AbstractViewModel<IBundleDetailView> implements AccountListener,
		BundleListener {

	final static String TAG = "BundleDetailVM";

	public static final String ARG_BUNDLE_HANDLE = "ARG_BUNDLE_HANDLE";
	public static final String ARG_BUNDLE_ID = "ARG_BUNDLE_ID";
	public static final String ARG_BUNDLE_IS_EDITING = "ARG_BUNDLE_IS_EDITING";

	String mBundleId;
	boolean mBundleIsEditing;

	MTOBundle mBundle;
	Boolean mSuccess;
	String mAuthor;

	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);

		mBundleId = "";
		mAuthor = "";
		mBundle = null;
		if (arguments != null) {
			// With a handle the bundle and author label are ready at once; without one mBundle
			// stays null and onBindView fetches it.
			if (arguments.containsKey(ARG_BUNDLE_HANDLE)) {
				long bundleHandle = arguments.getLong(ARG_BUNDLE_HANDLE);
				mBundle = new MTOBundle(bundleHandle);
				getAuthor();
			}
			mBundleId = arguments.getString(ARG_BUNDLE_ID);
			mBundleIsEditing = arguments.getBoolean(ARG_BUNDLE_IS_EDITING,
					false);
		}

		if (savedInstanceState != null) {
			mAuthor = savedInstanceState.getString("author");
		}

		MainListener.getInstance().registAccountListener(this);
		MainListener.getInstance().registBundleListener(this);
	}

	@Override
	public void onBindView(IBundleDetailView view) {
		super.onBindView(view);

		// A null bundle means nothing has been loaded yet, so binding starts a fetch instead of
		// showing an empty screen.
		if (mBundle == null) {
            reloadData();
        } else {
		    showView();
        }
	}

	/**
	 * Outcomes: any author (or no bundle yet) gets all actions. A non-author of a public bundle
	 * loses only view. A non-author of a private bundle loses view and share. A bundle already
	 * favorited disables favorite and marks it as favorite.
	 */
	public void showMoreMenu() {
		boolean canView = true;
		boolean canShare = true;
		boolean canFavorite = true;
		boolean isFavorite = false;

		if (mBundle != null && !mBundle.isPrivate()
				&& !mBundle.authorIdIs(Globals.account().userId())) {
			canView = false;
		} else if (mBundle != null && mBundle.isPrivate()
				&& !mBundle.authorIdIs(Globals.account().userId())) {
			canView = false;
			canShare = false;
		}

		if (mBundle != null && mBundle.myFavorited()) {
			canFavorite = false;
			isFavorite = true;
		}

		if (getView() != null) {
			getView().showMoreMenu(canView, canShare, canFavorite, isFavorite);
		}
	}

	/**
	 * Prefers the display name of a locally known contact, falling back to the bundle's own author
	 * name for the current user id. Either way " >" is appended, so a name X becomes "X >".
	 */
	private void getAuthor() {
		if (mBundle == null) {
			return;
		}
		MTOContactManager cm = Globals.contactManager();
		MTOAccount account = Globals.account();
		MTOUser contact = cm.localGetContact(mBundle.authorId());
		if (contact != null) {
			mAuthor = String.format(Locale.US, "%s >", contact.displayedName());
		} else {
			mAuthor = String.format(Locale.US, "%s >",
					mBundle.authorName(account.userId()));
		}
	}

	public void reloadData() {
		if (getView() != null) {
			getView().startIndicatorWithMessage();
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				// mBundle is overwritten even when the fetch fails, so a failed reload leaves it
				// null and later calls see no bundle.
				mBundle = Globals.examManager().getBundle(mBundleId,
						mBundleIsEditing);
				if (mBundle == null) {
					return null;
				}

				getAuthor();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (getView() != null) {
					getView().stopIndicator();
				}

				if (mBundle == null) {
					// A null bundle with no manager error is treated as the bundle not existing on
					// the server.
					if (Globals.examManager().getError() != null) {
						if (getView() != null) {
							getView().alertMessage(
									Globals.examManager().getError());
						}
					} else {
						if (getView() != null) {
							getView().alertMessage(
									MTestMApplication.sContext.getString(R.string.not_found_bundle_on_server));
						}
					}
				} else {
					showView();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onAccountProfileChanged() {

	}

	/**
	 * A still-valid account reloads the bundle for the new session; otherwise the screen is
	 * closed.
	 */
	@Override
	public void onAccountLoginLogout() {
		if (Globals.account().isValid()) {
			reloadData();
		} else {
			if (getView() != null) {
				getView().finish();
			}
		}
	}

	@Override
	public void onBundleUpdated(String bundleId) {
		if (bundleId.compareTo(mBundleId) == 0) {
			reloadData();
		}
	}

	@Override
	public void onBundlePurchased(String bundleId) {
		if (bundleId.compareTo(mBundleId) == 0) {
			reloadData();
		}
	}

	/**
	 * Chooses add or delete from the current myFavorited flag and calls the server with mBundleId,
	 * not with an id read from the bundle.
	 */
	public void addFavorite() {
		if (mBundle == null) {
			return;
		}

		if (getView() != null) {
			getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			MTOError error = null;
			int ret;

			@Override
			protected Void doInBackground(Void... params) {
				if (mBundle.myFavorited()) {
					//need delete
					ret = Globals.examManager().deleteFavoritedBundle(mBundleId);
				} else {
					//need add
					ret = Globals.examManager().addFavoritedBundle(mBundleId);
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

				// The local flag is flipped only after the server call returns 0, keeping the menu
				// in step with the server.
				if (ret == 0) {
					//add/remove favorite succeeded on the server,
					//so toggle the local state
					boolean isFavorited = !mBundle.myFavorited();
					mBundle.setMyFavorited(isFavorited);

					showMoreMenu();
				} else {
					if (getView() != null) {
						getView().alertMessage(error);
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void showView() {
		if (getView() == null) {
			return;
		}

		getView().showBundle(mBundle, mAuthor);
		showMoreMenu();
	}

	public String getAuthorId() {
		if (mBundle == null) {
			return "";
		}
		return mBundle.authorId();
	}

	public String getBundleId() {
		return mBundleId;
	}

	public boolean getBundleIsEditing() {
		return mBundleIsEditing;
	}

	/**
	 * Returns 0 while no bundle is loaded.
	 */
	public int getBundlePriceTierId() {
		if (mBundle == null) {
			return 0;
		}

		return mBundle.priceTierId();
	}

	public MTOBundle getBundle() {
		return mBundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the author label is saved; the bundle is rebuilt from the arguments or fetched
		// again after recreation.
		outState.putString("author", mAuthor);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registrations in onCreate so events stop reaching a destroyed view model.
		MainListener.getInstance().unRegistAccountListener(this);
		MainListener.getInstance().unRegistBundleListener(this);
	}
}
