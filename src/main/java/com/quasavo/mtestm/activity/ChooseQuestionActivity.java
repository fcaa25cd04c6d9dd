/*
 * Lets the user pick which questions of an exam to practise, by random count per part, by a
 * sequential from/to range per part, or by keyword search, and then starts the practice. The
 * activity builds its panels in onCreate, shows the tab chosen by the view model's mode, and hands
 * every checkbox, row edit and button press to ChooseQuestionViewModel. The view model reports
 * back through IChooseQuestionView methods such as showItems, showSearchedItems,
 * updateTotalChosenCount and chooseQuestionsSuccess. A chosen set either goes back to the caller
 * as a result, goes on to ModifyExamScoreActivity, or opens MTOSEAnswerQuestionActivity. For users
 * who have not paid, that last step is gated by a one-hour pass earned by watching a reward ad or
 * by buying VIP.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.ChooseGeneralQRandItemView;
import com.quasavo.mtestm.adapter.ChooseGeneralQSeqItemView;
import com.quasavo.mtestm.adapter.SEQuestionAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IChooseQuestionView;
import com.quasavo.mtestm.viewmodel.ChooseQuestionViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the view for ChooseQuestionViewModel and as the callback target for the random rows, the
 * sequence rows and the search-result adapter, so all row events come back here and are forwarded
 * to the view model.
 */
