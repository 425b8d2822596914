/*
 * Stand-in for the phone's address book, the ContactsContract provider, which Robolectric lacks.
 * It holds the contacts added to it and answers the queries that the app makes: the contacts
 * sorted by name, a contact's photo and a photo's data row. Register it with
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
package addressbook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressBookProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT_PHOTO = 2, DATA = 3;
	/** A contact's photo row id is its own id plus this. */
	private static final long PHOTO_ID_OFFSET = 1000;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA);
	}

	private final List<Object[]> contacts = new ArrayList<Object[]>(); // _id, photo_id, display_name
	private final Map<Long, byte[]> photos = new HashMap<Long, byte[]>(); // by photo id

	/** Adds a contact; photo is an encoded image, or null for none. */
	public synchronized void add(String name, byte[] photo) {
		long id = contacts.size() + 1;
		long photoId = photo == null ? 0 : id + PHOTO_ID_OFFSET;
		if (photo != null)
			photos.put(photoId, photo);
		contacts.add(new Object[] { id, photoId, name });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Projection, selection and sort order are ignored, and contacts always come sorted by name,
	 * unlike the real contacts provider, which applies them.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME });
			List<Object[]> sorted = new ArrayList<Object[]>(contacts);
			sorted.sort(Comparator.comparing(row -> (String) row[2]));
			for (Object[] row : sorted)
				cursor.addRow(row);
			return cursor;
		case CONTACT_PHOTO:
			return photo(photos.get(Long.parseLong(uri.getPathSegments().get(1)) + PHOTO_ID_OFFSET));
		case DATA:
			return photo(photos.get(ContentUris.parseId(uri)));
		default:
			return null;
		}
	}

	private static Cursor photo(byte[] bytes) {
		MatrixCursor cursor = new MatrixCursor(new String[] { Photo.PHOTO });
		if (bytes != null)
			cursor.addRow(new Object[] { bytes });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
