package com.quasavo.mtestm.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.CreateGroupActivity;
import com.quasavo.mtestm.activity.CreatedHWReportActivity;
import com.quasavo.mtestm.activity.GroupNoticeDetailActivity;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.JoiningGroupInformationActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.MyCreatedGroupActivity;
import com.quasavo.mtestm.activity.MyJoinedGroupActivity;
import com.quasavo.mtestm.activity.ShareExamActivity;
import com.quasavo.mtestm.adapter.GroupMainAdapter;
import com.quasavo.mtestm.adapter.HomeworkAdapter;
import com.quasavo.mtestm.adapter.HomeworkHistoryAdapter;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupNotice;
import com.quasavo.mtestm.common.MTOOrg;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.model.GroupNotice;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IShareExamFragmentView;
import com.quasavo.mtestm.viewmodel.ShareExamFragmentViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Main sharing screen. It shows the created and joined groups, the homework the user created,
 * recent homework, an unread-share badge and a chain of unread group notice dialogs.
 * Pull-to-refresh and results from child activities both reload through the view model.
 */
public class ShareExamFragment extends BaseFragment<IShareExamFragmentView, ShareExamFragmentViewModel> implements IShareExamFragmentView, SwipeRefreshLayout.OnRefreshListener {

    public final static int REQUEST_CODE = 1;
    public final static int RESULT_CODE = 1;
    public final static String ARG_IS_CHILD_ACTIVITY = "ARG_IS_CHILD_ACTIVITY";

    TextView mTVRecentHWTitle;
    TextView mTVCreatedHWTitle;
    ImageView mShare;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ListViewForScrollView mLVCreatedHW;
    ListViewForScrollView mLVRecentHW;
    ListViewForScrollView mMainView;
    RelativeLayout mLayoutShareHistory;

    View mActionBarView;
    TextView leftBarArea, rightBarArea;
    ArrayList<GroupMain> mList;

    final String TAG = this.getClass().getSimpleName();
    HomeworkAdapter mAdapterRecentHW;
    HomeworkHistoryAdapter mAdapterCreatedHW;
    private GroupMainAdapter mAdapterGroup;
    private boolean mIsChildActivity;
    BadgeView mShareBadgeView;
    private PopMenu mPopMenu;
    private boolean mHasNextUnreadNotice;

