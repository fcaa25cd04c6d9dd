/*
 * Renders the header row of a question item: the question type on the left, filling the spare
 * width, and the item's position as "n/total" on the right. createSubViews builds the two labels
 * and then calls reloadData. reloadData fills them from the question type, the item's answer
 * number and the manager's question count. isStatusChanged always reports false, so only a data
 * reload changes what the row shows.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCTitleView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Created in createSubViews. reloadData dereferences both labels, so it must not run before
     * they exist.
     */
    protected TextView typeLabel;
    protected TextView noLabel;

    public MTOASCTitleView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentView) {
        super(context, asManager, indexPath, asComponentView);

        if (isAvailable()) {
            createSubViews();
        }
    }

    //returns YES if the subview should be loaded to show.
    public boolean isAvailable(){
        MTOBaseASItem item = item();
        if(item==null) return false;
        return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question;
    }
    public void layoutViews(){
        super.layoutViews();
    }

    //the status never changes
    public boolean isStatusChanged(){
        return false;
    }

    public void reloadData(){
        typeLabel.setText(Globals.questionTypeTitle(getContext(), question().type()));

        // Answer numbers are zero-based: no()=4 shows as 5. With no answer object the label shows
        // 1.
        int no = item().answer() != null ? 1 + item().answer().no() : 1;
        noLabel.setText(no+"/"+asManager.totalQuestions());
        // The span covers the text before the slash: "5/20" gives pos=1, so only "5" is enlarged
        // to 23dp times the font ratio and coloured.
        int pos=noLabel.getText().toString().indexOf("/");
        if(pos>0){
            Spannable spannable = new SpannableString(noLabel.getText());
            spannable.setSpan(new AbsoluteSizeSpan((int) (Globals.dpToPx(23.0) * mFontSizeRatio)), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Globals.getColor(R.color.question_no_color)), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noLabel.setText(spannable);
        }
    }

    //create and configure subviews
    public void createSubViews(){
        removeAllViews();
        if(false==isAvailable()) return;

        setOrientation(LinearLayout.HORIZONTAL);
        // The row height is fixed at calViewHeight(40) dp, unlike the wrap-content height of the
        // button components.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40)));
        setLayoutParams(layoutParams);
        setBackgroundColor(sectionBackgroundColor());
        setPadding(Globals.dpToPx(10.0), 0, Globals.dpToPx(10.0), 0);

        //type
        {
            LinearLayout.LayoutParams params;
            typeLabel = new TextView(getContext());
            typeLabel.setTextSize((float) (19 * mFontSizeRatio));
            typeLabel.setTextColor(textColorLight());
            typeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // A single line keeps a long type title from overflowing the fixed-height row.
            typeLabel.setLines(1);

            //number
            noLabel = new TextView(getContext());
            noLabel.setTextSize((float) (19 * mFontSizeRatio));
            noLabel.setTextColor(textColorLight());
            noLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Weight 1 lets the type label take all the width the number label leaves, which
            // pushes the number to the right edge.
            params.weight=1;
            addView(typeLabel, params);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(noLabel, params);
        }

        //data
        reloadData();
    }

}
