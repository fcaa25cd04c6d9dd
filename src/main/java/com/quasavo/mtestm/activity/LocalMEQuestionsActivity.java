/*
 * Lists local exam question numbers supplied through the view model and lets the user open or
 * search them. createActionBar rebuilds the action bar in one of two layouts, chosen by the view
 * model's search mode: a title bar with a search icon, or a search field. Text submitted in the
 * search field is stored in the view model before reloadData is called. Each time question numbers
 * arrive through showLocalQuestions, the bar is rebuilt and the adapter refilled. Tapping a row
 * builds a view-only answer sheet over the view model's question numbers, moves it to that row's
 * page and hands it to MTOMEAnswerQuestionActivity.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOMEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.MEQuestionAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOMultiExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.ILocalMEQuestionsView;
import com.quasavo.mtestm.viewmodel.LocalMEQuestionsViewModel;

import java.util.Locale;

public class LocalMEQuestionsActivity extends BaseActivity<ILocalMEQuestionsView, LocalMEQuestionsViewModel> implements ILocalMEQuestionsView, MEQuestionAdapter.MyCallBack {
    ListView mListView;

    TextView mLeftBarArea;
    ImageView mSearchImageView;
    ClearEditText mSearchView;

    /**
     * Built with this activity as both context and MyCallBack; this class answers
     * getQuestionSummary and getSearchText for it by delegating to the view model.
     */
    MEQuestionAdapter adapter;

    @Override
    public Class<LocalMEQuestionsViewModel> getViewModelClass() {
        return LocalMEQuestionsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_questions);

        mListView = (ListView) findViewById(R.id.lv_list);

        adapter = new MEQuestionAdapter(this, this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // In test-protected mode, browsing is refused with an alert before any answer
                // sheet is built.
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                // The answer record describes a read-only session: not a test, view only, never
                // saved, limited to part of the questions, with batch type and full score of zero,
                // and titled like this screen.
                MTOExamAnswer answer = new MTOExamAnswer();
                answer.setExamId("-1");
                answer.setIsTest(false);
                answer.setIsView(true);
                answer.setNeedSave(false);
                answer.setIsPartQuestions(true);
                answer.setBatchType(0);
                answer.setFullScore(0);
                answer.setTitle(getString(R.string.search_questions));

                MTOMultiExamASInterface asInterface = new MTOMultiExamASInterface(Globals.examManager(), answer, getViewModel().examQuestionNos());
                // Choice options keep their stored order, and hints are turned off on the manager
                // before it loads.
                asInterface.option().setParamRandomedChoiceOptions(false);
                MTOAnswerSheetManager manager = new MTOAnswerSheetManager(asInterface);
                manager.option().setCanGiveHint(false);

                // initPages runs only if loadStruct returned 0; any non-zero code from either step
                // shows getError's message and nothing is launched.
                int error = manager.loadStruct();
                if (error == 0) {
                    error = manager.initPages();
                }

                if (error != 0) {
                    alertMessage(manager.getError());
                    return;
                }

                MTOInteger pageIndex = new MTOInteger();
                // Items in group 0 are keyed by row position as decimal text, and Locale.US keeps
                // the digits ASCII, so row 3 looks up key "3". If no item matches, no page jump is
                // made.
                if (manager.getItemIndexByKey(0, String.format(Locale.US, "%d", index), pageIndex)) {
                    manager.gotoPageAtItemIndex(pageIndex.value);
                }

                manager.setWeakReference(true);
                Intent intent = new Intent();
                intent.setClass(LocalMEQuestionsActivity.this, MTOMEAnswerQuestionActivity.class);
                // The fully configured manager travels to the next screen as the ARG_ASMANAGER
                // extra, together with the ARG_ASMANAGER_IS_WEAK_REFERENCE flag.
                intent.putExtra("ARG_ASMANAGER", manager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(intent);
            }
        });

        createNavigationBar(R.layout.actionbar_me_questions, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.search_questions));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The view is attached to the view model before createActionBar, because the bar reads the
        // view model's search mode and text.
        setModelView(this);
        createActionBar();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Globals.isMTestMCN()) {
        } else if (Globals.isMTestMEECN()) {
        } else {
        }
    }

    @Override
    public void showLocalQuestions(MTOExamQuestionNo[] examQuestionNos) {
        // Rebuilding the bar here refreshes the search field from the view model's current text; a
        // null array leaves the list as it was.
        createActionBar();

        if (examQuestionNos == null)
            return;

        adapter.setItems(examQuestionNos);
    }

    @Override
    public MTOExamQuestionSummary getQuestionSummary(String examId, int questionNo) {
        return getViewModel().getQuestionSummary(examId, questionNo);
    }
    
    @Override
    public String getSearchText() {
        return getViewModel().searchText();
    }

    /**
     * Reinflates or reuses the custom bar for the current mode and reattaches every listener, so
     * it can be called on create, on each data delivery and on every mode switch.
     */
    public void createActionBar() {
        ActionBar mActionBar = actionBar();

        mActionBar.setElevation(0);
        if (getViewModel().searchMode()) {
            // The search layout is inflated when there is no custom view yet, or when the present
            // one lacks the cancel button, as happens after the title layout was shown.
            if (mActionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            TextView cancel = mActionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (cancel == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
                cancel = mActionBar.getCustomView().findViewById(R.id.navigation_cancel);
            }

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }

                    hideKeyboard();

                    // Turning search mode off and rebuilding swaps back to the title layout; the
                    // view model's search text is left as it was.
                    getViewModel().setSearchMode(false);
                    createActionBar();
                }
            });

            mSearchView = mActionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // IME_NULL is what the Enter key of a hardware keyboard reports, so it submits
                    // just like the soft keyboard's search action. The text is stored untrimmed,
                    // even when empty, and reloadData refreshes the list.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        getViewModel().setSearchText(mSearchView.getText().toString());
                        getViewModel().reloadData();

                        hideKeyboard();
                        return true;
                    }

                    return false;
                }
            });

            String searchText = getViewModel().searchText();
            // With saved text, the field is refilled with the keyboard hidden and the caret after
            // the last character; with none, the field takes focus and the keyboard opens.
            if (!TextUtils.isEmpty(searchText)) {
                mSearchView.setText(searchText);

                hideKeyboard();
                mSearchView.clearFocus();

                CharSequence text = mSearchView.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // The title layout is inflated every time this branch runs, replacing any search
            // layout.
            createCustomNavigationBar(R.layout.actionbar_me_questions);

            mLeftBarArea = mActionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            mSearchImageView = mActionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the search icon turns search mode on and rebuilds the bar into the
                    // search field.
                    getViewModel().setSearchMode(true);
                    createActionBar();
                }
            });

            final TextView title = mActionBar.getCustomView().findViewById(R.id.navigation_titleview);
            title.setText(getString(R.string.search_questions));
            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            mActionBar.show();
        }
    }
}
