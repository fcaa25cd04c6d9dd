/*
 * Collects a complaint about one target, which can be an exam, an exam review, a group or a user.
 * The view model holds the target, the category list, the selected category and the comment. A
 * grid RecyclerView shows the categories as chips whose span widths come from their measured text
 * widths. The grid adapter reads and changes the selection through the getSelectedCategoryIndex
 * and onClickCategory callbacks, and each change re-evaluates whether Submit is enabled.
 * showComplain reveals the info panel that matches the complaint type. Submit copies the comment
 * into the view model before calling addComplain, and addComplainCompleted shows a confirmation
 * alert whose button closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.AddContactsAdapter;
import com.quasavo.mtestm.adapter.ComplainCategoryGridAdapter;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.IAddComplainView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;

public class AddComplainActivity extends BaseActivity<IAddComplainView, AddComplainViewModel> implements IAddComplainView, ComplainCategoryGridAdapter.ComplainCategoryGridAdapterCallBack {
    final String TAG = this.getClass().getSimpleName();

    private AddContactsAdapter mAdapter;

    @BindView(R.id.btn_submit)
    Button mBtnSubmit;
    @BindView(R.id.rv_categorylist)
    RecyclerView mRVCategoryList;
    @BindView(R.id.edit_text_comment)
    EditText mETComment;
    @BindView(R.id.layout_complain_exam_info)
    View mLayoutExamInfo;
    @BindView(R.id.tv_exam_title)
    TextView mTVExamTitle;
    @BindView(R.id.iv_user_thumbnail)
    CircleImageView mIVUserThumbnail;
    @BindView(R.id.tv_user_name)
    TextView mTVUserName;
    @BindView(R.id.layout_complain_user_info)
    View mLayoutUserInfo;
    @BindView(R.id.tv_user_desc)
    TextView mTVUserDesc;
    @BindView(R.id.layout_complain_group_info)
    View mLayoutGroupInfo;
    @BindView(R.id.tv_group_name)
    TextView mTVGroupName;
    @BindView(R.id.tv_group_desc)
    TextView mTVGroupDesc;
    @BindView(R.id.layout_complain_exam_review_info)
    View mLayoutExamReviewInfo;
    @BindView(R.id.tv_exam_review_username)
    TextView mTVExamReviewUserName;
    @BindView(R.id.tv_exam_review_modified)
    TextView mTVExamReviewModified;
    @BindView(R.id.tv_exam_review_body)
    TextView mTVExamReviewBody;

    ComplainCategoryGridAdapter mCategoryAdapter;
    /**
     * Column count of the category grid; each chip spans between 1 and this many columns.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;
    GridLayoutManager mGridLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_complain);
        ButterKnife.bind(this);

        mRVCategoryList = (RecyclerView) findViewById(R.id.rv_categorylist);
        mRVCategoryList.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRVCategoryList.setHasFixedSize(false);
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        // Span = min(4, round(itemWidth / gridWidth * 4)), clamped to at least 1. With a 1000px
        // grid, a 300px chip gives 1.2 → 1 span, a 400px chip gives 1.6 → 2 spans, and a 1200px
        // chip gives 4.8 → 5 → capped at 4. If the grid width is still 0, the float division
        // yields Infinity, which rounds to Integer.MAX_VALUE and is capped to 4.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int index) {
                int itemWidth = calculateItemWidth(index); // Calculates how much span this should take
                int spanCount = Math.min(DEFAULT_SPAN_COUNT, Math.round(((float)itemWidth / (float)mGridLayoutManager.getWidth()) * DEFAULT_SPAN_COUNT));
                if (spanCount < 1) {
                    spanCount = 1;
                }

                return spanCount;
            }
        });
        mRVCategoryList.setLayoutManager(mGridLayoutManager);

        mLayoutExamInfo = findViewById(R.id.layout_complain_exam_info);
        mTVExamTitle = (TextView) findViewById(R.id.tv_exam_title);
        mLayoutExamReviewInfo = findViewById(R.id.layout_complain_exam_review_info);
        mTVExamReviewUserName =  (TextView) findViewById(R.id.tv_exam_review_username);
        mTVExamReviewModified = (TextView) findViewById(R.id.tv_exam_review_modified);
        mTVExamReviewBody = (TextView) findViewById(R.id.tv_exam_review_body);

        mLayoutUserInfo = findViewById(R.id.layout_complain_user_info);
        mTVUserName = (TextView) findViewById(R.id.tv_user_name);
        mTVUserDesc = (TextView) findViewById(R.id.tv_user_desc);
        mIVUserThumbnail = (CircleImageView) findViewById(R.id.iv_user_thumbnail);

        mLayoutGroupInfo = findViewById(R.id.layout_complain_group_info);
        mTVGroupName = (TextView) findViewById(R.id.tv_group_name);
        mTVGroupDesc = (TextView) findViewById(R.id.tv_group_desc);
        mETComment = (EditText) findViewById(R.id.edit_text_comment);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.complain));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter shares the view model's category list, so calculateItemWidth's index lookup
        // lines up with the adapter positions.
        mCategoryAdapter = new ComplainCategoryGridAdapter(getViewModel().getComplainCategories(), this);
        mRVCategoryList.setAdapter(mCategoryAdapter);

        setModelView(this);

        // The comment must be copied into the view model before addComplain runs, because
        // addComplain reads it from there.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().setComment(mETComment.getText().toString());
                getViewModel().addComplain();
            }
        });
    }

    /**
     * Measures the category label at the R.dimen.font_size text size, adds two pairs of 5dp
     * padding (20dp in total), and rounds up. If dpToPx(5.0) returns 10, an 80px label gives 80 +
     * 20 + 20 = 120. The index must be a valid position in the category list.
     */
    private int calculateItemWidth(int index) {
        String category = getViewModel().getComplainCategories().get(index);
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimension(R.dimen.font_size));
        return (int) (Math.ceil(paint.measureText(category) + (Globals.dpToPx(5.0) * 2) + (Globals.dpToPx(5.0) * 2)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Class<AddComplainViewModel> getViewModelClass() {
        return AddComplainViewModel.class;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void showComplain() {
        // Only the panel for the current type is made visible, and an unmatched type leaves every
        // panel as the layout defines it.
        int complainType = getViewModel().getComplainType();

        // 1: exam, 3: exam review, 4: group, 2: user
        if (complainType == AddComplainViewModel.COMPLAIN_TYPE_EXAM) {
            mLayoutExamInfo.setVisibility(View.VISIBLE);
            MTOExam exam = getViewModel().getExam();
            // A null exam still shows the panel, just without a title.
            if (exam != null) {
                mTVExamTitle.setText(exam.titleAndVersion());
            }
        } else if (complainType == AddComplainViewModel.COMPLAIN_TYPE_EXAM_REVIEW) {
            mLayoutExamReviewInfo.setVisibility(View.VISIBLE);
            ExamReview examReview = getViewModel().getExamReview();
            if (examReview != null) {
                mTVExamReviewUserName.setText(examReview.userName());
                // The raw modified value is turned into display text by
                // MTODataConverter.localizedDateFrom.
                mTVExamReviewModified.setText(MTODataConverter.localizedDateFrom(examReview.modified()));
                mTVExamReviewBody.setText(examReview.review());
            }
        } else if (complainType == AddComplainViewModel.COMPLAIN_TYPE_GROUP) {
            mLayoutGroupInfo.setVisibility(View.VISIBLE);
            MTOGroup group = getViewModel().getGroup();
            if (group != null) {
                mTVGroupName.setText(group.name());
                mTVGroupDesc.setText(group.desc());
            }
        }  else if (complainType == AddComplainViewModel.COMPLAIN_TYPE_USER) {
            mLayoutUserInfo.setVisibility(View.VISIBLE);
            MTOUser user = getViewModel().getUser();
            mTVUserName.setText(user.name());
            mTVUserDesc.setText(user.desc());

            // The default avatar replaces the thumbnail both when loading fails and when loading
            // finishes without a bitmap.
            ImageLoader.getInstance().displayImage(user.thumbnailUrl(), mIVUserThumbnail, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    mIVUserThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    if (loadedImage == null) {
                        mIVUserThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                }
            });
        }

        // Recomputed after the target is shown, since submitButtonEnabled depends on view model
        // state.
        mBtnSubmit.setEnabled(getViewModel().submitButtonEnabled());

        ((LinearLayoutManager)mRVCategoryList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        mCategoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void addComplainCompleted() {
        // The confirmation text is fixed; closing the dialog with its button finishes the
        // activity.
        alertMessage("您的投诉已经提交，我们会尽快核实处理，谢谢！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    // ComplainCategoryGridAdapterCallBack
    @Override
    public void onClickCategory(int index) {
        // The selection is stored in the view model. The redraw then reads it back through
        // getSelectedCategoryIndex to highlight the chosen chip, and Submit's state is
        // re-evaluated for the new selection.
        getViewModel().setSelectedCategoryIndex(index);
        mCategoryAdapter.notifyDataSetChanged();

        mBtnSubmit.setEnabled(getViewModel().submitButtonEnabled());
    }

    @Override
    public int getSelectedCategoryIndex() {
        return getViewModel().getSelectedCategoryIndex();
    }
}
