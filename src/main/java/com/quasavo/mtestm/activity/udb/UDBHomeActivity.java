/*
 * Drives the home screen of the user question bank: four counter tiles for wrong, favorited, noted
 * and mastered questions, a three-item action grid, a foldable category list, and a navigation bar
 * with a pop-up menu and a search entry. Data comes from UDBHomeViewModel. onResume either reloads
 * it directly or first uploads wrong-question records and reloads from the
 * uploadQuestionWrongsFinished callback; showView then copies the statistics and categories into
 * the views. Most taps build an MTOExamAnswer, wrap it with the chosen question numbers in an
 * MTOUDBASInterface and an MTOAnswerSheetManager, and hand the manager to
 * MTOUDBAnswerQuestionActivity as an intent extra. mCategoryItems is shared: showView rebuilds it,
 * and the category adapter and click handler read it by position.
 */
package com.quasavo.mtestm.activity.udb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.GridViewForScrollView;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.answersheetv2.MTOUDBAnswerQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditUDBQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUDBASInterface;
import com.quasavo.mtestm.model.UDBCategory;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.udb.IUDBHomeView;
import com.quasavo.mtestm.viewmodel.udb.UDBHomeViewModel;
import com.quasavo.mtestm.viewmodel.udb.UDBSearchQuestionViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is also its own IUDBHomeView, so the view model reports back through showView and
 * uploadQuestionWrongsFinished.
 */
public class UDBHomeActivity extends BaseActivity<IUDBHomeView, UDBHomeViewModel> implements IUDBHomeView {
    @Override
    public Class<UDBHomeViewModel> getViewModelClass() {
        // Names the view model type that goes with this screen; getViewModel() calls throughout
        // the activity return this type.
        return UDBHomeViewModel.class;
    }

    /**
     * The count labels are filled in by showView. The matching mLayout views are the larger tap
     * targets that start a practice session for each group.
     */
    TextView mTVFooterText;
    TextView mTVUDBWrongedQuestions;
    TextView mTVUDBFavoritedQuestions;
    TextView mTVUDBNotedQuestions;
    TextView mTVUDBMasteredQuestions;
    View mLayoutUDBWrongedQuestions;
    View mLayoutUDBFavoritedQuestions;
    View mLayoutUDBNotedQuestions;
    View mLayoutUDBMasteredQuestions;
    TextView mTVUpgradeVIP;

