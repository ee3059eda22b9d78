/*
 * Displays the bitmap held in DataHolder.mMediaBitmap through a PhotoViewerManager and closes when
 * the user touches outside the window. Unless the Reserved extra is true, a share button writes
 * that bitmap to a JPEG under the controller's attachment path and offers it to other apps through
 * a FileProvider URI. Any failure while sharing shows a generic error dialog. The manager is
 * cleaned up in onDestroy.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.photoviewer.PhotoViewerManager;
import it.gear.wki.edicolapro.R;

import java.io.File;

public class PhotoViewerActivity extends Activity {

	private PhotoViewerManager mPhotoViewerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_viewer);

		setFinishOnTouchOutside(true);

		ImageView imageView = findViewById(R.id.image_view);
		imageView.setImageBitmap(DataHolder.mMediaBitmap);
		mPhotoViewerManager = new PhotoViewerManager(imageView);

		// Reserved content hides the share button, so its click listener cannot be reached.
		if(getIntent().getBooleanExtra("Reserved", false)){
			findViewById(R.id.share).setVisibility(View.GONE);
		}

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try{
					String path = PDFController.getInstance().createAttachmentPublicPath(PhotoViewerActivity.this, true);
					// Every share writes to the same file name, so each share replaces the
					// previous temporary image.
					path += "temporary_file.jpg";
					File file = Common.saveBitmapToFile(DataHolder.mMediaBitmap, path);

					Intent intent = new Intent(Intent.ACTION_SEND); 
					// The shared URI comes from FileProvider with the package name plus
					// ".provider" as authority, which must match a provider declared for the app.
					intent.setType("image/jpeg");
					//use FileProvider to share uris
					intent.putExtra(Intent.EXTRA_STREAM,
							FileProvider.getUriForFile(PhotoViewerActivity.this,
									getApplicationContext().getPackageName()
											+ ".provider", file));
					startActivity(Intent.createChooser(intent, getString(R.string.share_via)));

				}catch(Exception e){
					e.printStackTrace();
					new MobileReplicaDialog(PhotoViewerActivity.this, getString(R.string.unhandled_exception_message)).show();
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mPhotoViewerManager != null) {
			mPhotoViewerManager.cleanup();
		}
	}
}
