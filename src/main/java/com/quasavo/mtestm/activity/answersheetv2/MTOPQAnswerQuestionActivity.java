/*
 * Runs the answer screen for a question set on top of the shared answer-question activity, with
 * MTOPQAnswerQuestionFragment as its page type. onCreate loads the answer-sheet structure and
 * pages if they are not loaded yet, then starts answering. On failure it shows an error dialog
 * that closes the screen; on success it moves to the current page, starts the duration timer and
 * loads the banner ad. On create and on each refresh, asyncGetQuestionFavNote fetches the page's
 * favourite flag, note and files on a background thread, with mIsProcessing letting only one fetch
 * run at a time. A drop-down menu changes the exam font size or opens the settings screen.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MTOPQAnswerQuestionActivity extends MTOAnswerQuestionActivity implements MTOAnswerQuestionVMInterface, AppBackFrontListener {
    private int indexUpdateExamQuestion = 0;


    public static final String ARG_Hidden_FaNo = "ARG_Hidden_FaNo";

    boolean mHiddenFaNo;

    private boolean mIsProcessing;

    PopMenu mPopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the base setup runs with this fragment type already
        // in place.
        fragmentClass = MTOPQAnswerQuestionFragment.class;
        super.onCreate(savedInstanceState);
        // The base setup can finish the activity; nothing more should be built then.
        if( isFinishing() ) return;
        mIsProcessing = false;

        mHiddenFaNo = false;
        Bundle extras = getIntent().getExtras();
        // Stays false when the intent does not carry the key.
        if (extras.containsKey(ARG_Hidden_FaNo)) mHiddenFaNo = extras.getBoolean(ARG_Hidden_FaNo);

        // Each step runs only while the previous one returned 0, so ret ends as the first non-zero
        // code; structure and pages are loaded only when the manager has no pages yet.
        int ret = 0;
        if( ! asManager().pageIsLoaded() )
        {
            ret = asManager().loadStruct();
            if( ret == 0 ) ret = asManager().initPages();
        }
        if( ret == 0 ) ret = asManager().startAnswer();

        // The adapter is refreshed before the error check, so it runs on failure too.
        mVPQuestion.getAdapter().notifyDataSetChanged();

        // check error
        if ( ret != 0) {
            // The dialog's button closes the activity, and the early return skips the timer,
            // paging and ad.
            alertMessage(asManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitAcvitity(true);
                }
            });
            return;
        }

        mVPQuestion.setCurrentItem(getViewModel().asManager().getCurPageNo(), true);
        // The first page shown fetches its favourite, note and media files as a page moved to does.
        asyncGetQuestionFavNote(asManager().getCurPageNo());
        createDurationTimer();
        // A zero delay queues the first timer tick to run as soon as the main thread is free.
        mDurationTimerHandler.postDelayed( mDurationRunnable, 0);

        updateAnswerSheetUI();

        loadBannerAd();
    }

    public boolean hiddenFaNo()
    {
        return mHiddenFaNo;
    }

    public void moreAction()
    {
        // A new menu is built on each call.
        mPopMenu = new PopMenu(this);

        List<PopMenuItem> menuItemList = new ArrayList<>();
        menuItemList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
        menuItemList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
        menuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_settings, getString(R.string.more_settings)));

        int menuWidth = Globals.dpToPx(180);
        // 44dp per item plus 20dp: with the three items, 44*3+20 = 152dp.
        int menuHeight = Globals.dpToPx(44*menuItemList.size()+20);
        mPopMenu.setHeight(menuHeight).setWidth(menuWidth).showIcon(true).dimBackground(true).needAnimationStyle(true)
                .setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(menuItemList)
                .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions follow the order the items were added: 0 enlarges text, 1
                        // shrinks it, 2 opens settings.
                        if( position == 0 )
                        {
                            if( getViewModel().canIncreaseExamFontSizeRatio() )
                            {
                                getViewModel().increaseExamFontSizeRatio();
                                // The activity is recreated only when the ratio actually changed;
                                // at the limit the tap does nothing.
                                recreateMe();
                            }
                        }
                        else if( position == 1 )
                        {
                            if( getViewModel().canDecreaseExamFontSizeRatio() )
                            {
                                getViewModel().decreaseExamFontSizeRatio();
                                recreateMe();
                            }
                        }
                        else if( position == 2 )
                        {
                            Intent intent = new Intent();
                            intent.setClass(MTOPQAnswerQuestionActivity.this, MTOAQSettingsActivity.class);
                            intent.putExtra("ARG_ASMANAGER", getViewModel().asManager());
                            startActivity(intent);
                        }
                    }
                })
                .showAsDropDown(mMoreBarArea, -1*menuWidth+Globals.dpToPx(45), 0);
    }

    /**
     * When a fetch starts, the base refresh is skipped for now; the fetch's success path calls
     * refresh again, and then the base refresh runs if no new fetch starts.
     */
    public void refresh()
    {
        if( asyncGetQuestionFavNote(asManager().getCurPageNo()) ) return;
        super.refresh();
    }

    /**
     * Returns true only when it starts a fetch; returns false for an invalid account, when both
     * the favourite/note and the files of itemNo are already fetched, or while another fetch is
     * running.
     */
    protected boolean asyncGetQuestionFavNote(int itemNo)
    {
        if (!Globals.account().isValid()) return false;
        if ((Globals.examManager().pqManagerIsQuestionFavNoteFetched(itemNo)) && (Globals.examManager().pqManagerIsQuestionFileFetched(itemNo))) return false;
        if(mIsProcessing) return false;

        mIsProcessing = true;
        startIndicatorWithMessage( "" );
        (new AsyncTask<Void, Void,Void>() {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params)
            {
                MTOInteger fav = new MTOInteger();
                MTOInteger noteFlag = new MTOInteger();
                MTOString noteText = new MTOString();
                MTOString noteImgFn = new MTOString();

                // Favourite, note and file download run in that order, stopping at the first
                // non-zero code; the manager's error is captured here, on the background thread.
                ret = Globals.examManager().pqManagerGetQuestionFavorited(itemNo, fav);
                if( ret == 0 ) ret = Globals.examManager().pqManagerGetQuestionNote(itemNo, noteFlag, noteText, noteImgFn);
                if( ret == 0 ) ret = Globals.examManager().pqManagerDownloadQuestionFiles(itemNo);

                if( ret != 0 ) error = Globals.examManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                stopIndicator();
                // Cleared before refresh so that the nested call is not blocked by this fetch.
                mIsProcessing = false;

                if( ret == 0 )
                {
                    refresh();
                }
                else alertMessage(error);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
