/*
 * Builds and drives a featured-project banner: one inflated view with a paging gallery of images,
 * a level-list page indicator and text fields for one Project. setContent fills the fields, resets
 * the indicator, clears the images and starts an asynchronous image load whose callback refreshes
 * the gallery. onItemSelected moves the indicator to the selected page. The view stays hidden
 * until a non-null project is set, and clicking it opens ProjectActivity for whichever project is
 * current.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.ProjectActivity;
import com.dortavel.android.R;
import com.dortavel.android.domain.ImageItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.widget.PagingGallery;

import java.util.List;

public class FeaturedProject implements AdapterView.OnItemSelectedListener
{
    private Project mProject;
    private List<ImageItem> mImages;
    private ImageFetcher mFetcher;
    private LevelListDrawable indicator;
    private View content;
    private PagingGallery pager;
    private MyPagerAdapter adapter;
     
    private TextView houseName;
    private TextView houseAddress;
    private TextView housePrice;
    private TextView houseTotal;
    private TextView houseOnsale;
    private TextView houseDistance;
    
    
    private View phone;
    public FeaturedProject(Context context, ImageFetcher fetcher)
    {
        mFetcher = fetcher;
        content = LayoutInflater.from(context).inflate(R.layout.featured_houses, null);
        // Hidden until setContent receives a project; setContent(null) does not hide it again.
        content.setVisibility(View.GONE);
        pager = (PagingGallery)findViewById(R.id.featured_pager);
        
        ImageView iv = (ImageView)findViewById(R.id.page_indicator);
        // The indicator's image must be a LevelListDrawable, or this cast throws. Its level tracks
        // the selected page.
        indicator = (LevelListDrawable)iv.getDrawable();
        
        houseName = (TextView)findViewById(R.id.house_name);
        houseAddress = (TextView)findViewById(R.id.house_address);
        housePrice = (TextView)findViewById(R.id.house_price);
        houseTotal = (TextView)findViewById(R.id.house_total);
        houseOnsale = (TextView)findViewById(R.id.house_onsale);
        houseDistance = (TextView)findViewById(R.id.house_distance);
        phone = findViewById(R.id.phone);
        adapter = new MyPagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnItemSelectedListener(this);
        
        content.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mProject is read when the click happens, so the banner opens whichever project
                // was set last, and does nothing before one is set.
                if (mProject != null)
                {
                    Intent i = new Intent(content.getContext(), ProjectActivity.class);
                    i.putExtra(Project.class.getSimpleName(), mProject);
                    content.getContext().startActivity(i);
                }
            }
        });
    }
   
    public View getContentView()
    {
        return content;
    }
    
    /**
     * Resets the indicator to level 0 and drops the old images, so the gallery shows no pages
     * until the new images arrive. Passing null clears the project and empties the gallery but
     * leaves the text fields as they were.
     */
    public void setContent(Project data)
    {
        mProject = data;
        indicator.setLevel(0);
        mImages = null;
        if (data != null)
        {
            content.setVisibility(View.VISIBLE);
            
            houseName.setText(data.tgmc);
            houseAddress.setText(data.xmdz);
            // A price of zero or below is shown as empty text, not as 0.
            if (data.price > 0)
            {
                housePrice.setText(String.valueOf(data.price));
            }
            else
            {
                housePrice.setText("");
            }
            houseTotal.setText(String.valueOf(data.housestotal));
            houseOnsale.setText(String.valueOf(data.housesonsale));
            houseDistance.setText(LocManager.getManager(houseDistance.getContext())
                    .calcDistance(data.baidulat, data.baidulng));
            // The phone view's tag carries the project's sldh value for its click handler.
            phone.setTag(data.sldh);
            getImages();
        }

        // Runs for null data too, so the gallery empties at once.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Images load asynchronously. The callback reads mProject when it fires, not the project the
     * request was made for, then refreshes the pager; after setContent(null) it leaves no pages.
     */
    private void getImages()
    {
        mProject.getImageGroups(content.getContext() , new Project.ImageLoadListener()
        {
            @Override
            public void onImageLoad()
            {
                if (mProject != null)
                {
                    mImages = mProject.getFeaturedImages();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Looks up views inside the inflated banner content, not in an activity.
     */
    public View findViewById(int id)
    {
        return content.findViewById(id);
    }
    
    
    private class MyPagerAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Reports six pages whenever images have loaded, whatever their number, and none
            // before. Pages past the end of mImages get no image loaded.
            return mImages != null ? 6 : 0;
        }

        @Override
        public ImageItem getItem(int position)
        {
            // Returns null when nothing has loaded or the position is past the loaded images, for
            // example position 4 when only three have loaded.
            return mImages != null && position < mImages.size() ? mImages.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // New pages fill the gallery cell and crop the image to cover it.
                ImageView iv = new ImageView(parent.getContext());
                iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = iv;
            }
            if (mImages != null && position < mImages.size())
            {
                // Only the imgmaster URL of each image is loaded.
                mFetcher.loadImage(mImages.get(position).imgmaster, (ImageView)convertView);
            }
            return convertView;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The page position becomes the drawable level, so selecting page 2 sets level 2 and shows
        // the level-list entry that covers 2.
        indicator.setLevel(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
