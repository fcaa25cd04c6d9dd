/*
 * Binds a list of question categories to rows whose buttons depend on a mode: default mode offers
 * adding or entering subcategories, edit mode shows a move button, and delete mode shows a delete
 * button. Button taps report the row position through the callback. The list itself changes only
 * through setItems, addItems, removeItem, moveItemUp and moveItemDown, and each of these refreshes
 * the view. One shared flag decides whether every move button means up or down, and a long press
 * on any move button flips it. getView reads the mode and the flag at bind time, so both setMode
 * and a flip redraw every row.
 */
package com.quasavo.mtestm.adapter.udb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;

import java.util.ArrayList;

public class UDBEditCategoryAdapter extends BaseAdapter {

    UDBEditCategoryAdapterCallBack mCallBack;
    /**
     * Starts as an empty list so getCount works before setItems. After setItems it is the caller's
     * list itself, until a move replaces it with a new list.
     */
    private ArrayList<MTOUDBQuestionCategory> mItems = new ArrayList<MTOUDBQuestionCategory>();
    private LayoutInflater mInflater;
    /**
     * Shared by all rows: true makes every move button point up, false makes it point down. Starts
     * as true.
     */
    private boolean mShowButtonMoveUp;

    /**
     * Holds one of the three mode constants below. Any other value is drawn as default mode.
     */
    private int mMode;
    public static final int MTOUDBEditCategoryMode_Default = 0;
    public static final int MTOUDBEditCategoryMode_Edit = 1;
    public static final int MTOUDBEditCategoryMode_Delete = 2;

    /**
     * Kept in each row's tag so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {
        public TextView tvTitle;

        public Button btnMove;
        public Button btnAddSub;
        public Button btnEnterSub;
        public Button btnDelete;
    }

    public interface UDBEditCategoryAdapterCallBack {
        // moves the item at position "from" to position "to"
        void onMoveCategory(int from, int to);
        void onDeleteCategory(int position);
        void onAddSubCategory(int position);
    }

    public UDBEditCategoryAdapter(Context context, UDBEditCategoryAdapterCallBack callBack) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
        mShowButtonMoveUp = true;
        mMode = MTOUDBEditCategoryMode_Default;
    }

    public void setMode(int mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<MTOUDBQuestionCategory> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Appends in order and creates the list if it is null. A null argument is ignored with no
     * refresh.
     */
    public void addItems(ArrayList<MTOUDBQuestionCategory> items) {
        if (items == null) {
            return;
        }
        if (mItems == null) {
            mItems = new ArrayList<MTOUDBQuestionCategory>();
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
    public MTOUDBQuestionCategory getItem(int position) {
        // A position at or past the end gives null instead of throwing; a negative position still
        // throws from the list.
        if (position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Swaps the item with the one above it by building a new list, so the list given to setItems
     * is left unchanged. Example: [A, B, C] with position 2 becomes [A, C, B], and position 0
     * returns early.
     */
    public void moveItemUp(int position) {
        if (position == 0) {
            return;
        }

        ArrayList<MTOUDBQuestionCategory> tempList = new ArrayList<MTOUDBQuestionCategory>();
        for (int i = 0; i < mItems.size(); i++) {
            if (i == (position - 1)) {
                tempList.add(mItems.get(position));
            } else if (i == position) {
                tempList.add(mItems.get(position - 1));
            } else {
                tempList.add(mItems.get(i));
            }
        }
        mItems = tempList;
        notifyDataSetChanged();
    }

    /**
     * Mirror of moveItemUp that swaps with the item below. Example: [A, B, C] with position 0
     * becomes [B, A, C], while the last position or any larger one returns early.
     */
    public void moveItemDown(int position) {
        if (position >= mItems.size() - 1) {
            return;
        }

        ArrayList<MTOUDBQuestionCategory> tempList = new ArrayList<MTOUDBQuestionCategory>();
        for (int i = 0; i < mItems.size(); i++) {
            if (i == position) {
                tempList.add(mItems.get(position + 1));
            } else if (i == (position + 1)) {
                tempList.add(mItems.get(position));
            } else {
                tempList.add(mItems.get(i));
            }
        }
        mItems = tempList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row view is inflated only when there is none to reuse; otherwise the holder stored in
        // its tag is taken back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_udb_edit_category, parent, false);

            holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete);
            holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
            holder.btnMove = (Button)convertView.findViewById(R.id.btn_move);
            holder.btnAddSub = (Button)convertView.findViewById(R.id.btn_add_sub);
            holder.btnEnterSub = (Button)convertView.findViewById(R.id.btn_enter_sub);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // set value
        holder.tvTitle.setText(mItems.get(position).title());

        // Delete
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All listeners are set again on every bind, so a reused row reports the position
                // it now shows.
                mCallBack.onDeleteCategory(position);
            }
        });

        // Move
        if (mShowButtonMoveUp) {
            // In up mode the first row has no move button, and in down mode the last row has none.
            // The mode block below runs later and can override this visibility.
            holder.btnMove.setBackgroundResource(R.mipmap.btn_move_up);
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
        holder.btnMove.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Flips the direction for every row, and the refresh redraws all move buttons.
                // Returning true consumes the long press, so no click fires on release.
                mShowButtonMoveUp = !mShowButtonMoveUp;
                notifyDataSetChanged();

                return true;
            }
        });
        holder.btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports a one-step move in the current direction and skips the ends, e.g. row 3
                // in up mode asks for onMoveCategory(3, 2). Nothing in the list is changed here.
                if (mShowButtonMoveUp) {
                    if (position > 0) {
                        mCallBack.onMoveCategory(position, position - 1);
                    }
                } else {
                    if (position < (mItems.size() - 1)) {
                        mCallBack.onMoveCategory(position, position + 1);
                    }
                }
            }
        });

        // Add sub
        holder.btnAddSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.onAddSubCategory(position);
            }
        });

        // Handle modes
        if (mMode == MTOUDBEditCategoryMode_Edit) {
            // Edit mode shows the move button on every row, overriding the end-row choice above.
            // The click guard keeps the first or last row from reporting a move past the end.
            holder.btnAddSub.setVisibility(View.GONE);
            holder.btnEnterSub.setVisibility(View.GONE);
            holder.btnMove.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.GONE);
        } else if (mMode == MTOUDBEditCategoryMode_Delete) {
            holder.btnAddSub.setVisibility(View.GONE);
            holder.btnEnterSub.setVisibility(View.GONE);
            holder.btnMove.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        } else {
            // default mode
            if (mItems.get(position).hasSub()) {
                // A category with subcategories offers entering them, and one without offers
                // adding one. No branch shows both buttons at once.
                holder.btnAddSub.setVisibility(View.GONE);
                holder.btnEnterSub.setVisibility(View.VISIBLE);
            } else {
                holder.btnAddSub.setVisibility(View.VISIBLE);
                holder.btnEnterSub.setVisibility(View.GONE);
            }
            holder.btnMove.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int i){
        return 0;
    }

    @Override
    public int getViewTypeCount(){
        return 1;
    }
}
