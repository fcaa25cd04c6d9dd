/*
 * Shows a question's main description in a ScrollView, inside a RelativeLayout whose starting
 * height comes from mQVInterface.getMainDescHeight and is never below 120dp. When
 * showMainDescHandlerButton is true, a handle at the bottom can be dragged to resize the area. The
 * drag is bounded below by layoutMinHeight and above by the content height, which itself is capped
 * at the screen height minus 88dp. When the finger lifts, the new height is written back through
 * setMainDescHeight under the question number and main description id, so later views of the same
 * description start at that height.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;

public class QuestionMainDescView<T extends IQuestionView> extends BaseQuestionView<T> {

    /**
     * Lower bound for dragging, set to 120dp in the constructor; a drag that would go below it is
     * ignored.
     */
    int layoutMinHeight = 0;

    public QuestionMainDescView(Context context, int qNo, MTOQuestion mQuestion, boolean showMainDescHandlerButton, T listener) {
        super(context, qNo, mQuestion, listener);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        ScrollView mScrollView=new ScrollView(getContext());
        FrameLayout.LayoutParams mScrollViewParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mScrollView.setLayoutParams(mScrollViewParams);

        MTOQuestionDesc[] mainDescs = mQuestion.mainDescs();
        View mainDescView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mainDescs, true, LayoutParams.MATCH_PARENT);
        mScrollView.addView(mainDescView);
        mScrollView.setVerticalScrollBarEnabled(false);
        final RelativeLayout mainDesc=new RelativeLayout(getContext());
        mainDesc.addView(mScrollView);

        // Example at density 2: a stored height of 0 becomes 240px. Without the handle, 40 raw
        // pixels (not dp) are added, giving 280px.
        int h = (int)mQVInterface.getMainDescHeight(mNo, mQuestion.mainDescId());
        h = (h > Globals.dpToPx(120)) ? h : Globals.dpToPx(120);
        layoutMinHeight = Globals.dpToPx(120);
        h = showMainDescHandlerButton ? h : (h+40);
        RelativeLayout.LayoutParams mainDescParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
        final Button button = new Button(context);

        if(!showMainDescHandlerButton) {
            // GONE takes the handle out of the layout, so it can never be dragged, even though its
            // listener is still attached below.
            button.setVisibility(View.GONE);
        }
        button.setBackgroundResource(R.mipmap.img_test_handle);
        RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(Globals.dpToPx(36), Globals.dpToPx(22));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Upper limit for the drag area. For example, a 1920px-tall screen at density 3 gives 1920
        // − 264 = 1656px.
        final int maxheight=outMetrics.heightPixels-Globals.dpToPx(88);

        mainDesc.setLayoutParams(mainDescParams);
        if(showMainDescHandlerButton) {
            // The minimum height is set only when the handle is shown; without it the layout keeps
            // the fixed height from mainDescParams.
            mainDesc.setMinimumHeight(Globals.dpToPx(120));
        }
        mainDesc.addView(button,buttonParams);
        // dragging the handle resizes the description between the minimum height and its content height
        button.setOnTouchListener(new View.OnTouchListener() {
            // These values are captured on ACTION_DOWN and reused by every ACTION_MOVE of the same
            // gesture: the start Y, the start height, and the largest height allowed.
            float y;
            int height=0;
            int totalheight=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        y = event.getRawY();
                        height=mainDesc.getHeight();
                        // The allowed height is the description content plus 24dp, capped at
                        // maxheight.
                        totalheight=mScrollView.getChildAt(0).getHeight()+(Globals.dpToPx(24));
                        if(totalheight>maxheight){
                            totalheight=maxheight;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the handle itself moves as the
                        // area grows, so coordinates relative to the handle would drift.
                        float currentY = event.getRawY();
                        float dy =  currentY - y;

                        // By now mainDesc is a child of this LinearLayout, which converted its
                        // params on addView, so the cast holds.
                        LinearLayout.LayoutParams currentLayoutParams =(LinearLayout.LayoutParams) mainDesc.getLayoutParams();
                        int h = (int)(height + dy);
                        mScrollView.setEnabled(true);
                        // Example: start 400px, dragged down 300px gives 700. If the allowed
                        // height is 600, the move is ignored and the inner scroll is disabled.
                        // Dragging up 300px gives 100, which is below a 240px minimum and is also
                        // ignored.
                        if(h>totalheight){
                            mScrollView.setEnabled(false);
                            return false;
                        }
                        else if (h < layoutMinHeight) {
                            return false;
                        }


                        currentLayoutParams.height = h;
                        mainDesc.setLayoutParams(currentLayoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The height is saved only when the finger lifts, not on each move.
                        mQVInterface.setMainDescHeight(mNo, mQuestion.mainDescId(), mainDesc.getHeight());
                        break;
                }
                return false;
            }
        });

        addView(mainDesc);
    }
}
