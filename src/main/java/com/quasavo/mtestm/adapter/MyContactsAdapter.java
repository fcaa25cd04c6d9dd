/*
 * Backs a contact list grouped by first letter. setItems tags each contact's sortLetters from the
 * spelling PinyinParser gives for the name the callback returns, sorts the list and refreshes.
 * getView shows a letter header only on the first row carrying that letter, found through the
 * SectionIndexer methods, which use a letter's char code as its section number. Names, thumbnail
 * flags and checkbox state come from MyContactsCallBack on every bind, and checkbox clicks go back
 * through onSelect.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.util.PinyinComparator;
import com.quasavo.mtestm.util.PinyinParser;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

public class MyContactsAdapter extends BaseAdapter implements SectionIndexer {
	private LayoutInflater mInflater;
	/**
	 * Holds the very list given to setItems, not a copy, so sortMC reorders the caller's list as
	 * well.
	 */
	private ArrayList<MyContact> mUsers = new ArrayList<MyContact>();
	MyContactsCallBack mCallBack;
	/**
	 * Static, so setEditing() and the reset in each constructor apply to every instance of this
	 * adapter.
	 */
	private static boolean isEdit;
	PinyinParser pinyinParser;
	private PinyinComparator pinyinComparator;

	public interface MyContactsCallBack {
		public void onSelect(String userId, boolean isChecked);

		public boolean isSelected(String userId);

		public boolean contactHasThumbnail(String id);

		public String getContactName(String userId);
	}

	public static class ViewHolder {
		public CheckBox checkBox;
		public View loadingView;
		public CircleImageView thumbnailView;
		public TextView nameView;
		public TextView tvLetter;
	}

	/**
	 * Scans the rows in order and returns the first index whose uppercased sortLetters starts with
	 * the char whose code is section, or -1 when no row has it; for rows A, A, B, a call with 66
	 * ('B') gives 2.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mUsers.get(i).sortLetters;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first char of sortLetters as its code, e.g. 'A' gives 65; sortLetters must
	 * already be set by sortMC, and it is uppercase or "#", which matches what
	 * getPositionForSection compares.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return mUsers.get(position).sortLetters.charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public MyContactsAdapter(Context context, MyContactsCallBack callBack) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = callBack;
		isEdit = false;
	}

	public void setItems(ArrayList<MyContact> items) {
		mUsers = items;
		// Sorting runs before the refresh, so the first draw already has its letters and order in
		// place.
		mUsers = sortMC(mUsers);
		notifyDataSetChanged();
	}

	/**
	 * 为联系人设置首字母并按拼音排序
	 * 
	 * @param list
	 * @return
	 */
	public ArrayList<MyContact> sortMC(ArrayList<MyContact> list) {
		if(list.size()==0){
			return list;
		}
		for (int i = 0; i < list.size(); i++) {
			// The callback must give a name for every userId. An empty spelling is grouped under "#".
			String name = mCallBack.getContactName(list.get(i).userId);
			// 汉字转换成拼音
			pinyinParser = PinyinParser.getInstance();
			String pinyin = pinyinParser.getSpelling(name);
			// Takes the first spelled letter and uppercases it: a spelling "zhang" gives "Z",
			// while "3x" gives "3", which fails the A-Z test below and becomes "#".
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				list.get(i).sortLetters = sortString.toUpperCase();
			} else {
				list.get(i).sortLetters = "#";
			}
		}
		// 根据a-z进行排序
		pinyinComparator = new PinyinComparator();
		// Sorts in place, so the list returned is the same object that was passed in.
		Collections.sort(list, pinyinComparator);
		return list;
	}

	public static void setEditing(boolean b) {
		isEdit = b;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public MyContact getItem(int position) {
		if (position >= mUsers.size())
			return null;
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.listitem_my_contacts, parent,
					false);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.loadingView = (View) convertView
					.findViewById(R.id.loading_thumbnail);
			holder.thumbnailView = (CircleImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.value_name);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// For rows A, A, B, rows 0 and 2 show the headers "A" and "B", and row 1 hides its header
		// because the first "A" sits at index 0.
		if (mUsers.get(position).sortLetters != null) {
			// 根据position获取首字母的Char ASCII值
			int section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(mUsers.get(position).sortLetters);
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
		}


		// Stays empty when the callback reports no thumbnail; the listener below then decides what
		// the avatar shows.
		String thumbnailUrl = "";
		if (mCallBack.contactHasThumbnail(mUsers.get(position).userId)) {
			thumbnailUrl = Globals.contactManager().getThumbnailURL(
					mUsers.get(position).userId);
		}
		final View loadingView = holder.loadingView;
		final CircleImageView thumbnailIV = holder.thumbnailView;
		// The loading view covers the avatar while the image loads. Failure, cancel or a null
		// bitmap all fall back to the default avatar, and every end state hides the loading view
		// again.
		ImageLoader.getInstance().displayImage(thumbnailUrl, holder.thumbnailView,
				new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						loadingView.setVisibility(View.VISIBLE);
						thumbnailIV.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
						if(bitmap == null)
							thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);

						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
				});

		if (isEdit) {
			holder.checkBox.setVisibility(View.VISIBLE);

		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// The checked state is reset from the callback on every bind because convertView may still
		// carry the previous row's state.
		holder.checkBox.setChecked(mCallBack
				.isSelected(mUsers.get(position).userId));
		// The listener is replaced on each bind, so it reports the userId for the position this
		// view now shows, together with the checkbox's state after the click.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallBack.onSelect(mUsers.get(position).userId,
						((CheckBox) v).isChecked());
			}
		});

		holder.nameView
				.setText(mCallBack.getContactName(mUsers.get(position).userId));
		return convertView;
	}

}
