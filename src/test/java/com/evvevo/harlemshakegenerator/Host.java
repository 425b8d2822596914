package com.evvevo.harlemshakegenerator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import addressbook.AddressBookProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out, shared by Start and the tests: the address book,
 * the song's length, a surface for the view and the window focus.
 */
class Host {

	static final int SONG_LENGTH = 30000;
	/**
	 * Holds AsyncTask work instead of running it, so load() decides when the contacts arrive.
	 */
	private static final ConcurrentLinkedQueue<Runnable> background = new ConcurrentLinkedQueue<Runnable>();

	/** The address book gets a contact with a plain photo of each colour, and one without a photo. */
	static void addressBook(int... colours) {
		AddressBookProvider book = Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
		for (int i = 0; i < colours.length; i++) {
			// A plain 40x40 photo, so any of its pixels gives the contact's colour.
			Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			photo.eraseColor(colours[i]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 100, png);
			// The provider sorts by name as strings, so "Dancer 10" comes before "Dancer 2".
			book.add("Dancer " + i, png.toByteArray());
		}
		// Always added, so the book holds one more contact than there are colours.
		book.add("No Photo", null);
	}

	static int[] colours(int count) {
		int[] colours = new int[count];
		// Hues are evenly spaced at full saturation and value. For example, a count of 3 gives
		// hues 0, 120 and 240: red, green and blue.
		for (int i = 0; i < count; i++)
			colours[i] = Color.HSVToColor(new float[] { i * 360f / count, 1, 1 });
		return colours;
	}

	/** Starts MainActivity; its contacts wait in the background until load(). */
	static ActivityController<MainActivity> start() {
		// Must be set before setup, because setup starts the contacts' load.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Gives the song a length of 30000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evvevo.harlemshakegenerator/"
				+ R.raw.harlem_shake), new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the contacts' background load on its own thread and delivers the result. */
	static void load() throws InterruptedException {
		// Drains the queue, including any work queued while earlier work runs.
		Thread worker = new Thread(() -> {
			for (Runnable work; (work = background.poll()) != null;)
				work.run();
		});
		worker.start();
		worker.join();
		// Idling the main looper delivers the load's result to the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the song's clock on. */
	static void play(long millis) {
		// The song's clock moves only with the paused main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static HarlemShakeView.HarlemShakeThread thread(HarlemShakeView view) {
		return ReflectionHelpers.getField(view, "thread");
	}

	/** A surface of the view's size: lockCanvas draws on the screen bitmap, and posted frames are counted. */
	static class Surface {
		final HarlemShakeView view;
		final Bitmap screen;
		final SurfaceHolder holder;
		private final Semaphore posted = new Semaphore(0);

		Surface(HarlemShakeView view) {
			this.view = view;
			screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			// Any other method returns null. A method with a primitive result would then throw on
			// unboxing, so the view may call only methods that return an object or nothing.
			holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
						// Every lockCanvas gives a new Canvas on the same screen bitmap.
						if (method.getName().equals("lockCanvas"))
							return new Canvas(screen);
						if (method.getName().equals("unlockCanvasAndPost"))
							posted.release();
						return null;
					});
			view.surfaceCreated(holder);
			view.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
		}

		/** Waits for two more frames, so that the last one was drawn wholly after the call. */
		void frames() throws InterruptedException {
			// Frames posted earlier are dropped. The first frame counted may have begun before
			// this call.
			posted.drainPermits();
			// Fails after 10 seconds if rendering has stopped.
			assertTrue("no frame drawn", posted.tryAcquire(2, 10, TimeUnit.SECONDS));
		}

		/** A copy of the screen as the last frame left it. */
		Bitmap frame() throws InterruptedException {
			frames();
			// The copy is taken under the holder's lock, so a frame being drawn does not show half
			// done.
			synchronized (holder) {
				return screen.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}
}