public class ChooseQuestionActivity extends BaseActivity<IChooseQuestionView, ChooseQuestionViewModel> implements IChooseQuestionView, ChooseGeneralQRandItemView.ChooseGeneralQRandItemViewCallBack, ChooseGeneralQSeqItemView.ChooseGeneralQSeqItemViewViewCallBack, SEQuestionAdapter.MyCallBack
{
    public static final int RESULT_CODE = 1;
    /**
     * Request code for ModifyExamScoreActivity; a RESULT_OK answer under this code finishes this
     * screen with RESULT_OK too.
     */
    public static final int REQUEST_MODIFY_SCORE = 1001;
    /**
     * Request code for PayVIPUserActivity; a RESULT_OK answer under this code re-checks the
     * privilege and resumes the deferred practice.
     */
    static final int REQUEST_PAY = 1004;
    /**
     * Extras of the launching intent, forwarded as they are to ModifyExamScoreActivity.
     */
    Bundle mBundle;
    Button mBtnChooseRandom, mBtnChooseSequence, mBtnSearchQuestion;
    /**
     * One row view per item passed to showItems, index-aligned with that list; rebuilt whenever
     * the item count changes.
     */
    ArrayList<ChooseGeneralQRandItemView> mRandItemViews;
    /**
     * Sequence-mode counterpart of mRandItemViews, kept in step with the same item list.
     */
    ArrayList<ChooseGeneralQSeqItemView> mSeqItemViews;
    View mFilterLayout, mUnmasteredOnlyLayout, mWrongsOnlyLayout, mFavoritesOnlyLayout, mNotedOnlyLayout;
    CheckBox mCBUnmasteredOnly, mCBWrongsOnly, mCBFavoritesOnly, mCBNotedOnly;
    View mLayoutSearchQuestion, mSearchButton;
    ClearEditText mETSearch;
    SEQuestionAdapter mAdapterSearch;
    LinearLayout mListViewRandom, mListViewSequence, mChooserLayout;
    ListViewForScrollView mListViewSearch;
    TextView mTVExamTitle, mTVSelectedCount;
    Button mButtonOK, mButtonTest, mButtonPractice;
    View mLayoutPracticeAndTest;
    /**
     * Exam id and question numbers stored by chooseQuestionsSuccess so that doCustomPractice can
     * run later, after an ad closes or a purchase returns; doCustomPractice does nothing while
     * either is null.
     */
    private String customPracticeExamId;
    private int[] customPracticeNoes;
    /**
     * Set only when Globals.analyticsHelper exists; otherwise it stays null.
     */
    private Object analysticsInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_choose_question);
        mBundle = getIntent().getExtras();


        if (Globals.analyticsHelper != null) {
            analysticsInstance = Globals.analyticsHelper.getInstance(this);
        }
        mChooserLayout = (LinearLayout) findViewById(R.id.layout_chooser);
        mBtnChooseRandom = (Button) findViewById(R.id.button_choose_random);
        mBtnChooseSequence = (Button) findViewById(R.id.button_choose_sequence);
        mBtnSearchQuestion = (Button) findViewById(R.id.button_search_question);
        // Outside the isMTestMCN build, the segment bar is forced to a fixed 40dp height instead
        // of its layout height.
        if (!Globals.isMTestMCN()) {
            ViewGroup.LayoutParams lP=  mChooserLayout.getLayoutParams();
            lP.height = Globals.dpToPx(40);
            mChooserLayout.setLayoutParams(lP);
        }
        mListViewRandom = (LinearLayout) findViewById(R.id.lv_random);
        mListViewSequence = (LinearLayout) findViewById(R.id.lv_sequence);
        mListViewSearch = (ListViewForScrollView) findViewById(R.id.lv_search);
        mTVExamTitle = (TextView) findViewById(R.id.tv_exam_title);
        mTVSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
        mButtonOK = (Button) findViewById(R.id.btn_ok);

        mFilterLayout = findViewById(R.id.filter_layout);
        mUnmasteredOnlyLayout = findViewById(R.id.unmastered_only_layout);
        mWrongsOnlyLayout = findViewById(R.id.wrongs_only_layout);
        mFavoritesOnlyLayout = findViewById(R.id.favorites_only_layout);
        mNotedOnlyLayout = findViewById(R.id.noted_only_layout);


        mCBUnmasteredOnly = (CheckBox) findViewById(R.id.checkbox_unmastered_only);
        mCBWrongsOnly = (CheckBox) findViewById(R.id.checkbox_wrongs_only);
        mCBFavoritesOnly = (CheckBox) findViewById(R.id.checkbox_favorites_only);
        mCBNotedOnly = (CheckBox) findViewById(R.id.checkbox_noted_only);

        mLayoutSearchQuestion = findViewById(R.id.layout_search_question);
        mETSearch = (ClearEditText) findViewById(R.id.et_search);
        mSearchButton = findViewById(R.id.tv_search);

        mLayoutPracticeAndTest = findViewById(R.id.layout_practice_and_test);
        mButtonPractice = (Button) findViewById(R.id.btn_practice);
        mButtonTest = (Button) findViewById(R.id.btn_test);
        // In custom practice-and-test mode the single OK button is replaced by separate Practice
        // and Test buttons, and both of those still need at least one chosen question.
        if (getViewModel().isCustomPracticeAndTest()) {
            mButtonOK.setVisibility(View.GONE);
            mLayoutPracticeAndTest.setVisibility(View.VISIBLE);

        }
        // The search tab button is only made visible here, so its default visibility in the layout
        // decides what happens when search is disabled.
        if(getViewModel().searchQuestionEnabled())
            mBtnSearchQuestion.setVisibility(View.VISIBLE);
        // Each filter row is shown only when the view model says that filter applies; the same
        // checks are repeated on every tab switch and in showItems so visibility follows the data.
        if (getViewModel().includeUnmasteredOnly()) {
            mUnmasteredOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            mUnmasteredOnlyLayout.setVisibility(View.GONE);
        }

        if (getViewModel().includeWrongsOnly()) {
            mWrongsOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            mWrongsOnlyLayout.setVisibility(View.GONE);
        }

        if (getViewModel().includeFavoritesOnly()) {
            mFavoritesOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            mFavoritesOnlyLayout.setVisibility(View.GONE);
        }

        if (getViewModel().includeNotedOnly()) {
            mNotedOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            mNotedOnlyLayout.setVisibility(View.GONE);
        }

        // Initial checkbox states are copied from the view model before any listener is attached,
        // so seeding them does not call the setters back.
        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());

        // Each filter checkbox writes straight through to its view-model flag; later setChecked
        // calls from showItems also fire these listeners.
        mCBUnmasteredOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getViewModel().setUnmasteredOnly(isChecked);
            }
        });
        mCBWrongsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getViewModel().setWrongsOnly(isChecked);
            }
        });

        mCBFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getViewModel().setFavoritesOnly(isChecked);
            }
        });

        mCBNotedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getViewModel().setNotedOnly(isChecked);
            }
        });

        // One listener serves all three segment buttons and branches by view id. Each branch sets
        // which list and panels are visible. The selected segment gets its "full" drawable with
        // white text, and the other two get the themed outline drawable with the navigation
        // colour.
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.button_choose_random) {
                    getViewModel().setIsRandomMode(true);
                    mLayoutSearchQuestion.setVisibility(View.GONE);
                    mListViewSequence.setVisibility(View.GONE);
                    mListViewRandom.setVisibility(View.VISIBLE);
                    mListViewSearch.setVisibility(View.GONE);
                    // Random and sequence tabs share the filter panel and re-check which filter
                    // rows apply; the search tab hides the panel entirely.
                    mFilterLayout.setVisibility(View.VISIBLE);
                    if (getViewModel().includeUnmasteredOnly()) {
                        mUnmasteredOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mUnmasteredOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeWrongsOnly()) {
                        mWrongsOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mWrongsOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeFavoritesOnly()) {
                        mFavoritesOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mFavoritesOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeNotedOnly()) {
                        mNotedOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNotedOnlyLayout.setVisibility(View.GONE);
                    }

                    mBtnChooseRandom.setBackgroundResource(R.drawable.seg_left_full);
                    mBtnChooseRandom.setTextColor(getAttrColor(R.attr.white));
                    mBtnChooseSequence.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                    mBtnChooseSequence.setTextColor(getAttrColor(R.attr.navigation_background_color));
                    mBtnSearchQuestion.setBackgroundResource(getAttrResourceId(R.attr.seg_center));
                    mBtnSearchQuestion.setTextColor(getAttrColor(R.attr.navigation_background_color));

                } else if (v.getId() == R.id.button_choose_sequence) {
                    getViewModel().setIsRandomMode(false);
                    mLayoutSearchQuestion.setVisibility(View.GONE);
                    mListViewSequence.setVisibility(View.VISIBLE);
                    mListViewRandom.setVisibility(View.GONE);
                    mListViewSearch.setVisibility(View.GONE);
                    mFilterLayout.setVisibility(View.VISIBLE);
                    if (getViewModel().includeUnmasteredOnly()) {
                        mUnmasteredOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mUnmasteredOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeWrongsOnly()) {
                        mWrongsOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mWrongsOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeFavoritesOnly()) {
                        mFavoritesOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mFavoritesOnlyLayout.setVisibility(View.GONE);
                    }

                    if (getViewModel().includeNotedOnly()) {
                        mNotedOnlyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNotedOnlyLayout.setVisibility(View.GONE);
                    }

                    mBtnChooseRandom.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                    mBtnChooseRandom.setTextColor(getAttrColor(R.attr.navigation_background_color));
                    mBtnChooseSequence.setBackgroundResource(R.drawable.seg_right_full);
                    mBtnChooseSequence.setTextColor(getAttrColor(R.attr.white));
                    mBtnSearchQuestion.setBackgroundResource(getAttrResourceId(R.attr.seg_center));
                    mBtnSearchQuestion.setTextColor(getAttrColor(R.attr.navigation_background_color));

                } else if (v.getId() == R.id.button_search_question) {
                    // The search tab sets search mode on the view model rather than calling
                    // setIsRandomMode, and it reveals the search box together with the result
                    // list.
                    getViewModel().setIsSearchQuestionMode(true);
                    mLayoutSearchQuestion.setVisibility(View.VISIBLE);
                    mListViewSequence.setVisibility(View.GONE);
                    mListViewRandom.setVisibility(View.GONE);
                    mListViewSearch.setVisibility(View.VISIBLE);
                    mFilterLayout.setVisibility(View.GONE);

                    mBtnChooseRandom.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                    mBtnChooseRandom.setTextColor(getAttrColor(R.attr.navigation_background_color));
                    mBtnChooseSequence.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                    mBtnChooseSequence.setTextColor(getAttrColor(R.attr.navigation_background_color));
                    mBtnSearchQuestion.setBackgroundResource(R.drawable.seg_center_full);
                    mBtnSearchQuestion.setTextColor(getAttrColor(R.attr.white));

                }
            }
        };
        mBtnChooseRandom.setOnClickListener(mClickListener);
        mBtnChooseSequence.setOnClickListener(mClickListener);
        mBtnSearchQuestion.setOnClickListener(mClickListener);
        // The adapter gets this activity twice, as context and as the callback that supplies
        // question summaries and the current search text.
        mAdapterSearch = new SEQuestionAdapter(this, this);
        mListViewSearch.setAdapter(mAdapterSearch);
        // Tapping a search result opens a read-only view of all searched questions, positioned at
        // the tapped one. Nothing happens when the search produced no numbers.
        mListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                int[] testNoes = getViewModel().getSearchedNoes();
                if (testNoes != null && testNoes.length != 0) {
                    MTOExamAnswer answer = new MTOExamAnswer();
                    answer.setExamId(getViewModel().getExamId());
                    answer.setIsTest(false);
                    // View-only, unsaved, partial-question sheet with zero full score, so browsing
                    // search hits records no attempt.
                    answer.setIsView(true);
                    answer.setNeedSave(false);
                    answer.setIsPartQuestions(true);
                    answer.setBatchType(0);
                    answer.setFullScore(0);
                    answer.setTitle(getViewModel().getTitle());

                    MTOSingleExamASInterface anExamAsif = new MTOSingleExamASInterface(Globals.examManager(), answer, testNoes);
                    // The choice-shuffling option follows the same practice preference used for
                    // real practice.
                    anExamAsif.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(anExamAsif);
                    // Structure load and page setup run in order, and each step runs only while
                    // the result is still 0; any non-zero code shows the manager's error and
                    // aborts before navigation.
                    int ret = asManager.loadStruct();
                    if (ret == 0)
                        ret = asManager.initPages();
                    if (ret == 0) {
                        MTOInteger chIndex = new MTOInteger();
                        // The list position is turned into a decimal string key, e.g. position 3
                        // becomes "3", and looked up in group 0. If the key is found, the sheet
                        // opens on that item; if not, it stays on its default page without any
                        // error.
                        if (asManager.getItemIndexByKey(0, String.format(Locale.US, "%d", pos), chIndex))
                            asManager.gotoPageAtItemIndex(chIndex.value);
                    }
                    if (ret != 0) {
                        alertMessage(asManager.getError());
                        return;
                    }
                    asManager.setWeakReference(true);
                    Intent intent = new Intent();
                    intent.setClass(ChooseQuestionActivity.this, MTOSEAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", asManager);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                    ChooseQuestionActivity.this.startActivity(intent);
                }
            }
        });
        createNavigationBar(R.layout.actionbar_choose_question, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.choose_question));
        // The back button just finishes, so no result is set on that path.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registers this activity as the view model's view; the view-model callbacks above depend
        // on this being done.
        setModelView(this);
        mTVExamTitle.setText(getViewModel().getTitle());
        // The OK, Practice and Test buttons all refuse to generate an exam while the chosen count
        // is 0 and show an invalid-input toast instead.
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getViewModel().totalChosenCount() > 0) {
                    getViewModel().genExam();
                } else {
                    toastMessage(getString(R.string.invalid_input));
                }
            }
        });
        mButtonPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getViewModel().totalChosenCount() > 0) {
                    // Practice and Test differ only in this flag, which doCustomPractice later
                    // reads to set isTest on the answer.
                    getViewModel().setCustomTestClicked(false);
                    getViewModel().genExam();
                } else {
                    toastMessage(getString(R.string.invalid_input));
                }
            }
        });
        mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getViewModel().totalChosenCount() > 0) {
                    getViewModel().setCustomTestClicked(true);
                    getViewModel().genExam();
                } else {
                    toastMessage(getString(R.string.invalid_input));
                }
            }
        });

        // The search button and the keyboard action run the same query, with the text trimmed,
        // then hide the keyboard.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().searchQuestions(mETSearch.getText().toString().trim());
                hideKeyboard();
            }
        });

        mETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the keyboard's search action and IME_NULL, the code for a hardware
                // Enter key. Returning true consumes the event; any other action returns false so
                // default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL) {
                    getViewModel().searchQuestions(mETSearch.getText().toString().trim());
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Opens the starting tab by simulating a click, so the shared listener sets panels,
        // filters and segment styling in one place: mode 0 is random, 1 is sequence, and any other
        // value is search.
        if (getViewModel().mode() == 0) {
            mBtnChooseRandom.callOnClick();
        } else if (getViewModel().mode() == 1){
            mBtnChooseSequence.callOnClick();
        } else {
            mBtnSearchQuestion.callOnClick();
        }
    }

    /**
     * Tells BaseActivity which view-model class to create for this screen.
     */
    @Override
    public Class<ChooseQuestionViewModel> getViewModelClass() {
        return ChooseQuestionViewModel.class;
    }


    @Override
    public void chooseQuestionsSuccess(String customPracticeExamId, int[] customPracticeNoes, String examId) {
        // When the caller wants counts back, the chosen exam id, mode, chosen and total counts and
        // container setting are put on the launching intent, which is returned as RESULT_OK.
        if (getViewModel().needCountArray()) {
            Intent intent = getIntent();
            setResult(Activity.RESULT_OK, intent);
            intent.putExtra("ARG_EXAMID", customPracticeExamId);
            intent.putExtra("ARG_CHOOSE_MODE", getViewModel().mode());
            intent.putExtra("ARG_CHOSEN_COUNT", getViewModel().totalChosenCount());
            intent.putExtra("ARG_TOTAL_COUNT", getViewModel().totalCount());
            intent.putExtra("ARG_CONTAINER_SETTING", getViewModel().getContainerSetting());
            finish();
        } else {
            // When the score must be edited next, the new exam id is passed on together with the
            // original extras, and the result comes back under REQUEST_MODIFY_SCORE.
            if (getViewModel().nextToModifyScore()) {
                Intent intent = new Intent();
                intent.setClass(ChooseQuestionActivity.this, ModifyExamScoreActivity.class);
                intent.putExtra("ARG_EXAM_ID", examId);
                intent.putExtras(mBundle);
                startActivityForResult(intent, REQUEST_MODIFY_SCORE);
            } else {
                // Otherwise the set is stored first, so doCustomPractice can still run if it is
                // deferred behind the ad or purchase dialog.
                this.customPracticeExamId = customPracticeExamId;
                this.customPracticeNoes = customPracticeNoes;
                if (hasNoRewardAdPreviledge()) {
                    doCustomPractice();
                } else {
                    askNoRewardPrevilidge();
                }
            }


        }
    }

    /**
     * Opens the answer sheet for the stored custom exam. It is called directly when the privilege
     * is already held, and later from the ad-close and purchase-result paths, each of which
     * re-checks the privilege first.
     */
    private void doCustomPractice() {
        if (this.customPracticeExamId != null && this.customPracticeNoes != null) {
            MTOExamAnswer answer = new MTOExamAnswer();
            answer.setExamId(this.customPracticeExamId);
            answer.setIsView(false);
            // Unlike the search preview, this sheet is saved and is not view-only, so the practice
            // attempt is recorded.
            answer.setNeedSave(true);
            answer.setIsPartQuestions(true);
            answer.setBatchType(0);
            answer.setFullScore(0);
            answer.setTitle(getViewModel().getTitle());
            // isTest is only set in practice-and-test mode; in other modes the answer's own value
            // is left as it is.
            if (getViewModel().isCustomPracticeAndTest()) {
                if (getViewModel().customTestClicked()) {
                    answer.setIsTest(true);
                }
                else {
                    answer.setIsTest(false);
                }
            }


            MTOSingleExamASInterface anExamAsif = new MTOSingleExamASInterface(Globals.examManager(), answer, this.customPracticeNoes);
            anExamAsif.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
            MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(anExamAsif);
            // The manager is not loaded here; only the answer interface is wrapped and handed to
            // the answer activity.
            asManager.setWeakReference(true);
            Intent intent = new Intent();
            intent.setClass(this, MTOSEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager);
            intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
            startActivity(intent);
        }
    }

    @Override
    public void showItems(ArrayList<ChooseGeneralQItem> items, boolean honor10OnlyValuesChanged) {
        // These setChecked calls fire the checkbox listeners, which write the same values back to
        // the view model.
        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());

        if (getViewModel().includeUnmasteredOnly()) {
            mUnmasteredOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            mUnmasteredOnlyLayout.setVisibility(View.GONE);
        }

        if (getViewModel().mode() == 0) {
            if (getViewModel().includeWrongsOnly()) {
                mWrongsOnlyLayout.setVisibility(View.VISIBLE);
            } else {
                mWrongsOnlyLayout.setVisibility(View.GONE);
            }

            if (getViewModel().includeFavoritesOnly()) {
                mFavoritesOnlyLayout.setVisibility(View.VISIBLE);
            } else {
                mFavoritesOnlyLayout.setVisibility(View.GONE);
            }

        }
        else {
            if (getViewModel().includeWrongsOnly()) {
                mWrongsOnlyLayout.setVisibility(View.VISIBLE);
            } else {
                mWrongsOnlyLayout.setVisibility(View.GONE);
            }

            if (getViewModel().includeFavoritesOnly()) {
                mFavoritesOnlyLayout.setVisibility(View.VISIBLE);
            } else {
                mFavoritesOnlyLayout.setVisibility(View.GONE);
            }
        }


        int i = 0;
        // A count mismatch drops every row view and clears the container. The update loop then
        // runs zero times, and the build loop creates all rows from index 0. For example, going
        // from 3 items to 4 rebuilds all four rows.
        if (mRandItemViews == null || mRandItemViews.size() != items.size()) {
            mRandItemViews = new ArrayList<>();
            mListViewRandom.removeAllViews();
        }
        // With an unchanged count, e.g. 3 rows and 3 items, all three rows get updated in place
        // and i ends at 3. The build loop below then starts at 3 and adds nothing.
        for (i = 0; i < items.size() && i < mRandItemViews.size(); ++i) {
            ChooseGeneralQRandItemView chooseGeneralQRandItemView = mRandItemViews.get(i);
            if (chooseGeneralQRandItemView != null) {
                chooseGeneralQRandItemView.setVisibility(View.VISIBLE);
                chooseGeneralQRandItemView.onDataUpdated(items.get(i), honor10OnlyValuesChanged);
            }
        }
        if (i >= mRandItemViews.size()) {
            int iCountStart = i;
            for (i = iCountStart; i < items.size(); ++i) {
                // Each new row receives its index, which comes back as finalPartIndex in the row
                // callbacks and must match the item's position in items.
                ChooseGeneralQRandItemView chooseGeneralQRandItemView = new ChooseGeneralQRandItemView(this, i, items.get(i), this);
                mRandItemViews.add(chooseGeneralQRandItemView);
                mListViewRandom.addView(chooseGeneralQRandItemView.createView());

            }
        }

        // The sequence rows follow the same reuse-or-rebuild rule, driven by their own list size.
        if (mSeqItemViews == null || mSeqItemViews.size() != items.size()) {
            mSeqItemViews = new ArrayList<>();
            mListViewSequence.removeAllViews();
        }
        for (i = 0; i < items.size() && i < mSeqItemViews.size(); ++i) {
            ChooseGeneralQSeqItemView chooseGeneralQSeqItemView = mSeqItemViews.get(i);
            if (chooseGeneralQSeqItemView != null) {
                chooseGeneralQSeqItemView.setVisibility(View.VISIBLE);
                chooseGeneralQSeqItemView.onDataUpdated(items.get(i), honor10OnlyValuesChanged);
            }
        }
        if (i >= mSeqItemViews.size()) {
            int iCountStart = i;
            for (i = iCountStart; i < items.size(); ++i) {
                ChooseGeneralQSeqItemView chooseGeneralQSeqItemView = new ChooseGeneralQSeqItemView(this, i, items.get(i), this);
                mSeqItemViews.add(chooseGeneralQSeqItemView);
                mListViewSequence.addView(chooseGeneralQSeqItemView.createView());
            }

        }

    }

    @Override
    public void showSearchedItems() {
        getViewModel().getSearchedNoes();
        // Passes the current searched question numbers to the adapter and puts the view model's
        // search text back into the box, for example after a restore.
        mAdapterSearch.setItems(getViewModel().getSearchedNoes());
        mETSearch.setText(getViewModel().searchText());
    }

    @Override
    public void updateTotalChosenCount() {
        // The count goes into the localized template with Locale.US, so the digits stay ASCII
        // whatever the device locale is.
        mTVSelectedCount.setText(String.format(Locale.US, getString(R.string.questions_selected), getViewModel().totalChosenCount()));
    }


    @Override
    public void chooseGeneralQSelectAll(int finalPartIndex) {
        for (int i = 0; mRandItemViews != null && i < mRandItemViews.size(); ++i) {
            ChooseGeneralQRandItemView chooseGeneralQRandItemView = mRandItemViews.get(i);
            if (chooseGeneralQRandItemView != null) {
                chooseGeneralQRandItemView.chooseGeneralQClearFocus();
            }
        }
        for (int i = 0; mSeqItemViews != null && i < mSeqItemViews.size(); ++i) {
            ChooseGeneralQSeqItemView chooseGeneralQSeqItemView = mSeqItemViews.get(i);
            if (chooseGeneralQSeqItemView != null) {
                chooseGeneralQSeqItemView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().selectAllQuestions(finalPartIndex);
    }

    @Override
    public void chooseGeneralQUnselectAll(int finalPartIndex) {
        for (int i = 0; mRandItemViews != null && i < mRandItemViews.size(); ++i) {
            ChooseGeneralQRandItemView chooseGeneralQRandItemView = mRandItemViews.get(i);
            if (chooseGeneralQRandItemView != null) {
                chooseGeneralQRandItemView.chooseGeneralQClearFocus();
            }
        }
        for (int i = 0; mSeqItemViews != null && i < mSeqItemViews.size(); ++i) {
            ChooseGeneralQSeqItemView chooseGeneralQSeqItemView = mSeqItemViews.get(i);
            if (chooseGeneralQSeqItemView != null) {
                chooseGeneralQSeqItemView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().unselectAllQuestions(finalPartIndex);
    }

    @Override
    public void chooseGeneralQChangeRandomCount(int finalPartIndex, int iCount) {
        getViewModel().changeRandomCount(finalPartIndex, iCount);

    }

    @Override
    public void chooseGeneralQChangeSeqFrom(int finalPartIndex, int iFrom) {
        getViewModel().changeSeqFrom(finalPartIndex, iFrom);
    }

    @Override
    public void chooseGeneralQChangeSeqTo(int finalPartIndex, int iTo) {
        getViewModel().changeSeqTo(finalPartIndex, iTo);
    }

    /**
     * True for paid users, or when fewer than 3600 whole seconds have passed since the last
     * rewarded ad. Ten minutes earlier gives 600 < 3600, so true; 61 minutes earlier gives 3660,
     * so false. The pass therefore lasts one hour.
     */
    public boolean hasNoRewardAdPreviledge() {
        if (MTOPrefs.getUserIsPaid()) {
            return true;
        }
        long currentTime = new Date(System.currentTimeMillis()).getTime();
        return (currentTime - MTOPrefs.getLastRewardAdTime()) / 1000 < 60 * 60;
    }

    /**
     * Offers three buttons: watch a reward ad (positive), buy VIP (negative) or cancel (neutral,
     * which does nothing). Dismissing the dialog leaves the stored custom set unused until one of
     * the other paths succeeds.
     */
    public void askNoRewardPrevilidge() {
        String alertMessage = getString(R.string.messsage_reward_ads);
        DialogInterface.OnClickListener adListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                toastMessage(getString(R.string.loading_reward_ads));
                // The placement argument 4 is passed as given. Loading is announced by a toast,
                // and a load failure only shows an alert.
                Globals.adPresentHelper.PresentRewardAd(ChooseQuestionActivity.this, 4, new RewardAdListener() {
                    @Override
                    public void onADRewardLoaded() {

                    }

                    @Override
                    public void onADRewardSuccess() {

                        // A successful reward stamps the current time, which
                        // hasNoRewardAdPreviledge then measures the one-hour window from.
                        MTOPrefs.setLastRewardAdTime(new Date().getTime());
                    }

                    @Override
                    public void onADRewardFailed() {
                        alertMessage(getString(R.string.message_load_reward_ads_fail));

                    }

                    @Override
                    public void onADRewardClose() {
                        // The practice starts only after the ad closes, and only if the privilege
                        // now holds, so closing an ad that gave no reward starts nothing.
                        if (hasNoRewardAdPreviledge()) {
                            doCustomPractice();
                        }
                    }
                });
            }
        };
        DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the VIP purchase screen with a fixed reason string; its result arrives
                // under REQUEST_PAY.
                purchaseVIP("选题练习");

            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        // The dialog is built with the theme's dialog style through a ContextThemeWrapper.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_play_video), adListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_purchase_vip), purchaseListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), cancelListener);
        alertDialog.show();

    }

    @Override
    public void purchaseVIP(String reason) {
        Intent intent = new Intent();
        intent.setClass(this, PayVIPUserActivity.class);
        intent.putExtra("ARG_REASON", reason);
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public MTOExamQuestionSummary getQuestionSummary(int position) {
        return getViewModel().getQuestionSummary(position);
    }

    @Override
    public String getSearchText() {
        return getViewModel().searchText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (requestCode == ChooseQuestionActivity.REQUEST_MODIFY_SCORE && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == ChooseQuestionActivity.REQUEST_PAY && resultCode == RESULT_OK) {
            if (hasNoRewardAdPreviledge()) {
                doCustomPractice();
            }
        }
    }
}
