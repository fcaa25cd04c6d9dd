/*
 * Backs the exam-search screen, which shows either trending words or public-exam search results
 * depending on the mode and whether a query is set. On creation it loads trending words from a
 * cache file that is ignored once older than a day, restores mode, query, result offset and
 * results from saved state, and subscribes to account events. Each bind, mode change, new search
 * or account change runs reloadData on a serial background executor, which asks the exam manager
 * only for what is missing. showView then pushes either the exam list or the words to the bound
 * view, and any manager error is shown as an alert.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPublicExam;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.util.SerializableManager;
import com.quasavo.mtestm.viewinterface.ISearchExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SearchExamViewModel extends AbstractViewModel<ISearchExamView> implements AccountListener {

    static final String TAG = "SearchExamViewModel";

    /**
     * Page size passed to queryPublicExams.
     */
    static final int SEARCH_LIMIT = 20;

    ArrayList<String> mTrendingWords;
    ArrayList<PublicExam> mExams;

    boolean mSearchMode;
    String mQueryString;
    /**
     * Index of the last loaded exam, or -1 to force a fresh query; the next query starts at mStart
     * + 1.
     */
    int mStart;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        Log.d(TAG, "onCreate");

        mTrendingWords = null;
        // The cached list is read before any fetch, so reloadData contacts the manager for words
        // only when this leaves the list null.
        readTrendingWordsFromFile();
        mExams = null;

        mQueryString = null;
        mSearchMode = false;
        mStart = -1;

        if (savedInstanceState != null) {
            mSearchMode = savedInstanceState.getBoolean("search_mode");
            mQueryString = savedInstanceState.getString("query_string");
            mStart = savedInstanceState.getInt("start");
            // Saved results are restored so a recreated screen can show them without querying
            // again while mStart is not -1.
            mExams = (ArrayList<PublicExam>)savedInstanceState.getSerializable("exams");
        }

        // Undone in onDestroy; while registered, a login or logout clears the trending cache and
        // reloads.
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onBindView(ISearchExamView view) {
        super.onBindView(view);
        Log.d(TAG, "onBindView");

        reloadData();
    }

    /**
     * Writes the word list with Java serialization to the app's private file storage; returns 0 on
     * success, -1 when the file cannot be opened and -2 on any other I/O failure.
     */
    int saveTrendingWordsToFile(Context context) {
        String filePath = Globals.getCacheRootPath() + "cache_trendingwords";
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
            ObjectOutputStream outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(mTrendingWords);
            outputStream.close();
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
        return 0;
    }

    /**
     * Uses the same cache path as the reader below; returns 0 whatever the save did, since no
     * result from SerializableManager is checked.
     */
    int saveTrendingWordsToFile() {
        String filePath = Globals.getCacheRootPath() + "cache_trendingwords";

        SerializableManager.saveSerializable(MTestMApplication.sContext, mTrendingWords, filePath);
        return 0;
    }

    void readTrendingWordsFromFile() {
        // Cleared first so a missing or stale file leaves the list null, which makes the next
        // reloadData fetch it.
        mTrendingWords = null;
        String filePath = Globals.getCacheRootPath() + "cache_trendingwords";
        File file = new File( filePath );
        if (!file.exists())
            return;

        // cached trending words expire after one day
        if (file.lastModified() + 1000 * 60 * 60 * 24 < System.currentTimeMillis())
            return;

        // Reached only when the file is under a day old: the cutoff is 1000*60*60*24 = 86,400,000
        // ms, which fits in an int before it is added to the long timestamp.
        mTrendingWords = (ArrayList<String>)SerializableManager.readSerializable(MTestMApplication.sContext, filePath);
    }

    /**
     * Drops both the in-memory list and the cache file, so the next reload has to fetch trending
     * words again.
     */
    void removeTrendingWordsToFile() {
        mTrendingWords = null;
        String filePath = Globals.getCacheRootPath() + "cache_trendingwords";
        File file = new File( filePath );
        if (!file.exists())
            return;

        file.delete();
    }

    public void reloadData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // Set in the background step of this task and read in onPostExecute on the main
            // thread.
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mgr = Globals.examManager();
                // Search needs a non-empty query as well; otherwise the trending-words branch runs
                // even when mSearchMode is true.
                if (mSearchMode && !TextUtils.isEmpty(mQueryString) ) {
                    // Results are reused unless none are loaded or mStart was reset to -1, so a
                    // plain rebind does not query again.
                    if (mExams == null || mStart == -1) {
                        // With mStart reset to -1 this asks for the first 20 exams from offset 0.
                        MTOPublicExam[] public_exams = mgr.queryPublicExams(mQueryString, mStart + 1, SEARCH_LIMIT);
                        error = mgr.getError();
                        // On an error the task returns before mExams or mStart change.
                        if (error != null)
                            return null;

                        if (public_exams != null) {
                            ArrayList<PublicExam> exams = new ArrayList<PublicExam>();
                            for (int ii = 0; ii < public_exams.length; ++ii) {
                                exams.add(new PublicExam(public_exams[ii]));
                            }
                            mExams = exams;
                            // With 20 results mStart becomes 19; an empty result sets it back to
                            // -1, so the next reload queries again.
                            mStart = mExams.size() - 1;
                        }
                    }
                }
                else {
                    if (mTrendingWords == null) {
                        // The list is kept only after a successful fetch, so after an error it
                        // stays null and is fetched again on the next reload.
                        ArrayList<String> words = new ArrayList<String>();

                        String[] strWords = mgr.getTrendingWords();
                        error = mgr.getError();
                        if (error != null)
                            return null;

                        if (strWords != null) {
                            for (int ii = 0; ii < strWords.length; ++ii) {
                                words.add(strWords[ii]);
                            }
                        }
                        // A null reply still yields an empty, non-null list, which stops
                        // refetching until the next reset, but only a non-null reply is written to
                        // the cache.
                        mTrendingWords = words;
                        if (strWords != null) {
                            saveTrendingWordsToFile();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
                // The alert follows the refresh and is shown only while a view is bound.
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        };
        // The serial executor runs these tasks one at a time, so two reloads do not change mExams,
        // mStart or mTrendingWords at once.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    void showView() {
        if (getView() == null)
            return;

        if (mSearchMode && !TextUtils.isEmpty(mQueryString) ) {
            getView().showExams(mExams);
        }
        else {
            // Leaving search mode empties the stored results in place; the list object stays
            // non-null.
            if (mExams != null)
                mExams.clear();
            getView().showTrendingWords(mTrendingWords);
        }
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public String queryString() {
        return mQueryString;
    }

    /**
     * Changes only the mode; the query and mStart are kept.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        reloadData();
    }

    public void setSearchMode(boolean searchMode, String queryString) {
        mSearchMode = searchMode;
        mQueryString = queryString;
        reloadData();
    }

    /**
     * Resetting mStart to -1 forces reloadData to query from offset 0 even when results are
     * already loaded.
     */
    public void didSearch(String newQueryString) {
        mSearchMode = true;
        mQueryString = newQueryString;
        mStart = -1;
        reloadData();
    }

    // item info
    public String examId(PublicExam exam) {
        return exam.serverId;
    }

    public String examTitle(PublicExam exam) {
        // Title and version joined with " v", so title Algebra and version 2 give "Algebra v2".
        return String.format("%s v%s", exam.title, exam.version );
    }

    public String examAuthor(PublicExam exam) {
        // A locally known contact's display name is preferred; the author name stored with the
        // exam is the fallback.
        MTOUser user = Globals.contactManager().localGetContact(exam.authorId);
        if (user == null)
            return exam.authorName;
        else
            return user.displayedName();
    }

    public String examFavorited(PublicExam exam) {
        // Both counts go through the same localized count formatting.
        return MTODataConverter.localizedCount(exam.favorited);
    }

    public String examDownloaded(PublicExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded);
    }

    @Override
    public void onAccountLoginLogout() {
        // An account change invalidates the trending words both in memory and on disk, and mStart
        // = -1 makes an active search query again.
        mTrendingWords = null;
        removeTrendingWordsToFile();
        mStart = -1;
        reloadData();
    }

    @Override
    public void onAccountProfileChanged() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Trending words are not saved here; onCreate reads them back from the cache file instead.
        outState.putBoolean("search_mode", mSearchMode);
        outState.putString("query_string", mQueryString);
        outState.putInt("start", mStart);
        outState.putSerializable("exams", mExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Pairs with the registration in onCreate, so account events no longer reach this view
        // model after it is destroyed.
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
