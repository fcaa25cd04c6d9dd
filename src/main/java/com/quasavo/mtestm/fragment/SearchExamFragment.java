/*
 * Runs a search screen with one ListView that lists either trending search words or server exams,
 * refilled through the ISearchExamView methods showExams and showTrendingWords. The fragment
 * passes itself to setModelView, and SearchExamViewModel holds the searchMode flag that picks
 * which of the two in-layout action bars is visible. Both SimpleAdapters read the same mItems
 * list, so each show method rebuilds the bar, swaps the ListView's adapter, clears and refills
 * mItems, then notifies. Tapping a row opens a server search for a trending word or the detail
 * screen of an exam. A back press turns search mode off when it is on.
 */
package com.quasavo.mtestm.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.SearchServerExamActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.TopExamActivity;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.ISearchExamView;
import com.quasavo.mtestm.viewmodel.SearchExamViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchExamFragment extends BaseFragment<ISearchExamView, SearchExamViewModel> implements ISearchExamView, FragmentOnBackClickInterface {

    static final String TAG = "SearchExamFragment";

    View actionBarSearches;
    ImageView mSearchImageView;
    ListView mMainView;
    TextView mTextview;
    ClearEditText mSearchView;
    /**
     * Backing rows shared by both adapters. Trending-word rows carry only "title"; exam rows also
     * carry "id", "author", "favorited" and "downloaded". The row click handler tells the two
     * kinds apart by "id".
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter, mAdapterExam;
    /**
     * Holds the last submitted query or tapped trending word. When it is non-empty, the next
     * search-mode build hides the keyboard and moves the cursor to the end instead of focusing the
     * field, then resets it to an empty string.
     */
    String mSearchTemp;
    /**
     * When true, the next search-mode build copies the view model's queryString into the search
     * field and then clears the flag.
     */
    boolean isTrendingWords = false;
    View actionBarSearchExam;

    @NonNull
    @Override
    public Class<SearchExamViewModel> getViewModelClass() {
        return SearchExamViewModel.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_exam, container, false);
        Log.d(TAG, "onCreateView");
        ButterKnife.bind(this, view);
        LinearLayout statusBarLayout = view.findViewById(R.id.status_bar);
        // Sizes the status bar spacer to the status bar height so the in-layout action bars start
        // below it.
        statusBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.getStatusBarHeight(getActivity())));

        actionBarSearches = view.findViewById(R.id.actionbar_searches);
        actionBarSearchExam = view.findViewById(R.id.actionbar_search_exam);
        mMainView = view.findViewById(R.id.list_view_main);
        mTextview = view.findViewById(R.id.textview_hotsearch);
        setModelView(this);

        // Cleared before createActionBar, which assigns it only in search mode; in default mode it
        // stays null.
        mSearchView = null;
        createActionBar();


        // The list must exist before both adapters are created, because both are bound to this
        // same instance and are never given a new one.
        mItems = new ArrayList<>();

        mAdapter = new SimpleAdapter(getActivity(), mItems, R.layout.listitem_hot_search,
                new String[]{"title"}, new int[]{R.id.value_title});

        // server exams
        mAdapterExam = new SimpleAdapter(getActivity(), mItems, R.layout.listitem_server_exam,
                new String[]{"title", "author", "favorited", "downloaded"},
                new int[]{R.id.value_title, R.id.value_author, R.id.value_favorite_count, R.id.value_download_count});

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Trending-word rows have no "id" key, so get returns null and TextUtils.isEmpty
                // sends them to the first branch; an exam row with an empty id would go there too.
                String testId = (String) mItems.get(position).get("id");
                Log.d(TAG, "clicked " + testId);

                if (TextUtils.isEmpty(testId)) {
                    // trending word: open the server search with it
                    mSearchTemp = (String) mItems.get(position).get("title");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearchServerExamActivity.class);
                    intent.putExtra("ARG_QUERY_STRING", mSearchTemp);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ServerExamDetailActivity.class);
                    intent.putExtra("ARG_SERVER_ID", testId);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * The lifecycle overrides here only log the call under TAG after the superclass runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    /**
     * Applies the same search-mode and default bar logic as createActionBar, but to the host's
     * ActionBar custom view, so the host activity must be a MainActivity or the cast throws.
     */
    public void createActionBarDesperated() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar actionBar = mainActivity.actionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        if (getViewModel().searchMode()) {
            // The null check has to come first, because the next check calls findViewById on the
            // custom view. A custom view without navigation_cancel is a different layout, and it
            // is replaced too.
            if (actionBar.getCustomView() == null) { // need to reopen
                mainActivity.createCustomNavigationBar(R.layout.actionbar_searches);
            }

            if ((TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel) == null) { // need to reopen
                mainActivity.createCustomNavigationBar(R.layout.actionbar_searches);
            }

            TextView mTextViewCancel = actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            mTextViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchView != null)
                        mSearchView.clearFocus();
                    hideKeyboard();
                    mSearchView.setText("");
                    getViewModel().setSearchMode(false);
                    mTextview.setVisibility(View.VISIBLE);
                }
            });
            mSearchView = actionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Action id 0 is EditorInfo.IME_NULL, which the framework passes for an Enter
                    // key press, so both the keyboard's search action and Enter start a search.
                    if (i == EditorInfo.IME_ACTION_SEARCH || i == 0) {
                        // do search
                        mSearchTemp = mSearchView.getText().toString();
                        getViewModel().didSearch(mSearchView.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            if (isTrendingWords) {
                mSearchView.setText(getViewModel().queryString());
                isTrendingWords = false;
            }

            if (!TextUtils.isEmpty(mSearchTemp)) {
                hideKeyboard();
                CharSequence charSequence = mSearchView.getText();
                if (charSequence instanceof Spannable) { // make cursor at last of text
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }

                mSearchTemp = "";
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // The default bar layout is installed again on every call, so its two listeners are
            // attached to fresh views each time.
            mainActivity.createCustomNavigationBar(R.layout.actionbar_search_exam);

            TextView leftView = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            TextView rightView = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearchServerExamActivity.class);
                    intent.putExtra("ARG_QUERY_STRING", "");
                    getActivity().startActivity(intent);
                }
            });
            leftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TopExamActivity.class);
                    getActivity().startActivity(intent);
                }
            });
            actionBar.show();
        }

    }

    public void createActionBar() {
        // Both bars live in the fragment layout, and one is shown while the other is hidden.
        // Listeners are reattached on each call, which happens at view creation and again from
        // showExams and showTrendingWords.
        if (getViewModel().searchMode()) {
            actionBarSearches.setVisibility(View.VISIBLE);
            actionBarSearchExam.setVisibility(View.GONE);

            TextView mTextViewCancel = actionBarSearches.findViewById(R.id.navigation_cancel);
            mTextViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel empties the field, turns search mode off in the view model and shows
                    // the hot-search label again; it does not swap the bars itself.
                    if (mSearchView != null)
                        mSearchView.clearFocus();
                    hideKeyboard();
                    mSearchView.setText("");
                    getViewModel().setSearchMode(false);
                    mTextview.setVisibility(View.VISIBLE);
                }
            });
            mSearchView = actionBarSearches.findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_SEARCH || i == 0) {
                        // do search
                        mSearchTemp = mSearchView.getText().toString();
                        getViewModel().didSearch(mSearchView.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            if (isTrendingWords) {
                mSearchView.setText(getViewModel().queryString());
                isTrendingWords = false;
            }

            // Example: after a search for "math", mSearchTemp is "math", so this build hides the
            // keyboard, puts the cursor at offset 4 and resets mSearchTemp. A later build with it
            // empty focuses the field and opens the keyboard.
            if (!TextUtils.isEmpty(mSearchTemp)) {
                hideKeyboard();
                CharSequence charSequence = mSearchView.getText();
                if (charSequence instanceof Spannable) { // make cursor at last of text
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }

                mSearchTemp = "";
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            actionBarSearches.setVisibility(View.GONE);
            actionBarSearchExam.setVisibility(View.VISIBLE);

            TextView leftView = actionBarSearchExam.findViewById(R.id.navigation_left_touch_area);
            TextView rightView = actionBarSearchExam.findViewById(R.id.navigation_right_touch_area);
            // The right button opens the server search with an empty query string; the left one
            // opens TopExamActivity with no extras.
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearchServerExamActivity.class);
                    intent.putExtra("ARG_QUERY_STRING", "");
                    getActivity().startActivity(intent);
                }
            });
            leftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TopExamActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }

    }

    @Override
    public void showExams(ArrayList<PublicExam> exams) {
        // The bar is rebuilt before the list switches to the exam adapter, so its mode matches the
        // view model's current searchMode.
        createActionBar();
        mMainView.setAdapter(mAdapterExam);

        mItems.clear();
        // A null list is handled as empty and leaves no rows. Each field is read through the view
        // model rather than from PublicExam directly.
        for (int i = 0; exams != null && i < exams.size(); i++) {
            HashMap<String, Object> temp = new HashMap<>();
            temp.put("id", getViewModel().examId(exams.get(i)));
            temp.put("title", getViewModel().examTitle(exams.get(i)));
            temp.put("author", getViewModel().examAuthor(exams.get(i)));
            temp.put("favorited", getViewModel().examFavorited(exams.get(i)));
            temp.put("downloaded", getViewModel().examDownloaded(exams.get(i)));
            mItems.add(temp);
        }

        // The hot-search label stays hidden while exams are listed, until showTrendingWords or the
        // cancel button shows it again.
        mTextview.setVisibility(View.GONE);
        mAdapterExam.notifyDataSetChanged();
    }

    @Override
    public void showTrendingWords(ArrayList<String> strings) {
        mTextview.setVisibility(View.VISIBLE);
        createActionBar();
        mMainView.setAdapter(mAdapter);

        // These rows get only a "title", which the row click handler relies on to send them to the
        // server search.
        mItems.clear();
        for (int i = 0; strings != null && i < strings.size(); i++) {
            HashMap<String, Object> temp = new HashMap<>();
            temp.put("title", strings.get(i));
            mItems.add(temp);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, marking the back press as handled, only when it turned search mode off;
        // false leaves the press to the caller.
        if (getViewModel().searchMode()) { // go back to search main
            getViewModel().setSearchMode(false);
            return true;
        } else {
            return false;
        }
    }
}
