/*
 * Shows second-hand sale or rental listings on an AMap map, with the type taken from the intent
 * extra, and onMapSwitch leads back to the matching list screen. The district, price and
 * property-kind pickers change the index fields and call updateAllData, which builds a SOAP
 * request for the matching service, parses the reply into mListHouse and draws it. Drawing depends
 * on inIndexMode and zoom: each listing gets its own price marker, or, with ten or more listings
 * below zoom 12, the visible area shows one counter marker per grid cell. Marker snippets carry
 * the house id, which ties a tapped marker back to its listing and opens its details screen.
 */
package com.dortavel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.KeyNameItem;
import com.dortavel.android.domain.ThemeSetting2;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.util.AdvancedObjectPicker;
import com.dortavel.android.util.DistrictPicker;
import com.dortavel.android.util.ObjectPicker;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class GardenMapActivity extends BaseMapActivity implements AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

    /**
     * Listings from the latest successful reply; each load replaces the list, nothing appends to
     * it, and every drawing step and marker lookup reads it.
     */
    List<HouseItem> mListHouse = new ArrayList<>();

    /**
     * District indices from the picker, passed to the picker as its starting selection and to
     * getDistrictKey for the request; the array the picker returns replaces this one.
     */
    private int[] idxDistrict = new int[2];
    /**
     * Position in the price list of the current kind; it must stay below that list's size, which
     * is why choosing a kind resets it.
     */
    private int idxPrice = 0;
    /**
     * Property kind, 0 to 3 in the order house, villa, office, shop; it indexes PRICE_SALE and
     * PRICE_RENT and selects the service in SoapObjectWithType.
     */
    private int idxType = 0;
    // 2: second-hand sale, 3: rent
    int type;
    /**
     * Drawing mode: -1 before any load, 0 for one marker per listing, 1 for the grid of counters.
     * onCameraChange moves between 0 and 1, and the load callbacks fall back to 0.
     */
    private int inIndexMode = -1;


    /**
     * Sale price lists by kind, in idxType order. Being static, this array takes the list
     * references from the settings object once, when the class is initialized.
     */
    static final List<KeyNameItem>[] PRICE_SALE = new List[] {
            ThemeSetting2.sSetting.house_sale_price, ThemeSetting2.sSetting.villa_sale_price,
            ThemeSetting2.sSetting.office_sale_price, ThemeSetting2.sSetting.shop_sale_price};

    /**
     * Rent counterpart of PRICE_SALE, in the same kind order.
     */
    static final List<KeyNameItem>[] PRICE_RENT = new List[] {
            ThemeSetting2.sSetting.house_rent_price, ThemeSetting2.sSetting.villa_rent_price,
            ThemeSetting2.sSetting.office_rent_price, ThemeSetting2.sSetting.shop_rent_price};

    /**
     * Picks the request builder for a kind: 1 villa, 2 office, 3 shop, and anything else, 0
     * included, the house list. True gives the second-hand service and false the rental one; e.g.
     * (false, 2) gives the rental office list.
     */
    static final SoapObject SoapObjectWithType(boolean saleOrRent, int type) {
        SoapObject so;
        switch (type) {
            case 1:
                so = saleOrRent ? Config.secondhand_get_villa_list()
                        : Config.rent_get_villa_list();
                break;
            case 2:
                so = saleOrRent ? Config.secondhand_get_office_list()
                        : Config.rent_get_office_list();
                break;
            case 3:
                so = saleOrRent ? Config.secondhand_get_shop_list()
                        : Config.rent_get_shop_list();
                break;
            default:
                so = saleOrRent ? Config.secondhand_get_house_list()
                        : Config.rent_get_house_list();
                break;
        }
        return so;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 2, sale, when the extra is missing; any value other than 2 gets the rental
        // title below.
        type = getIntent().getIntExtra("type", 2);

        TextView titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(type == 2 ? "二手房" : "租房");

        updateAllData();

        showSaleFilter(false);

        // The search button's tag is the type less one, so 1 for sale and 2 for rent.
        findViewById(R.id.search).setTag(type - 1);


    }

    @Override
    public void onMapSwitch(View v) {
        super.onMapSwitch(v);
        // Opens the list screen of the same type, and the zero transition animations make the
        // change look like a view switch.
        Intent intent = new Intent();
        intent.setClass(this, type == 2 ? UsedActivity.class : RentActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    protected void showOverlay() {

        if (amap != null) {
            // Clearing removes every marker, grid counters included, before the per-listing
            // markers are added.
            amap.clear();

            for (HouseItem p : mListHouse) {

                // A listing whose coordinates give no LatLng gets no marker.
                LatLng pos = LocManager.toLatLng(p.baidulat, p.baidulng);

                if (pos != null) {

                    ViewGroup view = null;
                    switch (type) {
                        case 2:
                            view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_used, null);
                            break;
                        case 3:
                            view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_rent, null);
                            break;
                        default:
                            // Only types 2 and 3 have a marker layout; any other type returns from
                            // the whole method here, leaving the map cleared and the user location
                            // not drawn again.
                            return;
                    }

                    view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

                    TextView text_title = (TextView) view.findViewById(R.id.textCounter);
                    TextView text_text = (TextView) view.findViewById(R.id.textName);

                    MarkerOptions mo = new MarkerOptions();
                    mo.position(pos);

                    // Sale prices are shown in 万 and rent in 元/月; e.g. price 350 on a sale item
                    // reads "350 万".
                    text_title.setText(String.format("%d %s", p.price, type == 2 ? "万" : "元/月"));
                    text_text.setText(p.garden_name);

                    Bitmap bmp = getViewBitmap(view);

                    mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
                    // The house id as text is the only link from a marker back to its listing;
                    // getInfoWindow and onInfoWindowClick search mListHouse for it.
                    mo.snippet(String.valueOf(p.house_id));

                    amap.addMarker(mo);
                }
            }

            showUserLocation();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap on a marker goes straight to the details screen, and returning true marks the
        // click as handled.
        onInfoWindowClick(marker);
        return true;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        HouseItem p = null;

        // Linear search by the house id text; if ids repeat, the first listing wins. Grid counters
        // set no snippet, so they match nothing.
        for (HouseItem pj : mListHouse) {
            if (String.valueOf(pj.house_id).equals(marker.getSnippet())) {
                p = pj;
                break;
            }
        }

        if (p != null) {
            // The same bubble view is filled and returned for every marker, so its two texts are
            // overwritten on each call.
            TextView t1 = (TextView) bubble.findViewById(R.id.bubble_t1);
            TextView t2 = (TextView) bubble.findViewById(R.id.bubble_t2);

            t1.setText(p.title);
            t2.setText(Html.fromHtml(String.format("<b>%d</b><small>%s</small>", p.price,
                    type == 2 ? "万" : "元/月")));
            return bubble;
        } else {
            return null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        HouseItem p = null;

        for (HouseItem pj : mListHouse) {
            if (String.valueOf(pj.house_id).equals(marker.getSnippet())) {
                p = pj;
                break;
            }
        }
        // count and user-location markers carry no house
        if (p == null)
            return;

        // The details screen follows the sale or rent type, while the type extra carries the kind
        // index idxType.
        Intent i = new Intent(getBaseContext(), type == 2 ? UsedDetailsActivity.class : RentDetailsActivity.class);

        i.putExtra(HouseItem.class.getSimpleName(), p);
        i.putExtra("type", idxType);
        startActivity(i);
    }

    public void updateAllData() {
        // Only types 2 and 3 load anything; other values leave the map as it is.
        switch (type) {
            case 2://二手房
                getHouseList();
                break;
            case 3://租房
                getRentList();
                break;
            default:
                break;
        }
    }

    // 二手房

    private void getHouseList() {
        // True selects the second-hand service for the current kind.
        SoapObject so = SoapObjectWithType(true, idxType);

        so.addProperty("similaras", 0);
        so.addProperty("search_type", 1);
        so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));
        // Key of the chosen price band; idxPrice must be a valid index into this kind's list.
        so.addProperty("price", PRICE_SALE[idxType].get(idxPrice).key);
        so.addProperty("area", "z");
        so.addProperty("type", "z");
        so.addProperty("recordindex", 1);
        // Record index 1 with page size 30 asks for the first page of 30, so the ten-listing grid
        // threshold is counted within that page.
        so.addProperty("pagesize", 30);
        so.addProperty("orderby", 1);
        so.addProperty("keywords", "");

        WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
            @Override
            public void onResult(JSONTokener jobj) {
                try {
                    // The reply must be a JSON object holding a list array; a parse failure is
                    // logged below and leaves mListHouse and the map unchanged.
                    List<HouseItem> list = HouseItem
                            .parseArray(((JSONObject) jobj.nextValue()).getJSONArray("list"));
                    // A fresh list keeps the grid counters while zoomed out, as onCameraChange would.
                    mListHouse = list;
                    // Grid mode continues only if it was already on and the new list still has ten
                    // items; e.g. 8 results while zoomed out give per-listing markers and mode 0.
                    if (inIndexMode == 1 && list.size() >= 10) showIndexMapMode();
                    else { inIndexMode = 0; showOverlay(); }
                } catch (Exception e) {
                    Logger.e("get house list error", e);
                }
            }
        });
    }

    // 出租
    private void getRentList() {

        // False selects the rental service; apart from the rent price list, the request matches
        // getHouseList.
        SoapObject so = SoapObjectWithType(false, idxType);

        so.addProperty("similaras", 0);
        so.addProperty("search_type", 1);
        so.addProperty("search_key", ThemeSetting2.sSetting.getDistrictKey(idxDistrict));
        so.addProperty("price", PRICE_RENT[idxType].get(idxPrice).key);
        so.addProperty("area", "z");
        so.addProperty("type", "z");
        so.addProperty("recordindex", 1);
        so.addProperty("pagesize", 30);
        so.addProperty("orderby", 1);
        so.addProperty("keywords", "");

        WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
            @Override
            public void onResult(JSONTokener jobj) {

                try {
                    List<HouseItem> list = HouseItem.parseArray(
                            ((JSONObject) jobj.nextValue()).getJSONArray("list"));
                    mListHouse = list;
                    if (inIndexMode == 1 && list.size() >= 10) showIndexMapMode();
                    else { inIndexMode = 0; showOverlay(); }
                } catch (Exception e) {
                    Logger.e("get house list error", e);
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.category_district:
                // The picker opens at the current district indices; its result replaces
                // idxDistrict and the listings reload.
                new DistrictPicker(this, idxDistrict)
                        .show(new AdvancedObjectPicker.OnAdvancedObjectPickListener() {
                            @Override
                            public void onObjectPicked(int[] index) {
                                idxDistrict = index;
                                updateAllData();
                            }
                        });
                break;
            case R.id.category_price:
                // Price bands depend both on sale or rent and on the current kind.
                List<KeyNameItem> list = (type == 2) ?
                        PRICE_SALE[idxType]
                        : PRICE_RENT[idxType];

                new ObjectPicker<KeyNameItem>(this, list, idxPrice)
                        .show(new ObjectPicker.OnObjectPickListener() {
                            @Override
                            public void onObjectPicked(int index) {
                                // A new band keeps the kind and district and reloads the listings.
                                idxPrice = index;
                                updateAllData();
                            }
                        });
                break;
            case R.id.category_type:
                // Labels follow the kind indices used by SoapObjectWithType and the price arrays.
                List<String> typeList = new ArrayList<>();
                typeList.add("住宅");
                typeList.add("别墅");
                typeList.add("写字楼");
                typeList.add("商铺");
                new ObjectPicker<String>(this, typeList, idxType)
                        .show(new ObjectPicker.OnObjectPickListener() {
                            @Override
                            public void onObjectPicked(int index) {
                                idxType = index;
                                // each kind has its own price list
                                idxPrice = 0;
                                updateAllData();

                            }
                        });
                break;
            default:
                // Other ids go to the base activity's handler.
                super.onClick(v);

                break;
        }
    }

    public void addSelectKey(SoapObject so, String key_name, List<KeyNameItem> list, int idx) {
    }

    // Splits the visible region into a 7x7 grid and shows one counter marker per non-empty cell
    private void showIndexMapMode() {
        amap.clear();

        // Cells are cut from the region that is visible at the time of the call.
        LatLngBounds latLngBounds = amap.getProjection().getVisibleRegion().latLngBounds;

        double lon0 = latLngBounds.southwest.longitude;
        double lat0 = latLngBounds.southwest.latitude;

        double lon1 = latLngBounds.northeast.longitude;
        double lat1 = latLngBounds.northeast.latitude;

        // Each cell is one seventh of the width and height; e.g. a view 0.7 degrees wide gives
        // cells 0.1 wide, the first from lon0 to lon0 + 0.1.
        double w = (lon1 - lon0) / 7.0;
        double h = (lat1 - lat0) / 7.0;

        lon1 = lon0 + w;
        lat1 = lat0 + h;

        double ax, ay;

        // ax and ay hold the raw coordinates of the last listing matched, so each counter sits on
        // the last listing found in its cell rather than at the cell centre.
        ax = ay = 0.0;

        double result = 0;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {

                // Counted as a double and cast to int for the label.
                result = 0;
                for (HouseItem p : mListHouse) {

                    // Compared in the map's coordinates, where its marker goes. Strict
                    // comparisons: an item lying exactly on a cell edge is counted in neither
                    // neighbouring cell.
                    LatLng at = LocManager.toLatLng(p.baidulat, p.baidulng);
                    if (
                            at != null && at.latitude > lat0 && at.latitude < lat1
                                    && at.longitude > lon0 && at.longitude < lon1

                            ) {
                        ax = p.baidulat;
                        ay = p.baidulng;
                        result++;
                    }
                }

                ViewGroup view;

                // Empty cells get no marker.
                if (result > 0) {
                    switch (type) {
                        case 2:
                            view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_sale_s, null);
                            break;
                        case 3:
                        default:
                            // Type 2 uses the sale counter layout; every other type, not only 3,
                            // uses the rent one.
                            view = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_item_rent_s, null);
                            break;
                    }

                    view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

                    TextView text_title = (TextView) view.findViewById(R.id.textCounter);

                    MarkerOptions mo = new MarkerOptions();
                    mo.position(LocManager.toLatLng(ax, ay));

                    text_title.setText(String.format("%d", (int) result));

                    Bitmap bmp = getViewBitmap(view);

                    mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));

                    amap.addMarker(mo);
                }
                // Move one cell east; the row ends after seven cells.
                lon0 = lon1;
                lon1 = lon0 + w;
            }
            // Move one row north and go back to the west edge for the next row.
            lat0 = lat1;
            lat1 = lat0 + h;

            lon0 = latLngBounds.southwest.longitude;
            lon1 = lon0 + w;
        }

        // clear() at the start removed all markers, so the user location is drawn again.
        showUserLocation();
    }


    @Override
    public void onCameraChange(CameraPosition p) {

        // With fewer than ten listings the mode never changes here, so small results keep their
        // per-listing markers at any zoom.
        if (mListHouse.size() >= 10) {
            // Zoom below 12 turns the grid on once, above 12 turns it off, and exactly 12 changes
            // nothing; e.g. zoom 11 with 25 listings in mode 0 draws the grid and sets mode 1.
            if (p.zoom < 12 && inIndexMode < 1) {
                inIndexMode = 1;
                showIndexMapMode();
            }

            if (p.zoom > 12 && inIndexMode > 0) {
                inIndexMode = 0;
                showOverlay();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (amap != null) {
            // Listeners are registered on every resume while amap exists, sending taps, info
            // windows and camera moves to this activity.
            amap.setOnMarkerClickListener(this);
            amap.setInfoWindowAdapter(this);
            amap.setOnInfoWindowClickListener(this);
            amap.setOnCameraChangeListener(this);
        }
    }

}
