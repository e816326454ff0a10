/*
 * Shows rental listings for one of five property kinds (house, villa, office, shop, factory)
 * chosen by a tab. They appear in a pull-to-refresh list that loads ten records per request from a
 * SOAP service, filtered by district, price, type and sort order. Each filter change or pull-down
 * calls onRefresh, which installs a fresh LoadAdapter and empties the shared mListHouse so the
 * next request starts again from record 1. LoadAdapter builds each request from the current tab
 * and filter indices and parses the JSON reply into tempList, and appendCachedData moves that page
 * into mListHouse. Tapping a row opens its details along with the tab index.
 */
package com.dortavel.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.EndlessAdapter;
import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.util.AdvancedObjectPicker;
import com.dortavel.android.util.DistrictPicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.widget.PullToRefreshWrap;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class RentActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshWrap.OnRefreshListener {
    ViewGroup content;
    PullToRefreshWrap p2rWrap;
    ListView mListView;
    ImageFetcher mFetcher;
    RentListAdapter mListAdapter;
    SimpleTab mTypeTab;
    /**
     * TYPE, AREA and PRICE each hold one option list per property kind, indexed by the tab index
     * in the same order as SoapObjectWithType: 0 house, 1 villa, 2 office, 3 shop, 4 factory. The
     * initializers read ThemeSetting2.sSetting when the activity object is constructed, so that
     * setting must be populated by then.
     */
    final List<KeyNameItem>[] TYPE = new List[]{ThemeSetting2.sSetting.house_type,
            ThemeSetting2.sSetting.villa_type,
            ThemeSetting2.sSetting.office_type,
            ThemeSetting2.sSetting.shop_type,
            ThemeSetting2.sSetting.factory_type};
    final List<KeyNameItem>[] AREA = new List[]{ThemeSetting2.sSetting.house_area,
            ThemeSetting2.sSetting.villa_area,
            ThemeSetting2.sSetting.office_area,
            ThemeSetting2.sSetting.shop_area,
            ThemeSetting2.sSetting.factory_area};
    final List<KeyNameItem>[] PRICE = new List[]{ThemeSetting2.sSetting.house_rent_price,
            ThemeSetting2.sSetting.villa_rent_price,
            ThemeSetting2.sSetting.office_rent_price,
            ThemeSetting2.sSetting.shop_rent_price,
            ThemeSetting2.sSetting.factory_rent_price};
    /**
     * Shared backing list: it is handed to mListAdapter, each fetched page is appended to it, and
     * its size is the paging offset for the next request.
     */
    List<HouseItem> mListHouse = new ArrayList<HouseItem>();

    /**
     * Maps the tab index to the service request; 0 and any value outside 1 to 4 fall through to
     * the house list.
     */
    static final SoapObject SoapObjectWithType(int type) {
        switch (type) {
            case 1:
                return Config.rent_get_villa_list();
            case 2:
                return Config.rent_get_office_list();
            case 3:
                return Config.rent_get_shop_list();
            case 4:
                return Config.rent_get_factory_list();
            default:
                return Config.rent_get_house_list();
        }
    }

    // {District} {Price} {Type} {OrderBy}
    private int[] idxDistrict = new int[2];
    /**
     * idxPrice and idxType index straight into the current kind's PRICE and TYPE lists, so 0 is
     * that list's first entry and shows the default label. idxOrder instead counts a prepended
     * default entry.
     */
    private int idxPrice = 0;
    private int idxType = 0;
    private int idxOrder = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent);
        View v = findViewById(R.id.search);
        v.setTag(2);
        mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);

        mListView = (ListView) getLayoutInflater().inflate(R.layout.list_project, null);
        mListView.setDividerHeight(0);

        // Init TYPE UI
        View head = findViewById(R.id.type_tab_container);
        mTypeTab = new SimpleTab(head, SimpleTab.HOUSE_TYPES2);
        mTypeTab.setListener(new SimpleTab.OnTabChangeListener() {
            @Override
            public void onTabChange(SimpleTab tab, int idx) {
                // Filters are reset on every tab switch because the indices point into per-kind
                // lists, and an index chosen for one kind would otherwise be applied to another
                // kind's list, which may be shorter.
                idxDistrict[0] = 0;
                idxDistrict[1] = 0;
                idxPrice = 0;
                idxType = 0;
                idxOrder = 0;
                onRefresh();
            }
        });

        // The wrapper holds the list view and is added to the content container; a pull-down calls
        // onRefresh.
        p2rWrap = new PullToRefreshWrap(this, null, mListView);
        p2rWrap.setOnRefreshListener(this);

        content = (ViewGroup) findViewById(R.id.content);
        content.addView(p2rWrap);

        mListAdapter = new RentListAdapter(mFetcher);
        mListAdapter.setList(mListHouse);

        // The rental adapter is shown through LoadAdapter, which fetches the pages that fill it.
        mListView.setAdapter(new LoadAdapter(this, mListAdapter));
        mListView.setOnItemClickListener(this);

        // Init Category
        updateAllData();
    }

    @Override
    public void onRefresh() {
        // A new LoadAdapter is installed on each refresh so page loading starts over, and
        // updateAllData then empties mListHouse, making the next request's recordindex 1.
        mListView.setAdapter(new LoadAdapter(this, mListAdapter));
        updateAllData();
    }

    @Override
    public void onMapSwitch(View v) {
        super.onMapSwitch(v);

        Intent intent = new Intent();
        intent.setClass(this, GardenMapActivity.class);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    // Type dialog list
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category_type:
                // The picker opens on the current selection from the active kind's list, and a
                // pick stores the index and reloads.
                new ObjectPicker<KeyNameItem>(this, TYPE[mTypeTab.getIndex()], idxType)
                        .show(new ObjectPicker.OnObjectPickListener() {
                            @Override
                            public void onObjectPicked(int index) {
                                idxType = index;
                                onRefresh();
                            }
                        });
                break;

            case R.id.category_price:
                new ObjectPicker<KeyNameItem>(this, PRICE[mTypeTab.getIndex()], idxPrice)
                        .show(new ObjectPicker.OnObjectPickListener() {
                            @Override
                            public void onObjectPicked(int index) {
                                idxPrice = index;
                                onRefresh();
                            }
                        });
                break;

            case R.id.phone:
                // Handle phone dial
                try {
                    // The number comes from the view's tag. ACTION_DIAL opens the dialer prefilled
                    // without placing the call, and any failure, such as no app to handle it, is
                    // only logged.
                    String uri = "tel:" + v.getTag();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.d("phone dial failed", e);
                }
                break;
            case R.id.list_back_top:
                if (!mListView.isStackFromBottom()) {
                    mListView.setStackFromBottom(true);
                }
                mListView.setStackFromBottom(false);
                Log.i(TAG, "mListView.isStackFromBottom() == " + mListView.isStackFromBottom());
                break;
            case R.id.category_area:
                // DistrictPicker starts from the current two-level selection, and its result array
                // replaces idxDistrict.
                new DistrictPicker(this, idxDistrict).show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
                    public void onObjectPicked(int[] index) {
                        idxDistrict = index;
                        onRefresh();
                    }
                });
                break;
            case R.id.category_order:
                // The order list gets a default entry at position 0, so picking position 2 selects
                // orderby entry 1.
                new ObjectPicker<KeyNameItem>(this,
                        addNoSelectItem(ThemeSetting2.sSetting.orderby), idxOrder)
                        .show(new ObjectPicker.OnObjectPickListener() {
                            @Override
                            public void onObjectPicked(int index) {
                                idxOrder = index;
                                onRefresh();
                            }
                        });
                break;
        }

    }

    /**
     * Builds a new list with a key-0 default entry in front, leaving the given list unchanged;
     * three orderby entries give four options.
     */
    public List<KeyNameItem> addNoSelectItem(List<KeyNameItem> list) {
        List<KeyNameItem> nl = new ArrayList<KeyNameItem>();
        nl.add(new KeyNameItem(0, "默认排序"));
        nl.addAll(list);
        return nl;
    }

    /**
     * Reverses the shift made by addNoSelectItem: index 0 gives "0", and index 1 gives the key of
     * list entry 0.
     */
    public String getSelectKey(List<KeyNameItem> list, int index) {
        return (index == 0) ? "0" : list.get(index - 1).key;
    }

    private boolean inFetching = false;

    /**
     * Refreshes the filter labels, empties the shared list and notifies the adapter so stale rows
     * disappear, then ends the pull-to-refresh indicator. inFetching is set while these steps run,
     * and a call arriving while it is set returns at once.
     */
    public void updateAllData() {
        if (inFetching) {
            return;
        }
        inFetching = true;

        updateCategoryText();
        // Emptying the list also resets the paging offset that getHouseList derives from its size.
        mListHouse.clear();
        mListAdapter.notifyDataSetChanged();

        p2rWrap.onRefreshComplete();

        inFetching = false;
    }

    private void updateCategoryText() {
        TextView tv = (TextView) findViewById(R.id.category_area);
        // Only the first district level drives the label; a nonzero idxDistrict[0] indexes
        // districts_info directly.
        if (idxDistrict[0] == 0) {
            tv.setText("区域");
        } else {
            tv.setText(ThemeSetting2.sSetting.districts_info.get(idxDistrict[0]).name);
        }

        tv = (TextView) findViewById(R.id.category_price);
        if (idxPrice == 0) {
            tv.setText("总价");
        } else {
            tv.setText(PRICE[mTypeTab.getIndex()].get(idxPrice).name);
        }

        tv = (TextView) findViewById(R.id.category_type);
        if (idxType == 0) {
            tv.setText("户型");
        } else {
            tv.setText(TYPE[mTypeTab.getIndex()].get(idxType).name);
        }

        tv = (TextView) findViewById(R.id.category_order);
        if (idxOrder == 0) {
            tv.setText("排序");
        } else {
            // Only the order label subtracts one, because of the prepended default entry. The
            // price and type labels index their lists directly.
            tv.setText(ThemeSetting2.sSetting.orderby.get(idxOrder - 1).name);
        }
    }

    private static final String TAG = "RentActivity";

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Object tag = v.getTag();
        // Only rows tagged with an ItemHolder open details, and any other row is ignored.
        if (tag instanceof RentListAdapter.ItemHolder) {
            HouseItem item = ((RentListAdapter.ItemHolder) tag).data;

            Intent i = new Intent(this, RentDetailsActivity.class);
            // The item travels under its class's simple name, and the tab index goes as "type" so
            // the details screen knows the property kind.
            i.putExtra(HouseItem.class.getSimpleName(), item);
            i.putExtra("type", mTypeTab.getIndex());
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Wraps mListAdapter: cacheInBackground fetches one page into tempList and reports whether
     * more records remain, and appendCachedData moves that page into mListHouse.
     */
    class LoadAdapter extends EndlessAdapter {
        List<HouseItem> tempList;

        public LoadAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.list_load_more, true);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            return getHouseList();
        }

        @Override
        protected void appendCachedData() {
            // tempList is cleared after appending so the same page is never added twice. It stays
            // null when the reply could not be parsed.
            if (tempList != null) {
                mListHouse.addAll(tempList);
                mListAdapter.notifyDataSetChanged();
                tempList = null;
            }
        }

        private boolean getHouseList() {
            SoapObject so = RentActivity.SoapObjectWithType(mTypeTab.getIndex());

            so.addProperty("similaras", 0);
            so.addProperty("search_type", 1);

            // The settings turn the two-level district selection into the search key.
            so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));

            so.addProperty("price", PRICE[mTypeTab.getIndex()].get(idxPrice).key);
            // Area always sends the key of the first entry in the current kind's area list,
            // because no picker sets an area index.
            so.addProperty("area", AREA[mTypeTab.getIndex()].get(0).key);
            so.addProperty("type", TYPE[mTypeTab.getIndex()].get(idxType).key);

            /* !Important, add by one for first one is No. 1, not zero */
            so.addProperty("recordindex", mListHouse.size() + 1);

            // size for each loading
            so.addProperty("pagesize", 10);
            // Order picker index 0 is the prepended default entry and sends "0"; other indices
            // shift down by one.
            so.addProperty("orderby", getSelectKey(ThemeSetting2.sSetting.orderby, idxOrder));
            // Keywords are always sent empty; with 20 records loaded, the request above asks for
            // 10 starting at record 21.
            so.addProperty("keywords", "");

            // The call is synchronous, and the reply is read as one JSON object carrying
            // recordcount and list.
            JSONTokener tokener = WSHelper.synGetData(RentActivity.this.getBaseContext(), so);
            int cnt = 0;
            try {
                JSONObject root = (JSONObject) tokener.nextValue();

                cnt = root.getInt("recordcount");
                cnt -= mListHouse.size();

                // The parsed page waits in tempList until appendCachedData adds it to the shared
                // list.
                tempList = HouseItem.parseArray(root.getJSONArray("list"));
                cnt -= tempList.size();
            } catch (Exception e) {
                Logger.e("get house list error", e);
                cnt = 0;
            }
            // Loading continues while records remain: cnt = recordcount - already loaded - just
            // parsed. With 25, 10 and 10 that gives 5, so true. If the response cannot be read,
            // cnt is 0 and loading stops.
            return cnt > 0;
        }
    }
}
