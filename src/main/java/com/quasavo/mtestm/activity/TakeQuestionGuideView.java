/*
 * Shows a full-screen guide popup over an activity that cuts a hollow highlight around a given
 * answer-sheet rectangle and places a tip just below it. The constructor inflates and lays out the
 * content at once. show(anchor) creates the PopupWindow on its first call, reuses it after that,
 * and displays it only if it is not already showing. The activity window is dimmed by animating
 * its alpha from 1 to 0.8 on show and back to 1 on dismiss. A listener is told of each close, with
 * true from the OK button and false from the window's dismiss listener. It must be set before the
 * popup can close, because both paths call it without a null check.
 */
package com.quasavo.mtestm.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.HollowGuideView;
import com.quasavo.mtestm.view.RectArrowTextView;

import java.util.ArrayList;

public class TakeQuestionGuideView {

    private Activity mContext;
    private Rect mAnswerSheetRect;
    private Button mBtnOK;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private TakeQuestionGuideView.OnTakeQuestionGuideViewListener mListener;
    private RectArrowTextView mTvTipAnswerSheet;
    public TakeQuestionGuideView(Activity context, Rect rectSource){
        mContext = context;
        // The rect must be in the same screen coordinates as the popup, which fills the window
        // from its top-left corner.
        mAnswerSheetRect = rectSource;
        init();
    }

    private void init(){
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.popup_take_question_guide,null);
        HollowGuideView hollowGuideView = mContentView.findViewById(R.id.hollow_guide_view);
        ArrayList<RectF> rects = new ArrayList<>();

        // A copy of the rect becomes the only hole HollowGuideView draws.
        RectF rect = new RectF(mAnswerSheetRect);
        rects.add(rect);
        hollowGuideView.setRectList(rects);

        mBtnOK = mContentView.findViewById(R.id.btn_ok);
        mTvTipAnswerSheet = mContentView.findViewById(R.id.tv_tip_answer_sheet);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mTvTipAnswerSheet.getLayoutParams());
        // Example: rect bottom 400 px, with dpToPx(15.0) giving 30 px on a density-2 screen, puts
        // the tip's top margin at 430 px, centred horizontally.
        layoutParams.setMargins(0, mAnswerSheetRect.bottom + Globals.dpToPx(15.0),0,0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mTvTipAnswerSheet.setLayoutParams(layoutParams);

        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs the dismiss listener below, which reports false, before this line
                // reports true.
                mPopupWindow.dismiss();
                mListener.onTakeQuestionGuideViewClosed(true);
            }
        });
    }

    public interface OnTakeQuestionGuideViewListener{
        void onTakeQuestionGuideViewClosed(boolean closedbyOkBtn);
    }

    public TakeQuestionGuideView setOnTakeQuestionGuideViewListener(TakeQuestionGuideView.OnTakeQuestionGuideViewListener listener){
        this.mListener = listener;
        return this;
    }

    public void dismiss(){
        if(mPopupWindow != null) mPopupWindow.dismiss();
    }

    public TakeQuestionGuideView show(View anchor){
        if(mPopupWindow == null) getPopupWindow();

        if(!mPopupWindow.isShowing()){
            // MATCH_PARENT size at offset 0,0 lines the content up with the screen coordinates of
            // the highlight rect.
            mPopupWindow.showAtLocation(anchor,Gravity.LEFT|Gravity.TOP,0,0);
            setBackgroundAlpha(1f,0.8f, 240);
        }
        return this;
    }

    private PopupWindow getPopupWindow() {
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setContentView(mContentView);
        //设置高度
        mPopupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);

        //设置动画
        mPopupWindow.setAnimationStyle(R.style.POPMENU_ANIM_STYLE);
        //设置点击窗口外边窗口消失
        mPopupWindow.setFocusable(true);
        //设置窗口外部可点击
        mPopupWindow.setOutsideTouchable(true);

        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable();
        mPopupWindow.setBackgroundDrawable(dw);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reverses the dim from 0.8 back to 1 over 300 ms, slightly slower than the 240 ms
                // fade in.
                setBackgroundAlpha(0.8f,1.0f,300);
                mListener.onTakeQuestionGuideViewClosed(false);
            }
        });

        return mPopupWindow;
    }

    /**
     * Animates the host activity window's alpha from 'from' to 'to' over duration ms, reapplying
     * the same LayoutParams object on each frame; for example, 1 to 0.8 over 240 ms on show.
     */
    private void setBackgroundAlpha(float from, float to, int duration) {
        final WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from,to);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                lp.alpha = alpha;
                mContext.getWindow().setAttributes(lp);
            }
        });
        valueAnimator.start();

    }
}
