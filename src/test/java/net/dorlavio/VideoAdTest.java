/*
 * Robolectric tests for the video ad flow: the test activity's button starts ADMovieActivity with
 * an intent of clip URLs, and the tests drive playback by firing the VideoView shadow's listeners
 * by hand, since no media really plays. They check that pre-roll, main video and post-roll play in
 * order before the activity finishes, and that taps, the close button and player errors act on the
 * activity. They also check that a zone without an ad, an unreachable ad server or no network
 * leaves only the main video. Each test gets a new test activity from the @Before method.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import at.telrilix.appv11.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends AdServerStandIn {

	/**
	 * Clip URLs the tests expect the movie activity to load; the pre-roll and post-roll must match
	 * what the ad server answers for the test zones.
	 */
	static final String VIDEO = "http://daily3gp.com/vids/Baile%20Sexy.3gp";
	static final String PRE_ROLL = "http://media.example/clips/vorspann.3gp";
	static final String POST_ROLL = "http://media.example/clips/abspann.3gp";

	ADvantageTest activity;
	ADMovieActivity movie;
	ShadowVideoView video;

	@Before
	public void startTestActivity() {
		activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
	}

	/** Starts the movie activity that the test activity's button opens. */
	private Intent pressVideoButton() {
		activity.findViewById(R.id.t0).performClick();
		// The click only queues an intent; the movie activity is built from that intent by hand
		// because Robolectric does not start it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		movie = Robolectric.buildActivity(ADMovieActivity.class, intent).setup().get();
		video = shadowOf((VideoView)movie.findViewById(R.id.adMovieActivityMoviePlayer));
		return intent;
	}

	private void complete() {
		// Fires the player's completion callback directly, which moves the activity on to the next
		// clip, or finishes it after the last one.
		video.getOnCompletionListener().onCompletion(null);
	}

	@Test
	public void preRollVideoAndPostRollPlayInTurnThenFinish() throws Exception {
		pressVideoButton();
		assertEquals(PRE_ROLL, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("Werbung – gleich geht es weiter", ((TextView)movie.findViewById(R.id.adMovieActivityPresentationText)).getText().toString());
		assertTrue(printed("impression Video2: "));
		complete();
		assertEquals(VIDEO, video.getVideoURIString());
		complete();
		assertEquals(POST_ROLL, video.getVideoURIString());
		assertTrue(printed("impression Video2b: "));
		// The activity must still be running after the main video; only completion of the
		// post-roll finishes it.
		assertFalse(movie.isFinishing());
		complete();
		assertTrue(movie.isFinishing());
	}

	@Test
	public void tapOnAnAdOpensItsLinkCountsTheClickAndGoesOn() throws Exception {
		pressVideoButton();
		// A single ACTION_DOWN at (10, 10) on the player counts as a tap: it must open the ad's
		// link, count a click and skip ahead to the main video.
		movie.findViewById(R.id.adMovieActivityMoviePlayer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("http://shop.example/vorspann", shadowOf(movie).getNextStartedActivity().getDataString());
		assertTrue(printed("click Video2: "));
		assertEquals(VIDEO, video.getVideoURIString());
	}

	@Test
	public void aCountServerThatDoesNotAnswerHoldsNothingUp() throws Exception {
		// Port 0 binds a free port; the socket accepts connections into its backlog but never
		// answers, so a request to it hangs until the daemon timer closes it after 5 seconds.
		final ServerSocket silent = new ServerSocket(0);
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					silent.close();
				} catch (IOException e) {
				}
			}
		}, 5000);
		Intent intent = new Intent().putExtra("preRollVideoUrl", PRE_ROLL).putExtra("preRollAdCount", "http://localhost:" + silent.getLocalPort() + "/count");
		long start = System.currentTimeMillis();
		movie = Robolectric.buildActivity(ADMovieActivity.class, intent).setup().get();
		// Setup must return within 3 seconds, well under the 5-second hang, so the impression
		// count request may not hold up starting the activity.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void closeButtonFinishes() {
		pressVideoButton();
		movie.findViewById(R.id.adMovieCloseButton).performClick();
		assertTrue(movie.isFinishing());
	}

	@Test
	public void playerErrorShowsTheMessageAndFinishes() {
		pressVideoButton();
		// An error shows the failure message but does not finish at once; the activity finishes
		// only after 3000 ms of main looper time have passed.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(ADvantage.messageVideoFailed, ((TextView)movie.findViewById(R.id.adMovieActivityProgressLoadingText)).getText().toString());
		assertFalse(movie.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(movie.isFinishing());
	}

	@Test
	public void zoneWithoutAnAdIsSkipped() {
		// The fourth argument names a zone with no video ad, so the intent gets a pre-roll but no
		// postRollVideoUrl extra.
		ADvantage.startVideo("advantage_test_app", "video", "Video2", "KeinVideo", VIDEO, activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PRE_ROLL, intent.getStringExtra("preRollVideoUrl"));
		assertFalse(intent.hasExtra("postRollVideoUrl"));
	}

	@Test
	public void withoutTheAdServerTheVideoPlaysAlone() throws Exception {
		// Binding and then closing a free port leaves a port nothing listens on, so requests to
		// the ad server fail at once and the main video plays alone.
		ServerSocket unused = new ServerSocket(0);
		ADvantage.adServerUrl = "http://localhost:" + unused.getLocalPort() + "/";
		unused.close();
		pressVideoButton();
		assertEquals(VIDEO, video.getVideoURIString());

		// adServerUrl is static, so it is set back to the inherited url before the next case and
		// for later tests.
		ADvantage.adServerUrl = url;
		shadowOf((ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the intent must hold exactly one extra and no ad URLs, and the
		// main video plays.
		assertEquals(1, pressVideoButton().getExtras().size());
		assertEquals(VIDEO, video.getVideoURIString());
	}
}
