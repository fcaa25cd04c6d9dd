/*
 * Drives a TextView through a countdown. On each tick it shows the seconds left in grey and makes
 * the view unclickable. At the end it shows R.string.retrieve_again in a dark colour and makes the
 * view clickable again.
 */
package com.quasavo.mtestm.util;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.quasavo.mtestm.R;

/**
 * 计时器
 */
public class TimeCount extends CountDownTimer {

    public TextView mTVCountTime;

    public Context context;

    public TimeCount(long millisInFuture, long countDownInterval, TextView mTVCountTime, Context context) {
        super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        this.mTVCountTime = mTVCountTime;
        this.context = context;
    }

    @Override
    public void onFinish() {// 计时完毕时触发
        mTVCountTime.setText(context.getString(R.string.retrieve_again));
        mTVCountTime.setClickable(true);
        mTVCountTime.setTextColor(Color.parseColor("#131C2B"));
    }

    @Override
    public void onTick(long millisUntilFinished) {// 计时过程显示
        mTVCountTime.setClickable(false);
        // Integer division drops the fraction, so 59999 ms left shows as 59.
        mTVCountTime.setText(String.format(context.getString(R.string.seconds_left), millisUntilFinished / 1000));
        mTVCountTime.setTextColor(Color.parseColor("#999999"));
    }
}
