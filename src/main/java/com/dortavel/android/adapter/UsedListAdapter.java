/*
 * Supplies list rows for HouseItem entries, using the item_used layout with the price labelled in
 * 万. setList stores the list and redraws. getView inflates only when no view is recycled, keeps an
 * ItemHolder in the view's tag, and rebinds it for each position before passing the view to the
 * base adapter's getView.
 */
package com.dortavel.android.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.location.LocManager;

import java.util.List;

public class UsedListAdapter extends BaseItemListAdapter {

	public List<HouseItem> mList;
	private ImageFetcher mFetcher;

	public UsedListAdapter(ImageFetcher fetcher) {
		mFetcher = fetcher;
	}

	/**
	 * The list is held by reference; later changes need notifyDataSetChanged again to show.
	 */
	public void setList(List<HouseItem> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public HouseItem getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled view is reused as is, and its tag must be the ItemHolder made here for the
		// cast below to hold.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_used, null);
			ItemHolder h = new ItemHolder(v, mFetcher);
			v.setTag(h);
		}

		HouseItem p = getItem(position);

		ItemHolder holder = (ItemHolder) v.getTag();
		if (p != null) {
			holder.bindData(p);
		}
		return super.getView(position, v, parent);
	}

	public static class ItemHolder {

		public HouseItem data;

		public ImageView houseImg;
		public TextView houseName;
		public TextView houseAddress;
		public TextView housePrice;
		public TextView houseTotal;
		public TextView houseOnsale;
		public TextView houseDistance;
		public View phone;

		ImageFetcher mFetcher;

		public ItemHolder(View v, ImageFetcher fetcher) {
			mFetcher = fetcher;

			houseImg = (ImageView) v.findViewById(R.id.house_img);
			houseName = (TextView) v.findViewById(R.id.house_name);
			houseAddress = (TextView) v.findViewById(R.id.house_address);
			housePrice = (TextView) v.findViewById(R.id.house_price);
			houseTotal = (TextView) v.findViewById(R.id.house_total);
			houseOnsale = (TextView) v.findViewById(R.id.house_onsale);
			houseDistance = (TextView) v.findViewById(R.id.house_distance);
			phone = v.findViewById(R.id.phone);
		}

		public void bindData(HouseItem data) {
			this.data = data;
			mFetcher.loadImage(data.thumbnail, houseImg);
			houseName.setText(data.title);
			houseAddress.setText(data.garden_name);
			// The price is written as String.valueOf(price) plus " 万", so an int price of 120
			// gives "120 万".
			housePrice.setText(String.valueOf(data.price) + " 万");
			// unit_desc is preferred; house_type fills in when unit_desc is null or "".
			houseTotal
					.setText(TextUtils.isEmpty(data.unit_desc) ? data.house_type
							: data.unit_desc);
			// An area of 89 held as an int gives "89 m²".
			houseOnsale.setText(String.valueOf(data.area) + " m²");
			houseDistance.setText(LocManager.getManager(houseDistance
					.getContext()).calcDistance(data.baidulat, data.baidulng));
			// user_phone rides on the phone view's tag for whatever reads it from that view.
			phone.setTag(data.user_phone);
		}
	}

}
