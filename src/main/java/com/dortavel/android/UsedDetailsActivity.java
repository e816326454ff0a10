/*
 * Shows the full details of one second-hand listing, handed in as a HouseItem extra, together with
 * details of the garden it belongs to. onCreate reads the item and the "type" extra, shows the
 * list thumbnail, starts one web-service request for the house (chosen by type) and one for the
 * garden (by garden_id), then sets up the map. Each request's listener parses its JSON into mHouse
 * or mGarden and then fills that section's views. Until the house details arrive, mHouse stays
 * null; share, call and SMS check for that, while the map, list and garden buttons use only mItem
 * and work at once. onResume keeps the favourite button in step with stored favourites.
 */
package com.dortavel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavel.android.domain.GardenDetails;
import com.dortavel.android.domain.HouseDetails;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.ImageGroup;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.ws.WSHelper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class UsedDetailsActivity extends BaseDetailActivity {

    /**
     * Created in onCreate before any image is loaded; it loads both the early thumbnail and the
     * later cover photo.
     */
    ImageFetcher mFetcher;

	/**
	 * Read from the intent in onCreate and used there without a null check, so every caller must
	 * put a HouseItem under this key.
	 */
	HouseItem mItem;
	/**
	 * Null until the house request's listener parses a response; click handlers that need it test
	 * for null first.
	 */
	HouseDetails mHouse;
    /**
     * Set only by the garden request's listener, just before updateGardenDisplay reads it.
     */
    GardenDetails mGarden;
    /**
     * From the "type" extra, 0 when absent; it picks the detail request in SoapObjectWithType and
     * is passed on as "use_type" for the nearby-houses list.
     */
    int type;

    /**
     * Maps the listing type to its detail request: 0 house, 1 villa, 2 office, 3 shop, 4 factory.
     * Any other value falls back to the house request, so type 7 or -1 behaves like 0.
     */
    static final SoapObject SoapObjectWithType(int type) {
        SoapObject so = null;
        switch (type) {

            case 0:
                so = Config.secondhand_get_house_detail();
                break;
            case 1:
                so = Config.secondhand_get_villa_detail();
                break;
            case 2:
                so = Config.secondhand_get_office_detail();
                break;
            case 3:
                so = Config.secondhand_get_shop_detail();
                break;
            case 4:
                so = Config.secondhand_get_factory_detail();
                break;
            default:
                so = Config.secondhand_get_house_detail();
                break;
        }
        return so;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The key is HouseItem's simple class name, the same key UserCenterFavActivity uses when
		// it starts this screen.
		this.mItem = (HouseItem)getIntent().getSerializableExtra(HouseItem.class.getSimpleName());
        // A missing extra gives 0, which selects the plain house request.
        this.type = getIntent().getIntExtra("type", 0);

        mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);

		setContentView(R.layout.activity_used_details);
        ImageView iv = (ImageView)findViewById(R.id.house_photo);
        // The list thumbnail is shown until updateHouseDisplay replaces it with a cover from the
        // loaded photo groups.
        mFetcher.loadImage(mItem.thumbnail, iv);
        // Both detail requests are started here, after setContentView, so their listeners can find
        // the views they fill.
        getData();

        // The map is centred on the item's own coordinates, so it does not wait for the detail
        // requests.
        initMapFragment(LocManager.toLatLng(mItem.baidulat, mItem.baidulng), R.id.map1, R.id.detail_scroll_view);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume so a favourite added from another screen shows here too.
		// checkFavorites only ever selects the button and never clears it.
		checkFavorites();
	}

	/**
	 * The two requests are independent; each fills only its own section, in whichever order the
	 * results arrive.
	 */
	private void getData() {
		getHouseData();
        getGardenData();
	}
	
    private void getGardenData() {
        // The garden request carries only garden_id from the list item and uses ForceUpdate, while
        // the house request uses CacheFirst.
        SoapObject so = Config.get_garden_detail();
        so.addProperty("garden_id", mItem.garden_id);
        WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// nextValue is cast to JSONObject; any other response, or a parse failure in
					// GardenDetails, is caught and logged, and the garden section stays as laid
					// out.
					mGarden = new GardenDetails((JSONObject) jobj.nextValue());
					updateGardenDisplay();
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
        });
    }

    /**
     * 更新“详情”中小区信息展示
     */
    protected void updateGardenDisplay() {
        // 地址
        TextView tvAddress = (TextView)findViewById(R.id.lpzl_lpdz);
        tvAddress.setText(mGarden.address);
        // 开发商
        TextView tvDevCompany = (TextView)findViewById(R.id.lpzl_kfs);
        tvDevCompany.setText(mGarden.dev_company);
        // 所属片区
        TextView tvDistrict = (TextView)findViewById(R.id.lpzl_sspq);
        tvDistrict.setText(mGarden.district);
        // 项目特色
        TextView tvFeature = (TextView)findViewById(R.id.lpzl_xmts);
        tvFeature.setText(mGarden.feature);
        // 物业类型
        TextView tvEstateType = (TextView)findViewById(R.id.lpzl_wylx);
        tvEstateType.setText(mGarden.estate_type);
        // 平顶时间
        TextView tvFirstDate = (TextView)findViewById(R.id.lpzl_pdsj);
        tvFirstDate.setText(mGarden.first_date);
        // 占地面积
        TextView tvFullArea = (TextView)findViewById(R.id.lpzl_zdmj);
        tvFullArea.setText(mGarden.full_area + "平方米");
        // 建筑面积
        TextView tvBuildingArea = (TextView)findViewById(R.id.lpzl_jzmj);
        tvBuildingArea.setText(mGarden.building_area + "平方米");
        // 容积率
        TextView tvFloorAreaRatio = (TextView)findViewById(R.id.lpzl_rjl);
        // String.valueOf turns the value into text; an int passed straight to setText would be
        // read as a resource id.
        tvFloorAreaRatio.setText(String.valueOf(mGarden.floor_area_ratio));
        // 绿化率
        TextView tvGreeningRate = (TextView)findViewById(R.id.lpzl_lhl);
        tvGreeningRate.setText(String.valueOf(mGarden.greening_rate));
        // 物业管理
        TextView tvPropManagement = (TextView)findViewById(R.id.lpzl_wygl);
        tvPropManagement.setText(String.valueOf(mGarden.prop_management));
        // 停车位
        TextView tvParkCount = (TextView)findViewById(R.id.lpzl_tcw);
        // Converted to text for the same reason as the floor area ratio above.
        tvParkCount.setText(String.valueOf(mGarden.park_count));
        // 地铁线路
        TextView tvNearMetro = (TextView)findViewById(R.id.lpzl_dt);
        tvNearMetro.setText(String.valueOf(mGarden.near_metro));
        // 公交线路
        TextView tvNearBus = (TextView)findViewById(R.id.lpzl_gjxl);
        tvNearBus.setText(String.valueOf(mGarden.near_bus));
    }

	private void getHouseData() {
		// The request object comes from the type mapping; house_id is then added to it as its only
		// property.
		SoapObject so =  SoapObjectWithType(this.type);
		so.addProperty("house_id", mItem.house_id);
		// The item goes into history as soon as its data is requested, whether or not the request
		// later succeeds.
		mItem.addToHistory();

        WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {

			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// Same parsing as the garden listener: a non-object response or a HouseDetails
					// failure is logged and the house section is left unchanged.
					mHouse = new HouseDetails((JSONObject) jobj.nextValue());
					updateHouseDisplay();
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
        });
    }

    /**
     * 更新房源详情展示
     */
	protected void updateHouseDisplay() {
        // 设置封面
        ImageView iv = (ImageView)findViewById(R.id.house_photo);
        // The cover is the first photo of the largest group. With no groups the list thumbnail is
        // loaded again.
        ImageGroup ig = findLargestGroup();
        if (ig != null)
            mFetcher.loadImage(ig.items.get(0).imgmaster, iv); // 设置“封面”为图片最多的照片组中第一张
        else
            mFetcher.loadImage(mItem.thumbnail, iv);
        // 标题
        TextView tvTopTitle = (TextView)findViewById(R.id.top_title);
        // The top bar shows the garden name, not the listing title.
        tvTopTitle.setText(mHouse.garden_name);
        // 发布时间
        TextView tvPubDate = (TextView)findViewById(R.id.pub_date);
        tvPubDate.setText(mHouse.pub_date);
        // 房源标题
		TextView tvHouseTitle = (TextView)findViewById(R.id.house_title);
		tvHouseTitle.setText(mHouse.title);
		// 价格
        TextView tvHousePrice = (TextView)findViewById(R.id.house_price);
        tvHousePrice.setText(mHouse.price + " 万元");
        // 户型
        TextView tvUnitDesc = (TextView)findViewById(R.id.house_type);
        // Layout and area come from the list item mItem, not from the loaded details.
        tvUnitDesc.setText(mItem.unit_desc);
        // 面积
        TextView tvHouseSize = (TextView)findViewById(R.id.house_size);
        // The area is followed by the unit "m²", e.g. area 89 shows as "89m²".
        tvHouseSize.setText(mItem.area + "m\u00B2");
        // 均价
        TextView tvHouseAvgPrice = (TextView)findViewById(R.id.house_avg_price);
        tvHouseAvgPrice.setText(mHouse.avg_price);
        // 图片数量
        TextView tvPhotoCount = (TextView)findViewById(R.id.photo_count);
        // The count comes from piclist, which is separate from the imgGroup list used for the
        // cover and photo viewer.
        tvPhotoCount.setText(mHouse.piclist.size() + "张");
        
        // 二手房详情
        // 标题
        TextView tvHouseTitleAgain = (TextView)findViewById(R.id.house_title);
        tvHouseTitleAgain.setText(mHouse.title);
        // 物业类型 
        TextView tvHouseType = (TextView)findViewById(R.id.house_wylx);
        tvHouseType.setText(mHouse.house_type);
        // 产权归属
        TextView tvOwnership = (TextView)findViewById(R.id.house_cqgs);
        tvOwnership.setText(mHouse.prop_ownership);
        // 装修
        TextView tvDecoration = (TextView)findViewById(R.id.house_zx);
        tvDecoration.setText(mHouse.decoration);
        // 朝向
        TextView tvDirection = (TextView)findViewById(R.id.house_cx);
        tvDirection.setText(mHouse.direct);
        // 楼层
        TextView tvFloorInfo = (TextView)findViewById(R.id.house_lc);
        tvFloorInfo.setText(mHouse.floor_info);
        // 建成年代
        TextView tvBuildDate = (TextView)findViewById(R.id.house_jznd);
        tvBuildDate.setText(mHouse.build_date);
        // 看房时间
        TextView tvAccessTime = (TextView)findViewById(R.id.house_kfsj);
        tvAccessTime.setText(mHouse.access_time);
        // 所属区域
        TextView tvDistrict = (TextView)findViewById(R.id.house_qy);
        tvDistrict.setText(mHouse.district);
        // 配套设施
        TextView tvSupplyDevice = (TextView)findViewById(R.id.house_ptss);
        tvSupplyDevice.setText(mHouse.supply_device);
        // 中学学区
        TextView tvSchoolDistrict = (TextView)findViewById(R.id.house_zxxq);
        tvSchoolDistrict.setText(mHouse.school_district);
        // 地址
        TextView tvAddress = (TextView)findViewById(R.id.house_address);
        tvAddress.setText(mHouse.address);
        
        // 房源描述
        TextView tvDescription = (TextView)findViewById(R.id.house_description);
        tvDescription.setText(mHouse.house_desc);
        
        // 经纪人及联系电话
        TextView tvBrokerName = (TextView)findViewById(R.id.broker_name);
        // Company and broker name are joined by one space, e.g. "Agency Wang".
        tvBrokerName.setText(mHouse.user_info.company_name + " " + mHouse.user_info.name);
        TextView tvBrokerPhone = (TextView)findViewById(R.id.broker_phone_num);
        tvBrokerPhone.setText(mHouse.user_info.phone);

    }

    /**
     * 查找包含图片最多的图片组
     */
    private ImageGroup findLargestGroup() {
        // Returns null when details have not loaded or there are no groups, so callers fall back
        // or do nothing.
        if (mHouse == null || mHouse.imgGroup == null || mHouse.imgGroup.size() <= 0)
            return null;
        
        int max = 0;
        int mark = 0;
        for (int n = 0; n < mHouse.imgGroup.size(); n++) {
            int count = mHouse.imgGroup.get(n).items.size();
            // Strict greater-than keeps the earliest of equal groups: sizes [3, 5, 5] give index
            // 1. If every group is empty, mark stays 0 and group 0 is returned.
            if (count > max) {
                max = count;
                mark = n;
            }
        }
        
        return mHouse.imgGroup.get(mark);
    }



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fav:
			// Tagging the item as "house" files the favourite under the key that the second-hand
			// tab of UserCenterFavActivity reads.
			mItem.setItemType("house");
			// Toggles the stored favourite and sets the button's selected state to match.
			if (mItem.isInFavor()) {
				mItem.removeFromFavor();
				v.setSelected(false);
			}
			else {
				mItem.addToFavor();
				v.setSelected(true);
			}
			break;

        case R.id.share:
            // Share does nothing until the house details have loaded. The %d conversions require
            // price, area and house_id to be integer types, or String.format throws. A missing
            // broker gives an empty name. shareText is filled in before the base class handles the
            // button.
            if (mHouse == null) break;
            shareText = String.format(
                    "%s，价格：%d万，面积：%d米 %s, 经纪人：%s %s",
                    mHouse.garden_name,
                    mHouse.price,
                    mHouse.area,
                    mHouse.unit_desc != null ? mHouse.unit_desc : mHouse.house_type,
                    (mHouse.user_info != null ? mHouse.user_info.name : ""),
                    mHouse.user_phone);
            // The listing's house_id is added as a link on a separate paragraph after the summary
            // line.
            shareText += String.format("\n\n点击查看 http://market.homesite.example/sell/%d.htm",
                    mHouse.house_id);
            super.onClick(v);
			break;

        // ACTION_DIAL opens the dialer with the broker's number filled in; it does not place the
        // call.
        case R.id.broker_btn_phone:
            if (mHouse != null) {
                String uri = "tel:" + mHouse.user_info.phone;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
            break;

        case R.id.broker_btn_sms:
            if (mHouse != null) {
                // The sms: URI carries the broker's phone number as the recipient.
                String uri = "sms:" + mHouse.user_info.phone;
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("vnd.android-dir/mms-sms");
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
            break;

        // 本楼盘在售二手房 点击查看更多二手房
        case R.id.house_btn_same_building:
        {
            Intent i = new Intent(this, SHHouseListActivity.class);
            i.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameGarden);
            i.putExtra("garden_id", mItem.garden_id);
            i.putExtra("isRent", false); // 非出租
            startActivity(i);
            break;
        }

        // 附近 点击查看更多二手房
        case R.id.house_btn_similar_nearby:
        {
            Intent i = new Intent(this, SHHouseListActivity.class);
            i.putExtra(SHHouseListActivity.ListType.class.getSimpleName(), SHHouseListActivity.ListType.SameArea);
            i.putExtra("project_id", mItem.house_id);
            i.putExtra("use_type", type); // 附近相似二手房参数类型
            i.putExtra("isRent", false); // 非出租
            startActivity(i);
            break;
        }

        case R.id.house_calc:
            // "calc_dai" is the key MainActivity.switchActivity uses to open the calculator
            // screen.
            MainActivity.switchActivity(this, "calc_dai");
            break;
            
        // “本套”二手房经纪人店铺入口
        case R.id.house_btn_broker_shop:
        {
            // The broker's shop is found by the user_id on the list item, so it works before
            // details load.
            Intent i = new Intent(this, BrokerActivity.class);
            i.putExtra("user_id", mItem.user_id);
            startActivity(i);
            break;
        }
        
        case R.id.house_btn_garden:
        {
        	// 小区资料
        	Intent i = new Intent(this, GardenDetailsActivity.class);
        	i.putExtra("garden_id", mItem.garden_id);
        	// The garden screen gets both the garden id and the whole list item.
        	i.putExtra(HouseItem.class.getSimpleName(), mItem);
        	startActivity(i);
        	break;
        }
		
		case R.id.house_photo:
		{
            // Opens the same group used for the cover; before details load or with no groups the
            // tap does nothing.
            ImageGroup ig = findLargestGroup();
            if (ig != null) {
    			Intent i = new Intent(this, PhotoActivity.class);
    			i.putExtra(ImageGroup.class.getSimpleName(), ig);
    			startActivity(i);
            }
			break;
		}
		
        case R.id.map_view:
        case kIdFakeMapView: // the map's screenshot, once the page has scrolled
        {
            // Uses only list-item fields, so the full map opens even while the details are still
            // loading.
            Intent intent = new Intent(this, MapDetailActivity.class);
            intent.putExtra("loc_lat", mItem.baidulat);
            intent.putExtra("loc_lng", mItem.baidulng);
            intent.putExtra("title", mItem.garden_name);
            startActivity(intent);
            break;
        }

		default:
		    break;
		}
	}
	
	
	/**
	 * Only ever sets the favourite button to selected; a favourite removed elsewhere leaves the
	 * button as it was.
	 */
	private void checkFavorites() {
		if (mItem != null && mItem.isInFavor()) {
			ImageButton btn = (ImageButton)findViewById(R.id.fav);
			if (btn != null) {
				btn.setSelected(true);
			}
		}
	}


}
