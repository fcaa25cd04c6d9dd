/*
 * A clickable button made of an icon and a label, inflated from a layout into this RelativeLayout.
 * Its setters pass the image, text, colour and size on to the two child views.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class LoginButton extends RelativeLayout {
    private ImageView imgView;
    private TextView textView;

    /**
     * This constructor inflates the layout through the attrs constructor, which finds the views
     * the setters need.
     */
    public LoginButton(Context context){
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated views to this layout, so findViewById below finds
        // them.
        LayoutInflater.from(context).inflate(R.layout.button_login, this, true);
        imgView = (ImageView) findViewById(R.id.imgview);
        textView = (TextView) findViewById(R.id.textview);
        setClickable(true);         // 设置按钮可以被点击
        setFocusable(true);         // 设置按钮可以被选中
    }

    public void setImgResource(int resId) {
        imgView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * The size is in scaled pixels, as the one-argument TextView.setTextSize uses sp.
     */
    public void setTextSize(float size) {
        textView.setTextSize(size);
    }
}
