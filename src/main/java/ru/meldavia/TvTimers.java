/*
 * Wraps three java.util.Timer tasks: a one-shot stream replacement that first checks connectivity,
 * a repeating countdown to the next programme, and a one-shot buffering check. Each task hops onto
 * the activity's UI thread and reports through TimerInterface. The caller must first get a new
 * task from a getter, assign it to the matching public field, and then call the matching
 * set...Timer method, which schedules whatever that field holds. A TimerTask can be scheduled only
 * once and a cancelled Timer cannot be reused, which is why every set...Timer method creates a new
 * Timer. cancelTimer stops both the task and its timer.
 */
package ru.meldavia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import ru.meldavia.customcomponents.CheckInthernet;

public class TvTimers {

    private Context context;
    private Activity activity;
    private TimerInterface timerInterface;

    // Timer BufferingReplay
    public BufferingReplayHls bufferingReplayHls;
    private Timer bufferingTimer;

    //TimerStreemReplace
    public ReplaceStreemTask replaceStreemTask;
    private Timer replaceStreemTimer;

    // Обратные отчёт до первой следующей программы
    //TimerTask
    public DownLoadProgramm downLoadProgramm;
    private Timer programmTimer;

    //-------------------------------Cancel Timer
    public static final int CANCEL_REPLACE_STREEM = 0;
    public static final int CANCEL_DOWNLOAD_PROGRAMM = 2;
    public static final int CANCEL_BUFFERING_REPLAY_HLS = 3;

    public TvTimers(Activity activity, Context ctx, TimerInterface timerInterface) {

        context = ctx;
        this.activity = activity;
        this.timerInterface = timerInterface;
    }

    class DownLoadProgramm extends TimerTask {

        /**
         * Seconds left until the next programme; this value is reduced by 60 on every run.
         */
        private long timerStartNexProgramm;

        DownLoadProgramm(long timerStartNexProgramm) {
            this.timerStartNexProgramm = timerStartNexProgramm;
        }

        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int hour, minute;
                    long s = timerStartNexProgramm;
                    // Splits the seconds into hours and whole minutes; for example, 5400 gives
                    // hour 1 and minute 30.
                    hour = (int) s / 3600;
                    minute = (int) (s - hour * 3600) / 60;

                    timerInterface.DownLoadProgramm(hour, minute);

                    // Subtracting 60 makes the value count down one minute per run.
                    timerStartNexProgramm = timerStartNexProgramm - 60;
                }
            });
        }
    }

    class ReplaceStreemTask extends TimerTask {

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // Connectivity is checked each time the task fires; when there is no
                    // connection, the dialog is shown instead of replacing the stream.
                    CheckInthernet chInternet = new CheckInthernet(context);
                    if (chInternet.isConnectingToInternet()) {
                        timerInterface.replaceStreem();
                    } else {
                        openNotInternetDialog();
                    }
                }
            });
        }
    }

    class BufferingReplayHls extends TimerTask {

        int timeBuffering, countBuffering;

        BufferingReplayHls(int timeBuffer) {

            timeBuffering = timeBuffer;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reports true only when the count set through setCountBuffering exceeds the
                    // limit; for example, a limit of 3 with a count of 4 gives true, and a count
                    // of 3 gives false. countBuffering starts at 0.
                    if (countBuffering > timeBuffering) {
                        timerInterface.BufferingReplay(true);
                    } else {
                        timerInterface.BufferingReplay(false);
                    }
                }
            });

        }

        public void setCountBuffering(int countBuffering) {
            this.countBuffering = countBuffering;
        }
    }




    /**
     * Shows the dialog only while the activity is not finishing; OK closes the activity.
     */
    private void openNotInternetDialog() {

        AlertDialog.Builder userInternettDialog = new AlertDialog.Builder(context);

        userInternettDialog.setTitle(context.getString(R.string.title_internet));
        userInternettDialog.setMessage(R.string.description_internet);
        // On pressing OK button
        userInternettDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        // Showing Alert Message
        if (!activity.isFinishing()) {
            userInternettDialog.show();
        }
    }

    public void setReplaceStreemTimer(long time) {

        replaceStreemTimer = new Timer();
        // Schedules the current replaceStreemTask once, after time milliseconds.
        replaceStreemTimer.schedule(replaceStreemTask, time);
    }

    public void setBufferingReplayHlsTimer(long time) {

        bufferingTimer = new Timer();
        bufferingTimer.schedule(bufferingReplayHls, time);
    }

    public void setDownLoadProgrammTimer(long timeOut, long timerStartNexProgramm) {

        programmTimer = new Timer();
        // The first run comes after timeOut milliseconds, then it repeats every
        // timerStartNexProgramm milliseconds; java.util.Timer needs that period to be positive.
        programmTimer.schedule(downLoadProgramm, timeOut, timerStartNexProgramm);
    }

    public void cancelTimer(int cancelTimerType) {

        // Any value other than the three constants does nothing.
        switch (cancelTimerType) {
            case CANCEL_REPLACE_STREEM:

                if (replaceStreemTask != null) {
                    replaceStreemTask.cancel();
                    replaceStreemTimer.cancel();
                }
                break;
            case CANCEL_DOWNLOAD_PROGRAMM:

                if (downLoadProgramm != null && programmTimer != null) {
                    downLoadProgramm.cancel();
                    programmTimer.cancel();
                }
                break;
            case CANCEL_BUFFERING_REPLAY_HLS:

                if (bufferingReplayHls != null) {
                    bufferingReplayHls.cancel();
                    bufferingTimer.cancel();
                }
                break;
        }
    }

    public ReplaceStreemTask getReplaceStreemTask() {

        // Clears the field and returns a new task without storing it, so the caller must assign
        // the result before scheduling; the other two getters follow the same rule.
        replaceStreemTask = null;

        return new ReplaceStreemTask();
    }

    public DownLoadProgramm getDownLoadProgramm(long timerStartNexProgramm) {

        downLoadProgramm = null;

        return new DownLoadProgramm(timerStartNexProgramm);
    }

    public BufferingReplayHls getBufferingReplayHls(int timeBuffering) {

        bufferingReplayHls = null;

        return new BufferingReplayHls(timeBuffering);
    }
}
