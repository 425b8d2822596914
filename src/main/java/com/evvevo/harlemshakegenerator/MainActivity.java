package com.evvevo.harlemshakegenerator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.evvevo.utils.MyApplication;
import com.evvevo.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private static final String CONTACTS = "CONTACTS";

	HarlemShakeView view;
	ProgressDialog progressDialog;
	ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create a progress dialog for contact loading.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.loading_contacts));

		setContentView(R.layout.activity_main);

		view = (HarlemShakeView) findViewById(R.id.harlemShakeView);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		EasyTracker.getInstance().activityStart(this);

		// Setup contacts to generate the harlem shake on the canvas. Once loaded, they are kept
		// across a stop and start.
		if (contacts.isEmpty())
			new ContactsAsyncTask(this).execute();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			if (view != null)
				view.onShare();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public List<Contact> getFakeContacts(ContactsAsyncTask task) {
		Context context = MyApplication.getAppContext();
		// Every drawable resource in R is a candidate; width below 500 filters out large images
		// such as the floor.
		int[] contactIDs = ResourceUtils.getAllResourceIDs(R.drawable.class);

		for (int id : contactIDs) {
			Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(id))
					.getBitmap();
			if (bitmap.getWidth() < 500) {
				Contact c = new Contact();
				c.setBitmap(bitmap);
				this.contacts.add(c);
			}
		}

		return contacts;
	}

	/**
	 * Gets the contacts with a photo from the phone.
	 * 
	 * @return A list of the phone contacts with a photo. If the task is
	 *         cancelled, it will return null.
	 */
	public List<Contact> getContacts(ContactsAsyncTask task) {
		// Query all contacts sorted by name
		Uri uri = Contacts.CONTENT_URI;
		ContentResolver cr = getContentResolver();
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		// The query result is used without a null check.
		Cursor cur = cr.query(uri, null, null, null, sortOrder);

		// No contacts. Return the current list.
		if (cur.getCount() <= 0) {
			cur.close();
			return contacts;
		}

		// While cursor has contacts, retrieve information. Contacts have to have a photo.
		while (cur.moveToNext()) {
			// If task has been cancelled, return null.
			if (task.isCancelled()) {
				cur.close();
				return null;
			}
			
			// Create a new contact object to add to the list of contacts.
			Contact c = new Contact();

			// Get contacts id, photo id and name.
			long id = cur.getLong(cur.getColumnIndex(Contacts._ID));
			long photoId = cur.getLong(cur.getColumnIndex(Contacts.PHOTO_ID));
			String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));

			// Load photo is there is any. A photo is mandatory.
			Bitmap bitmap = loadContactPhoto(cr, id, photoId);
			if (bitmap != null) {
				c.setId(id);
				c.setDisplayName(name);
				c.setPhotoId(photoId);
				c.setBitmap(bitmap);
				this.contacts.add(c);
			}
			
			// Stop once more than 100 contacts have been collected.
			if (this.contacts.size() > 100) {
				cur.close();
				return this.contacts;
			}
		}

		// Close cursor and return contacts.
		cur.close();
		return this.contacts;
	}

	public static Bitmap loadContactPhoto(ContentResolver cr, long id,
			long photo_id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		// The contact's own photo stream is tried first; the Data row for photo_id is the
		// fallback.
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		Bitmap bitmap = null;

		if (input != null) {
			bitmap = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("PHOTO", "first try failed to load photo");

			byte[] photoBytes = null;

			Uri photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photo_id);

			Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
							null, null, null);

			try {
				// The Photo column can be empty, leaving photoBytes null and the method returning
				// null.
				if (c.moveToFirst())
					photoBytes = c.getBlob(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}

			if (photoBytes != null)
				bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
			else
				Log.d("PHOTO", "second try also failed");
		}

		return bitmap;
	}

	static class ContactsAsyncTask extends AsyncTask<Void, Void, Boolean> {

		WeakReference<MainActivity> activity;

		public ContactsAsyncTask(MainActivity activity) {
			// A weak reference so the background task does not keep a destroyed activity alive.
			this.activity = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			MainActivity actv = activity.get();
			if (actv == null || actv.isFinishing())
				return;

			actv.progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel task if it isn't already finished.
					ContactsAsyncTask.this.cancel(true);
				}
			});
			actv.progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			MainActivity actv = activity.get();
			if (actv == null || actv.isFinishing())
				return true;

			// Results are added into the activity's contacts field; the return value is not used.
			actv.getContacts(this);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MainActivity actv = activity.get();
				// Skip when the activity is gone or the dialog was already dismissed, so init is
				// not run on a dead view.
				if (actv == null || 
						actv.isFinishing() || 
						actv.progressDialog == null  || 
						!actv.progressDialog.isShowing())
					return;

				// Dismiss the progress dialog
				try {
					actv.progressDialog.dismiss();
				} catch (Exception ex) {
					// Ignore
				}

				// Initialise the harlem shake view with the contacts.
				actv.view.setContacts(actv.contacts);
				actv.view.init();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			MainActivity actv = activity.get();
			if (actv == null || actv.isFinishing())
				return;

			// If it was cancelled, finish activity.
			actv.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Contact must be Parcelable for the list to be saved across recreation.
	    outState.putParcelableArrayList(CONTACTS, contacts);
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		contacts = savedInstanceState.getParcelableArrayList(CONTACTS);
	    super.onRestoreInstanceState(savedInstanceState);
	}
}
