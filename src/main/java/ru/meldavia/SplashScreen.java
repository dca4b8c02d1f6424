/*
 * Shows the splash layout, stores the screen size in Utils, and after a fixed delay fetches a JSON
 * config with OkHttp, then opens GridChannel with that JSON. If the installed version is not
 * listed in the config, it first shows a what's-new dialog. That dialog either continues, closes
 * the app, or downloads an APK through UpdateApp. The APK's signature is checked against the
 * installed app before the installer opens. OkHttp callbacks and the download run off the main
 * thread, so every dialog is shown through runOnUiThread. onDestroy cancels both the pending delay
 * and the request, and the callbacks then return early.
 */
package ru.meldavia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.meldavia.customcomponents.Utils;
import ru.meldavia.model.RunModel;

public class SplashScreen extends AppCompatActivity {
    /**
     * Parsed config, set in onResponse and read later by the update dialog's button listeners, so
     * it must stay set after the callback returns.
     */
    private RunModel data;
    private ProgressDialog mProgressDialog;
    /**
     * Built during field initialisation on the main thread, so the delayed runnable also runs
     * there; onDestroy removes whatever is still pending.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so onDestroy can cancel the request; both callbacks check isCanceled before doing
     * anything.
     */
    private Call configCall;

    // Продолжительность отображение SplashScreen
    private static int SPLASH_TIME_OUT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Metrics are read before anything else so the static Utils fields are filled in for code
        // that runs after this screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        /**принимаем данные про разрешение экрана*/
        Utils.WIDTH = metrics.widthPixels;
        Utils.HEIGHT = metrics.heightPixels;
        Utils.density = metrics.density;

        final OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url("http://tv-config.example/andr/chas-online-json-1.4.php")
                .build();

        // The request is only sent after SPLASH_TIME_OUT; if the activity is destroyed first,
        // onDestroy removes this runnable and no request goes out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                configCall = client.newCall(request);
                configCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A call cancelled from onDestroy ends here silently, so no dialog appears
                        // over a dead activity.
                        if (call.isCanceled()) return;
                        String titleError = null;
                        String descriptionError = "";
                        // Timeouts, unreachable routes, unknown hosts and malformed JSON all get
                        // the internet title and text; any other IOException gets a null title and
                        // the default error text.
                        if (e instanceof SocketTimeoutException || e instanceof NoRouteToHostException) {
                            titleError = getString(R.string.title_internet);
                            descriptionError = getString(R.string.description_internet);
                        } else if (e instanceof UnknownHostException) {
                            titleError = getString(R.string.title_internet);
                            descriptionError = getString(R.string.description_internet);
                        } else if (e instanceof MalformedJsonException) {
                            titleError = getString(R.string.title_internet);
                            descriptionError = getString(R.string.description_internet);
                        } else {
                            descriptionError = getString(R.string.error_default);
                        }

                        // Runs on an OkHttp thread; openNotInternetDialog posts the show to the UI
                        // thread, and its OK button finishes the activity.
                        openNotInternetDialog(titleError, descriptionError);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (call.isCanceled()) return;

                        final Gson gson = new Gson();
                        // The body is read once into a string; the same string is parsed here and
                        // later handed to StartApp unchanged.
                        final String json = response.body().string();

                        try {
                            // On a JsonSyntaxException an error dialog is shown and no activity is
                            // started.
                            data = gson.fromJson(json, RunModel.class);
                        } catch (JsonSyntaxException e) {
                            openNotInternetDialog(getString(R.string.title_internet), getString(R.string.internet_error));
                            return;
                        }

