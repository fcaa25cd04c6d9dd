/*
 * Lays out one button per answer-choice header in a grid, drawing each as selected or unselected
 * from a parallel Boolean array. The headers come with the constructor and fix the item count; the
 * selection array arrives later through setSelecteds, which has to happen before the grid binds
 * its first cell and must hold at least as many entries as there are headers. A tapped button only
 * reports its position to the callback, and the adapter never changes the selection itself. The
 * caller updates the array and calls setSelecteds again to redraw.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

public class EditChoiceAnswerAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mChoiceHeaders;
	/**
	 * Boxed values are unboxed when read in getView, so every entry that gets bound must be
	 * non-null.
	 */
	private Boolean[] mSelecteds;
	private EditChoiceAnswerAdapterCallBack mCallBack;

	public EditChoiceAnswerAdapter(Context context, String[] choiceHeaders,
			EditChoiceAnswerAdapterCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
		mChoiceHeaders = choiceHeaders;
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
		return mChoiceHeaders.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelecteds(Boolean[] items) {
		mSelecteds = items;
		notifyDataSetChanged();
	}

	public class ViewHolder {
		public Button button;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			holder = new ViewHolder();

			view = LayoutInflater.from(mContext).inflate(
					R.layout.griditem_choice_answer, null);
			holder.button = (Button) view.findViewById(R.id.button);
			// Padding is cleared so the header text can use the whole button area.
			holder.button.setPadding(0, 0, 0, 0);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();
		holder.button
				.setBackgroundResource(android.R.color.transparent);
		// Selected choices get the correct-option image with white text; others get the unselected
		// image with light-blue text.
		if (mSelecteds[position]) {
			holder.button
					.setBackgroundResource(R.mipmap.btn_test_option_correct);
			holder.button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
		} else {
			holder.button
					.setBackgroundResource(R.mipmap.btn_test_option_unselect);
			holder.button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.light_blue, R.color.light_blue));
		}

		holder.button.setText(mChoiceHeaders[position]);
		// Rebound on each bind so a recycled button reports the position it now displays.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallBack.onClickChoice(position);
			}
		});
		return view;
	}

	public interface EditChoiceAnswerAdapterCallBack {
		public void onClickChoice(int position);
	}

}
