/*
 * Holds an exam promotion and its list of public exams, taken from the creation arguments or from
 * saved state, and hands both to the bound view on every bind. The colour getters turn the
 * promotion's hex colour strings into colour ints and fall back to app colour resources when there
 * is no promotion or the field is empty. The text getters return empty strings when there is no
 * promotion. Both objects are written to the saved state so a recreated instance can read them
 * back.
 */
package com.quasavo.mtestm.viewmodel;

import android.graphics.Color;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.util.TextUtil;
import com.quasavo.mtestm.viewinterface.IExamsPromotionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ExamsPromotionViewModel extends AbstractViewModel<IExamsPromotionView> {
    public static final String ARG_PROMOTION = "ARG_PROMOTION";
    public static final String ARG_PROMOTION_EXAMS = "ARG_PROMOTION_EXAMS";
    static final String TAG = "ExamsPromotionVM";

    ExamsPromotion mPromotion;
    ArrayList<PublicExam> mExams;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        if (args != null) {
            mPromotion = (ExamsPromotion) args.getSerializable(ARG_PROMOTION);
            mExams = (ArrayList<PublicExam>) args.getSerializable(ARG_PROMOTION_EXAMS);
        }
        // Saved state is read after the arguments, so restored values replace those passed in.
        if (savedInstanceState != null) {
            mPromotion = (ExamsPromotion)savedInstanceState.getSerializable("mPromotion");
            mExams = (ArrayList<PublicExam>) savedInstanceState.getSerializable("mExams");
        }
    }

    @Override
    public void onBindView(IExamsPromotionView view) {
        super.onBindView(view);

        showView();
    }

    /**
     * The three text getters return an empty string instead of reading fields when no promotion is
     * set.
     */
    public String getPromotionBannerUrl() {
        if (mPromotion == null) {
            return "";
        }
        return mPromotion.bannerUrl;
    }

    public String getPromotionDescription() {
        if (mPromotion == null) {
            return "";
        }
        return mPromotion.description;
    }

    public String getPromotionTitle() {
        if (mPromotion == null) {
            return "";
        }
        return mPromotion.title;
    }

    /**
     * The condition holds when the promotion is missing or isEmpty reports the colour string
     * empty; otherwise a value such as FF0000 becomes #FF0000 for Color.parseColor, which throws
     * IllegalArgumentException on a string it can't parse.
     */
    public int getDarkTextColor() {
        if (mPromotion == null || !TextUtil.isEmpty(mPromotion.darkTextColor) == false) {
            return Globals.getColor(R.color.mt_text_dark);
        }
        return Color.parseColor("#" + mPromotion.darkTextColor);
    }

    /**
     * Same fallback and parsing rule as getDarkTextColor, with the light text colour resource.
     */
    public int getLightTextColor() {
        if (mPromotion == null || !TextUtil.isEmpty(mPromotion.lightTextColor) == false) {
            return Globals.getColor(R.color.mt_text_light);
        }
        return Color.parseColor("#" + mPromotion.lightTextColor);
    }

    /**
     * Same rule again, falling back to the divider background colour resource.
     */
    public int getDividerColor() {
        if (mPromotion == null || !TextUtil.isEmpty(mPromotion.dividerLineColor) == false) {
            return Globals.getColor(R.color.divider_bg);
        }
        return Color.parseColor("#" + mPromotion.dividerLineColor);
    }

    /**
     * Same rule again, falling back to the mt_bg2 colour resource.
     */
    public int getBackgroundColor() {
        if (mPromotion == null || !TextUtil.isEmpty(mPromotion.backgroundColor) == false) {
            return Globals.getColor(R.color.mt_bg2);
        }
        return Color.parseColor("#" + mPromotion.backgroundColor);
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        // Both values can be null when neither the arguments nor saved state supplied them.
        getView().showExamsPromotion(mPromotion, mExams);
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        // Stored under the keys that onCreate reads back from savedInstanceState.
        args.putSerializable("mPromotion", mPromotion);
        args.putSerializable("mExams", mExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
