/*
 * Backs an editable list of bundle exams, where each row can be deleted, marked free, or moved one
 * place. Delete taps only report the position to the callback; moves report to it and also swap
 * the two items here. A single flag picks the move direction for all rows, and a long press on any
 * move button flips it and redraws. The moves build a new list instead of changing the one passed
 * to setItems.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOBundleExam;

import java.util.ArrayList;

public class BundleExamEditAdapter extends BaseAdapter {
	public interface BundleExamEditAdapterCallBack {
        void onRemoveExamFromBundle(int position);
        void onMoveBundleExam(int fromPosition, int toPosition);
    }
    BundleExamEditAdapterCallBack mCallBack;

	private ArrayList<MTOBundleExam> mItems = new ArrayList<MTOBundleExam>();
	private LayoutInflater mInflater;
	/**
	 * True means every row's move button moves up; false means down.
	 */
	private boolean mShowButtonMoveUp;
	public static class ViewHolder {
		public Button btnDelete;
		public TextView tvTitle;
		public TextView tvDetail;
		public CheckBox cbIsFree;
		public Button btnMove;
	}

    public BundleExamEditAdapter(Context context, BundleExamEditAdapterCallBack cb) {
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = cb;
        mShowButtonMoveUp = true;
    }

	public void setItems(ArrayList<MTOBundleExam> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	public void addItems(ArrayList<MTOBundleExam> items) {
		if (items == null) {
			return;
		}

		if (mItems == null) {
			mItems = new ArrayList<MTOBundleExam>();
		}

		for (int i = 0; i < items.size(); i++) {
			mItems.add(items.get(i));
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MTOBundleExam getItem(int position) {
		if (position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

    /**
     * The delete button only reports the position, so the row leaves this list only when this
     * method is called.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Builds a new list with the item and the one above swapped, such as position 2 in [A,B,C,D]
     * giving [A,C,B,D]. After this, mItems is no longer the list given to setItems, so that list
     * keeps the old order. Position 0 is ignored.
     */
    public void moveItemUp(int position) {
        if (position == 0) {
            return;
        }
        ArrayList<MTOBundleExam> newItems = new ArrayList<MTOBundleExam>();
        for (int i = 0; i < mItems.size(); i++) {
            if (i == position - 1) {
                newItems.add(mItems.get(position));
            } else if (i == position) {
                newItems.add(mItems.get(position - 1));
            } else {
                newItems.add(mItems.get(i));
            }
        }
        mItems = newItems;

        notifyDataSetChanged();
    }

    /**
     * Mirrors moveItemUp: position 1 in [A,B,C,D] gives [A,C,B,D], and the last position is
     * ignored.
     */
    public void moveItemDown(int position) {
        if (position >= mItems.size() - 1) {
            return;
        }
        ArrayList<MTOBundleExam> newItems = new ArrayList<MTOBundleExam>();
        for (int i = 0; i < mItems.size(); i++) {
            if (i == position) {
                newItems.add(mItems.get(position + 1));
            } else if (i == position + 1) {
                newItems.add(mItems.get(position));
            } else {
                newItems.add(mItems.get(i));
            }
        }
        mItems = newItems;

        notifyDataSetChanged();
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
		ViewHolder holder;
		View view;
		if (convertView == null) {  
			holder=new ViewHolder();
			view = mInflater.inflate(R.layout.listitem_bundle_exam_edit, parent, false);
			holder.btnDelete = (Button)view.findViewById(R.id.btn_delete);
			holder.tvTitle = (TextView)view.findViewById(R.id.tv_title);
            holder.tvDetail = (TextView)view.findViewById(R.id.tv_detail);
            holder.cbIsFree = (CheckBox)view.findViewById(R.id.cb_is_free);
            holder.btnMove = (Button)view.findViewById(R.id.btn_move);
			view.setTag(holder);
		} else {
			view = convertView;
			holder=(ViewHolder)view.getTag();
		}

        // The checkbox shows only in the CN build when there is no current company id. No branch
        // sets it visible again, so a recycled row keeps the hidden state.
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                holder.cbIsFree.setVisibility(View.GONE);
            }
        } else {
            holder.cbIsFree.setVisibility(View.GONE);
        }

        holder.tvTitle.setText(mItems.get(position).title());
        String detail = String.format(MTestMApplication.sContext.getString(R.string.n_questions), mItems.get(position).questionsCount());
        holder.tvDetail.setText(detail);
        holder.cbIsFree.setChecked(mItems.get(position).isFree());
        // The flag is written straight onto the item and the callback is not told.
        holder.cbIsFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItems.get(position).setIsFree(((CheckBox) view).isChecked());
            }
        });

        // The position is captured at bind time, and each bind sets a new listener, so a recycled
        // row reports its current position.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mCallBack.onRemoveExamFromBundle(position);
            }
        });

        if (mShowButtonMoveUp) {
            holder.btnMove.setBackgroundResource(R.mipmap.btn_move_up);
            // The first row gets no up button and the last row no down button, because neither has
            // a neighbour in that direction.
            if (position == 0) {
                holder.btnMove.setVisibility(View.GONE);
            } else {
                holder.btnMove.setVisibility(View.VISIBLE);
            }
        } else {
            holder.btnMove.setBackgroundResource(R.mipmap.btn_move_down);
            if (position == mItems.size() - 1) {
                holder.btnMove.setVisibility(View.GONE);
            } else {
                holder.btnMove.setVisibility(View.VISIBLE);
            }
        }

        // A long click toggles the move button between up and down
        holder.btnMove.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mShowButtonMoveUp = !mShowButtonMoveUp;
                notifyDataSetChanged();
                // Returning false leaves the long press unconsumed, so Android also performs a
                // click when the finger lifts.
                return false;
            }
        });

        holder.btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The callback hears the old and new positions before the local swap. For example,
                // row 3 in up mode reports (3, 2) and then swaps rows 3 and 2 here.
                if (mShowButtonMoveUp) {
                    if (position > 0) {
                        mCallBack.onMoveBundleExam(position, position - 1);
                        moveItemUp(position);
                    }
                } else {
                    if (position < mItems.size() - 1) {
                        mCallBack.onMoveBundleExam(position, position + 1);
                        moveItemDown(position);
                    }
                }
            }
        });

		return view;  
	}

}
