/*
 * Presents the current search hits held by PDFController as a list inside an alert dialog anchored
 * near the top-right corner. An inner adapter reads the result vector taken from the controller
 * and bolds the query inside each line snippet. Picking a row reports its page number to the
 * controller's search result callback and closes both the dialog and the activity, while
 * cancelling just closes them. The activity also registers itself with the controller, so the
 * controller can close it through onCloseActivity.
 */
package it.gear.mobilereplica.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.wki.edicolapro.R;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PDFSearchResultActivity extends ListActivity implements Callbacks.ICloseActivityCallback{

	/**
	 * Taken from the controller in onCreate; a null value shows an empty list.
	 */
	private Vector<PDFSearchResult> listData;
	private AlertDialog dialog;
	private AlertDialog.Builder searchResult;
	private String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		query = getIntent().getStringExtra("QUERY");
		listData = PDFController.getInstance().getSearchResultsVector();

		ListView view = new ListView(this);
		// The divider fades from transparent at both ends to the ceruleo colour in the middle, and
		// is 2 pixels high.
		int[] colors = {0, getResources().getColor(R.color.ceruleo), 0};
		Drawable listDivider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		view.setDivider(listDivider);
		view.setDividerHeight(2);
		
		view.setAdapter(new SearchListAdapter());
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				// Only the hit's page number is passed on. The dialog is dismissed before
				// finishing so that its window does not outlive the activity.
				PDFController.getInstance().getSearchResultCallback().onSearchResultItemSelected((listData.get(position)).getPageNumber());
				if(null != dialog) dialog.dismiss();				    
				finish();
			}
		});

		searchResult = new AlertDialog.Builder(this);
		searchResult.setView(view);
		
		searchResult.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				
				if(null != dialogInterface) dialogInterface.dismiss();
				finish();			
			}
		});
		dialog = searchResult.create();
		WindowManager.LayoutParams  lp = dialog.getWindow().getAttributes();
		// Pins the dialog to the top-right of the screen, 100 pixels down from the top.
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.y=100;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		// Registered after the dialog is shown; from then on onCloseActivity lets the controller
		// close the dialog and the activity together.
		PDFController.getInstance().setCloseActivityCallback(this);
	}

	@Override
	public void onCloseActivity() {

		if(null != dialog) dialog.dismiss();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Dismissing here also covers paths that finish the activity without closing the dialog,
		// since a dialog still showing after its activity is destroyed leaks its window.
		if(null != dialog) dialog.dismiss();
	}


	private class SearchListAdapter implements ListAdapter{

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Observers are ignored, so the list is never notified of changes to listData.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getCount() {
			return (null == listData ? 0 : listData.size());
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PDFSearchResult currentItem = (PDFSearchResult)getItem(position);

			// A row view is inflated only when the list has none to recycle; its ViewHolder tag
			// travels with the view when it is reused.
			if( convertView == null ){

				convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_result_list_item, null);
				convertView.setTag(new ViewHolder(convertView));				
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.getPageNumber().setText(Integer.toString(currentItem.getPageNumber()));

			TextView snippetTV = holder.getLineSnippet();
			String snippet = currentItem.getLineSnippet();
			SpannableString snippetSpan = new SpannableString(snippet);
			try{
				if(query != null){
					// Bolds only the first case-insensitive match. For example, the query "budget"
					// in the snippet "The Budget vote" is found at index 4, so the span runs from
					// 4 to 10.
					snippetSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
							StringUtils.indexOfIgnoreCase(snippet, query), StringUtils.indexOfIgnoreCase(snippet, query) + query.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}catch(Exception e){
				// query not found in the snippet: show it without highlighting
			}		

			snippetTV.setText(snippetSpan);		

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the row positions returned by getItemId.
			return true;
		}

		@Override
		public boolean isEmpty() {
			return (null == listData || 0 == listData.size());
		}

		/**
		 * Looks up each child view on first request and caches it, so a recycled row calls
		 * findViewById at most once per child.
		 */
		private class ViewHolder {

			private TextView pageNumber = null;
			private TextView lineSnippet= null;    	
			private View mRow = null;

			public ViewHolder(View row) {
				this.mRow = row;
			}

			public TextView getPageNumber(){
				if(null == pageNumber) pageNumber = mRow.findViewById(R.id.page_num);
				return pageNumber;
			}

			public TextView getLineSnippet(){
				if(null == lineSnippet) lineSnippet= mRow.findViewById(R.id.line_snippet);
				return lineSnippet;
			}        
		}
	}
}
