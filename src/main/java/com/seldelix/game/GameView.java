/*
 * A GLES 2 surface view whose renderer drives GameLib through staged loading before normal frames.
 * When a new surface is sized, GameLib.Init runs and the loading state restarts at 0. Each frame
 * then advances the state. Five image groups are decoded one at a time on a single worker thread.
 * Five texture groups are then uploaded on the GL thread, one per frame. From state 20 on, each
 * frame updates and renders. Context, asset manager, executor and loading state are static and
 * shared between the view, renderer and worker. Touches go to GameLib as codes 1 to 4.
 */
package com.seldelix.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {

	private static GameRenderer gameRenderer;

	public static Context context_shared;

	private static AssetManager assetManager;

	public static boolean pauseActive = false;

	static class GameRenderer implements GLSurfaceView.Renderer {

		/**
		 * Written by the GL thread and by workers through Advance. -1 means the surface exists but
		 * is not sized yet. The states 1, 4, 7, 10 and 13 wait for a worker. They match no case
		 * and only draw the default frame.
		 */
		static volatile int loading = 0;
		static boolean recreating = false;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			Log.e("GameRenderer", "onSurfaceCreated");
			// Uses the same class lock as the static synchronized Advance, so a worker from the
			// old surface cannot overwrite -1 at the same moment.
			synchronized (GameRenderer.class) {
				loading = -1;
			}
			// Init runs only when a new surface is sized. A plain size change keeps the loaded
			// state.
			recreating = true;
		}

		@Override
		public void onDrawFrame(final GL10 gl) {

			double time = System.currentTimeMillis() / 1000.0;

			// Staged loading: images are decoded on a worker thread, textures are uploaded on the GL thread
			switch (loading) {

			case -1:

				// Returns before RenderDefault, so nothing is drawn until onSurfaceChanged resets
				// the state to 0.
				return;

			case 0:

				// Set before queueing, so later frames fall through the switch instead of queueing
				// the same group again.
				loading = 1;

				Log.i("loading = ", "loading_Images_1");
				executorService.execute(new Runnable() {

					@Override
					public void run() {

						GameLib.Textures(false, 1);
						Advance(1, 2);
					}
				});
				break;

			case 2:

				// Spends one frame between a finished worker and queueing the next group.
				loading = 3;
				break;

			case 3:

				loading = 4;

				Log.i("loading = ", "loading_Images_2");
				executorService.execute(new Runnable() {

					@Override
					public void run() {

						GameLib.Textures(false, 2);
						Advance(4, 5);
					}
				});
				break;

			case 5:

				loading = 6;
				break;

			case 6:

				loading = 7;

				Log.i("loading = ", "loading_Images_3");
				executorService.execute(new Runnable() {

					@Override
					public void run() {

						GameLib.Textures(false, 3);
						Advance(7, 8);
					}
				});
				break;

			case 8:

				loading = 9;
				break;

			case 9:

				loading = 10;

				Log.i("loading = ", "loading_Images_4");
				executorService.execute(new Runnable() {

					@Override
					public void run() {

						GameLib.Textures(false, 4);
						Advance(10, 11);
					}
				});
				break;

			case 11:

				loading = 12;
				break;

			case 12:

				loading = 13;

				Log.i("loading = ", "loading_Images_5");
				executorService.execute(new Runnable() {

					@Override
					public void run() {

						GameLib.Textures(false, 5);
						Advance(13, 14);
					}
				});
				break;

			case 14:

				loading = 15;
				break;

			case 15:

				Log.i("loading = ", "loading_Textures_1");
				// Upload pass for the groups decoded above, one group per frame, from state 15 to
				// state 19.
				GameLib.Textures(true, 1);

				loading = 16;
				break;

			case 16:

				Log.i("loading = ", "loading_Textures_2");
				GameLib.Textures(true, 2);

				loading = 17;
				break;

			case 17:

				Log.i("loading = ", "loading_Textures_3");
				GameLib.Textures(true, 3);

				loading = 18;
				break;

			case 18:

				Log.i("loading = ", "loading_Textures_4");
				GameLib.Textures(true, 4);

				loading = 19;
				break;

			case 19:

				Log.i("loading = ", "loading_End");
				GameLib.Textures(true, 5);

				loading = 20;
				break;

			case 20:

				GameLib.Update(time);
				GameLib.Render(time);
				break;

			}

			// Any state below 20, including the waiting states, draws the default frame.
			if (loading != 20) {

				GameLib.RenderDefault(time);
			}
		}

		// A worker moves loading on only from the state that queued it: a late one changes nothing.
		static synchronized void Advance(int from, int to) {

			// For example, a surface recreated while group 1 decodes sets loading to -1. The late
			// Advance(1, 2) then finds no match, and loading stays put.
			if (loading == from) {
				loading = to;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {

			Log.e("GameRenderer", "onSurfaceChanged");
			if (recreating) {

				GameLib.Init(width, height, assetManager, context_shared.getFilesDir().getAbsolutePath());

				// After a surface loss, all ten stages run again from the start.
				loading = 0;
			}
			recreating = false;

		}

	}

	private static ExecutorService executorService;

	public GameView(Context context) {

		super(context);

		Log.e("GameView", "GameView");

		context_shared = context;

		assetManager = context.getAssets();

		// One thread, so queued decode jobs run in order and never overlap.
		executorService = Executors.newSingleThreadExecutor();

		setEGLContextClientVersion(2);

		gameRenderer = new GameRenderer();
		setRenderer(gameRenderer);

		GameLib.InitCall(null);
	}

	public void onStop() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event == null) {
			Log.e("event 0", "!!!");
		}
		// getAction also carries pointer index bits. Extra-finger events match no case and return
		// false.
		int event_action = event.getAction();

		boolean result = true;

		double eventtime = event.getEventTime();

		switch (event_action) {

		case (MotionEvent.ACTION_DOWN):

			// Only the first pointer's coordinates are passed; the event time is in milliseconds.
			GameLib.Touch(1, event.getX(), event.getY(), eventtime);
			break;

		case (MotionEvent.ACTION_UP):

			GameLib.Touch(2, event.getX(), event.getY(), eventtime);
			break;

		case (MotionEvent.ACTION_MOVE):

			GameLib.Touch(3, event.getX(), event.getY(), eventtime);
			break;

		case (MotionEvent.ACTION_CANCEL):

			GameLib.Touch(4, event.getX(), event.getY(), eventtime);
			break;

		default:

			result = false;
		}
		return result;
	}

	public void Start(GameActivity activity) {

	}

	public void Back() {

		GameLib.Back();
	}

	public void Resume() {

		GameLib.Resume();
		// GameLib resumes first, then the GL thread restarts and frames resume.
		onResume();
	}

	public void Pause() {

		GameLib.Pause();
		pauseActive = true;
		// The GL thread stops until onResume.
		onPause();
	}

	public void Destroy() {

		GameLib.Destroy();
		// A queued decode job may still finish, but no new jobs are accepted.
		executorService.shutdown();
	}

}
