/*
 * Runs an animated live wallpaper: a background bitmap picked from shared preferences, with
 * rotating bubble bitmaps rising over it. Each engine keeps its bubbles in a vector. drawFrame
 * locks the surface, draws the background and then the bubbles, and re-posts itself on the
 * service's handler while the wallpaper is visible. Bubbles that leave the top either respawn with
 * a new image, speed and scale, or are dropped if they came from a touch. The launcher's scroll
 * offsets shift the background and the bubbles by the same parallax amount.
 */
package com.ZalsaLor.bubbleswallpapers;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;
import java.util.Vector;

public class BubblesWallpaperService extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "bubble_wallpaper_settings";
	

	/**
	 * Created with the service, so it is bound to the looper of the thread that constructs the
	 * service; every engine posts its frame runnable here.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public Engine onCreateEngine() {
		return new BubblesEngine();
	}

	private class BubblesEngine extends Engine implements
			OnSharedPreferenceChangeListener {
		/**
		 * The first-fill phase adds bubbles until the vector holds at least this many; touch
		 * bubbles count toward the size too.
		 */
		private final int bubbles_count = 100;
		/**
		 * Highest bubble image index; bubble_index cycles 0..12, which matches the cases in
		 * GetResourceId.
		 */
		private final int image_bubble_counts = 12;

		// Bubbles
		private Vector<Bubbles> bubbles;
		private Random random;
		private float bubbles_update_x;
		private float bubbles_update_pos_x;
		private boolean update_position_x;
		private long start_elapsed_time;
		private int bubble_index;
		/**
		 * Target drawn width for the next bubble: scale = index_scale / bitmap width. It halves
		 * per bubble, 64, 32, 16, then 8 < 16 resets it to the bitmap width.
		 */
		private int index_scale;

		// Next Position
		private float bubble_next_position_x;
		/**
		 * Spawn cursor. x starts far right so the first spawn wraps to -width_window, then steps
		 * 32 px until it passes 2 * width_window. y resets to height_window whenever it is above
		 * -1, so with a window height of 100 or more every spawn lands at height_window.
		 */
		private float bubble_next_position_y;

		// Background
		private Bitmap background;
		private float center_window_x;
		private float center_window_y;
		/**
		 * Taken from the bitmap decoded in the constructor; onSharedPreferenceChanged swaps the
		 * bitmap without recomputing these. Integer division means a 481-px width gives 240.
		 */
		private float bacground_half_w;
		private float bacground_half_h;

		// Scroll Offset
		private float offset_x;
		private float offset_y;

		// Preference
		private SharedPreferences preference;

		// Size Of Window
		private boolean is_visible;
		private boolean is_first_init;
		private int width_window;
		private int height_window;

		// Bubble image Drawing
		private DrawFilter filter;

		private final Runnable run_draw_bubbles = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public BubblesEngine() {
			is_visible = true;
			is_first_init = true;

			update_position_x = false;
			bubbles_update_x = 0.0f;
			bubbles_update_pos_x = 0.0f;
			width_window = 0;
			height_window = 0;
			bubble_index = 0;
			index_scale = 64;
			center_window_x = 0.0f;
			center_window_y = 0.0f;

			start_elapsed_time = SystemClock.elapsedRealtime();
			// A fixed seed gives the same speed and timing sequence on every engine start.
			random = new Random(1234);

			background = BitmapFactory.decodeResource(
					BubblesWallpaperService.this.getResources(),
					R.drawable.background_1);

			bacground_half_w = background.getWidth() / 2;
			bacground_half_h = background.getHeight() / 2;

			bubble_next_position_x = 10000.0f;
			bubble_next_position_y = 0.0f;

			filter = new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			bubbles = new Vector<Bubbles>(bubbles_count);

			preference = BubblesWallpaperService.this.getSharedPreferences(
					SHARED_PREFS_NAME, MODE_PRIVATE);
			preference.registerOnSharedPreferenceChangeListener(this);
			// Applies the stored background choice at once; the key argument is not read.
			onSharedPreferenceChanged(preference, null);
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// A stored value such as "Background 7" becomes "7". Integer.parseInt throws if the
			// remaining text is not a number.
			String background_name = prefs.getString(
					"backgroud_change", "Background 1").replaceAll("Background ", "");
			Log.e("back index ", background_name);
			int background_index = Integer.parseInt(background_name);
			if (background != null) {
				// The old bitmap is recycled before the replacement is decoded, so only one
				// background is held at a time.
				background.recycle();
				background = null;
			}

			background = BitmapFactory.decodeResource(
					BubblesWallpaperService.this.getResources(),
					GetBackgroundResourceId(background_index));
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistered so later preference edits no longer reach this engine.
			preference.unregisterOnSharedPreferenceChangeListener(this);
			
			background = null;
			random = null;
			filter = null;
			
			for (int i = 0; i < bubbles.size(); i++) {
				bubbles.get(i).bubble_bitmap.recycle();
				bubbles.get(i).bubble_bitmap = null;
			}
			bubbles.clear();
			
			// Cancels any pending frame so no draw runs after teardown.
			mHandler.removeCallbacks(run_draw_bubbles);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming visible draws at once, and that draw schedules the next frame. Hiding
			// cancels the pending frame, which stops the loop.
			is_visible = visible;
			if (is_visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(run_draw_bubbles);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			width_window = width;
			height_window = height;
			center_window_x = width_window / 2.0f;
			center_window_y = height_window / 2.0f;
			// Window centre is recomputed before redrawing, because DrawBackgroud centres the
			// bitmap on it.
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing is_visible keeps a drawFrame already in progress from rescheduling.
			is_visible = false;
			mHandler.removeCallbacks(run_draw_bubbles);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {

			if (xOffset < offset_x) {
				bubbles_update_x = 30.0f;
			} else if (xOffset > offset_x) {
				bubbles_update_x = -30.0f;
			}

			// The scroll fractions, 0..1 from the launcher, feed the parallax in DrawBackgroud and
			// DrawBubbles; at 0.5 the shift is zero.
			offset_x = xOffset;
			offset_y = yOffset;
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A touch adds a bubble at the finger that is removed once it rises past the top.
				LoadBubble(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				update_position_x = true;
			}

			super.onTouchEvent(event);
		}

		/**
		 * Draw bubbles and background
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas returns null when the surface is not ready, so drawing and unlock
				// happen only for a locked canvas.
				c = holder.lockCanvas();
				if (c != null) {
					if (filter != null) {
						c.setDrawFilter(filter);
					}

					DrawBackgroud(c);
					DrawBubbles(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Several callbacks call drawFrame. Removing first keeps a single pending frame,
			// posted 1000 / 25 = 40 ms ahead for about 25 frames per second.
			mHandler.removeCallbacks(run_draw_bubbles);
			if (is_visible) {
				mHandler.postDelayed(run_draw_bubbles, 1000 / 25);
			}
		}

		private void DrawBubbles(Canvas c) {
			long current_elapsed = SystemClock.elapsedRealtime();
			// Frame delta in hundredths of a second: a 40 ms gap gives 4. Resetting the start each
			// frame makes this a delta, not a total.
			float elapsed_time = (current_elapsed - start_elapsed_time) / 10f;
			start_elapsed_time = current_elapsed;

			for (int i = 0; i < bubbles.size(); i++) {
				c.save();

				Bubbles _bubble = bubbles.get(i);
				// A bubble stays hidden and still until current_time reaches its timeout, then it
				// is clamped there.
				_bubble.current_time += elapsed_time;

				// Counts as gone once it has risen more than one background height above the top.
				if (_bubble.position_y < -background.getHeight()) {

					if (_bubble.is_clear) {
						_bubble.bubble_bitmap.recycle();
						// Touch bubbles are dropped, not recycled, once they pass the top.
						// The index steps back so the bubble that moves into its place is drawn.
						c.restore();
						bubbles.remove(i--);
						continue;
					}

					// set to next position
					if (bubble_next_position_x > width_window * 2) {
						bubble_next_position_x = -width_window;
					}

					if (bubble_next_position_y > -1) {
						bubble_next_position_y = height_window;
					}

					// The respawn uses the same cursor and stepping as the default path in
					// LoadBubble.
					_bubble.position_x = bubble_next_position_x;
					_bubble.position_y = bubble_next_position_y;

					bubble_next_position_x += 32;
					bubble_next_position_y -= 100;

					// Set Speed
					_bubble.timeout = getRandomArbitary(0, 50);

					_bubble.speed_move = getRandomArbitary(0.25f, 0.95f);
					_bubble.speed_rotate = getRandomArbitary(0.25f, 0.95f);

					// Set scale
					_bubble.scale = (1.0f / _bubble.bubble_bitmap.getWidth())
							* index_scale;

					// Shared with LoadBubble, so sizes keep cycling across both spawn paths.
					index_scale /= 2;
					if (index_scale < 16) {
						index_scale = _bubble.bubble_bitmap.getWidth();
					}

					// set to next image
					_bubble.bubble_bitmap.recycle();
					_bubble.bubble_bitmap = null;

					// The image counter is shared with LoadBubble and wraps 12 to 0 before the new
					// bitmap is decoded.
					bubble_index++;
					if (bubble_index > image_bubble_counts) {
						bubble_index = 0;
					}

					_bubble.bubble_bitmap = BitmapFactory.decodeResource(
							BubblesWallpaperService.this.getResources(),
							GetResourceId(bubble_index));

					_bubble.current_time = 0.0f;
				}

				// The small tolerance lets a float that lands just below the timeout still count
				// as reached.
				if (_bubble.current_time > _bubble.timeout - 0.0001f) {
					_bubble.current_time = _bubble.timeout;
					_bubble.position_x += bubbles_update_pos_x;
					// Upward move is speed times delta: speed 0.5 with delta 4 rises 2 px this
					// frame.
					_bubble.position_y -= (_bubble.speed_move * elapsed_time);
					_bubble.rotate += (_bubble.speed_rotate * elapsed_time);

					// Same parallax as DrawBackgroud, so bubbles move with the background. At
					// offset_x 0 the shift is +0.5 * half width; at 1 it is -0.5 * half width.
					float np_x = (_bubble.position_x + ((0.5f - offset_x) * bacground_half_w));
					float np_y = _bubble.position_y
							+ (bacground_half_h / 2)
							- ((0.5f - offset_y) * bacground_half_h);

					if (_bubble.scale > 32) {
						c.rotate(_bubble.rotate, np_x + 27, np_y + 26.5f);
					} else {
						c.rotate(_bubble.rotate, np_x, np_y);
					}

					// The scale is applied after the rotation, so np_x and np_y are multiplied by
					// it as well; a bubble with scale 0.5 lands at half its computed position.
					// Touch bubbles have scale equal to the bitmap width, so they skip scaling and
					// draw at full size.
					if (_bubble.bubble_bitmap != null
							&& _bubble.scale < _bubble.bubble_bitmap.getWidth()) {
						c.scale(_bubble.scale, _bubble.scale);
					}

					if (_bubble.bubble_bitmap != null) {
						c.drawBitmap(_bubble.bubble_bitmap, np_x, np_y, null);
					}
				}
				c.restore();
			}

			// The size is checked before adding, so the last first-fill frame still adds one more
			// bubble, and the fill stops at bubbles_count + 1 (e.g. 101 with no touch bubbles).
			// One bubble per frame takes about 4 s at 25 fps.
			if (is_first_init) {
				if (bubbles.size() >= bubbles_count) {
					is_first_init = false;
				}
				LoadBubble(-1, -1);
			}
		}

		/**
		 * Translates so the bitmap is centred on the window, then applies the scroll parallax plus
		 * a fixed quarter-height downward shift (half height / 2).
		 */
		private void DrawBackgroud(Canvas c) {
			c.save();
			c.translate(center_window_x - bacground_half_w, center_window_y
					- bacground_half_h);

			float x = ((0.5f - offset_x) * bacground_half_w);
			float y = (bacground_half_h / 2)
					- ((0.5f - offset_y) * bacground_half_h);

			c.drawBitmap(background, x, y, null);
			c.restore();
		}

		private void LoadBubble(float pos_x, float pos_y) {
			// Set Image
			bubble_index++;
			if (bubble_index > image_bubble_counts) {
				bubble_index = 0;
			}

			Bubbles _bubbles = new Bubbles();
			_bubbles.current_time = 0.0f;
			_bubbles.bubble_bitmap = BitmapFactory.decodeResource(
					BubblesWallpaperService.this.getResources(),
					GetResourceId(bubble_index));

			if (_bubbles.bubble_bitmap != null) {
				_bubbles.scale = (1.0f / _bubbles.bubble_bitmap.getWidth())
						* index_scale;
			}

			index_scale /= 2;
			if (index_scale < 16) {
				index_scale = _bubbles.bubble_bitmap.getWidth();
			}

			// Set Position
			if (pos_x < 0 && pos_y < 0) {
				_bubbles.is_clear = false;

				// Set Next Position
				if (bubble_next_position_x > width_window * 2) {
					bubble_next_position_x = -width_window;
				}

				if (bubble_next_position_y > -1) {
					bubble_next_position_y = height_window;
				}

				_bubbles.position_x = bubble_next_position_x;
				_bubbles.position_y = bubble_next_position_y;
				bubble_next_position_x += 32;
				bubble_next_position_y -= 100;
			} else {
				_bubbles.is_clear = true;
				_bubbles.position_x = pos_x;
				_bubbles.position_y = pos_y;
				if (_bubbles.bubble_bitmap != null) {
					// Scale equal to the width makes DrawBubbles skip canvas scaling for this
					// bubble.
					_bubbles.scale = _bubbles.bubble_bitmap.getWidth();
				}
			}

			// Set Speed
			_bubbles.rotate = getRandomArbitary(0, 360);
			_bubbles.timeout = getRandomArbitary(0, 50);
			_bubbles.speed_move = getRandomArbitary(0.25f, 0.95f);
			_bubbles.speed_rotate = getRandomArbitary(0.25f, 0.95f);

			bubbles.add(_bubbles);
		}

		/**
		 * Maps 1..12 to the matching bubble image; 0 and any other value give image 0.
		 */
		private int GetResourceId(int random_index) {
			int resource_id = R.drawable.buble_64_0;
			if (random_index == 1) {
				resource_id = R.drawable.buble_64_1;
			} else if (random_index == 2) {
				resource_id = R.drawable.buble_64_2;
			} else if (random_index == 3) {
				resource_id = R.drawable.buble_64_3;
			} else if (random_index == 4) {
				resource_id = R.drawable.buble_64_4;
			} else if (random_index == 5) {
				resource_id = R.drawable.buble_64_5;
			} else if (random_index == 6) {
				resource_id = R.drawable.buble_64_6;
			} else if (random_index == 7) {
				resource_id = R.drawable.buble_64_7;
			} else if (random_index == 8) {
				resource_id = R.drawable.buble_64_8;
			} else if (random_index == 9) {
				resource_id = R.drawable.buble_64_9;
			} else if (random_index == 10) {
				resource_id = R.drawable.buble_64_10;
			} else if (random_index == 11) {
				resource_id = R.drawable.buble_64_11;
			} else if (random_index == 12) {
				resource_id = R.drawable.buble_64_12;
			}

			return resource_id;
		}

		/**
		 * Maps 2..15 to the matching background; any other value gives background_1.
		 */
		private int GetBackgroundResourceId(int random_index) {
			int resource_id = R.drawable.background_1;
			if (random_index == 2) {
				resource_id = R.drawable.background_2;
			} else if (random_index == 3) {
				resource_id = R.drawable.background_3;
			} else if (random_index == 4) {
				resource_id = R.drawable.background_4;
			} else if (random_index == 5) {
				resource_id = R.drawable.background_5;
			} else if (random_index == 6) {
				resource_id = R.drawable.background_6;
			} else if (random_index == 7) {
				resource_id = R.drawable.background_7;
			} else if (random_index == 8) {
				resource_id = R.drawable.background_8;
			} else if (random_index == 9) {
				resource_id = R.drawable.background_9;
			} else if (random_index == 10) {
				resource_id = R.drawable.background_10;
			} else if (random_index == 11) {
				resource_id = R.drawable.background_11;
			} else if (random_index == 12) {
				resource_id = R.drawable.background_12;
			} else if (random_index == 13) {
				resource_id = R.drawable.background_13;
			} else if (random_index == 14) {
				resource_id = R.drawable.background_14;
			} else if (random_index == 15) {
				resource_id = R.drawable.background_15;
			}

			return resource_id;
		}

		private int getRandomInt(int min, int max) {
			return (int) (Math.floor(random.nextInt() * (max - min + 1)) + min);
		}

		private float getRandomArbitary(float min, float max) {
			// nextFloat is in [0, 1), so the result is uniform in [min, max).
			return (random.nextFloat() * (max - min)) + min;
		}
	}

	/**
	 * Per-bubble state. Times are in hundredths of a second and rotate is in degrees. is_clear
	 * marks touch bubbles, which are removed rather than respawned.
	 */
	private class Bubbles {
		public Bitmap bubble_bitmap;
		public float position_x;
		public float position_y;
		public float rotate;
		public float scale;

		public float current_time;
		public float timeout;
		public float speed_move;
		public float speed_rotate;
		public boolean is_clear;
	}
}
