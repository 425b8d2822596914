package com.evvevo.harlemshakegenerator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvevo.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HarlemShakeView extends SurfaceView implements
		SurfaceHolder.Callback {

	private static final String TAG = "HarlemShakeView";

	private List<Contact> contacts;

	/**
	 * Playback position in milliseconds at which every shaker starts moving and the AfterShaker
	 * instances become visible.
	 */
	private static final int SHAKE_MOMENT = 16000;

	private HarlemShakeThread thread;
	private MediaPlayer player;

	Bitmap floor;
	Bitmap bitmap;
	Canvas bitmapCanvas;
	/**
	 * tx, ty centre the projection on the view; sx, sy scale a 800x394 reference layout to the
	 * surface, e.g. a 1600x788 surface gives sx = sy = 2.
	 */
	float tx, ty, sx, sy; // Transformation parameters
	Matrix floorMatrix; // Floor matrix

	// Context as saved by the parent
	private Context activitycontext;

	// Define the watermark's paint object
	Paint waterMarkPaint;

	public HarlemShakeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Register activity as a callback for surface related events
		SurfaceHolder holder = getHolder();
		holder.setKeepScreenOn(true);

		activitycontext = context;
		holder.addCallback(this);

		// Initiate all the watermark's paint stuff.
		waterMarkPaint = new Paint();
		waterMarkPaint.setAntiAlias(true);
		waterMarkPaint.setTextSize(15);
		waterMarkPaint.setColor(0x55ffffff);
		waterMarkPaint.setStyle(Paint.Style.FILL);

		floor = ((BitmapDrawable) getResources().getDrawable(R.drawable.floor))
				.getBitmap();
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	// Called when the surface gets resized
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Recreate the bitmap with the new size. Locked on the holder, as is the same setup in the
		// thread's run(), so that bitmap and bitmapCanvas always belong together.
		synchronized (holder) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			floorMatrix = new Matrix();
			floorMatrix.setScale((float) width / floor.getWidth(), (float) height
					/ floor.getHeight());
			tx = 0.5f * width;
			ty = 0.5f * height;
			// Same values are computed in the thread's run(); both places must stay in step or a
			// resize gives a different projection than startup.
			sx = width / 800.0f;
			sy = height / 394.0f;
		}
	}

	// Called when surface is created
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Create and start the thread
		Log.d(TAG, "surfaceCreated");

		player = MediaPlayer.create(getContext(), R.raw.harlem_shake);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "onCompletition");
				// On song completion the shakers are reshuffled and rebuilt, which also restarts
				// the player unless paused, so the video loops with a new cast.
				thread.initShakers();
			}
		});

		thread = new HarlemShakeThread(holder, getContext());
		thread.running = true;
		// The thread starts paused; onResume clears the flag once the window has focus.
		thread.paused = true;
		thread.start();
	}

	// Called when the surface is being destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop the thread
		Log.d(TAG, "surfaceDestroyed");
		thread.running = false; // Request the thread to stop
		// The player is released before the thread has stopped; the thread's IllegalStateException
		// catch keeps the last position if it queries a released player.
		player.release();
		player = null;
		boolean retry = true;
		while (retry) {
			try {
				// join is retried after an interrupt so the method never returns while the thread
				// may still touch the surface or the released player.
				thread.join(); // Wait until it is done
				retry = false;
			} catch (InterruptedException e) {
				// Keep trying
			}
		}
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Log.d(TAG, "onWindowFocusChanged");
		if (!hasWindowFocus) {
			Log.d(TAG, "!hasWindowFocus");
			if (thread.running)
				onPause();
		} else {
			Log.d(TAG, "hasWindowFocus");
			if (thread.running)
				onResume();
		}
	}

	// Called when we get focus again
	public void onResume() {
		Log.d(TAG, "onResume");
		if (thread != null) {
			if (thread.running) {
				thread.paused = false;
				// Once shakers exist, resuming only restarts music; otherwise the first resume
				// with contacts loaded builds them.
				if (thread.init) {
					if (player != null)
						player.start();
				} else
					// If contacts is not null or empty
					if (contacts != null && !contacts.isEmpty())
						init();
			}
		}
	}

	// Called when we loss focus
	public void onPause() {
		Log.d(TAG, "onPause");
		if (thread != null)
			thread.paused = true;
		if (player != null)
			player.pause();
	}

	public void onStop() {
		Log.d(TAG, "onStop");
		if (player != null)
			player.stop();
	}

	// Called when user wants to share the harlem shake image.
	public void onShare() {
		// Do the sharing using the holder as lock. That way animation won't run
		// until the image has been processed.
		synchronized (thread.holder) {
			String albumName = getResources().getString(R.string.album_name);
			String subject = getResources().getString(R.string.subject);
			MediaUtils.shareBitmap(activitycontext, bitmap, albumName, subject);
		}
	}

	public void init() {
		if (thread == null)
			return;
		SurfaceHolder holder = thread.holder;
		if (holder == null)
			return;
		// Locked on the holder so the render loop never iterates shakers while they are rebuilt.
		synchronized (holder) {
			thread.initShakers();
			thread.init = true;
		}
	}

	class HarlemShakeThread extends Thread {

		/** Handle to the surface manager object we interact with */
		SurfaceHolder holder;
		Context context;

		/**
		 * Distance used for the perspective divide: screen offset = coordinate *
		 * PROJECTION_DISTANCE / z.
		 */
		static final float PROJECTION_DISTANCE = 275;

		volatile boolean running = true;
		volatile boolean paused = false;

		List<Shaker> shakers = new ArrayList<Shaker>();
		int position = 0;

		long timestamp = 0;
		volatile boolean init = false;

		public HarlemShakeThread(SurfaceHolder holder, Context context) {
			this.holder = holder;
			this.context = context;

		}

		@Override
		public void run() {
			synchronized (holder) {
				bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
				floorMatrix = new Matrix();
				floorMatrix.setScale((float) bitmap.getWidth() / floor.getWidth(),
						(float) bitmap.getHeight() / floor.getHeight());
				tx = 0.5f * bitmap.getWidth();
				ty = 0.5f * bitmap.getHeight();
				sx = bitmap.getWidth() / 800.0f;
				sy = bitmap.getHeight() / 394.0f;
			}

			Matrix matrix = new Matrix();

			while (running) {
				// Don't do anything until initialised
				if (!init)
					continue;

				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					synchronized (holder) {
						try {
							// Read once: surfaceDestroyed may null the field meanwhile.
							MediaPlayer current = player;
							if (current != null && current.isPlaying())
								position = current.getCurrentPosition();
						} catch (IllegalStateException e) {
							// Keep the last known position
						}

						// Update image
						if (!paused) {
							long now = System.currentTimeMillis();
							long delta = now - timestamp;
							timestamp = now;
							// A zero delta is bumped to 1 ms so each frame still advances the
							// transformers.
							updateShakers(delta == 0 ? 1 : delta, position);
						}

						// Draw the scene into the bitmap and copy it to the screen
						if (canvas != null) {
							drawShakers(bitmapCanvas, position);
							canvas.drawBitmap(bitmap, matrix, null);
						}
					}
				} finally {
					// Do not leave the Surface in an inconsistent state if an
					// exception is thrown
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		public void updateShakers(long delta, int position) {
			// Move the shakers
			for (Shaker shaker : shakers) {
				// Before the shake moment only the helmet shaker moves
				if (!(shaker instanceof HelmetShaker) && position <= SHAKE_MOMENT)
					continue;
				shaker.update(delta);
			}
			// Sorted by descending z each frame so far shakers are drawn first and nearer ones
			// overlap them.
			Collections.sort(shakers, new HarlemShakeDepthComparator());
		}

		public void drawShakers(Canvas canvas, int position) {
			// Clear screen
			canvas.drawBitmap(floor, floorMatrix, null);

			for (Shaker shaker : shakers) {
				// After shakers only appear once the shaking starts
				if (shaker instanceof AfterShaker && position <= SHAKE_MOMENT)
					continue;
				shaker.draw(canvas);
			}

			drawWaterMark(canvas);

		}

		private void drawWaterMark(Canvas canvas) {
			String name = getResources().getString(R.string.app_name);

			Rect bounds = new Rect();
			waterMarkPaint.getTextBounds(name, 0, name.length(), bounds);
			float textWidth = bounds.width();

			float x = canvas.getWidth() - textWidth - 10;
			float y = canvas.getHeight() - 10;

			canvas.drawText(name, x, y, waterMarkPaint);
		}

		private void initShakers() {
			synchronized (holder) {
				shakers.clear();
				// Shuffles the caller's list in place, so a different contact gets the helmet on
				// each rebuild.
				Collections.shuffle(contacts);
				int i = 0;

				for (Contact contact : contacts) {
					// Only contacts with a photo become shakers
					if (contact.getBitmap() != null) {
						Shaker shaker;
						// The first contact with a photo becomes the helmet shaker, the next nine
						// dance from the start and the rest appear only after SHAKE_MOMENT.
						if (i == 0) {
							shaker = new HelmetShaker();
							shaker.transformers.add(new ShakeTransformer(shaker));
							shaker.x = 0;
							shaker.y = 400;
							shaker.z = 300;
						} else if (i < 10) {
							shaker = new InitialShaker();
						} else {
							shaker = new AfterShaker();
						}

						shaker.bitmap = contact.getBitmap();

						if (i != 0) {
							shaker.x = (float) (Math.random() * 600 - 300);
							shaker.y = 400;
							// z in [250, 450), the same band ShakeTransformer clamps to.
							shaker.z = (float) Math.random() * 200 + 250;
	
							switch ((int) (Math.random() * 3)) {
							case 0:
								shaker.transformers.add(new ShakeTransformer(shaker));
								break;
							case 1:
								shaker.transformers.add(new TurnAroundTransformer(shaker));
								break;
							case 2:
								shaker.transformers.add(new JumpTransformer(shaker));
								break;
							}
						}
						shakers.add(shaker);
						i++;
					}
				}

				Log.d(TAG, "init shakers");

				// Position is reset so the gating by SHAKE_MOMENT starts over with the restarted
				// song.
				position = 0;
				if (!paused)
					player.start();
			}
		}

		private class Shaker {
			float x, y, z;
			Bitmap bitmap;
			int alpha = 255;
			Matrix matrix = new Matrix();
			Paint paint = new Paint();
			List<Transformer> transformers = new ArrayList<Transformer>();

			public void update(long delta) {
				for (Transformer transformer : transformers)
					transformer.update(delta);
			}

			public void draw(Canvas canvas) {
				matrix.reset();

				// Translate to projected coordinates
				matrix.setTranslate(
						x * PROJECTION_DISTANCE / z * sx + tx - bitmap.getWidth() / 2.0f *
								250 / z * sx, y *
								PROJECTION_DISTANCE / z * sy - ty);

				// Scale
				matrix.preScale(250 / z * sx, 250
						/ z * sx, 0, 0);
				paint.setAlpha(255);

				canvas.drawBitmap(bitmap, matrix, paint);
			}
		}

		private class InitialShaker extends Shaker {
		}

		private class AfterShaker extends Shaker {
		}
		
		private class HelmetShaker extends Shaker {
		}

		private abstract class Transformer {
			protected Shaker shaker;

			Transformer(Shaker shaker) {
				this.shaker = shaker;
			}

			public abstract void update(long delta);
		}

		private class ShakeTransformer extends Transformer {
			ShakeTransformer(Shaker shaker) {
				super(shaker);
			}

			public void update(long delta) {
				shaker.x += (float) Math.random() * 10 - 5;
				shaker.z += (float) Math.random() * 10 - 5;
				if (shaker.x > 300)
					shaker.x = 300;
				if (shaker.x < -300)
					shaker.x = -300;
				if (shaker.z < 250)
					shaker.z = 250;
				if (shaker.z > 450)
					shaker.z = 450;
			}
		}

		private class TurnAroundTransformer extends Transformer {
			float ix, iy, iz;
			float angle, speed;

			TurnAroundTransformer(Shaker shaker) {
				super(shaker);
			}

			public void update(long delta) {
				// ix == 0 marks first use; a shaker whose x is exactly 0 re-captures its origin on
				// every update.
				if (ix == 0) {
					ix = shaker.x;
					iy = shaker.y;
					iz = shaker.z;
					angle = (float) Math.random() * 360;
					// Speed in radians per millisecond, between 0.01 and 0.011, sign chosen at
					// random.
					speed = (float) (0.01f + Math.random() / 1000);
					if (Math.random() > 0.5f)
						speed = -speed;
				}

				// Circles with radius 25 around the starting point in the x-z plane.
				shaker.x = ix + (float) Math.cos(angle) * 25;
				shaker.z = iz + (float) Math.sin(angle) * 25;
				angle += speed * delta;
			}
		}

		private class JumpTransformer extends Transformer {
			float ix, iy, iz;
			float angle, speed;
			float alt;

			JumpTransformer(Shaker shaker) {
				super(shaker);
			}

			public void update(long delta) {
				if (ix == 0) {
					ix = shaker.x;
					iy = shaker.y;
					iz = shaker.z;
					angle = 0;
					speed = (float) (0.01f + Math.random() / 1000);
					alt = (float) Math.random() * 50 + 20;
					if (Math.random() > 0.5f)
						speed = -speed;
				}

				// abs(sin) makes a bounce: y rises up to alt (20 to 70) above the start and
				// returns, never going below it.
				shaker.y = iy - alt * Math.abs((float) Math.sin(angle));
				angle += speed * delta;
			}
		}

		public class HarlemShakeDepthComparator implements Comparator<Shaker> {
			public int compare(Shaker lhs, Shaker rhs) {
				// Arguments reversed so larger z sorts first.
				return Float.valueOf(rhs.z).compareTo(Float.valueOf(lhs.z));
			}
		}
	}
}
