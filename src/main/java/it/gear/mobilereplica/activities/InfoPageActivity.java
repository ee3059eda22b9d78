package it.gear.mobilereplica.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page "ContentUrl" under the title "Title": the info pages of the settings
 * (privacy, faq, licence, notices, contacts), from the intents of xml/settings.
 */
public class InfoPageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Title"));

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("ContentUrl"));
	}
}
