/*
 * Shows one company's details. The screen builds its views, makes the creator's name open that
 * user's home page, and adds a back button. It then hands itself to the view model with
 * setModelView. The view model later calls showView with an MTOUserCompany, which fills the text
 * fields and decides whether the IP region row appears.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.viewinterface.ICompanyInfoView;
import com.quasavo.mtestm.viewmodel.CompanyInfoViewModel;

public class CompanyInfoActivity extends BaseActivity<ICompanyInfoView, CompanyInfoViewModel> implements ICompanyInfoView {
    static final String TAG = "CompanyInfoActivity";

    @BindView(R.id.scrollview)
    ScrollView mScrollView;

    @BindView(R.id.tv_company_name)
    TextView mTVCompanyName;

    @BindView(R.id.tv_creator)
    TextView mTVCreator;

    @BindView(R.id.tv_content_category)
    TextView mTVContentCategory;

    @BindView(R.id.tv_contact_info)
    TextView mTVContactInfo;

    @BindView(R.id.layout_ip_region)
    View mLayoutIPRegion;

    @BindView(R.id.tv_ip_region)
    TextView mTVIPRegion;

    @BindView(R.id.tv_registered_address)
    TextView mTVRegisteredAddress;

    @BindView(R.id.tv_usc_code)
    TextView mTVUscCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_company_info);
        ButterKnife.bind(this);

        mScrollView = findViewById(R.id.scrollview);
        mTVCompanyName = findViewById(R.id.tv_company_name);
        mTVCreator = findViewById(R.id.tv_creator);
        mTVContentCategory = findViewById(R.id.tv_content_category);
        mTVContactInfo = findViewById(R.id.tv_contact_info);
        mLayoutIPRegion = findViewById(R.id.layout_ip_region);
        mTVIPRegion = findViewById(R.id.tv_ip_region);
        mTVRegisteredAddress = findViewById(R.id.tv_registered_address);
        mTVUscCode = findViewById(R.id.tv_usc_code);

        // The creator id is read from the view model when the user taps, not when the listener is
        // set, so it matches whichever company was loaded last.
        mTVCreator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent();
                newIntent.setClass(CompanyInfoActivity.this, UserHomeActivity.class);
                newIntent.putExtra("ARG_USER_ID", getViewModel().creatorId());
                startActivity(newIntent);
            }
        });

        // Starts the page at its top edge.
        mScrollView.smoothScrollTo(0, 0);

        // Navigation bar
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                0, getString(R.string.company_detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Done after every view and listener is set up, so a showView callback that comes back
        // from the view model finds the fields already bound.
        setModelView(this);
    }

    @Override
    public Class<CompanyInfoViewModel> getViewModelClass() {
        return CompanyInfoViewModel.class;
    }

    /**
     * Fills the views straight from the company object; the view model supplies that object.
     */
    @Override
    public void showView(MTOUserCompany company) {
        mTVCompanyName.setText(company.name());
        mTVCreator.setText(company.creatorName());
        mTVContentCategory.setText(company.gcType());
        mTVContactInfo.setText(company.externalContactInfo());
        mTVRegisteredAddress.setText(company.registeredAddress());
        mTVUscCode.setText(company.uscCode());

        // The row is hidden first on every call, so a reload without a region does not leave an
        // earlier region showing. The row becomes visible only in the CN build and only when
        // ipRegion is non-empty. For example, a null or "" region keeps it hidden.
        mLayoutIPRegion.setVisibility(View.GONE);
        if (Globals.isMTestMCN() && !TextUtils.isEmpty(company.ipRegion())) {
            mLayoutIPRegion.setVisibility(View.VISIBLE);
            mTVIPRegion.setText(company.ipRegion());
        }
    }
}
