/*
 * Lists the user question-bank questions that match a search and opens a tapped one in a read-only
 * answer sheet. onCreate sets up the list adapter and navigation bar, then registers the activity
 * with the view model. The view model delivers results through showUDBQuestions, and
 * getQuestionSummary and getSearchText simply forward to the view model. createActionBar rebuilds
 * the action bar from the view model's search-mode flag, switching between a title bar with a
 * search icon and a search field with a cancel button. Each switch flips the flag and calls
 * createActionBar again.
 */
package com.quasavo.mtestm.activity.udb;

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
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOUDBAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.udb.UDBQuestionSummaryAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUDBASInterface;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.common.MTOUDBQuestionSummary;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.udb.IUDBSearchQuestionView;
import com.quasavo.mtestm.viewmodel.udb.UDBSearchQuestionViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class UDBSearchQuestionActivity extends BaseActivity<IUDBSearchQuestionView, UDBSearchQuestionViewModel>
  implements IUDBSearchQuestionView, UDBQuestionSummaryAdapter.MyCallBack {
  ListView mListView;
  ClearEditText mSearchView;
  ImageView mSearchImageView;
  TextView mLeftBarArea;

  UDBQuestionSummaryAdapter adapter;

  @Override
  public Class<UDBSearchQuestionViewModel> getViewModelClass() {
    return UDBSearchQuestionViewModel.class;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_me_questions);
    mListView = (ListView) findViewById(R.id.lv_list);
    adapter = new UDBQuestionSummaryAdapter(this, this);
    mListView.setAdapter(adapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view,
                              int position, long id) {
        // Opening a question is blocked in test-protected mode, which shows an alert instead.
        if (MTOPrefs.getTestProtected()) {
          alertMessage(UDBSearchQuestionActivity.this.getString(R.string.not_allowed_in_test_protected_mode));
          return;
        }
        // The view model's list can be shorter than the adapter's rows, so an empty list is a
        // no-op. A larger position is clamped to the last index: with 5 questions, a tap at
        // position 7 becomes 4.
        ArrayList<UDBQuestionNo> questionNos = getViewModel().udbQuestionNos();
        if (questionNos == null || questionNos.size() == 0)
          return;
        if (position >= questionNos.size())
          position = questionNos.size() - 1;
        // The answer record is set up for viewing only: not a test, nothing saved, a partial
        // question set, no batch type and a zero full score.
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId("-2");
        answer.setIsTest(false);
        answer.setIsView(true);
        answer.setNeedSave(false);
        answer.setIsPartQuestions(true);
        answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
        answer.setFullScore(0.0);
        answer.setTitle(getString(R.string.my_question_db));
        MTOUDBASInterface asInterface = new MTOUDBASInterface(Globals.examManager(), answer, questionNos);
        // Choice options keep their stored order instead of being shuffled.
        asInterface.option().setParamRandomedChoiceOptions(false);
        MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asInterface);
        // A nonzero return code means failure. initPages runs only when loadStruct returned 0, and
        // either failure shows the manager's error and stops before navigating.
        int ret = asManager.loadStruct();
        if (ret == 0)
          ret = asManager.initPages();
        if (ret != 0) {
          alertMessage(asManager.getError());
          return;
        }

        // Looks up the item keyed by the position as a decimal string, so position 3 becomes "3".
        // Locale.US keeps the digits ASCII. If no item matches, the sheet opens at its initial
        // page.
        MTOInteger itemIndex = new MTOInteger();
        if (asManager.getItemIndexByKey(0, String.format(Locale.US, "%d", position), itemIndex)) {
          asManager.gotoPageAtItemIndex(itemIndex.value);
        }
        asManager.setWeakReference(true);
        Intent intent = new Intent();
        intent.setClass(UDBSearchQuestionActivity.this, MTOUDBAnswerQuestionActivity.class);
        // The manager travels as an Intent extra, so its type must match one of putExtra's
        // storable overloads.
        intent.putExtra("ARG_ASMANAGER", asManager);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        UDBSearchQuestionActivity.this.startActivity(intent);
      }
    });

    createNavigationBar(R.layout.actionbar_me_questions,
      R.id.navigation_titleview, R.id.navigation_left_touch_area,
      R.id.navigation_right_touch_area, getString(R.string.search_questions));
    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    // Must come after the adapter is created, because showUDBQuestions writes results into it.
    setModelView(this);
    // Replaces the navigation bar built above with the bar for the current search mode.
    createActionBar();
  }

  public void onBackPressed() {
      finish();
  }

  @Override
  public void onResume() {
      super.onResume();
  }

  @Override
  public void showUDBQuestions(MTOUDBQuestionNo[] udbQuestionNos) {
    // The bar is rebuilt on every delivery of results. Null results leave the current list
    // unchanged.
    createActionBar();
    if (udbQuestionNos == null)
      return;
    adapter.setItems(udbQuestionNos);
  }

  @Override
  public MTOUDBQuestionSummary getQuestionSummary(int questionNo, int questionIndex) {
    return getViewModel().getQuestionSummary(questionNo, questionIndex);
  }

  @Override
  public String getSearchText() {
    return getViewModel().searchText();
  }


  public void createActionBar() {
    ActionBar actionBar = actionBar();
    actionBar.setElevation(0.f);

    if (getViewModel().searchMode()) {
      // A custom view is inflated when none exists, or when the current one lacks the cancel
      // button, meaning the title-bar layout is showing. The cancel view is then looked up again,
      // so it comes from whichever layout is now present.
      if(actionBar.getCustomView() == null) {
        createCustomNavigationBar(R.layout.actionbar_searches);
      }
      TextView cancelTextView = (TextView) actionBar
        .getCustomView().findViewById(R.id.navigation_cancel);
      if (cancelTextView == null) {
        createCustomNavigationBar(R.layout.actionbar_searches);
      }
      cancelTextView = (TextView) actionBar
        .getCustomView().findViewById(R.id.navigation_cancel);
      // Cancel drops focus and the keyboard before leaving search mode, then rebuilds the title
      // bar.
      cancelTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (mSearchView != null)
            mSearchView.clearFocus();
          hideKeyboard();
          UDBSearchQuestionActivity.this.getViewModel().setSearchMode(false);
          createActionBar();
        }
      });
      mSearchView = (ClearEditText) actionBar.getCustomView()
        .findViewById(R.id.custom_search_view);
      mSearchView
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId,
                                        KeyEvent event) {
            // IME_NULL covers a hardware Enter key. The typed text is stored before reloadData so
            // the reload sees it, and returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
              || actionId == EditorInfo.IME_NULL) {
              UDBSearchQuestionActivity.this.getViewModel().setSearchText(mSearchView.getText().toString());
              UDBSearchQuestionActivity.this.getViewModel().reloadData();
              hideKeyboard();
              return true;
            }
            return false;
          }
        });

      // An existing search text is restored with the cursor at its end and the keyboard hidden. An
      // empty text instead focuses the field and opens the keyboard for typing.
      String search_text = getViewModel().searchText();
      if (!TextUtils.isEmpty(search_text)) {
        mSearchView.setText(search_text);
        hideKeyboard();
        mSearchView.clearFocus();
        final CharSequence et_text = mSearchView.getText();
        if(et_text instanceof Spannable) {
          Spannable spanText = (Spannable)et_text;
          Selection.setSelection(spanText, et_text.length());
        }
      } else {
        mSearchView.setFocusable(true);
        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();
        showKeyboard(mSearchView);
      }
    } else {
      // Outside search mode, the title-bar layout is always inflated fresh, replacing the search
      // layout.
      createCustomNavigationBar(R.layout.actionbar_me_questions);
      mLeftBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);

      mSearchImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
      mSearchImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          UDBSearchQuestionActivity.this.getViewModel().setSearchMode(true);
          createActionBar();
        }
      });
      TextView tv_title = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_titleview);
      tv_title.setText(getString(R.string.search_questions));
      mLeftBarArea.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
      actionBar.show();
    }
  }
}
