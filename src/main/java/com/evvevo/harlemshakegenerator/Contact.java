/*
 * Holds a contact's id, display name, photo id and decoded photo, filled through setters, and
 * flattens them to a Parcel and back so a list of contacts can be kept in saved state.
 */
package com.evvevo.harlemshakegenerator;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact with its photo, as shown by a shaker.
 */
public class Contact implements Parcelable {

	private long id;
	private String displayName;
	private long photoId;
	private Bitmap bitmap;

	public Contact() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other puts values into the wrong fields.
	 */
	private Contact(Parcel in) {
		id = in.readLong();
		displayName = in.readString();
		photoId = in.readLong();
		bitmap = in.readParcelable(Bitmap.class.getClassLoader());
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(displayName);
		dest.writeLong(photoId);
		// A null bitmap is written as a null marker and read back as null.
		dest.writeParcelable(bitmap, flags);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
