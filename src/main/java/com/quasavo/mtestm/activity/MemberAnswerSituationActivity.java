/*
 * Shows one group member's homework in a paged ListView, taking the member name, the data and the
 * paging state from the view model. showHomework replaces the list and loadMoreCompleted adds a
 * page; both treat null as a failed load and use noMoreData to tell the load-more footer whether
 * more pages remain. Tapping a handed-in item asks the view model for that member's report, which
 * comes back through seeAnswerReport to open the report screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MemberAnswerSituationAdapter;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.viewinterface.IMemberAnswerSituationView;
import com.quasavo.mtestm.viewmodel.MemberAnswerSituationViewModel;

import java.util.ArrayList;

public class MemberAnswerSituationActivity extends BaseActivity<IMemberAnswerSituationView, MemberAnswerSituationViewModel> implements IMemberAnswerSituationView{
	MemberAnswerSituationAdapter mAdapter;

	ListView listView;

	@Override
	public Class<MemberAnswerSituationViewModel> getViewModelClass() {
		return MemberAnswerSituationViewModel.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);

		setContentView(R.layout.activity_member_answer_situation);

		// The bar title is the member's name; 0 is passed for the left image view id.
		createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getViewModel().getMemberName());

		setNavigationLeftBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new MemberAnswerSituationAdapter(this);

		listView = (ListView) findViewById(R.id.list_view_main);
		listView.setAdapter(mAdapter);
		loadMoreInit(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Taps on any row the list places after the adapter's items are ignored.
				if(position >= mAdapter.getCount()){
					return;
				}
				MTOGroupHomework hw = (MTOGroupHomework) mAdapter.getItem(position);
				// Only handed-in homework opens a report; tapping any other item does nothing.
				if(hw.isHandedIn()) {
					getViewModel().seeMemberReport(hw);
				}
			}
		});

		setModelView(this);
	}

	@Override
	public void showHomework(ArrayList<MTOGroupHomework> homeworks) {
		// Null means the load failed: the footer shows its failure state and the current items are
		// kept.
		if(homeworks == null){
			loadMoreShowFail();
			return;
		}
		mAdapter.setItems(homeworks);

		// Passing true keeps paging enabled so the next load can start; false means the last page
		// was reached.
		if(getViewModel().noMoreData()){
			loadMoreShowSuccess(false);
		}
		else{
			loadMoreShowSuccess(true);
		}
	}

	@Override
	public void onLoadMore() {
		getViewModel().loadMore();
	}

	@Override
	public void loadMoreCompleted(MTOGroupHomework[] homeworkArray) {
		if(homeworkArray == null){
			loadMoreShowFail();
			return;
		}

		mAdapter.addItems(homeworkArray);

		if(getViewModel().noMoreData()){
			loadMoreShowSuccess(false);
		}
		else{
			loadMoreShowSuccess(true);
		}
	}

	@Override
	public void seeAnswerReport(MTOGroupHomework homework, String userId, String examId, String userName) {
		Intent i = new Intent();
		i.setClass(this, CreatedHWAnswerReportActivity.class);
		// The report screen is given the homework handle, exam id and member id.
		i.putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle());
		i.putExtra("ARG_EXAM_ID", examId);
		i.putExtra("ARG_GROUP_MEMBER_ID", userId);
		startActivity(i);
	}
}
