/*
 * Single callback receiving the code string from a successful WeiXin authorization.
 */
package com.quasavo.mtestm.listenerinterface;

public interface WeiXinAuthListener {
    
    void onWeiXinAuthSuccess(String code);
}
