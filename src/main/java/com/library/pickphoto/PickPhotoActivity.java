/*
 * Turns a camera shot or a gallery pick into a file path. onCreate starts the picker chosen by the
 * static getPhotoFromCamera flag. onActivityResult writes the image to a cache file, reports the
 * path or a reason to the static iPickPhotoListener, and finishes. Both statics must be set before
 * the activity starts, because the result handler reads them again.
 */
package com.library.pickphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started by ActivityAction.PickPhotoFromGallery. It opens the gallery picker or the camera, saves
 * the photo to the cache folder and hands the file's path to iPickPhotoListener, then closes.
 */
public class PickPhotoActivity extends Activity {
	public static IPickPhotoResult iPickPhotoListener = null;
	public static boolean getPhotoFromCamera = false;
	private static final int REQUEST_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getPhotoFromCamera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				: new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			iPickPhotoListener.onPickPhotoFail("PICK_PHOTO_CANCELED");
		} else {
			try {
				// The name is fixed, so each pick overwrites the previous file.
				File file = new File(getCacheDir(), "picked_photo.jpg");
				OutputStream out = new FileOutputStream(file);
				try {
					// The camera returns a Bitmap in the data extra, saved as JPEG at quality 100;
					// a gallery pick returns a content Uri whose bytes are copied unchanged.
					if (getPhotoFromCamera) {
						((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
					} else {
						InputStream in = getContentResolver().openInputStream(data.getData());
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
						in.close();
					}
				} finally {
					out.close();
				}
				iPickPhotoListener.onPickPhotoSuccess(file.getAbsolutePath());
			} catch (Exception e) {
				// Any failure, such as a missing extra or an unreadable Uri, is reported as
				// PICK_PHOTO_FAIL_READ.
				iPickPhotoListener.onPickPhotoFail("PICK_PHOTO_FAIL_READ");
			}
		}
		finish();
	}
}
