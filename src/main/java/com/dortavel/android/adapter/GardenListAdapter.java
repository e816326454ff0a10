/*
 * Lists garden items, keeping a view holder in each row's tag. setList swaps in a new list and
 * refreshes. getView inflates a row and builds its holder only when no recycled view is given,
 * binds the item, then returns whatever BaseItemListAdapter.getView makes of the row.
 * UserCenterHistoryActivity reads mList directly for deletes and reads the holder's data field to
 * open garden details.
 */
package com.dortavel.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.location.LocManager;

import java.util.List;

public class GardenListAdapter extends BaseItemListAdapter
{
    public List<GardenItem> mList;
    private ImageFetcher mFetcher;

    public GardenListAdapter(ImageFetcher fetcher)
    {
        mFetcher = fetcher;
    }

    public void setList(List<GardenItem> list)
    {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the adapter can be attached to a list before setList is
        // called.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public GardenItem getItem(int position)
    {
        // This guards only against a null list; a position outside the list still throws from
        // List.get.
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_garden, null);
            // The holder is created once per inflated row and reused with it, so views are looked
            // up only at inflation.
            ItemHolder h = new ItemHolder(v, mFetcher);
            v.setTag(h);
        }
        GardenItem p = getItem(position);
        ItemHolder holder = (ItemHolder) v.getTag();
        if (p != null)
        {
            holder.bindData(p);
        }
        // The bound row goes through the base class's getView, and its result is what the list
        // shows.
        return super.getView(position, v, parent);
    }

    public static class ItemHolder 
    {
        public GardenItem data;
        ImageFetcher mFetcher;
        public ImageView houseImg;
        public TextView houseName;
        public TextView houseAddress;
        public TextView housePrice;
        public TextView houseOnsale;
        public TextView houseOnrent;
        public TextView houseDistance;
        public View phone;

        public ItemHolder(View v, ImageFetcher fetcher)
        {
            mFetcher = fetcher;
            houseImg = (ImageView) v.findViewById(R.id.house_img);
            houseName = (TextView) v.findViewById(R.id.house_name);
            houseAddress = (TextView) v.findViewById(R.id.house_address);
            housePrice = (TextView) v.findViewById(R.id.house_price);
            houseOnsale = (TextView) v.findViewById(R.id.house_onsale);
            houseOnrent = (TextView) v.findViewById(R.id.house_onrent);
            houseDistance = (TextView) v.findViewById(R.id.house_distance);
        }

        /**
         * Keeps the item so click handlers can read it back from the tag, then fills each field.
         * Price 12000 shows as "12000 元/m²". The counts use %d, so rent_count and sale_count must
         * be integer types, or String.format throws.
         */
        public void bindData(GardenItem data)
        {
            this.data = data;
            mFetcher.loadImage(data.thumbnail, houseImg);
            houseName.setText(data.garden_name);
            houseAddress.setText(data.address);
            housePrice.setText(data.price + " 元/m²");
            houseOnrent.setText(String.format("%d", data.rent_count));
            houseOnsale.setText(String.format("%d", data.sale_count));
            houseDistance.setText(LocManager.getManager(houseDistance.getContext()).calcDistance(data.baidulat, data.baidulng));
        }


    }
}
