/*
 * Plays a bundled raw video full screen and closes as soon as it ends, the frame or down button is
 * tapped, or the activity pauses. onCreate starts playback and publishes the instance and a
 * playing flag in static fields; onCompletion finishes the activity and clears both, so other code
 * can query or end playback through getIsPlaying and stopPlay.
 */
package org.cocos2dx.playvideo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.galmevan.R;

public class VedioActivity extends Activity implements
		MediaPlayer.OnCompletionListener {
	private static final String TAG = "VedioActivity";
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Every exit path passes a null player here, so the argument is never read.
		finish();
		s_videoActivity = null;
		s_bIsPlaying = false;
	}

	public static boolean getIsPlaying() {
		return s_bIsPlaying;
	}
	
	public static void stopPlay(){
		if (s_videoActivity != null){
			// Does nothing when no instance is registered, such as after the video has already
			// finished.
			s_videoActivity.onCompletion(null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
		setContentView(R.layout.main);
		
		ImageButton upButton = (ImageButton) findViewById(R.id.buttonUp);
		// Alpha 0 hides the up button while keeping it in the layout.
		upButton.setAlpha(0);
		ImageButton downButton = (ImageButton) findViewById(R.id.buttonDown);
		
		VideoView videoView = (VideoView) findViewById(R.id.view3d);		
		videoView.setOnCompletionListener(this);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.openning));
		videoView.start();
		
		s_bIsPlaying = true;
		s_videoActivity = this;
		
		downButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: downBt");
				VedioActivity.this.onCompletion(null);
			}
		});
		
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.videoParent);
		frameLayout.setClickable(true);
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: videoParent");
				VedioActivity.this.onCompletion(null);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground ends the video for good instead of resuming it later.
		onCompletion(null);
	}
	
	public static boolean s_bIsPlaying = false;
	public static VedioActivity s_videoActivity = null;
}
