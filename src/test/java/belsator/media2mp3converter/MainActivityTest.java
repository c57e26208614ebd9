/*
 * Exercises MainActivity under Robolectric, end to end. A real ffmpeg on the machine makes short
 * test videos. pick answers the activity's file picker through its shadow, and convert taps
 * Convert and pumps the main looper until an alert dialog replaces the progress dialog. Results
 * are checked through dialog titles, log entries and the MP3 files written to the folder that
 * musicDir reads by reflection. MediaStoreProvider.path is static and shared, so a test must set
 * it before registering the provider and picking.
 */
package belsator.media2mp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The "Total: " progress lines are found only if MainActivity logs them under this same tag.
     */
    private static final String TAG = "belsator.Video2MP3Converter";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so videos made by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers as the phone's media store does: the DATA column holds the file's path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Robolectric creates the provider instance itself, so tests pass the answer in through
         * this static field; null yields a row whose DATA value is null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection and gets a single one-value row, so the
            // caller must ask for exactly one column or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity launch() {
        // setup() runs the activity through create, start, resume and becoming visible, so its
        // views exist and can be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A few seconds of test picture and tone, made with the machine's ffmpeg and its output options. */
    private File video(String name, String... options) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Two lavfi sources give a 2-second 64x48 test pattern at 5 frames per second and a
        // 2-second sine tone; -shortest ends output at the shorter stream, and -y overwrites an
        // existing file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=d=2:s=64x48:r=5", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest"));
        // Extra options go after the codecs and before the output path, so they act on the output;
        // "-an", for example, drops the audio.
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        run(command.toArray(new String[0]));
        return file;
    }

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout lets one reader drain everything, so the process cannot stall
        // on a full, unread pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        // Lines are joined with no separator; ffprobe's single value line needs only a trim
        // afterwards.
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line);
        }
        // A non-zero exit fails the test, with the collected output as the assertion message.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /** Taps selectFile and answers the picker it starts; returns the picker's intent. */
    private Intent pick(Activity activity, Uri uri, int result) {
        activity.findViewById(R.id.selectFile).performClick();
        // Popping the pending request and answering it runs the activity's result handling with
        // that request's code. The reply carries the URI even when the result is a cancel.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, result, new Intent().setData(uri));
        return request.intent;
    }

    /** Taps Convert and waits on the main thread for the dialog that ends the conversion. */
    private AlertDialog convert(Activity activity) throws Exception {
        activity.findViewById(R.id.button3).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so while it is still the newest dialog,
        // getLatestAlertDialog returns it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        long end = System.currentTimeMillis() + 60000;
        // Work posted back from the converting thread runs only when the main looper is idled. The
        // loop polls every 20 ms and gives up after 60 seconds; the next assert then fails if the
        // progress dialog is still up.
        while (ShadowAlertDialog.getLatestAlertDialog() == progress && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The folder that MainActivity read once, when its class was loaded. */
    private static File musicDir() throws Exception {
        // The field is private and static, so it is opened with setAccessible and read with a null
        // receiver.
        Field field = MainActivity.class.getDeclaredField("convertedMusicDir");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void launch_showsLowQualityCheckedAndPreparesFolders() throws Exception {
        MainActivity activity = launch();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButton3)).isChecked());
        assertTrue(musicDir().isDirectory());
        assertTrue(new File(activity.getFilesDir(), "ffmpeg").canExecute());
    }

    @Test
    public void pickVideo_showsFileNameAndCancelKeepsIt() throws Exception {
        MainActivity activity = launch();
        // The file never exists; only the last segment of its path is shown.
        Intent request = pick(activity, Uri.fromFile(new File(folder.getRoot(), "holiday.mp4")), Activity.RESULT_OK);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("video/*", request.getType());
        TextView name = activity.findViewById(R.id.textView);
        assertEquals("holiday.mp4", name.getText().toString());

        // A cancelled pick must leave the earlier name in place.
        pick(activity, Uri.parse("file:///sdcard/other.mp4"), Activity.RESULT_CANCELED);
        assertEquals("holiday.mp4", name.getText().toString());
    }

    @Test
    public void pickVideo_fromMediaStoreTakesItsPath() throws Exception {
        MediaStoreProvider.path = "/storage/emulated/0/DCIM/from_gallery.mp4";
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = launch();
        pick(activity, Uri.parse("content://media/external/video/media/7"), Activity.RESULT_OK);
        assertEquals("from_gallery.mp4", ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        // An item with no DATA path falls back to the path of its URI.
        MediaStoreProvider.path = null;
        pick(activity, Uri.parse("content://media/external/video/media/8"), Activity.RESULT_OK);
        // With no DATA path, the name shown is the URI's last segment, "8".
        assertEquals("8", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void chooseQuality_highLeavesOneCheckedAndSetsTheBitrate() throws Exception {
        MainActivity activity = launch();
        RadioButton low = activity.findViewById(R.id.radioButton);
        RadioButton high = activity.findViewById(R.id.radioButton3);
        high.performClick();
        assertTrue(high.isChecked());
        assertFalse(low.isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());

        pick(activity, Uri.fromFile(video("concert.mp4")), Activity.RESULT_OK);
        convert(activity);
        String bitrate = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=bit_rate", "-of", "default=nw=1:nk=1", new File(musicDir(), "concert.mp3").getPath());
        // ffprobe reports bits per second, so 320000 is 320 kbps, the rate expected for the
        // high-quality choice.
        assertEquals("320000", bitrate.trim());
    }

    @Test
    public void convert_writesTheMp3AndAsksToOpenIt() throws Exception {
        MainActivity activity = launch();
        pick(activity, Uri.fromFile(video("my.clip.mp4")), Activity.RESULT_OK);
        AlertDialog done = convert(activity);

        assertEquals("Success", title(done));
        assertEquals("File successfully converted! Would you like to open it?", shadowOf(done).getMessage().toString());
        assertTrue(new File(musicDir(), "my.mp3").length() > 0);
        // Keeps the last progress line logged for this conversion.
        String last = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            if (item.msg.startsWith("Total: ")) {
                last = item.msg;
            }
        }
        // The text between the last ", " and the final character is read as the percent, so a line
        // ending ", 100%" gives 100. If no "Total: " line was logged, last is empty and substring
        // throws, failing the test.
        int percent = Integer.parseInt(last.substring(last.lastIndexOf(", ") + 2, last.length() - 1));
        assertTrue(last, percent >= 100);

        // A recording whose length ffmpeg reports as N/A converts without progress figures.
        pick(activity, Uri.fromFile(video("live.mkv", "-live", "1")), Activity.RESULT_OK);
        assertEquals("Success", title(convert(activity)));
        assertTrue(new File(musicDir(), "live.mp3").length() > 0);
    }

    @Test
    public void openOrLocate_okPlaysTheMp3AndCancelShowsItsFolder() throws Exception {
        MainActivity activity = launch();
        pick(activity, Uri.fromFile(video("song.mp4")), Activity.RESULT_OK);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        // The negative button on the success dialog opens a second dialog that names the folder.
        convert(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog path = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Converted File Path:", title(path));
        assertEquals(music.getAbsolutePath(), shadowOf(path).getMessage().toString());

        // A second conversion brings up a new success dialog, and its positive button is tested
        // here.
        convert(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The player is sent a file URI in the public Music folder, with type audio/mp3.
        assertEquals(Uri.fromFile(new File(music, "song.mp3")), open.getData());
        assertEquals("audio/mp3", open.getType());
    }

    @Test
    public void badInput_showsErrorAndWritesNoMp3() throws Exception {
        File notMedia = folder.newFile("notes.mp4");
        try (FileWriter writer = new FileWriter(notMedia)) {
            writer.write("this is not a video");
        }
        MainActivity activity = launch();
        // Converting before any file is picked must also end in an Error dialog.
        assertEquals("Error", title(convert(activity)));

        pick(activity, Uri.fromFile(notMedia), Activity.RESULT_OK);
        assertEquals("Error", title(convert(activity)));
        // A failed conversion must leave no MP3 behind.
        assertFalse(new File(musicDir(), "notes.mp3").exists());

        // ffmpeg exits with an error when the video has no sound to keep.
        pick(activity, Uri.fromFile(video("mute.mp4", "-an")), Activity.RESULT_OK);
        assertEquals("Error", title(convert(activity)));
        assertFalse(new File(musicDir(), "mute.mp3").exists());
        // InterstitialAd.show logs under this tag, so an empty log means no ad was shown after any
        // of the errors.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void interstitial_isShownAfterASuccess() throws Exception {
        MainActivity activity = launch();
        pick(activity, Uri.fromFile(video("trailer.mp4")), Activity.RESULT_OK);
        // Picking alone shows no ad; one may appear only once a conversion has run.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        convert(activity);
        // Idling runs the onAdLoaded callback that InterstitialAd.loadAd posts to the main
        // handler, and anything it triggers.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void rules_timesAndPercentages() {
        MainActivity activity = launch();
        // 1 min is 60000, 30 s is 30000 and .50 is 500 ms, giving 90500. The next case gives
        // 3600000 + 120000 + 3000 + 40 = 3723040, despite its trailing space.
        assertEquals(90500, (int) activity.timeToMilis("00:01:30.50"));
        assertEquals(3723040, (int) activity.timeToMilis("01:02:03.04 "));
        // 4.5 s of 8 s is 4500 / 8000 = 0.5625, or 56.25 percent.
        assertEquals(56.25, activity.calculatePercentage("00:00:04.50", "00:00:08.00"), 1e-9);
    }
}
