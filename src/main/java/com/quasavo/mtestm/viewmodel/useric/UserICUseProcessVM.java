/*
 * Builds a fixed, ordered list of entries describing the user's personal sections and hands it to
 * the bound view. Each entry is a map with the keys "id", "title", "purpose" and "scenario", with
 * Chinese display text in the last three. onCreate must run before reloadData, because reloadData
 * clears and refills mItems, which onCreate allocates. reloadData then pushes the list through
 * showView, which does nothing while no view is bound.
 */
package com.quasavo.mtestm.viewmodel.useric;

import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.useric.IUserICUseProcessView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserICUseProcessVM extends AbstractViewModel<IUserICUseProcessView> {
    /**
     * Holds the entries built by reloadData, in insertion order. It is null until onCreate runs,
     * so calling reloadData earlier throws a NullPointerException.
     */
    ArrayList<HashMap<String, Object>> mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // A fresh, empty list is created on every onCreate, so a recreated model shows nothing
        // until reloadData is called again.
        mItems = new ArrayList<>();
    }

    @Override
    public void onBindView(IUserICUseProcessView view) {
        // Binding a view does not push the current items, so a view bound after reloadData stays
        // empty until reloadData or showView runs again.
        super.onBindView(view);
    }

    /**
     * Rebuilds all fifteen entries from literals, from "published_exams" through
     * "my_exam_reviews", and the view receives them in this order.
     */
    public void reloadData() {
        // Clearing first keeps repeated calls from stacking entries, so calling this twice still
        // leaves 15 items rather than 30.
        mItems.clear();

        HashMap<String, Object> item = new HashMap<>();
        item.put("id", "published_exams");
        item.put("title", "发布的试卷");
        item.put("purpose", "展示发布的试卷");
        item.put("scenario", "用户发布试卷时");
        mItems.add(item);

        HashMap<String, Object> item1 = new HashMap<>();
        item1.put("id", "favorited_exams");
        item1.put("title", "收藏的试卷");
        item1.put("purpose", "展示收藏的试卷");
        item1.put("scenario", "用户收藏试卷时");
        mItems.add(item1);

        HashMap<String, Object> item12 = new HashMap<>();
        item12.put("id", "downloaded_exams");
        item12.put("title", "下载的试卷");
        item12.put("purpose", "展示下载过的试卷");
        item12.put("scenario", "用户下载试卷时");
        mItems.add(item12);

        HashMap<String, Object> item2 = new HashMap<>();
        item2.put("id", "published_bundles");
        item2.put("title", "发布的专题");
        item2.put("purpose", "展示发布的专题");
        item2.put("scenario", "用户发布专题时");
        mItems.add(item2);

        HashMap<String, Object> item3 = new HashMap<>();
        item3.put("id", "favorited_bundles");
        item3.put("title", "收藏的专题");
        item3.put("purpose", "展示收藏的专题");
        item3.put("scenario", "用户收藏专题时");
        mItems.add(item3);

        HashMap<String, Object> item3b = new HashMap<>();
        item3b.put("id", "downloaded_bundles");
        item3b.put("title", "下载的专题");
        item3b.put("purpose", "展示下载过的专题");
        item3b.put("scenario", "用户下载专题时");
        mItems.add(item3b);

        HashMap<String, Object> item5 = new HashMap<>();
        item5.put("id", "wrong_questions");
        item5.put("title", "答错的题目");
        item5.put("purpose", "展示答错的题目");
        item5.put("scenario", "用户在作答题目时");
        mItems.add(item5);

        HashMap<String, Object> item5b = new HashMap<>();
        item5b.put("id", "favorited_questions");
        item5b.put("title", "收藏的题目");
        item5b.put("purpose", "展示收藏的题目");
        item5b.put("scenario", "用户在作答题目时");
        mItems.add(item5b);

        HashMap<String, Object> item4 = new HashMap<>();
        item4.put("id", "noted_questions");
        item4.put("title", "对题目做的笔记");
        item4.put("purpose", "展示对题目做的笔记");
        item4.put("scenario", "用户在对题目做笔记时");
        mItems.add(item4);

        HashMap<String, Object> item6 = new HashMap<>();
        item6.put("id", "my_question_db");
        item6.put("title", "我的题库");
        item6.put("purpose", "管理我的题库中的题目");
        item6.put("scenario", "用户在对我的题库中的题目进行增删改操作时");
        mItems.add(item6);

        HashMap<String, Object> item7 = new HashMap<>();
        item7.put("id", "my_share_exams");
        item7.put("title", "我的分享");
        item7.put("purpose", "展示我分享给他人的试卷及他人分享给我的试卷");
        item7.put("scenario", "我分享试卷给他人或他人分享试卷给我时");
        mItems.add(item7);

        HashMap<String, Object> item8 = new HashMap<>();
        item8.put("id", "my_groups");
        item8.put("title", "我的群组");
        item8.put("purpose", "展示创建、管理及加入群组");
        item8.put("scenario", "在创建群组、被群主设置为群管理员、加入群组时");
        mItems.add(item8);

        HashMap<String, Object> item9 = new HashMap<>();
        item9.put("id", "my_contacts");
        item9.put("title", "我的联系人");
        item9.put("purpose", "展示我的联系人，向我的联系人分享试卷");
        item9.put("scenario", "用户加入联系人时");
        mItems.add(item9);

        HashMap<String, Object> item10 = new HashMap<>();
        item10.put("id", "my_payments");
        item10.put("title", "支付记录");
        item10.put("purpose", "展示VIP会员购买记录、专题购买记录等");
        item10.put("scenario", "用户购买VIP会员、购买专题时");
        mItems.add(item10);

        HashMap<String, Object> item11 = new HashMap<>();
        item11.put("id", "my_exam_reviews");
        item11.put("title", "发表的评论");
        item11.put("purpose", "展示对试卷发表的评论");
        item11.put("scenario", "用户发布评论时");
        mItems.add(item11);

        // The list is delivered at the end, once it is complete, so the view never sees a partly
        // built list.
        showView();
    }

    void showView() {
        // Skips delivery while no view is attached, for example before onBindView or after the
        // view is unbound.
        if (getView() == null) {
            return;
        }
        getView().showItems(mItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mItems is not written to outState, so the list is not carried across a saved state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
