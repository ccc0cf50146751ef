/*
 * Wraps another SpinnerAdapter and puts a placeholder row in front of its rows, so a spinner can
 * show a prompt until the user picks something. Every position-based call subtracts one before
 * delegating, and getCount adds one. The placeholder is disabled and appears in the drop-down list
 * as an empty View. Observers, emptiness and stable ids go straight to the wrapped adapter, which
 * stays the owner of the data.
 */
package sylelor.forms;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Row 0 shows the "nothing selected" layout and its item is null; rows from 1 are the wrapped
 * adapter's rows 0, 1, ...
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {
	protected SpinnerAdapter adapter;
	protected int nothingSelectedLayout;
	protected Context context;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		this.adapter = adapter;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return LayoutInflater.from(context).inflate(nothingSelectedLayout, parent, false);
		// convertView is dropped and null passed on, so the wrapped adapter builds a new view
		// every time; with a single view type, a recycled view could be the placeholder layout
		// from position 0.
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// the placeholder is not offered in the list
		if (position == 0)
			return new View(context);
		return adapter.getDropDownView(position - 1, null, parent);
	}

	@Override
	public int getCount() {
		// A wrapped adapter with 3 rows gives 4: the placeholder at 0 and wrapped rows 0 to 2 at
		// positions 1 to 3.
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the outer positions, not the wrapped adapter's ids, so the placeholder gets id
		// 0.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// One view type for every row, placeholder included, so the spinner may hand any row's
		// view back as convertView for any other row.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// This follows the wrapped adapter even though getCount is never below 1.
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Not every item is enabled, because position 0 is disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the placeholder is disabled; together with its empty drop-down view, it cannot be
		// picked from the list.
		return position != 0;
	}
}
