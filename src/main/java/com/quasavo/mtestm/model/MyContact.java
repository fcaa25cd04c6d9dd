/*
 * Contact entry holding a user id, a thumbnail and a sort letter.
 */
package com.quasavo.mtestm.model;

//联系人信息实体类
public class MyContact {
    public String userId;

    /*拼音*/
    public String sortLetters;  //显示数据拼音的首字母
    public String userThumbnail;
}
