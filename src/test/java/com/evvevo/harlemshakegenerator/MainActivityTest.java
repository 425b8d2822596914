/*
 * Checks how MainActivity loads the address book's contacts using Host: the progress dialog stays
 * up while the background load waits, only contacts with a photo are kept, a restart does not add
 * them twice, an empty book leaves none, and cancelling the dialog finishes the activity. It also
 * covers the fake contacts and the contacts' round trip through a Parcel when the activity is
 * recreated.
 */
package com.evvevo.harlemshakegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import addressbook.AddressBookProvider;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsAndLoadsTheContactsWithAPhoto() throws Exception {
		Host.addressBook(Host.colours(3));
		MainActivity activity = Host.start().get();
		assertSame(activity.view, activity.findViewById(R.id.harlemShakeView));
		assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
		// The dialog stays up because Host.load has not yet run the queued background work.
		assertTrue(activity.progressDialog.isShowing());

		Host.load();
		// Three, not four: the contact without a photo is left out.
		assertEquals(3, activity.contacts.size());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void aRestartKeepsTheContactsOnce() throws Exception {
		Host.addressBook(Host.colours(2));
		ActivityController<MainActivity> controller = Host.start();
		Host.load();
		// After a restart the load runs again, yet the count stays at 2, so contacts are not
		// duplicated.
		controller.pause().stop().restart().resume();
		Host.load();
		assertEquals(2, controller.get().contacts.size());
	}

	@Test
	public void anEmptyAddressBookLeavesNoContacts() throws Exception {
		Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
		MainActivity activity = Host.start().get();
		Host.load();
		assertTrue(activity.contacts.isEmpty());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void cancellingTheProgressDialogFinishesTheActivity() throws Exception {
		Host.addressBook(Host.colours(3));
		MainActivity activity = Host.start().get();
		// Cancelled before any contacts are delivered.
		activity.progressDialog.cancel();
		Host.load();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fakeContactsAreTheSmallDrawables() {
		List<Contact> fakes = Host.start().get().getFakeContacts(null);
		assertEquals(1, fakes.size());
		// The one fake contact's bitmap is 72 pixels wide.
		assertEquals(72, fakes.get(0).getBitmap().getWidth());
	}

	@Test
	public void contactsSurviveRecreationThroughAParcel() throws Exception {
		int[] colours = Host.colours(2);
		Host.addressBook(colours);
		ActivityController<MainActivity> controller = Host.start();
		Host.load();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		// Writing the Bundle to a Parcel and reading it back makes the contacts go through
		// Contact.writeToParcel and CREATOR instead of staying as the same objects in memory.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());

		List<Contact> contacts = Robolectric.buildActivity(MainActivity.class).setup(restored).get().contacts;
		assertEquals(2, contacts.size());
		for (Contact contact : contacts) {
			// Pixel (20,20) is the centre of each 40x40 plain photo, so it must be one of the two
			// colours.
			int colour = contact.getBitmap().getPixel(20, 20);
			assertTrue(colour == colours[0] || colour == colours[1]);
		}
	}
}
