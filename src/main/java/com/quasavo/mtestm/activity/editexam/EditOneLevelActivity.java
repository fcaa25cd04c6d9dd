/*
 * Hosts the editing screen for one exam level: a swipeable pager of EditOneLevelFragment pages
 * whose count and current position come from EditOneLevelViewModel. The view model pushes changes
 * back through showLevel and saveEditLevelSuccess, which refresh the pager or close the screen.
 * Media and property edits come back through onActivityResult and are written into the view
 * model's edit item. They target the description recorded by the last willChangeDesc call, and the
 * current fragment is then told to redraw it. Cancel, save and back each run the current
 * fragment's willDisappear before the view model's modified flag is read.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LockableViewPager;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneLevel;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneLevelView;
import com.quasavo.mtestm.viewmodel.editexam.EditOneLevelViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EditOneLevelActivity extends BaseEditQuestionActivity<IEditOneLevelView, EditOneLevelViewModel> implements IEditOneLevelView {
    /**
     * Intent extra key under which doFinish returns the view model's level number to the caller.
     */
    public final  static String ARG_LEVEL_NO = "ARG_LEVEL_NO";
    final static String TAG = "EditOneLevelActivity";
    /**
     * Page the pager last reported as primary through setPrimaryItem; getFragment returns it, and
     * it stays null until the pager has shown a page.
     */
    private EditOneLevelFragment mCurrentFragment;
    /**
     * Description target recorded by willChangeDesc and read by the didChange methods. mDescType
     * and mOptionNo only address the fragment's view, while mNo also picks the entry in the edit
     * item.
     */
    private int mDescType;
    private int mOptionNo;
    private int mNo;
    /**
     * Depth counter for pager notifications, raised around each notifyDataSetChanged so a nested
     * call made during one is skipped.
     */
    private Integer mNotified;

    private int mStatusBarHeight = 0;
    /**
     * Measured once, on the first layout pass where the hidden height exceeds the status bar
     * height, and never reset afterwards.
     */
    private int mKeyboardHeight = 0;
    private boolean mIsShowKeyboard;

    // Detects the soft keyboard showing/hiding from the change in visible window height
    private ViewTreeObserver.OnGlobalLayoutListener  globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            int visibleSize = r.bottom-r.top;
            // Window height not covered by the visible frame. Example: a 1920 high display with a
            // 72 status bar and no keyboard gives a visible 1848 and a diff of 72, read as hidden.
            // With an 800 keyboard the visible frame is 1048, the diff 872, so it is read as shown
            // and the keyboard height is stored as 800.
            int heightDiff = screenHeight - visibleSize;
            if (mKeyboardHeight == 0) {
                if (heightDiff > mStatusBarHeight) {
                    mKeyboardHeight = heightDiff - mStatusBarHeight;
                }
            }

            // The flag is flipped only on a crossing of the status bar threshold, so repeated
            // layout passes in the same state make no further show or hide calls.
            if (mIsShowKeyboard) {
                if (heightDiff <= mStatusBarHeight) {
                    mIsShowKeyboard = false;
                    onHideKeyboard();
                }
            } else {
                if (heightDiff > mStatusBarHeight) {
                    mIsShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Used by both back and the left bar button. With no modifications it returns RESULT_CANCELED
     * at once; otherwise it asks for confirmation first, and choosing no leaves the screen open.
     */
    public void doCancel() {
        // willDisappear runs before isModified is read, so the check sees whatever state the
        // fragment's disappear step leaves behind.
        EditOneLevelFragment f = getFragment();
        if (f != null) {
            f.willDisappear();
        }

        if (!getViewModel().isModified()) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        alertMessage(getString(R.string.want_discard_changes), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = getIntent();
                setResult(Activity.RESULT_CANCELED, intent);

                finish();
            }
        });
    }

    /**
     * Runs after a confirmed save. It returns RESULT_OK with the original intent plus the level
     * number, so the caller can tell which level changed.
     */
    public void doFinish() {
        EditOneLevelFragment f = getFragment();
        if (f != null) {
            f.willDisappear();
        }

        Intent intent = getIntent();
        intent.putExtra(ARG_LEVEL_NO, getViewModel().getLevelNo());
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        doCancel();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only the current page is reloaded; other pages rebuild when the pager next creates them.
        reloadData();
    }

    public EditOneLevelFragment getFragment() {
        return mCurrentFragment;
    }

    /**
     * Does nothing before the pager has reported a primary page.
     */
    public void reloadData() {
        EditOneLevelFragment f = getFragment();
        if (f == null) {
            return;
        }

        f.reloadData();
    }

    RelativeLayout mLayout;
    LockableViewPager mVPQuestion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_exam_question);

        // Read before the layout listener is registered, because every keyboard decision in the
        // listener compares against this height.
        mStatusBarHeight = Globals.getStatusBarHeight(this);

        mLayout = findViewById(R.id.layout_take_question);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        createNavigationBar(R.layout.actionbar_cancel_save, R.id.navigation_titleview, R.id.navigation_cancel, R.id.navigation_save, getString(R.string.edit_exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                doCancel();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditOneLevelFragment f = getFragment();
                if (f != null) {
                    f.willDisappear();
                }

                // When nothing changed, saving behaves like a cancel and returns RESULT_CANCELED
                // without asking.
                if (!getViewModel().isModified()) {
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_CANCELED, intent);

                    finish();
                    return;
                }

                String msg = getString(R.string.want_update_exam_question);
                // A non-empty server id switches the confirmation to the server-update wording;
                // either way, yes starts saveEditLevel and the result later arrives in
                // saveEditLevelSuccess.
                if (!TextUtils.isEmpty(getViewModel().examServerId())) {
                    msg = getString(R.string.want_update_server_exam_question);
                }

                alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        getViewModel().saveEditLevel();
                    }
                });
            }
        });

        mVPQuestion = findViewById(R.id.question_pager);
        QuestionPagerAdapter questionPageAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        mVPQuestion.setAdapter(questionPageAdapter);
        // The lockable pager is left unlocked, so the user can swipe between pages.
        mVPQuestion.setSwipeLocked(false);

        mNotified = new Integer(0);

        // Called after the pager has its adapter, since showLevel returns early while the adapter
        // is missing.
        setModelView(this);
    }

    @Override
    public Class<EditOneLevelViewModel> getViewModelClass() {
        return EditOneLevelViewModel.class;
    }

    @Override
    public void showLevel(MTOEditExamOneLevel level, int cNo) {
        if (level == null) {
            return;
        }

        hideKeyboard();

        setTitle(getViewModel().getPageTitle());

        if (mVPQuestion.getAdapter() == null) {
            return;
        }

        mVPQuestion.destroyDrawingCache();

        // Guards against re-entrant adapter notifications
        if (mNotified == 0) {
            mNotified++;

            // Through getItemPosition below, only the fragment at the view model's current
            // position is reported as POSITION_NONE, so that page is destroyed and recreated.
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);

            mNotified--;
        }
    }

    @Override
    public void saveEditLevelSuccess(int cNo) {
        if (cNo == 0) {
            alertMessage(getString(R.string.saved_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    doFinish();
                }
            });
        }
        else {
            alertMessage(getString(R.string.saved_one_question_exam_need_review), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    doFinish();
                }
            });
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked content arrives as a URI in the result data and goes to cropping; a null result
        // or URI is ignored.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                return;
            }

            startCrop(selectedImage);
        } else if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // The cropped URI is read back with UCrop.getOutput.
            final Uri resultUri = UCrop.getOutput(data);

            if (resultUri == null) {
                return;
            }

            try {
                // The cropped image is decoded and re-saved under a fixed name in the cache root,
                // so each new crop overwrites the previous descimg.jpg before its path is stored
                // in the edit item.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                if (bitmap != null) {
                    File dir = new File(Globals.getCacheRootPath());
                    File descFile = new File(dir, "descimg.jpg");
                    FileUtil.saveBitmap(bitmap, descFile);

                    didChangeDescImage(descFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                toastLongMessage(e.toString());
            }
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

            // This branch reads no result data. It expects the launched activity to have written
            // _camera_output.jpg in the cache root, and it returns if that file is absent.
            File dir = new File(Globals.getCacheRootPath());
            File mediaFile = new File(dir, "_camera_output.jpg");
            if (!mediaFile.exists()) {
                return;
            }

            Uri selectedImage = Uri.fromFile(mediaFile);
            if (selectedImage == null) {
                return;
            }

            startCrop(selectedImage);
        } else if (requestCode == 1003  && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // The launched activity must put a String under "filePath"; the file is passed on as
            // the new audio description without an existence check.
            String filePath = (String) data.getExtras().get("filePath");
            didChangeDescAudio(new File(filePath));
        } else if (requestCode == 1004  && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            String filePath = (String) data.getExtras().get("filePath");
            didChangeDescVideo(new File(filePath));
        } else if (requestCode == 1005  && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // Expects an ArrayList of MTOProperty under ARG_PROPERTIES, applied to the description
            // chosen by willChangeDesc.
            ArrayList<MTOProperty> properties = (ArrayList<MTOProperty>) data.getExtras().get("ARG_PROPERTIES");
            didChangeImageDescProperties(properties);
        }
    }

    /**
     * Must be called before starting any of the picker or editor activities above, since the
     * result handlers have no other record of which description they should update.
     */
    public void willChangeDesc(int cNo, int optionNo, int no)
    {
        mDescType = cNo;
        mOptionNo = optionNo;
        mNo = no;
    }

    /**
     * Stores the absolute path as an image description at index mNo, then asks the current
     * fragment to redraw that description.
     */
    void didChangeDescImage(File file)
    {
        getViewModel().getEditItem().updateDesc(mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());

        EditOneLevelFragment f = getFragment();
        if (f != null) {
            f.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    void didChangeDescAudio(File file)
    {
        getViewModel().getEditItem().updateDesc(mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());

        EditOneLevelFragment f = getFragment();
        if (f != null) {
            f.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    void didChangeDescVideo(File file)
    {
        getViewModel().getEditItem().updateDesc(mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());

        EditOneLevelFragment f = getFragment();
        if (f != null) {
            f.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    void didChangeImageDescProperties(ArrayList<MTOProperty> properties)
    {
        MTOEditExamItem editItem = getViewModel().getEditItem();
        // Only the ids "width" and "height" are acted on; other properties are skipped. A value
        // that fails Float.parseFloat is dropped silently and the loop moves on to the next
        // property.
        for (int i = 0; i < properties.size(); i++) {
            MTOProperty p = properties.get(i);
            if (p.propertyId().compareTo("width") == 0) {
                try {
                    float value = Float.parseFloat(p.value());
                    // Example: a width property with value "120.5" stores 120.5 for description
                    // mNo and pushes the same number to the current fragment's view.
                    editItem.updateDescImageWidth(mNo, 1, value);

                    EditOneLevelFragment f = getFragment();
                    if (f != null) {
                        f.updateQuestionDescImageWidth(mDescType, mOptionNo, mNo, value);
                    }
                } catch (Exception e) {

                }
            } else if (p.propertyId().compareTo("height") == 0) {
                try {
                    float value = Float.parseFloat(p.value());
                    editItem.updateDescImageHeight(mNo, 1, value);

                    EditOneLevelFragment f = getFragment();
                    if (f != null) {
                        f.updateQuestionDescImageHeight(mDescType, mOptionNo, mNo, value);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    public MTOEditExamOneLevel getEditLevel()
    {
        return getViewModel().getEditLevel();
    }

    public MTOEditExamItem getEditItem()
    {
        return getViewModel().getEditItem();
    }

    public MTOEditExamItem getEditItem(int cNo)
    {
        return getViewModel().getEditItem(cNo);
    }

    /**
     * Only the description number reaches the view model; cNo and optionNo are not used here.
     */
    void insertDescBelow(final int cNo, final int optionNo, final int no)
    {
        getViewModel().insertDescBelow(no);

        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void deleteDesc(int cNo, int optionNo, final int no)
    {
        // An empty description is removed immediately, while one with content needs a yes in the
        // confirmation dialog first. Either path refreshes the pager afterwards.
        if (getViewModel().getEditItem().descNoIsEmpty(no)) {
            getViewModel().deleteDesc(no);

            if (mNotified == 0) {
                mNotified++;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                mNotified--;
            }

            return;
        }

        alertMessage(getString(R.string.want_to_delete_desc_item), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                getViewModel().deleteDesc(no);

                if (mNotified == 0) {
                    mNotified++;
                    mVPQuestion.getAdapter().notifyDataSetChanged();
                    mNotified--;
                }
            }
        });
    }

    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page count is read from the view model on each call, so it must already reflect
            // inserts or deletes before notifyDataSetChanged is called.
            return getViewModel().getItemCount();
        }

        @Override
        public Fragment getItem(final int position) {
            return EditOneLevelFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the zero-based position, so the first page is "Page 0".
            return "Page " + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return (EditOneLevelFragment) super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // Records the page the pager treats as primary, which is the fragment every
            // getFragment caller acts on.
            mCurrentFragment = (EditOneLevelFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public EditOneLevelFragment getCurrentFragment()
        {
            return mCurrentFragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            EditOneLevelFragment f = (EditOneLevelFragment) object;
            if (getViewModel().getPositionNo() == f.getPosition()) {
                return POSITION_NONE;
            } else {
                f.willDisappear();
                return POSITION_UNCHANGED;
            }
        }
    }

    private void onShowKeyboard() {
    }

    private void onHideKeyboard() {
    }
}
