/*
 * Shows sent exams in swipeable rows, each a HashMap of String keys to values that are read as
 * strings. The swipe base class calls generateView to inflate a row and fillValues to bind it.
 * fillValues looks its views up each time and wires three click targets to the callback: delete
 * (with position and "thread_id"), recipients ("thread_id") and the row body ("id"). mItems stays
 * null until items are set or added, and getCount reports 0 for null.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SentExamAdapter extends BaseSwipeAdapter {
	
	public interface SentExamCallBack {
		void onClickSentExamRecipients(String threadId);
        void onSentExamDelete(int position, String threadId);
		void onSentExamClick(String id);
	}
	
	SentExamCallBack mCallBack;

	/**
	 * The maps are read under "id", "thread_id", "created", "title", "author", "favorited",
	 * "downloaded" and "message", each cast to String; a value of another type makes those casts
	 * throw ClassCastException.
	 */
	ArrayList<HashMap<String, Object>> mItems;
    private Context mContext;
	private LayoutInflater mInflater;

	public SentExamAdapter(Context context, SentExamCallBack inputCallBack) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = inputCallBack;
		mContext = context;
	}

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

	public void setItems(ArrayList<HashMap<String, Object>> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends the given maps themselves, not copies; null input is ignored, and a missing list is
	 * created first.
	 */
	public void addItems(ArrayList<HashMap<String, Object>> items) {
		if (items == null) {
			return;
		}
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		for (int i = 0; i < items.size(); i++) {
			mItems.add(items.get(i));
		}
		notifyDataSetChanged();
	}
    
    public void removeItem(int index){
        // Later rows shift down one position; the refresh that follows rebinds them with their new
        // positions.
        mItems.remove(index);
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		// The item is the row's "id" string, the same value passed to onSentExamClick.
		return (String) mItems.get(position).get("id");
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

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View rowView;
		// Inflated with no parent; the base class keeps the returned view and later passes it to
		// fillValues for binding.
		rowView = LayoutInflater.from(mContext).inflate(R.layout.listitem_sent_exam, null);
        return rowView;
	}

    @Override
    public void fillValues(final int position, View convertView) {
        TextView createdTV = (TextView) convertView.findViewById(R.id.value_created);
		TextView titleTV = (TextView) convertView.findViewById(R.id.value_title);
		TextView authorTV = (TextView) convertView.findViewById(R.id.value_author);
        TextView favoriteCountTV = (TextView) convertView.findViewById(R.id.value_favorite_count);
        TextView downloadCountTV = (TextView) convertView.findViewById(R.id.value_download_count);
		TextView tvMessage = (TextView) convertView.findViewById(R.id.value_message);

		createdTV.setText((String) mItems.get(position).get("created"));
		titleTV.setText((String) mItems.get(position).get("title"));
		authorTV.setText((String) mItems.get(position).get("author"));
		favoriteCountTV.setText((String) mItems.get(position).get("favorited"));
		downloadCountTV.setText(String.valueOf((String) mItems.get(position).get("downloaded")));
		// A missing, null or empty message hides the view; any other value is shown.
		String message = (String) mItems.get(position).get("message");
		if (message != null && !message.equals("")) {
			tvMessage.setText(message);
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			tvMessage.setVisibility(View.GONE);
		}
		final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		// Delete reports to the host first, then closes the swipe so the revealed actions slide
		// back.
		convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onSentExamDelete(position, (String) mItems.get(position).get("thread_id"));
				swipeLayout.close();
			}
		});
		// Each listener captures the position of this bind and reads the map again when clicked.
		convertView.findViewById(R.id.recipients).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onClickSentExamRecipients((String) mItems.get(position).get("thread_id"));
			}
		});
		convertView.findViewById(R.id.layout_sent_exam).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onSentExamClick((String) mItems.get(position).get("id"));
			}
		});
    }

}