    public static ShareExamFragment newInstance() {
        Bundle args = new Bundle();

        ShareExamFragment fragment = new ShareExamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Class<ShareExamFragmentViewModel> getViewModelClass() {
        return ShareExamFragmentViewModel.class;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded every time the fragment resumes, including after returning from
        // activities started without a result.
        getViewModel().reloadData(false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when there are no arguments. newInstance() never sets this flag, so
        // fragments made through it hide the back area.
        mIsChildActivity = false;
        if (getArguments() != null) {
            mIsChildActivity = getArguments().getBoolean(ARG_IS_CHILD_ACTIVITY);
        }
    }

    public void createBar() {
        leftBarArea = mActionBarView.findViewById(R.id.navigation_left_touch_area);

        // The back area appears only when the fragment is hosted as a child activity. Tapping it
        // finishes the host activity.
        if (mIsChildActivity) {
            leftBarArea.setVisibility(View.VISIBLE);
        } else {
            leftBarArea.setVisibility(View.GONE);
        }

        leftBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).finish();
            }
        });

        rightBarArea = mActionBarView.findViewById(R.id.navigation_right_touch_area);
        rightBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopMenu = new PopMenu(getActivity());
                List<PopMenuItem> list = new ArrayList<>();
                PopMenuItem mi = new PopMenuItem(R.mipmap.icn_create_group, getString(R.string.new_group));
                list.add(mi);
                mi = new PopMenuItem(R.mipmap.icn_join_group, getString(R.string.join_a_group));
                list.add(mi);
                // Two items at 44dp each plus 10dp top and 10dp bottom padding gives 108dp.
                int height = Globals.dpToPx(list.size() * 44 + 10 + 10);
                int width = Globals.dpToPx(190);
                mPopMenu.setHeight(height)
                        .setWidth(width)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(list)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int index) {
                                if (index == 0) { // create group
                                    // On this build only an admin of the current company may
                                    // create a group. A null company counts as not being an admin.
                                    if (Globals.isMTestMEECN()) {
                                        MTOUserCompany company = Globals.account().getCurrentCompany();
                                        if (company == null || !company.isAdmin()) {
                                            ((BaseActivity) getActivity()).alertMessage(getString(R.string.only_admin_create_group));
                                            return;
                                        }
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("group_name", "");
                                    intent.putExtra("group_id", "");
                                    intent.setClass(getActivity(), CreateGroupActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE);
                                } else if (index == 1) { // join group
                                    joinGroup();
                                }
                            }
                        })
                        .showAsDropDown(rightBarArea, width * -1 + Globals.dpToPx(45), 0);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_exam, container, false);
        ButterKnife.bind(this, v);
        LinearLayout mainLayout = v.findViewById(R.id.status_bar);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.getStatusBarHeight(getActivity())));
        mActionBarView = v.findViewById(R.id.action_bar);
        mMainView = v.findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mLayoutShareHistory = v.findViewById(R.id.layout_share_history);

        //bar
        createBar();

        mAdapterGroup = new GroupMainAdapter(getActivity());
        mMainView.setAdapter(mAdapterGroup);

        //notification
        mShare = v.findViewById(R.id.image_share_badgeview);
        mShareBadgeView = new BadgeView(getActivity(), mShare);

        mTVCreatedHWTitle = v.findViewById(R.id.tv_createdhw_title);

        mLVCreatedHW = v.findViewById(R.id.list_view_createdhw);

        mAdapterCreatedHW = new HomeworkHistoryAdapter((BaseActivity) getActivity());
        mLVCreatedHW.setAdapter(mAdapterCreatedHW);

        mTVRecentHWTitle = v.findViewById(R.id.tv_recenthw_title);
        mLVRecentHW = v.findViewById(R.id.list_view_recenthw);

        mAdapterRecentHW = new HomeworkAdapter((BaseActivity) getActivity());
        mLVRecentHW.setAdapter(mAdapterRecentHW);


        //widget event
        mLVCreatedHW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getViewModel().getCreatedHWStatistics(position);
            }
        });

        mLVRecentHW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getViewModel().readRecentHomework(position);
            }
        });

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {


                // Rows below getDividerCount() are groups the user created and open
                // MyCreatedGroupActivity; rows from that index on are joined groups. mList holds
                // the same items, in the same order, as the list last handed to mAdapterGroup in
                // showView, so position indexes both.
                if (position >= getViewModel().getDividerCount()) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyJoinedGroupActivity.class);
                    intent.putExtra("group_id", mList.get(position).mGroupId);
                    intent.putExtra("group_name", mList.get(position).mGroupName);
                    intent.putExtra("unread_share_count", mList.get(position).mUnreadShareCount);
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyCreatedGroupActivity.class);
                    intent.putExtra("group_id", mList.get(position).mGroupId);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });


        //swipe refresh layout
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //share exam history button
        mLayoutShareHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a valid account, an alert is shown and the share history is not opened.
                if (!Globals.account().isValid()) {
                    ((BaseActivity) getActivity()).alertNotLoginMessage();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(getActivity(), ShareExamActivity.class);
                // The unread share count is passed along so the history screen can show it.
                intent.putExtra("unread_share_count", getViewModel().getUnreadShare());
                startActivityForResult(intent, REQUEST_CODE);
            }
        });


        //scroll listener
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int top = 0;

                // Before any rows are laid out there is no child to measure, and top stays 0.
                if (mMainView != null && mMainView.getChildCount() != 0) {
                    top = mMainView.getChildAt(0).getTop();
                }

                // Pull-to-refresh is allowed only when the list is scrolled fully to the top: the
                // first row is visible and its top edge is not above the list. Otherwise a
                // downward drag while scrolled would start a refresh instead of scrolling back up.
                boolean enable = firstVisibleItem == 0 && top >= 0;

                mSwipeRefreshLayout.setEnabled(enable);
            }
        });


        setModelView(this);

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void readRecentHomeworkFinished(MTOGroupHomework groupHomework) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HomeworkDetailActivity.class);
        intent.putExtra("ARG_HOMEWORK_HANDLE", groupHomework.getInstanceHandle());
        startActivity(intent);
    }

    @Override
    public void seeHomeworkReport(MTOGroupHomework groupHomework, String examId, String groupName, float[] correctPercents) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CreatedHWReportActivity.class);
        intent.putExtra("ARG_CORRECT_RATES", correctPercents);
        intent.putExtra("ARG_HOMEWORK_HANDLE", groupHomework.getInstanceHandle());
        intent.putExtra("ARG_EXAM_ID", examId);
        intent.putExtra("ARG_GROUP_NAME", groupName);
        startActivity(intent);
    }


    public void joinGroup() {
        LayoutInflater inflaterDl = getActivity().getLayoutInflater();
        View dl = inflaterDl.inflate(R.layout.dialog_join_group, null);

        final ClearEditText mETGroupId = dl.findViewById(R.id.edit_group_id);

        final AlertDialog builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ((BaseActivity) getActivity()).getAttrResourceId(R.attr.DialogTheme))).create();

        TextView cancel = dl.findViewById(R.id.tv_cancel);
        TextView ok = dl.findViewById(R.id.tv_ok);


        mETGroupId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action behaves like OK. An empty id shows a toast and leaves
                // the dialog open. Returning false lets the editor's default Done handling run as
                // well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String gId = mETGroupId.getText().toString();

                    // Only an exactly empty string is rejected. An id of spaces is passed on
                    // unchanged.
                    if (gId.equals("")) {
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                getString(R.string.null_group_id),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        getViewModel().getMTGroupForJoiningHandle(gId);
                        builder.dismiss();
                    }
                }
                return false;
            }
        });

        // The dialog window is configured before show(), so the gravity and animation apply when
        // it first appears.
        Window window = builder.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        builder.setView(dl);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gId = mETGroupId.getText().toString();

                if (gId.equals("")) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getString(R.string.null_group_id),
                            Toast.LENGTH_SHORT).show();
                } else {
                    getViewModel().getMTGroupForJoiningHandle(gId);

                    builder.dismiss();
                }
            }
        });

        builder.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void showView(MTOOrg mtoOrg, ArrayList<GroupMain> mtoGroupMains, ArrayList<MTOGroupHomework> createdHomeworkList, ArrayList<MTOGroupHomework> recentHomeworkList) {

        // Runs again on every load, so back-button visibility and the bar listeners are rebuilt
        // each time.
        createBar();


        // The refresh spinner is stopped before the null check, so a failed load also ends the
        // spinner.
        mSwipeRefreshLayout.setRefreshing(false);

        // A null group list means the load failed. The previous lists, badge and mList stay as
        // they are.
        if (mtoGroupMains == null) {
            loadMoreShowFail();
            return;
        }

        mList = new ArrayList<>();
        mList.clear();


        mList.addAll(mtoGroupMains);

        mAdapterGroup.setItems(mtoGroupMains, getViewModel().getDividerCount());


        // A null or empty list hides both the section title and its list.
        if (createdHomeworkList != null && createdHomeworkList.size() != 0) {
            mTVCreatedHWTitle.setVisibility(View.VISIBLE);
            mLVCreatedHW.setVisibility(View.VISIBLE);

            ArrayList<GroupHomework> groupHomeworks = new ArrayList<>();

            for (int j = 0; j < createdHomeworkList.size(); j++) {
                GroupHomework hw = new GroupHomework(createdHomeworkList.get(j));
                groupHomeworks.add(hw);
            }

            mAdapterCreatedHW.setItems(groupHomeworks);
        } else {
            mTVCreatedHWTitle.setVisibility(View.GONE);
            mLVCreatedHW.setVisibility(View.GONE);
        }

        if (recentHomeworkList != null && recentHomeworkList.size() != 0) {
            mTVRecentHWTitle.setVisibility(View.VISIBLE);
            mLVRecentHW.setVisibility(View.VISIBLE);

            ArrayList<GroupHomework> groupHomeworks = new ArrayList<>();

            for (int i = 0; i < recentHomeworkList.size(); i++) {
                GroupHomework hw = new GroupHomework(recentHomeworkList.get(i));
                groupHomeworks.add(hw);
            }

            mAdapterRecentHW.setItems(groupHomeworks);
        } else {
            mTVRecentHWTitle.setVisibility(View.GONE);
            mLVRecentHW.setVisibility(View.GONE);
        }

        setBadge(mShareBadgeView, getViewModel().getUnreadShare());

        newNoticesAlert();

    }

    /**
     * Shows the unread notice at the view model's current index, one dialog at a time. Dialogs
     * chain through the negative button until the array is used up. Returns without showing
     * anything when there are no notices or the index is already past the end.
     */
    public void newNoticesAlert() {

        MTOGroupNotice[] notices = getViewModel().getUnreadNotices();
        if (notices == null) {
            return;
        }

        int i = getViewModel().getUnreadNoticeNo();
        if (i < notices.length) {
            mHasNextUnreadNotice = false;
            String title = notices[i].title();
            String body = notices[i].body();
            String posText = getString(R.string.detail);
            String negText = getString(R.string.cancel);
            if ((i + 1) < notices.length) {
                negText = getString(R.string.next);
                mHasNextUnreadNotice = true;
            }
            // The notice fields are copied into a GroupNotice so they can be sent as an intent
            // extra to the detail screen.
            final GroupNotice notice = new GroupNotice();
            notice.id = notices[i].Id();
            notice.title = notices[i].title();
            notice.body = notices[i].body();
            notice.created = notices[i].created();
            notice.isTop = notices[i].isTop();
            notice.readCount = notices[i].readCount();
            notice.authorName = notices[i].authorName();
            notice.groupName = notices[i].groupName();
            notice.isRead = notices[i].isRead();
            getViewModel().readUnreadGroupNotice(notices[i].Id());
            // The notice is marked read and the index advanced before the dialog appears, so it is
            // not shown again even if the dialog is dismissed without pressing a button.
            getViewModel().setUnreadNoticeNo(i + 1);

            // The positive button opens the notice detail with deletion turned off. Opening it
            // does not advance to the next notice.
            alertMessage(title, body, posText, negText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GroupNoticeDetailActivity.class);
                    intent.putExtra("ARG_GROUP_NOTICE", notice);
                    intent.putExtra("ARG_CAN_DELETE", false);
                    startActivity(intent);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // This button reads Next when more notices follow and Cancel on the last one.
                    // Either way it calls back in; on the last notice the index then equals
                    // notices.length and nothing more is shown.
                    newNoticesAlert();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child activity is started with the same REQUEST_CODE, so any of them returning
        // RESULT_OK reloads the whole screen.
        if ((requestCode == REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            getViewModel().onRefresh();
        }
    }

    @Override
    public void mGroupForJoining(GroupMain mGroup) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), JoiningGroupInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", mGroup);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }


    public void setBadge(BadgeView bv, int unreadNo) {
        // Zero hides the badge. Counts above 99 show ".." instead of the number, for example 120
        // shows "..".
        if (unreadNo == 0) {
            bv.hide();
        } else {
            if (unreadNo > 99)
                bv.setText("..");
            else
                bv.setText("" + unreadNo);
            bv.setTextColor(Color.WHITE);
            bv.setTextSize(12);
            // badge position id used by BadgeView
            bv.setBadgePosition(BadgeView.POSITION_CENTER);
            bv.show();
        }
    }
}
