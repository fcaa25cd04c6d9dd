/*
 * Edits a list of questions one page at a time, with each page of a ViewPager being an
 * EditUDBQuestionFragment built for its position index. The view model holds the items and the
 * current position. Swipes report the new position to it, and its showQuestion callback refreshes
 * the adapter and moves the pager. Media picked in other activities comes back through
 * onActivityResult and is written into the description slot that willChangeDesc recorded
 * beforehand. Type and count edits change the current edit item, store defaults in MTOPrefs, and
 * refresh the pager behind the mNotified guard. Cancel returns RESULT_CANCELED, and a successful
 * save returns the question id with RESULT_OK.
 */
package com.quasavo.mtestm.activity.editexam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LockableViewPager;
import com.quasavo.mtestm.activity.editexam.view.EditQuestionDescView;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditUDBQuestionView;
import com.quasavo.mtestm.viewmodel.editexam.EditUDBQuestionViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class EditUDBQuestionActivity extends BaseEditQuestionActivity<IEditUDBQuestionView, EditUDBQuestionViewModel> implements IEditUDBQuestionView {
    static final String TAG = "EditUDBQuestionActivity";

    /**
     * Extra key under which doFinish hands the view model's question id back to the launching
     * activity.
     */
    public static final String ARG_QUESTION_ID                  = "ARG_QUESTION_ID";

    /**
     * Fragment the adapter last reported as its primary item. It stays null until the pager's
     * first setPrimaryItem, so every reader checks for null.
     */
    private EditUDBQuestionFragment mCurrentFragment;

    /**
     * Kind of description slot targeted by the next media or property result, compared against the
     * EditQuestionDescView.DescType_ constants; any unmatched value falls through to the plain
     * updateDesc branch.
     */
    private int mDescType;
    /**
     * Option or response index of the target slot; only the Option and Response kinds pass it on.
     */
    private int mOptionNo;
    /**
     * Position of the target description item within its list.
     */
    private int mNo;
    /**
     * Re-entrancy counter: each refresh block runs notifyDataSetChanged only while this is zero
     * and holds it at one meanwhile, so a refresh reached from inside another (for example via
     * setCurrentItem firing onPageSelected) skips its own notify.
     */
    private Integer mNotified;

    /**
     * Root layout whose visible window frame is measured to detect the soft keyboard.
     */
    RelativeLayout mLayout;

    /**
     * Pager showing one question fragment per view model item; its adapter is always a
     * QuestionPagerAdapter.
     */
    LockableViewPager mVPQuestion;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Lets the current fragment run willDisappear before returning the unchanged launch intent as
     * RESULT_CANCELED.
     */
    public void doCancel() {
        EditUDBQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.willDisappear();
        }
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Reached from saveEditQuestionSuccess and from an OK result of the add-question screen
     * (request 1006); the id is read after the fragment's willDisappear.
     */
    public void doFinish() {
        EditUDBQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.willDisappear();
        }

        // Reuses the launching intent so its original extras go back alongside the question id.
        Intent intent = getIntent();
        intent.putExtra(ARG_QUESTION_ID,  getViewModel().getQuestionId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the left bar button: no id is returned.
        doCancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity handles the change itself and is not
        // recreated, so the visible fragment must redraw for the new configuration.
        reloadData();
    }

    public EditUDBQuestionFragment getFragment() {
        return mCurrentFragment;
    }

    /**
     * No-op until the pager has set a primary fragment.
     */
    public void reloadData() {
        EditUDBQuestionFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }
        fragment.reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_exam_question);

        // Read before the layout listener is attached, because that listener compares every
        // measurement against this height.
        mStatusBarHeight = Globals.getStatusBarHeight(this);

        mLayout = (RelativeLayout) findViewById(R.id.layout_take_question);
        // Fires on each layout pass; the listener turns visible-frame changes into keyboard
        // shown/hidden transitions.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // New and existing questions get different action bar layouts, but both expose the same
        // title, cancel and update ids used below.
        if (getViewModel().isNewQuestion()) {
            createNavigationBar(
                    R.layout.actionbar_new_udb_question,
                    R.id.navigation_titleview,
                    R.id.navigation_cancel,
                    R.id.navigation_update,
                    getString(R.string.edit_exam));
        } else {
            createNavigationBar(
                    R.layout.actionbar_edit_udb_question,
                    R.id.navigation_titleview,
                    R.id.navigation_cancel,
                    R.id.navigation_update,
                    getString(R.string.edit_exam));
        }
        setNavigationLeftBarButton(new View.OnClickListener() {
            public void onClick(View v) {
                doCancel();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            public void onClick(View v) {
                // The fragment flushes its state first so the edit question handed over below is
                // current.
                EditUDBQuestionFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.willDisappear();
                }
                Intent intent = new Intent();
                intent.setClass(EditUDBQuestionActivity.this, UDBAddQuestionActivity.class);
                intent.putExtra("ARG_UDB_ADD_MODE", 1);
                // Passes the edit question by instance handle; an OK result for request 1006
                // finishes this screen too.
                intent.putExtra("ARG_EDIT_QUESTION_HANDLE", getViewModel().getEditQuestion().getInstanceHandle());
                startActivityForResult(intent, 1006);
            }
        });

        // Starts at zero so the first refresh is allowed.
        mNotified = new Integer(0);

        mVPQuestion = (LockableViewPager) findViewById(R.id.question_pager);
        // Page count comes from the view model, so later notifyDataSetChanged calls pick up
        // inserted or deleted questions.
        mVPQuestion.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));

        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the view model's current position in step with swipes.
                getViewModel().gotoPositionNo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mVPQuestion.setSwipeLocked(false);

        // Registered last, so any view callback that arrives afterwards finds the pager and its
        // adapter in place.
        setModelView(this);
    }

    @Override
    public Class<EditUDBQuestionViewModel> getViewModelClass() {
        return EditUDBQuestionViewModel.class;
    }

    ////////////////////////////////////////////////////////////////////////////////
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getViewModel().getItemCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment knows only its position index and reads its item through the activity.
            return EditUDBQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Zero-based label, so the first page reads "Page 0".
            return "Page " + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast makes any fragment that is not an EditUDBQuestionFragment fail here with
            // ClassCastException.
            return (EditUDBQuestionFragment) super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly while settling, so mCurrentFragment always tracks
            // the page in view.
            mCurrentFragment = (EditUDBQuestionFragment)object;
            super.setPrimaryItem(container, position, object);
        }

        public EditUDBQuestionFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Example: with view model position 3, the fragment at 3 returns POSITION_NONE and is
            // recreated with fresh data. The fragment at 2 gets willDisappear and is kept as is.
            EditUDBQuestionFragment f = (EditUDBQuestionFragment) object;
            if (getViewModel().getPositionNo() == f.getPosition())
                return POSITION_NONE;
            else {
                f.willDisappear();
                return POSITION_UNCHANGED;
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void showQuestion(MTOUDBEditQuestion question, int no) {
        // A null question leaves title and pager untouched.
        if (question == null) {
            return;
        }

        hideKeyboard();

        // The view model passes a zero-based number, so no = 0 shows as question 1.
        setTitle(String.format(Locale.US, getString(R.string.question_no_n), no + 1));

        // No adapter means onCreate has not finished wiring the pager yet.
        if (mVPQuestion.getAdapter() == null) {
            return;
        }
        mVPQuestion.destroyDrawingCache();

        // Moving the pager here fires onPageSelected, which reports the same position back to the
        // view model; the counter stops a nested showQuestion from notifying again.
        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            // Scrolls smoothly to the position the view model now holds, after the adapter has
            // rebuilt that page.
            mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);
            mNotified--;
        }
    }

    @Override
    public void saveEditQuestionSuccess() {
        doFinish();
    }

    /**
     * Keyboard detection from window geometry: the space the visible frame leaves out of the
     * display height counts as keyboard plus status bar.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout(){
            Rect r = new Rect();
            mLayout.getWindowVisibleDisplayFrame(r);

            Display display = getWindowManager().getDefaultDisplay();
            int screenHeight = display.getHeight();
            // Example: display 1920, frame 72..1920 gives 72, no keyboard when the status bar is
            // 72; frame 72..1100 gives 892, keyboard shown.
            int keybHeight = screenHeight - (r.bottom - r.top);

            // Captured once: in the example the first shown keyboard stores 892 − 72 = 820, and
            // later measurements never overwrite it.
            if (mKeyboardHeight == 0 && keybHeight > mStatusBarHeight) {
                mKeyboardHeight = keybHeight - mStatusBarHeight;
            }

            // Callbacks fire only on a state transition, not on every layout pass.
            if (mIsShowKeyboard) {
                if (keybHeight <= mStatusBarHeight) {
                    mIsShowKeyboard = false;
                    onHideKeyboard();
                }
            } else {
                if (keybHeight > mStatusBarHeight) {
                    mIsShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1006 && resultCode == RESULT_OK) {
            doFinish();
            return;
        }

        if (requestCode == 1002 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            // Picked images are cropped first; the crop result is what reaches the description.
            startCrop(uri);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri == null) {
                return;
            }

            try {
                // The cropped image is re-saved under a fixed cache name, so each new crop
                // overwrites the previous file.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                if (bitmap != null) {
                    File dir = new File(Globals.getCacheRootPath());
                    File imageFile = new File(dir, "descimg" + ".jpg");
                    FileUtil.saveBitmap(bitmap, imageFile);
                    didChangeDescImage(imageFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed bitmap load or save is shown to the user, and the description is left
                // unchanged.
                toastLongMessage(e.toString());
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            File dir = new File(Globals.getCacheRootPath());
            // The camera result carries no data; the photo is expected at this fixed cache path,
            // and nothing happens if it is absent.
            File outputFile = new File(dir, "_camera_output.jpg");

            if (!outputFile.exists()) {
                return;
            }
            Uri uri = Uri.fromFile(outputFile);
            if (uri == null) {
                return;
            }
            startCrop(uri);
        } else if (requestCode == 1003 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            // Audio and video screens return the recorded file's path in the "filePath" extra.
            String filePath = (String) data.getExtras().get("filePath");
            didChangeDescAudio(new File(filePath));
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            String filePath = (String) data.getExtras().get("filePath");
            didChangeDescVideo(new File(filePath));
        } else if (requestCode == 1005 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            // Properties screen returns a list of id/value pairs, applied in
            // didChangeImageDescProperties.
            ArrayList<MTOProperty> properties = (ArrayList<MTOProperty>) data.getExtras().get("ARG_PROPERTIES");
            didChangeImageDescProperties(properties);
        }
    }

    /**
     * Keyboard height without the status bar, set on the first detected keyboard and then kept.
     */
    private int mKeyboardHeight;
    /**
     * Last keyboard state seen by the layout listener.
     */
    private boolean mIsShowKeyboard;
    /**
     * Threshold for keyboard detection: a gap no larger than this means no keyboard.
     */
    private int mStatusBarHeight;

    private void onShowKeyboard() {
    }

    private void onHideKeyboard() {
    }

    /**
     * Must run before the media or properties screen returns, because the didChange methods write
     * into the slot recorded here.
     */
    public void willChangeDesc(int type, int index, int no) {
        mDescType = type;
        mOptionNo = index;
        mNo = no;
    }

    /**
     * Chooses the update call by the recorded slot kind, stores the image path there, then redraws
     * that slot in the visible fragment.
     */
    void didChangeDescImage(File imageFile) {
        MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());
        } else {
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Image, imageFile.getAbsolutePath());

            FileUtil.existFilePath(imageFile.getAbsolutePath());
        }

        EditUDBQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Same dispatch as the image case, storing an audio path.
     */
    void didChangeDescAudio(File audioFile) {
        MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        } else {
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Audio, audioFile.getAbsolutePath());
        }

        EditUDBQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Same dispatch as the image case, storing a video path.
     */
    void didChangeDescVideo(File videoFile) {
        MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        } else {
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Video, videoFile.getAbsolutePath());
        }

        EditUDBQuestionFragment fragment = getFragment();
        if (fragment != null) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    /**
     * Only "width" and "height" entries are applied; other ids are ignored. An entry whose value
     * fails to parse, or whose update throws, is skipped without stopping the loop. Example:
     * [width "320", height "abc"] sets the width to 320 and leaves the height unchanged.
     */
    void didChangeImageDescProperties(ArrayList<MTOProperty> properties) {
        MTOEditExamItem editItem = getViewModel().getEditItem();
        for (int i = 0; i < properties.size(); ++i) {
            MTOProperty property = properties.get(i);
            if (property.propertyId().compareTo("width") == 0) {
                try {
                    float value = Float.parseFloat(property.value());
                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        editItem.updateOptionDescImageWidth(mOptionNo, mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        editItem.updateMatchingDescImageWidth(mOptionNo, mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        editItem.updateExplanationDescImageWidth(mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        editItem.updateMainDescImageWidth(mNo, 1, value);
                    } else {
                        editItem.updateDescImageWidth(mNo, 1, value);
                    }

                    EditUDBQuestionFragment fragment = getFragment();
                    if (fragment != null) {
                        // The fragment receives the same parsed value so the displayed image
                        // resizes at once.
                        fragment.updateQuestionDescImageWidth(mDescType, mOptionNo, mNo, value);
                    }
                } catch (Exception e) {
                    continue;
                }
            } else if (property.propertyId().compareTo("height") == 0) {
                try {
                    float value = Float.parseFloat(property.value());
                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        editItem.updateOptionDescImageHeight(mOptionNo, mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        editItem.updateMatchingDescImageHeight(mOptionNo, mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        editItem.updateExplanationDescImageHeight(mNo, 1, value);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        editItem.updateMainDescImageHeight(mNo, 1, value);
                    } else {
                        editItem.updateDescImageHeight(mNo, 1, value);
                    }

                    EditUDBQuestionFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.updateQuestionDescImageHeight(mDescType, mOptionNo, mNo ,value);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    public MTOUDBEditQuestion getEditQuestion() {
        return getViewModel().getEditQuestion();
    }

    public MTOEditExamItem getEditItem() {
        return getViewModel().getEditItem();
    }

    public MTOEditExamItem getEditItem(int positionNo) {
        return getViewModel().getEditItem(positionNo);
    }

    /**
     * Returns false while the view model has no edit question.
     */
    public boolean getHasMaterial() {
        MTOUDBEditQuestion editQuestion = getViewModel().getEditQuestion();
        if (editQuestion != null) {
            return editQuestion.hasMaterial();
        }
        return false;
    }

    /**
     * Stores the new type on the current item and as the default for later questions, then sizes
     * its parts for that type.
     */
    void onChangeQuestionType(int type) {
        getEditItem().setQuestionType(type);
        MTOPrefs.setQuestionType(type);

        if (type == MTOQuestion.MTQuestionType_SingleChoice || type == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                type == MTOQuestion.MTQuestionType_MultipleChoice ||
                type == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
                type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
                type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore ||
                type == MTOQuestion.MTQuestionType_Matching || type == MTOQuestion.MTQuestionType_Correction) {
            // Choice, matching and correction types keep the item's existing option count; a count
            // of zero falls back to the stored default.
            int c = getEditItem().choiceOptionsCount();
            if (c == 0) {
                c = MTOPrefs.getQuestionOptionsCount();
            }
            onChangeOptionsCount(c);
        } else if (type == MTOQuestion.MTQuestionType_FillInBlank
                || type == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            // Fill-in-blank types do the same with the blank count.
            int c = getEditItem().fillInBlankCount();
            if (c == 0) {
                c = MTOPrefs.getQuestionBlanksCount();
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeBlanksCount(c);
        }
        // Matching also passed the first branch, so it gets both an option count and a response
        // count.
        if (type == MTOQuestion.MTQuestionType_Matching) {
            int c = getEditItem().matchingOptionsCount();
            if (c == 0) {
                c = MTOPrefs.getQuestionOptionsCount();
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeResponsesCount(c);
        }

        // Final refresh, so the pager also redraws for types that hit none of the branches above.
        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void onChangeMaterialType(int type) {
    }

    void onChangeOptionsCount(int c) {
        // Also stored as the default that later type changes fall back to.
        getEditItem().setOptionCount(c);
        MTOPrefs.setQuestionOptionsCount(c);

        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void onChangeBlanksCount(int c) {
        getEditItem().setFillInBlankCount(c);
        MTOPrefs.setQuestionBlanksCount(c);

        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void onChangeCorrectionsCount(int c) {
        // Corrections use one count for both options and blanks, and both defaults are updated.
        getEditItem().setOptionCount(c);
        MTOPrefs.setQuestionOptionsCount(c);

        getEditItem().setFillInBlankCount(c);
        MTOPrefs.setQuestionBlanksCount(c);

        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void onChangeResponsesCount(int c) {
        // Unlike the other counts, the response count is not stored in MTOPrefs.
        getEditItem().setMatchingCount(c);
        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    void onInsertQuestionAbove() {
        getViewModel().insertQuestionAbove();
    }

    void onInsertQuestionBelow() {
        getViewModel().insertQuestionBelow();
    }

    void onDeleteQuestion() {
        // An empty question is deleted without asking; otherwise deletion happens only from the
        // confirmation dialog's listener.
        if (getViewModel().questionIsEmpty()) {
            getViewModel().deleteQuestion();
            return;
        }

        alertMessage(getString(R.string.want_to_delete_question), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteQuestion();
            }
        });
    }

    void insertDescBelow(int type, int optionNo, int position) {
        // The pager redraws after the view model inserts the description, so the new slot appears.
        getViewModel().insertDescBelow(type, optionNo, position);
        if (mNotified == 0) {
            mNotified++;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            mNotified--;
        }
    }

    /**
     * Checks emptiness with the same kind dispatch used by the didChange methods. An empty item is
     * deleted at once, and a filled one only after confirmation. Either way the pager is
     * refreshed.
     */
    void deleteDesc(int type, int optionNo, int position) {
        boolean flag;
        MTOEditExamItem editItem = getViewModel().getEditItem();
        if (type == EditQuestionDescView.DescType_Option) {
            flag = editItem.optionDescNoIsEmpty(optionNo, position);
        } else if (type == EditQuestionDescView.DescType_Response) {
            flag = editItem.matchingDescNoIsEmpty(optionNo, position);
        } else if (type == EditQuestionDescView.DescType_Explanation) {
            flag = editItem.explanationDescNoIsEmpty(position);
        } else if (type == EditQuestionDescView.DescType_MainDesc) {
            flag = editItem.mainDescNoIsEmpty(position);
        } else {
            flag = editItem.descNoIsEmpty(position);
        }

        if (flag) {
            getViewModel().deleteDesc(type, optionNo, position);
            if (mNotified == 0) {
                mNotified++;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                mNotified--;
            }
        } else {
            alertMessage(getString(R.string.want_to_delete_desc_item), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getViewModel().deleteDesc(type, optionNo, position);
                    if (mNotified == 0) {
                        mNotified++;
                        mVPQuestion.getAdapter().notifyDataSetChanged();
                        mNotified--;
                    }
                }
            });
        }
    }

}
