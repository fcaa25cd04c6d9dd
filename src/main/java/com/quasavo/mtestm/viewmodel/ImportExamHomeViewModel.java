/*
 * Builds the rows for an exam-import help screen as two sections, each row holding a title, a
 * detail line and a target string. The first section lists eight tour pages on a web host chosen
 * by build-variant flags. The second lists ways to import an exam: one web page plus two
 * app-scheme targets. The sections are built once in onCreate, and the view pulls them through
 * getSections. isLogin reports the current account's validity.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.model.TableCellItem;
import com.quasavo.mtestm.model.TableCellSection;
import com.quasavo.mtestm.viewinterface.IImportExamHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ImportExamHomeViewModel extends AbstractViewModel<IImportExamHomeView> {

    ArrayList<TableCellSection> mSections;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        Context ctx = MTestMApplication.sContext;
        String baseurl;
        // The same variant check chooses the host, and every https target adds single_page=true
        // and the current language.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
            baseurl = "https://exam-tour-cn.example";
        else
            baseurl = "https://exam-tour.example";
        mSections = new ArrayList<>();
        // Rows appear in the order of the addItem calls, and sections in the order they are added
        // to mSections.
        TableCellSection section = new TableCellSection(ctx.getString(R.string.how_to_make_exam));
        section.addItem(new TableCellItem(ctx.getString(R.string.tour_and_common_template), ctx.getString(R.string.tour_and_common_template_detail), String.format("%s/tour?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.tour_level_exam), ctx.getString(R.string.tour_level_exam_detail), String.format("%s/tour/maketest_level_exam?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.matching_question), ctx.getString(R.string.matching_question_detail), String.format("%s/tour/maketest_matching?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.multiple_blanks_question), ctx.getString(R.string.multiple_blanks_question_detail), String.format("%s/tour/maketest_multiple_blanks?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.same_material_question), ctx.getString(R.string.same_material_question_detail), String.format("%s/tour/maketest_samematerial?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.same_stem_question), ctx.getString(R.string.same_stem_question_detail), String.format("%s/tour/maketest_samestem?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.multimedia_question), ctx.getString(R.string.multimedia_question_detail), String.format("%s/tour/maketest_multimedia?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        section.addItem(new TableCellItem(ctx.getString(R.string.essay_section_question), ctx.getString(R.string.essay_section_question_detail), String.format("%s/tour/maketest_section?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        mSections.add(section);
        section = new TableCellSection(ctx.getString(R.string.import_exam));
        // Only the title and detail of this row depend on the variant; both choices point to the
        // same import_exam page on the chosen host.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
            section.addItem(new TableCellItem(ctx.getString(R.string.import_from_qq_wechat), ctx.getString(R.string.import_from_qq_wechat_detail), String.format("%s/tour/import_exam?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        else
            section.addItem(new TableCellItem(ctx.getString(R.string.import_from_email_other_app), ctx.getString(R.string.import_from_email_other_app_detail), String.format("%s/tour/import_exam?single_page=true&lang=%s", baseurl, MTOError.getCurrentLanguage())));
        // These two rows carry motibang-scheme strings instead of web URLs, so whatever opens a
        // row's target receives both kinds.
        section.addItem(new TableCellItem(ctx.getString(R.string.import_via_wifi), ctx.getString(R.string.import_via_wifi_detail), "motibang://import_via_wifi"));
        section.addItem(new TableCellItem(ctx.getString(R.string.import_via_usb), ctx.getString(R.string.import_via_usb_detail), "motibang://import_from_sd"));
        mSections.add(section);
    }

    @Override
    public void onBindView(IImportExamHomeView view) {
        // Nothing is pushed on bind; the view reads the rows through getSections.
        super.onBindView(view);
    }

    public ArrayList<TableCellSection> getSections() {
        return mSections;
    }

    /**
     * Queries the account on every call rather than caching the result, so it reflects logins and
     * logouts made since onCreate.
     */
    public boolean isLogin() {
        return Globals.account().isValid();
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
