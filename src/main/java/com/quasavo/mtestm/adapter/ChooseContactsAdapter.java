/*
 * Shows a list of contacts, each row with a checkbox, a thumbnail and a name, grouped under
 * first-letter headers and able to jump to a letter. setItems takes a list, and sortMC gives each
 * contact a one-letter group key and sorts the list, so every letter group sits in one run.
 * getView binds rows and shows a header only on the first row of each group, found through the
 * SectionIndexer methods. Names, thumbnail availability and selection state all come from the
 * callback, and checkbox clicks are reported back through it.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.Collections;

public class ChooseContactsAdapter extends BaseAdapter  implements SectionIndexer{
	
	/**
	 * The adapter keeps no selection state of its own; the list's selection lives behind
	 * isSelected and onSelect, and names behind getContactName.
	 */
	public interface ChooseContactsCallBack {
		abstract public boolean isSelected(String userId);
		abstract public void onSelect(String userId, boolean selected);
		abstract public String getContactName(String userId);
		abstract public boolean contactHasThumbnail(String userId);
	}
	
	ChooseContactsCallBack mCallBack;
	
	private ArrayList<MyContact> mUsers = new ArrayList<MyContact>();
	private LayoutInflater mInflater;

	private PinyinComparator pinyinComparator;
	PinyinParser pinyinParser;

	/**
	 * Scans from the top and returns the first index whose uppercased first letter equals the
	 * section char, or -1 when none does; e.g. with sorted letters A, A, B, section 'B' (66) gives
	 * 2.
	 */
	@Override
	public int getPositionForSection(int section) {
		// 返回首字母与该分类相同的第一个位置
		for (int i = 0; i < this.getCount(); i++) {
			if (mUsers.get(i).sortLetters.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the char code of the stored letter, so "#" gives 35; sortMC stores only
		// uppercase A-Z or "#", which matches the uppercase compare in getPositionForSection.
		return mUsers.get(position).sortLetters.charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	
	public ChooseContactsAdapter(Context c, ChooseContactsCallBack callback) {
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = callback;
	}

	/*access from outside*/
	public void setItems(ArrayList<MyContact> users) {
		// The caller's list is kept as is, not copied; sortMC rewrites each contact's sortLetters
		// and reorders this same list.
		this.mUsers = users;
		this.mUsers = sortMC(this.mUsers);
		notifyDataSetChanged();
	}
	
	/**
	 * Anything outside A-Z, such as digits or symbols or an empty name, is grouped under "#". An
	 * empty list is returned untouched.
	 */
	public ArrayList<MyContact> sortMC(ArrayList<MyContact> users) {
		// Each key is the first char of the spelling of the callback's name, uppercased; e.g. a
		// spelling "zhang" gives "Z" and "3d" gives "#". Once every key is set, the list is sorted
		// in place with PinyinComparator.
		if (users.size() != 0) {
			for (int i = 0; i < users.size(); i++) {
				String contactName = mCallBack.getContactName(users.get(i).userId);
				pinyinParser = PinyinParser.getInstance();
				String pinyin = pinyinParser.getSpelling(contactName);

				String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					users.get(i).sortLetters = sortString.toUpperCase();
				} else {
					users.get(i).sortLetters = "#";
				}
			}
			// 根据a-z进行排序源数据
			pinyinComparator = new PinyinComparator();
			Collections.sort(users, pinyinComparator);
		}
		return users;

	}
	
	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public MyContact getItem(int position) {
		// Positions past the end give null instead of throwing.
		if (position >= mUsers.size())
			return null;
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	public static class ViewHolder {
		public CheckBox checkBox;
		public View loadingView;
		public ImageView thumbnailView;
		public TextView nameView;
		public TextView tvLetter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.listitem_choose_contacts, parent, false);
			
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
			holder.loadingView = rowView.findViewById(R.id.loading_thumbnail);
			holder.thumbnailView = (ImageView) rowView.findViewById(R.id.thumbnail);
			holder.nameView = (TextView) rowView.findViewById(R.id.value_name);
			holder.tvLetter = (TextView) rowView.findViewById(R.id.catalog);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// A row shows the header only when it is the first of its letter group: with letters A, A,
		// B, row 1 finds its group starts at 0 and hides it, while row 2 finds 2 and shows "B".
		// Both branches set visibility because recycled rows keep the previous state.
		if (mUsers.get(position).sortLetters != null) {
			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);

			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(mUsers.get(position).sortLetters);
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
		}

		// Final copies let the anonymous listener reach this row's views.
		final View loadingView = holder.loadingView;
		final ImageView thumbnailIV = holder.thumbnailView;
		
		// Contacts without a thumbnail pass an empty url. The listener swaps the spinner for the
		// image and uses the default avatar on failure, on cancel or when the bitmap is null.
		String url = "";
		if(mCallBack.contactHasThumbnail(mUsers.get(position).userId)) {
			url = Globals.contactManager().getThumbnailURL(mUsers.get(position).userId);
		} 
		
		ImageLoader.getInstance().displayImage(url, holder.thumbnailView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loadingView.setVisibility(View.VISIBLE);
				thumbnailIV.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
				thumbnailIV.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if(loadedImage == null) {
					thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
				}
				thumbnailIV.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
				thumbnailIV.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
			}
			
		});
		
		// The checked state is reset from the callback on each bind, since a recycled row may
		// carry another contact's state. The listener is replaced each bind so position is this
		// row's, and isChecked is read after the click has toggled it.
		holder.checkBox.setChecked(mCallBack.isSelected(mUsers.get(position).userId));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallBack.onSelect(mUsers.get(position).userId, ((CheckBox) view).isChecked());
			}
		});
		
		holder.nameView.setText(mCallBack.getContactName(mUsers.get(position).userId));
		return rowView;
	}

}
