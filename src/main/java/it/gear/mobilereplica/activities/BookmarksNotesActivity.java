package it.gear.mobilereplica.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.gear.mobilereplica.fragments.BookmarksNotesFragment;
import it.gear.wki.edicolapro.R;

/**
 * Hosts the list of all bookmarks and notes (DataHolder.mBookmarksNotes); the optional extra
 * "PROD_CODE" of the launch intent limits it to one product.
 */
public class BookmarksNotesActivity extends AppCompatActivity {

	private BookmarksNotesFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_notes_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mFragment = (BookmarksNotesFragment) getSupportFragmentManager().findFragmentById(R.id.bookmarks_container);
		if (mFragment == null) {
			mFragment = new BookmarksNotesFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.bookmarks_container, mFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the fragment binds fav_search and hides fav_notes and language_filter_item
		getMenuInflater().inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.main_sort).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// a showing coach mark is closed first
		if (!mFragment.performShowCaseClick())
			super.onBackPressed();
	}
}
