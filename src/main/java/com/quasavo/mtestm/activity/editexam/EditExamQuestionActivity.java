/*
 * Hosts an exam editor in which each page of a ViewPager is an EditExamQuestionFragment and the
 * view model supplies the page count and current position. The view model drives the screen
 * through showQuestion and showSection once onCreate registers this activity with setModelView;
 * page swipes go back to it through gotoPositionNo. Picked or captured images, audio, video and
 * image sizes come back through onActivityResult, and are written into the item that the last
 * willChangeDesc call chose. Between onStart and onStop a repeating timer saves a draft, after
 * first letting the current fragment flush its edits.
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
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LockableViewPager;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionDescView;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamQuestionView;
import com.quasavo.mtestm.viewmodel.editexam.EditExamQuestionViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements IEditExamQuestionView, so the view model calls back into this activity. Most edit
 * actions change the exam item and then refresh the pager through notifyDataSetChanged.
 */
public class EditExamQuestionActivity extends BaseEditQuestionActivity<IEditExamQuestionView, EditExamQuestionViewModel> implements IEditExamQuestionView {
    @Override
    public Class<EditExamQuestionViewModel> getViewModelClass() {
        return EditExamQuestionViewModel.class;
    }

    /**
     * Adapter that maps each view-model position to a new fragment. It also records the fragment
     * the pager treats as primary, so the activity can reach the page being edited.
     */
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count is read again from the view model on each call, so inserting or
            // deleting an item only needs notifyDataSetChanged to show.
            return getViewModel().getItemCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from its position alone. The fragment reads its own data for that
            // position.
            return com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            return (com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment) super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for the page in view, so mCurrentFragment follows swipes.
            // getFragment and every flush or refresh in the activity depend on it.
            mCurrentFragment = (EditExamQuestionFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * Decides, on each notifyDataSetChanged, which pages are rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = (com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment) object;
            // Only the fragment at the view model's current position returns POSITION_NONE, so the
            // pager destroys it and makes a new one from the changed data. For example, with
            // position 2 current, the page at 2 is rebuilt, and pages 1 and 3 stay after being
            // told to give up their edits.
            if (getViewModel().getPositionNo() == fragment.getPosition()) {
                return POSITION_NONE;
            } else {
                // Before a kept page stays as it is, willDisappear lets it hand its pending edits
                // back.
                fragment.willDisappear();
                return POSITION_UNCHANGED;
            }
        }
    }

    static final String TAG = "EditQuestionActivity";
    RelativeLayout mLayout;
    LockableViewPager mVPQuestion;

    /**
     * Height taken by the status bar. The keyboard check treats any hidden height above this value
     * as the keyboard.
     */
    private int mStatusBarHeight;

    public void onStart()
    {
        super.onStart();

        // The preference is in minutes. For example, a setting of 5 gives 300 seconds, and each
        // post below waits 300000 ms.
        final int seconds = MTOPrefs.getAutoSaveDraftInterval() * 60;
        // A handler is made only if there is none, so one timer runs at a time. onStop sets it to
        // null, so the next onStart builds a fresh timer with the interval read again.
        if (mSaveDraftTimerHandler == null) {
            mSaveDraftTimerHandler = new android.os.Handler();
            mSaveDraftRunnable = new Runnable() {
                public void run() {
                    if (getViewModel() != null) {
                        // The current fragment is flushed before saving, so text still in its
                        // views goes into the draft.
                        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
                        if (fragment != null) {
                            fragment.willDisappear();
                        }

                        getViewModel().saveDraft(true);
                    }

                    // The runnable posts itself again, so saving repeats at the same interval
                    // until onStop removes it.
                    mSaveDraftTimerHandler.postDelayed(this, seconds * 1000);
                }
            };
            mSaveDraftTimerHandler.postDelayed(mSaveDraftRunnable, seconds * 1000);
        }
    }

    public void onStop()
    {
        super.onStop();

        // The pending save is cancelled and the handler dropped, so no draft save runs while the
        // activity is stopped.
        if (mSaveDraftTimerHandler != null) {
            mSaveDraftTimerHandler.removeCallbacks(mSaveDraftRunnable);
            mSaveDraftTimerHandler = null;
        }
    }

    /**
     * Both fields are set only in onStart and cleared in onStop. The runnable reads the handler
     * field when it posts itself again.
     */
    private Handler mSaveDraftTimerHandler = null;
    private Runnable mSaveDraftRunnable;

    /**
     * Shared exit path for the back key, the back bar button and deletions. It flushes the
     * fragment first, so edits on screen reach the model before the activity ends.
     */
    public void doFinish() {
        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.willDisappear();
        }

        // Returns RESULT_OK with the same intent that started the activity, so the caller gets
        // back whatever extras it passed in.
        setResult(Activity.RESULT_OK, getIntent());
        this.finish();
    }

    @Override
    public void onBackPressed() {
        doFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the current fragment reloads its data to match the new configuration.
        this.reloadData();
    }

    /**
     * mKeyboardHeight is measured once, the first time the hidden height is larger than the status
     * bar, and is not changed after that. mIsShowKeyboard holds the last keyboard state seen, so
     * hooks fire only when it changes.
     */
    private int mKeyboardHeight;
    private boolean mIsShowKeyboard;
    /**
     * Set by the adapter's setPrimaryItem. It is null until the pager has chosen a primary page,
     * and every caller checks for that.
     */
    private EditExamQuestionFragment mCurrentFragment;

    public com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment getFragment() {
        return mCurrentFragment;
    }

    /**
     * Does nothing before the pager has a current page.
     */
    public void reloadData() {
        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }

        fragment.reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_exam_question);

        // Data the view model marks as abnormal ends the activity before any views are set up. The
        // early return also skips setModelView, so the view model never gets this view.
        if (this.getViewModel().getIsDataAbnormal()) {
            toastMessage(MTestMApplication.sContext.getString(R.string.abnormal_data_encountered));
            finish();
            return;
        }

        mStatusBarHeight = Globals.getStatusBarHeight(this);

        mLayout = (RelativeLayout)findViewById(R.id.layout_take_question);
        ViewTreeObserver observer = mLayout.getViewTreeObserver();
        // Keyboard show and hide are found by watching each layout pass of the root layout.
        observer.addOnGlobalLayoutListener(this.globalLayoutListener);

        createNavigationBar(R.layout.actionbar_edit_exam_question, R.id.navigation_titleview, R.id.navigation_back, R.id.navigation_update, getString(R.string.edit_exam));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mVPQuestion = (LockableViewPager) findViewById(R.id.question_pager);
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(getSupportFragmentManager());
        mVPQuestion.setAdapter(adapter);
        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }
            public void onPageScrolled(int position, float offset, int offsetPx) {
            }
            // Each swipe moves the view model to the page's position, and this keeps the model and
            // the pager in step.
            public void onPageSelected(int position) {
                EditExamQuestionActivity.this.getViewModel().gotoPositionNo(position);
            }
        });
        // Leaves swiping on, so the user can page between items directly.
        mVPQuestion.setSwipeLocked(false);

        // Re-entry counter around notifyDataSetChanged. Each guarded block runs only at 0, raises
        // it while notifying and lowers it afterwards, so a call that arrives during a refresh
        // skips a second notify.
        mNotified = new Integer(0);

        this.setModelView(this);
    }

    /**
     * The keyboard is inferred from how much of the screen the window can't currently show.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();
            // r is filled with the still visible area of the window
            mLayout.getWindowVisibleDisplayFrame(r);

            int  screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            // For example, a screen 1920 high with a visible frame 1000 high gives 920. With a 72
            // status bar this counts as keyboard shown, and the first such pass records a keyboard
            // height of 848.
            int heightDiff = screenHeight - (r.bottom - r.top);
            if (mKeyboardHeight == 0 && heightDiff > mStatusBarHeight) {
                mKeyboardHeight = heightDiff - mStatusBarHeight;
            }

            if (mIsShowKeyboard) {
                // A hidden height no larger than the status bar means the keyboard has closed. The
                // hook is called only on that change.
                if (heightDiff <= mStatusBarHeight) {
                    mIsShowKeyboard = false;
                    onHideKeyboard();
                }
            }
            else {
                // A hidden height larger than the status bar while the keyboard was marked closed
                // counts as it opening.
                if (heightDiff > mStatusBarHeight) {
                    mIsShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };

    private void onShowKeyboard() {
    }

    private void onHideKeyboard() {
    }

    private Integer mNotified;
    @Override
    public void showQuestion(MTOEditExam exam, int positionNo, int questionNo) {
        // A null exam is ignored, and the title and pager stay as they are.
        if (exam == null) {
            return;
        }

        this.hideKeyboard();
        // questionNo starts at 0, so question 0 shows as 1 in the title.
        setTitle(String.format(Locale.US, getString(R.string.question_no_n), questionNo + 1));

        if (mVPQuestion.getAdapter() == null) {
            return;
        }
        mVPQuestion.destroyDrawingCache();
        // setCurrentItem can call onPageSelected and so gotoPositionNo. If that leads back here,
        // the counter stops a nested notify during the refresh.
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            // The pager moves to the view model's position after the refresh, so the rebuilt page
            // is the one shown.
            mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);
            --mNotified;
        }
    }

    @Override
    public void showSection(MTOEditExam exam, int positionNo, int sectionNo) {
        if (exam == null) {
            return;
        }

        this.hideKeyboard();
        // sectionNo starts at 0, so the first section shows as 1.
        setTitle(String.format(Locale.US, getString(R.string.section_no_n), sectionNo + 1));

        if (mVPQuestion.getAdapter() == null) {
            return;
        }
        mVPQuestion.destroyDrawingCache();
        // Unlike showQuestion, this refresh is not guarded by mNotified.
        mVPQuestion.getAdapter().notifyDataSetChanged();
        mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);
    }

    /**
     * Target of the next media or property result: a description kind, an option index and a
     * description index. willChangeDesc sets them before the picker opens, and the didChange
     * methods read them when the result comes back.
     */
    private int mDescType;
    private int mOptionNo;
    private int mNo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // An image picked by its URI is sent on to cropping. The crop result is handled in the
        // UCrop branch.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (resultIntent == null) {
                return;
            }

            Uri sourceUri = resultIntent.getData();
            if (sourceUri == null) {
                return;
            }
            startCrop(sourceUri);
        }
        else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (resultIntent == null) {
                return;
            }

            // The cropped image's URI comes from the UCrop result. It is loaded as a bitmap and
            // copied into the cache.
            Uri sourceUri = UCrop.getOutput(resultIntent);
            if (sourceUri == null) {
                return;
            }

            Bitmap image;
            try {
                image = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
                if (image != null) {
                    File cacheRootFolder = new File(Globals.getCacheRootPath());
                    // The cropped image always goes to the same cache file, so each new crop
                    // overwrites the last one before its path is stored in the item.
                    File imageFile = new File(cacheRootFolder, "descimg.jpg");
                    FileUtil.saveBitmap(image, imageFile);
                    didChangeDescImage(imageFile);
                }
            }
            catch (IOException e) {
                // A failed read or write is shown to the user, and the description stays
                // unchanged.
                e.printStackTrace();
                toastLongMessage(e.toString());
            }
        }
        else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // This branch reads no intent data. It expects the image at a fixed cache path and
            // drops the result when that file is absent.
            File cacheRootFolder = new File(Globals.getCacheRootPath());
            File cameraOutputFile = new File(cacheRootFolder, "_camera_output.jpg");
            if (!cameraOutputFile.exists()) {
                return;
            }

            Uri sourceUri = Uri.fromFile(cameraOutputFile);
            if (sourceUri == null) {
                return;
            }

            startCrop(sourceUri);
        }
        else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            if (resultIntent == null) {
                return;
            }

            if (resultIntent == null) {
                return;
            }

            Uri sourceUri = resultIntent.getData();
            if (sourceUri == null) {
                return;
            }

            File cacheRootFolder = new File(Globals.getCacheRootPath());
            MTOString audioName = new MTOString();
            MTOString audioPath = new MTOString();
            // Asks the exam manager for a free file name in the cache folder from the base name
            // and extension. The result comes back through the two MTOString out-parameters.
            Globals.examManager().localGetAvailableFileName(cacheRootFolder.getAbsolutePath(), "exam_audio", "mp3", audioName, audioPath);

            // The picked audio is copied into the app's own file. If the copy fails, a permission
            // message is shown and the item stays unchanged.
            boolean rc = FileUtil.copyFileUriToLocal(this, sourceUri, audioName.value);
            if (rc) {
                didChangeDescAudio(new File(audioName.value));
            }
            else {
                alertMessage(getString(R.string.no_permission_to_access_file));
            }
        }
        else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            if (resultIntent == null) {
                return;
            }

            if (resultIntent == null) {
                return;
            }

            Uri sourceUri = resultIntent.getData();
            if (sourceUri == null) {
                return;
            }

            File cacheRootFolder = new File(Globals.getCacheRootPath());
            MTOString videoName = new MTOString();
            MTOString videoPath = new MTOString();
            // Same as the audio branch, but with a video base name and extension.
            Globals.examManager().localGetAvailableFileName(cacheRootFolder.getAbsolutePath(), "exam_video", "mp4", videoName, videoPath);

            boolean rc = FileUtil.copyFileUriToLocal(this, sourceUri, videoName.value);
            if (rc) {
                didChangeDescVideo(new File(videoName.value));
            }
            else {
                alertMessage(getString(R.string.no_permission_to_access_file));
            }
        }
        else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            if (resultIntent == null) {
                return;
            }

            Bundle bundle = resultIntent.getExtras();
            // The result carries the edited image properties as a list under ARG_PROPERTIES, and
            // they are applied to the chosen description.
            ArrayList<MTOProperty> props = (ArrayList<MTOProperty>)bundle.get("ARG_PROPERTIES");
            didChangeImageDescProperties(props);
        }
    }

    /**
     * Must be called before starting any picker, since the result is written to whatever target
     * these fields hold when it arrives.
     */
    public void willChangeDesc(int descType, int optionNo, int no) {
        mDescType = descType;
        mOptionNo = optionNo;
        mNo = no;
    }

    /**
     * Option and Response descriptions are found by option index and description index.
     * Explanation, main and plain question descriptions use the description index alone, and every
     * other type falls to the plain description.
     */
    void didChangeDescImage(File imageFile) {
        MTOEditExamItem draftItem = getViewModel().getExamItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            draftItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Response) {
            draftItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            draftItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            draftItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        }
        else {
            draftItem.updateDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        }

        // After the model changes, only that description's view in the current fragment is
        // refreshed, not the whole pager.
        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Same dispatch as for images, storing the copied audio file's absolute path as an audio
     * description.
     */
    void didChangeDescAudio(File audioFile) {
        MTOEditExamItem draftItem = getViewModel().getExamItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            draftItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Response) {
            draftItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            draftItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            draftItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }
        else {
            draftItem.updateDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }

        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Same dispatch as for images, storing the copied video file's absolute path as a video
     * description.
     */
    void didChangeDescVideo(File videoFile) {
        MTOEditExamItem draftItem = getViewModel().getExamItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            draftItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Response) {
            draftItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            draftItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }
        else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            draftItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }
        else {
            draftItem.updateDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }

        com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Only width and height are used, and any other property id is ignored. Each one is parsed as
     * a float and written to the model, then to the fragment's view.
     */
    void didChangeImageDescProperties(ArrayList<MTOProperty> props) {
        float itemValue;
        MTOEditExamItem draftItem = getViewModel().getExamItem();
        for (int i = 0; i < props.size(); ++i) {
            MTOProperty item = props.get(i);
            if (item.propertyId().compareTo("width") == 0) {
                try {
                    // A value that fails to parse skips just that property. For example, width
                    // "120" with height "abc" sets width 120.0 and leaves height as it was.
                    itemValue = Float.parseFloat(item.value());

                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        draftItem.updateOptionDescImageWidth(mOptionNo, mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        draftItem.updateMatchingDescImageWidth(mOptionNo, mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        draftItem.updateExplanationDescImageWidth(mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        draftItem.updateMainDescImageWidth(mNo, 1, itemValue);
                    } else {
                        draftItem.updateDescImageWidth(mNo, 1, itemValue);
                    }

                    com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.updateQuestionDescImageWidth(mDescType, mOptionNo, mNo, itemValue);
                    }
                } catch (Exception e) {
                    continue;
                }
            } else if (item.propertyId().compareTo("height") == 0) {
                try {
                    itemValue = Float.parseFloat(item.value());

                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        draftItem.updateOptionDescImageHeight(mOptionNo, mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        draftItem.updateMatchingDescImageHeight(mOptionNo, mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        draftItem.updateExplanationDescImageHeight(mNo, 1, itemValue);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        draftItem.updateMainDescImageHeight(mNo, 1, itemValue);
                    } else {
                        draftItem.updateDescImageHeight(mNo, 1, itemValue);
                    }

                    com.quasavo.mtestm.activity.editexam.EditExamQuestionFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.updateQuestionDescImageHeight(mDescType, mOptionNo, mNo, itemValue);
                    }
                }
                catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Direct pass-throughs to the view model's exam and current item.
     */
    public MTOEditExam getExam() { return getViewModel().getExam(); }
    public MTOEditExamItem getExamItem() { return getViewModel().getExamItem(); }

    void onChangeMaterialType(int itemDescMode) {
        // The main description mode is stored on the exam for the item at the current position.
        this.getExam().setItemMainDescMode(itemDescMode, this.getViewModel().getPositionNo());
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * Sets the type and saves it as the preferred default. It then makes sure the counts the type
     * needs are non-zero, using saved defaults when the item has none, and refreshes the pager.
     */
    void onChangeQuestionType(int questionType) {
        getExamItem().setQuestionType(questionType);
        MTOPrefs.setQuestionType(questionType);

        if (questionType == MTOQuestion.MTQuestionType_SingleChoice || questionType == MTOQuestion.MTQuestionType_FixedSingleChoice
         || questionType == MTOQuestion.MTQuestionType_MultipleChoice || questionType == MTOQuestion.MTQuestionType_FixedMultipleChoice
         || questionType == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore || questionType == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
         || questionType == MTOQuestion.MTQuestionType_Matching || questionType == MTOQuestion.MTQuestionType_Correction) {
            // An item that already has options keeps its count. For example, a new choice question
            // with 0 options and a saved default of 4 gets 4 options.
            int optionsCount = getExamItem().choiceOptionsCount();
            if (optionsCount == 0) {
                optionsCount = MTOPrefs.getQuestionOptionsCount();
            }
            onChangeOptionsCount(optionsCount);
        }
        else if (questionType == MTOQuestion.MTQuestionType_FillInBlank || questionType == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
         || questionType == MTOQuestion.MTQuestionType_Unordered_FillInBlank
         || questionType == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            int blanksCount = getExamItem().fillInBlankCount();
            if (blanksCount == 0) {
                blanksCount = MTOPrefs.getQuestionBlanksCount();
                // Here the pager is refreshed as soon as the default is taken, before the count is
                // applied.
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeBlanksCount(blanksCount);
        }
        // Matching is also one of the choice types above, so a matching item gets both an option
        // count and a response count. With a default of 4 on an empty item, both become 4.
        if (questionType == MTOQuestion.MTQuestionType_Matching) {
            int matchesCount = getExamItem().matchingOptionsCount();
            if (matchesCount == 0) {
                matchesCount = MTOPrefs.getQuestionOptionsCount();
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeResponsesCount(matchesCount);
        }

        // mNotified is still 0 here, so each count method called above has already done its own
        // refresh, and this one follows them.
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeOptionsCount(int optionsCount) {
        getExamItem().setOptionCount(optionsCount);
        // The new count is also saved as the default for later questions.
        MTOPrefs.setQuestionOptionsCount(optionsCount);
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeBlanksCount(int blanksCount) {
        getExamItem().setFillInBlankCount(blanksCount);
        MTOPrefs.setQuestionBlanksCount(blanksCount);
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * A correction item keeps its option count and blank count equal. For example, 3 sets 3
     * options and 3 blanks and saves both as defaults.
     */
    void onChangeCorrectionsCount(int correctionsCount) {
        getExamItem().setOptionCount(correctionsCount);
        MTOPrefs.setQuestionOptionsCount(correctionsCount);

        getExamItem().setFillInBlankCount(correctionsCount);
        MTOPrefs.setQuestionBlanksCount(correctionsCount);
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * Unlike the option and blank counts, the response count is not saved as a preference.
     */
    void onChangeResponsesCount(int responsesCount) {
        getExamItem().setMatchingCount(responsesCount);
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * The insert methods only delegate. Any refresh of the pager has to come from the view model's
     * callbacks.
     */
    void onInsertSectionAbove() {
        this.getViewModel().insertSectionAbove();
    }

    void onInsertQuestionAbove() {
        this.getViewModel().insertQuestionAbove();
    }

    void onInsertQuestionBelow() {
        this.getViewModel().insertQuestionBelow();
    }

    void onDeleteQuestion() {
        // An empty question is deleted without asking. Otherwise the user confirms first, and both
        // paths refresh and then leave the editor.
        if (this.getViewModel().questionIsEmpty()) {
            this.getViewModel().deleteQuestion();
            if (mNotified == 0) {
                ++mNotified;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                --mNotified;
            }
            this.doFinish();
            return;
        }

        alertMessage(getString(R.string.want_to_delete_question), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteQuestion();
                if (mNotified == 0) {
                    ++mNotified;
                    mVPQuestion.getAdapter().notifyDataSetChanged();
                    --mNotified;
                }
                doFinish();
            }
        });
    }

    void onDeleteSection() {
        // Same flow as deleting a question, using the section's emptiness check and confirmation
        // text.
        if (this.getViewModel().sectionIsEmpty()) {
            this.getViewModel().deleteSection();
            if (mNotified == 0) {
                ++mNotified;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                --mNotified;
            }
            this.doFinish();
            return;
        }

        alertMessage(getString(R.string.want_to_delete_section), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteSection();
                if (mNotified == 0) {
                    ++mNotified;
                    mVPQuestion.getAdapter().notifyDataSetChanged();
                    --mNotified;
                }
                doFinish();
            }
        });
    }

    void insertDescBelow(int descType, int optionNo, int descNo) {
        // The view model adds a description after descNo, and the refresh rebuilds the current
        // page to show it.
        getViewModel().insertDescBelow(descType, optionNo, descNo);
        if (mNotified == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * Emptiness is checked with the same type dispatch as the media updates. An empty description
     * is removed at once, and one with content needs confirmation. Unlike deleting a question, the
     * editor stays open.
     */
    void deleteDesc(int descType, int optionNo, int descNo) {
        MTOEditExamItem draftItem = getViewModel().getExamItem();
        boolean isEmpty;
        if (descType == EditQuestionDescView.DescType_Option) {
            isEmpty = draftItem.optionDescNoIsEmpty(optionNo, descNo);
        }
        else if (descType == EditQuestionDescView.DescType_Response) {
            isEmpty = draftItem.matchingDescNoIsEmpty(optionNo, descNo);
        }
        else if (descType == EditQuestionDescView.DescType_Explanation) {
            isEmpty = draftItem.explanationDescNoIsEmpty(descNo);
        }
        else if (descType == EditQuestionDescView.DescType_MainDesc) {
            isEmpty = draftItem.mainDescNoIsEmpty(descNo);
        }
        else {
            isEmpty = draftItem.descNoIsEmpty(descNo);
        }

        if (isEmpty) {
            getViewModel().deleteDesc(descType, optionNo, descNo);
            if (mNotified == 0) {
                ++mNotified;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                --mNotified;
            }
            return;
        }

        alertMessage(getString(R.string.want_to_delete_desc_item), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog callback uses the method's parameters directly.
                getViewModel().deleteDesc(descType, optionNo, descNo);
                if (mNotified == 0) {
                    ++mNotified;
                    mVPQuestion.getAdapter().notifyDataSetChanged();
                    --mNotified;
                }
            }
        });
    }

}
