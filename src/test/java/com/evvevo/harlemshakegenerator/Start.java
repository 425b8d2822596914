package com.evvevo.harlemshakegenerator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host would: the address book holds a dozen contacts with a photo and one
 * without; the scene plays past the moment when everyone dances, then Share saves the frame under
 * target/storage. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.addressBook(Host.colours(12));
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		// Unlike HarlemShakeViewTest.play, the surface exists before the load.
		Host.Surface surface = new Host.Surface(activity.view);
		Host.load();
		activity.view.onWindowFocusChanged(true);
		// Twenty one-second steps pass the sixteen-second mark. Each step waits for frames so that
		// drawing keeps up with the clock.
		for (int second = 0; second < 20; second++) {
			Host.play(1000);
			surface.frames();
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Under Maven's target folder, so the shared image stays after the run.
		ShadowEnvironment.setExternalStoragePublicDirectory(new File("target/storage").getAbsoluteFile().toPath());
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

		System.out.println("Contacts loaded: " + activity.contacts.size());
		System.out.println("Dancers: " + Host.thread(activity.view).shakers.size());
		System.out.println("Shared image: " + share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The surface is destroyed first, which ends the render thread before the activity is torn
		// down.
		activity.view.surfaceDestroyed(surface.holder);
		controller.pause().stop().destroy();
	}
}
