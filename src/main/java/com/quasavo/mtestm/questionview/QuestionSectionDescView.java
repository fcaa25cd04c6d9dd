/*
 * Renders a section's description blocks in a full-width row with 10dp side padding, using the
 * shared description builder. The section is passed to the base view, which is where mSection
 * comes from.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOQuestionSection;

public class QuestionSectionDescView<T extends IQuestionView> extends BaseQuestionView<T> {

    public QuestionSectionDescView(Context context, int no, MTOQuestionSection section, T qvDelegat) {
        super(context, no, section, qvDelegat);

        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        View sectionView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mSection.descs(), true, -1);
        addView(sectionView);
    }

}
