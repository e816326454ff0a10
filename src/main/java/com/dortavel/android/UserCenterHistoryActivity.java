/*
 * Shows the saved browsing history in one list, split over four tabs: index 0 projects, 1 used
 * houses, 2 rentals and 3 gardens. onCreate, each tab change and each delete call getData, which
 * resets the edit label and calls the loader for the current tab. Each loader creates its adapter
 * on first use, turns its delete mode off, attaches it to the list and fills it from UserDB
 * history parsed from JSON. Edit toggles delete mode on the current adapter, delete removes one
 * entry and reloads, and a row click opens a details screen chosen by the type of holder in the
 * row's tag.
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

public class UserCenterHistoryActivity
extends BaseActivity
implements android.widget.AdapterView.OnItemClickListener
{
    SimpleTab mTab;
    ListView mListView;
    ImageFetcher mFetcher;

    /**
     * One adapter per tab, created the first time its tab is shown and kept across tab switches;
     * all four share mFetcher.
     */
    ProjectListAdapter mProjectAdapter;
    UsedListAdapter mUsedAdapter;
    GardenListAdapter mGardenAdapter;
    RentListAdapter mRentAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center_history);
        mTab = new SimpleTab(findViewById(R.id.type_tab_container), SimpleTab.HOUSE_TYPES);
        
        View tab =  findViewById(R.id.type_tab_container);
        mTab = new SimpleTab(tab, SimpleTab.HOUSE_TYPES);
        mTab.setListener(new SimpleTab.OnTabChangeListener()
        {
            @Override
            public void onTabChange(SimpleTab tab, int idx)
            {
                getData();
            }
        });
        mListView = (ListView)findViewById(R.id.list);
        mListView.setDivider(null);
        // Must exist before getData runs, since each loader passes it to its adapter's
        // constructor.
        mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
        
        getData();
    }

    /**
     * Toggles delete mode on the current tab's adapter and sets the adapter on the list again so
     * the rows redraw. The adapter is not null here because getData built it when this tab was
     * shown.
     */
    public void onEditClick(TextView btn)
    {
        boolean isEditing = false;
        switch (mTab.getIndex())
        {
        case 0:
            isEditing = mProjectAdapter.toggleDeletable();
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
        default:
            break;
        }
        // The label follows the new state that toggleDeletable returns, so it reads the finishing
        // label while editing and the edit label otherwise.
        btn.setText(isEditing ? "完成" : "编辑");
    }
    
    public void onDeleteBtnClick(Button btn)
    {
        // The button's tag is read as the row's position, and the entry at that position in the
        // current tab's adapter list is the one removed.
        Integer index =  (Integer)btn.getTag();
        switch (mTab.getIndex())
        {
        case 0:
            mProjectAdapter.mList.get(index).removeFromHistory();
            break;
        case 1:
            mUsedAdapter.mList.get(index).removeFromHistory();
            break;
        case 2:
            // Rental entries get the item type rent before removal, the same key that
            // getRentHouses reads history with.
            HouseItem item = mRentAdapter.mList.get(index);
            item.setItemType("rent");
            item.removeFromHistory();
            break;
        case 3:
            mGardenAdapter.mList.get(index).removeFromHistory();
            break;
        default:
            break;
        }
        // Reloading rebuilds the list from the store and turns delete mode off again, and getData
        // resets the label to match.
        getData();
    }

    /**
     * Routes clicks by view id: the top edit button goes to onEditClick and a row's delete button
     * goes to onDeleteBtnClick.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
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
    public void onHome(View v)
    {
        finish();
    }

    /**
     * The label is reset because every loader sets isDeletable to false, so a reload always leaves
     * edit mode.
     */
    private void getData()
    {
        ((TextView) findViewById(R.id.top_edit)).setText("编辑");
        switch (mTab.getIndex())
        {
        case 0:
            getProjects();
            break;
        case 1:
            getUsedHouses();
            break;
        case 2:
            getRentHouses();
            break;
        case 3:
            getGardens();
            break;
        default:
            break;
        }
        // Registered again after each reload; this activity is the listener for every tab.
        mListView.setOnItemClickListener(this);
    }
    
    /**
     * Loads project history under Project.ITEMTYPE. If parsing throws, the error is logged and the
     * adapter keeps its previous list, which is already attached.
     */
    private void getProjects()
    {
        if (mProjectAdapter == null)
        {
            mProjectAdapter = new ProjectListAdapter(mFetcher);
        }
        mProjectAdapter.isDeletable = false;
        mListView.setAdapter(mProjectAdapter);
        JSONArray jsa = UserDB.shareDB.getHistoryList(Project.ITEMTYPE);
        try
        {
            List<Project> items = Project.parseArray(jsa);
            mProjectAdapter.setList(items);
        }
        catch (Exception e)
        {
            Logger.e("get  project list error", e);
        }
    }
    
    /**
     * Same steps as getProjects, reading history under the garden key.
     */
    private void getGardens()
    {
        if (mGardenAdapter == null)
        {
            mGardenAdapter = new GardenListAdapter(mFetcher);
        }
        mGardenAdapter.isDeletable = false;
        mListView.setAdapter(mGardenAdapter);
        JSONArray jsa = UserDB.shareDB.getHistoryList("garden");
        try
        {
            List<GardenItem> items = GardenItem.parseArray(jsa);
            mGardenAdapter.setList(items);
        }
        catch (Exception e)
        {
            Logger.e("get  garden list error", e);
        }
    }
    
    /**
     * Rental history is read under the rent key, the same key onDeleteBtnClick sets before
     * removing a rental.
     */
    private void getRentHouses()
    {
        if (mRentAdapter == null)
        {
            mRentAdapter = new RentListAdapter(mFetcher);
        }
        mRentAdapter.isDeletable = false;
        mListView.setAdapter(mRentAdapter);
        JSONArray jsa = UserDB.shareDB.getHistoryList("rent");
        try
        {
            List<HouseItem> items = HouseItem.parseArray(jsa);
            mRentAdapter.setList(items);
        }
        catch (Exception e)
        {
            Logger.e("get  rent list error", e);
        }
    }
    
    /**
     * The used-house tab reads history under the house key and parses it as HouseItem, like the
     * rentals.
     */
    private void getUsedHouses()
    {
        if (mUsedAdapter == null)
        {
            mUsedAdapter = new UsedListAdapter(mFetcher);
        }
        mUsedAdapter.isDeletable = false;
        mListView.setAdapter(mUsedAdapter);
        JSONArray jsa = UserDB.shareDB.getHistoryList("house");
        try
        {
            List<HouseItem> items = HouseItem.parseArray(jsa);
            mUsedAdapter.setList(items);
        }
        catch (Exception e)
        {
            Logger.e("get  used list error", e);
        }
    }
    

    /**
     * The target screen is picked by the holder type in the clicked row's tag. Gardens pass only
     * garden_id. Projects and houses pass the whole object keyed by its simple class name, and
     * both house screens also receive type 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (view.getTag() instanceof GardenListAdapter.ItemHolder)
        {
            Intent i = new Intent(this, GardenDetailsActivity.class);
            i.putExtra("garden_id", ((GardenListAdapter.ItemHolder) view.getTag()).data.garden_id);
            startActivity(i);
        }
        else if (view.getTag() instanceof ProjectListAdapter.ItemHolder)
        {
            Intent i = new Intent(this, ProjectActivity.class);
            Project project = ((ProjectListAdapter.ItemHolder) view.getTag()).data;
            i.putExtra(Project.class.getSimpleName(), project);
            startActivity(i);
        }
        else if (view.getTag() instanceof UsedListAdapter.ItemHolder)

        {
            Intent i = new Intent(this,UsedDetailsActivity.class);
            HouseItem house = ((UsedListAdapter.ItemHolder) view.getTag()).data;
            i.putExtra(HouseItem.class.getSimpleName(), house);
            i.putExtra("type", 0);
            startActivity(i);
        }
        else if (view.getTag() instanceof RentListAdapter.ItemHolder)
        {
            Intent i = new Intent(this,RentDetailsActivity.class);
            HouseItem house = ((RentListAdapter.ItemHolder) view.getTag()).data;
            i.putExtra(HouseItem.class.getSimpleName(), house);
            i.putExtra("type", 0);
            startActivity(i);
        }
    }
}
