/*
 * Plays up to three videos in a row in one VideoView: a pre-roll ad, the main video and a
 * post-roll ad, whose URLs, tracking URLs and captions come from intent extras. onCreate reads the
 * extras, finds its views by resource name, and loads the first present video without starting it;
 * onResume then starts playback. videoCurrent records which stage is loaded, and the completion
 * and touch listeners use it to move on to the next present video or to finish. Loading an ad
 * sends its count request, and touching an ad opens its ad URL through ADvantage and sends its
 * click request; both requests go out on background threads.
 */
package net.dorlavio;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.net.URLDecoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ADMovieActivity extends Activity 
{
	/**
	 * kPre, kVideo and kPost are the values videoCurrent takes once a prepare method has run.
	 */
	private static final int kPre = 0;
	private static final int kVideo = 1;
	private static final int kPost = 2;
	/**
	 * Stays -1 until a prepare method runs; with -1 the touch and completion listeners do nothing.
	 */
	protected int videoCurrent      = -1;
	private ImageView adClose;
	private LinearLayout progress;
	private TextView presentationTextTextView;
	private VideoView videoView;
	/**
	 * Link opened when the loaded ad is touched; the prepare methods set it, and it is null while
	 * the main video is loaded.
	 */
	private String currentAdUrl = null;
	private ADvantage adVantage = null;
	private String videoUrl = null;
	private String videoUrlPreRoll = null;
	private String videoUrlPostRoll = null;
	private String adUrlPreRoll = null;
	private String adUrlPostRoll = null;
	private String adUrlClickPreRoll = null;
	private String adUrlClickPostRoll = null;
	private String adCountPreRoll = null;
	private String adCountPostRoll = null;
	private String presentationTextMessagePreRoll = null;
	private String presentationTextMessagePostRoll = null;	
	/**
	 * These static colours are read in initDisplay, so a change takes effect for activities
	 * created after it.
	 */
	public static int textBackgroundColor = Color.BLACK;
	public static int textForegroundColor = Color.WHITE;
	private TextView loadingText;
	/**
	 * When true, touching an ad stops it and loads the next stage; when false, the touch only
	 * pauses the ad.
	 */
	public static boolean skipVideoAfterAdClose = true;
	/**
	 * Created when the activity is constructed and used only to delay the finish after a playback
	 * error.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if ( BuildConfig.DEBUG )
		{
		Log.i("ADvantage","ADMovieActivity:onCreate(): getPackageName()="+getPackageName());
		}
		// The layout is looked up by name in the running package. finish() does not return from
		// onCreate, so the setup below still runs; the view lookups then find nothing and stay
		// null.
		int admovieactivityLAYOUT=this.getResources().getIdentifier(getPackageName() + ":layout/admovieactivity", null, null);
		if( admovieactivityLAYOUT != 0 ) {
			setContentView(admovieactivityLAYOUT);
		} else {
			Log.e(ADvantage.TAG,"ADMovieActivity:onCreate(): ERROR admovieactivity.xml cannot  be accessed! Quitting...");
			Toast.makeText(getApplicationContext(), ADvantage.messageVideoFailed, Toast.LENGTH_LONG).show();
			finish();
		}
		initValues();
		initDisplay();
		// Picks the first present stage in the order pre-roll, main, post-roll. For example, with
		// only videoUrl and postRollVideoUrl set, prepareVideo runs. Play is false because
		// onResume starts playback. If all three are null, nothing is loaded and videoCurrent
		// stays -1.
		if ( videoUrlPreRoll != null ) {
			preparePreVideo(false);
		} else if ( videoUrl != null ) {
			prepareVideo(false);
		} else if ( videoUrlPostRoll != null ) {
			preparePostVideo(false);
		}
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		if ( BuildConfig.DEBUG )
		{
		Log.i("ADvantage","Movie:onResume");
		}
		// Starts whatever a prepare method loaded. This begins the first playback after onCreate
		// and continues playback whenever the activity comes back to the foreground.
		if ( videoView != null ) 
		{
			videoView.start();
		}
	}
	private void initValues()
	{
		// Any of these extras may be absent. A null videoUrl makes the listeners skip straight
		// from the pre-roll to the post-roll.
		videoUrl = getIntent().getStringExtra("videoUrl"); 
		videoUrlPreRoll = getIntent().getStringExtra("preRollVideoUrl"); 
		videoUrlPostRoll = getIntent().getStringExtra("postRollVideoUrl"); // can be null
		adUrlPreRoll = getIntent().getStringExtra("preRollAdUrl"); // can be null
		adUrlPostRoll = getIntent().getStringExtra("postRollAdUrl"); // can be null
		adCountPreRoll = getIntent().getStringExtra("preRollAdCount"); // can be null
		adCountPostRoll = getIntent().getStringExtra("postRollAdCount"); // can be null
		adUrlClickPreRoll = getIntent().getStringExtra("preRollAdClick"); // can be null
		adUrlClickPostRoll = getIntent().getStringExtra("postRollAdClick"); // can be null
		// The captions arrive URL-encoded and are decoded as UTF-8. A missing extra becomes "". If
		// decoding fails, the field stays null, which setCurrentPresentationTextMessage shows as
		// empty text.
		String _presentationTextMessagePreRoll = getIntent().getStringExtra("preRollPresentationMessage");
		if ( _presentationTextMessagePreRoll == null )
		{
			presentationTextMessagePreRoll = "";
		}
		else
		{
			try 
			{
				presentationTextMessagePreRoll = URLDecoder.decode(_presentationTextMessagePreRoll,"UTF-8");
			}
			catch ( Exception e ) 
			{
				if ( BuildConfig.DEBUG )
				{
				Log.e(ADvantage.TAG,"Exception in ADMovieActivity.initValues(): decoding _presentationTextMessagePreRoll failed: " + e.getMessage());
				}
			}
		}
		String _presentationTextMessagePostRoll = getIntent().getStringExtra("postRollPresentationMessage");
		if ( _presentationTextMessagePostRoll == null )
		{
			presentationTextMessagePostRoll = "";
		}
		else
		{
			try 
			{
				presentationTextMessagePostRoll = URLDecoder.decode(_presentationTextMessagePostRoll,"UTF-8");
			}
			catch ( Exception e ) 
			{
				if ( BuildConfig.DEBUG )
				{
				Log.e(ADvantage.TAG,"Exception in ADMovieActivity.initValues(): decoding _presentationTextMessagePostRoll failed: " + e.getMessage());
				}
			}
		}
		// Used only by the touch listener to open the current ad URL.
		adVantage = new ADvantage(this);
	}
	private void initDisplay()
	{
		// Each view is looked up by name. A missing id leaves its field null, and later code
		// checks for that. Without the VideoView, none of the four player listeners are attached.
		int presentationTextTextViewID = getResources().getIdentifier(getPackageName() + ":id/adMovieActivityPresentationText", null, null);
		if( presentationTextTextViewID != 0 )
		{
			presentationTextTextView = (TextView)findViewById(presentationTextTextViewID);
		}
		if ( presentationTextTextView == null )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityPresentationText (TextView) in admovieactivity.xml");
			}
		}
		else
		{
			presentationTextTextView.setTextColor(textForegroundColor);
			presentationTextTextView.setBackgroundColor(textBackgroundColor);
		}
		int adMovieActivityMoviePlayerID = getResources().getIdentifier(getPackageName() + ":id/adMovieActivityMoviePlayer", null, null);
		if( adMovieActivityMoviePlayerID != 0 ) 
		{
			videoView = (VideoView)findViewById(adMovieActivityMoviePlayerID);
		}
		if ( videoView == null )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityMoviePlayer (VideoView) in admovieactivity.xml");
			}
		}
		else
		{
		    // On a playback error the failure message replaces the loading text. The activity
		    // finishes 3000 ms later, so the message stays readable for that long.
		    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		    {
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					if ( BuildConfig.DEBUG )
					{
					Log.e(ADvantage.TAG,"Error in videoView");
					}
					showMovieErrorInsteadLoadingText(ADvantage.messageVideoFailed);
					mHandler.postDelayed(new Runnable() {
			            public void run() {
							loadingComplete();
			            	finish();
			            }}, 3000);
					return true; // error was handled, don't call OnCompletionListener
				}
		    	
		    	
		    });
		    // Acts only while an ad is loaded. For example, with skipVideoAfterAdClose true, a
		    // touch during the pre-roll opens adUrlPreRoll, sends the pre-roll click request and
		    // stops the ad. It then loads the main video, or the post-roll if there is no main
		    // video, without starting it. Returning false leaves the event unconsumed.
		    videoView.setOnTouchListener(new View.OnTouchListener() 
		    {
		    	@SuppressWarnings("unused")
				public boolean onTouch(View view, MotionEvent event)
            	{
		    		if ( videoCurrent == kPost || videoCurrent == kPre )
		    		{
		    			adVantage.loadUrl(currentAdUrl);
		    			if ( videoCurrent == kPre )
		    			{
		    				trackRequest(adUrlClickPreRoll);
		    			}
		    			if ( videoCurrent == kPost )
		    			{
		    				trackRequest(adUrlClickPostRoll);
		    			}
		    			if ( skipVideoAfterAdClose )
		    			{
				    		videoView.stopPlayback();
				    		if ( videoCurrent == kPre )
		    				{
				    			if ( videoUrl != null )
				    			{
				    				prepareVideo(false);
				    			}
				    			else if ( videoUrlPostRoll != null )
				    			{
				    				preparePostVideo(false);
				    			}
		    				}
				    		else if ( videoCurrent == kVideo )
		    				{
				    			if ( videoUrlPostRoll != null )
				    			{
				    				preparePostVideo(false);
				    			}
		    				}
				    		else if ( videoCurrent == kPost )
				    		{
				    			finish();
				    		}
		    			}
		    			else
		    			{
		    				videoView.pause();
		    			}
		    		}
		    		return(false);
            	}
		    });
		    // Hides the progress overlay that the prepare methods showed.
		    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		    {
		        public void onPrepared(MediaPlayer mp) 
		        {
		        	loadingComplete();
		        }
		    });
		    // Advances with play=true, so the next stage starts as soon as it is loaded. Once the
		    // post-roll ends, the activity finishes. If the main video ends with no post-roll,
		    // nothing happens and the activity stays open.
		    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		    {

				@Override
				public void onCompletion(MediaPlayer moviePlayer) 
				{
		    		if ( videoCurrent == kPre )
    				{
		    			if ( videoUrl != null )
		    			{
		    				prepareVideo(true);
		    			}
		    			else if ( videoUrlPostRoll != null )
		    			{
		    				preparePostVideo(true);
		    			}
    				}
		    		else if ( videoCurrent == kVideo )
    				{
		    			if ( videoUrlPostRoll != null )
		    			{
		    				preparePostVideo(true);
		    			}
    				}
		    		else if ( videoCurrent == kPost )
		    		{
		    			finish();
		    		}
				} 		      
		    });    
		}
		// The close button ends the activity at any stage.
		int adMovieCloseButtonID = getResources().getIdentifier(getPackageName() + ":id/adMovieCloseButton", null, null);
		if( adMovieCloseButtonID != 0 ) 
		{
			adClose = (ImageView)findViewById(adMovieCloseButtonID);
		}
		if ( adClose == null )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieCloseButton (ImageView) in admovieactivity.xml");
			}
		}
		else
		{
			adClose.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
		}
		// The overlay shown while a video loads; loadingBegin and loadingComplete toggle it.
		int adMovieActivityProgressID = getResources().getIdentifier(getPackageName() + ":id/adMovieActivityProgress", null, null);
		if( adMovieActivityProgressID != 0 ) 
		{
			progress = (LinearLayout)findViewById(adMovieActivityProgressID);
		}
		if ( progress == null )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityProgress (LinearLayout) in admovieactivity.xml");
			}
		}		
		// Text inside the loading overlay that the error listener overwrites with the failure
		// message.
		int adMovieActivityProgressLoadingTextID = getResources().getIdentifier(getPackageName() + ":id/adMovieActivityProgressLoadingText", null, null);
		if( adMovieActivityProgressLoadingTextID != 0 )
		{
			loadingText = (TextView)findViewById(adMovieActivityProgressLoadingTextID);
		}
		if ( loadingText == null )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityProgressLoadingText (TextView) in admovieactivity.xml");
			}
		}		
	}
	/**
	 * Shows the overlay first; onPrepared hides it, or the catch does if setup throws. The media
	 * controller is removed so the ad shows no playback controls. videoCurrent is set before the
	 * new URI so the listeners see the new stage. The count request is sent each time the pre-roll
	 * is loaded.
	 */
	protected void preparePreVideo(boolean play)
	{
		loadingBegin();
		try
		{
	    	videoView.setMediaController(null);
			videoCurrent = kPre;
			videoView.setVideoURI(Uri.parse(videoUrlPreRoll));
			currentAdUrl = adUrlPreRoll;
			setCurrentPresentationTextMessage(presentationTextMessagePreRoll);
			trackRequest(adCountPreRoll);
			if ( play )
			{
				videoView.start();
			}
		}
		catch ( Exception e )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.preparePreVideo(): " + e.getMessage());
			}
			loadingComplete();
		}
	}
	protected void prepareVideo(boolean play)
	{
		loadingBegin();
		try
		{
   			// Only the main video gets playback controls.
   			videoView.setMediaController(new MediaController(this));
			videoCurrent = kVideo;
			videoView.setVideoURI(Uri.parse(videoUrl));
			// No ad link and an empty caption while the main video is loaded, so touches during it
			// do nothing.
			currentAdUrl = null;
			setCurrentPresentationTextMessage(null);
			if ( play )
			{
				videoView.start();
			}
		}
		catch ( Exception e )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.prepareVideo(): " + e.getMessage());
			}
			loadingComplete();
		}
	}
	/**
	 * Mirrors preparePreVideo, using the post-roll URL, ad link, caption and count request.
	 */
	protected void preparePostVideo(boolean play)
	{
		loadingBegin();
		try
		{
   			videoView.setMediaController(null);
			videoCurrent = kPost;
			videoView.setVideoURI(Uri.parse(videoUrlPostRoll));
			currentAdUrl = adUrlPostRoll;
			setCurrentPresentationTextMessage(presentationTextMessagePostRoll);
			trackRequest(adCountPostRoll);
			if ( play )
			{
				videoView.start();
			}
		}
		catch ( Exception e )
		{
			if ( BuildConfig.DEBUG )
			{
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.preparePostVideo(): " + e.getMessage());
			}
			loadingComplete();
		}
	}
	/**
	 * This sends a GET on a thread of its own, so the UI thread never waits for it. The response is
	 * ignored, and any exception, such as from a missing or malformed URL, is only logged.
	 */
	private void trackRequest(final String url)
	{
		new Thread(new Runnable() { public void run() {
		try 
		{
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet getRequest = new HttpGet(url);
		    httpclient.execute(getRequest);
		    httpclient.getConnectionManager().shutdown();
		}  
		catch (Exception e) 
	    {
			if ( BuildConfig.DEBUG )
			{
	 		Log.e(ADvantage.TAG,"Exception in ADMovieActivity.trackRequest() using URL=" + url + " : " + e.getMessage());
			}
		}
		}}).start();
	}
	/**
	 * A null message clears the caption. If the caption view is absent, this does nothing.
	 */
	private void setCurrentPresentationTextMessage(String message)
	{
		if ( presentationTextTextView == null )
		{
			return;
		}
		if ( message == null )
		{
			presentationTextTextView.setText("");
		}
		else
		{
			presentationTextTextView.setText(message);
		}
	}
    /**
     * Paired with loadingComplete; both only log when the overlay view is absent.
     */
    public void loadingBegin()
    {
        if( progress == null )
        {
            if ( BuildConfig.DEBUG )
            {
            Log.e(ADvantage.TAG,"ERROR: loadingBegin() can not be shown (missing ID adMovieActivityProgress)");
            }
        }
        else
        {
            progress.setVisibility(View.VISIBLE);
        }
    }
    public void loadingComplete()
    {
        if( progress == null )
        {
            if ( BuildConfig.DEBUG )
            {
            Log.e(ADvantage.TAG,"ERROR: loadingBegin() can not be shown (missing ID adMovieActivityProgress)");
            }
        }
        else
        {
        	// INVISIBLE hides the overlay but keeps its space in the layout.
        	progress.setVisibility(View.INVISIBLE);
        }
    }	
    /**
     * Only replaces the text and leaves the overlay's visibility as it is. On the error path, the
     * overlay stays until the delayed loadingComplete runs.
     */
    public void showMovieErrorInsteadLoadingText(String msg)
    {
        if( loadingText == null )
        {
            if ( BuildConfig.DEBUG )
            {
            Log.e(ADvantage.TAG,"ERROR: showMovieErrorInsteadLoadingText() can not be shown (missing ID adMovieActivityProgressLoadingText)");
            }
        }
        else
        {
        	loadingText.setText(msg);
        }
    }	
}
