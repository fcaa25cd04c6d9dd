/*
 * Shows one exam promotion: a collapsing app bar with a banner image, a description, and a list of
 * exams. Tapping an exam opens that server exam's detail screen. onCreate builds the views, binds
 * this activity to its view model, and fills the banner, colors and description from it. List data
 * arrives through showExamsPromotion, which rebuilds mItems in place (the same list the adapter
 * reads) and then notifies the adapter. Each row's "id" entry is the value a tap forwards as
 * ARG_SERVER_ID.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.viewinterface.IExamsPromotionView;
import com.quasavo.mtestm.viewmodel.ExamsPromotionViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ExamsPromotionActivity extends BaseActivity<IExamsPromotionView, ExamsPromotionViewModel> implements IExamsPromotionView {
    final String TAG = getClass().getSimpleName();

    CoordinatorLayout mMainLayout;
    ListViewForScrollView mMainView;
    AppBarLayout mAppBarLayout;
    NestedScrollView mNestedScrollView;

    ImageView mBanner;
    TextView mPromotionDescTV;

    TextView mActionBarTitleTV;
    CollapsingToolbarLayout mToolbarLayout;

    /**
     * Rows are bound by hand in the overridden getView, which reads the maps in mItems by the keys
     * "title", "author", "desc" and "count".
     */
    private SimpleAdapter mAdapterExam;
    /**
     * Shared with mAdapterExam by reference, so showExamsPromotion must change this list in place
     * and then notify the adapter rather than replace it.
     */
    ArrayList<HashMap<String, Object>> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exams_promotion);

        setTranslucentStatusBar();

        mMainLayout = findViewById(R.id.main_content);
        mToolbarLayout = findViewById(R.id.collapsing_toolbar);
        mAppBarLayout = findViewById(R.id.appbar);
        mActionBarTitleTV = findViewById(R.id.actionbar_title);
        mBanner = findViewById(R.id.banner);
        mNestedScrollView = findViewById(R.id.nested_scroll_view);

        // The app bar height keeps a 750:420 ratio to the screen width. Multiplying before
        // dividing stops integer math from truncating 420/750 to zero; for example, a 1080 px
        // width gives 453600 / 750 = 604 px.
        int w = getWindowManager().getDefaultDisplay().getWidth() * 420 / 750;
        mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, w));
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The offset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. Once it passes half the banner height (for a 600 px banner, at -300
                // or below), the promotion title replaces the banner; otherwise the title is
                // cleared and the banner is shown again.
                if (verticalOffset <= -mBanner.getHeight() / 2) {
                    mActionBarTitleTV.setText(getViewModel().getPromotionTitle());
                    mBanner.setVisibility(View.INVISIBLE);
                } else {
                    mActionBarTitleTV.setText("");
                    mBanner.setVisibility(View.VISIBLE);
                }
            }
        });

        mMainView = findViewById(R.id.list_view_main);
        mItems = new ArrayList<>();
        mAdapterExam = new SimpleAdapter(ExamsPromotionActivity.this, mItems,
                R.layout.listitem_promotion_exam, new String[]{"title", "author", "desc", "count"},
                new int[]{R.id.value_title, R.id.value_author, R.id.value_desc, R.id.value_count}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused as it is; only a missing row is inflated, with no
                // parent.
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(ExamsPromotionActivity.this);
                    convertView = layoutInflater.inflate(R.layout.listitem_promotion_exam, null);
                }
                TextView title = convertView.findViewById(R.id.value_title);
                TextView author = convertView.findViewById(R.id.value_author);
                TextView desc = convertView.findViewById(R.id.value_desc);
                TextView count = convertView.findViewById(R.id.value_count);
                View layoutDivider = convertView.findViewById(R.id.layout_divider);
                title.setText((String) mItems.get(position).get("title"));
                author.setText((String) mItems.get(position).get("author"));
                desc.setText((String) mItems.get(position).get("desc"));
                // Locale.US keeps the digits in the question count unlocalized, and the cast needs
                // the "count" entry to be an Integer.
                count.setText(String.format(Locale.US, getString(R.string.n_questions), (Integer) mItems.get(position).get("count")));

                // Colors are applied on every bind, so a recycled row always carries the view
                // model's current text and divider colors.
                title.setTextColor(getViewModel().getDarkTextColor());
                author.setTextColor(getViewModel().getLightTextColor());
                desc.setTextColor(getViewModel().getLightTextColor());
                count.setTextColor(getViewModel().getDarkTextColor());
                layoutDivider.setBackgroundColor(getViewModel().getDividerColor());

                return convertView;
            }
        };

        mMainView.setAdapter(mAdapterExam);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                // A position with no backing map, at or past the item count, opens nothing.
                if (position >= mItems.size())
                    return;

                String id = (String) mItems.get(position).get("id");

                Intent intent = new Intent();
                intent.setClass(ExamsPromotionActivity.this, ServerExamDetailActivity.class);
                intent.putExtra("ARG_SERVER_ID", id);
                startActivity(intent);
            }
        });

        mPromotionDescTV = findViewById(R.id.promotion_desc);
        findViewById(R.id.navigation_left_touch_area).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Binds this activity to its view model; the banner, colors and description below are read
        // from it afterwards.
        setModelView(this);

        // Glide loads the banner URL into mBanner asynchronously; the rest of onCreate does not
        // wait for it.
        Glide.with(this).load(Uri.parse(getViewModel().getPromotionBannerUrl())).into(mBanner);

        mMainLayout.setBackgroundColor(getViewModel().getBackgroundColor());
        mPromotionDescTV.setText(getViewModel().getPromotionDescription());
        mPromotionDescTV.setTextColor(getViewModel().getDarkTextColor());

        // Using the page background as the content scrim gives the collapsed toolbar the same
        // color as the page.
        mToolbarLayout.setContentScrimColor(getViewModel().getBackgroundColor());
        mToolbarLayout.setScrimAnimationDuration(0); //移除初始動畫
    }

    @Override
    public Class<ExamsPromotionViewModel> getViewModelClass() {
        return ExamsPromotionViewModel.class;
    }

    @Override
    public void showExamsPromotion(ExamsPromotion examsPromotion, ArrayList<PublicExam> publicExams) {
        mItems.clear();
        // A null exam list leaves the page with an empty list instead of failing.
        for (int i = 0; publicExams != null && i < publicExams.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", publicExams.get(i).serverId);
            map.put("title", publicExams.get(i).title);
            map.put("author", publicExams.get(i).authorName);
            map.put("desc", publicExams.get(i).description);
            map.put("count", publicExams.get(i).questionsCount);
            mItems.add(map);
        }
        mAdapterExam.notifyDataSetChanged();

        // The description is re-read from the view model, not taken from the examsPromotion
        // argument.
        mPromotionDescTV.setText(getViewModel().getPromotionDescription());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
