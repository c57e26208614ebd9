/*
 * Converts a user-picked video into an MP3 by running an ffmpeg binary, bundled as an app asset,
 * as a child process. onCreate prepares the output and working directories, copies and marks the
 * binary executable if needed, test-runs it, and wires the pick, convert and quality controls.
 * onActivityResult fills fileName and fileBaseName, the radio buttons set quality, and Convert2MP3
 * reads all three fields when it runs in the background. Progress is taken from ffmpeg's stderr
 * "Duration:" and "time=" lines, turned into milliseconds and shown in the static progress dialog
 * that the convert click creates and the task updates. After a successful run an interstitial ad
 * is requested and shown once it has loaded.
 */
package belsator.media2mp3converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {

    /**
     * Created in onCreate but only loaded after a successful conversion; displayInterstitial shows
     * it from the load listener set in onPostExecute.
     */
    private InterstitialAd interstitial;
    /**
     * Built once in onCreate and reused both for the banner and for each interstitial load.
     */
    private AdRequest adRequest;


    /**
     * Both stay empty until a file is picked in onActivityResult; the conversion reads them as they
     * are, so converting before a pick makes ffmpeg report a missing file.
     */
    private String fileName = "", fileBaseName = "";
    /* Progress handler */
    private Handler progressBarHandler = new Handler();
    /* Progress dialog */
    private static ProgressDialog progress;
    /* Progress value */
    private int progressValue = 0;
    /* Result code */
    private int resultCode = 0;
    /* Converted music dir */
    private static String convertedMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/";
    private static String sdCardDir = Environment.getExternalStorageDirectory() + "/";
    /* Log TAG */
    private static String TAG = "belsator.Video2MP3Converter";
    /* Music quality and conversion times */
    private String quality = "96K", totalTime = "", currentTime = "";
    /* Request code */
    private static int PICKFILE_REQUEST_CODE = 1;

    /**
     * initDirs runs on every create, so the ffmpeg trial run happens at each launch, and a failed
     * run restarts the app before any button is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Create the interstitial. */
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


        AdView mAdView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        /* Init dirs */
        initDirs();
        LinearLayout selectFile = findViewById(R.id.selectFile);
        selectFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Restricting the picker to video MIME types; the chosen item comes back to
                // onActivityResult under PICKFILE_REQUEST_CODE.
                intent.setType("video/*");
                startActivityForResult(intent, PICKFILE_REQUEST_CODE);
            }
        });
        ImageButton convert = findViewById(R.id.button3);
        convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is made on each click and stored in the static field the task
                // reads; its max stays 0 until both ffmpeg times have been parsed.
                progress = new ProgressDialog(MainActivity.this);
                progress.setMessage("File is now being converted, Please wait...");
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(0);
                progress.setProgress(0);
                progress.setCancelable(false);
                progress.show();
                // No arguments are passed: the task reads fileName, fileBaseName and quality from
                // the activity when it runs in the background.
                new Convert2MP3().execute();
            }
        });

        final RadioButton radio1 = findViewById(R.id.radioButton);
        final RadioButton radio2 = findViewById(R.id.radioButton2);
        final RadioButton radio3 = findViewById(R.id.radioButton3);

        // The first button starts checked to match the initial quality value "96K".
        radio1.setChecked(true);
        radio2.setChecked(false);
        radio3.setChecked(false);


        // The three buttons are kept mutually exclusive only by these listeners unchecking the
        // other two; a click that leaves a button checked also sets the bitrate used by the next
        // conversion.
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = radio1.isChecked();

                if (checked) {
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                    lowQuality();
                }

            }
        });


        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = radio2.isChecked();

                if (checked) {
                    radio1.setChecked(false);
                    radio3.setChecked(false);
                    mediumQuality();
                }

            }
        });


        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Is the button now checked?
                boolean checked = radio3.isChecked();

                if (checked) {
                    radio1.setChecked(false);
                    radio2.setChecked(false);
                    highQuality();
                }

            }
        });
    }

    /**
     * Does nothing if the ad has not loaded yet; it is called from onAdLoaded, so the check
     * normally passes.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * These strings go straight to ffmpeg's -b:a option, where the K suffix means kilobits per
     * second.
     */
    public void lowQuality() {
        quality = "96K";
    }

    public void mediumQuality() {
        quality = "192K";
    }

    public void highQuality() {
        quality = "320K";
    }

    /**
     * Creates the public Music output directory and the private working directory, then prepares
     * and test-runs the ffmpeg binary in that working directory.
     */
    public void initDirs() {
        /* Init converted dir */
        File audioDir = new File(convertedMusicDir);
        if (!audioDir.isDirectory()) {
            audioDir.mkdirs();
        }
        /* Init working dir */
        File filesDir = new File(getFilesDir().getAbsolutePath());
        if (!filesDir.isDirectory()) {
            filesDir.mkdirs();
        }
        /* Copy ffmpeg binary to working dir */
        File ffmpeg = new File(getFilesDir() + "/ffmpeg");
        // The asset is copied only when no regular file named ffmpeg exists, so a binary already
        // in place is kept across launches.
        if (!ffmpeg.isFile()) {
            initFFmpeg();
        }
        /* Test if it works */
        try {
            // Runs ffmpeg with no arguments just to see that it can start, then ends it and closes
            // its streams; an IOException relaunches the app's launch activity and exits with
            // status 2.
            Runtime.getRuntime().exec("./ffmpeg", null, getFilesDir()).destroy();
        } catch (IOException e) {
            // Builds the intent that starts the app's launch activity; FLAG_ACTIVITY_CLEAR_TASK
            // makes it start in a cleared task before the process exits.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            System.exit(2);
        }
    }

    /**
     * Neither failure here is rethrown: a failed copy is logged and a failed chmod only printed,
     * so the trial exec in initDirs is the step that finds a binary that cannot run.
     */
    public void initFFmpeg() {
        /* Copy binary file from assets */
        try {
            InputStream ffmpegbin = getAssets().open("ffmpeg");
            // Copied a buffer at a time until the end of the asset.
            byte[] bytes = new byte[8192];
            FileOutputStream ffmpegbinfile = new FileOutputStream(getFilesDir() + "/ffmpeg");
            // read returns -1 at the end of the asset, which ends the loop; each pass writes only
            // the count bytes actually read.
            for (int count; (count = ffmpegbin.read(bytes)) > 0; ) {
                ffmpegbinfile.write(bytes, 0, count);
            }
            ffmpegbinfile.close();
            ffmpegbin.close();
            Log.v(TAG, "ffmpeg has been copied to target loc -> " + getFilesDir() + "/ffmpeg");

            /* Apply chmod to ffmpeg */
            try {
                // Marks the copied binary executable so exec("./ffmpeg") can run it, and waits for
                // that before the trial run.
                Runtime.getRuntime().exec("/system/bin/chmod 0777 " + getFilesDir() + "/ffmpeg").waitFor();
                Log.v(TAG, "Chmod applied");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Reached on any IOException from opening, reading or writing during the copy, not
            // only when the asset is absent.
            Log.v(TAG, "ffmpeg cannot be found in assets");
        }
    }

    /**
     * Used by the conversion task for progress; the caller rounds the result to a whole percent.
     */
    Double calculatePercentage(String currentTime, String totalTime) {
        // Both times are first turned into milliseconds, e.g. 45250 / 90500 * 100 = 50.0. A total
        // of zero gives a double division, so the result is Infinity or NaN, not an exception.
        return timeToMilis(currentTime).doubleValue() / timeToMilis(totalTime).doubleValue() * 100;
    }

    /**
     * Expects ffmpeg's HH:MM:SS.FF form: hours come from the first field, minutes from the second
     * and seconds with fraction from the last, and surrounding spaces are trimmed first.
     * "01:00:05.25" gives 3600000 + 0 + 5000 + 250 = 3605250. A value with no fraction part throws
     * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
     */
    Integer timeToMilis(String time) {
        /* Total milis */
        Integer milis = 0;
        String[] newTime = time.trim().split("\\:");
        int len = newTime.length - 1;
        String[] secondsAndFraction = newTime[len].split("\\.");
        milis = Integer.parseInt(newTime[0]) * 60 * 60 * 1000 + Integer.parseInt(newTime[1]) * 60 * 1000;
        // The fraction digits are hundredths: "00:01:30.50" gives 60000 + 30000 + 500 = 90500.
        milis += (Integer.parseInt(secondsAndFraction[0]) * 1000 + Integer.parseInt(secondsAndFraction[1]) * 10);
        return milis;
    }

    /**
     * Only results for PICKFILE_REQUEST_CODE are handled; a cancelled pick leaves the earlier file
     * fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICKFILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Cleared so that the fallback below runs when the media lookup is skipped or
                // finds no path.
                fileName = "";
                /* Get original filename and path */
                Uri uri = data.getData();
                /* Check if it comes from logical storage */
                if (uri.toString().matches("(.*)content(.*)media(.*)")) {
                    fileName = getRealPathFromURI(this, uri);
                }
                // For a content URI this gives only the URI's path part, for example
                // /external/video/media/42, which is the value used when the lookup is skipped or
                // returns nothing.
                File fileInfo = new File(uri.getPath());
                /* Fall back to the path of the URI */
                if (fileName == null || fileName.equals("")) {
                    fileName = fileInfo.getAbsolutePath();
                }
                Log.v(TAG, "fileSelected " + fileName);
                TextView filename = findViewById(R.id.textView);
                // The last path segment is shown, and the base name is the text before its first
                // dot, so "my.clip.mp4" becomes "my" and the output becomes my.mp3.
                String[] str = fileName.split("/");
                filename.setText(str[str.length - 1]);
                fileBaseName = str[str.length - 1].split("\\.")[0];
            } else {
                Log.v(TAG, "User pick file error");
            }
        }
    }

    /**
     * Queries the media store's DATA column for the URI and returns the first row's value; the
     * cursor is closed in finally on every return or throw. A null cursor or an empty result makes
     * the call throw instead of returning a path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs ffmpeg off the UI thread; the outcome is carried in resultCode rather than in the
     * returned string.
     */
    private class Convert2MP3 extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the finally block
            // releases it on every path after it is acquired.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wl.acquire();
            /* Clear the result and times of a previous conversion */
            resultCode = 0;
            totalTime = "";
            currentTime = "";
            try {
                String toExec[] = new String[10];
                toExec[0] = "./ffmpeg";
                toExec[1] = "-y";
                toExec[2] = "-i";
                toExec[3] = fileName;
                toExec[4] = "-b:a";
                toExec[5] = quality;
                toExec[6] = "-vn";
                toExec[7] = convertedMusicDir;
                toExec[8] = fileBaseName;
                toExec[9] = ".mp3";

                /* Execute command; arguments passed separately so paths may contain spaces */
                Process process = Runtime.getRuntime().exec(new String[]{"./ffmpeg", "-y", "-i", fileName, "-b:a", quality,
                        "-vn", convertedMusicDir + fileBaseName + ".mp3"}, null, getFilesDir());
                // Only stderr is read, because ffmpeg writes its log, its duration and its
                // progress lines there.
                InputStream stdErr = process.getErrorStream();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(stdErr));
                String out = null;

                // Reading stops at end of stream, or at the first error line; waitFor then
                // collects the exit, and a nonzero exit counts as failure.
                while ((out = reader.readLine()) != null) {
                    /* Check if file not found */
                    if (out.matches("(.*)No such file or directory(.*)")) {
                        Log.v(TAG, out);
                        resultCode = 1;
                        break;
                    } else if (out.matches("(.*)Invalid data found when processing input(.*)")) {
                        resultCode = 1;
                        break;
                    } else {
                        if (out.matches("(.*)Duration: \\d(.*)")) {
                            // "Duration: " is 10 characters, and the value runs up to the first
                            // comma. "  Duration: 00:01:30.50, start: 0.0" gives "00:01:30.50";
                            // "Duration: N/A" is skipped, as are "time=N/A" lines below.
                            totalTime = out.substring(out.indexOf("Duration:") + 10, out.indexOf(","));
                        }
                        // "time=" is 5 characters, and the value runs up to "bitrate": "size=
                        // 512kB time=00:00:45.25 bitrate= 92.6kbits/s" gives "00:00:45.25 ", and
                        // timeToMilis trims the trailing space.
                        if (out.matches("(.*)time=\\d(.*)")) {
                            currentTime = out.substring(out.indexOf("time=") + 5, out.indexOf("bitrate"));
                        }
                        // Progress is computed only after both times are known, e.g. 45250 of
                        // 90500 ms gives 50%.
                        if (!totalTime.equals("") && !currentTime.equals("")) {
                            Log.v(TAG, "Total: " + totalTime + ", Current: " + currentTime + ", " + (int) Math.round(calculatePercentage(currentTime, totalTime)) + "%");
                            progressValue = (int) Math.round(calculatePercentage(currentTime, totalTime));
                            // The message is set on the UI thread; the runnable reads the fields
                            // when it runs, so it may show values from a later line.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.setMessage("Converting " + fileBaseName + ".mp3 ...\nProcess: " + currentTime + " / " + totalTime + "\nProgress: " + progressValue + "% completed. \n");
                                }
                            });
                            progress.setMax(100);
                            progress.setProgress(progressValue);
                        }
                    }
                }
                // Blocks until ffmpeg exits, so onPostExecute runs only after the process has
                // ended.
                if (process.waitFor() != 0) {
                    resultCode = 1;
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                resultCode = 1;
            } catch (InterruptedException interrupted) {
                interrupted.printStackTrace();
                resultCode = 1;
            } finally {
                wl.release();
            }
            // The same string is returned whether or not the conversion worked; onPostExecute
            // decides from resultCode.
            return "Ok";
        }

        /**
         * Runs on the UI thread after doInBackground and picks the error or success dialog from
         * resultCode.
         */
        @Override
        protected void onPostExecute(String resultString) {
            // resultCode 1, set on a missing-file or invalid-input line, a nonzero exit or an
            // exception while running ffmpeg, counts as failure.
            if (resultCode == 1) {
                /* Error while processing the source */
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Error")
                        .setMessage("Error while processing input source!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_delete)
                        .show();
                /* Dismiss the progress bar */
                progress.dismiss();
                Log.v(TAG, "Error source");
            } else {
                /* Dismiss the progress bar */
                progress.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Success")
                        .setMessage("File successfully converted! Would you like to open it?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Rebuilds the output path from the public Music directory and
                            // fileBaseName, matching the path given to ffmpeg, and asks another
                            // app to play it through a file URI.
                            public void onClick(DialogInterface dialog, int which) {
                                /* Get absolute file path */
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + fileBaseName + ".mp3");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel closes the prompt and shows the directory that holds the
                            // converted file in a second dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Converted File Path:")
                                        .setMessage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath())
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                /* Load interstitial ad */
                interstitial.loadAd(adRequest);

                // The listener calls displayInterstitial once the ad finishes loading, so the ad
                // appears on top of the success dialog.
                interstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        displayInterstitial();
                    }
                });
                Log.v(TAG, "Conversion has been just finished");
            }
        }
    }
}
