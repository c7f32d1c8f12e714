/*
 * Drives a RecyclerView list from items that each carry a title, subtitle, image resource and an
 * optional tap action. onCreateViewHolder inflates the configured layout and wraps it in a holder
 * that looks up the row's views. onBindViewHolder fills those views from the item at the position
 * and sets the accessory by style: a chevron, a checkmark on the selected row, or nothing. Taps go
 * through the shared click filter; in checkmark mode they move the selection, then run the item's
 * action and finally notify the listener.
 */
package com.velvono.xert.UI;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvono.xert.pro.R;

import java.util.ArrayList;

public class BasicRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * The title, subtitle and accessory lookups come back null when the inflated layout lacks
     * those ids, so their setters check first. setImage does not check, so every layout used here
     * must contain listItemImage.
     */
    public static class BasicViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView imageView;
        public ImageView accessoryImageView;

        public BasicViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.listItemTitle);
            subtitleView = itemView.findViewById(R.id.listItemSubtitle);
            imageView = itemView.findViewById(R.id.listItemImage);
            accessoryImageView = itemView.findViewById(R.id.listItemAccessoryImage);
            // Rows start with the accessory hidden, and binding decides whether to show it.
            if (accessoryImageView!=null)
                accessoryImageView.setVisibility(View.INVISIBLE);
        }

        public void setImage(int imageId) {
            imageView.setImageResource(imageId);
        }

        /**
         * Showing and hiding use INVISIBLE rather than GONE, so the accessory keeps its space and
         * row content does not shift between rows.
         */
        public void setAccessoryImage(int imageId) {
            if (accessoryImageView!=null) {
                accessoryImageView.setVisibility(View.VISIBLE);
                accessoryImageView.setImageResource(imageId);
            }
        }

        public void hideAccessoryImage() {
            if (accessoryImageView!=null)
                accessoryImageView.setVisibility(View.INVISIBLE);
        }

        public void setTitle(String title) {
            if (titleView!=null) titleView.setText(title);
        }

        public void setSubtitle(String subtitle) {
            if (subtitleView!=null) subtitleView.setText(subtitle);
        }
    }

    /**
     * A null title or subtitle is allowed and is shown as empty text when bound.
     */
    public static class RecyclerViewListItem {
        public String title;
        public String subtitle;
        public int imageResource;

        public Runnable tapped;

        public String title() {
            return title;
        }

        public String subtitle() {
            return subtitle;
        }

        public int imageId() {
            return imageResource;
        }
    }

    /**
     * didBindItemAtIndex runs after each row is filled, with the row view, so callers can adjust
     * it. didSelectItemAtIndex runs after a tap, once the item's own action has run.
     */
    public interface Listener {
        void didBindItemAtIndex(int i,View view);
        void didSelectItemAtIndex(int i);
    }

    public Listener listener;
    public ArrayList<RecyclerViewListItem> items = new ArrayList<>();
    /**
     * Index of the row that gets the checkmark when accessoryStyle is 2. It starts at 0, so the
     * first row is checked until another is chosen, and it is not checked against the item count.
     */
    public int selectedIndex;
    /**
     * 0 hides the accessory, 1 shows a chevron on every row, and 2 checks only the selected row.
     * Any other value leaves the accessory as the reused holder last had it.
     */
    public int accessoryStyle;
    public int layoutId;

    public BasicRecyclerViewAdapter(int accessoryStyle,int layoutId) {
        super();

        this.accessoryStyle = accessoryStyle;
        this.layoutId = layoutId;

        selectedIndex = 0;
    }

    /**
     * Keeps the passed list itself rather than a copy and redraws all rows, so later edits to that
     * list show up on the next bind.
     */
    public void setItems(ArrayList<RecyclerViewListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row, so the old row loses its checkmark and the new one gains it in the same
     * pass.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false);
        return new BasicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        BasicViewHolder basicViewHolder = (BasicViewHolder)holder;
        RecyclerViewListItem item = items.get(position);

        String title = item.title();
        // A null title or subtitle clears the view's text, so a reused row shows nothing
        // stale.
        if (title!=null)
            basicViewHolder.setTitle(title);
        else
            basicViewHolder.setTitle("");

        String subtitle = item.subtitle();
        if (subtitle!=null)
            basicViewHolder.setSubtitle(subtitle);
        else
            basicViewHolder.setSubtitle("");

        basicViewHolder.setImage(item.imageId());

        switch (accessoryStyle) {
            case 0:
                basicViewHolder.hideAccessoryImage();
                break;
            case 1:
                basicViewHolder.setAccessoryImage(R.drawable.ic_chevron_right);
                break;
            case 2: {
                if (position==selectedIndex)
                    basicViewHolder.setAccessoryImage(R.drawable.ic_checkmark);
                else
                    basicViewHolder.hideAccessoryImage();
                break;
            }
        }

        final RecyclerViewListItem _item = item;

        // Each bind replaces the row's click handler, and the position captured here is renewed
        // whenever notifyDataSetChanged rebinds the rows.
        UI.onClick(basicViewHolder.itemView,new Runnable() {
            @Override
            public void run() {
                // In checkmark mode the selection moves before the item action and the listener
                // run. For example, tapping row 3 while row 0 is checked sets selectedIndex to 3
                // and rebinds, so row 0 loses its mark.
                if (accessoryStyle==2)
                    setSelectedIndex(position);
                if (_item.tapped!=null)
                    _item.tapped.run();
                if (listener!=null)
                    listener.didSelectItemAtIndex(position);
            }
        });

        if (listener!=null)
            listener.didBindItemAtIndex(position,holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every row uses the same layout, so there is a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
