/*
 * Builds a search home screen with four ranked sections (hot exams, top exams, hot-level exams and
 * hot bundles), each showing at most Limit entries taken from lists the view model supplies.
 * onCreateView looks up the views, creates one adapter per section over a list field that later
 * calls refill in place, and wires the click listeners. showHome, the ISearchHomeView callback,
 * redraws every section. Refresh taps move a per-section start offset forward by Limit and redraw;
 * the show method wraps that offset to 0 once it passes the end of the list. Row taps open detail
 * activities with the exam or bundle id from the matching row.
 */
package com.quasavo.mtestm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.SearchServerExamActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.TopExamActivity;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.adapter.DownloadedBundleAdapter;
import com.quasavo.mtestm.model.ExamBundle;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.ISearchHomeView;
import com.quasavo.mtestm.viewmodel.SearchHomeViewModel;
import com.quasavo.mtestm.viewmodel.TopExamViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchHomeFragment extends BaseFragment<ISearchHomeView, SearchHomeViewModel>
        implements ISearchHomeView, FragmentOnBackClickInterface, DownloadedBundleAdapter.DownloadedBundleCallBack {

    static final String TAG = "SearchExamFragment";
    /**
     * Page size for every section, and also the size threshold: a refresh or more control is shown
     * only when a list has more than this many entries.
     */
    static final int Limit = 5;

    boolean isTrendingWords = false;

    View actionBarSearchHome;

    View mLayoutTopExams;
    View mLayoutTopExamsMore;
    ListViewForScrollView mListViewTopExams;
    private SimpleAdapter mAdapterTopExam;
    /**
     * Each row map holds the adapter's from-keys plus "id", which no view displays; the item click
     * listeners read it back to open the detail screen.
     */
    ArrayList<HashMap<String, Object>> mTopExamItems;

    View mLayoutHotExams;
    View mLayoutHotExamsRefresh;
    ListViewForScrollView mListViewHotExams;
    private SimpleAdapter mAdapterHotExam;
    ArrayList<HashMap<String, Object>> mHotExamItems;

    View mLayoutHotLevelExams;
    View mLayoutHotLevelExamsRefresh;
    ListViewForScrollView mListViewHotLevelExams;
    private SimpleAdapter mAdapterHotLevelExam;
    ArrayList<HashMap<String, Object>> mHotLevelExamItems;

    View mLayoutHotBundles;
    View mLayoutHotBundlesRefresh;
    ListViewForScrollView mListViewHotBundles;
    private DownloadedBundleAdapter mAdapterHotBundle;
    /**
     * Holds only the bundles on the current page, so adapter positions are relative to
     * mHotBundleStart and not to the full view-model list.
     */
    ArrayList<ExamBundle> mHotBundleItems;

    /**
     * Index into the matching view-model list of the first entry shown on the current page; it
     * starts at 0 whenever the view is created and only the refresh listeners and the show methods
     * change it.
     */
    int mHotExamStart;
    int mHotLevelExamStart;
    int mHotBundleStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Class<SearchHomeViewModel> getViewModelClass() {
        return SearchHomeViewModel.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_home, container, false);
        LogUtil.d(TAG, "onCreateView");

        // After binding, the status_bar strip is given the status bar's height, so the content
        // laid out below it starts underneath the system status bar.
        ButterKnife.bind(this, view);
        ((LinearLayout) view.findViewById(R.id.status_bar)).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.getStatusBarHeight(getActivity())));
        actionBarSearchHome = view.findViewById(R.id.actionbar_search_home);
        mLayoutHotExams = view.findViewById(R.id.layout_hot_exams);
        mLayoutHotExamsRefresh = view.findViewById(R.id.layout_hot_exams_refresh);
        mListViewHotExams = (ListViewForScrollView) view.findViewById(R.id.list_view_hot_exams);
        // Offsets are reset on each view creation, so a recreated view always starts every section
        // again at its first page.
        mHotExamStart = 0;
        mLayoutTopExams = view.findViewById(R.id.layout_top_exams);
        mLayoutTopExamsMore = view.findViewById(R.id.layout_top_exams_more);
        mListViewTopExams = (ListViewForScrollView) view.findViewById(R.id.list_view_top_exams);
        mLayoutHotBundles = view.findViewById(R.id.layout_hot_bundles);
        mLayoutHotBundlesRefresh = view.findViewById(R.id.layout_hot_bundles_refresh);
        mListViewHotBundles = (ListViewForScrollView) view.findViewById(R.id.list_view_hot_bundles);
        mHotBundleStart = 0;
        mLayoutHotLevelExams = view.findViewById(R.id.layout_hot_level_exams);
        mLayoutHotLevelExamsRefresh = view.findViewById(R.id.layout_hot_level_exams_refresh);
        mListViewHotLevelExams = (ListViewForScrollView) view.findViewById(R.id.list_view_hot_level_exams);
        mHotLevelExamStart = 0;

        setModelView(this);
        createActionBar();

        // The three exam adapters share one row layout and the same key-to-view mapping but wrap
        // separate lists; the show methods clear and refill those same list objects and then
        // notify, so the adapters never need to be rebuilt.
        mHotExamItems = new ArrayList<>();
        mAdapterHotExam = new SimpleAdapter(getActivity(), mHotExamItems, R.layout.listitem_top_exam,
                new String[] {"rank", "title",  "author", "favorited", "downloaded"},
                new int[] {R.id.value_rank, R.id.value_title, R.id.value_author, R.id.value_favorite_count,
                        R.id.value_download_count});

        mTopExamItems = new ArrayList<>();
        mAdapterTopExam = new SimpleAdapter(getActivity(), mTopExamItems, R.layout.listitem_top_exam,
                new String[] {"rank", "title",  "author", "favorited", "downloaded"},
                new int[] {R.id.value_rank, R.id.value_title, R.id.value_author, R.id.value_favorite_count,
                        R.id.value_download_count});

        mHotLevelExamItems = new ArrayList<>();
        mAdapterHotLevelExam = new SimpleAdapter(getActivity(), mHotLevelExamItems, R.layout.listitem_top_exam,
                new String[] {"rank", "title",  "author", "favorited", "downloaded"},
                new int[] {R.id.value_rank, R.id.value_title, R.id.value_author, R.id.value_favorite_count,
                        R.id.value_download_count});

        // Passing this as the callback routes bundle row taps to onDownloadedBundleClick; the
        // bundle items are handed over later through setItems in showHotBundles.
        mAdapterHotBundle = new DownloadedBundleAdapter(getActivity(), false, this);
        mHotBundleItems = new ArrayList<>();

        mLayoutHotExamsRefresh.setOnClickListener(
                v -> {
                    // Example with 12 hot exams: taps move the offset 0, 5, 10, then 15, which
                    // showHotExams wraps back to 0; the page at offset 10 shows only ranks 11 and
                    // 12.
                    mHotExamStart += Limit;
                    showHotExams();
                });

        mLayoutHotLevelExamsRefresh.setOnClickListener(
                v -> {
                    mHotLevelExamStart += Limit;
                    showHotLevelExams();
                });

        mLayoutHotBundlesRefresh.setOnClickListener(
                v -> {
                    mHotBundleStart += Limit;
                    showHotBundles();
                });

        // Opens the full ranking in top mode, which is the same list showTopExams previews; the
        // action bar's left button opens that screen in latest mode instead.
        mLayoutTopExamsMore.setOnClickListener(
                v -> {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TopExamActivity.class);
                    intent.putExtra("ARG_QUERY_MODE", TopExamViewModel.QUERY_MODE_TOP);
                    getActivity().startActivity(intent);
                });

        mListViewHotExams.setOnItemClickListener((parent, view1, position, id) -> {
            // position is an index within the current page, and mHotExamItems holds exactly that
            // page, so no offset is added here, unlike in onDownloadedBundleClick.
            String examId = (String) mHotExamItems.get(position).get("id");
            gotoExamDetail(examId);
        });

        mListViewHotLevelExams.setOnItemClickListener((parent, view1, position, id) -> {
            String examId = (String) mHotLevelExamItems.get(position).get("id");
            gotoExamDetail(examId);
        });

        mListViewTopExams.setOnItemClickListener((parent, view1, position, id) -> {
            String examId = (String) mTopExamItems.get(position).get("id");
            gotoExamDetail(examId);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d("TAG", "SearchHomeFragment onResume");
        // Data is reloaded on resume only when the view model reports it is needed, so going back
        // and forth between screens does not refetch every time.
        if (getViewModel().needReload()) {
            getViewModel().reloadData();
        }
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens the exam detail screen, passing the exam's server-side id under ARG_SERVER_ID; all
     * three exam lists share this route.
     */
    private void gotoExamDetail(String examId) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", examId);
        startActivity(intent);
    }

    public void createActionBar() {
        TextView textViewLeft = (TextView) actionBarSearchHome.findViewById(R.id.navigation_left_touch_area);
        TextView textViewRight = (TextView) actionBarSearchHome.findViewById(R.id.navigation_right_touch_area);

        textViewRight.setOnClickListener(
                v -> {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SearchServerExamActivity.class);
                    // An empty query string opens the search screen with nothing searched yet.
                    intent.putExtra("ARG_QUERY_STRING", "");
                    getActivity().startActivity(intent);
                });
        textViewLeft.setOnClickListener(
                v -> {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TopExamActivity.class);
                    intent.putExtra("ARG_QUERY_MODE", TopExamViewModel.QUERY_MODE_LATEST);
                    getActivity().startActivity(intent);
                });
    }

    /**
     * Hides the whole section for a null or empty list. Otherwise it wraps the offset if an
     * earlier refresh or a shorter reloaded list left it past the end, then rebuilds up to Limit
     * rows starting there. Rank is the absolute position plus one, so a page starting at offset 5
     * shows ranks 6 to 10.
     */
    public void showHotExams() {
        ArrayList<PublicExam> hotExams = getViewModel().getHotExams();
        if (hotExams == null || hotExams.size() <= 0) {
            mLayoutHotExams.setVisibility(View.GONE);
            return;
        }
        mLayoutHotExams.setVisibility(View.VISIBLE);

        if (hotExams.size() <= Limit) {
            mLayoutHotExamsRefresh.setVisibility(View.GONE);
        } else {
            mLayoutHotExamsRefresh.setVisibility(View.VISIBLE);
        }
        if (mHotExamStart >= hotExams.size()) {
            mHotExamStart = 0;
        }

        int start = mHotExamStart;

        // The same adapter is set again on every redraw; its backing list is then refilled in
        // place before the notify call.
        mListViewHotExams.setAdapter(mAdapterHotExam);
        mHotExamItems.clear();
        // The loop stops early on a short last page, so a list of 7 at offset 5 yields two rows.
        for (int i = 0; i < Limit; i++) {
            if (start + i >= hotExams.size()) {
                break;
            }
            HashMap<String, Object> item = new HashMap<String, Object>();
            PublicExam hotExam = hotExams.get(start + i);
            int rank = start + i + 1;
            item.put("rank", rank);
            item.put("id", getViewModel().examId(hotExam));
            item.put("title", getViewModel().examTitle(hotExam));
            item.put("author", getViewModel().examAuthor(hotExam));
            item.put("favorited", getViewModel().examFavorited(hotExam));
            item.put("downloaded", getViewModel().examDownloaded(hotExam));
            mHotExamItems.add(item);
        }
        mAdapterHotExam.notifyDataSetChanged();
    }

    /**
     * Unlike the other sections there is no offset: it always shows the first Limit entries ranked
     * 1 to Limit, and a longer list reveals the more control, which opens the full ranking screen.
     */
    public void showTopExams() {
        ArrayList<PublicExam> topExams = getViewModel().getTopExams();
        if (topExams == null || topExams.size() <= 0) {
            mLayoutTopExams.setVisibility(View.GONE);
            return;
        }
        mLayoutTopExams.setVisibility(View.VISIBLE);
        if (topExams.size() <= Limit) {
            mLayoutTopExamsMore.setVisibility(View.GONE);
        } else {
            mLayoutTopExamsMore.setVisibility(View.VISIBLE);
        }

        mListViewTopExams.setAdapter(mAdapterTopExam);
        mTopExamItems.clear();
        for (int i = 0; i < Limit; i++) {
            if (i >= topExams.size()) {
                break;
            }
            HashMap<String, Object> item = new HashMap<String, Object>();
            PublicExam topExam = topExams.get(i);
            int rank = i + 1;
            item.put("rank", rank);
            item.put("id", getViewModel().examId(topExam));
            item.put("title", getViewModel().examTitle(topExam));
            item.put("author", getViewModel().examAuthor(topExam));
            item.put("favorited", getViewModel().examFavorited(topExam));
            item.put("downloaded", getViewModel().examDownloaded(topExam));
            mTopExamItems.add(item);
        }
        mAdapterTopExam.notifyDataSetChanged();

    }

    /**
     * Works like showHotExams with its own offset and row list; here the section is made visible
     * only after the offset wrap, which makes no difference to the result.
     */
    public void showHotLevelExams() {
        ArrayList<PublicExam> hotLevelExams = getViewModel().getHotLevelExams();
        if (hotLevelExams == null || hotLevelExams.size() <= 0) {
            mLayoutHotLevelExams.setVisibility(View.GONE);
            return;
        }
        if (hotLevelExams.size() <= Limit) {
            mLayoutHotLevelExamsRefresh.setVisibility(View.GONE);
        } else {
            mLayoutHotLevelExamsRefresh.setVisibility(View.VISIBLE);
        }
        if (mHotLevelExamStart >= hotLevelExams.size()) {
            mHotLevelExamStart = 0;
        }

        int start = mHotLevelExamStart;

        mLayoutHotLevelExams.setVisibility(View.VISIBLE);

        mListViewHotLevelExams.setAdapter(mAdapterHotLevelExam);
        mHotLevelExamItems.clear();
        for (int i = 0; i < Limit; i++) {
            if (start + i >= hotLevelExams.size()) {
                break;
            }
            HashMap<String, Object> item = new HashMap<String, Object>();
            int rank = start + i + 1;
            item.put("rank", rank);
            PublicExam topExam = hotLevelExams.get(start + i);
            item.put("id", getViewModel().examId(topExam));
            item.put("title", getViewModel().examTitle(topExam));
            item.put("author", getViewModel().examAuthor(topExam));
            item.put("favorited", getViewModel().examFavorited(topExam));
            item.put("downloaded", getViewModel().examDownloaded(topExam));
            mHotLevelExamItems.add(item);
        }
        mAdapterHotLevelExam.notifyDataSetChanged();
    }

    /**
     * Copies the current page of bundles into mHotBundleItems and gives that list to the adapter.
     * The offset and wrap rules match showHotExams, but rows are the bundle objects themselves and
     * not maps, so no rank is stored.
     */
    public void showHotBundles() {
        ArrayList<ExamBundle> hotBundles = getViewModel().getHotBundles();
        if (hotBundles == null || hotBundles.size() <= 0) {
            mLayoutHotBundles.setVisibility(View.GONE);
            return;
        }
        mLayoutHotBundles.setVisibility(View.VISIBLE);

        if (hotBundles.size() <= Limit) {
            mLayoutHotBundlesRefresh.setVisibility(View.GONE);
        } else {
            mLayoutHotBundlesRefresh.setVisibility(View.VISIBLE);
        }
        if (mHotBundleStart >= hotBundles.size()) {
            mHotBundleStart = 0;
        }

        int start = mHotBundleStart;

        mListViewHotBundles.setAdapter(mAdapterHotBundle);
        mHotBundleItems.clear();
        for (int i = 0; i < Limit; i++) {
            if (start + i >= hotBundles.size()) {
                break;
            }
            ExamBundle bundle = hotBundles.get(start + i);
            mHotBundleItems.add(bundle);
        }
        // setItems is called on every redraw with the same list object, after it has been
        // refilled.
        mAdapterHotBundle.setItems(mHotBundleItems);
        mAdapterHotBundle.notifyDataSetChanged();
    }

    @Override
    public void showHome() {
        createActionBar();
        showHotExams();
        showTopExams();
        showHotBundles();
        showHotLevelExams();
    }

    @Override
    public void onDownloadedBundleClick(int position) {
        ArrayList<ExamBundle> bundles = getViewModel().getHotBundles();
        if (bundles == null) {
            return;
        }
        if (mHotBundleStart + position >= bundles.size()) {
            return;
        }
        ExamBundle item = bundles.get(position + mHotBundleStart);
        Intent intent = new Intent();
        intent.setClass(getActivity(), BundleDetailActivity.class);
        intent.putExtra("ARG_BUNDLE_ID", item.Id);
        // The bundle's editing flag is passed on with its id, so the detail screen can tell
        // whether the bundle is being edited.
        intent.putExtra("ARG_BUNDLE_IS_EDITING", item.isEditing);
        startActivity(intent);
    }

    @Override
    public void onDownloadedBundleDelete(int position) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
