// Stand-in for com.daimajia.swipe.SimpleSwipeListener (AndroidSwipeLayout library): told when a row has slid open.
package com.daimajia.swipe;

public class SimpleSwipeListener {
    public void onOpen(SwipeLayout layout) {
    }
}
