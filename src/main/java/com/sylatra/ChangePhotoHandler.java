/*
 * Lets the user replace their profile photo. showSourceDialog offers camera or gallery, and the
 * chosen launcher starts an activity for result with request code 5 (camera) or 4 (gallery). The
 * host activity must forward its results to onActivityResult. That method hands the image to
 * CropImage, which is given the user's photo path plus ".tmp" as a URI. When the crop result comes
 * back, the tmp file replaces the photo file and UploadPhotoTask runs, calling onDone whether the
 * upload succeeds or fails.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class ChangePhotoHandler {
	private final Activity activity;
	private final Runnable onDone;

	public ChangePhotoHandler(Activity activity, Runnable onDone) {
		this.activity = activity;
		this.onDone = onDone;
	}

	private File photoFile() {
		return new File(AppDirectories.INSTANCE.getStorageDir(), "me_photo.jpg");
	}

	/**
	 * Index 0 is the camera because showSourceDialog lists "take a picture" first; any other index
	 * opens the gallery.
	 */
	private void onSourceChosen(DialogInterface dialogInterface, int i) {
		if (i == 0) {
			launchCamera();
		} else {
			launchGallery();
		}
	}

	private void startUpload() {
		AsyncTaskRunner.execute(new UploadPhotoTask(activity, onDone), new Void[0]);
	}

	/**
	 * The order of items matters, since onSourceChosen maps index 0 to the camera and everything
	 * else to the gallery.
	 */
	void showSourceDialog() {
		final String[] items = {
			activity.getString(R.string.select_take_a_picture),
			activity.getString(R.string.select_pick_from_gallery), };

		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
		dialogBuilder.setTitle(activity.getString(R.string.title_select_photo));
		dialogBuilder.setItems(items, this::onSourceChosen);
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes into photoFile through a FileProvider URI for authority "com.sylatra"
		// and does not return the image in the intent, so case 5 below reads photoFile instead of
		// data.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
			"com.sylatra", photoFile()));
		activity.startActivityForResult(Intent.createChooser(intent, null), 5);
	}

	void launchGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(intent, null), 4);
	}

	/**
	 * Returns true only when it handled the result. A non-OK result returns false before the
	 * request code is checked, so a cancelled crop leaves the tmp file and photoFile as they were.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return false;

		switch (requestCode) {
			case 4:
			case 5:
				UserInfo info = AppState.INSTANCE.getUserInfo();
				// Any earlier tmp file is removed so that the exists() check after the crop only
				// sees new output; File.delete also returns false when there is no file, so this
				// warning is logged on a first run too.
				File temporaryFile = new File(info.getFilePath() + ".tmp");
				if (!temporaryFile.delete()) {
					SylatraLog.logWarning("ChangePhotoHandler", "cannot delete " + temporaryFile);
				}
				// For a gallery pick (4) the image URI arrives in data; for the camera (5) it was
				// written to photoFile.
				CropImage.activity(requestCode == 4 ? data.getData() :
					Uri.fromFile(photoFile()))
					.i(320, 320)
					.c(1, 1)
					.f(Bitmap.CompressFormat.JPEG)
					.g(90)
					.d(CropImageView.CropShape.OVAL)
					.e(true)
					.h(Uri.fromFile(temporaryFile))
					.k(activity);
				return true;

			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
				// cropped photo is expected in the ".tmp" file
				UserInfo userInfo = AppState.INSTANCE.getUserInfo();
				File src = new File(userInfo.getFilePath() + ".tmp");
				// If the crop left no tmp file, no upload starts, but photoFile is still deleted
				// below.
				if (src.exists()) {
					File dest = new File(userInfo.getFilePath());
					// Removes the old photo first so the rename has a free target. Both failures
					// are only logged, and the upload still starts.
					if (dest.exists() && !dest.delete()) {
						SylatraLog.logError("ChangePhotoHandler", "cannot delete profile photo " + dest);
					}
					if (!src.renameTo(dest)) {
						SylatraLog.logError("ChangePhotoHandler", "cannot rename profile photo " + src + " to " + dest);
					}

					startUpload();
				}

				// Runs after every crop result; after a gallery pick the file usually does not
				// exist, so the warning is logged then.
				File photoFile = photoFile();
				if (!photoFile.delete()) {
					SylatraLog.logWarning("ChangePhotoHandler", "cannot delete " + photoFile().getAbsolutePath());
				}
				return true;
		}
		return false;
	}

	/**
	 * computeResult yields null on success or the server's error text, and onResult casts that to
	 * a String for onUploadResult.
	 */
	private static class UploadPhotoTask extends AsyncProgressTask {
		private final Runnable onDone;

		UploadPhotoTask(Activity activity, Runnable onDone) {
			super(activity);
			this.onDone = onDone;
		}

		@Override
		public String getProgressMessage(Context context) {
			return context.getString(R.string.progress_updating);
		}

		@Override
		protected void onResult(Activity activity, Object o) {
			onUploadResult(activity, (String) o);
		}

		/**
		 * A null message means success: the user info is saved and a confirmation is toasted;
		 * otherwise the message itself is toasted. onDone runs in both cases.
		 */
		protected void onUploadResult(Activity activity, String message) {
			if (message == null) {
				AppState.INSTANCE.getUserInfo().save();
				Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.toast_photo_updated), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			onDone.run();
		}

		@Override
		protected String computeResult() {
			// A ServerException becomes its localized message, so failures reach the UI as a
			// non-null string.
			try {
				AppState.INSTANCE.updatePicture();
				return null;
			} catch (ServerException e) {
				return e.getLocalizedMessage();
			}
		}
	}
}
