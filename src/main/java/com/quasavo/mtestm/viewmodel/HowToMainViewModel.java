/*
 * Builds a fixed list of eight tour pages, each a title from string resources paired with a web
 * URL. The titles are shown when a view binds, and getURL and getTitle map a tapped row index back
 * to its entry. mTitles and mURLs are parallel lists, so an index means the same entry in both.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.IHowToMainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class HowToMainViewModel extends AbstractViewModel<IHowToMainView> {

    ArrayList<String> mTitles;
    ArrayList<String> mURLs;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        Context ctx = MTestMApplication.sContext;
        mTitles = new ArrayList<>();
        mURLs = new ArrayList<>();
        String baseurl;
        // The host depends on the build-variant flags; each URL also carries single_page=true and
        // the current language from MTOError.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
            baseurl = "https://exam-tour-cn.example";
        else
            baseurl = "https://exam-tour.example";
        // Titles and URLs are added in pairs, so mTitles.get(i) and mURLs.get(i) always describe
        // the same tour page.
        mTitles.add(ctx.getString(R.string.take_a_tour));
        mURLs.add(String.format("%s/tour?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.tour_level_exam));
        mURLs.add(String.format("%s/tour/maketest_level_exam?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.matching_question));
        mURLs.add(String.format("%s/tour/maketest_matching?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.multiple_blanks_question));
        mURLs.add(String.format("%s/tour/maketest_multiple_blanks?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.same_material_question));
        mURLs.add(String.format("%s/tour/maketest_samematerial?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.same_stem_question));
        mURLs.add(String.format("%s/tour/maketest_samestem?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.multimedia_question));
        mURLs.add(String.format("%s/tour/maketest_multimedia?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
        mTitles.add(ctx.getString(R.string.essay_section_question));
        mURLs.add(String.format("%s/tour/maketest_section?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage()));
    }

    @Override
    public void onBindView(IHowToMainView view) {
        super.onBindView(view);
        // The lists are built in onCreate, so showView has data on every bind.
        showView();
    }

    void showView() {
        if (getView() == null || mTitles == null) return;
        getView().showItems(mTitles);
    }

    /**
     * An index at or past the end returns null, while a negative index throws from ArrayList.get.
     */
    public String getURL(int cellIndex) {
        if (cellIndex >= mURLs.size()) return null;
        return mURLs.get(cellIndex);
    }

    public String getTitle(int cellIndex) {
        if (cellIndex >= mTitles.size()) return null;
        return mTitles.get(cellIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
