/*
 * Edits a single exam question inside a swipeable pager. A view model holds the edited item, and
 * one fragment is shown per position. Cancel, save and back presses all pass through a "modified"
 * check before the activity finishes. Results from other activities (image pick, camera, crop,
 * audio, video, image options) are written into the edit item at the slot recorded earlier by
 * willChangeDesc, and then the current fragment redraws that slot. Count changes and desc inserts
 * or deletes change the edit item and then refresh the pager through notifyDataSetChanged, guarded
 * by the mNotified counter. willChangeDesc has to run before a media activity is launched, because
 * the didChange methods read the fields it sets.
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
import android.text.TextUtils;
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
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneQuestionView;
import com.quasavo.mtestm.viewmodel.editexam.EditOneQuestionViewModel;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EditOneQuestionActivity extends BaseEditQuestionActivity<IEditOneQuestionView, EditOneQuestionViewModel> implements IEditOneQuestionView {

    /**
     * Extra key under which doFinish returns the view model's question number to the caller in the
     * launch intent.
     */
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";
    static final String TAG = EditOneQuestionActivity.class.getSimpleName();
    /**
     * Assigned only by the pager adapter's setPrimaryItem, so it is the page in focus; it stays
     * null until the pager has chosen one, which is why every use checks for null.
     */
    private EditOneQuestionFragment mCurrentFragment;
    RelativeLayout mLayout;
    /**
     * Whether the global layout listener currently considers the keyboard shown; it makes
     * onShowKeyboard and onHideKeyboard fire once per transition instead of on every layout pass.
     */
    private boolean mIsShowKeyboard;
    /**
     * Keyboard height from the first layout pass that detects a keyboard; it is set only while
     * still zero and never updated afterwards.
     */
    private int mKeyboardHeight;
    LockableViewPager mVPQuestion;
    /**
     * Re-entrancy counter: each refresh raises it before notifyDataSetChanged and lowers it
     * afterwards. Any refresh requested while one is in progress sees a nonzero value and skips
     * its own notify.
     */
    private Integer mNotified;
    /**
     * These three fields describe the desc slot being edited; they persist across the round trip
     * to another activity and are read when its result arrives.
     */
    private int mDescType; // 1: option, 2: matching, 3: explanation, 5: main, otherwise question desc
    private int mOptionNo; // option or matching item number
    private int mNo; // no in desc type

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The fragment is notified before the modified check, so the check runs after whatever it does
     * on leaving. An unmodified question closes at once with RESULT_CANCELED; otherwise the
     * dialog's listener closes with RESULT_CANCELED and drops the edits.
     */
    public void doCancel() {
        final EditOneQuestionFragment fragment = getFragment();
        if (null != fragment) {
            fragment.willDisappear();
        }
        if (getViewModel().isModified() == false) {
            Intent intent = getIntent();
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }
        alertMessage(getString(R.string.want_discard_changes), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    /**
     * Reports success by putting the view model's question number into the original launch intent,
     * so the caller can tell which question changed.
     */
    public void doFinish() {
        final EditOneQuestionFragment fragment = getFragment();
        if (null != fragment) {
            fragment.willDisappear();
        }
        final Intent intent = getIntent();
        intent.putExtra(ARG_QUESTION_NO, getViewModel().getQuestionNo());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back behaves like the cancel button, including the discard prompt when there are edits.
     */
    @Override
    public void onBackPressed() {
        doCancel();
    }

    /**
     * Android calls this instead of recreating the activity only for changes the activity handles
     * itself; the current page is reloaded so its layout matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadData();
    }

    public EditOneQuestionFragment getFragment() {
        return mCurrentFragment;
    }

    /**
     * Does nothing until the pager has set a primary fragment.
     */
    public void reloadData() {
        final EditOneQuestionFragment fragment = getFragment();
        if (null == fragment) {
            return;
        }
        fragment.reloadData();
    }

    private int mStatusBarHeight;

    /**
     * setModelView is called last because showQuestion and the count handlers read mVPQuestion and
     * mNotified, which are assigned above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_exam_question);

        // The status bar height becomes the threshold that the keyboard listener compares against.
        mStatusBarHeight = Globals.getStatusBarHeight(this);

        mLayout = findViewById(R.id.layout_take_question);

        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        createNavigationBar(R.layout.actionbar_cancel_save, R.id.navigation_titleview, R.id.navigation_cancel, R.id.navigation_save, getString(R.string.edit_exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
        // Save closes with RESULT_CANCELED, not RESULT_OK, when nothing changed. Otherwise it asks
        // for confirmation, using a different prompt when the exam has a server id, and leaves the
        // saving to the view model, which reports back through saveEditQuestionSuccess.
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.want_update_exam_question);
                EditOneQuestionFragment fragment = getFragment();
                if (null != fragment) {
                    fragment.willDisappear();
                }
                // check if was modified
                if (getViewModel().isModified() == false) {
                    Intent intent = getIntent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    return;
                }
                final String exam_serverid = getViewModel().examServerId();
                if (!TextUtils.isEmpty(exam_serverid)) {
                    message = getString(R.string.want_update_server_exam_question);
                }

                alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getViewModel().saveEditQuestion();
                    }
                });
            }
        });

        mVPQuestion = findViewById(R.id.question_pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(fragmentManager);
        mVPQuestion.setAdapter(adapter);
        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe moves the view model's position, so getItemPosition and showQuestion can
                // use the view model's position as the current page.
                getViewModel().gotoPositionNo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mVPQuestion.setSwipeLocked(false);

        // Zero means no pager refresh is in progress.
        mNotified = new Integer(0);

        setModelView(this);
    }

    @Override
    public Class<EditOneQuestionViewModel> getViewModelClass() {
        return EditOneQuestionViewModel.class;
    }

    /**
     * Returns early on a null question or before the adapter exists. Otherwise it hides the
     * keyboard, sets the title, and refreshes with a smooth scroll to the view model's position,
     * but only when no refresh is already running.
     */
    @Override
    public void showQuestion(MTOEditExamOneQuestion question, int questionNo) {
        if (null == question) {
            return;
        }
        hideKeyboard();
        final String title = getViewModel().getPageTitle();
        setTitle(title);

        if (null == mVPQuestion.getAdapter()) {
            return;
        }
        mVPQuestion.destroyDrawingCache();
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            // Setting the current item inside the guarded block means page-change callbacks fired
            // by this scroll cannot start a second refresh.
            mVPQuestion.setCurrentItem(getViewModel().getPositionNo(), true);
            --mNotified;
        }
    }

    @Override
    public void saveEditQuestionSuccess(int exam_status) {
        if (exam_status != 0) {
            alertMessage(getString(R.string.saved_one_question_exam_need_review), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doFinish();
                }
            });
        } else {
            alertMessage(getString(R.string.saved_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doFinish();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // picked image
            if (null == data) {
                return;
            }
            Uri uri = data.getData();
            if (uri != null) {
                // startCrop comes from the base class; its result returns here with
                // UCrop.REQUEST_CROP.
                startCrop(uri);
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (null == data) {
                return;
            }
            final Uri resultUri = UCrop.getOutput(data);
            if (null == resultUri) {
                return;
            }
            try {
                // The cropped image is decoded and saved again under one fixed name in the cache
                // root, so every new desc image overwrites the previous file at that path.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                if (null != bitmap) {
                    File path = new File(Globals.getCacheRootPath());
                    File file = new File(path, "descimg.jpg");
                    FileUtil.saveBitmap(bitmap, file);
                    didChangeDescImage(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                toastLongMessage(e.toString());
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // camera capture
            File path = new File(Globals.getCacheRootPath());
            // The capture is expected at this fixed cache path; if the file is absent, nothing was
            // captured and the result is dropped.
            File file = new File(path, "_camera_output.jpg");
            if (!file.exists()) {
                return;
            }
            Uri uri = Uri.fromFile(file);
            if (null == uri) {
                return;
            }
            startCrop(uri);
        } else if (requestCode == 1003 && resultCode == RESULT_OK) {
            // recorded audio
            if (null == data) {
                return;
            }
            // get the file path
            final Bundle bundle = data.getExtras();
            // The recorder returns its output path as the "filePath" extra, which is cast to
            // String.
            final String filePath = (String) bundle.get("filePath");
            File file = new File(filePath);
            didChangeDescAudio(file);
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {
            // recorded video
            if (null == data) {
                return;
            }
            // get the file path
            final Bundle bundle = data.getExtras();
            final String filePath = (String) bundle.get("filePath");
            File file = new File(filePath);
            didChangeDescVideo(file);
        } else if (requestCode == 1005 && resultCode == RESULT_OK) {
            // image options
            if (null == data) {
                return;
            }
            // get the image properties
            ArrayList<MTOProperty> properties = null;
            final Bundle bundle = data.getExtras();
            // The options screen returns a list of properties under "ARG_PROPERTIES"; the cast is
            // unchecked.
            properties = (ArrayList<MTOProperty>) bundle.get("ARG_PROPERTIES");
            didChangeImageDescProperties(properties);
        }

    }

    /**
     * Records the target slot before an external picker or recorder starts; the didChange methods
     * and deleteDesc-style dispatch read these values when the result comes back.
     */
    public void willChangeDesc(int descType, int optionNo, int no) {
        mDescType = descType;
        mOptionNo = optionNo;
        mNo = no;
    }

    // media type 1: image
    void didChangeDescImage(final File file) {
        // Option and response descs are addressed by both mOptionNo and mNo; explanation, main and
        // plain descs use only mNo. Afterwards only the affected desc is redrawn in the fragment,
        // not the whole pager.
        final MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            // option desc image
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            // matching desc image
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            // explanation desc image
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            // main desc image
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());
        } else {
            // desc image
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Image, file.getAbsolutePath());
            FileUtil.existFilePath(file.getAbsolutePath());
        }
        final EditOneQuestionFragment fragment = getFragment();
        if (null != fragment) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }
    }

    // media type 2: audio
    void didChangeDescAudio(final File file) {
        // Same slot dispatch as for images, but it stores the audio file path with the audio desc
        // type.
        final MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            // option desc audio
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            // matching desc audio
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            // explanation desc audio
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            // main desc audio
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());
        } else {
            // desc audio
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Audio, file.getAbsolutePath());
        }
        final EditOneQuestionFragment fragment = getFragment();
        if (null != fragment) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }

    }

    // media type 3: video
    void didChangeDescVideo(final File file) {
        // Same slot dispatch as for images, but it stores the video file path with the video desc
        // type.
        final MTOEditExamItem editItem = getViewModel().getEditItem();
        if (mDescType == EditQuestionDescView.DescType_Option) {
            // option desc video
            editItem.updateOptionDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Response) {
            // matching desc video
            editItem.updateMatchingDesc(mOptionNo, mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
            // explanation desc video
            editItem.updateExplanationDesc(mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());
        } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
            // main desc video
            editItem.updateMainDesc(mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());
        } else {
            // desc video
            editItem.updateDesc(mNo, MTOQuestion.MTDescType_Video, file.getAbsolutePath());
        }
        final EditOneQuestionFragment fragment = getFragment();
        if (null != fragment) {
            fragment.updateQuestionDesc(mDescType, mOptionNo, mNo);
        }

    }

    /**
     * Only the "width" and "height" properties are applied; any other id is ignored. Each value is
     * parsed as a float, and a parse failure silently skips that one property while the loop
     * continues. For example, [width "120.5", height "abc"] sets the width to 120.5 and resizes it
     * in the fragment, while the height stays as it was.
     */
    void didChangeImageDescProperties(final ArrayList<MTOProperty> properties) {
        final MTOEditExamItem editItem = getViewModel().getEditItem();
        for (int i = 0; i < properties.size(); ++i) {
            MTOProperty property = properties.get(i);
            // compareTo returning zero is an exact, case-sensitive string match.
            if (property.propertyId().compareTo("width") == 0) {
                try {
                    float width = Float.parseFloat(property.value());
                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        // option desc image width
                        editItem.updateOptionDescImageWidth(mOptionNo, mNo, 1, width);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        // matching desc image width
                        editItem.updateMatchingDescImageWidth(mOptionNo, mNo, 1, width);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        // explanation desc image width
                        editItem.updateExplanationDescImageWidth(mNo, 1, width);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        // main desc image width
                        editItem.updateMainDescImageWidth(mNo, 1, width);
                    } else {
                        // desc image
                        editItem.updateDescImageWidth(mNo, 1, width);
                    }
                    final EditOneQuestionFragment fragment = getFragment();
                    if (null != fragment) {
                        fragment.updateQuestionDescImageWidth(mDescType, mOptionNo, mNo, width);
                    }
                } catch (Exception e) {
                }
            } else if (property.propertyId().compareTo("height") == 0) {
                try {
                    float height = Float.parseFloat(property.value());
                    if (mDescType == EditQuestionDescView.DescType_Option) {
                        // option desc image height
                        editItem.updateOptionDescImageHeight(mOptionNo, mNo, 1, height);
                    } else if (mDescType == EditQuestionDescView.DescType_Response) {
                        // matching desc image height
                        editItem.updateMatchingDescImageHeight(mOptionNo, mNo, 1, height);
                    } else if (mDescType == EditQuestionDescView.DescType_Explanation) {
                        // explanation desc image height
                        editItem.updateExplanationDescImageHeight(mNo, 1, height);
                    } else if (mDescType == EditQuestionDescView.DescType_MainDesc) {
                        // main desc image height
                        editItem.updateMainDescImageHeight(mNo, 1, height);
                    } else {
                        // desc image
                        editItem.updateDescImageHeight(mNo, 1, height);
                    }
                    final EditOneQuestionFragment fragment = getFragment();
                    if (null != fragment) {
                        fragment.updateQuestionDescImageHeight(mDescType, mOptionNo, mNo, height);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public MTOEditExamOneQuestion getEditQuestion() {
        return getViewModel().getEditQuestion();
    }

    public MTOEditExamItem getEditItem() {
        return getViewModel().getEditItem();
    }

    /**
     * Fetches the edit item for a given question number rather than the current one.
     */
    public MTOEditExamItem getEditItem(int questionNo) {
        return getViewModel().getEditItem(questionNo);
    }

    /**
     * With no edit question loaded this reports false, not an error.
     */
    public boolean getHasMaterial() {
        MTOEditExamOneQuestion question = getViewModel().getEditQuestion();
        if (question != null) {
            return question.hasMaterial();
        }
        return false;
    }

    /**
     * Saves the type on the item and as the preferred default. Choice, matching and correction
     * types keep a nonzero option count, and fill-in types a nonzero blank count, taking the
     * stored default when the item has none. Matching also passes through the response branch. For
     * example, switching to matching with zero options and zero responses and a stored default of
     * 4 sets both counts to 4.
     */
    void onChangeQuestionType(final int type) {
        getEditItem().setQuestionType(type);
        MTOPrefs.setQuestionType(type);

        if (type == MTOQuestion.MTQuestionType_SingleChoice || type == MTOQuestion.MTQuestionType_FixedSingleChoice
                || type == MTOQuestion.MTQuestionType_MultipleChoice
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_Matching || type == MTOQuestion.MTQuestionType_Correction) {
            // multiple choice ...
            int count = getEditItem().choiceOptionsCount();
            if (count == 0) {
                count = MTOPrefs.getQuestionOptionsCount();
            }
            // Calling onChangeOptionsCount also stores this count as the new default, even when it
            // came from the item.
            onChangeOptionsCount(count);
        } else if (type == MTOQuestion.MTQuestionType_FillInBlank
                || type == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            // fill in blanks
            int count = getEditItem().fillInBlankCount();
            if (count == 0) {
                count = MTOPrefs.getQuestionBlanksCount();
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeBlanksCount(count);
        }
        if (type == MTOQuestion.MTQuestionType_Matching) {
            // matching
            int count = getEditItem().matchingOptionsCount();
            if (count == 0) {
                count = MTOPrefs.getQuestionOptionsCount();
                mVPQuestion.getAdapter().notifyDataSetChanged();
            }
            onChangeResponsesCount(count);
        }
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeMaterialType(final int type) {

    }

    void onChangeOptionsCount(final int count) {
        // The count is stored in preferences too, so onChangeQuestionType can use it as the
        // default for items that have no options.
        getEditItem().setOptionCount(count);
        MTOPrefs.setQuestionOptionsCount(count);
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeBlanksCount(final int count) {
        getEditItem().setFillInBlankCount(count);
        MTOPrefs.setQuestionBlanksCount(count);
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeCorrectionsCount(final int count) {
        // Corrections keep the option count and blank count equal; both receive the same value and
        // both are stored as defaults.
        getEditItem().setOptionCount(count);
        MTOPrefs.setQuestionOptionsCount(count);
        getEditItem().setFillInBlankCount(count);
        MTOPrefs.setQuestionBlanksCount(count);
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onChangeResponsesCount(final int count) {
        // Unlike the other counts, this one is not stored in preferences; an empty matching item
        // takes its default from the option count preference.
        getEditItem().setMatchingCount(count);
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    void onInsertQuestionAbove() {
    }

    void onInsertQuestionBelow() {
    }

    void onDeleteQuestion() {
    }

    void insertDescBelow(int descType, int optionNo, int no) {
        // The view model inserts the new desc after index no in the chosen slot, and the guarded
        // refresh then redraws the page.
        getViewModel().insertDescBelow(descType, optionNo, no);
        if (mNotified.intValue() == 0) {
            ++mNotified;
            mVPQuestion.getAdapter().notifyDataSetChanged();
            --mNotified;
        }
    }

    /**
     * Uses the same slot dispatch as the media handlers to check whether the desc is empty. An
     * empty one is deleted at once; a filled one is deleted only after the user confirms.
     */
    void deleteDesc(final int descType, final int optionNo, final int no) {
        final MTOEditExamItem editItem = getViewModel().getEditItem();
        boolean descNoIsEmpty = false;
        if (descType == EditQuestionDescView.DescType_Option) {
            descNoIsEmpty = editItem.optionDescNoIsEmpty(optionNo, no);
        } else if (descType == EditQuestionDescView.DescType_Response) {
            descNoIsEmpty = editItem.matchingDescNoIsEmpty(optionNo, no);
        } else if (descType == EditQuestionDescView.DescType_Explanation) {
            descNoIsEmpty = editItem.explanationDescNoIsEmpty(no);
        } else if (descType == EditQuestionDescView.DescType_MainDesc) {
            descNoIsEmpty = editItem.mainDescNoIsEmpty(no);
        } else {
            descNoIsEmpty = editItem.descNoIsEmpty(no);
        }
        if (descNoIsEmpty) {
            getViewModel().deleteDesc(descType, optionNo, no);
            if (mNotified.intValue() == 0) {
                ++mNotified;
                mVPQuestion.getAdapter().notifyDataSetChanged();
                --mNotified;
            }
        } else {
            // to alert
            alertMessage(getString(R.string.want_to_delete_desc_item), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getViewModel().deleteDesc(descType, optionNo, no);
                    if (mNotified.intValue() == 0) {
                        ++mNotified;
                        mVPQuestion.getAdapter().notifyDataSetChanged();
                        --mNotified;
                    }
                }
            });
        }
    }

    /**
     * Pages are built on demand from the view model's item count. FragmentStatePagerAdapter
     * destroys off-screen fragments and keeps only their saved state.
     */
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
            return EditOneQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is "Page " plus the zero-based position, for example "Page 0".
            return "Page " + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast means every page must be an EditOneQuestionFragment; any other fragment
            // throws ClassCastException here.
            return (EditOneQuestionFragment) super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The ViewPager calls this for the page in focus; every fragment-routed call in the
            // activity goes through the reference stored here.
            mCurrentFragment = (EditOneQuestionFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public EditOneQuestionFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            EditOneQuestionFragment fragment = (EditOneQuestionFragment) object;
            int itemPosition = fragment.getPosition();
            if (getViewModel().getPositionNo() == itemPosition) {
                return POSITION_NONE;
            }
            fragment.willDisappear();
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Detects the soft keyboard showing and hiding from layout height changes
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mLayout.getWindowVisibleDisplayFrame(r);
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            int h = defaultDisplay.getHeight();
            // Visible height is the frame bottom minus its top. On a 1920-pixel display with a
            // 1200-pixel visible frame, diff is 720; with a 72-pixel status bar, the keyboard
            // height becomes 648.
            int recHeight = r.bottom - r.top;
            int diff = h - recHeight;
            // The height is captured only once, from the first layout where the gap exceeds the
            // status bar.
            if (mKeyboardHeight == 0 && diff > mStatusBarHeight) {
                mKeyboardHeight = diff - mStatusBarHeight;
            }
            if (mIsShowKeyboard) { // if keyboard already show
                // A gap no larger than the status bar counts as no keyboard, because the status
                // bar alone accounts for that much.
                if (diff <= mStatusBarHeight) { // if height difference is not more than the status bar height
                    mIsShowKeyboard = false;
                    onHideKeyboard();
                }
            } else { // if keyboard not show yet
                if (diff > mStatusBarHeight) { // if showed
                    mIsShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };

    /**
     * Called when keyboard show
     */
    private void onShowKeyboard() {

    }

    /**
     * Called when keyboard hide
     */
    private void onHideKeyboard() {

    }
}
