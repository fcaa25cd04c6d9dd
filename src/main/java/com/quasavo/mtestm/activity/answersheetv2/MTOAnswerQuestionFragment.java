/*
 * Base page of the answer sheet that shows the item numbered mItemNo through a list of component
 * views. This class only iterates that list and never assigns it. It keeps the page number across
 * recreation and reaches the answer sheet manager through its host activity. It passes lifecycle
 * and component callbacks on to every component view: hiding them (willDisappear), refreshing
 * their data (fillData) or rebuilding their sub-views (recreateMe). Callbacks for starting or
 * finishing an answer go to the activity, which records the start or moves to the next item. OK
 * results from the sticker and memo editors rebuild the page's views.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCMainDescView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASComponentBaseView;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASComponentInterface;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

import java.util.List;

/**
 * M fixes the host activity type so subclasses use it without casting; the casts themselves happen
 * in onAttach and getMActivity.
 */
abstract public class MTOAnswerQuestionFragment<M extends MTOAnswerQuestionActivity> extends Fragment implements MTOASComponentInterface, MTOASCMainDescView.MTOASCMainDescViewInterface {
    final String TAG = "AnswerQuestionFrag";

    /**
     * Stays null until assigned; every loop over it treats null as having no views.
     */
    List<MTOASComponentBaseView> mComponentViews;
    static final String ARG_ITEM_INDEX = "ARG_ITEM_INDEX";

    protected M mActivity;

    /**
     * Number of the item shown, used to look up its index path in the manager and saved under
     * ARG_ITEM_INDEX.
     */
    int mItemNo;
    public void setPageNo(int aPageNo) {
        mItemNo = aPageNo;
    }

    public int getPageNo() {
        return mItemNo;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that Android builds again (screen turned, theme changed) keeps the page it showed.
        if (savedInstanceState != null) {
            mItemNo = savedInstanceState.getInt(ARG_ITEM_INDEX);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_ITEM_INDEX, mItemNo);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // After erasure this cast checks only against MTOAnswerQuestionActivity, so a host of
        // another subtype still passes here.
        mActivity = (M) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Component views are told to disappear while the activity reference still exists, before
        // it is cleared.
        willDisappear();
        mActivity = null;
    }

    public M getMActivity() {
        // Falls back to getActivity() when mActivity is not set, before onAttach or after
        // onDetach. That can still be null when detached, which the answer callbacks check.
        return (mActivity != null) ? mActivity : (M)getActivity();
    }

    protected MTOAnswerSheetManager asManager() {
        // Needs an attached host, because the activity is dereferenced without a null check.
        return getMActivity().asManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    public void willDisappear() {
        if (mComponentViews != null) {
            for (MTOASComponentBaseView aSComponentView : mComponentViews) {
                aSComponentView.willDisappear();
            }
        }
    }

    public void fillData() {
        if (mComponentViews != null) {
            for (MTOASComponentBaseView aSComponentView : mComponentViews) {
                aSComponentView.fillData();
            }
        }
    }

    public void recreateMe() {
        if (mComponentViews != null) {
            for (MTOASComponentBaseView aSComponentView : mComponentViews) {
                // The layout, status-change and recreate callbacks below all route here.
                aSComponentView.recreateSubViews();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11: sticker edited, 12: item related memo edited
        if (requestCode == 11) {

            if (resultCode == Activity.RESULT_OK) {
                // Sticker edits reload the item from the manager before rebuilding. Nothing
                // happens if the result is not OK or the page number has no index path.
                MTOBaseASItemIndexPath asItemIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
                if (asItemIndexPath != null) {
                    asManager().reloadItem(asItemIndexPath);
                    recreateMe();
                }
            }
        } else if (requestCode == 12) {

            if (resultCode == Activity.RESULT_OK) {
                MTOBaseASItemIndexPath asItemIndexPath = asManager().getItemIndexPathAtNo(mItemNo);
                // Here the index path only decides whether to rebuild; the item is not reloaded.
                if (asItemIndexPath != null) {
                    recreateMe();
                }
            }
        }

    }

    @Override
    public String getAttachedFilePath(String aFileName, MTOASComponentBaseView componentView){
        // Resolves the file against the component's own index path, not this page's item number.
        return asManager().getAttachedFilePath(componentView.asIndexPath, aFileName);
    }


    @Override
    public void asComponentViewScrollToMiddle(@NonNull MTOASComponentBaseView componentView, @NonNull View view) {
    }

    @Override
    public void asComponentViewDidLayoutViews(@NonNull MTOASComponentBaseView componentView) {
        recreateMe();
    }

    @Override
    public void asComponentViewDidChangeStatus(@NonNull MTOASComponentBaseView componentView) {
        recreateMe();
    }

    @Override
    public void asComponentViewRecreate(@NonNull MTOASComponentBaseView componentView) {
        recreateMe();
    }

    @Override
    public void asComponentViewWillFinishAnswer(@NonNull MTOASComponentBaseView componentView) {
        // Every component refreshes its data before the answer finishes.
        fillData();
    }

    @Override
    public void asComponentViewDidFinishAnswer(@NonNull MTOASComponentBaseView componentView) {
        if (getMActivity() != null) {
            getMActivity().goNextItem();
        }
    }

    @Override
    public void asComponentViewDidStartAnswer(@NonNull MTOASComponentBaseView componentView) {
        if (getMActivity() != null) {
            getMActivity().didStartAnswer();
        }
    }

    @Override
    public void asComponentViewShowRestContent(@NonNull MTOASComponentBaseView componentView) {
    }

    @Override
    public MTOAnswerQuestionFragment getMainFragment() {
        return this;
    }

    @Override
    public void ascMainDescViewDidChangeHeight(MTOASCMainDescView mainDescView, int offsetY, int descHeight) {

    }

    public int getScrollY() {
        // Base pages report no scroll and setScrollY ignores its input; subclasses can override
        // both.
        return 0;
    }

    public void setScrollY(int y) {
    }
}
