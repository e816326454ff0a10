/*
 * Fills one open-house row per OpenHouseItem with a bold date, title, price, enrollment count,
 * distance from the current location and an optional thumbnail. The row's tag and the enroll
 * button's tag both hold the item, so click handlers can read it from either view.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.OpenHouseItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.location.LocManager;

public class OpenHouseAdapter extends ArrayAdapter<OpenHouseItem>
{
    private ImageFetcher mFetcher;

    public OpenHouseAdapter(Context context, ImageFetcher fetcher)
    {
        super(context, R.layout.item_open_house, 0);
        mFetcher = fetcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_open_house, null);
        }
        else
        {
            // A recycled view with no date field is not an open-house row, so a fresh row is
            // inflated instead of reusing it.
            TextView tv = (TextView) convertView.findViewById(R.id.oh_date);
            if (tv == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_open_house, null);
            }
        }
        OpenHouseItem data = getItem(position);
        TextView tv = (TextView) convertView.findViewById(R.id.oh_date);
        // The date is wrapped in bold HTML and passed through Html.fromHtml, so any markup inside
        // open_date is parsed as well.
        tv.setText(Html.fromHtml(String.format("<b>%s</b>", data.open_date)));

        tv = (TextView) convertView.findViewById(R.id.oh_title);
        tv.setText(data.title);

        tv = (TextView) convertView.findViewById(R.id.oh_price);
        // Price and enrollment count are the raw values with a unit suffix appended, for example
        // price 85 shows as "85万".
        tv.setText(data.price + "万");

        tv = (TextView) convertView.findViewById(R.id.oh_enroll_num);
        tv.setText(data.enrollment_count + "人" );

        tv = (TextView) convertView.findViewById(R.id.oh_distance);
        tv.setText(LocManager.getManager(getContext()).calcDistance(data.baidulat, data.baidulng));
        
        ImageView iv = (ImageView)convertView.findViewById(R.id.oh_picture);
        iv.setImageDrawable(null);
        // A row without a thumbnail hides its image with GONE, which removes it from the layout so
        // the text takes its space.
        if (TextUtils.isEmpty(data.thumbnail))
        {
            iv.setVisibility(View.GONE);
        }
        else
        {
            iv.setVisibility(View.VISIBLE);
            mFetcher.loadImage(data.thumbnail, iv);
        }
        convertView.setTag(data);
        Button enrollBtn = (Button) convertView.findViewById(R.id.oh_btn_enroll);
        // The enroll button carries the item itself, so its handler needs no position lookup.
        enrollBtn.setTag(data);
        return convertView;
    }
}
