/*
 * Supplies list rows for Project items: setList stores the list and triggers a redraw, getCount
 * and getItem read it, and getView inflates or reuses a row whose ItemHolder binds one Project
 * into its views. When the adapter is built as featured, position 0 always gets a freshly inflated
 * list_project_item0 row, which is returned directly. Every other position uses the
 * list_project_item layout and is passed on to the base adapter's getView. The holder is stored as
 * the row's tag, so a recycled row already carries its holder and only needs bindData.
 */
package com.dortavel.android.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.location.LocManager;

import java.util.List;

public class ProjectListAdapter extends BaseItemListAdapter {
	
	private ImageFetcher mFetcher;
	/**
	 * When true, position 0 is drawn with the separate featured layout; only the two-argument
	 * constructor sets it.
	 */
	private boolean mIsFeatured = false;

	public List<Project> mList;

	public ProjectListAdapter(ImageFetcher fetcher) {
		mFetcher = fetcher;
	}
	
	public ProjectListAdapter(ImageFetcher fetcher,boolean isFeatured){
		mFetcher = fetcher;
		mIsFeatured = isFeatured;
	}

	/**
	 * The list is kept by reference, not copied, so later edits to it appear only after another
	 * notifyDataSetChanged.
	 */
	public void setList(List<Project> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Project getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The featured row is never recycled: a new view is inflated on every call for position 0.
		// Both the row and its house_img view carry the same holder, so code holding either view
		// can reach the bound Project through holder.data.
		if(mIsFeatured && position == 0){
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_project_item0, null);
			ItemHolder h = new ItemHolder(v, mFetcher);
			v.setTag(h);
			v.findViewById(R.id.house_img).setTag(h);
			h.bindData(getItem(0));
			return v;
		}else {
			// A recycled view taller than 200 pixels is discarded and a standard row is inflated
			// in its place, so only rows at or under that height are reused.
			if (v == null ||(v != null && v.getHeight() > 200) ) {
				v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_project_item, null);
				ItemHolder h = new ItemHolder(v, mFetcher);
				v.setTag(h);
			}
		
			Project p = getItem(position);
			ItemHolder holder = (ItemHolder) v.getTag();
			if (p != null) {
				holder.bindData(p);
			}
		}
		return super.getView(position, v, parent);
	}
	
	public static class ItemHolder{

		public Project data;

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

		/**
		 * Every view is rewritten on each call, so a recycled row switches fully to the new
		 * project. The phone view's tag receives sldh, so whatever reads that tag gets this
		 * project's value.
		 */
		public void bindData(Project data) {
			this.data = data;
			mFetcher.loadImage(data.xgt, houseImg);
			houseName.setText(data.tgmc);
			houseAddress.setText(data.xmdz);
			// Price is written only when positive; otherwise the view is left empty.
			// 25000 renders as a bold "25000" followed by a small "元/m²".
			if(data.price > 0){
				housePrice.setText(Html.fromHtml(
					String.format("<b>%d</b><small>元/m²</small>",
							data.price)));
			}else {
				housePrice.setText("");
			}
			
			houseTotal.setText(String.valueOf(data.housestotal));
			houseOnsale.setText(String.valueOf(data.housesonsale));
			
			// The distance text comes from the LocManager for this view's context, computed from
			// the project's baidulat/baidulng pair.
			houseDistance.setText(LocManager.getManager(houseDistance
					.getContext()).calcDistance(data.baidulat, data.baidulng));
			
			phone.setTag(data.sldh);
		}
	}

}