                        PackageInfo pinfo = null;
                        try {
                            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        String version = pinfo.versionName;

                        // If the installed versionName is contained in data.version, the app
                        // starts straight away; otherwise the user sees the what's-new dialog.
                        if (data.version.contains(version)) {
                            StartApp(json);
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                            builder.setTitle(data.whatNew.title_new);
                            String items = data.whatNew.description_new + "\n";
                            // Every item but the last ends with ";\n". For example, a description
                            // "New" with items ["a","b"] gives "New\n-a;\n-b".
                            for (int i = 0; i < data.whatNew.items_new.length; i++) {
                                if (data.whatNew.items_new.length == 1 || i == data.whatNew.items_new.length - 1) {
                                    items += "-" + data.whatNew.items_new[i];
                                } else {
                                    items += "-" + data.whatNew.items_new[i] + ";\n";
                                }
                            }
                            builder.setMessage(items);
                            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // UpdateApp opens the installer through this application
                                    // context, which is why it sets FLAG_ACTIVITY_NEW_TASK.
                                    UpdateApp updateApp = new UpdateApp();
                                    updateApp.setContext(getApplicationContext());
                                    // The progress dialog must exist before execute, because
                                    // onProgressUpdate and onPostExecute both use mProgressDialog.
                                    openProgressDialog();
                                    updateApp.execute(data.link_app);
                                }
                            });
                            builder.setNegativeButton(R.string.nah, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the user declines a non-urgent update, the app starts
                                    // with the same JSON; when the update is urgent, the splash
                                    // closes and the app goes no further.
                                    if (!data.urgentUpdate) {
                                        //пользователь не желает обновляться
                                        StartApp(json);
                                    } else {
                                        //обновиться нужно и пользователю придеться обновить программу иначе уходим
                                        finish();
                                    }

                                }
                            });
                            // the response callback runs off the main thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    builder.show();
                                }
                            });
                        }
                    }
                });
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Passes the raw config JSON as bytes to GridChannel, then finishes so Back does not return to
     * the splash.
     */
    private void StartApp(String json) {
        Intent i = new Intent(SplashScreen.this, GridChannel.class);
        i.putExtra("", json.getBytes());
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the delayed request runnable if it has not run yet, and cancels an in-flight
        // call so its callbacks bail out.
        handler.removeCallbacksAndMessages(null);
        if (configCall != null) configCall.cancel();
    }

    /**
     * Copies the given file in 1 KB chunks to update.apk in the app's internal files directory,
     * then checks its signature before opening the installer. On a mismatch it deletes the copy,
     * dismisses the progress dialog and throws. openProgressDialog must have run before this,
     * because mProgressDialog is dismissed on both paths.
     */
    private void appSave(File downloadFile) throws IOException {
// Файл с которого будем копировать
        File fileInput = downloadFile;
//Файл в который будем копировать
        File fileOut = new File(getFilesDir(), "update.apk");
//Открываем файлы
        FileInputStream fis = new FileInputStream(fileInput);
        FileOutputStream fos = new FileOutputStream(fileOut);
//Буфер для считываемых данных
        byte[] buffer = new byte[1024];
//Временная переменная для хранения количества считываемых из файла байт
        int count;
        while ((count = fis.read(buffer)) != -1) {
            fos.write(buffer, 0, count);
        }
        fos.close();
        fis.close();

        if (!hasAppSignature(fileOut)) {
            fileOut.delete();
            mProgressDialog.dismiss();
            throw new IOException("APK signature does not match the installed application");
        }

        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(fileOut), "application/vnd.android.package-archive");
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mProgressDialog.dismiss();
        startActivity(it);
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's.
     */
    private boolean hasAppSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and equal signatures in the same order, so a
            // different signer or an extra signer gives false.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the APK from the first URL argument into update.apk, publishing percent progress,
     * then checks the signature and opens the installer. It always returns null; onPostExecute
     * dismisses the progress dialog whether the download succeeded or not.
     */
    public class UpdateApp extends AsyncTask<String, String, String> {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();

                // The content length is the denominator for every progress percent below.
                int lenghtOfFile = c.getContentLength();

                String PATH = "/mnt/sdcard/Download/";
                File file = new File(PATH);
                file.mkdirs();
                // Any previous update.apk is deleted so the new download starts from an empty
                // file.
                File outputFile = new File(file, "update.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                c.getResponseCode();
                InputStream is = c.getInputStream();

                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = bufferedInputStream.read(data)) != -1) {
                    total += count;

                    fos.write(data, 0, count);
                    // total is a long, so total * 100 does not overflow on large files; for
                    // example, 512000 of 1024000 bytes gives "50".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                }

                fos.close();
                bufferedInputStream.close();

                // On a mismatch the file is removed and nothing is launched; the progress dialog
                // still closes in onPostExecute.
                if (!hasAppSignature(outputFile)) {
                    outputFile.delete();
                    Log.e("UpdateAPP", "Update error! APK signature does not match the installed application");
                    return null;
                }

                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);

            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
                // Any failure is logged and shows the default error dialog; that method posts
                // itself to the UI thread, so calling it from here is allowed.
                openNotInternetDialog(null, getString(R.string.error_default));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            mProgressDialog.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the percent string built in doInBackground.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

    /**
     * Builds the dialog on the calling thread and posts only show() to the UI thread, so OkHttp
     * callbacks and doInBackground can call it. The title may be null. OK always finishes the
     * activity.
     */
    private void openNotInternetDialog(String title, String descriptionError) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
        builder.setTitle(title);
        builder.setMessage(descriptionError);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

    }

    /**
     * Creates a horizontal progress dialog that cannot be cancelled. It is assigned immediately,
     * but shown through runOnUiThread.
     */
    private void openProgressDialog() {

        mProgressDialog = new ProgressDialog(SplashScreen.this);
        mProgressDialog.setMessage(getString(R.string.download));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }
}
