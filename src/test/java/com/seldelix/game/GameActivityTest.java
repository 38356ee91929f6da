/*
 * Drives GameActivity through Robolectric and stands in for the GL thread by calling the
 * renderer's surface and frame callbacks by hand. Each test starts the activity, makes a 480 by
 * 800 surface, steps frames until loading reaches a state, then sends touches, keys or lifecycle
 * calls and checks GameLib's static fields. The expected positions follow from GameLib's speed of
 * 300 pixels per second and the half second between frames.
 */
package com.seldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import com.alrevio.thewarsiiHOEF.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts GameActivity from the manifest and plays its GL thread as a device would. The game's
 * package is instrumented so that its System.currentTimeMillis reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.seldelix.game")
public class GameActivityTest {

	private final GameView.GameRenderer renderer = new GameView.GameRenderer();

	private ActivityController<GameActivity> Start() throws InterruptedException {

		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		Surface();
		Load(20);
		return controller;
	}

	private void Surface() {

		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
	}

	// Frames until loading is at the state; the loop waits for GameView's worker.
	private void Load(int state) throws InterruptedException {

		// The cap of 2000 frames with a millisecond sleep ends the wait, so a load that never
		// reaches the state fails on the assert instead of hanging.
		for (int i = 0; i < 2000 && GameView.GameRenderer.loading != state; i++) {
			renderer.onDrawFrame(null);
			Thread.sleep(1);
		}
		assertEquals(state, GameView.GameRenderer.loading);
	}

	// Half a second passes before each frame.
	private void Frames(int count) {

		for (int i = 0; i < count; i++) {
			// This advances Robolectric's clock, which the game reads as its time, so each frame
			// is half a second of game time.
			SystemClock.sleep(500);
			renderer.onDrawFrame(null);
		}
	}

	private boolean Touch(int action, float x, float y) {

		// Down and event times are 0 and the meta state is 0; only action, x and y matter here.
		return GameActivity.gameView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startsAndLoadsBothImages() throws Exception {

		GameActivity activity = Start().get();
		assertSame(GameActivity.gameView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
		// The two loaded images give two textures: the first 64 pixels wide, the second 32 high.
		assertEquals(2, GameLib.textures.size());
		assertEquals(64, GameLib.textures.get(0)[1]);
		assertEquals(32, GameLib.textures.get(1)[2]);

		// A new surface while batch 2 waits on the worker: loading skips nothing.
		Surface();
		Load(3);
		ExecutorService worker = ReflectionHelpers.getStaticField(GameView.class, "executorService");
		CountDownLatch hold = new CountDownLatch(1);
		worker.submit(() -> {
			hold.await();
			return null;
		});
		renderer.onDrawFrame(null);
		Surface();
		hold.countDown();
		// The frames that follow run only once the worker has run this empty task.
		worker.submit(() -> null).get();
		Load(20);
		// Init empties the texture list on each new surface, so exactly two again means the reload
		// did not double or drop an image.
		assertEquals(2, GameLib.textures.size());
	}

	@Test
	public void touchMovesThePlayerToTheFingerAndCancelStopsIt() throws InterruptedException {

		Start();
		assertTrue(Touch(MotionEvent.ACTION_DOWN, 240, 100));
		Frames(2);
		// From y 400, half of 800, one frame of travel is 300 × 0.5 = 150 pixels, giving 250.
		assertEquals(250, GameLib.playerY, 0.01);
		Frames(3);
		// The last step is longer than the 150 pixels left, so the player stops on the target.
		assertEquals(100, GameLib.playerY, 0.01);

		Touch(MotionEvent.ACTION_MOVE, 240, 700);
		Frames(1);
		Touch(MotionEvent.ACTION_CANCEL, 0, 0);
		Frames(2);
		assertEquals(250, GameLib.playerY, 0.01);
		assertEquals(240, GameLib.playerX, 0.01);

		assertFalse(Touch(MotionEvent.ACTION_OUTSIDE, 0, 0));
		Frames(1);
		assertEquals(250, GameLib.playerY, 0.01);
	}

	@Test
	public void backPausesTheGameAndASecondBackGoesOn() throws InterruptedException {

		GameActivity activity = Start().get();
		Touch(MotionEvent.ACTION_DOWN, 240, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		Frames(2);
		// Paused Updates do not move the player, which stays at 400.
		assertEquals(400, GameLib.playerY, 0.01);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Frames(2);
		assertEquals(250, GameLib.playerY, 0.01);
	}

	@Test
	public void pauseStopsGameTimeResumeGoesOnAndDestroyReleasesTextures() throws InterruptedException {

		ActivityController<GameActivity> controller = Start();
		Touch(MotionEvent.ACTION_DOWN, 240, 0);
		Frames(1);
		controller.pause();
		Frames(3);
		controller.resume();
		Frames(2);
		// Resume restarts the clock, so of the two frames only one moves the player: 400 − 150 =
		// 250.
		assertEquals(250, GameLib.playerY, 0.01);
		controller.pause().stop().destroy();
		assertTrue(GameLib.textures.isEmpty());
	}
}
