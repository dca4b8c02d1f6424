/*
 * Drives SplashScreen, and then any GridChannel it starts, by pumping the main looper every 50 ms
 * of real time. It prints each new dialog with its buttons, the download progress, UpdateAPP log
 * lines, started intents and the programme text. System properties steer it: offline drops the
 * active network, press lists button texts to click in order, and wait sets the GridChannel run
 * time in seconds (10 by default). The fields shown, press and logs carry state across loop turns
 * so that each dialog, click and log line is handled once.
 */
package ru.meldavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.meldavia.customcomponents.Utils;

// Не тест, а запуск приложения под Robolectric (вместо устройства): печатает, что увидел бы человек (README).
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> press = new ArrayList<>(Arrays.asList(System.getProperty("press", "").split(",")));
    private Dialog shown;
    private int logs;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // An unset press property splits into a list holding one empty string; removing it leaves
        // nothing to press.
        press.remove("");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println("SplashScreen " + Utils.WIDTH + "x" + Utils.HEIGHT);
        // Two seconds of looper time get past the splash delay; SplashScreenTest shows the config
        // request comes only after that.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int progress = -1;
        // Gives SplashScreen fifteen seconds of wall time to finish.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; step()) {
            showDialog();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (shown instanceof ProgressDialog && ((ProgressDialog) shown).getProgress() != progress) {
                progress = ((ProgressDialog) shown).getProgress();
                System.out.println("  загрузка: " + progress + "%");
            }
            // logs counts the lines already printed, so only new ones appear.
            for (List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UpdateAPP"); logs < items.size(); logs++) {
                System.out.println("лог: " + items.get(logs).msg);
            }
            if (started != null) {
                System.out.println("запущено: " + started);
                // Only explicit intents, such as the one for GridChannel, are run; an implicit
                // one, like the APK install view, is only printed.
                if (started.getComponent() != null) {
                    runGridChannel(started);
                }
            }
            if (splash.isFinishing()) {
                System.out.println("SplashScreen закрыт");
                return;
            }
        }
        System.out.println("SplashScreen открыт");
    }

    private void runGridChannel(Intent intent) throws Exception {
        ActivityController<GridChannel> controller = Robolectric.buildActivity(GridChannel.class, intent).setup();
        GridChannel grid = controller.get();
        TvTimers tvTimers = ReflectionHelpers.getField(grid, "tvTimers");
        TextView timeProgramm = grid.findViewById(R.id.timeProgramm);
        Object task = null;
        String text = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("wait", 10);
        for (; System.currentTimeMillis() < end && !grid.isFinishing(); step()) {
            showDialog();
            // replaceStreem stores a new task object each time it runs, so a changed reference
            // marks a stream reload.
            if (tvTimers.replaceStreemTask != task) {
                System.out.println((task == null ? "  GridChannel играет: " : "  поток заменён: ") + shadowOf(grid.<android.widget.VideoView>findViewById(R.id.videoView)).getVideoURIString());
                task = tvTimers.replaceStreemTask;
            }
            if (!timeProgramm.getText().toString().equals(text)) {
                text = timeProgramm.getText().toString();
                System.out.println("  " + text);
            }
        }
        System.out.println(grid.isFinishing() ? "GridChannel закрыт" : "GridChannel закрываем");
        // Destroying the activity cancels its timers before the run ends.
        controller.pause().stop().destroy();
    }

    // печатает новый диалог и нажимает очередную кнопку из -Dpress
    private void showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog == shown) {
            return;
        }
        shown = dialog;
        System.out.println("диалог: " + text(dialog, android.support.v7.appcompat.R.id.alertTitle) + "\n" + text(dialog, android.R.id.message));
        Button hit = null;
        // which runs through -1, -2 and -3, the Dialog constants for the positive, negative and
        // neutral buttons.
        for (int which = -1; which >= -3 && dialog instanceof AlertDialog; which--) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                System.out.println("  [" + button.getText() + "]");
                // Only the head of the press list is matched, so clicks follow the given order.
                if (!press.isEmpty() && press.get(0).contentEquals(button.getText())) {
                    hit = button;
                }
            }
        }
        if (hit != null) {
            System.out.println("  нажато: " + press.remove(0));
            hit.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The click may open another dialog, which this call prints and may click in turn.
            showDialog();
        }
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // An absent view gives an empty string, so dialogs without a title or message still print.
        return view == null ? "" : view.getText().toString();
    }

    static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives network and timer threads real time, because idle alone only runs the
        // main queue.
        Thread.sleep(50);
    }
}
