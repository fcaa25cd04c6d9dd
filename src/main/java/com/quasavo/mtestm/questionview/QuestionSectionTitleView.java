/*
 * Builds a full-width horizontal header strip that shows the title of a question section. The
 * constructor sets the strip's height to calViewHeight(40) dp converted to pixels, applies
 * titleBackgroundColor() and 10 dp side padding, and adds one label that fills the row through
 * weight 1. It then calls reloadData, which copies mSection.sectionTitle() into that label.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestionSection;

public class QuestionSectionTitleView <T extends IQuestionView> extends BaseQuestionView<T>
{
    protected TextView typeLabel;

    public QuestionSectionTitleView(Context context,int no,MTOQuestionSection section, T qvInterface)
    {
        super(context, no, section, qvInterface);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40))));
        this.setBackgroundColor(this.titleBackgroundColor());
        this.setPadding(Globals.dpToPx(10),0,Globals.dpToPx(10),0);

        typeLabel = new TextView(this.getContext());
        typeLabel.setTextSize(19 * mTextSizeRatio);
        typeLabel.setTextColor(Globals.getColor(R.color.mt_text_light));
        typeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        this.addView(typeLabel, llp);
        // This call must come after typeLabel is assigned, because reloadData writes into it; when
        // mSection is null the label is left empty.
        this.reloadData();
    }

    @Override
    public void reloadData()
    {
        if (mSection != null) {
            typeLabel.setText(mSection.sectionTitle());
        }
    }
   
}