    /**
     * A new menu is built on every tap of the right navigation area, and the new instance replaces
     * the old one in this field.
     */
    private PopMenu mPopMenu;
    /**
     * Stays null when Globals.analyticsHelper is null. Each logging call below checks the helper
     * again before passing this instance on.
     */
    private Object analysticsInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udb_activity_home);
        // ButterKnife binding runs here, but every view this class uses is still looked up
        // explicitly with findViewById below.
        ButterKnife.bind(this);
        if(Globals.isMTestMCN() || Globals.isMTestMEECN()) {
        }

        getIntent();

        if (Globals.analyticsHelper != null)
            analysticsInstance = Globals.analyticsHelper.getInstance(this);


        mTVUDBWrongedQuestions = (TextView) findViewById(R.id.tv_wrongs_count);
        mTVUDBFavoritedQuestions = (TextView) findViewById(R.id.tv_favorites_count);
        mTVUDBNotedQuestions = (TextView) findViewById(R.id.tv_udb_noted_questions);
        mTVUDBMasteredQuestions = (TextView) findViewById(R.id.tv_udb_mastered_questions);

        // These layouts, not the count labels, carry the click listeners, so a tap anywhere on a
        // tile starts its session.
        mLayoutUDBWrongedQuestions = findViewById(R.id.layout_wrongs_count);
        mLayoutUDBFavoritedQuestions = findViewById(R.id.layout_favorites_count);
        mLayoutUDBNotedQuestions = findViewById(R.id.layout_udb_noted_questions);
        mLayoutUDBMasteredQuestions = findViewById(R.id.layout_udb_mastered_questions);

        mTVFooterText = (TextView) findViewById(R.id.tv_footer_text);

        // The four tile handlers follow one pattern. They differ only in the view model list they
        // read, the analytics event name, the batch type and the title string.
        mLayoutUDBWrongedQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<UDBQuestionNo> questionNoes = getViewModel().getWrongedQuestionNoes();
                // With no questions in the group the tap does nothing, so no answer sheet is ever
                // opened on an empty list.
                if (questionNoes == null || questionNoes.size() == 0)
                    return;
                if (Globals.analyticsHelper != null)
                    Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_practice_wrongs");
                // The four batch sessions call this before building the new session. The preview
                // and category sessions further down do not.
                Globals.examManager().localDeleteBatchPracticeExamAnswers();

                // The exam id is the same "-2" used by every session this screen opens. The flags
                // mark the session as a non-test, non-view run over part of the questions that is
                // not saved, with a full score of zero.
                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-2");
                examAnswer.setIsTest(false);
                examAnswer.setIsView(false);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                examAnswer.setFullScore(0.0d);
                examAnswer.setTitle(getString(R.string.action_practice_wrongs));

                MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                // Whether choice options are shuffled follows the user's practice randomization
                // preference.
                interfaceObj.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                asManager.option().setCanGiveHint(false);
                // Correct answers are hidden only when the exam answer reports practice mode and
                // the practice preference equals "m" (case ignored). Otherwise the manager's
                // default is kept.
                if (examAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m"))
                    asManager.option().setIsCorrectAnswerHidden(true);
                asManager.setWeakReference(true);

                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                // The whole manager travels inside the intent, so MTOAnswerSheetManager must be
                // storable as an extra for this call to compile.
                in.putExtra("ARG_ASMANAGER", asManager);
                in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(in);
            }
        });

        mLayoutUDBFavoritedQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<UDBQuestionNo> questionNoes = getViewModel().getFavoritedQuestionNoes();
                if (questionNoes == null || questionNoes.size() == 0)
                    return;
                if (Globals.analyticsHelper != null)
                    Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_practice_favorites");
                Globals.examManager().localDeleteBatchPracticeExamAnswers();

                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-2");
                examAnswer.setIsTest(false);
                examAnswer.setIsView(false);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                examAnswer.setFullScore(0.0d);
                examAnswer.setTitle(getString(R.string.action_practice_favorites));

                MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                interfaceObj.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                asManager.option().setCanGiveHint(false);
                if (examAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m"))
                    asManager.option().setIsCorrectAnswerHidden(true);
                asManager.setWeakReference(true);

                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                in.putExtra("ARG_ASMANAGER", asManager);
                in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(in);
            }
        });

        mLayoutUDBNotedQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<UDBQuestionNo> questionNoes = getViewModel().getNotedQuestionNoes();
                if (questionNoes == null || questionNoes.size() == 0)
                    return;
                if (Globals.analyticsHelper != null)
                    Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_view_notes");
                Globals.examManager().localDeleteBatchPracticeExamAnswers();

                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-2");
                examAnswer.setIsTest(false);
                examAnswer.setIsView(false);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Note);
                examAnswer.setFullScore(0.0d);
                examAnswer.setTitle(getString(R.string.action_practice_notes));

                MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                interfaceObj.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                asManager.option().setCanGiveHint(false);
                if (examAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m"))
                    asManager.option().setIsCorrectAnswerHidden(true);
                asManager.setWeakReference(true);

                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                in.putExtra("ARG_ASMANAGER", asManager);
                in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(in);
            }
        });

        mLayoutUDBMasteredQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<UDBQuestionNo> questionNoes = getViewModel().getMasteredQuestionNoes();
                if (questionNoes == null || questionNoes.size() == 0)
                    return;
                if (Globals.analyticsHelper != null)
                    Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_practice_masters");
                Globals.examManager().localDeleteBatchPracticeExamAnswers();

                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-2");
                examAnswer.setIsTest(false);
                examAnswer.setIsView(false);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Mastered);
                examAnswer.setFullScore(0.0d);
                examAnswer.setTitle(getString(R.string.action_practice_mastered));

                MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                interfaceObj.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                asManager.option().setCanGiveHint(false);
                if (examAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m"))
                    asManager.option().setIsCorrectAnswerHidden(true);
                asManager.setWeakReference(true);

                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                in.putExtra("ARG_ASMANAGER", asManager);
                in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(in);
            }
        });

        // Holds the three fixed actions: sequential preview, custom practice and custom test.
        // Their order must match the positions handled in the grid click listener.
        mGridView = (GridViewForScrollView) findViewById(R.id.gridView);
        mGridAdapter = new GridAdapter();
        mGridView.setAdapter(mGridAdapter);
        // A transparent selector removes the default highlight drawn behind a tapped cell.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//set selector color as transparent in code

        mTVUpgradeVIP = (TextView) findViewById(R.id.tv_upgrade_vip);

        // Must run after mGridView is assigned, because it sets that grid's column count and
        // spacing from the screen width.
        adjustGridViewColumns();

        // GridAdapter.getView inflates its cells with this field. Assigning it here, still inside
        // onCreate, means it is set before the grid's first layout pass.
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In test-protected mode all three grid actions are refused with a message, before
                // the position is even examined.
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                if (position == 0) { // Preview Sequential
                    // Preview covers every question in the bank, in view mode. It does not call
                    // the batch-deletion step used by the tiles.
                    ArrayList<UDBQuestionNo> questionNoes = getViewModel().getQuestionNoes();
                    if (questionNoes == null || questionNoes.size() == 0)
                        return;
                    if (Globals.analyticsHelper != null)
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_view_all");

                    MTOExamAnswer examAnswer = new MTOExamAnswer();
                    examAnswer.setExamId("-2");
                    examAnswer.setIsTest(false);
                    examAnswer.setIsView(true);
                    examAnswer.setNeedSave(false);
                    examAnswer.setIsPartQuestions(true);
                    examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                    examAnswer.setFullScore(0.0d);
                    examAnswer.setTitle(getString(R.string.my_question_db));

                    MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                    // Preview always shows choices in their stored order and ignores the practice
                    // randomization preference.
                    interfaceObj.option().setParamRandomedChoiceOptions(false);

                    MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                    asManager.option().setCanGiveHint(false);
                    // The preview answer preference, not the practice one, decides whether answers
                    // start hidden. There is no isPractice check here, unlike the tile sessions.
                    if (MTOPrefs.getPreviewShowAnswer().equalsIgnoreCase("m"))
                        asManager.option().setIsCorrectAnswerHidden(true);
                    asManager.setWeakReference(true);

                    Intent in = new Intent();
                    in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                    in.putExtra("ARG_ASMANAGER", asManager);
                    in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                    startActivity(in);
                } else if (position == 1) { // Custom Practice
                    // Custom practice and custom test open the same chooser screen.
                    // ARG_IS_CLICKED_TEST and the title are the only extras that differ.
                    Intent in = new Intent();
                    in.setClass(UDBHomeActivity.this, UDBChooseQuestionActivity.class);
                    in.putExtra("ARG_TITLE", getString(R.string.action_custom_practice));
                    in.putExtra("ARG_IS_CLICKED_TEST", false);
                    startActivity(in);
                } else if (position == 2) { // Custom Test
                    Intent in = new Intent();
                    in.setClass(UDBHomeActivity.this, UDBChooseQuestionActivity.class);
                    in.putExtra("ARG_TITLE", getString(R.string.action_custom_test));
                    in.putExtra("ARG_IS_CLICKED_TEST", true);
                    startActivity(in);
                }
            }
        });

        mCategoryView = (ListViewForScrollView) findViewById(R.id.lv_category);
        mCategoryItems = new ArrayList<HashMap<String, Object>>();
        // The from/to arrays bind the title and detail keys, but getView is overridden and binds
        // every field itself. The adapter only needs the keys to exist in each map.
        mAdapterCategory = new SimpleAdapter(this,
                mCategoryItems,
                R.layout.listitem_udb_home_category,
                new String[]{"title", "detail"},
                new int[]{R.id.tv_title, R.id.tv_detail}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Recycled rows are reused as they are. Every field below is reset on each
                    // bind, so no state from a previous position leaks through.
                    convertView = LayoutInflater.from(UDBHomeActivity.this).inflate(R.layout.listitem_udb_home_category, null);
                }

                TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
                TextView detailView = (TextView) convertView.findViewById(R.id.tv_detail);
                Button unfoldClickView = (Button) convertView.findViewById(R.id.tv_unfold_click);
                ImageView unfoldImageView = (ImageView) convertView.findViewById(R.id.image_unfold);

                // The casts unbox values that showView puts into every map. A map without the
                // level, hassub or folded key would throw a NullPointerException here.
                int level = (int) mCategoryItems.get(position).get("level");

                titleView.setText((String) mCategoryItems.get(position).get("title"));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                // Indentation grows with depth. A level 2 row gets dpToPx(25) + 2 × dpToPx(15),
                // about 55 dp of left margin, and a top-level row (level 0) gets 25 dp.
                lp.leftMargin = Globals.dpToPx(10 + 15) + level * Globals.dpToPx(15);
                titleView.setLayoutParams(lp);
                detailView.setText((String) mCategoryItems.get(position).get("detail"));

                boolean hasSub = (boolean) mCategoryItems.get(position).get("hassub");
                // Captured as final so the click listener below can send the opposite state back
                // to the view model.
                final boolean folded = (boolean) mCategoryItems.get(position).get("folded");

                if (folded)
                    unfoldImageView.setImageResource(R.mipmap.icn_unfold_more);
                else
                    unfoldImageView.setImageResource(R.mipmap.icn_unfold_less);
                // The arrow icon and its click area share the hassub rule: rows with no
                // sub-categories show neither, so they cannot be folded.
                if (!hasSub) {
                    unfoldImageView.setVisibility(View.GONE);
                } else {
                    unfoldImageView.setVisibility(View.VISIBLE);
                }
                if (!hasSub) {
                    unfoldClickView.setVisibility(View.GONE);
                } else {
                    unfoldClickView.setVisibility(View.VISIBLE);
                }
                // A fresh listener is set on each bind, so a recycled button always toggles the
                // position it currently shows.
                unfoldClickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtil.d("TAG", "clicked");
                        // Only the view model state changes here. The row shows the new fold state
                        // once showView rebuilds mCategoryItems and notifies the adapter.
                        getViewModel().setFolded(position, !folded);
                    }
                });

                return convertView;
            }
        };
        mCategoryView.setAdapter(mAdapterCategory);

        mCategoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps at positions past the end of mCategoryItems are ignored before the view
                // model is asked for that index.
                if (position >= mCategoryItems.size())
                    return;
                // Opens the questions that belong to the tapped category row, in view mode. Unlike
                // the tiles, it logs no analytics event.
                ArrayList<UDBQuestionNo> questionNoes = getViewModel().getSubQuestionNoes(position);
                if (questionNoes == null || questionNoes.size() == 0)
                    return;

                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId("-2");
                examAnswer.setIsTest(false);
                examAnswer.setIsView(true);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(true);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                examAnswer.setFullScore(0.0d);
                examAnswer.setTitle(getString(R.string.my_question_db));

                MTOUDBASInterface interfaceObj = new MTOUDBASInterface(Globals.examManager(), examAnswer, questionNoes);
                // This view-mode session uses the practice randomization preference for choice
                // order, unlike the sequential preview, which turns shuffling off.
                interfaceObj.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(interfaceObj);
                asManager.option().setCanGiveHint(false);
                // Answer visibility follows the preview preference, the same rule as the
                // sequential preview.
                if (MTOPrefs.getPreviewShowAnswer().equalsIgnoreCase("m"))
                    asManager.option().setIsCorrectAnswerHidden(true);
                asManager.setWeakReference(true);

                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, MTOUDBAnswerQuestionActivity.class);
                in.putExtra("ARG_ASMANAGER", asManager);
                in.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(in);
            }
        });

        // The custom bar must be installed before its custom view is searched for the three touch
        // areas below.
        createCustomNavigationBar(R.layout.actionbar_udb_home);
        ActionBar mainBar = actionBar();
        final TextView leftTouchArea = (TextView) mainBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        final TextView rightTouchArea = (TextView) mainBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
        final TextView searchTouchArea = (TextView) mainBar.getCustomView().findViewById(R.id.navigation_search_area);
        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left area closes the screen, the same as the back key.
                finish();
            }
        });
        rightTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopMenu = new PopMenu(UDBHomeActivity.this);
                List<PopMenuItem> popMenuItems = new ArrayList<PopMenuItem>();
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.update_category)));
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_question_new, getString(R.string.add_no_material_question)));
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_question_new, getString(R.string.add_material_question)));
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_delete, getString(R.string.delete_uncategoried_questions)));
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_buildpdf, getString(R.string.export_pdf)));
                popMenuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.settings)));
                int maxItemHeight = 44;
                int maxWidth = 220;
                // Six items at 44 dp plus 10 dp of padding above and below give 6 × 44 + 20 = 284
                // dp of height.
                int height = Globals.dpToPx(maxItemHeight * popMenuItems.size() + 20);    //10 up and 10 down
                int width = Globals.dpToPx(maxWidth);
                // The x offset of dpToPx(45) − width, about −175 dp for the 220 dp width, shifts
                // the menu left so that it opens mostly to the left of the anchor.
                mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(popMenuItems)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Menu positions follow the order in which popMenuItems was
                                // filled: 0 edit category, 1 and 2 new question without or with
                                // material, 3 delete uncategorized questions, 4 PDF export, 5
                                // settings.
                                if (position == 0) {
                                    Intent in = new Intent();
                                    in.setClass(UDBHomeActivity.this, UDBEditCategoryActivity.class);
                                    // onActivityResult takes no action for this request code, but
                                    // onResume still runs on return and refreshes the data.
                                    startActivityForResult(in, REQUEST_EDIT_CATEGORY);
                                } else if (position == 1) {
                                    Intent in = new Intent();
                                    in.setClass(UDBHomeActivity.this, EditUDBQuestionActivity.class);
                                    in.putExtra("ARG_IS_NEW_QUESTION", true);
                                    in.putExtra("ARG_QUESTION_HAS_MATERIAL", false);
                                    startActivityForResult(in, REQUEST_NEW_QUESTION);
                                } else if (position == 2) {
                                    Intent in = new Intent();
                                    in.setClass(UDBHomeActivity.this, EditUDBQuestionActivity.class);
                                    in.putExtra("ARG_IS_NEW_QUESTION", true);
                                    in.putExtra("ARG_QUESTION_HAS_MATERIAL", true);
                                    startActivityForResult(in, REQUEST_NEW_QUESTION);
                                } else if (position == 3) {
                                    onClickDeleteUncategoryQuestions();
                                } else if (position == 4) {
                                    Intent in = new Intent();
                                    in.setClass(UDBHomeActivity.this, UDBBuildPDFActivity.class);
                                    startActivity(in);
                                } else if (position == 5) {
                                    Intent in = new Intent();
                                    in.setClass(UDBHomeActivity.this, UDBSettingsActivity.class);
                                    startActivity(in);
                                }
                            }
                        })
                        .showAsDropDown(rightTouchArea, 0 - width + Globals.dpToPx(45), 0);
            }
        });

        searchTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent();
                in.setClass(UDBHomeActivity.this, UDBSearchQuestionActivity.class);
                // Opens search with an empty query under the key the search view model reads.
                in.putExtra(UDBSearchQuestionViewModel.ARG_SEARCH_TEXT, "");
                startActivity(in);
            }
        });

        // Runs last, after every view field and adapter that showView writes to has been assigned.
        setModelView(this);
    }

    /**
     * Shows a confirmation dialog that deletes uncategorized questions only when the user types
     * their exact count. The keyboard's done action and the OK button apply the same check.
     */
    public void onClickDeleteUncategoryQuestions() {
        View view = getLayoutInflater().inflate(R.layout.dialog_delete_uncategory_questions, null);
        final ClearEditText mETCount = (ClearEditText) view.findViewById(R.id.edit_count);
        mETCount.setHint(getString(R.string.enter_total_uncategoried_questions));
        mETCount.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The dialog is created before the listeners so that their closures can dismiss it. The
        // dialog theme is taken from the current theme attribute.
        final AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper
                (this, getAttrResourceId(R.attr.DialogTheme))).create();

        TextView mTVCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView mTVOK = (TextView) view.findViewById(R.id.tv_ok);

        mETCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME done action is handled. Any other action id skips the check and
                // returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int mCount = 0;
                    try {
                        // Text that is not a number, including empty text, leaves mCount at 0.
                        // Such input therefore passes only when the uncategorized count is itself
                        // 0.
                        mCount = Integer.parseInt(mETCount.getText().toString());
                    } catch (Exception ignored) {
                    }
                    // A typed 12 against a stored count of 13 shows the invalid-input toast and
                    // keeps the dialog open. Typing 13 deletes the questions and dismisses it.
                    if (mCount != getViewModel().getUncategoryQuestionCount()) {
                        Toast.makeText(UDBHomeActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        getViewModel().deleteUncategoryQuestion();
                        builder.dismiss();
                    }
                }
                // Returning false on every path leaves the editor's default handling of the action
                // in place.
                return false;
            }
        });
        // Gravity, animation and content view are all set before show() is called at the end of
        // this method.
        Window window = builder.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        builder.setView(view);

        mTVCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        mTVOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same parse-and-compare rule as the done action, so both ways of confirming
                // accept exactly the same input.
                int mCount = 0;
                try {
                    mCount = Integer.parseInt(mETCount.getText().toString());
                } catch (Exception ignored) {
                }
                if (mCount != getViewModel().getUncategoryQuestionCount()) {
                    Toast.makeText(UDBHomeActivity.this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                } else {
                    getViewModel().deleteUncategoryQuestion();
                    builder.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly, without calling the superclass.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A false result means no upload is pending, so the data is reloaded at once. On true, the
        // reload waits for uploadQuestionWrongsFinished.
        if (!getViewModel().uploadQuestionWrongs()) {
            getViewModel().reloadData();
            return;
        }
    }

    @Override
    public void uploadQuestionWrongsFinished() {
        // Reached after the upload started in onResume completes. It performs the reload that
        // onResume skipped.
        getViewModel().reloadData();
    }

    @Override
    public void showView() {
        // Out-parameters the view model fills in. Their values are read only when the call returns
        // 0.
        MTOInteger totalCount = new MTOInteger();
        MTOLong updateTime = new MTOLong();
        MTOInteger originalCount = new MTOInteger();
        MTOInteger notedCount = new MTOInteger();
        MTOInteger masteredCount = new MTOInteger();
        MTOInteger wrongCount = new MTOInteger();
        MTOInteger favoritedCount = new MTOInteger();
        int ret = getViewModel().getUDBLocalStatistics(totalCount, updateTime,
                originalCount, notedCount, masteredCount, wrongCount, favoritedCount);
        // Any non-zero result leaves the footer and the four tile counts as they were, while the
        // category list below is still rebuilt.
        if (ret == 0) {
            mTVFooterText.setText(String.format(getString(R.string.n_total_n_original),
                    totalCount.value, originalCount.value));
            mTVUDBWrongedQuestions.setText(String.valueOf(wrongCount.value));
            mTVUDBFavoritedQuestions.setText(String.valueOf(favoritedCount.value));
            mTVUDBNotedQuestions.setText(String.valueOf(notedCount.value));
            mTVUDBMasteredQuestions.setText(String.valueOf(masteredCount.value));

            // Each count uses the light text color at zero. Otherwise it is highlighted: red for
            // wrong questions, blue for the other three groups.
            if (wrongCount.value == 0) {
                mTVUDBWrongedQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
            } else {
                mTVUDBWrongedQuestions.setTextColor(getAttrColor(R.attr.light_red));
            }
            if (favoritedCount.value == 0) {
                mTVUDBFavoritedQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
            } else {
                mTVUDBFavoritedQuestions.setTextColor(getAttrColor(R.attr.light_blue));
            }
            if (notedCount.value == 0) {
                mTVUDBNotedQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
            } else {
                mTVUDBNotedQuestions.setTextColor(getAttrColor(R.attr.light_blue));
            }
            if (masteredCount.value == 0) {
                mTVUDBMasteredQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
            } else {
                mTVUDBMasteredQuestions.setTextColor(getAttrColor(R.attr.light_blue));
            }
        }

        // Cleared and refilled in place because the adapter keeps a reference to this very list.
        mCategoryItems.clear();
        ArrayList<UDBCategory> items = getViewModel().getCategories();
        // A null category list leaves mCategoryItems empty, which still produces a valid empty
        // adapter.
        for (int i = 0; items != null && i < items.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            int object = items.get(i).categoryId;
            String title = items.get(i).title;
            int qcount = items.get(i).questionCount;
            String detail = String.format(getString(R.string.n_questions), qcount);
            // The category with id 0 always shows the localized no-category title, whatever title
            // the model holds.
            if (object == 0)
                title = getString(R.string.category_null);
            int level = items.get(i).level;
            map.put("id", object);
            map.put("level", level);
            map.put("title", title);
            map.put("detail", detail);
            // Every map gets all six keys, since getView unboxes level, folded and hassub without
            // null checks.
            map.put("folded", new Boolean(items.get(i).folded));
            map.put("hassub", new Boolean(items.get(i).hasSub));
            mCategoryItems.add(map);
        }
        // Needed because the list was changed directly rather than through the adapter.
        mAdapterCategory.notifyDataSetChanged();


        // The two flavor branches that are not MEE share the same quota logic. In the MEE flavor
        // the upgrade banner is always hidden.
        if (Globals.isMTestMCN()) {
            if (MTOPrefs.getUserIsPaid()) {
                mTVUpgradeVIP.setVisibility(View.GONE);
            } else {
                int threshold = Globals.account().udbQuestionsQuota();
                // A quota of zero or less skips the banner check entirely.
                if (threshold > 0) {
                    // With a quota of 500 the limit is 0.8 × 500 = 400.0, so 401 questions show
                    // the banner and 400 do not. Below the limit the banner's visibility is left
                    // as it was.
                    if (totalCount.value > threshold * 0.8) {
                        String str = String.format(getString(R.string.udb_questions_limit_info), threshold);
                        mTVUpgradeVIP.setText(str);
                        mTVUpgradeVIP.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (Globals.isMTestMEECN()){
            mTVUpgradeVIP.setVisibility(View.GONE);
        } else {
            if (MTOPrefs.getUserIsPaid()) {
                mTVUpgradeVIP.setVisibility(View.GONE);
            } else {
                int threshold = Globals.account().udbQuestionsQuota();
                if (threshold > 0) {
                    if (totalCount.value > threshold * 0.8) {
                        String str = String.format(getString(R.string.udb_questions_limit_info), threshold);
                        mTVUpgradeVIP.setText(str);
                        mTVUpgradeVIP.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a new question saved with RESULT_OK forces the reloadDataAnyway call. Other results
        // rely on the reload that onResume starts.
        if (REQUEST_NEW_QUESTION == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                getViewModel().reloadDataAnyway();
            }
        }
    }

    public static final int REQUEST_CHOOSE_CATEGORY = 1001;
    /**
     * Request codes for the screens opened from the pop-up menu. REQUEST_NEW_QUESTION is the one
     * onActivityResult acts on.
     */
    public static final int REQUEST_EDIT_CATEGORY = 1003;
    public static final int REQUEST_NEW_QUESTION = 1002;

    ListViewForScrollView mCategoryView;
    private SimpleAdapter mAdapterCategory;
    /**
     * Each map holds the keys id, level, title, detail, folded and hassub, in the same order as
     * the view model's category list.
     */
    ArrayList<HashMap<String, Object>> mCategoryItems;

    GridViewForScrollView mGridView;
    GridAdapter mGridAdapter;
    /**
     * Fits up to three action cells of dpToPx(70) each into the screen width and spreads the
     * leftover width evenly as horizontal spacing.
     */
    public void adjustGridViewColumns() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int actionItemWidth = Globals.dpToPx(10 + 60);
        int actionItemSpacing = Globals.dpToPx(0);
        // On a 1080 px screen with 210 px items this gives 5, and the cap below reduces it to 3,
        // the number of grid actions.
        int item_count = (screenWidth) / actionItemWidth;
        if (item_count > 3)
            item_count = 3;
        // The division is between ints, so the fraction is dropped before conversion to double:
        // (1080 − 3 × 210) / 4 = 450 / 4 = 112.
        double gap = (screenWidth - actionItemWidth * item_count) / (item_count + 1);
        mGridView.setNumColumns(item_count); //设置每行列数
        // Adding 0.5 before rounding pushes the result up by one: round(112.5) gives 113 px of
        // horizontal spacing.
        mGridView.setHorizontalSpacing((int) Math.round(gap + 0.5)); //设置水平间距
    }
    /**
     * A fixed three-cell adapter. Its positions must match both the labels set here and the
     * branches in the grid's click listener.
     */
    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // Cells carry no data object; the click listener works purely from position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell inflates its layout once and stores its child views in a ViewHolder tag.
            // Recycled cells reuse that holder and skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.griditem_localexam_action, null);
                holder.actionImageView = (ImageView) convertView.findViewById(R.id.action_image);
                holder.actionTitleView = (TextView) convertView.findViewById(R.id.action_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_preview_seq);
                holder.actionTitleView.setText(getString(R.string.action_preview_sequential));
            } else if (position == 1) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_custom_practice);
                holder.actionTitleView.setText(getString(R.string.action_custom_practice));
            } else if (position == 2) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_custom_test);
                holder.actionTitleView.setText(getString(R.string.action_custom_test));
            }

            return convertView;
        }
    }
    private LayoutInflater mInflater;
    /**
     * Caches the icon and title views of one grid cell so that rebinding avoids repeated
     * findViewById calls.
     */
    public static class ViewHolder {
        public ImageView actionImageView;
        public TextView actionTitleView;
    }
}
