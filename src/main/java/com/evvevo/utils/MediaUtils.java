package com.evvevo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import evvevo.utils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtils {

	/**
	 * Saves the bitmap as a PNG in the album folder on external storage and
	 * offers to share it. Shows an error instead when it can't be saved.
	 */
	public static void shareBitmap(Context context, Bitmap bitmap, String albumName, String subject) {
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		// The time in the name gives each share a new file instead of overwriting the last one.
		File file = new File(album, albumName + "_" + System.currentTimeMillis() + ".png");
		boolean saved = false;

		// Nothing is written unless storage is mounted and the album folder exists or can be made.
		// Either failure leads to the error toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (album.isDirectory() || album.mkdirs())) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				// compress returns false when it fails, so saved stays false.
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				// Not saved: the error is shown below
			}
		}

		if (!saved) {
			Toast.makeText(context, R.string.error_sd, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		// The receiving app reads the saved PNG through this file URI.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(share, null));
	}
}
