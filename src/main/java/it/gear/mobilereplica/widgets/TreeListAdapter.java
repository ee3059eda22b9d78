/*
 * Flattens a tree of PDFIndex entries into the rows of a list adapter. mRows and mDepths are
 * parallel lists that addRows rebuilds from the roots on every notifyDataSetChanged, so a row's
 * indent level is the value at the same position in mDepths. The expanded state is kept per entry
 * in mExpanded. A tap on a toggle flips its entry there and triggers the rebuild, which getView
 * then reads.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.gear.mobilereplica.model.PDFIndex;

/**
 * Shows a PDF outline as an expandable tree. Each row has a +/- control that opens or closes the
 * entry's children, and the entry's title, whose tag is its page (Integer) and whose click
 * listener is the one given.
 */
public class TreeListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<PDFIndex> mRoots;
	private final View.OnClickListener mEntryListener;
	/**
	 * PDFIndex keeps Object's equals and hashCode, so entries are matched by identity; two entries
	 * with the same title and page stay separate.
	 */
	private final Set<PDFIndex> mExpanded = new HashSet<>();
	private final List<PDFIndex> mRows = new ArrayList<>();
	private final List<Integer> mDepths = new ArrayList<>();

	private final View.OnClickListener mToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The toggle's tag is the row position set in getView, so it indexes mRows as it was
			// when that row was last bound.
			PDFIndex entry = mRows.get((Integer) v.getTag());
			// remove returns false when the entry was not expanded, so this flips its state either
			// way.
			if (!mExpanded.remove(entry)) {
				mExpanded.add(entry);
			}
			notifyDataSetChanged();
		}
	};

	public TreeListAdapter(Context context, List<PDFIndex> roots, View.OnClickListener onEntryClick) {
		mContext = context;
		mRoots = roots;
		mEntryListener = onEntryClick;
		addRows(roots, 0);
	}

	// the visible rows: each entry, followed by its children when it is expanded
	private void addRows(List<PDFIndex> entries, int depth) {
		for (PDFIndex entry : entries) {
			mRows.add(entry);
			mDepths.add(depth);
			if (mExpanded.contains(entry)) {
				addRows(entry.getFigli(), depth + 1);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Rows are rebuilt from the roots, so collapsing a parent hides its whole subtree even if
		// descendants are still marked expanded; they reappear expanded when the parent is
		// reopened.
		mRows.clear();
		mDepths.clear();
		addRows(mRoots, 0);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This is 12 dp in pixels; at density 2 it is 24 px.
		int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			TextView toggle = new TextView(mContext);
			toggle.setPadding(pad, pad, pad, pad);
			toggle.setMinWidth(4 * pad);
			toggle.setOnClickListener(mToggleListener);
			TextView title = new TextView(mContext);
			title.setPadding(0, pad, pad, pad);
			title.setOnClickListener(mEntryListener);
			row.addView(toggle);
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		PDFIndex entry = mRows.get(position);
		// The indent is 2 * pad per level: depth 2 at pad 24 gives 96 px of left padding.
		row.setPadding(2 * pad * mDepths.get(position), 0, 0, 0);
		TextView toggle = (TextView) row.getChildAt(0);
		toggle.setText(entry.getFigli().isEmpty() ? "" : mExpanded.contains(entry) ? "\u2212" : "+");
		toggle.setTag(position);
		TextView title = (TextView) row.getChildAt(1);
		title.setText(entry.getTitoloIndice());
		// The page is boxed as an Integer in the tag, so the entry listener can read it back with
		// getTag.
		title.setTag(Integer.valueOf(entry.getNumeroPagina()));
		return row;
	}
}
