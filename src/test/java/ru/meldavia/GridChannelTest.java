/*
 * Robolectric tests of GridChannel, started with the same config JSON that SplashScreenTest uses
 * (version 1.4, no urgent update, 61 seconds to the next programme). The private tvTimers is read
 * by reflection, so each test can run timer tasks by hand and then idle the main looper to deliver
 * their UI work instead of waiting out real delays. The VideoView shadow reports the last play
 * state and URI for the asserts.
 */
package ru.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GridChannelTest {

    private ActivityController<GridChannel> controller;
    private GridChannel grid;
    private TvTimers tvTimers;
    private ShadowVideoView video;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridChannel.class)
                .putExtra("", String.format(SplashScreenTest.CONFIG, "1.4", false).getBytes());
        controller = Robolectric.buildActivity(GridChannel.class, intent).setup();
        grid = controller.get();
        tvTimers = ReflectionHelpers.getField(grid, "tvTimers");
        video = shadowOf(grid.<VideoView>findViewById(R.id.videoView));
        // Suspending after setup makes SUSPEND the baseline, so a later START proves the stream
        // was started again.
        grid.<VideoView>findViewById(R.id.videoView).suspend();
    }

    @Test
    public void countdownShowsTimeLeftAndStopsAtZero() throws Exception {
        TextView timeProgramm = grid.findViewById(R.id.timeProgramm);
        // Up to 200 steps of about 50 ms each, waiting for the countdown's first text to appear.
        for (int i = 0; i < 200 && timeProgramm.getText().length() == 0; i++) {
            Launch.step();
        }
        assertEquals(grid.getString(R.string.time_programm, 0, 1), timeProgramm.getText().toString());
        // One more tick, run by hand, takes 0 h 1 min down to 0 h 0 min.
        tvTimers.downLoadProgramm.run();
        ShadowLooper.idleMainLooper();
        assertEquals(grid.getString(R.string.time_programm, 0, 0), timeProgramm.getText().toString());
        // отменённую задачу отменить ещё раз нельзя
        assertFalse(tvTimers.downLoadProgramm.cancel());
    }

    @Test
    public void replaceReloadsStreemOnlineAndClosesOffline() {
        TvTimers.ReplaceStreemTask task = tvTimers.replaceStreemTask;
        // While online, running the task reloads the stream, and replaceStreem swaps in a new task
        // object.
        task.run();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("http://tv-config.example/live.m3u8", video.getVideoURIString());
        assertNotSame(task, tvTimers.replaceStreemTask);

        // With no active network the same task shows the title_internet dialog instead, and its
        // positive button finishes the activity.
        shadowOf((ConnectivityManager) grid.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tvTimers.replaceStreemTask.run();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(grid.getString(R.string.title_internet), Launch.text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void longBufferingReplaysStreem() {
        // The listener is read from a private VideoView field so that info events can be fired
        // without a media player.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(grid.findViewById(R.id.videoView), "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        tvTimers.bufferingReplayHls.run();
        ShadowLooper.idleMainLooper();
        // After one stall the video is still suspended, because one long stall is tolerated.
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());
        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(tvTimers.bufferingReplayHls.cancel());

        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        tvTimers.bufferingReplayHls.run();
        ShadowLooper.idleMainLooper();
        // The second stall raises countBuffering to 2, past BUFFERING_COUNT, and the stream is
        // started again.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void closingStopsTimers() {
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(grid.findViewById(R.id.videoView), "mOnInfoListener");
        // A stall is started first so that all three tasks are scheduled when the activity is
        // destroyed.
        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        controller.pause().stop().destroy();
        // These asserts expect onDestroy to have already cancelled every task.
        assertFalse(tvTimers.replaceStreemTask.cancel());
        assertFalse(tvTimers.downLoadProgramm.cancel());
        assertFalse(tvTimers.bufferingReplayHls.cancel());
    }
}
