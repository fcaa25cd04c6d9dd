/*
 * Edits one exam section as a pager of item pages, each an EditOneSectionFragment built from its
 * position, with item data read from and written to EditOneSectionViewModel. The navigation bar's
 * cancel and save buttons both skip confirmation when the view model reports no change; otherwise
 * they ask first, and save hands off to the view model. Media picked, recorded or cropped in other
 * activities returns through onActivityResult and is written into the current edit item at the
 * slot stored by an earlier willChangeDesc call; the current fragment is then refreshed. The
 * shared mNotified counter keeps notifyDataSetChanged from being re-entered.
 */
package com.quasavo.mtestm.activity.editexam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LockableViewPager;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneSectionView;
import com.quasavo.mtestm.viewmodel.editexam.EditOneSectionViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EditOneSectionActivity extends BaseEditQuestionActivity<IEditOneSectionView, EditOneSectionViewModel> implements IEditOneSectionView {
	static final String TAG = "EditOneSectionActivity";

	public static final String ARG_SECTION_NO = "ARG_SECTION_NO";

	/**
	 * Current page fragment, assigned by the adapter's setPrimaryItem; it stays null until the
	 * pager has set a primary page, so every user checks it for null.
	 */
	private EditOneSectionFragment mCurrentFragment;

	/**
	 * Target of the next media or property result; willChangeDesc sets these three fields before
	 * another activity is launched, and the didChange methods read them when its result arrives.
	 */
	private int mDescType;
	private int mOptionNo;
	private int mNo;

	LockableViewPager mVPQuestion;

	/**
	 * Re-entrancy counter around notifyDataSetChanged, set to 0 in onCreate; a refresh runs only
	 * while it is 0, and it is raised for the duration of the refresh.
	 */
	private Integer mNotified;

	RelativeLayout mLayout;

	/**
	 * Infers keyboard visibility from how much of the screen the visible window frame leaves
	 * uncovered. Example: screen height 1920, visible frame 1100, status bar 60 gives keypadHeight
	 * 820, which is above 60, so the keyboard counts as shown and the first such pass stores
	 * mKeyboardHeight 760; a later frame of 1860 gives 60, which is not above 60, so it counts as
	 * hidden.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			mLayout.getWindowVisibleDisplayFrame(r);
			int screenHeight = EditOneSectionActivity.this.getWindowManager().getDefaultDisplay().getHeight();
			int keypadHeight = screenHeight - (r.bottom - r.top);
			if (mKeyboardHeight == 0 && keypadHeight > mStatusBarHeight) {
				mKeyboardHeight = keypadHeight - mStatusBarHeight;
			}

			// The flag flips only on a state change, so repeated layout passes in the same state
			// raise no duplicate callbacks.
			if (mIsShowKeyboard) {
				// To hide keyboard listener
				if (keypadHeight <= mStatusBarHeight) {
					mIsShowKeyboard = false;
					onHideKeyboard();
				}
			} else {
				// To show keyboard listener
				if (keypadHeight > mStatusBarHeight) {
					mIsShowKeyboard = true;
					onShowKeyboard();
				}
			}
		}
	};

	private boolean mIsShowKeyboard;

	private int mKeyboardHeight;
	private int mStatusBarHeight;

	private void onHideKeyboard() {

	}

	private void onShowKeyboard() {

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The activity is about to become visible.
	}
	@Override
	public void onStop()
	{
		super.onStop();
		// The activity is no longer visible (it is now "stopped")
	}

	/**
	 * The fragment's willDisappear runs before the isModified check, so anything it does on
	 * leaving happens before that check. An unmodified section finishes at once with
	 * RESULT_CANCELED; a modified one finishes only from the dialog listener.
	 */
	public void doCancel()
	{
		EditOneSectionFragment fragment = this.getFragment();
		if (fragment != null) {
			fragment.willDisappear();
		}
		if (!getViewModel().isModified()) {
			Intent returnIntent = getIntent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
			return;
		}

		alertMessage(getString(R.string.want_discard_changes), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent returnIntent = getIntent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
	}

	/**
	 * Returns the launching intent as RESULT_OK with the view model's section number added under
	 * ARG_SECTION_NO.
	 */
	public void doFinish()
	{
		EditOneSectionFragment fragment = this.getFragment();
		if (fragment != null) {
			fragment.willDisappear();
		}
		Intent returnIntent = getIntent();
		returnIntent.putExtra(ARG_SECTION_NO, getViewModel().getSectionNo());
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Page count comes from the view model, and each page is a new fragment that knows only its
	 * position.
	 */
	public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return EditOneSectionActivity.this.getViewModel().getItemCount();
		}

		@Override
		public Fragment getItem(int position) {
			return EditOneSectionFragment.newInstance(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Page " + position;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return (EditOneSectionFragment) super.instantiateItem(container, position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			EditOneSectionActivity.this.mCurrentFragment = (EditOneSectionFragment)object;
			super.setPrimaryItem(container, position, object);
		}

		public EditOneSectionFragment getCurrentFragment() {
			return EditOneSectionActivity.this.mCurrentFragment;
		}

		/**
		 * On notifyDataSetChanged, the page at the view model's current position is reported as
		 * POSITION_NONE, so it is destroyed and rebuilt with fresh data. Every other page gets
		 * willDisappear and is kept as it is.
		 */
		@Override
		public int getItemPosition(@NonNull Object object) {
			EditOneSectionFragment fragment = (EditOneSectionFragment) object;
			int viewPos = EditOneSectionActivity.this.getViewModel().getPositionNo();
			if (viewPos == fragment.getPosition()) {
				return POSITION_NONE;
			}
			else {
				fragment.willDisappear();
				return POSITION_UNCHANGED;
			}
		}
	}

	public void onBackPressed() {
		doCancel();
	}

	/**
	 * Only the current fragment is reloaded after a configuration change; this is a no-op while no
	 * fragment has been made primary.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reloadData();
	}

	public EditOneSectionFragment getFragment() {
		return this.mCurrentFragment;
	}

	public void reloadData() {
		EditOneSectionFragment fragment = this.getFragment();
		if (fragment == null) {
			return;
		}
		fragment.reloadData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_exam_question);

		// mStatusBarHeight and mLayout must be set before the layout listener is added, because
		// every layout pass reads both.
		mStatusBarHeight = Globals.getStatusBarHeight(this);
		mLayout = findViewById(R.id.layout_take_question);
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		createNavigationBar(R.layout.actionbar_cancel_save, R.id.navigation_titleview, R.id.navigation_cancel,
				R.id.navigation_save, getString(R.string.edit_exam));

		setNavigationLeftBarButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				doCancel();
			}
		});

		// Mirrors doCancel when nothing changed. Otherwise it asks before saving, with a different
		// question when the view model has a non-empty exam server id; the result comes back
		// through saveEditSectionSuccess.
		setNavigationRightBarButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				EditOneSectionFragment fragment = EditOneSectionActivity.this.getFragment();
				if (fragment != null) {
					fragment.willDisappear();
				}
				if (!EditOneSectionActivity.this.getViewModel().isModified()) {
					Intent returnIntent = getIntent();
					setResult(Activity.RESULT_CANCELED, returnIntent);
					finish();
					return;
				}

				String msg = getString(R.string.want_update_exam_question);
				String strServerId = getViewModel().examServerId();
				if (!TextUtils.isEmpty(strServerId)) {
					msg = getString(R.string.want_update_server_exam_question);
				}

				EditOneSectionActivity.this.alertMessage(msg,
						EditOneSectionActivity.this.getString(R.string.yes), EditOneSectionActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getViewModel().saveEditSection();
					}
				});
			}
		});

		mVPQuestion = findViewById(R.id.question_pager);
		QuestionPagerAdapter pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
		mVPQuestion.setAdapter(pagerAdapter);
		// Swiping stays enabled, so the user can move between item pages by hand.
		mVPQuestion.setSwipeLocked(false);
		mNotified = 0;

		// showSection returns early while the pager has no adapter, so the adapter is attached
		// before the view model is bound.
		setModelView(this);
	}

	@Override
	public Class<EditOneSectionViewModel> getViewModelClass() {
		return EditOneSectionViewModel.class;
	}

	/**
	 * A null section is ignored. Otherwise the pages are rebuilt and the pager scrolls smoothly to
	 * the view model's position, guarded by mNotified.
	 */
	@Override
	public void showSection(MTOEditExamOneSection section, int sectionIndex)
	{
		if (section == null) {
			return;
		}

		hideKeyboard();
		setTitle(getViewModel().getPageTitle());

		if (null == mVPQuestion.getAdapter()) {
			return;
		}
		mVPQuestion.destroyDrawingCache();

		if (0 == mNotified) {
			mNotified++;
			mVPQuestion.getAdapter().notifyDataSetChanged();
			mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);
			mNotified--;
		}
	}

	@Override
	public void saveEditSectionSuccess(int nResult) {
		if (nResult != 0) {
			EditOneSectionActivity.this.alertMessage(EditOneSectionActivity.this.getString(R.string.saved_one_question_exam_need_review), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditOneSectionActivity.this.doFinish();
				}
			});
		}
		else {
			EditOneSectionActivity.this.alertMessage(EditOneSectionActivity.this.getString(R.string.saved_success), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditOneSectionActivity.this.doFinish();
				}
			});
		}
	}

	/**
	 * Gallery and camera images are first sent through UCrop, and the cropped result comes back
	 * here under UCrop.REQUEST_CROP. Results whose resultCode is not OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri imageUri;
		File imageFile;
		Bitmap bitmap;

		// 1002: picture chosen from gallery
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			if (null == data) {
				return;
			}

			imageUri = data.getData();
			if (null != imageUri) {
				startCrop(imageUri);
			}
		} else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
			if (null == data) {
				return;
			}

			final Uri resultUri = UCrop.getOutput(data);
			if (null == resultUri) {
				return;
			}

			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
				if (null != bitmap) {
					// The cropped bitmap always goes to the same cache file, so each crop
					// overwrites the one before; the file's absolute path is what the edit item
					// stores.
					File cacheDir = new File(Globals.getCacheRootPath());
					imageFile = new File(cacheDir, "descimg.jpg");
					FileUtil.saveBitmap(bitmap, imageFile);
					this.didChangeDescImage(imageFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
				toastLongMessage(e.toString());
			}

		// 1001: picture taken with the camera
		} else if (requestCode == 1001 && resultCode == RESULT_OK) {
			// The camera result is read from a fixed file in the cache root rather than from the
			// intent, so nothing is done if that file is absent.
			File cacheDir = new File(Globals.getCacheRootPath());
			imageFile = new File(cacheDir, "_camera_output.jpg");
			if (!imageFile.exists()){
				return;
			}
			imageUri = Uri.fromFile(imageFile);
			if (null == imageUri) {
				return;
			}
			startCrop(imageUri);
		// 1003: recorded sound
		}  else if (requestCode == 1003 && resultCode == RESULT_OK) {
			if (null == data) {
				return;
			}
			// The recorder returns its output path in the "filePath" extra.
			String fileName = (String) data.getExtras().get("filePath");
			File outFile = new File(fileName);
			this.didChangeDescAudio(outFile);
		// 1004: recorded video
		}  else if (requestCode == 1004 && resultCode == RESULT_OK) {
			if (null == data) {
				return;
			}
			String fileName = (String) data.getExtras().get("filePath");
			File outFile = new File(fileName);
			this.didChangeDescVideo(outFile);
		// 1005: edited image properties
		} else if (requestCode == 1005 && resultCode == RESULT_OK) {
			if (null == data) {
				return;
			}
			ArrayList<MTOProperty> array = (ArrayList<MTOProperty>) data.getExtras().get("ARG_PROPERTIES");
			this.didChangeImageDescProperties(array);
		}
	}

	/**
	 * Must be called before launching any picker or editor whose result is handled in
	 * onActivityResult; otherwise the result lands in the previously stored slot.
	 */
	public void willChangeDesc(int descType, int optionNo, int no) {
		mDescType = descType;
		mOptionNo = optionNo;
		mNo = no;
		return;
	}

	/**
	 * Stores the new file path as an image description at slot mNo, then has the current fragment
	 * redraw that description with the stored type and option.
	 */
	void didChangeDescImage(File imageFile) {
		MTOEditExamItem editItem = this.getViewModel().getEditItem();
		editItem.updateDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
		EditOneSectionFragment fragment = this.getFragment();
		if ( fragment!= null) {
			fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
		}
	}

	void didChangeDescAudio(File audioFile) {
		MTOEditExamItem editItem = this.getViewModel().getEditItem();
		editItem.updateDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
		EditOneSectionFragment fragment = this.getFragment();
		if ( fragment!= null) {
			fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
		}
	}

	void didChangeDescVideo(File videoFile) {
		MTOEditExamItem editItem = this.getViewModel().getEditItem();
		editItem.updateDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
		EditOneSectionFragment fragment = this.getFragment();
		if ( fragment!= null) {
			fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
		}
	}

	/**
	 * Applies only properties whose id is exactly "width" or "height". A value such as "120.5" is
	 * parsed to 120.5f and applied; an unparsable one such as "abc" throws, is swallowed, and the
	 * loop moves on to the remaining properties.
	 */
	void didChangeImageDescProperties(ArrayList<MTOProperty> properties) {
		MTOEditExamItem editItem = this.getViewModel().getEditItem();
		for (int i=0; i<properties.size(); i++){
			MTOProperty prop = properties.get(i);
			if (0 == prop.propertyId().compareTo("width")) {
				try {
					float width = Float.parseFloat(prop.value());
					editItem.updateDescImageWidth(mNo, 1, width);
					EditOneSectionFragment fragment = this.getFragment();
					if ( fragment!= null) {
						fragment.updateQuestionDescImageWidth(mDescType, mOptionNo, mNo, width);
					}
				}
				catch (Exception e) {

				}
			}
			else if (0 == prop.propertyId().compareTo("height")) {
				try {
					float height = Float.parseFloat(prop.value());
					editItem.updateDescImageHeight(mNo, 1, height);
					EditOneSectionFragment fragment = this.getFragment();
					if ( fragment!= null) {
						fragment.updateQuestionDescImageHeight(mDescType, mOptionNo, mNo, height);
					}
				}
				catch (Exception e) {

				}
			}
		}
	}

	public MTOEditExamOneSection getEditSection() {
		return getViewModel().getEditSection();
	}

	public MTOEditExamItem getEditItem() {
		return getViewModel().getEditItem();
	}

	public MTOEditExamItem getEditItem(int itemNo) {
		return getViewModel().getEditItem(itemNo);
	}

	/**
	 * The view model inserts the new description after slot no, and then the pages are refreshed
	 * so that the current page is rebuilt.
	 */
	void insertDescBelow(int descType, int optionNo, int no) {
		this.getViewModel().insertDescBelow(no);
		if (0 == mNotified) {
			mNotified++;
			mVPQuestion.getAdapter().notifyDataSetChanged();
			mNotified--;
		}
	}

	/**
	 * An empty description is deleted at once; a non-empty one is deleted only after the user
	 * confirms. Either way the pages are refreshed afterward under the mNotified guard.
	 */
	void deleteDesc(int descType, int optionNo, int no) {
		if (getViewModel().getEditItem().descNoIsEmpty(no)) {
			getViewModel().deleteDesc(no);
			if (0 == mNotified) {
				mNotified++;
				mVPQuestion.getAdapter().notifyDataSetChanged();
				mNotified--;
			}
			return;
		}
		EditOneSectionActivity.this.alertMessage(EditOneSectionActivity.this.getString(R.string.want_to_delete_desc_item),
				EditOneSectionActivity.this.getString(R.string.yes),
				EditOneSectionActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getViewModel().deleteDesc(no);

						if (0 == mNotified) {
							mNotified++;
							mVPQuestion.getAdapter().notifyDataSetChanged();
							mNotified--;
						}
					}
				});
	}
}
