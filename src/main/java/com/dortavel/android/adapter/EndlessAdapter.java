/*
 * Adds endless paging to a list by wrapping an adapter with the rows loaded so far. A trailing
 * pending row starts a background load when the list asks to draw it, and the result is handed
 * back to the UI thread. Paging state is the keep-on flag and the loading flag. Both are changed
 * only on the UI thread, in getView and in the posted result.
 */
package com.dortavel.android.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.dortavel.android.Logger;

/**
 * Pages a list in: shows the wrapped adapter's rows and, while more may follow, one pending row
 * after them. When the list shows the pending row, cacheInBackground runs on a worker thread to
 * fetch the next page, then appendCachedData runs on the UI thread to add it. Paging stops once
 * cacheInBackground returns false or throws.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private Context mContext;
	private ListAdapter mWrapped;
	private int mPendingResource;
	private View mPendingView;
	/**
	 * True while one extra pending row follows the wrapped rows; it becomes false once a page
	 * reports no more or fails.
	 */
	private boolean mKeepOnAppending;
	/**
	 * Keeps a second worker from starting while one is running, since the list may draw the
	 * pending row many times.
	 */
	private boolean mLoading = false;
	/**
	 * Bound to the main looper, so results posted from the worker always run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource,
			boolean keepOnAppending) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mKeepOnAppending = keepOnAppending;
		// Changes of the wrapped rows reach the list through this adapter.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches the next page; runs on a worker thread. Returns whether more pages follow.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds the page that cacheInBackground fetched; runs on the UI thread.
	 */
	protected abstract void appendCachedData();

	private boolean isPending(int position) {
		// For example, with 20 wrapped rows and paging on, the count is 21 and only position 20 is
		// the pending row.
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		// The pending row needs no type of its own because it is marked as ignored below.
		return mWrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The pending row is kept here, not recycled by the list.
		return isPending(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the pending row is never enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isPending(position) ? false : mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			// Inflated once and shown again on every later request for the pending row.
			mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
		}
		if (!mLoading) {
			mLoading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadPage();
				}
			}).start();
		}
		return mPendingView;
	}

	/**
	 * Worker thread: fetch one page, then hand it to the UI thread.
	 */
	private void loadPage() {
		// Both flags start false, so a thrown exception leaves more false and paging stops after
		// this attempt.
		boolean more = false;
		boolean fetched = false;
		try {
			more = cacheInBackground();
			fetched = true;
		} catch (Exception e) {
			Logger.e("load more error", e);
		}
		final boolean keepOn = more;
		final boolean append = fetched;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Set before the list is told, so the next getCount already drops the pending row
				// when no more pages follow.
				mKeepOnAppending = keepOn;
				// Cleared on the UI thread, in the same place getView reads it, so the flag needs
				// no locking.
				mLoading = false;
				if (append) {
					appendCachedData();
				}
				// Runs after the append, so the list recounts with the new rows and the pending
				// row's new state.
				notifyDataSetChanged();
			}
		});
	}
}
