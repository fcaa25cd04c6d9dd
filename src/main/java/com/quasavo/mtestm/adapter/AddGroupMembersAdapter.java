/*
 * Feeds contacts to a list view for picking group members, grouped under letter headers. setItems
 * hands the list to sortMC, which asks the callback for each contact's name, converts it to pinyin
 * and stores its first letter (or "#") in sortLetters, then sorts with PinyinComparator. It then
 * notifies the view and fills the static selection map with false for each position. getView uses
 * getSectionForPosition and getPositionForSection to decide where headers show, loads thumbnails
 * through ImageLoader, and reports checkbox clicks to the callback, which holds the selection the
 * rows display.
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
import java.util.HashMap;

public class AddGroupMembersAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Supplied by the host; the adapter asks these methods for names, thumbnails and selection
     * each time it sorts or binds a row, rather than keeping that data itself.
     */
    public interface AddGroupMembersCallBack {
        String getContactName(String userId);
        boolean contactHasThumbnail(String userId);
        boolean isMember(String userId);
        boolean isSelected(String userId);
        void onSelect(String userId, boolean selected);
    }
    AddGroupMembersCallBack mCallBack;

	private ArrayList<MyContact> mUsers = new ArrayList<MyContact>();
	private LayoutInflater mInflater;
	/**
	 * Static, so all instances share one map keyed by row position, and each constructor call
	 * replaces it with a new empty map.
	 */
	private static HashMap<Integer, Boolean> isSelected;
	/**
	 * Static like the map above; each constructor resets it to false and setEditing changes it for
	 * every instance.
	 */
	private static boolean isEdit;
	public static class ViewHolder {
		public CheckBox checkBox;
		public View loadingView;
        public TextView nameView;
        public CircleImageView thumbnailView;
		public TextView tvLetter;
	}

    public AddGroupMembersAdapter(Context context, AddGroupMembersCallBack cb) {
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = cb;
        isSelected = new HashMap<Integer, Boolean>();
        isEdit = false;
    }

	/**
	 * sortMC sorts the given list in place and returns it, so the caller's list is reordered too;
	 * the selection map is filled only after the view is notified.
	 */
	public void setItems(ArrayList<MyContact> items) {
		mUsers = items;
		mUsers = sortMC(mUsers);
		notifyDataSetChanged();
		initDate();
	}
	
	private PinyinComparator pinyinComparator;
	PinyinParser pinyinParser;
	/**
	 * Worked example: a name spelled "zhang san" gets "Z"; a spelling starting with "3" fails the
	 * [A-Z] test and gets "#", as does an empty spelling. An empty list returns at once without
	 * touching the parser.
	 */
	public ArrayList<MyContact> sortMC(ArrayList<MyContact> members) {
		if (members.size() == 0) {
			return members;
		}

		for (int i = 0; i < members.size(); i++) {
			String fullname = mCallBack.getContactName(members.get(i).userId);
			pinyinParser = PinyinParser.getInstance();
			String pinyinName = pinyinParser.getSpelling(fullname);
			String sortString = pinyinName.length() > 0 ? pinyinName.substring(0, 1).toUpperCase() : "#";
			if (sortString.matches("[A-Z]")) {
				members.get(i).sortLetters = sortString.toUpperCase();
			} else {
				members.get(i).sortLetters = "#";
			}
		}

		pinyinComparator = new PinyinComparator();
		Collections.sort(members, pinyinComparator);
		return members;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mUsers.get(i).sortLetters.toUpperCase();
			char firstChar = sortStr.charAt(0);

			if (firstChar == section) {
				return i;
			}
		}
		
		return -1;
	}
	
	private void initDate() {  
        for (int i = 0; i < mUsers.size(); i++) {  
            getIsSelected().put(i, false);  
        }  
    }  
	
	@Override
	public int getSectionForPosition(int position) {
		// The section number is the char code of the first sort letter, so "#" gives 35 and "A"
		// gives 65; it relies on sortMC having set sortLetters for this row.
		return mUsers.get(position).sortLetters.charAt(0);
	}
	 
	/*
	 *the method to get every ischeck
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {  
		return isSelected;  
	}
	 
	/*
	 *the method to init every ischeck 
	 */
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {  
		AddGroupMembersAdapter.isSelected = isSelected;  
	}

	public static void  setEditing(boolean isEdit)
	{
		AddGroupMembersAdapter.isEdit = isEdit;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public MyContact getItem(int position) {
		// Positions at or past the end give null; negative positions still reach ArrayList.get and
		// throw.
		if (position >= mUsers.size()) {
			return null;
		}
		return mUsers.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {  
		// The ViewHolder kept in the view's tag lets recycled rows skip the findViewById lookups.
		ViewHolder holder;
		View view;
		if (convertView == null) {  
			holder=new ViewHolder();
			view = mInflater.inflate(R.layout.listitem_add_contact, parent, false);
			holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
			holder.loadingView = view.findViewById(R.id.loading_thumbnail);
			holder.thumbnailView = (CircleImageView)view.findViewById(R.id.thumbnail);
			holder.nameView = (TextView)view.findViewById(R.id.value_name);
			holder.tvLetter = (TextView)view.findViewById(R.id.catalog);// 用字母来显示分类的textview
			view.setTag(holder);
		} else {
			view = convertView;
			holder=(ViewHolder)view.getTag();
		}

		// Shows the header only on the first row of its letter. For letters "A","A","B": row 1 has
		// section 65, whose first row is 0, so its header is hidden; row 2 is the first "B" and
		// shows it. If sortLetters is null, the header keeps whatever visibility the recycled view
		// had.
		if (mUsers.get(position).sortLetters != null) {
			int section = getSectionForPosition(position);

			if (position == getPositionForSection(section)) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(mUsers.get(position).sortLetters);
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
		}

		// With no thumbnail the loader gets an empty URI.
		String thumbnailUrl = "";
		if (mCallBack.contactHasThumbnail(mUsers.get(position).userId)) {
			thumbnailUrl = Globals.contactManager().getThumbnailURL(mUsers.get(position).userId);
		}

		// Final locals so the anonymous listener below can capture them.
		final CircleImageView thumbnailIV = holder.thumbnailView;
		final View loadingView = holder.loadingView;

		// A loading view covers the avatar while it loads; failure, cancellation or a null bitmap
		// fall back to the default avatar.
		ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnailIV,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loadingView.setVisibility(View.VISIBLE);
						thumbnailIV.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage == null){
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

		// The next call then overrides this state with the callback's answer, so the row shows the
		// callback's selection.
		Boolean objs = getIsSelected().get(position);
		holder.checkBox.setChecked(objs != null && objs);

		holder.checkBox.setChecked(mCallBack.isSelected(mUsers.get(position).userId));

		// Each bind sets a fresh listener, so a recycled checkbox reports the row it now shows;
		// the adapter stores nothing and only passes the new checked state on.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCallBack.onSelect(mUsers.get(position).userId, ((CheckBox)arg0).isChecked());
			}
		});

		holder.nameView.setText(mCallBack.getContactName(mUsers.get(position).userId));
		return view;  
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
