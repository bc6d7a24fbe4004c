/*
 * Drives the bubbles wallpaper end to end under Robolectric with native graphics. start() finds
 * the service through the wallpaper intent, creates its engine and hands it a fake holder. Tests
 * then advance the main looper in 40 ms steps and read the result back from the screen bitmap.
 * Posted frames are counted, and the engine's private bubble list and bubble fields are read by
 * reflection. Colours are matched by sampling drawable resources, and every test must call start()
 * before it uses engine or info.
 */
package com.ZalsaLor.bubbleswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the wallpaper as the picker does and plays the window manager's part: the engine
 * draws into {@link #screen}, a 1080x800 surface that is cleared before each frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubblesWallpaperServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * start() reports the same 1080x800 size through onSurfaceChanged, so pixel coordinates in the
	 * tests are screen coordinates.
	 */
	private final Bitmap screen = Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888);
	/**
	 * Counts posted frames; start() alone yields one, as the picker test expects exactly 1.
	 */
	private int frames;
	private WallpaperInfo info;
	/**
	 * Both are set only by start(), so a test that skips it meets null.
	 */
	private WallpaperService.Engine engine;

	private final BaseSurfaceHolder holder = new BaseSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// Clearing to 0 makes any pixel the engine did not paint this frame read as 0, which
			// the scroll test relies on at the background's edges.
			screen.eraseColor(0);
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		public void onUpdateSurface() {
		}

		public void onRelayoutContainer() {
		}

		public boolean onAllowLockCanvas() {
			return true;
		}

		public boolean isCreating() {
			return false;
		}

		public void setKeepScreenOn(boolean screenOn) {
		}
	};

	private void start() throws Exception {
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		info = new WallpaperInfo(context, found.get(0));
		WallpaperService service = Robolectric.setupService(
				Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
		engine = service.onCreateEngine();
		// Injected before onCreate so the engine's own holder is this one and its drawing lands in
		// screen rather than in a real window.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 800);
	}

	private void run(int millis) {
		// For example, run(600) idles 15 times; a length that is not a multiple of 40 rounds up to
		// a whole step.
		for (int t = 0; t < millis; t += 40) {
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
	}

	private int colour(String drawable) {
		int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
		// Samples pixel (32, 32) as the image's identifying colour; screen matches count only
		// pixels drawn with exactly that value.
		return BitmapFactory.decodeResource(context.getResources(), id).getPixel(32, 32);
	}

	private List<?> bubbles() {
		return ReflectionHelpers.getField(engine, "bubbles");
	}

	/** Pixels of the given colour on the screen: their count and bounds, as {count, left, top, right, bottom}. */
	private int[] find(int colour) {
		// Bounds start inverted so the first match sets all four; with no match the result stays
		// {0, 1080, 800, -1, -1}.
		int[] found = {0, screen.getWidth(), screen.getHeight(), -1, -1};
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (screen.getPixel(x, y) == colour) {
					found[0]++;
					found[1] = Math.min(found[1], x);
					found[2] = Math.min(found[2], y);
					found[3] = Math.max(found[3], x);
					found[4] = Math.max(found[4], y);
				}
			}
		}
		return found;
	}

	private void scroll(float xOffset) {
		// A step of 0.25 gives five pages, 0 to 1; the tests read the screen right after this call
		// without running the looper, so the engine must redraw inside onOffsetsChanged.
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
	}

	/** Touches the screen down and returns the bubble that it adds. */
	private Object touchDown(float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Relies on the new bubble being appended last.
		return bubbles().get(bubbles().size() - 1);
	}

	private int colourOf(Object bubble) {
		return ((Bitmap) ReflectionHelpers.getField(bubble, "bubble_bitmap")).getPixel(32, 32);
	}

	@Test
	public void pickerFindsAndStartsTheWallpaper() throws Exception {
		start();
		assertEquals(BubblesWallpaperService.class.getName(), info.getServiceName());
		assertEquals(android.Manifest.permission.BIND_WALLPAPER,
				info.getServiceInfo().permission);
		assertEquals(context.getString(R.string.wallpaper_description),
				info.loadDescription(context.getPackageManager()));
		assertNotNull(info.loadThumbnail(context.getPackageManager()));
		// Only the frame drawn during start() so far.
		assertEquals(1, frames);
	}

	@Test
	public void drawsBackgroundAndFeedsBubblesAt25FramesASecond() throws Exception {
		start();
		run(1000);
		// Each 40 ms step should give one frame, so 25 in a second; the slack allows for the start
		// frame.
		assertTrue("frames in a second: " + frames, frames >= 25 && frames <= 27);
		// One bubble is added per frame until the list reaches its cap.
		assertEquals(frames, bubbles().size());
		assertEquals(colour("background_1"), screen.getPixel(540, 400));

		run(8000);
		// After 9 more seconds about 225 frames have run, so the list has stopped growing at 101.
		assertEquals(101, bubbles().size());
		assertTrue(find(colour("buble_64_0"))[0] > 0);

		// The first bubble passes the top: it comes back at the bottom with the next image.
		Object first = bubbles().get(0);
		ReflectionHelpers.setField(first, "position_y", -801f);
		// Images buble_64_0 to buble_64_12 are cycled, so an index of 12 wraps to 0.
		int next = ((Integer) ReflectionHelpers.getField(engine, "bubble_index") + 1) % 13;
		run(40);
		assertEquals(colour("buble_64_" + next), colourOf(first));
		float y = ReflectionHelpers.getField(first, "position_y");
		assertTrue("came back at " + y, y > 780 && y <= 800);
	}

	@Test
	public void scrollingShiftsBackgroundAndBubbles() throws Exception {
		start();
		scroll(0.5f);
		int bubble = colourOf(touchDown(540, 300));
		run(600);
		// Left edge of the touched bubble on the middle page; the 600 ms run gets it drawn before
		// measuring.
		int left = find(bubble)[1];
		int background = colour("background_1");

		// The 960 px background spans 300..1259 on the left page and -180..779 on the right;
		// bubbles move the same 240 px.
		scroll(0);
		assertEquals(0, screen.getPixel(290, 400));
		assertEquals(background, screen.getPixel(310, 400));
		assertEquals(left + 240, find(bubble)[1]);
		scroll(1);
		assertEquals(background, screen.getPixel(770, 400));
		assertEquals(0, screen.getPixel(790, 400));
		assertEquals(left - 240, find(bubble)[1]);
	}

	@Test
	public void touchDownAddsANaturalSizeBubbleThatLeavesAtTheTop() throws Exception {
		start();
		scroll(0.5f);
		Object touched = touchDown(540, 300);
		int count = bubbles().size();
		// A move adds no bubble; only ACTION_DOWN does.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 560, 320, 0));
		assertEquals(count, bubbles().size());

		run(600);
		int[] drawn = find(colourOf(touched));
		// Count and bounds around the touch at (540, 300) limit how large the bubble is drawn.
		assertTrue("pixels " + drawn[0], drawn[0] > 2500 && drawn[0] < 3300);
		assertTrue(drawn[1] >= 520 && drawn[3] <= 620 && drawn[2] >= 230 && drawn[4] <= 380);

		// The frame that drops it at the top still moves the bubbles behind it.
		Object behind = bubbles().get(bubbles().indexOf(touched) + 1);
		float y;
		do {
			y = ReflectionHelpers.getField(behind, "position_y");
			run(40);
		} while (bubbles().contains(touched) && frames < 2000);
		assertFalse(bubbles().contains(touched));
		assertTrue(ReflectionHelpers.<Float>getField(behind, "position_y") < y);
	}

	@Test
	public void hiddenOrDestroyedItStopsDrawing() throws Exception {
		start();
		run(400);
		int shown = frames;
		engine.onVisibilityChanged(false);
		run(1000);
		// While hidden, no frame is posted for a whole second.
		assertEquals(shown, frames);

		engine.onVisibilityChanged(true);
		run(1000);
		// More than 24 frames shows drawing resumes at about full rate.
		assertTrue(frames > shown + 24);

		// Once the surface is gone no frame is posted, even while visible.
		engine.onSurfaceDestroyed(holder);
		shown = frames;
		run(1000);
		assertEquals(shown, frames);

		// Taken before onDestroy because that call empties the list.
		Bitmap image = ReflectionHelpers.getField(bubbles().get(0), "bubble_bitmap");
		engine.onDestroy();
		assertTrue(image.isRecycled());
		assertTrue(bubbles().isEmpty());
	}

	@Test
	public void drawsTheStoredBackgroundFromTheStart() throws Exception {
		// The key is spelt as the service reads it, and commit() writes before start(), so the
		// first frame already uses Background 7.
		context.getSharedPreferences(BubblesWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("backgroud_change", "Background 7").commit();
		start();
		assertEquals(colour("background_7"), screen.getPixel(540, 400));
	}

	/** Taps the settings screen's only row and returns the list of backgrounds that it opens. */
	private AlertDialog openBackgrounds(PreferenceActivity settings) {
		settings.getListView().performItemClick(null, 0, 0);
		// Idling lets the dialog opened by the click show before it is read.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsScreenChoosesTheBackground() throws Exception {
		start();
		Intent intent = new Intent().setClassName(context, info.getSettingsActivity());
		PreferenceActivity settings = Robolectric.buildActivity(
				Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class),
				intent).setup().get();
		assertEquals(context.getString(R.string.settings), settings.getTitle());
		PreferenceScreen screenRows = settings.getPreferenceScreen();
		assertEquals(1, screenRows.getPreferenceCount());
		assertEquals(context.getString(R.string.background_settings_title),
				screenRows.getPreference(0).getTitle());
		assertEquals(context.getString(R.string.background_settings_summary),
				screenRows.getPreference(0).getSummary());

		AlertDialog backgrounds = openBackgrounds(settings);
		// Rows are 0-based while the resource names are 1-based, so row 4 is background_5 and row
		// 13 is background_14.
		assertEquals(15, backgrounds.getListView().getCount());
		backgrounds.getListView().performItemClick(null, 4, 4);
		// One step lets the engine draw a frame with the new choice.
		run(40);
		assertEquals(colour("background_5"), screen.getPixel(540, 400));

		openBackgrounds(settings).getListView().performItemClick(null, 13, 13);
		run(40);
		assertEquals(colour("background_14"), screen.getPixel(540, 400));
		SharedPreferences preferences = context.getSharedPreferences(
				BubblesWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("Background 14", preferences.getString("backgroud_change", null));

		// Cancelling keeps both the stored value and the drawn background.
		openBackgrounds(settings).cancel();
		run(40);
		assertEquals("Background 14", preferences.getString("backgroud_change", null));
		assertEquals(colour("background_14"), screen.getPixel(540, 400));
	}
}
