/*
 * Renders a section header on the answer sheet: a centered line with the section number and title,
 * a description heading, and the section's descriptions drawn through createDescViewWith. It is
 * built only for items whose type is section. The number and title are filled by reloadData once
 * the labels exist.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCSectionView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Created in createSubViews and filled by reloadData, which depends on createSubViews having
     * run first.
     */
    protected TextView sectionNoLabel;

    public MTOASCSectionView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T mtoasci) {
        super(context, asManager, indexPath, mtoasci);

        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        MTOBaseASItem item = item();

        if (item == null)
            return false;

        // type 1 is a section item
        return (item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section);
    }

    @Override
    public void createSubViews() {
        removeAllViews();

        if (!isAvailable())
            return;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The 10dp side padding insets every child of the section block.
        setPadding(Globals.dpToPx(10), 0 , Globals.dpToPx(10), 0);

        {
            sectionNoLabel = new TextView(getContext());
            sectionNoLabel.setTextSize((float) (18.0 * mFontSizeRatio));
            sectionNoLabel.setTextColor(textColorDark());
            sectionNoLabel.setGravity(Gravity.CENTER);
            sectionNoLabel.setPadding(Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10));

            LinearLayout.LayoutParams sectionNoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A 20dp top margin separates each section header from the content above it.
            sectionNoParams.topMargin = Globals.dpToPx(20);
            addView(sectionNoLabel, sectionNoParams);
        }

        {
            TextView descTitle = new TextView(getContext());
            descTitle.setTextSize((float) (17.0 * mFontSizeRatio));
            descTitle.setTextColor(textColorLight());
            descTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            descTitle.setPadding(Globals.dpToPx(0), Globals.dpToPx(20), Globals.dpToPx(0), Globals.dpToPx(5));
            descTitle.setText(MTestMApplication.sContext.getString(R.string.section_description_title));
            LayoutParams descTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(descTitle, descTitleParams);

        }

        {
            // The section's own descs array is passed straight through and drawn as one
            // description view under the heading.
            View descView = createDescViewWith("", LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, section().descs(), true, -1);
            addView(descView);
        }

        reloadData();
    }

    public void reloadData() {
        // The section number is zero-based, so 1 is added; for example, section 0 titled "Reading"
        // is shown with 1 and "Reading" in the section_no_and_title format.
        sectionNoLabel.setText(String.format(MTestMApplication.sContext.getString(R.string.section_no_and_title), (section().no() + 1), section().sectionTitle()));
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    @Override
    public boolean isStatusChanged() {
        return false;
    }
}
