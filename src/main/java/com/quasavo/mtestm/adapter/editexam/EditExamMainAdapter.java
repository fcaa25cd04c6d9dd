/*
 * Builds the outer list of the exam editor. It has one row per section, or a single untitled row
 * when the exam has no sections, and each row holds a grid of question cells. Every bind creates a
 * new EditExamMainQuestionAdapter for that row's section index with this adapter as its callback.
 * Question taps and add requests from any grid therefore pass through this class unchanged to the
 * EditExamMainCallBack. A tap on a section title reports the item index that getSectionPosition
 * returns for that section, not the section number itself.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.GridViewForScrollView;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;

public class EditExamMainAdapter extends BaseAdapter implements EditExamMainQuestionAdapter.EditExamMainQuestionsCallBack {
	private Context mContext;
	private MTOEditExam mExam;
	private EditExamMainCallBack mCallBack;

	public EditExamMainAdapter(Context context, MTOEditExam exam, EditExamMainCallBack callBack) {
		mContext = context;
		mExam = exam;
		mCallBack = callBack;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// With sections there is one row per section; without them the whole exam is a single row.
		if(mExam.hasSection())
			return mExam.sectionsCount();
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		TextView mTitle;
		GridViewForScrollView mGridView;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if(view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.listitem_edit_exam_questions, null);
			holder.mTitle = (TextView)view.findViewById(R.id.tv_section_title);
			holder.mGridView = (GridViewForScrollView)view.findViewById(R.id.gridView);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder)view.getTag();
		
		if(mExam.hasSection()) {
			holder.mTitle.setVisibility(View.VISIBLE);
			// The row position is a section index; getSectionPosition turns it into the index of
			// the section's own item in the exam, which carries the title.
			MTOEditExamItem item = mExam.getItem(mExam.getSectionPosition(position));
			
			// A null or empty title falls back to a generic section label.
			if(item.sectionTitle() == null || item.sectionTitle().length() == 0)
				holder.mTitle.setText(mContext.getString(R.string.edit_section_title));
			else
				holder.mTitle.setText(item.sectionTitle());
		}
		else
			holder.mTitle.setVisibility(View.GONE);
		
		// A fresh inner adapter on each bind makes the grid read the exam's current questions
		// whenever this row is redrawn.
		EditExamMainQuestionAdapter mainAdapter = new EditExamMainQuestionAdapter(mContext, mExam, position, this);
		
		holder.mGridView.setAdapter(mainAdapter);
		holder.mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The item index is resolved at click time, so changes to the exam between binding
                // and tapping are taken into account.
                int nQuestion = mExam.getSectionPosition(position);
                mCallBack.onClickSection(nQuestion);
			}
		});
		
		return view;
	}

	@Override
	public void onClickQuestion(int position) {
        mCallBack.onClickQuestion(position);
	}
	
	@Override
	public void onAddQuestion() {
		mCallBack.onAddQuestion();
	}

    @Override
    public void onAddQuestionInSection(int section) {
        mCallBack.onAddQuestionInSection(section);
    }


    public interface EditExamMainCallBack{
		public void onAddQuestion();
		public void onAddQuestionInSection(int section);
        public void onClickQuestion(int question);
        public void onClickSection(int question);

	}
}
