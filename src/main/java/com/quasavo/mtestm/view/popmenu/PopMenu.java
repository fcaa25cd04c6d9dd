/*
 * Builds and shows a dropdown list menu in a PopupWindow anchored to a view, optionally dimming
 * the host Activity window while it is open. The constructor inflates the content and creates a
 * PopMenuAdapter that shares the item list. The chained setters only store options. The
 * PopupWindow is built on the first showAsDropDown and reads those options at that moment. A row
 * click goes through the adapter, which calls dismiss and then the registered listener, and every
 * dismissal runs the reverse alpha animation.
 */
package com.quasavo.mtestm.view.popmenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.List;

public class PopMenu {
    /**
     * Height in pixels used when setHeight gets a value it rejects; for example setHeight(0) and
     * setHeight(-3) both fall back to 480.
     */
    private static final int DEFAULT_HEIGHT = 480;
    private static final int DEFAULT_ANIM_STYLE = R.style.POPMENU_ANIM_STYLE;

    private int popHeight = DEFAULT_HEIGHT;
    private int popWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean showIcon = true;
    private boolean dimBackground = true;
    private boolean needAnimationStyle = true;
    /**
     * Window alpha while the menu is open: the dim animates 1.0 to 0.75 on show and 0.75 back to
     * 1.0 on dismiss.
     */
    private float alpha = 0.75f;

    /**
     * Stays 0 until setAnimationStyle is called, and any value of 0 or below makes getPopupWindow
     * use DEFAULT_ANIM_STYLE.
     */
    private int animationStyle;
    private Activity mContext;
    /**
     * The same list instance is handed to the adapter, so items added before the first show appear
     * without further wiring.
     */
    private List<PopMenuItem> menuItemList;
    private View content;
    private RecyclerView mRecyclerView;
    private PopMenuAdapter mAdapter;
    /**
     * Null until the first showAsDropDown and reused after it, so option changes made after the
     * first show are not applied.
     */
    private PopupWindow mPopupWindow;

    public PopMenu(Activity context) {
        this.mContext = context;
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        // Inflated with a null parent because the PopupWindow hosts it; its size comes from
        // popHeight and popWidth, not from layout params.
        content = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_layout, null);
        mRecyclerView = content.findViewById(R.id.popmenu_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        menuItemList = new ArrayList<>();
        // Created before any setter runs, so setOnMenuItemClickListener works at any time;
        // showIcon is pushed again in getPopupWindow.
        mAdapter = new PopMenuAdapter(mContext, this, menuItemList, showIcon);
    }

