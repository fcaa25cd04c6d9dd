/*
 * Loads the price tiers for one country code from the exam manager on a thread-pool AsyncTask and
 * hands them to a bound ISelectPriceTierView for selection. Arguments supply the country code and
 * the currently chosen tier id, which getPriceTierId returns unchanged. Each onBindView starts a
 * new load, showing the progress indicator when a view is attached, and didSelectItem reports the
 * chosen tier's id and title back to the view.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPriceTier;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.ISelectPriceTierView;

import eu.inloop.viewmodel.AbstractViewModel;

public class SelectPriceTierViewModel extends AbstractViewModel<ISelectPriceTierView> {
    public static final String ARG_PRICE_TIER_ID = "ARG_PRICE_TIER_ID";
    public static final String ARG_COUNTRY_CODE = "ARG_COUNTRY_CODE";

    /**
     * Starts at 0 and keeps that value unless ARG_PRICE_TIER_ID is present in the arguments.
     */
    int mPriceTierId;
    String mCountryCode;
    boolean mSuccess;
    MTOError mError;
    /**
     * Starts as an empty array and is replaced only by a non-null fetch result, so showItems never
     * receives null.
     */
    MTOPriceTier[] mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        mPriceTierId = 0;
        mCountryCode = "";
        mItems = new MTOPriceTier[0];


        if (arguments != null) {
            if ( arguments.get(ARG_COUNTRY_CODE) != null) {
                mCountryCode = arguments.getString(ARG_COUNTRY_CODE);
            }
        }
        if (arguments != null) {
            if ( arguments.get(ARG_PRICE_TIER_ID) != null) {
                mPriceTierId = arguments.getInt(ARG_PRICE_TIER_ID);
            }
        }
    }

    @Override
    public void onBindView(ISelectPriceTierView view) {
        super.onBindView(view);
        reloadData();
    }

    public int getPriceTierId() {
        return mPriceTierId;
    }

    public void reloadData() {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        // The fetch runs on the thread pool while the indicator stays up; onPostExecute stops the
        // indicator before showing the items.
        new AsyncTask<Void, Void, Void>() {
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                mSuccess = false;

                MTOString error = new MTOString();
                Integer datamode = 0;
                MTOExamManager examManager = Globals.examManager();

                MTOPriceTier[] priceTiers = examManager.getPriceTiers(mCountryCode);
                // A null result keeps the earlier items, so the view shows the previous list,
                // which is empty on the first load.
                if (priceTiers != null) {
                    mItems = priceTiers;
                }
                mSuccess = true;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                if (!mSuccess) {
                    if (getView() != null)
                        getView().toastMessage(mError.getLocalizedMessage());
                    return;
                }

                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null)
            return;
        getView().showItems(mItems);
    }

    /**
     * count is a list index; indexes at or past the end of mItems are ignored.
     */
    public void didSelectItem(int count) {
        if (mItems == null)
            return;

        if (count >= mItems.length)
            return;


        if (getView() != null) {
            getView().selectItem(mItems[count].tierId(), mItems[count].title());
        }
    }

    /**
     * Uses the same upper-bound check as didSelectItem, returning null instead of an item.
     */
    public MTOPriceTier getItem(int position) {
        if (mItems == null)
            return null;

        if (position >= mItems.length)
            return null;

        return mItems[position];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
