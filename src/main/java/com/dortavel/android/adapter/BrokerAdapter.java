/*
 * Fills one broker row per UserDetails with the name, a company line and a photo loaded through
 * the given ImageFetcher when the photo URL is not empty. The row's tag holds the whole
 * UserDetails and the phone view's tag holds its phone number, so a click handler can read either.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.UserDetails;
import com.dortavel.android.image.ImageFetcher;

public class BrokerAdapter extends ArrayAdapter<UserDetails>
{
    private ImageFetcher mFetcher;

    public BrokerAdapter(Context context, ImageFetcher fetcher)
    {
        super(context, R.layout.item_broker, 0);
        mFetcher = fetcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // A row is inflated only when no recycled view is passed in; recycled rows have every
            // field overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_broker, null);
        }
        UserDetails data = getItem(position);
        
        TextView tv = (TextView) convertView.findViewById(R.id.name);
        tv.setText(data.name);

        tv = (TextView) convertView.findViewById(R.id.company_name);
        tv.setText(String.format("所属公司: %s", data.company_name));

        tv = (TextView) convertView.findViewById(R.id.garden_name);
        
        ImageView iv = (ImageView)convertView.findViewById(R.id.photo);
        // Clears the old photo first, so a broker with no photo URL does not show the previous
        // broker's image from a recycled row.
        iv.setImageDrawable(null);
        if (!TextUtils.isEmpty(data.photo))
        {
            mFetcher.loadImage(data.photo, iv);
        }
        convertView.setTag(data);
        
        // Only the phone number is kept on the phone view, so its click handler needs no position
        // lookup.
        convertView.findViewById(R.id.phone).setTag(data.phone);
        return convertView;
    }
}
