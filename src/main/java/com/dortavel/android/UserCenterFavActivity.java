/*
 * Lists the user's saved favourites under four tabs: new projects, second-hand houses, rentals and
 * gardens. The tabs share one ListView and one image fetcher, and each tab has its own adapter,
 * created on first use and kept. getData resets the edit label, turns off deletion mode, swaps in
 * the current tab's adapter and reloads its list from UserDB favourites under that tab's type key.
 * Edit toggles deletion mode on the current adapter; a delete removes one favourite and calls
 * getData, which reloads the list and also ends deletion mode. A row tap opens the detail screen
 * matching the row's holder type.
 */
package com.dortavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.GardenListAdapter;
import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.adapter.RentListAdapter;
import com.dortavel.android.adapter.UsedListAdapter;
import com.dortavel.android.domain.GardenItem;
import com.dortavel.android.domain.HouseItem;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.persist.UserDB;

import java.util.List;

import org.json.JSONArray;

public class UserCenterFavActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	ListView mListView;
	SimpleTab mTab;
	
	ProjectListAdapter mProjectAdapter;
    RentListAdapter mRentAdapter;
    UsedListAdapter mUsedAdapter;
    GardenListAdapter mGardenAdapter;
    
    ImageFetcher mFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center_fav);

		View tab = findViewById(R.id.type_tab_container);
		// Every tab change reloads the list for the new tab through getData.
		mTab = new SimpleTab(tab, SimpleTab.HOUSE_TYPES);
		mTab.setListener(new SimpleTab.OnTabChangeListener() {

			@Override
			public void onTabChange(SimpleTab tab, int idx) {
				getData();
			}
		});
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setDivider(null);
		mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
		getData();
	}


	@Override
	public void onHome(View v) {
		finish();
	}

	
	private void getData() {
		TextView label = (TextView)findViewById(R.id.top_edit);
		// The label is reset here because each loader below turns deletion mode off.
		label.setText("编辑");
		
		// 标签页顺序：新房、二手房、租房、小区
		switch (mTab. getIndex()) {
		case 0:
			getFavoritesProjects();
			break;
		case 1:
			getFavoritesUsedHouses();
			break;
		case 2:
			getFavoritesRentHouses();
			break;
		case 3:
			getFavoritesGardens();
			break;
		}
		// Set after the adapter swap; the same listener handles rows of all four adapters.
		mListView.setOnItemClickListener(this);
	}
	
    private void getFavoritesProjects() {
        // Created once and reused, so later visits to this tab keep the same adapter and its list.
        if (mProjectAdapter == null)
            mProjectAdapter = new ProjectListAdapter(mFetcher);
        
        mProjectAdapter.isDeletable = false;
        mListView.setAdapter(mProjectAdapter);
        
        // Projects are looked up by Project.ITEMTYPE; the other tabs use the literal keys "house",
        // "rent" and "garden".
        JSONArray jsa = UserDB.shareDB.getFavorList(Project.ITEMTYPE);
        try {
            // If parsing fails the error is logged and the adapter keeps whatever list it held
            // before.
            List<Project> items = Project.parseArray(jsa);
            mProjectAdapter.setList(items);
        }
        catch (Exception e) {
            Logger.e("get favorites project list error", e);
        }
    }
    
    private void getFavoritesGardens() {
    	if (mGardenAdapter == null)
    		mGardenAdapter = new GardenListAdapter(mFetcher);
        
    	mGardenAdapter.isDeletable = false;
    	mListView.setAdapter(mGardenAdapter);
        
        JSONArray jsa = UserDB.shareDB.getFavorList("garden");
        try {
            List<GardenItem> items = GardenItem.parseArray(jsa);
            mGardenAdapter.setList(items);
        }
        catch (Exception e) {
            Logger.e("get favorites garden list error", e);
        }
	}

    private void getFavoritesRentHouses() {
        if (mRentAdapter == null)
            mRentAdapter = new RentListAdapter(mFetcher);
        
        mRentAdapter.isDeletable = false;
        mListView.setAdapter(mRentAdapter);
        
        JSONArray jsa = UserDB.shareDB.getFavorList("rent");
        try {
            List<HouseItem> items = HouseItem.parseArray(jsa);
            mRentAdapter.setList(items);
        }
        catch (Exception e) {
            Logger.e("get favorites rent list error", e);
        }
    }

    private void getFavoritesUsedHouses() {
        if (mUsedAdapter == null)
            mUsedAdapter = new UsedListAdapter(mFetcher);
        
        mUsedAdapter.isDeletable = false;
        mListView.setAdapter(mUsedAdapter);
        
        // "house" matches the item type UsedDetailsActivity sets before adding a favourite.
        JSONArray jsa = UserDB.shareDB.getFavorList("house");
        try {
            List<HouseItem> items = HouseItem.parseArray(jsa);
            mUsedAdapter.setList(items);
        }
        catch (Exception e) {
            Logger.e("get favorites used list error", e);
        }
    }

    
    /**
     * The current tab's adapter always exists here, since getData created it when that tab was
     * shown. toggleDeletable returns the new mode: true shows "完成", false shows "编辑".
     */
    public void onEditClick(TextView btn) {
    	boolean isEditing = false;
		switch (mTab.getIndex()) {
		case 0:
			isEditing = mProjectAdapter.toggleDeletable();
			// Setting the adapter again rebuilds the rows so the delete buttons appear or
			// disappear.
			mListView.setAdapter(mProjectAdapter);
			break;
		case 1:
			isEditing = mUsedAdapter.toggleDeletable();
			mListView.setAdapter(mUsedAdapter);
			break;
		case 2:
			isEditing = mRentAdapter.toggleDeletable();
			mListView.setAdapter(mRentAdapter);
			break;
		case 3:
			isEditing = mGardenAdapter.toggleDeletable();
			mListView.setAdapter(mGardenAdapter);
			break;
		}
		
		btn.setText(isEditing ? "完成" : "编辑");
    }


	public void onDeleteBtnClick(Button btn) {
		// The button's tag must hold the row's Integer position in the current adapter's mList.
		Integer index = (Integer)btn.getTag();
		switch (mTab.getIndex()) {
		case 0:
			mProjectAdapter.mList.get(index).removeFromFavor();
			break;
		case 1:
			mUsedAdapter.mList.get(index).removeFromFavor();
			break;
		case 2:
            HouseItem item = mRentAdapter.mList.get(index);
            // Rental items are typed "rent" before removal, the same key the rent tab loads from.
            item.setItemType("rent");
            item.removeFromFavor();
			break;
		case 3:
			mGardenAdapter.mList.get(index).removeFromFavor();
			break;
		}
		
		// Reloads the current tab, which also ends deletion mode and resets the label.
		getData();
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_edit:
			onEditClick((TextView)v);
			break;
			
		case R.id.delete_item_btn:
			onDeleteBtnClick((Button)v);
			break;
        default:
            break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag holder type decides the target screen, so each adapter's holder class must
		// stay distinct.
		if (view.getTag() instanceof GardenListAdapter.ItemHolder) {
			Intent i = new Intent(this, GardenDetailsActivity.class);
			i.putExtra("garden_id", ((GardenListAdapter.ItemHolder)view.getTag()).data.garden_id);
			startActivity(i);
		}
		else if (view.getTag() instanceof ProjectListAdapter.ItemHolder) {
			Intent i = new Intent(this, ProjectActivity.class);
			Project project = ((ProjectListAdapter.ItemHolder)view.getTag()).data;
			i.putExtra(Project.class.getSimpleName(), project);
			startActivity(i);
		}
		else if (view.getTag() instanceof UsedListAdapter.ItemHolder) {
			Intent i = new Intent(this, UsedDetailsActivity.class);
            HouseItem house = ((UsedListAdapter.ItemHolder)view.getTag()).data;
            i.putExtra(HouseItem.class.getSimpleName(), house);
	        // Second-hand favourites always open with type 0, which UsedDetailsActivity maps to
	        // the house detail request.
	        i.putExtra("type", 0);
			startActivity(i);
		}
		else if (view.getTag() instanceof RentListAdapter.ItemHolder) {
			Intent i = new Intent(this, RentDetailsActivity.class);
            HouseItem house = ((RentListAdapter.ItemHolder)view.getTag()).data;
            i.putExtra(HouseItem.class.getSimpleName(), house);
	        i.putExtra("type", 0);
			startActivity(i);
		}
	}
}
