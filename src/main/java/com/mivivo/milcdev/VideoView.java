/*
 * Video view that plays a file or resource, ignores touches, and on completion tells native code
 * that playback ended.
 */
package com.mivivo.milcdev;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;

public class VideoView extends android.widget.VideoView implements
android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener{
	
    Context mContext;
    public VideoView(Context context) {
        super(context);
        mContext = context;
        this.setOnErrorListener(this);
        this.setOnCompletionListener(this);    
    }
 
    public void playVideo(String filename) {
		
    	Uri uri;
    	if (filename.contains("."))
    	{
    		uri = Uri.parse(filename);
    	}
    	else
    	{
    		uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + filename);
    	}
        this.setVideoURI(uri);

        this.requestFocus();
        this.start();
    }
 
    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyVideoPlaybackEnd();
    }
 
    // To prevent user from pressing the screen to stop/pause/quit the video...
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps the user from pausing or stopping playback.
        return true;
    }
 
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as unhandled, so the base view's default error handling
        // still runs.
        return false;
    }
    
    private void
    notifyVideoPlaybackEnd()
    {
    	nativeNotifyVideoPlaybackEnd();
    }
    
    private static native void nativeNotifyVideoPlaybackEnd();
}
