/*
 * Shows a paged news list under a swipeable gallery of picture news. onCreate puts the gallery,
 * with a level-list page indicator, in a header and a "load more" footer under the list, and wraps
 * the list in pull-to-refresh. It loads the picture news, and two seconds later it runs a full
 * refresh. A refresh reloads the pictures, clears the list and fetches pages 1 to 6 as a chain of
 * requests. Load more continues from the page after mLastPage. Entries are merged by newsid, so
 * repeats across pages are dropped, and a tap on a list or gallery item opens THNewsDetailActivity
 * with that NewsEntry.
 */
package com.dortavel.android;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.dortavel.android.adapter.PicNewsAdapter;
import com.dortavel.android.adapter.THNewsAdapter;
import com.dortavel.android.domain.NewsEntry;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.widget.PagingGallery;
import com.dortavel.android.widget.PullToRefreshWrap;
import com.dortavel.android.ws.WSHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class NewsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, 
	PullToRefreshWrap.OnRefreshListener, AdapterView.OnItemSelectedListener {
	
	ViewGroup content;
	List<NewsEntry> mListNew = new ArrayList<NewsEntry>();
	List<NewsEntry> mPicNewsList = new ArrayList<NewsEntry>();
	PullToRefreshWrap p2rWrap;
	ListView mListView;
	Handler mHandler;
	THNewsAdapter mAdapter;
	PagingGallery pager;
	PicNewsAdapter mTopNewsAdapter;
	ImageFetcher mFetcher;
	
	LevelListDrawable indicator;
	// The last page whose reply brought news; load more asks for the one after it.
	int mLastPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);
		
		mHandler = new Handler();
		
		// One fetcher serves both the gallery adapter and the list adapter.
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(),2);
		
		View headerView = LayoutInflater.from(this).inflate(R.layout.header_top_news, null);
		
		pager = (PagingGallery)headerView.findViewById(R.id.paging_gallery);
		pager.setAdapter(mTopNewsAdapter = new PicNewsAdapter(mFetcher));
		pager.setOnItemSelectedListener(this);
		pager.setOnItemClickListener(this);
		
		ImageView iv = (ImageView)headerView.findViewById(R.id.page_indicator);
		indicator = (LevelListDrawable)iv.getDrawable();
		// Level 0 marks the first gallery page; onItemSelected moves it as the gallery scrolls.
		indicator.setLevel(0);
		
		// The list is inflated on its own rather than found in the layout, because it must be
		// placed inside p2rWrap, which is then added to content.
		mListView = (ListView)getLayoutInflater().inflate(R.layout.list_project, null);
		mListView.setBackgroundResource(R.drawable.item_pic_new_bg);

		p2rWrap = new PullToRefreshWrap(this, null, mListView);
		p2rWrap.setOnRefreshListener(this);

		content = (ViewGroup)findViewById(R.id.content);
		content.addView(p2rWrap);
		
		mAdapter = new THNewsAdapter(mFetcher);
		
		// Header and footer are added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(headerView);
		
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.footer_load_more, null);
		GifView gif1 = (GifView) footerView.findViewById(R.id.gifView1);

		gif1.setGifImage(R.drawable.loading);
		gif1.showCover();
		mListView.addFooterView(footerView);
		
		// mListNew is handed over here. Later code changes mListNew in place and only calls
		// notifyDataSetChanged.
		mAdapter.setList(mListNew);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(this);
		
		getPicNewsList();
		
		// The delayed refresh requests the picture news a second time, because getPicNewsList
		// already ran above.
		mHandler.postDelayed(startRefresh, 2000);
	}
	
	Runnable startRefresh = new Runnable() {
		
		@Override
		public void run() {
			onRefresh();
		}
	};
	
	@Override
	public void onRefresh() {
		getPicNewsList();
		
		// Clearing first keeps isNewsExist from treating fresh entries as duplicates of the old
		// ones.
		mListNew.clear();
		mAdapter.notifyDataSetChanged();
		// With repeat_times 5 the chain requests pages 1, 2, 3, 4, 5 and 6, six requests in all.
		getNewsList(1, 5);
	}
	/**
	 * This is a linear scan comparing newsid, so merging k new items into n existing ones costs
	 * about k*n checks.
	 */
	private boolean isNewsExist(NewsEntry newNews) {
		
		int imax = mListNew.size();
		for(int i=0; i<imax; i++) {
			
			NewsEntry exist = mListNew.get(i);
			if(exist.newsid == newNews.newsid) {
				return true;
			}
		}
		
		return false;
	}
	/**
	 * The order of newList is kept. Repeats inside newList are dropped too, because each added
	 * entry is already in mListNew when the next one is checked.
	 */
	private void addNewsToExistList(List<NewsEntry> newList) {
		
		int imax = newList.size();
		for(int i=0; i<imax; i++) {
			NewsEntry news = newList.get(i);
			if(!isNewsExist(news)) {
				mListNew.add(news);
			}
		}
	}
	
	/**
	 * The footer views are found through the activity because the footer sits in the list inside
	 * content.
	 */
	private void  startLoadingIndicator() {
		final TextView loadTip = (TextView) findViewById(R.id.text_load_more);
		loadTip.setText("努力加载中...");
		final GifView gif1 = (GifView) findViewById(R.id.gifView1);
		gif1.setVisibility(View.VISIBLE);

		gif1.showCover();
		gif1.showAnimation();

	}
	
	private void stopLoadingIndicator() {
		final GifView gif1 = (GifView) findViewById(R.id.gifView1);

		gif1.showCover();
		gif1.setVisibility(View.GONE);
		final TextView loadTip = (TextView) findViewById(R.id.text_load_more);
		loadTip.setText("加载更多");

	}
	/**
	 * Fetches pages page..page+repeat_times one at a time, each request sent from the previous
	 * response. Each page notifies the adapter; the last one ends the pull-to-refresh and hides the
	 * indicator. A failure anywhere stops the chain.
	 */
	private void getNewsList(final int page, final int repeat_times) {
		
		SoapObject so = Config.get_thnews_list();
		so.addProperty("page", page);
		
		// The indicator is restarted for every page in the chain; only the last page or a failure
		// stops it.
		startLoadingIndicator();
		WSHelper.getData(getBaseContext(), 
				WSHelper.UpdateType.ForceUpdate, so, new WSHelper.JSONListener() {
					
					@Override
					public void onResult(JSONTokener jobj) {
						
						try {
							List<NewsEntry> items = NewsEntry.parseTHNewsArray((JSONArray)jobj.nextValue());
							addNewsToExistList(items);
							mAdapter.notifyDataSetChanged();
							// An empty page does not advance mLastPage. If a refresh finds items
							// on pages 1 to 3 only, mLastPage is 3 and load more asks for pages 4
							// to 9.
							if (items.size() > 0) {
								mLastPage = page;
							}
							
							// The chain goes on even after an empty page, until repeat_times
							// reaches 0.
							if (repeat_times > 0) {
								getNewsList(page+1, repeat_times-1);
							} else {
								p2rWrap.onRefreshComplete();
								stopLoadingIndicator();
							}
							
						} catch (Exception e) {
							// A failure ends the chain; pages merged before it stay in the list.
							Logger.e(e.getMessage(), e);
							p2rWrap.onRefreshComplete();
							
							stopLoadingIndicator();
						}
					}
		});
	}
	/**
	 * mLastPage starts at 0, so a load more before any news arrives asks for pages 1 to 6.
	 */
	private void getMoreNewsList() {
		
		// The page after the last one fetched, and five more pages follow it.
		getNewsList(mLastPage + 1, 5);
	}
	
	private void getPicNewsList() {
		SoapObject so = Config.get_pic_news_list();
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, 
				new WSHelper.JSONListener() {
					
					@Override
					public void onResult(JSONTokener jobj) {
						
						try {
							// The list is replaced whole. On a parse error the exception is caught
							// and the previous pictures stay.
							mPicNewsList = NewsEntry.parsePicNewsArray((JSONArray)jobj.nextValue());
							
							// Must run on UI thread
							mHandler.post(startUpdatePic);
							
						} catch (Exception e) {
							Logger.e(e.getMessage(), e);
						}
					}
		});
	}
	
	Runnable startUpdatePic = new Runnable() {
		
		@Override
		public void run() {
			
			// A null or empty reply leaves the gallery showing its earlier pictures.
			if(mPicNewsList != null && mPicNewsList.size() > 0) {	
				mTopNewsAdapter.setList(mPicNewsList);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any tapped view whose tag is not a NewsEntry is ignored.
		if(view.getTag() instanceof NewsEntry) {
			
			Intent i = new Intent(this, THNewsDetailActivity.class);
			i.putExtra(NewsEntry.class.getSimpleName(), (NewsEntry)view.getTag());
			startActivity(i);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The gallery position becomes the drawable level, so page n shows indicator level n.
		indicator.setLevel(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Only the load more text has an action here; it starts a new chain without checking for one
	 * already running.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_load_more:
			getMoreNewsList();
			break;

		default:
			break;
		}
	}
}
