/*
 * Shows a splash layout and, the first time its window gains focus, measures the container to
 * store the screen size and the scale rates against a 1080x1920 reference design. After 1.5
 * seconds it opens the main screen when the shared account holds a non-empty auth token, and the
 * intro screen otherwise. Either way the splash finishes itself. It reads the SharedWorker that
 * MAApplication builds at startup. onDestroy drops the launch if it is still pending.
 */
package com.telvedex.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.telvedex.my.library.AppDataManager;
import com.telvedex.my.structure.activities.ActivityIntro;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;

public class AppEntry extends Activity{

	private boolean focusChangeProcessed = false;
	// Holds the delayed launch, so leaving the splash screen within the delay drops it.
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_entry);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus can arrive many times, so the flag keeps the measuring and the delayed launch to
		// one run. Sizes are read here, not in onCreate, because layout has not run yet there and
		// both sizes would be zero.
		if(hasFocus && !focusChangeProcessed)
		{

			focusChangeProcessed = true;

			FrameLayout container = (FrameLayout) findViewById(R.id.container);
			AppDataManager.sharedInstance().setScreenSize(container.getWidth(), container.getHeight());

			float width = container.getWidth();            
			float height = container.getHeight();

			float INITIAL_WIDTH = 1080;
			float INITIAL_HEIGHT = 1920;

			// Example: a 720x1280 container gives 720/1080 ≈ 0.667 and 1280/1920 ≈ 0.667.
			float scaleXRate = width / INITIAL_WIDTH;
			float scaleYRate = height / INITIAL_HEIGHT;

			// save the scale rates at the beginning
			AppDataManager.sharedInstance().saveScaleRates(scaleXRate, 
					scaleYRate, 
					scaleXRate, 
					scaleYRate, 
					AppEntry.this);

			// delay for 1.5s and launch the appropriate activity

			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {


					// The cast works only if the manifest names MAApplication as the application
					// class; otherwise it throws ClassCastException.
					MAApplication application = (MAApplication)getApplication();
					SharedWorker sharedWorker = application.sharedWorker;

					// A null or empty token both count as logged out.
					if(sharedWorker.account.authToken != null && 
							sharedWorker.account.authToken.length() > 0)
					{
						// already login, go to main activity
						Intent mainIntent = new Intent(AppEntry.this, ActivityMain.class);
						mainIntent.putExtra("trigger", Constants.ActivityMainTrigger.kActivityMain_FromAppEntry);

						AppEntry.this.startActivity(mainIntent);
						// Finishing keeps Back from returning to the splash; the transition
						// override must follow startActivity to apply.
						AppEntry.this.finish();
						AppEntry.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else
					{
						// not login, go to intro
						Intent introIntent = new Intent(AppEntry.this, ActivityIntro.class);
						AppEntry.this.startActivity(introIntent);
						AppEntry.this.finish();
						AppEntry.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}

				}
			}, 1500);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// mHandler stays null if focus never came. A null token removes every pending callback.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}



}
