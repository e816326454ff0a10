/*
 * Shows a list of projects of one kind chosen by the caller: projects near or priced like a given
 * project, or the results of a search. onCreate reads the list type and project id from the
 * launching intent, builds the list view and adapter, then sends a single web service request.
 * That request's callback parses the returned array and hands it to the adapter. Tapping a row
 * opens the project's detail screen, and a row's phone button opens the dialer.
 */
package com.dortavel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavel.android.adapter.ProjectListAdapter;
import com.dortavel.android.domain.Project;
import com.dortavel.android.image.ImageFetcher;
import com.dortavel.android.image.SharedImageFetcher;
import com.dortavel.android.ws.WSHelper;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class ProjectListActivity extends Activity implements AdapterView.OnItemClickListener {

	ProjectListAdapter mAdapter;
	ListView mListView;
	/**
	 * Shared image fetcher handed to the adapter, which uses it to load row images.
	 */
	ImageFetcher mFetcher;

	private ListType type;

	public static enum ListType implements Serializable {
		SameArea, SamePrice, Search
	};

	private int projectid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type extra is keyed by the enum's simple class name; without it the activity closes
		// at once, before any layout is set.
		type = (ListType) getIntent().getSerializableExtra(ListType.class.getSimpleName());
		// Used only by the same area and same price requests; it is 0 when the extra is absent.
		projectid = getIntent().getIntExtra("projectid", 0);

		if (type == null) {
			finish();
		} else {
			setContentView(R.layout.activity_project_list);
			TextView tv = (TextView) findViewById(R.id.top_title);
			tv.setText(getTypeTitle());
			findViewById(R.id.top_right_btn_wrap).setVisibility(View.GONE);
			mListView = (ListView) findViewById(R.id.project_list);
			mFetcher = SharedImageFetcher.getNewFetcher(getBaseContext(), 2);
			mAdapter = new ProjectListAdapter(mFetcher);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

			// Search builds its request from the intent's filter extras, while the other two types
			// build theirs from projectid.
			if (type == ListType.Search)
				searchProjects();
			else
				getProjectList();
		}
	}

	/**
	 * Returns the screen title for the current type; it is only reached after onCreate has checked
	 * that type is not null.
	 */
	private String getTypeTitle() {
		String s = "";
		switch (type) {
		case Search:
			s = "搜索";
			break;
		case SameArea:
			s = "同片区楼盘";
			break;
		case SamePrice:
			s = "同价位楼盘";
			break;
		}
		return s;
	}

	/**
	 * Requests the first page, up to 50 records from index 0, filtered by the city and the filter
	 * extras the caller passed.
	 */
	private void searchProjects() {
		SoapObject so = Config.projectList();
		so.addProperty("city", getIntent().getIntExtra("city", 0));
		// SearchActivity puts the filters' keys as Strings.
		so.addProperty("district", getIntent().getStringExtra("district"));
		so.addProperty("xmzt", getIntent().getStringExtra("xmzt"));
		so.addProperty("price", getIntent().getStringExtra("price"));
		so.addProperty("xmlx", getIntent().getStringExtra("xmlx"));
		so.addProperty("dtyx", getIntent().getStringExtra("dtyx"));
		so.addProperty("keyword", getIntent().getStringExtra("keyword"));
		so.addProperty("recordindex", 0);// int
		so.addProperty("pagesize", 50);// int
		so.addProperty("orderby", 0);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					// The reply is a JSON array whose first object holds the "list" array; any
					// parse or cast error is only logged, and the list stays as it was.
					List<Project> list = Project.parseArray(((JSONArray) jobj.nextValue()).getJSONObject(0)
							.getJSONArray("list"));
					mAdapter.setList(list);
				} catch (Exception e) {
					Logger.e("home get project list error", e);
				}
			}
		});
	}

	private void getProjectList() {
		SoapObject so;
		switch (type) {
		case SameArea:
			so = Config.sameAreaProject();
			break;
		case SamePrice:
			so = Config.samePriceProject();
			break;
		default:
			// Search is served by searchProjects, so no request is sent here.
			return;
		}
		so.addProperty("projectid", projectid);
		so.addProperty("pagesize", 50);
		so.addProperty("topN", 3);
		WSHelper.getData(getBaseContext(), WSHelper.UpdateType.CacheFirst, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener jobj) {
				try {
					List<Project> list = Project.parseArray(((JSONArray) jobj.nextValue()).getJSONObject(0)
							.getJSONArray("list"));
					mAdapter.setList(list);
				} catch (Exception e) {
					Logger.e("home get project list error", e);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object tag = v.getTag();
		// Only rows whose tag is the adapter's holder carry a project, so clicks on any other view
		// do nothing.
		if (tag instanceof ProjectListAdapter.ItemHolder) {
			Project p = ((ProjectListAdapter.ItemHolder) tag).data;
			Intent i = new Intent(ProjectListActivity.this, ProjectActivity.class);
			i.putExtra(Project.class.getSimpleName(), p);
			startActivity(i);
		}
	}

	/**
	 * The rows' phone button (android:onClick) dials the project's number, as in NewActivity.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.phone) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + v.getTag()));
			startActivity(intent);
		}
	}

	/**
	 * Both header buttons just close this screen.
	 */
	public void onBack(View v) {
		finish();
	}

	public void onMenu(View v) {
		finish();
	}

}
