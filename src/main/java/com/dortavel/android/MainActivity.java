/*
 * Runs the home screen. It picks a home layout by display width, animates its panels, shows a
 * fixed map centred on the device location, and on each resume refreshes listing counts, the
 * current address and a one-time ad through WSHelper. Clicks on panels, slide-menu items and
 * calculator buttons go through onClick, either to MixedMapActivity with a type code or to
 * switchActivity, which maps a tab key to a screen. Before leaving, getMapScreenShot asks AMap for
 * a snapshot; onMapPrint then replaces the live map fragment with MyFakeMapFragment showing that
 * bitmap. Pressing back twice within two seconds ends the process.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.gcm.GCMRegistrar;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.location.LocManager;
import com.dortavel.android.map.MapManager;
import com.dortavel.android.widget.ActionsContentView;
import com.dortavel.android.ws.WSHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener, AMap.onMapPrintScreenListener {
	public static final String TAG = "MainActivity";
	/**
	 * Tab keys that switchActivity maps to screens; onNewIntent also accepts them through the
	 * "tab" extra.
	 */
	public final static String TAB_NEWS = "news"; //央行楼市观察
	public final static String TAB_NEW_HOT = "new_hot"; // 地市列表
	public final static String TAB_NEW = "new"; // 地市列表 2
	public final static String TAB_HOME = "home"; // 首页
	public final static String TAB_HOME2 = "home2"; // 首页2.0
	public final static String TAB_CLUB = "club"; // 优惠
	public final static String TAB_DATA = "data"; // 咨询
	public final static String TAB_RENT = "rent"; // 租房
	public final static String TAB_USED = "used"; // 二手房
	public final static String TAB_SEARCH = "search"; // 搜索
	public final static String TAB_MORE = "more"; // 更多
	public final static String TAB_CALC_DAI = "calc_dai"; // 贷款
	public final static String TAB_CALC_HUAN = "calc_huan"; // 换房
	public final static String TAB_CALC_SHUI = "calc_shui"; //契税
	public final static String TAB_CALC_GU = "calc_gu"; //个税
	public final static String TAB_CALC_CHA = "calc_cha"; //差价
	
	/**
	 * Same id as the map container, which MyFakeMapFragment also gives its ImageView.
	 */
	public final static int kIdFakeMapView = R.id.map1;
	private LinearLayout home_information_layout;
	private RelativeLayout home_topmargin_layout;
	private RelativeLayout home_options_layout;
	private Animation home_information_animation = null;
	private Animation home_topmargin_animation = null;
	private Animation home_options_animation = null;
	/**
	 * 广告显示次数
	 */
	private int adsShowTimes = 0;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;
	/**
	 * Starts true, so the club badge shows until the club menu item is tapped; after that,
	 * onResume hides it for the rest of this instance.
	 */
	private boolean hasNewClubEvent = true;
	/**
	 * True between onPause and onResume.
	 */
	private boolean activityPause = false;
	
	/**
	 * Slide-out menu container, toggled by the home_slide button and closed by tab_btn_close.
	 */
	ActionsContentView mActionsContent;
	/**
	 * Null until onMapPrint stores the snapshot; once it is set, initMap and getMapScreenShot
	 * return at once and MyFakeMapFragment shows this bitmap.
	 */
	public Bitmap mapScreenShot;//只能通过getMapScreenShot()的方式使用..
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("MainActivity onCreate");
		init();
		registerGCM();
	}
	
	/**
	 * Checks the device and manifest, then requests registration only when getRegistrationId
	 * reports no stored id.
	 */
	public void registerGCM(){
		try {
			final String SenderID = "YOUR_GCM_SENDER_ID";
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);
			// get the device registration id
			String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, SenderID);
			}
		} catch (Exception e) {
			// Any failure in the checks or in registration is logged and swallowed, so the home
			// screen still opens.
			Logger.e(e.getMessage(), e);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.d("MainActivity onNewIntent");
		String tab = intent.getStringExtra("tab");
		if(tab != null)
			switchActivity(this, tab);
	}
	
	private void init(){
		setContentView(R.layout.activity_tabs);
		
		mActionsContent=(ActionsContentView) findViewById(R.id.actionsContentView);
		
		findViewById(R.id.tab_btn_close).setOnClickListener(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		// Both sizes are the default display's pixels and decide which home layout is inflated
		// below.
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		Log.d(TAG, "width = " + width);
		Log.d(TAG, "height = " + height);
		
		// Exactly 480 px uses the 480 layout, anything above 800 px (for example 1080) uses the
		// 1080 layout, and every other width, including 540, 720 and 800, uses the 720 layout.
		View home;
			if( width == 480 ){
				home = getLayoutInflater().inflate(R.layout.activity_home_480_news, null);
			}
			else if ( width > 800 ) { //1080P
				home = getLayoutInflater().inflate(R.layout.activity_home_1080_news, null);
			}
			else {
				home = getLayoutInflater().inflate(R.layout.activity_home_720_news, null);
			}
		ViewGroup content = (ViewGroup)findViewById(android.R.id.tabcontent);
		content.addView(home);
		
		findViewById(R.id.home_user_alert).setVisibility(View.GONE);
		
		home_information_layout = (LinearLayout) findViewById(R.id.house_information);
		home_topmargin_layout = (RelativeLayout) findViewById(R.id.home_topmargin);
		home_information_animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.translate_animation);
		home_topmargin_animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.translate_animation_02);
		// The panel animations run once per onCreate, not on each resume.
		home_information_layout.startAnimation(home_information_animation);
		home_topmargin_layout.startAnimation(home_topmargin_animation);
		
		// 首页“示意图” 地图 Fragment
		MapManager.initMapfragment(this, R.id.map1);
	}
	
	/**
	 * 首页“示意图” 地图 Fragment
	 */
	public void initMap() {		
		// Skipped once the snapshot exists, because the live map has been swapped for the image;
		// also skipped when MapManager returns no fragment.
		if(mapScreenShot != null) return;
		Fragment fragment = MapManager.initMapfragment(this, R.id.map1);
		if(fragment == null) return;
		final AMap amap = ((SupportMapFragment) fragment).getMap();
		LocManager lm = LocManager.getManager(this);
		final LatLng pos = lm.getLatLng();
		
		/* logo位置改成右下角 */
		amap.getUiSettings().setAllGesturesEnabled(false);
		amap.getUiSettings().setZoomControlsEnabled(false);
		amap.getUiSettings().setScaleControlsEnabled(false);
		amap.getUiSettings().setLogoPosition(2); // 1：左下 2：右下
        
		// Centres on the last known location from LocManager at zoom level 15.
		amap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
		// The listener removes itself on its first call, so the scroll happens once; without that,
		// the scroll's own camera change would fire it again. The shift is 60 dp across (120 px at
		// density 2.0) and 30 px vertically, moving the marker off-centre.
		amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener(){
			@Override
			public void onCameraChange(CameraPosition position) {
				amap.setOnCameraChangeListener(null);
				amap.moveCamera(CameraUpdateFactory.scrollBy(60 * getResources().getDisplayMetrics().density, -30));
			}
		});
		
		MarkerOptions mo = new MarkerOptions();
		mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_home_map_icon));
		mo.position(pos);
		// Clearing first keeps a single marker when initMap runs again on a later resume.
		amap.clear();
		amap.addMarker(mo);
		amap.setOnMarkerClickListener(new AMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker m) {
				startMapActivity(0);
				// Returning false lets the map's default marker handling run as well as opening
				// the map screen.
				return false;
			}
		});
	}
	
	@Override
	protected void onPause() {
		// The location listener runs only while the screen is in front; onResume starts it again
		// on the same manager.
		LocManager lm = LocManager.getManager(getApplicationContext());
		lm.stopListener();
		activityPause = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activityPause = false;
		LocManager lm = LocManager.getManager(getApplicationContext());
		lm.startListener();
		
		// Every resume refetches the counters and the current address; the ad is fetched once.
		updateHomeInfo();
		updateNewHouseInfo();
		fetchGeoInfoFromNetwork();
		getAd();
		
		// Reflects hasNewClubEvent, which onClick clears when the club menu item is tapped.
		findViewById(R.id.new_club_event).setVisibility(hasNewClubEvent ? View.VISIBLE : View.GONE);
		
		// 首页“示意图” 地图 Fragment
		initMap();
	}
	
	/**
	 * 首页广告点击，进入项目详情
	 * @param v
	 */
	public void onAdClick(View v) {
		// The tag holds a Project only after getAd has loaded the ad, so earlier clicks do nothing
		// beyond asking for the snapshot.
		getMapScreenShot();
		
		Object tag = v.getTag();
		
		if(tag instanceof Project){
			Project p = (Project) tag;
			Intent i = new Intent(this, ProjectActivity.class);
			i.putExtra(Project.class.getSimpleName(), p);
			startActivity(i);
		}
	}
	
	/**
	 * 首页广告关闭
	 * @param v
	 */
	public void onAdClose(View v) {
		getMapScreenShot();
		// The ad stays hidden for the life of this instance, because getAd does not fetch it
		// again.
		findViewById(R.id.ad_wrap).setVisibility(View.GONE);
	}
	
	/**
	 * 首页广告
	 */
	public void getAd() {
		// The counter reaches 1 before the request is sent, so later resumes never fetch again,
		// even if this request failed.
		if( adsShowTimes < 1 )
		{
			adsShowTimes++;
			SoapObject so = Config.get_advertisement();
			WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {
				@Override
				public void onResult(JSONTokener jobj) {
					try {
						// Uses the first row only: col_0 is the image file name added to the base
						// path, col_1 the project name and col_2 its id, parsed as an int. Any
						// failure is printed and nothing else happens.
						JSONObject root = ((JSONArray) jobj.nextValue()).getJSONObject(0);
						// 获取广告图片链接地址
						String imgUrl = "http://img.example/adm_uploadimages/" + root.getString("col_0").trim();
						// 获取项目ID，用于点击的时候进入项目
						String id = root.getString("col_2").trim();
						
						findViewById(R.id.ad_wrap).setVisibility(View.VISIBLE);
						ImageView iv = (ImageView) findViewById(R.id.ad);
						Project project = new Project();
						// 设置项目ID
						project.id = Integer.parseInt(id);
						// 设置项目名称
						project.tgmc = root.getString("col_1");
						SharedImageFetcher.getSharedFetcher(getBaseContext()).loadImage(imgUrl, iv);
						// onAdClick reads this tag to open the project.
						iv.setTag(project);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Expects an object with integer sellAmount and rentAmount; a missing or non-integer field is
	 * logged and the old text stays.
	 */
	public void updateHomeInfo() {
		// 获取二手房与租房的数量
		SoapObject so = Config.update_homepage_info();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener(){
			@Override
			public void onResult(JSONTokener tokener) {
				try {
					JSONObject root = (JSONObject) tokener.nextValue();
					int secondhand_on_sale = root.getInt("sellAmount");
					int secondhand_on_rent = root.getInt("rentAmount");
					TextView tv;
					tv = (TextView) findViewById(R.id.secondhand_on_sale);
					tv.setText(String.valueOf(secondhand_on_sale));
					tv = (TextView) findViewById(R.id.secondhand_on_rent);
					tv.setText(String.valueOf(secondhand_on_rent));
				} catch(Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Expects an object with an integer newhouse_on_sale; on failure the old text stays and the
	 * error is logged.
	 */
	public void updateNewHouseInfo(){
		SoapObject so = Config.update_newhouse_info();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener(){
			@Override
			public void onResult(JSONTokener tokener) {
				try {
					JSONObject root = (JSONObject) tokener.nextValue();
					int newhouse_on_sale = root.getInt("newhouse_on_sale");
					
					TextView tv = (TextView) findViewById(R.id.newhouse_on_sale);
					tv.setText(String.valueOf(newhouse_on_sale));
					
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Each check runs on its own, but the keys are distinct, so at most one sets the class. An
	 * unknown or null tag leaves an intent with no target; startActivity then throws, and the
	 * error is logged. REORDER_TO_FRONT brings an existing instance of the screen forward instead
	 * of stacking a new one.
	 */
	public static void switchActivity(Activity context, String tag) {
		try {
			Intent intent = new Intent();
			if (TAB_NEWS.equals(tag))
				intent.setClass(context, NewsListActivity.class);
			if (TAB_HOME.equals(tag))
				intent.setClass(context, HomeActivity.class);
			if (TAB_NEW.equals(tag))
			        intent.setClass(context, NewActivity.class);
			if (TAB_NEW_HOT.equals(tag))
				intent.setClass(context, NewHotActivity.class);
			if (TAB_CLUB.equals(tag))
				intent.setClass(context, ClubActivity.class);
			if (TAB_DATA.equals(tag))
				intent.setClass(context, DataActivity.class);
			if (TAB_RENT.equals(tag))
				intent.setClass(context, RentActivity.class);
			if (TAB_USED.equals(tag))
				intent.setClass(context, UsedActivity.class);
			if (TAB_SEARCH.equals(tag))
				intent.setClass(context, SearchActivity.class);
			if (TAB_MORE.equals(tag))
				intent.setClass(context, MoreActivity.class);
			if (TAB_CALC_DAI.equals(tag))
				intent.setClass(context, CalcDaiActivity.class);
			if (TAB_CALC_HUAN.equals(tag))
				intent.setClass(context, CalcHuanActivity.class);
			if (TAB_CALC_SHUI.equals(tag))
				intent.setClass(context, CalcShuiActivity.class);
			if (TAB_CALC_GU.equals(tag))
				intent.setClass(context, CalcGuActivity.class);
			if (TAB_CALC_CHA.equals(tag))
				intent.setClass(context, CalcChaActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every click first asks for a map snapshot, so the home map is already an image when the
		// user comes back.
		getMapScreenShot();
		System.out.println("MainActivity click: "+v.getClass().getSimpleName());
		// The map and the three counter panels (or their numbers) pass type codes 0 to 3 to
		// startMapActivity.
		switch (v.getId()) {
			case R.id.map1:
				startMapActivity(0);
				break;
			case R.id.panel_newhouse_sale:
			case R.id.newhouse_on_sale:
				startMapActivity(1);
				break;
			case R.id.panel_secondhand_sale:
			case R.id.secondhand_on_sale:
				startMapActivity(2);
				break;
			case R.id.panel_secondhand_rent:
			case R.id.secondhand_on_rent:
				startMapActivity(3);
				break;
			case R.id.home_search:
			case R.id.menu_search:
				switchActivity(this, TAB_SEARCH);
				break;
			case R.id.home_user:
				Intent i = new Intent(this, UserCenterActivity.class);
				startActivity(i);
				break;
			case R.id.home_slide: //点击左上角菜单按钮
				mActionsContent.toggleActions();
				break;
			case R.id.menu_new:
				switchActivity(this, TAB_HOME);
				break;
			case R.id.menu_used:
				switchActivity(this, TAB_USED);
				break;
			case R.id.menu_rent:
				switchActivity(this, TAB_RENT);
				break;
			case R.id.menu_club: //社区
				// Hides the club badge from the next onResume on.
				hasNewClubEvent = false;
				switchActivity(this, TAB_CLUB);
				break;
			case R.id.menu_data: //工具
				switchActivity(this, TAB_DATA);
				break;
			case R.id.menu_more:
				switchActivity(this, TAB_MORE);
				break;
			case R.id.menu_house_net_forum:
				// 已安装论坛应用则直接打开，否则下载安装包
				Intent intent = getPackageManager().getLaunchIntentForPackage("dortavel.bbs");
				if (intent != null) {
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.example/forum.apk"));
				}
				startActivity(intent);
				break;
			case R.id.menu_news:
				switchActivity(this, TAB_NEWS);
				break;
			case R.id.tab_btn_close: //关闭工具条
				mActionsContent.showContent();
				break;
			case R.id.tab_btn_dai: //贷款
				switchActivity(this, TAB_CALC_DAI);
				break;
			case R.id.tab_btn_gu: //个税
				switchActivity(this, TAB_CALC_GU);
				break;
			case R.id.tab_btn_huan: //换房
				switchActivity(this, TAB_CALC_HUAN);
				break;
			case R.id.tab_btn_shui: //契税
				switchActivity(this, TAB_CALC_SHUI);
				break;
			case R.id.tab_btn_cha: //差价
				switchActivity(this, TAB_CALC_CHA);
				break;
		}
		
	}
	
	/**
	 * 跳转到地图
	 * @param type 目前是0=全市地图，1=新房，2=二手房出售，3=二手房出租
	 */
	public void startMapActivity(int type){
		// The type code goes to MixedMapActivity as the "type" extra.
		getMapScreenShot();
		Intent intent = new Intent();
		intent.setClass(this, MixedMapActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	
	public void fetchGeoInfoFromNetwork()
	{
		// Uses the last location LocManager holds, so a stale fix gives a stale address.
		LocManager lm = LocManager.getManager(this);
		LatLng pos = lm.getLatLng();
		// 增加地址显示（网络返回）
		SoapObject so = Config.get_geocoder_address();
		// Coordinates are rounded to three decimals, e.g. 22.54321, 114.05678 becomes
		// "22.543,114.057" whatever the device's locale.
		so.addProperty("latlng", String.format(Locale.US, "%.3f,%.3f", pos.latitude, pos.longitude));
		// Unlike the counter requests, this one uses CacheFirst.
		WSHelper.getData(this, WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					JSONObject root = (JSONObject) jobj.nextValue();
					// Only status "OK" updates the label; other statuses and parse errors are
					// dropped without notice.
					if(root.getString("status").equals("OK")){
						final String addr = root.getString("result");
						final TextView tv = (TextView) findViewById(R.id.current_location);
						// post() runs the text change on the view's UI thread, whichever thread
						// delivered the result.
						tv.post(new Runnable(){
							@Override
							public void run() {
								tv.setText(String.format("当前位置:  %s", addr));
							}
							
						});
						
						
					}
				} catch (Exception e) {
					
				}
			}
		});
		
	}

	@Override
	public void onMapPrint(Drawable drawable) {
		// 用地图截图替换地图 Fragment
		SupportMapFragment fragment = (SupportMapFragment)MapManager.initMapfragment(this, R.id.map1);
		if(fragment != null){
			mapScreenShot = ((BitmapDrawable)drawable).getBitmap();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
		    // Detaches the live map before replace() puts the image fragment into the same
		    // container.
		    ft.detach(fragment);
			Fragment f = new MyFakeMapFragment();
			ft.replace(R.id.map1, f, "fakemap");
			
			// The screenshot may arrive after the next screen has started and this one's state is
			// saved; the swap is then left out of that state, and a recreated screen shows the map.
			ft.commitAllowingStateLoss();		
		}
	}
	
	/**
	 * Builds its ImageView in onAttach, where the host activity is known, and onCreateView returns
	 * that same view. The host must be a MainActivity or the cast fails. The image takes the map1
	 * id and the activity as click listener, so tapping it reaches onClick's map case and opens
	 * the full map.
	 */
	public static class MyFakeMapFragment extends Fragment{
		private ImageView img;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return img;
		}
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			MainActivity mainActivity = (MainActivity) activity;
			img = new ImageView(mainActivity);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setId(R.id.map1);
			img.setImageBitmap(mainActivity.mapScreenShot);
			img.setClickable(true);
			img.setOnClickListener(mainActivity);
		}
		
		
	}
	/**
	 * Does nothing once a snapshot exists. The request is asynchronous, and the bitmap arrives
	 * later in onMapPrint.
	 */
	private void getMapScreenShot(){
		if(mapScreenShot != null) return;
		SupportMapFragment fragment = (SupportMapFragment)MapManager.initMapfragment(this, R.id.map1);
		if(fragment != null){
			AMap aMap = fragment.getMap();
			if(aMap != null){
				aMap.getMapPrintScreen(this);
			}
		}
	}
	
	/**
     * 两次按返回键退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// For example, a back press at t=10000 ms shows the toast and sets exitTime; a second
    	// press at 11500 ms (1500 ms apart) exits, while one at 12500 ms (2500 ms apart) shows the
    	// toast again and resets the timer. Only back key-down events are consumed; all others go
    	// to the superclass.
    	boolean ret = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
    	{
	    		if((System.currentTimeMillis()-exitTime) > 2000)//如果两次按键时间间隔大于2秒，则不退出
    			{
	    			Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
	    			exitTime = System.currentTimeMillis();//更新exitTime
    			}
	    		else
	    		{
	    			finish();//否则退出程序
	    			// Ends the whole process, not just this activity.
	    			System.exit(0);
	    		}
			
    		ret = true;
    	}
    	else
    	{
    		ret = super.onKeyDown(keyCode, event);
    	}
    	
    	return ret;
    }
}