    /**
     * @return 获取PopupWindow实例
     */
    private PopupWindow getPopupWindow(){
        // Builds the window once from the current options; showAsDropDown ignores the return value
        // and uses mPopupWindow.
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setContentView(content);
        mPopupWindow.setHeight(popHeight);
        mPopupWindow.setWidth(popWidth);
        if(needAnimationStyle){
            // A style id of 0 or below, including the unset value, is replaced by the default
            // animation style.
            mPopupWindow.setAnimationStyle(animationStyle <= 0 ? DEFAULT_ANIM_STYLE : animationStyle);
        }

        // 设置外部可点击
        mPopupWindow.setFocusable(true);
        // With focus and outside touch enabled, a tap outside the menu closes it, which fires the
        // dismiss listener below.
        mPopupWindow.setOutsideTouchable(true);
        // 设置弹窗外可点击
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        // Restores the window alpha on every dismissal: from dismiss(), from a row click or from
        // an outside tap.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dimBackground) {
                    setBackgroundAlpha(alpha, 1.0f, 300);
                }
            }
        });

        // 设置列表数据
        mAdapter.setData(menuItemList);
        // Pushes a showIcon value chosen after construction, because the adapter was created with
        // the initial true.
        mAdapter.setShowIcon(showIcon);
        mRecyclerView.setAdapter(mAdapter);
        return mPopupWindow;
    }

    /**
     * @param height 设置弹窗高度
     */
    public PopMenu setHeight(int height){
        // Accepts positive pixels, -1 (MATCH_PARENT) or -2 (WRAP_CONTENT); any other value resets
        // the height to DEFAULT_HEIGHT.
        if(height > 0 || height == -1 || height == -2) {
            this.popHeight = height;
        } else {
            this.popHeight = DEFAULT_HEIGHT;
        }
        return PopMenu.this;
    }

    /**
     * @param width 设置弹窗宽度
     */
    public PopMenu setWidth(int width){
        // Accepts positive pixels or -1 (MATCH_PARENT); any other value, including -2, ends up as
        // WRAP_CONTENT.
        if(width > 0 || width == -1) {
            this.popWidth = width;
        } else {
            this.popWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return PopMenu.this;
    }

    /**
     * @param showIcon 设置是否显示Item图标
     */
    public PopMenu showIcon(boolean showIcon){
        this.showIcon = showIcon;
        return this;
    }

    /**
     * @param item 添加单个Item项
     */
    public PopMenu addMenuItem(PopMenuItem item){
        // Nothing notifies the adapter of items added after the first show.
        menuItemList.add(item);
        return this;
    }

    /**
     * @param popMenuItemList 添加Item集合项
     */
    public PopMenu addMenuList(List<PopMenuItem> popMenuItemList){
        menuItemList.addAll(popMenuItemList);
        return this;
    }

    /**
     * @param dimBackground 是否让背景变暗
     */
    public PopMenu dimBackground(boolean dimBackground){
        this.dimBackground = dimBackground;
        return this;
    }

    /**
     * @param needAnimationStyle 是否需要动画
     */
    public PopMenu needAnimationStyle(boolean needAnimationStyle){
        this.needAnimationStyle = needAnimationStyle;
        return this;
    }

    /**
     * @param animationStyle 设置动画样式
     */
    public PopMenu setAnimationStyle(int animationStyle){
        this.animationStyle = animationStyle;
        return this;
    }

    /**
     * @param onMenuItemClickListener 设置监听事件
     */
    public PopMenu setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener){
        mAdapter.setOnMenuItemClickListener(onMenuItemClickListener);
        return this;
    }

    /**
     * Receives the adapter position of the clicked row, after the menu has been dismissed.
     */
    public interface OnMenuItemClickListener{
        void onMenuItemClick(int position);
    }

    /**
     * @param view 相对于某个控件的位置（正左下方）,无偏移
     */
    public PopMenu showAsDropDown(View view){
        showAsDropDown(view, 0, 0);
        return PopMenu.this;
    }

    /**
     * @param view 相对于某个控件的位置，有偏移
     */
    public PopMenu showAsDropDown(View view, int x, int y){
        // Builds the window lazily on first use.
        if(mPopupWindow == null){
            getPopupWindow();
        }
        // A call while the menu is already open does nothing, so the dim animation is not started
        // a second time.
        if(!mPopupWindow.isShowing()){
            mPopupWindow.showAsDropDown(view, x, y);
            if(dimBackground){
                setBackgroundAlpha(1.0f, alpha, 240);
            }
        }

        return PopMenu.this;
    }

    /**
     * 设置背景透明度，windows透明度 0.0 - 1.0
     */
    private void setBackgroundAlpha(float startAlpha, float endAlpha, int duration){
        // One LayoutParams object is changed and written back on each frame, because changing
        // lp.alpha alone does not update the window.
        final WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame copies the animated value into the window alpha; on show it moves
                // from 1.0 towards 0.75.
                lp.alpha = (float) valueAnimator.getAnimatedValue();
                mContext.getWindow().setAttributes(lp);
            }
        });

        valueAnimator.start();
    }

    /**
     * 关闭弹窗
     */
    public void dismiss(){
        // Does nothing before the first show or when the menu is already closed.
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
    }
}
