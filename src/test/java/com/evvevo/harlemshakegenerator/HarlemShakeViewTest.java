/*
 * Drives the dancing scene through its render thread with Robolectric: each test calls play to
 * fill the address book, start MainActivity, attach a Host.Surface, deliver the contacts and wait
 * for frames. The helpers read every shaker's fields by reflection into snapshots of kind, photo
 * colour and position. Comparing two snapshots a few frames apart shows which kinds moved, and
 * pixel colours sampled from copied frames show what was drawn. The surface is destroyed after
 * each test so the render thread ends.
 */
package com.evvevo.harlemshakegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HarlemShakeViewTest {

	/**
	 * Colour expected at pixel (0,0) of every frame and of the shared image.
	 */
	private static final int FLOOR = 0xff4a2e1c;
	private MainActivity activity;
	private HarlemShakeView view;
	private Host.Surface surface;

	/**
	 * Starts the app on a surface with a contact for each photo colour. With focus the song starts;
	 * without it nothing moves, and the surface is 1600x788.
	 */
	private void play(int[] photos, boolean focus) throws Exception {
		Host.addressBook(photos);
		activity = Host.start().get();
		view = activity.view;
		// Without focus the view is laid out at 1600x788 before the surface is built, because
		// Host.Surface sizes its bitmap from the view's width and height.
		if (!focus)
			view.layout(0, 0, 1600, 788);
		surface = new Host.Surface(view);
		// Contacts are delivered once the surface exists, and focus comes last, so the song starts
		// on a scene that already has its dancers.
		Host.load();
		if (focus)
			view.onWindowFocusChanged(true);
		surface.frames();
	}

	@After
	public void destroySurface() {
		// Null when a test has already destroyed the surface itself, so it is not destroyed twice.
		if (surface != null)
			view.surfaceDestroyed(surface.holder);
	}

	/** The dancers in the order they are drawn, each with its kind, photo colour, x, y and z. */
	private Map<Object, List<Object>> dancers() {
		Map<Object, List<Object>> dancers = new LinkedHashMap<Object, List<Object>>();
		// Reads the shakers while holding the holder's monitor, the same lock Host.Surface.frame
		// takes when copying the screen.
		synchronized (surface.holder) {
			// Entries are keyed by shaker identity, and the LinkedHashMap keeps drawing order; the
			// colour is pixel (0,0) of the shaker's bitmap.
			for (Object shaker : Host.thread(view).shakers)
				dancers.put(shaker, List.of(shaker.getClass().getSimpleName(),
						((Bitmap) getField(shaker, "bitmap")).getPixel(0, 0), getField(shaker, "x"),
						getField(shaker, "y"), getField(shaker, "z")));
		}
		return dancers;
	}

	/** The kinds of dancer that moved over a few frames. */
	private Set<Object> moved() throws Exception {
		Map<Object, List<Object>> before = dancers();
		// Two waits of two frames each, so at least four frames are drawn between the snapshots.
		surface.frames();
		surface.frames();
		Set<Object> moved = new HashSet<Object>();
		// A dancer counts as moved if any value differs; one absent from the first snapshot
		// compares against null and also counts.
		for (Map.Entry<Object, List<Object>> dancer : dancers().entrySet())
			if (!dancer.getValue().equals(before.get(dancer.getKey())))
				moved.add(dancer.getValue().get(0));
		return moved;
	}

	private Set<Integer> colours(String kind) {
		Set<Integer> colours = new HashSet<Integer>();
		for (List<Object> dancer : dancers().values())
			if (dancer.get(0).equals(kind))
				colours.add((Integer) dancer.get(1));
		return colours;
	}

	private static Set<Integer> colours(Bitmap frame) {
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		Set<Integer> colours = new HashSet<Integer>();
		for (int pixel : pixels)
			colours.add(pixel);
		return colours;
	}

	@Test
	public void everyoneDancesAfterSixteenSecondsOfSong() throws Exception {
		play(Host.colours(12), true);
		List<Object> kinds = new ArrayList<Object>();
		for (List<Object> dancer : dancers().values())
			kinds.add(dancer.get(0));
		// Twelve photos give 1 + 9 + 2 = 12 dancers; the contact without a photo adds none.
		assertEquals(1, kinds.stream().filter("HelmetShaker"::equals).count());
		assertEquals(9, kinds.stream().filter("InitialShaker"::equals).count());
		assertEquals(2, kinds.stream().filter("AfterShaker"::equals).count());

		assertEquals(Set.of("HelmetShaker"), moved());
		Bitmap frame = surface.frame();
		Set<Integer> drawn = colours(frame);
		assertEquals(FLOOR, frame.getPixel(0, 0));
		assertTrue(drawn.containsAll(colours("HelmetShaker")));
		// removeAll returning false means no after-shaker colour was found in the frame.
		assertFalse(drawn.removeAll(colours("AfterShaker")));
		// The bottom-right 100x20 strip holds more than one colour, so something is drawn over the
		// floor there.
		Set<Integer> watermark = colours(Bitmap.createBitmap(frame, frame.getWidth() - 100, frame.getHeight() - 20, 100, 20));
		assertTrue(watermark.size() > 1);

		Host.play(17000);
		assertEquals(Set.of("HelmetShaker", "InitialShaker", "AfterShaker"), moved());
		for (int i = 0; i < 5; i++)
			drawn.addAll(colours(surface.frame()));
		assertTrue(drawn.containsAll(colours("AfterShaker")));
		float far = Float.MAX_VALUE;
		for (List<Object> dancer : dancers().values()) {
			// z must never rise along drawing order, so farther dancers are drawn before nearer
			// ones.
			assertTrue("drawn far to near", (Float) dancer.get(4) <= far);
			far = (Float) dancer.get(4);
		}

		Set<Object> cast = dancers().keySet();
		// 17000 + 13000 brings the clock to the full 30000 ms song; the song then plays again from
		// below 16 s with 12 dancers, none of them the earlier objects.
		Host.play(Host.SONG_LENGTH - 17000);
		surface.frames();
		MediaPlayer player = getField(view, "player");
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() < 16000);
		assertEquals(12, dancers().size());
		assertFalse(dancers().keySet().removeAll(cast));
	}

	@Test
	public void losingTheWindowFocusPausesTheSceneAndTheSong() throws Exception {
		play(Host.colours(12), true);
		MediaPlayer player = getField(view, "player");
		// After one wait for frames following the focus loss, further frames show no movement and
		// the player is paused.
		view.onWindowFocusChanged(false);
		surface.frames();
		assertTrue(moved().isEmpty());
		assertFalse(player.isPlaying());

		view.onWindowFocusChanged(true);
		assertEquals(Set.of("HelmetShaker"), moved());
		assertTrue(player.isPlaying());
	}

	@Test
	public void shareSavesTheFrameOrShowsTheStorageError() throws Exception {
		play(Host.colours(3), true);
		// With storage unmounted, only the error toast appears and no activity is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.error_sd), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared file lies in a folder named after the album, and its decoded width and corner
		// pixel match the view and the floor.
		File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(activity.getString(R.string.album_name), image.getParentFile().getName());
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(image));
		assertEquals(view.getWidth(), saved.getWidth());
		assertEquals(FLOOR, saved.getPixel(0, 0));
	}

	@Test
	public void surfaceDestroyedEndsTheRenderThread() throws Exception {
		play(Host.colours(3), true);
		view.surfaceDestroyed(surface.holder);
		// Cleared so destroySurface does not destroy it again.
		surface = null;
		assertFalse(Host.thread(view).isAlive());
	}

	@Test
	public void aDancerAtTheCentreStandsAcrossTheMiddleOfAWideSurface() throws Exception {
		// One red contact on the unfocused 1600-wide surface, so nothing moves between frames.
		play(new int[] { 0xffff0000 }, false);
		Bitmap frame = surface.frame();
		int left = frame.getWidth(), right = 0;
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++)
				if (frame.getPixel(x, y) == 0xffff0000) {
					left = Math.min(left, x);
					// right is one past the last red column; a dancer spanning 700 to 899 gives
					// 700 + 900 = 1600, centred within 2 pixels.
					right = Math.max(right, x + 1);
				}
		assertEquals(1600, left + right, 2);
	}
}
