/*
 * Binds PopMenuItem entries to rows of PopMenu's vertical RecyclerView, showing or hiding each
 * row's icon and giving each row a pressed-state background. A tap on a row closes the owning
 * PopMenu and then reports the row's position to the listener set through
 * setOnMenuItemClickListener. With no listener set, taps do nothing and the menu stays open.
 * PopMenu calls setData and setShowIcon when it builds its window, and each call rebinds every
 * row.
 */
package com.quasavo.mtestm.view.popmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.R;

import java.util.List;

public class PopMenuAdapter extends RecyclerView.Adapter<PopMenuAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Owning menu, closed by the click handler before the listener runs.
     */
    private PopMenu mTopRightMenu;
    private List<PopMenuItem> menuItemList;
    private boolean showIcon;
    private PopMenu.OnMenuItemClickListener onMenuItemClickListener;

    public PopMenuAdapter(Context context, PopMenu topRightMenu, List<PopMenuItem> menuItems, boolean showIcon){
        mContext = context;
        mTopRightMenu = topRightMenu;
        // Same list reference that PopMenu passes in.
        this.menuItemList = menuItems;
        this.showIcon = showIcon;
    }

    public void setData(List<PopMenuItem> menuItems){
        this.menuItemList = menuItems;
        // Rebinds all rows, because the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setShowIcon(boolean showIcon){
        this.showIcon = showIcon;
        notifyDataSetChanged();
    }

    @Override
    public PopMenuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of this layout must be a ViewGroup, because ViewHolder casts it to one.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PopMenuAdapter.ViewHolder holder, int position) {
        final PopMenuItem item = menuItemList.get(position);
        if(showIcon) {
            holder.icon.setVisibility(View.VISIBLE);
            int iconRes = item.getIcon();
            // A negative icon id becomes 0, which clears the image; for example getIcon()
            // returning -1 leaves the icon slot visible but empty.
            holder.icon.setImageResource(iconRes >= 0 ? iconRes : 0);
        } else {
            // GONE takes the icon out of the layout as well as hiding it.
            holder.icon.setVisibility(View.GONE);
        }
        holder.text.setText(item.getText());
        ColorDrawable drawable = new ColorDrawable(0x2C2C2C00);
        // The pressed state gets the color drawable and every other state gets null, so the row
        // has no background when it is not pressed.
        holder.container.setBackgroundDrawable(addStateDrawable(mContext, (Drawable)null, drawable));
        // Position captured when the row is bound and passed unchanged to the listener on click.
        final int pos = holder.getAdapterPosition();
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onMenuItemClickListener != null){
                    // Closed first, so the menu is gone and the alpha restore has started by the
                    // time the listener runs.
                    mTopRightMenu.dismiss();
                    onMenuItemClickListener.onMenuItemClick(pos);
                }
            }
        });
    }

    private StateListDrawable addStateDrawable(Context context, int idNormal, int idPress){
        StateListDrawable stateListDrawable = new StateListDrawable();
        // An id of -1 means no drawable for that state.
        Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
        Drawable press = idPress == -1 ? null : context.getResources().getDrawable(idPress);
        // Pressed is added first because StateListDrawable uses the first matching entry, and the
        // empty state set matches every state.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, press);
        stateListDrawable.addState(new int[]{}, normal);
        return stateListDrawable;
    }

    private StateListDrawable addStateDrawable(Context context, Drawable idNormal, Drawable idPress){
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, idPress);
        stateListDrawable.addState(new int[]{}, idNormal);
        return stateListDrawable;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return menuItemList == null ? 0 : menuItemList.size();
    }

    public void setOnMenuItemClickListener(PopMenu.OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        ViewGroup container;
        ImageView icon;
        TextView text;

        ViewHolder(View itemView){
            super(itemView);
            // The whole row view, which receives the background and the click listener.
            container = (ViewGroup)itemView;
            icon = itemView.findViewById(R.id.menu_item_icon);
            text = itemView.findViewById(R.id.menu_item_text);
        }
    }
}
