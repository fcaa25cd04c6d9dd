/*
 * Collects a search phrase and sends it either back to the calling screen or into
 * LocalMEQuestionsActivity. Two labels toggle searchMode between exams (0) and questions (1); the
 * chosen label is coloured dark blue, and questions is chosen at start. Submitting from the
 * keyboard trims the phrase, records it in the exam manager's history with argument 0, and calls
 * doSearch. onResume redraws that history as tappable chips, each of which searches its stored
 * word again.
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.WordWrapView;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;
import com.quasavo.mtestm.viewmodel.LocalMEQuestionsViewModel;

public class LocalSearchActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    ClearEditText mSearchView;
    TextView mTVSearchExams;
    TextView mTVSearchQuestions;
    View mSearchHistoryLayout;
    WordWrapView mSearchWordsLayout;
    View mSearchClearAllTV;


    /**
     * Holds the phrase to search; createActionBar resets it to an empty string after copying it
     * into the field.
     */
    String mSearchText;

    /**
     * 0 when the exams label is chosen, 1 for questions; onCreate sets it to 1 before any click
     * can happen.
     */
    int searchMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_search);

        mTVSearchExams = (TextView) findViewById(R.id.tv_search_exams);
        mTVSearchQuestions = (TextView) findViewById(R.id.tv_search_questions);
        mSearchHistoryLayout = findViewById(R.id.layout_search_history);

        // createActionBar runs while mSearchText is still null, so the field takes focus and the
        // keyboard opens at once.
        createActionBar();
        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        mTVSearchExams.setTextColor(getAttrColor(R.attr.mt_text_light));
        mTVSearchQuestions.setTextColor(getAttrColor(R.attr.dark_blue));
        searchMode = 1;

        mTVSearchExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTVSearchExams.setTextColor(getAttrColor(R.attr.dark_blue));
                mTVSearchQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
                searchMode = 0;
            }
        });
        mTVSearchQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTVSearchExams.setTextColor(getAttrColor(R.attr.mt_text_light));
                mTVSearchQuestions.setTextColor(getAttrColor(R.attr.dark_blue));
                searchMode = 1;
            }
        });

        mSearchWordsLayout = (WordWrapView) findViewById(R.id.layout_search_words);
        mSearchClearAllTV = findViewById(R.id.tv_search_clear_all);
        mSearchClearAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored history and hides the section; the chips themselves are
                // rebuilt only on the next onResume.
                Globals.examManager().localClearSearchHistoryWords(0);
                mSearchHistoryLayout.setVisibility(View.GONE);
            }
        });
    }

    void back() {
        finish();
    }

    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doSearch() {
        hideKeyboard();

        // Exam search ends this screen with RESULT_OK and returns the phrase under SEARCH_TEXT.
        // Question search opens the question list with the phrase as ARG_SEARCH_TEXT and leaves
        // this screen open beneath it.
        if (searchMode == 0) {
            Intent data = new Intent();
            data.putExtra("SEARCH_TEXT", mSearchText);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent data = new Intent();
            data.setClass(LocalSearchActivity.this, LocalMEQuestionsActivity.class);
            data.putExtra(LocalMEQuestionsViewModel.ARG_SEARCH_TEXT, mSearchText);
            startActivity(data);
        }
    }

    public void createActionBar() {
        ActionBar mActionBar = actionBar();

        mActionBar.setElevation(0);
        // A search layout is inflated when no custom view exists, or when the present one has no
        // cancel button.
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
                back();
            }
        });

        mSearchView = mActionBar.getCustomView().findViewById(R.id.custom_search_view);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Enter from a hardware keyboard arrives as IME_NULL and is handled like the
                // search action. If the phrase is empty after trimming, the event is not consumed
                // and nothing is recorded or searched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    mSearchText = mSearchView.getText().toString().trim();
                    if (mSearchText.length() == 0) return false;

                    Globals.examManager().localAddSearchHistoryWord(0, mSearchText);
                    doSearch();

                    return true;
                }

                return false;
            }
        });

        String searchText = mSearchText;
        // Only a non-empty mSearchText prefills the field; it is then reset, so a later rebuild
        // starts with an empty field and an open keyboard.
        if (!TextUtils.isEmpty(searchText)) {
            mSearchView.setText(searchText);

            hideKeyboard();
            mSearchView.clearFocus();

            CharSequence text = mSearchView.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }

            mSearchText = "";
        } else {
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.requestFocus();
            showKeyboard(mSearchView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so words added by a search show up on returning from the question
        // list.
        onSearchOptionShow();
    }

    private void onSearchOptionShow() {
        final String[] searchWords = Globals.examManager().localGetSearchHistoryWords(0);
        // A null or empty history hides the whole section and builds no chips.
        if (searchWords == null || searchWords.length == 0) {
            mSearchHistoryLayout.setVisibility(View.GONE);
            return;
        }

        mSearchHistoryLayout.setVisibility(View.VISIBLE);
        // Old chips are removed first, because this runs on every resume and would otherwise add
        // duplicates.
        mSearchWordsLayout.removeAllViews();
        for (int i = 0; i < searchWords.length; i++) {
            TextView textView = new TextView(this);
            textView.setPadding(Globals.dpToPx(10), Globals.dpToPx(4), Globals.dpToPx(10), Globals.dpToPx(4));
            textView.setTextSize(15);
            textView.setTextColor(getAttrColor(R.attr.mt_text_light));
            // Words longer than nine characters show their first three and last three characters
            // around an ellipsis. For example, the 11-character "probability" shows as
            // "pro...ity", while a tap still searches the full word.
            if (searchWords[i].length() > 9) {
                textView.setText(searchWords[i].substring(0, 3) + "..." + searchWords[i].substring(searchWords[i].length() - 3));
            } else {
                textView.setText(searchWords[i]);
            }
            textView.setBackgroundResource(getAttrResourceId(R.attr.shape_search_word_button));

            // Copied into a final local so that the click listener captures this chip's own index.
            final int finalI = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A chip tap searches without adding to the history, since only the keyboard
                    // path calls localAddSearchHistoryWord.
                    mSearchText = searchWords[finalI];
                    mSearchView.setText(mSearchText);
                    doSearch();
                }
            });
            mSearchWordsLayout.addView(textView);
        }
    }
}
