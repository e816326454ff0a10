/*
 * Shows one project's details as a single scrolling ListView. A MergeAdapter stacks fixed header
 * views and four TagArrayAdapter sections: top info, an optional map row, news, house types,
 * detail fields, description, surrounding facilities and a bottom row. onCreate reads the Project
 * from the intent and builds the list, then starts three web requests whose callbacks refill
 * sections and hide the headers of empty ones. The map row is filled lazily: onResume and every
 * onScroll call initMap and getMapScreenShot, and once the map prints, onMapPrint swaps the live
 * fragment for FakeMapFragment showing the bitmap. Clicks on buttons, rows and that image open the
 * dialer, the share chooser, or photo, news, list or map screens.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.adapter.MergeAdapter;
import com.dortavel.android.adapter.TagArrayAdapter;
import com.dortavel.android.domain.AroundSupportGroup;
import com.dortavel.android.domain.HouseStyle;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.domain.ImageItem;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.domain.Project;
import com.dortavel.android.domain.ThemeSetting;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.map.MapManager;
import com.dortavel.android.ws.WSHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

/**
 * The activity is itself the listener for gallery selection, row clicks, list scrolling, map print
 * callbacks and view clicks; FakeMapFragment also registers it as the click listener of its image.
 */
public class ProjectActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AMap.onMapPrintScreenListener,
        View.OnClickListener {
    /**
     * Id set on the screenshot ImageView in FakeMapFragment, so that onClick can recognise that
     * view's clicks through its kIdFakeMapView case.
     */
    public static final int kIdFakeMapView = 13638;

    /**
     * The project this screen shows; each instance keeps its own.
     */
    public Project mProject;
    /**
     * The order of the addView and addAdapter calls in onCreate fixes the order of rows in the
     * list.
     */
    MergeAdapter mAdapter;

    /**
     * Each section adapter sits right after its header view, and the header is hidden whenever a
     * refill leaves the adapter empty. onItemClick chooses its action from the tag of the clicked
     * row view.
     */
    TagArrayAdapter<NewsEntry> mNewsAdapter;
    TagArrayAdapter<HouseStyle> mTypeAdapter;
    TagArrayAdapter<CharSequence> mDetailAdapter;
    TagArrayAdapter<AroundSupportGroup> mAroundAdapter;
    View mDescription;
    View mNewsHead;
    View mTypeHead;
    View mDetailHead;
    View mAroundHead;
    /**
     * Inflated with a null parent, so its children are looked up on topInfo itself rather than
     * through the activity's findViewById.
     */
    View topInfo;
    View mapView;
    ListView mListView;
    /**
     * Created in onCreate and used both for the featured image and for the gallery items in
     * MyPagerAdapter.
     */
    private ImageFetcher mFetcher;
    /**
     * Stays null until the getImageGroups callback runs; until then MyPagerAdapter reports no
     * items.
     */
    private List<ImageItem> mImages;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must put the Project under the key "Project", the class's simple name. If it is
        // missing, the activity finishes at once and none of the fields below are set.
        mProject = (Project) getIntent().getSerializableExtra(Project.class.getSimpleName());
        if (mProject == null) {
            finish();
        } else {
            mFetcher = SharedImageFetcher.getNewFetcher(getApplicationContext(), 2);
            setContentView(R.layout.activity_project_details);

            mListView = (ListView) findViewById(R.id.project_list);
            mListView.setOnScrollListener(this);
            mAdapter = new MergeAdapter();

            topInfo = getLayoutInflater().inflate(R.layout.project_top_info, null);
            ImageView iv = (ImageView) topInfo.findViewById(R.id.featured_imageview);
            mFetcher.loadImage(mProject.xgt, iv);
            mAdapter.addView(topInfo);

            // When MapManager returns no view, the list gets no map row.
            mapView = MapManager.getMapfragmentView(this, R.layout.map_fragment);
            if (mapView != null)
                mAdapter.addView(mapView);

            mAdapter.addView(mNewsHead = getLayoutInflater().inflate(R.layout.project_news_header, null));
            mNewsAdapter = new TagArrayAdapter<NewsEntry>(this, R.layout.project_news_item, R.id.item_text);
            mAdapter.addAdapter(mNewsAdapter);

            mAdapter.addView(mTypeHead = getLayoutInflater().inflate(R.layout.project_type_header, null));
            mTypeAdapter = new TagArrayAdapter<HouseStyle>(this, R.layout.project_type_item, R.id.item_text);
            mAdapter.addAdapter(mTypeAdapter);

            mAdapter.addView(mDetailHead = getLayoutInflater().inflate(R.layout.project_detail_header, null));
            mDetailAdapter = new TagArrayAdapter<CharSequence>(this, R.layout.project_detail_item, R.id.item_text);
            mAdapter.addAdapter(mDetailAdapter);

            mAdapter.addView(mDescription = getLayoutInflater().inflate(R.layout.project_description, null));

            mAdapter.addView(mAroundHead = getLayoutInflater().inflate(R.layout.project_around_header, null));
            mAroundAdapter = new TagArrayAdapter<AroundSupportGroup>(this, R.layout.project_around_item, R.id.item_text);
            mAdapter.addAdapter(mAroundAdapter);
            mAdapter.addView(getLayoutInflater().inflate(R.layout.project_bottom, null));

            // The first bind uses only the data passed in the intent; updateAllData binds the top
            // info again once the server reply arrives.
            bindTopInfo();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);

            // The three requests run independently and each callback touches only its own data, so
            // the order in which they complete does not matter.
            getImages();
            getProjectData();
            getProjectAroundSupport();
        }
    }

   
    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, the map gets another chance to initialise and the
        // favourite button is synced with the stored state.
        initMap();
        checkFavorites();
    }
    /**
     * Set once, on the first initMap call that finds a fragment. A non-null value also allows
     * getMapScreenShot to request a print.
     */
    AMap amap;

    /**
     * The early returns keep repeated calls cheap: there is no position, the screenshot already
     * replaced the map, the row is not shown yet, or there is no fragment. The marker and camera
     * are set up only while amap is null, so the many later calls from onScroll never add
     * duplicate markers.
     */
    public void initMap() {
        // 画个地图
        LatLng pos = LocManager.toLatLng(mProject.baidulat, mProject.baidulng);
        if (pos == null)
            return;
        // A screenshot means the live fragment was already replaced by FakeMapFragment, so the map
        // must not be initialised again.
        if (mapScreenShot != null)
            return;
        // The container map1 is a list row: until the list shows it, onScroll calls again.
        if (findViewById(R.id.map1) == null)
            return;

        SupportMapFragment mapFragment = MapManager.initMapfragment(this, R.id.map1);
        if (mapFragment == null)
            return;
        if (amap == null) {
            amap = mapFragment.getMap();
            // With gestures and zoom controls off, the map acts as a fixed preview centred on the
            // marker at zoom level 15.
            amap.getUiSettings().setAllGesturesEnabled(false);
            amap.getUiSettings().setZoomControlsEnabled(false);
            amap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_red_mark)));
            amap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
        }
    }

    private void getProjectAroundSupport() {
        mProject.getAroundSupport(this, new WSHelper.SimpleListener() {
            @Override
            public void onResult(boolean dataUpdate) {
                // A false flag leaves the section as it is. A true flag rebuilds the groups from
                // the project and hides the header when none remain.
                if (dataUpdate) {
                    mAroundAdapter.clear();
                    mAroundAdapter.addAll(mProject.buildAroundGroups());
                    mAroundHead.setVisibility(mAroundAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    private void getImages() {
        mProject.getImageGroups(this, new Project.ImageLoadListener() {
            @Override
            public void onImageLoad() {
                // This only stores the list; no view is refreshed here.
                mImages = mProject.getFeaturedImages();
            }
        });
    }

    private void getProjectData() {
        // The detail request carries the project id. With CacheFirst, WSHelper is asked to answer
        // from its cache first.
        SoapObject so = Config.projectDetail();
        so.addProperty("projectid", mProject.id);
        WSHelper.getData(this, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
            @Override
            public void onResult(JSONTokener jobj) {
                try {
                    // The reply must be a JSON object, otherwise the cast throws and the catch
                    // only prints it, leaving the screen with the intent's data. The project is
                    // updated before addToHistory and updateAllData, so both see the server
                    // fields.
                    Object obj = jobj.nextValue();
                    Logger.d(obj.toString());
                    JSONObject root = (JSONObject) obj;
                    mProject.updateProject(root);
                    mProject.addToHistory();
                    updateAllData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Refreshes the top info, status, description, news, types and detail rows. The around section
     * is left alone because its own request fills it. The merge adapter is notified last, after
     * every section has changed size.
     */
    protected void updateAllData() {
        bindTopInfo();
        bindDetailData();

        mNewsAdapter.clear();
        mNewsAdapter.addAll(mProject.news);
        mNewsHead.setVisibility(mNewsAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

        mTypeAdapter.clear();
        mTypeAdapter.addAll(mProject.zlhx);
        mTypeHead.setVisibility(mTypeAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

        mDetailAdapter.clear();
        mDetailAdapter.addAll(createDetailList());
        mDetailHead.setVisibility(mDetailAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Placed between label and value; its length is part of the black span's end.
     */
    static final String SEP = ":  ";

    /**
     * Builds thirteen label-value rows in a fixed order. Dates use the device's locale format
     * through Android's getDateFormat and become empty when absent. Numbers go through
     * String.valueOf, so a zero shows as "0", and the greening ratio and the two house counts get
     * a suffix appended.
     */
    public List<CharSequence> createDetailList() {
        DateFormat df = android.text.format.DateFormat.getDateFormat(getBaseContext());
        List<CharSequence> list = new ArrayList<CharSequence>();
        addDetailItem(list, "项目名称", mProject.xmmc);
        addDetailItem(list, "物业类型", ThemeSetting.sSetting.getTypeName(mProject.projecttype));
        addDetailItem(list, "物业公司", mProject.wyglgs);
        addDetailItem(list, "物  业  费", mProject.glf);
        addDetailItem(list, "开盘时间", getTime(df, mProject.fsrq));
        addDetailItem(list, "入伙时间", getTime(df, mProject.rhsj));
        addDetailItem(list, "占地面积", String.valueOf(mProject.zdmj));
        addDetailItem(list, "容  积  率", String.valueOf(mProject.rjl));
        addDetailItem(list, "绿  化  率", mProject.lhl + "%");
        addDetailItem(list, "总  房  源", mProject.housestotal + "套");
        addDetailItem(list, "车  位  数", String.valueOf(mProject.tcw));
        addDetailItem(list, "车  位  比", String.valueOf(mProject.cwb));
        addDetailItem(list, "在售房源", mProject.housesonsale + "套");
        return list;
    }

    /**
     * A null calendar gives an empty value, so the row still shows its label.
     */
    private String getTime(DateFormat df, Calendar calendar) {
        return calendar == null ? "" : df.format(calendar.getTime());
    }

    /**
     * Only the label and separator are coloured black. For a four-character label, the span covers
     * 0 to 4 + 3 = 7, and the value keeps the TextView's own colour. A null value becomes the text
     * "null" through string concatenation.
     */
    private void addDetailItem(List<CharSequence> list, String label, String value) {
        SpannableString sp = new SpannableString(label + SEP + value);
        int flags = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
        int start = 0;
        int end = start + label.length() + SEP.length();
        sp.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, flags);
        list.add(sp);
    }

    private void bindTopInfo() {
        // The phone number and top title live in the activity's layout, while the remaining fields
        // are inside the topInfo header.
        TextView tv = (TextView) findViewById(R.id.project_phone_number);
        tv.setText(mProject.sldh);

        tv = (TextView) findViewById(R.id.top_title);
        tv.setText(mProject.tgmc);

        tv = (TextView) topInfo.findViewById(R.id.house_name);
        tv.setText(mProject.tgmc);

        tv = (TextView) topInfo.findViewById(R.id.house_address);
        tv.setText(mProject.xmdz);

        tv = (TextView) topInfo.findViewById(R.id.house_price);
        // The price is shown as a bare number, with no unit.
        tv.setText(String.valueOf(mProject.price));
    }

    private void bindDetailData() {
        TextView tv = (TextView) topInfo.findViewById(R.id.house_time);
        // Values 1 to 4 each pick one of four sale-status labels. Any other value leaves the text
        // unchanged.
        switch (mProject.xmzt) {
        case 1:
            tv.setText("热销");
            break;
        case 2:
            tv.setText("在售");
            break;
        case 3:
            tv.setText("即将推出");
            break;
        case 4:
            tv.setText("售罄");
            break;
        default:
            break;
        }

        tv = (TextView) mDescription.findViewById(R.id.item_text);
        // The description is parsed as HTML, so its markup is rendered rather than shown as text.
        tv.setText(Html.fromHtml(mProject.xmsm));
    }

    private LevelListDrawable indicator;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The LevelListDrawable draws whichever of its items matches the selected gallery
        // position.
        indicator.setLevel(position);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returns the image group with the most items. Groups with null items are skipped, and ties
     * keep the earlier group: sizes [3, 5, 5] give index 1. If no group has any items, mark stays
     * 0 and the first group comes back, so callers still check items. Returns null when there is
     * no project or no group.
     */
    private ImageGroup findLargestGroup() {
        if (mProject != null && mProject.imgGroup != null && mProject.imgGroup.size() > 0) {
            int max = 0;
            int mark = 0;

            for (int n = 0; n < mProject.imgGroup.size(); ++n) {
                ImageGroup ig = mProject.imgGroup.get(n);
                if (ig.items != null) {
                    int count = ig.items.size();
                    if (count > max) {
                        max = count;
                        mark = n;
                    }
                }
            }
            return mProject.imgGroup.get(mark);
        } else {
            return null;
        }
    }

    private MyPagerAdapter adapter;

    /**
     * A Gallery adapter over mImages. It reports six positions once mImages is set and zero before
     * that. Positions past the end of the list return a null item and get no image loaded.
     */
    private class MyPagerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages != null ? 6 : 0;
        }

        @Override
        public ImageItem getItem(int position) {
            return mImages != null && position < mImages.size()? mImages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A new ImageView that fills the gallery cell is built only when no view is passed in
            // for reuse.
            if (v == null) {
                ImageView iv = new ImageView(parent.getContext());
                iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v = iv;
            }
            if (mImages != null && position < mImages.size())
                mFetcher.loadImage(mImages.get(position).imgmaster, (ImageView) v);
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, covering the layout's buttons and the kIdFakeMapView id of the
        // screenshot image.
        switch (v.getId()) {
        case R.id.share: {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "给你分享一个不错的楼盘");
            // The %d conversions require price and id to be integer types, otherwise String.format
            // throws IllegalFormatConversionException.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    String.format("%s，均价：%d元/平，\n联系电话：%s\n\n点击查看 http://www.house-portal.example/house/%d.htm", mProject.tgmc,
                            mProject.price, mProject.sldh, mProject.id));
            startActivity(Intent.createChooser(emailIntent, "分享"));
        }
            break;
        case R.id.fav:
            // The button's selected state mirrors favourite membership, matching what
            // checkFavorites sets on resume.
            if (mProject.isInFavor()) {
                mProject.removeFromFavor();
                v.setSelected(false);
            } else {
                mProject.addToFavor();
                v.setSelected(true);
            }
            break;
        case R.id.sale_phone: {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            String uri = "tel:" + mProject.sldh;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }
            break;
        case R.id.house_calc:
            MainActivity.switchActivity(this, "calc_dai");
            break;
        case R.id.house_same_price_btn: {
            // Both "same" list screens receive the project id plus a ListType value stored under
            // the enum's simple name.
            Intent intent = new Intent(this, ProjectListActivity.class);
            intent.putExtra("projectid", mProject.id);
            intent.putExtra(ProjectListActivity.ListType.class.getSimpleName(), ProjectListActivity.ListType.SamePrice);
            startActivity(intent);
        }
            break;
        case R.id.house_same_area_btn: {
            Intent intent = new Intent(this, ProjectListActivity.class);
            intent.putExtra("projectid", mProject.id);
            intent.putExtra(ProjectListActivity.ListType.class.getSimpleName(), ProjectListActivity.ListType.SameArea);
            startActivity(intent);
        }
            break;
        case R.id.featured_imageview: {
            // Tapping the featured image opens the image group with the most photos.
            ImageGroup ig = findLargestGroup();
            if (ig != null && ig.items != null) {
                Intent i = new Intent(this, PhotoActivity.class);
                i.putExtra(ImageGroup.class.getSimpleName(), ig);
                startActivity(i);
            }
        }
            break;
        case kIdFakeMapView: {
            // The map screen gets the project's raw coordinates and its title.
            Intent intent = new Intent(this, MapDetailActivity.class);
            intent.putExtra("loc_lat", mProject.baidulat);
            intent.putExtra("loc_lng", mProject.baidulng);
            intent.putExtra("title", mProject.tgmc);
            startActivity(intent);
        }
            break;
        default:
            break;
        }
    }

    public void onBack(View v) {
        this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Row views whose tag matches none of the four types are ignored.
        Object tag = v.getTag();
        if (tag instanceof AroundSupportGroup) {
            ImageView iv = (ImageView) v.findViewById(R.id.item_toggle);
            TextView tv = (TextView) v.findViewById(R.id.item_detail);
            // Around rows expand and collapse in place, and their detail text is rebuilt from the
            // group each time a row opens.
            if (tv.getVisibility() == View.GONE) { // 现在是关闭
                iv.setImageResource(R.drawable.sl_arrow_up);
                tv.setVisibility(View.VISIBLE);
                tv.setText(((AroundSupportGroup) tag).buildDetails());
            } else { // 现在是打开
                tv.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.sl_arrow_down);
            }
        } else if (tag instanceof NewsEntry) {
            NewsEntry entry = (NewsEntry) tag;
            // An empty URL opens the news in the app. Otherwise an external viewer is launched,
            // and the catch covers, for example, the ActivityNotFoundException startActivity
            // throws when no app can handle the URL.
            if (TextUtils.isEmpty(entry.newshtmurl)) {
                Intent i = new Intent(this, NewsDetailActivity.class);
                i.putExtra(NewsEntry.class.getSimpleName(), entry);
                startActivity(i);
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(entry.newshtmurl));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (tag instanceof ImageGroup) {
            ImageGroup ig = (ImageGroup) tag;
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra(ImageGroup.class.getSimpleName(), ig);
            startActivity(i);
        } else if (tag instanceof HouseStyle && mProject.imgGroup.size() > 0) {
            Intent i = new Intent(this, PhotoActivity.class);
            ImageGroup ig = mProject.imgGroup.get(0);
            i.putExtra(ImageGroup.class.getSimpleName(), ig);
            startActivity(i);
        }
    }
    
    /**
     * Only ever sets the selected state; it is cleared in onClick's fav case.
     */
    private void checkFavorites() {
        if (mProject != null) {
            if (mProject.isInFavor()) {
                ImageButton btn = (ImageButton) findViewById(R.id.fav);
                if (btn != null)
                    btn.setSelected(true);
            }
        }
    }



    /**
     * Null until onMapPrint runs, and once it is set, initMap and getMapScreenShot return early.
     * FakeMapFragment reads it in onAttach, so it must be assigned before the replace transaction
     * commits, as onMapPrint does.
     */
    public Bitmap mapScreenShot;

    @Override
    public void onMapPrint(Drawable drawable) {
        SupportMapFragment fragment = MapManager.initMapfragment(this, R.id.map1);
        if (fragment != null) {
            mapScreenShot = ((BitmapDrawable) drawable).getBitmap();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.detach(fragment);
             Fragment fakeMap = new  FakeMapFragment();
            ft.replace(R.id.map1, fakeMap, "fakemap");
            ft.commit();
        }
    }

    /**
     * Builds its ImageView in onAttach from the host's screenshot and hands that view back from
     * onCreateView. The cast requires the host to be a ProjectActivity, and clicks go to that
     * activity's onClick with the kIdFakeMapView id.
     */
    public static class FakeMapFragment extends Fragment{
        
        private ImageView img;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return img;
        }
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ProjectActivity prjActivity = (ProjectActivity)activity;
            img = new ImageView(prjActivity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setImageBitmap(prjActivity.mapScreenShot);
            img.setClickable(true);
            img.setId(ProjectActivity.kIdFakeMapView);
            img.setOnClickListener(prjActivity);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list calls this after each layout and scroll: the map goes in once its row shows,
        // then it is swapped for its screenshot, whose click opens MapDetailActivity.
        initMap();
        getMapScreenShot();
    }

    /**
     * Set before the print request, so that onScroll calls made while waiting for onMapPrint do
     * not request again.
     */
    private boolean fetchingScreenShot;

    /**
     * Asks the laid-out live map for its screenshot, once, as MainActivity does; onMapPrint swaps
     * it in.
     */
    private void getMapScreenShot() {
        if (amap == null || mapScreenShot != null || fetchingScreenShot)
            return;
        View map = MapManager.initMapfragment(this, R.id.map1).getView();
        // A width of 0 means the map view is not laid out yet, and the next onScroll tries again.
        if (map != null && map.getWidth() > 0) {
            fetchingScreenShot = true;
            amap.getMapPrintScreen(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
