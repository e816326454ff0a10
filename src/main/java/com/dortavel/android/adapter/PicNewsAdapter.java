/*
 * Shows news entries as picture rows with a title and an optional image, using the fetcher and
 * items provided by THNewsAdapter. Rows whose picture URL is empty keep the image's space but hide
 * it.
 */
package com.dortavel.android.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.R;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.image.ImageFetcher;

public class PicNewsAdapter extends THNewsAdapter
{
    public PicNewsAdapter(ImageFetcher fetcher)
    {
        super(fetcher);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pic_news, null);
        }
        NewsEntry data = getItem(position);
        // A null entry leaves the recycled row's old title and image in place; only the tag
        // changes, to null.
        if (data!=null)

        {
            TextView title = (TextView) v.findViewById(R.id.news_title_view);
            ImageView iv =(ImageView) v.findViewById(R.id.news_image);
    
            title.setText(data.newssubject);
    
            // Clears the previous image before loading, so a recycled row does not show another
            // entry's picture while the new one loads.
            iv.setImageDrawable(null);
            if (TextUtils.isEmpty(data.picture))
            {
                // INVISIBLE, unlike GONE, keeps the image's space in the layout.
                iv.setVisibility(View.INVISIBLE);
            }
            else
            {
                iv.setVisibility(View.VISIBLE);
                mFetcher.loadImage(data.picture, iv);
            }
        }
        v.setTag(data);
        return v;
    }
    public class ItemHolder
    {
        public void bindData(NewsEntry data)
        {
        }
    }

}
