/*
 * Makes a single GameView the activity's whole content and passes each lifecycle step and the back
 * key on to it. The view is kept in a static field, so the calls from onStart through onDestroy
 * reach the view built by the latest onCreate.
 */
package com.seldelix.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class GameActivity extends Activity {

	static boolean ready = false;
	static GameView gameView = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.e("GameActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Built from the application context, so the view and the static context it shares do not
		// hold this activity.
		gameView = new GameView(this.getApplication());
		setContentView(gameView);
	}

	@Override
	protected void onStart() {

		Log.e("GameActivity", "onStart");
		gameView.Start(this);
		super.onStart();
	}

	@Override
	protected void onStop() {

		Log.e("GameActivity", "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {

		Log.e("GameActivity", "onPause");
		gameView.Pause();
		super.onPause();
	}

	@Override
	protected void onResume() {

		Log.e("GameActivity", "onResume");
		gameView.Resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		Log.e("GameActivity", "onDestroy");
		gameView.Destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes back, so the default handling, which finishes the activity, does
		// not run; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gameView.Back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
