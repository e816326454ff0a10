/*
 * Shows an ImageGroup two ways, as a grid of square thumbnails and as a full-size ViewPager with a
 * position toolbar, and switches between them. onCreate reads the group from the Intent, wires
 * both views, flips isGridView so the grid shows first, and selects photo 0. Tapping a thumbnail
 * switches to the pager at that index. The toolbar's prev and next buttons step mPhotoIndex
 * through setPhotoIndex, and each page change runs onPageSelected, which loads the full image and
 * refreshes the toolbar. Thumbnails and full images both load through the one ImageFetcher.
 */
package com.dortavel.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.ImageItem;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.widget.RatioImageView;

import java.util.List;

public class PhotoActivity extends BaseModalActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {
    GridView mGrid;
    ViewPager mImagePager;
    ImageFetcher mFetcher;
    ImageGroup mImageGroup;
    /**
     * Starts false so that the toggle in onCreate flips it to true and the grid is shown first.
     */
    boolean isGridView = false;

    View mImageToolbar;
    TextView mPositionText;
    View mBtnPrev;
    View mBtnNext;
    /**
     * Index of the photo on the pager. instantiateItem compares against it to load the first
     * visible page, so it must be set before the pager is moved.
     */
    int mPhotoIndex = 0;

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pageidx) {
        // Full-size images load when their page is selected; only the page shown first loads when created.
        final ImageItem imgItem = mImageGroup.items.get(pageidx);
        // Finds the page by the ImageItem tag that instantiateItem set. A page not made yet (a
        // thumbnail tapped before the pager's first layout) loads in instantiateItem instead.
        ImageView iv = (ImageView) mImagePager.findViewWithTag(imgItem);
        if (iv != null)
            mFetcher.loadImage(imgItem.imgmaster, iv);
        mPhotoIndex = pageidx;
        // Example: with a count of 5 on page 0, the text reads 1/5, Prev is hidden and Next is
        // shown; on page 4 it reads 5/5 and Next is hidden.
        mPositionText.setText((pageidx + 1) + "/" + mImageGroup.count);
        mBtnNext.setVisibility((pageidx + 1) < mImageGroup.items.size() ? View.VISIBLE : View.GONE);
        mBtnPrev.setVisibility(pageidx <= 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageGroup = (ImageGroup) getIntent().getSerializableExtra(ImageGroup.class.getSimpleName());
        // Without the group there is nothing to show, so the activity closes before any layout is
        // set.
        if (mImageGroup == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_project_photos);
        mFetcher = SharedImageFetcher.getNewFetcher(this.getBaseContext(), 2);

        mGrid = (GridView) this.findViewById(R.id.photo_gridview);
        mImagePager = (ViewPager) findViewById(R.id.photo_fullview);
        mImagePager.setOnPageChangeListener(this);
        mImagePager.setAdapter(new PAdapter());

        mImageToolbar = findViewById(R.id.photo_toolbar);
        mPositionText = (TextView) findViewById(R.id.photo_position);
        mBtnPrev = findViewById(R.id.photo_prev);
        mBtnNext = findViewById(R.id.photo_next);

        toggleGridImage();

        GridAdapter adapter = new GridAdapter(this, mImageGroup.items);
        mGrid.setAdapter(adapter);
        mGrid.setOnItemClickListener(this);

        setPhotoIndex(0);
    }

    void toggleGridImage() {
        isGridView = !isGridView;
        if (isGridView) {
            mGrid.setVisibility(View.VISIBLE);
            mImagePager.setVisibility(View.GONE);
            mImageToolbar.setVisibility(View.GONE);
        } else {
            mGrid.setVisibility(View.GONE);
            mImagePager.setVisibility(View.VISIBLE);
            mImageToolbar.setVisibility(View.VISIBLE);
        }
    }

    public void setPhotoIndex(int idx) {
        // mPhotoIndex is stored before setCurrentItem so that a page created by the move already
        // sees it. The toolbar is refreshed here too, because moving to the page already current
        // does not fire onPageSelected.
        mPhotoIndex = idx;
        mPositionText.setText((idx + 1) + "/" + mImageGroup.count);
        mBtnNext.setVisibility((idx + 1) < mImageGroup.items.size() ? View.VISIBLE : View.GONE);
        mBtnPrev.setVisibility(idx <= 0 ? View.GONE : View.VISIBLE);
        mImagePager.setCurrentItem(idx);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_prev:
                // The range holds through the buttons' visibility: Prev is hidden at index 0 and
                // Next on the last item.
                setPhotoIndex(mPhotoIndex - 1);
                break;
            case R.id.photo_next:
                setPhotoIndex(mPhotoIndex + 1);
                break;
            case R.id.photo_top_toggle:
                toggleGridImage();
                break;
        }
    }

    public void onBack(View v) {
        finish();
    }

    class PAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Uses the group's count, as the position text does.
            return mImageGroup.count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView img = new ImageView(container.getContext());
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(img);
            final ImageItem imgItem = mImageGroup.items.get(position);
            // The tag lets onPageSelected find this page with findViewWithTag.
            img.setTag(imgItem);
            // The page shown first gets no onPageSelected, or gets it before this page exists:
            // it loads its picture here.
            if (position == mPhotoIndex)
                mFetcher.loadImage(imgItem.imgmaster, img);
            return img;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
        // Switches back from the grid first, then moves the pager to the tapped thumbnail's
        // position.
        toggleGridImage();
        setPhotoIndex(pos);
    }

    class GridAdapter extends ArrayAdapter<ImageItem> {

        public GridAdapter(Context context, List<ImageItem> objects) {
            // A resource id of 0 is never inflated, since getView builds each cell itself.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RatioImageView riv;
            // A recycled cell is reused as it is and only gets a new thumbnail. New cells are
            // square (ratio 1) and center-cropped.
            if (convertView == null) {
                riv = new RatioImageView(parent.getContext());
                riv.setRatio(1);
                riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = riv;
            } else {
                riv = (RatioImageView) convertView;
            }
            final ImageItem imgItem = getItem(position);
            mFetcher.loadImage(imgItem.thumbnail, riv);
            return convertView;
        }
    }

}
