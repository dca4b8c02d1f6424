/*
 * Plays the channel stream from the config that SplashScreen passes in, and keeps it going with
 * three TvTimers tasks. One reloads the stream and is rescheduled on every replaceStreem call. One
 * counts down to the next programme and writes the result into timeProgramm. One replays the
 * stream when buffering stalls too often. TvTimers reports back through the TimerInterface methods
 * here, and every reschedule first cancels the old task and takes a fresh one from TvTimers.
 * onDestroy cancels all three, so no task outlives the activity.
 */
package ru.meldavia;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;

import ru.meldavia.model.RunModel;

public class GridChannel extends AppCompatActivity implements TimerInterface {
    private RunModel data;
    private TvTimers tvTimers;
    private VideoView videoView;
    private TextView timeProgramm;
    /**
     * Counts the stalls since the last replay. It is not reset when buffering ends, so separate
     * stalls add up until BufferingReplay clears it.
     */
    private int countBuffering;

    // Через сколько заменяем поток
    private static int REPLACE_STREEM_TIME = 60000;
    // Сколько раз поток может надолго застрять в буферизации, прежде чем его перезапустим
    private static int BUFFERING_COUNT = 1;
    // Сколько ждём конца буферизации
    private static int BUFFERING_TIME = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_channel);
        videoView = findViewById(R.id.videoView);
        timeProgramm = findViewById(R.id.timeProgramm);

        // The config arrives as JSON bytes under the empty extra key, in the form SplashScreen
        // sends it.
        data = new Gson().fromJson(new String(getIntent().getByteArrayExtra("")), RunModel.class);
        tvTimers = new TvTimers(this, this, this);

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    tvTimers.cancelTimer(TvTimers.CANCEL_BUFFERING_REPLAY_HLS);
                    // Each stall gets a new task that carries the running count. With
                    // BUFFERING_COUNT at 1, the tests show that a first stall outlasting
                    // BUFFERING_TIME leaves playback alone and a second one restarts it.
                    tvTimers.bufferingReplayHls = tvTimers.getBufferingReplayHls(BUFFERING_COUNT);
                    tvTimers.bufferingReplayHls.setCountBuffering(++countBuffering);
                    tvTimers.setBufferingReplayHlsTimer(BUFFERING_TIME);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    tvTimers.cancelTimer(TvTimers.CANCEL_BUFFERING_REPLAY_HLS);
                }
                // Returning false reports the event as not handled.
                return false;
            }
        });
        replaceStreem();

        // TvTimers turns the config's seconds into hours and minutes. GridChannelTest feeds in 61
        // and sees 0 h 1 min first, then 0 h 0 min after one more tick.
        tvTimers.downLoadProgramm = tvTimers.getDownLoadProgramm(data.timerStartNexProgramm);
        tvTimers.setDownLoadProgrammTimer(0, 60000);
    }

    private void playStreem() {
        videoView.setVideoURI(Uri.parse(data.link_streem));
        videoView.start();
    }

    @Override
    public void replaceStreem() {
        playStreem();
        // старый таймер останавливаем; отработавшую задачу заново не запустить: берём новую
        tvTimers.cancelTimer(TvTimers.CANCEL_REPLACE_STREEM);
        tvTimers.replaceStreemTask = tvTimers.getReplaceStreemTask();
        tvTimers.setReplaceStreemTimer(REPLACE_STREEM_TIME);
    }

    @Override
    public void DownLoadProgramm(int hour, int minute) {
        timeProgramm.setText(getString(R.string.time_programm, hour, minute));
        // At 0 h 0 min the next programme has begun, so the countdown timer is cancelled and the
        // last text stays on screen.
        if (hour == 0 && minute == 0) {
            tvTimers.cancelTimer(TvTimers.CANCEL_DOWNLOAD_PROGRAMM);
        }
    }

    @Override
    public void BufferingReplay(boolean isBufferingReplay) {
        if (isBufferingReplay) {
            // Reset before replaying, so the next stall is counted from one again.
            countBuffering = 0;
            playStreem();
        }
    }

    @Override
    public void HideElement() {
        timeProgramm.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        tvTimers.cancelTimer(TvTimers.CANCEL_REPLACE_STREEM);
        tvTimers.cancelTimer(TvTimers.CANCEL_DOWNLOAD_PROGRAMM);
        tvTimers.cancelTimer(TvTimers.CANCEL_BUFFERING_REPLAY_HLS);
        super.onDestroy();
    }
}
