/*
 * Drives MainActivity under Robolectric the way a user or a calling app would: clicks, picker
 * results, dialog items and intents. The real ffmpeg and ffprobe binaries on the host make the
 * test clips and check what the app writes. Before each test, setUp prepares the device through
 * Host. UI tests call launchMain before pick, since launchMain waits for the input button to turn
 * on, and the encode, codec, bitrate and tags buttons stay off until a pick. Extern tests build
 * caller intents with externRequest and read the reply through resultOf.
 */
package com.vellezo.videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.ConfigPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by launchMain, resultOf or a direct Host.launch; text, click and the other view helpers
     * all read through it.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Gives each test a fresh ConfigPrefs singleton, granted storage permissions, the Play
        // services package and a bound MainService.
        Host.prepare(true);
    }

    // ---- helpers ----

    static String run(String... command) throws Exception {
        // Merging stderr into stdout lets a failed command's assertion show everything the tool
        // printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The output is read to its end before waitFor, so a chatty child cannot block on a full
        // pipe.
        for (String line; (line = r.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    /** A 2 s video made with ffmpeg's test sources; extra arguments go before the output. */
    File video(File dir, String name, String... extra) throws Exception {
        File f = new File(dir, name);
        List<String> args = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-metadata", "title=T", "-metadata", "album=A", "-metadata", "artist=R", "-c:v", "mpeg4"));
        // ffmpeg applies options to the output that follows them, so extra must sit before the
        // path: "-an" drops the audio stream, "-f matroska" lets a name without extension work.
        args.addAll(Arrays.asList(extra));
        args.add(f.getPath());
        run(args.toArray(new String[0]));
        return f;
    }

    static String probe(File f, String entries) throws Exception {
        // default=nw=1 prints bare key=value lines, which is why the tests compare strings such as
        // "codec_name=aac\ncodec_type=audio".
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", f.getPath());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // performClick returns true only when a click listener handled it, so a button without a
        // handler fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    void launchMain() throws Exception {
        activity = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        // The input button turning on is taken as the sign that the service is bound; up to 10 s.
        Host.waitFor("the service", 10000, () -> activity.findViewById(R.id.btn_input).isEnabled());
    }

    /** Input button, the picker, its result. */
    void pickWithoutWaiting(File video) {
        click(R.id.btn_input);
        // The picker intent is taken from the queue, and the result hands back a file Uri as if
        // the user chose it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    }

    /** Picks the video and waits until the probe shows its stream and the job waits for the user. */
    void pick(File video) throws Exception {
        pickWithoutWaiting(video);
        // Both texts are needed: the progress line says ready and the output button offers a
        // change only after the probe.
        waitForText(R.id.tv_progress, activity.getString(R.string.w_ready));
        waitForText(R.id.btn_output, activity.getString(R.string.w_change));
    }

    void waitForText(final int id, final String expected) throws Exception {
        // 20 s allows for the probe or conversion that runs ffmpeg behind the text.
        Host.waitFor(expected, 20000, () -> expected.equals(text(id)));
    }

    /** Converts and waits for the end; a late progress update may show the end's text before it. */
    String converted() throws Exception {
        click(R.id.btn_encode);
        // The output button reading Play is the end signal; the progress text is checked only
        // after it.
        waitForText(R.id.btn_output, "Play");
        assertEquals("Convert: Completed", text(R.id.tv_progress));
        return activity.currentJob.output;
    }

    static void chooseItem(int which) {
        // Works on whichever AlertDialog opened last, so it must follow the click that opened the
        // list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    Intent externRequest(int command, String input, String output, String options) {
        Host.installPackage("org.example.caller");
        // The caller must be both installed and listed in mc.valid_packages; the other-caller test
        // shows an unlisted one is ignored.
        ConfigPrefs.getInstance().setString("mc.valid_packages", "org.example.caller").commit();
        return new Intent("EXTERN_CONVERT").putExtra("PKG", "org.example.caller").putExtra("ACTIVITY", "ResultActivity")
                .putExtra("ID", 7).putExtra("CMD", command).putExtra("INPUT", input).putExtra("OUTPUT", output)
                .putExtra("OPT", options);
    }

    Intent resultOf(Intent request) throws Exception {
        activity = Host.launch(request);
        final Intent[] result = new Intent[1];
        // The array lets the lambda store what it found; the loop idles until the activity starts
        // its reply.
        Host.waitFor("the result", 20000, () -> (result[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The reply goes to PKG plus "." plus ACTIVITY and echoes ID, 7 here.
        assertEquals("org.example.caller.ResultActivity", result[0].getComponent().getClassName());
        assertEquals(7, result[0].getIntExtra("ID", 0));
        return result[0];
    }

    // ---- jobs ----

    @Test
    public void launchShowsTheMainScreenAndMigratesSettings() throws Exception {
        // Stored version 20 and a leftover "mn" key let the test see the launch rewrite the
        // version to 30 and drop the key.
        ConfigPrefs.getInstance().setInt("l_last_ver_code", 20).setString("mn", "old").commit();
        launchMain();
        assertEquals("Video to Audio ver. 1.3.0", text(R.id.main_tv_title));
        // Before any pick these buttons are disabled.
        for (int id : new int[]{R.id.btn_encode, R.id.btn_output, R.id.btn_codec, R.id.btn_bitrate, R.id.btn_info}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        Host.waitFor("the banner", 5000, () -> ((ViewGroup) activity.findViewById(R.id.main_ad_layout)).getChildCount() == 1);
        ConfigPrefs p = ConfigPrefs.getInstance();
        assertEquals(1, p.getInt("l.cfg_ver", 0));      // pref.json
        assertEquals(30, p.getInt("l_last_ver_code", 0));
        assertNull(p.getString("mn", null));
        assertEquals(-1L, p.getLong("l.cfg_exp", -1L));  // fetched again next time
    }

    @Test
    public void pickingAVideoProbesIt() throws Exception {
        launchMain();
        // The regex leaves the duration's last digit and the bitrate open, since encoding varies
        // them slightly.
        File video = video(tmp.getRoot(), "clip.mp4", "-c:a", "aac", "-b:a", "96k");
        pick(video);
        assertTrue(text(R.id.tv_input_file_detail), text(R.id.tv_input_file_detail)
                .matches("Duration: 00:00:02.0\\d\nAudio: aac, 44100 Hz, \\d+ kb/s, mono"));
        // An AAC input defaults to copying its audio, which gives an .m4a name.
        assertEquals("Copy(AAC)", text(R.id.btn_codec));
        assertEquals(activity.outputFolder + "/clip.m4a", text(R.id.tv_output_file_info));
        assertTrue(activity.findViewById(R.id.btn_encode).isEnabled());
    }

    @Test
    public void aVideoWithoutAudioShowsTheNoAudioError() throws Exception {
        launchMain();
        // "-an" leaves no audio stream, which must end in the no-audio error rather than the ready
        // state.
        pickWithoutWaiting(video(tmp.getRoot(), "silent.mp4", "-an"));
        Host.waitFor("the error", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_no_audio), latestMessage());
    }

    /**
     * Replaces the probed input with a pipe that hands ffmpeg the file in three parts, with pauses
     * between them; with hold, the pipe then stays open, so ffmpeg runs until it is stopped.
     */
    Thread feedThroughPipe(final File video, final boolean hold) throws Exception {
        // The bytes are kept in memory before the file is swapped for a FIFO of the same name, so
        // the app's later reads come from the pipe.
        final byte[] bytes = Files.readAllBytes(video.toPath());
        video.delete();
        run("mkfifo", video.getPath());
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(video)) {
                // part is a third plus one: 3000 bytes give 1001, 1001 and 998, the last clamped
                // by Math.min, so the loop always ends after three writes.
                for (int i = 0, part = bytes.length / 3 + 1; i < bytes.length; i += part) {
                    out.write(bytes, i, Math.min(part, bytes.length - i));
                    out.flush();
                    // Without hold, the 700 ms pauses stretch the conversion so progress updates
                    // show mid-way; with hold the parts go at once.
                    Thread.sleep(hold ? 0 : 700);
                }
                // With hold the pipe stays open for up to a minute, so ffmpeg keeps waiting for
                // more input; an interrupt ends the sleep and the empty catch lets the thread
                // finish.
                Thread.sleep(hold ? 60000 : 0);
            } catch (Exception e) {
            }
        });
        writer.start();
        return writer;
    }

    @Test
    public void convertingWritesThePlayableAudio() throws Exception {
        launchMain();
        // No extension and a matroska container; the output name still becomes clip.m4a.
        File video = video(tmp.getRoot(), "clip", "-c:a", "aac", "-f", "matroska");
        pick(video);
        final List<String> texts = new ArrayList<String>();
        final ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pb_convert);
        ((TextView) activity.findViewById(R.id.tv_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each text change is stored with the bar's value at that moment, so text and progress
            // can be checked together.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s + " @" + bar.getProgress());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Opening the FIFO for writing blocks until ffmpeg opens it for reading, so the writer
        // starts before the encode click.
        feedThroughPipe(video, false);
        click(R.id.btn_encode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());     // the interstitial
        waitForText(R.id.btn_output, "Play");
        // At least one mid-way update must show the time, percentage and size with the bar neither
        // at 0 nor at 100.
        assertTrue(texts.toString(), texts.stream().anyMatch(
                t -> t.matches("00:00:0[01].\\d\\d / 00:00:02.0\\d \\((\\d+)%\\), \\d+ bytes, .* kb/s @\\d+")
                        && !t.endsWith("@0") && !t.endsWith("@100")));
        assertEquals("Convert: Completed @100", texts.get(texts.size() - 1));
        String output = activity.currentJob.output;
        assertEquals(activity.outputFolder + "/clip.m4a", output);
        assertTrue(probe(new File(output), "stream=codec_type,codec_name").contains("codec_name=aac\ncodec_type=audio"));
        // The finished file must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output));
    }

    @Test
    public void codecDialogChoosesCopyOrMp3() throws Exception {
        launchMain();
        // An MP3 input copied keeps the .mp3 extension.
        pick(video(tmp.getRoot(), "lame.mp4", "-c:a", "libmp3lame"));
        assertEquals(activity.outputFolder + "/lame.mp3", text(R.id.tv_output_file_info));    // copy of mp3
        click(R.id.btn_codec);
        // Item 1 is MP3, which turns the bitrate button on.
        chooseItem(1);
        assertEquals("MP3", text(R.id.btn_codec));
        assertTrue(activity.findViewById(R.id.btn_bitrate).isEnabled());
        click(R.id.btn_codec);
        chooseItem(0);
        // Copy keeps the audio untouched and drops video, with the options held as a pipe-joined
        // string.
        assertEquals("|-vn|-acodec|copy", activity.currentJob.options);
        assertFalse(activity.findViewById(R.id.btn_bitrate).isEnabled());
        click(R.id.btn_codec);
        chooseItem(1);
        // Back to MP3 clears the options, so the encoder's defaults apply.
        assertNull(activity.currentJob.options);
        String output = converted();
        assertEquals(activity.outputFolder + "/lame.mp3", output);
        assertTrue(probe(new File(output), "stream=codec_name,codec_type").contains("codec_name=mp3\ncodec_type=audio"));
    }

    @Test
    public void bitrateDialogSetsVbrOrCbr() throws Exception {
        launchMain();
        pick(video(tmp.getRoot(), "clip.mp4", "-c:a", "aac"));
        click(R.id.btn_codec);
        chooseItem(1);
        click(R.id.btn_bitrate);
        chooseItem(1);
        // Item 1 of the bitrate list is a quality setting, a VBR mode.
        assertEquals("|-q:a|2", activity.currentJob.options);
        click(R.id.btn_bitrate);
        chooseItem(5);
        assertEquals("|-b:a|128k", activity.currentJob.options);
        assertEquals("128 kbps/s (CBR)", text(R.id.btn_bitrate));
        // The converted file must really be 128 kb/s, as ffprobe reports 128000.
        assertTrue(probe(new File(converted()), "stream=bit_rate").contains("bit_rate=128000"));
    }

    @Test
    public void tagsDialogWritesTheTags() throws Exception {
        launchMain();
        pick(video(tmp.getRoot(), "clip.mp4", "-c:a", "aac"));
        click(R.id.btn_info);
        // The tags dialog is the latest dialog right after the info click.
        Dialog tags = ShadowDialog.getLatestDialog();
        EditText title = (EditText) tags.findViewById(R.id.etTitle);
        assertEquals("T", title.getText().toString());      // read by the probe
        title.setText("New title");
        ((EditText) tags.findViewById(R.id.etAlbum)).setText("New album");
        ((EditText) tags.findViewById(R.id.etArtist)).setText("New artist");
        tags.findViewById(R.id.btnOK).performClick();
        // All three edited tags must be written into the converted file.
        assertEquals("TAG:title=New title\nTAG:artist=New artist\nTAG:album=New album\n",
                probe(new File(converted()), "format_tags=title,album,artist"));
    }

    @Test
    public void outputDialogRenamesAndRefusesAnUnwritablePlace() throws Exception {
        launchMain();
        pick(video(tmp.getRoot(), "clip.mp4", "-c:a", "aac"));
        click(R.id.btn_output);
        Dialog path = ShadowDialog.getLatestDialog();
        ((EditText) path.findViewById(R.id.etFileName)).setText("a:b?c*d|e.m4a");
        // Select opens the folder chooser on top of the path dialog.
        path.findViewById(R.id.btnSelect).performClick();
        FolderChooserDialog chooser = (FolderChooserDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) chooser.findViewById(R.id.folderchooser_list);
        shadowOf(list).performItemClick(items(list).indexOf("/.."));      // from the music folder up to the root
        chooser.findViewById(R.id.folderchooser_submit).performClick();
        // Idling runs what the submit posted, so the chosen root reaches the path dialog before
        // OK.
        shadowOf(Looper.getMainLooper()).idle();
        path.findViewById(R.id.btnOK).performClick();
        // ':', '?' and '*' became '-' and '|' became '_'.
        String renamed = AppConfig.rootPath + "/a-b-c-d_e.m4a";
        assertEquals(renamed, activity.currentJob.output);
        assertEquals(renamed, text(R.id.tv_output_file_info));
        // OK must leave a file at the new path, not only record the name.
        assertTrue(new File(renamed).exists());

        click(R.id.btn_output);
        path = ShadowDialog.getLatestDialog();
        ((EditText) path.findViewById(R.id.etFolder)).setText(tmp.newFile("plain-file").getPath() + "/sub");
        // A folder beneath a regular file cannot be created, so OK must warn and keep the previous
        // output.
        path.findViewById(R.id.btnOK).performClick();
        Host.waitFor("the warning", 5000, () -> activity.getString(R.string.s_cannot_write)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(renamed, activity.currentJob.output);
    }

    @Test
    public void fileNamesAreSanitized() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // '"' becomes an apostrophe, ':' '/' '\' '?' '*' become '-', angle brackets become round
        // ones, '|' becomes '_', and "#@;$!+=" is dropped.
        assertEquals("a'b-c-d-e-f-(g)_h", main.sanitizeFileName("a\"b:c/d\\e?f*<g>|h#@;$!+="));
        // Here the leading quote is removed instead of becoming an apostrophe, &amp; becomes '&',
        // and '#' and '!' are dropped.
        assertEquals("Tom & Jerry- 1", main.sanitizeFileName("\"Tom &amp; Jerry: #1!"));     // HTML after a quote
        // An empty name stays empty.
        assertEquals("", main.sanitizeFileName(""));
    }

    @Test
    public void settingsDialogKeepsTheChosenFolder() throws Exception {
        launchMain();
        File root = new File(AppConfig.rootPath);
        File sd = tmp.newFolder("sdcard");
        new File(root, "mp3/Songs").mkdirs();
        String[] paths = AppConfig.externalPaths;
        // A static list of storages shared with later tests, restored in finally.
        AppConfig.externalPaths = new String[]{root.getPath(), sd.getPath()};
        try {
            click(R.id.main_iv_setting);
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.etFolder)).setText(root.getPath() + "/no/such/folder");
            // An unknown starting folder makes the chooser open at the storage root.
            settings.findViewById(R.id.btnSelect).performClick();
            FolderChooserDialog chooser = (FolderChooserDialog) ShadowDialog.getLatestDialog();
            ListView list = (ListView) chooser.findViewById(R.id.folderchooser_list);
            TextView path = (TextView) chooser.findViewById(R.id.folderchooser_text);
            assertEquals(root.getPath(), path.getText().toString());           // an unknown folder: the root
            assertFalse(items(list).contains("/.."));                           // nothing above the root
            shadowOf(list).performItemClick(items(list).indexOf("/mp3"));
            shadowOf(list).performItemClick(items(list).indexOf("/Songs"));
            assertEquals(root.getPath() + "/mp3/Songs", path.getText().toString());
            shadowOf(list).performItemClick(items(list).indexOf("/.."));
            assertEquals(root.getPath() + "/mp3", path.getText().toString());

            chooser.findViewById(R.id.folderchooser_btn_storage).performClick();  // the SD card
            // Item 1 of the storage list is the SD folder; the relative /mp3 carries over to it.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(sd.getPath() + "/mp3", path.getText().toString());

            chooser.findViewById(R.id.folderchooser_folderchooser_new_folder).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.input_text)).setText("Mine");
            // The new folder is created at once inside the current chooser folder.
            input.findViewById(R.id.w_submit).performClick();
            assertTrue(new File(sd, "mp3/Mine").isDirectory());
            chooser.findViewById(R.id.folderchooser_submit).performClick();
            // Idling lets the chooser's submit update the settings field.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sd.getPath() + "/mp3/Mine", ((EditText) settings.findViewById(R.id.etFolder)).getText().toString());
            settings.findViewById(R.id.btnOK).performClick();
            // OK saves the folder in l_folder and makes it the output folder.
            assertEquals(sd.getPath() + "/mp3/Mine", ConfigPrefs.getInstance().getString("l_folder", null));
            assertEquals(sd.getPath() + "/mp3/Mine", activity.outputFolder);
        } finally {
            AppConfig.externalPaths = paths;
        }
    }

    static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<Object>();
        // Rows are collected so tests can find a label's position; indexOf gives -1 for a missing
        // label.
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void playStartsAnAudioViewer() throws Exception {
        launchMain();
        pick(video(tmp.getRoot(), "clip.mp4", "-c:a", "aac"));
        String output = converted();
        shadowOf(activity).clearNextStartedActivities();        // the picker
        click(R.id.btn_output);
        // The viewer is the only activity started after the queue was cleared.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("file://" + output, play.getDataString());
    }

    @Test
    public void cancelStopsFfmpeg() throws Exception {
        launchMain();
        File video = video(tmp.getRoot(), "stream.mkv", "-c:a", "aac");
        pick(video);
        // With hold the pipe never ends, so the job keeps running until it is canceled.
        Thread writer = feedThroughPipe(video, true);
        click(R.id.btn_encode);
        // The encode button turns into an enabled Cancel while ffmpeg runs.
        Host.waitFor("the cancel button", 20000, () -> "Cancel".equals(text(R.id.btn_encode))
                && activity.findViewById(R.id.btn_encode).isEnabled());
        activity.onBackPressed();                           // back keeps a running job in the background
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // While a job runs, the encode button cancels it; Play must then not appear.
        click(R.id.btn_encode);
        waitForText(R.id.tv_progress, "Convert: Canceled");
        assertFalse(text(R.id.btn_output).equals("Play"));
        // Ends the writer's long sleep so it does not outlive the test.
        writer.interrupt();
    }

    @Test
    public void backCancelsAWaitingJobElseLeaves() throws Exception {
        launchMain();
        // With no job, back finishes the activity; resetting the flag lets the same activity go
        // on.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();

        pick(video(tmp.getRoot(), "clip.mp4", "-c:a", "aac"));
        // With a job waiting for the user, back only requests the cancel: the activity neither
        // finishes nor moves back.
        activity.onBackPressed();
        assertTrue(activity.cancelRequested);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void externRequestEditsTagsInPlace() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File video = video(dir, "clip.mp4", "-c:a", "aac");
        // Command -4 with META rewrites the input's tags and replies with the input's own path.
        Intent result = resultOf(externRequest(-4, video.getPath(), null, null).putExtra("META", "|-metadata|title=Edited"));
        assertEquals(0, result.getIntExtra("RESULT", -99));
        assertEquals(video.getPath(), result.getStringExtra("OUTPUT"));
        assertEquals("TAG:title=Edited\n", probe(video, "format_tags=title"));
        // No file named _clip.mp4 may be left beside the input.
        assertFalse(new File(dir, "_clip.mp4").exists());
        // The first request must finish before a second launch.
        Host.waitFor("the end", 5000, () -> activity.isFinishing());
        // A bad option makes the edit fail with a nonzero result, and the input stays.
        assertNotEquals(0, resultOf(externRequest(-4, video.getPath(), null, "|-bad")).getIntExtra("RESULT", 0));
        assertTrue(video.exists());         // a failed edit keeps the input
    }

    @Test
    public void externRemuxIsRedirectedWithItsSubtitle() throws Exception {
        File picture = video(tmp.getRoot(), "v.mp4", "-an");
        File sound = video(tmp.getRoot(), "a.m4a", "-vn", "-c:a", "aac");
        File subtitle = tmp.newFile("out.smi");
        Files.write(subtitle.toPath(), "<SAMI></SAMI>".getBytes());
        String wanted = tmp.getRoot().getPath() + "/out.mp4";
        // The two inputs are joined with ':' into a single INPUT, video first.
        Intent result = resultOf(externRequest(-2, picture.getPath() + ":" + sound.getPath(), wanted, null));
        assertEquals(0, result.getIntExtra("RESULT", -99));
        File output = new File(result.getStringExtra("OUTPUT"));
        // The output lands in the app's first external media folder, not at the wanted path.
        assertEquals(activity.getExternalMediaDirs()[0], output.getParentFile());
        assertEquals("codec_type=video\ncodec_type=audio\n", probe(output, "stream=codec_type"));
        // The subtitle beside the wanted path is copied beside the new output under the same name.
        assertEquals("<SAMI></SAMI>", new String(Files.readAllBytes(new File(output.getParent(), "out.smi").toPath())));
    }

    @Test
    public void externRequestWithoutWorkFailsAndUnlistedCallersAreIgnored() throws Exception {
        File video = video(tmp.getRoot(), "clip.mp4", "-c:a", "aac");
        // Command 0 asks for no work and gets RESULT -1.
        assertEquals(-1, resultOf(externRequest(0, video.getPath(), video.getPath(), null)).getIntExtra("RESULT", -99));

        Host.installPackage("org.example.other");
        // The other package is installed but absent from mc.valid_packages, which externRequest
        // set to the first caller.
        activity = Host.launch(externRequest(-4, video.getPath(), null, null).putExtra("PKG", "org.example.other"));
        // The intent being cleared shows the request was taken and dropped: no reply and no change
        // to the file.
        Host.waitFor("the request", 10000, () -> activity.getIntent() == null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("codec_type=video\ncodec_type=audio\n", probe(video, "stream=codec_type"));
    }

    @Test
    public void externMp3RequestShowsAdsAndHoldsTheResultUntilTheInterstitialCloses() throws Exception {
        File video = video(tmp.getRoot(), "clip.mp4", "-c:a", "aac");
        File out = new File(Environment.getExternalStorageDirectory(), "song");
        // Command -7 gives an MP3 job shown to the user, with the banner in place.
        activity = Host.launch(externRequest(-7, video.getPath(), out.getPath(), null));
        Host.waitFor("the user", 20000, () -> activity.findViewById(R.id.btn_encode).isEnabled());
        assertEquals("MP3", text(R.id.btn_codec));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_ad_layout)).getChildCount());
        click(R.id.btn_encode);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        // finishAfterAd is private, so it is read by reflection; the worker sets it once the file
        // is written.
        Host.waitFor("the worker", 20000, () -> ReflectionHelpers.<Boolean>getField(activity, "finishAfterAd"));
        // The reply is held while the interstitial is showing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        interstitial.dismiss();
        // Idling runs the dismissal's callbacks, which send the reply.
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, result.getIntExtra("RESULT", -99));
        // An output name without extension gets ".mp3" added.
        assertEquals(out.getPath() + ".mp3", result.getStringExtra("OUTPUT"));
        assertTrue(probe(new File(out.getPath() + ".mp3"), "stream=codec_name").contains("codec_name=mp3"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewedMediaIsProbed() throws Exception {
        File video = video(tmp.getRoot(), "clip.mp4", "-c:a", "aac");
        // A view intent with a file Uri is probed at launch, with no picker involved.
        activity = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)));
        waitForText(R.id.tv_progress, activity.getString(R.string.w_ready));
        assertTrue(text(R.id.tv_input_file_detail).contains("Audio: aac, 44100 Hz"));
        assertEquals(activity.outputFolder + "/clip.m4a", text(R.id.tv_output_file_info));
    }

    @Test
    public void deleteFileRemovesTheFileItsRowAndSubtitle() throws Exception {
        File video = tmp.newFile("clip.mp4");
        File subtitle = tmp.newFile("clip.smi");
        final List<String> rows = new ArrayList<String>();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {      // the device's MediaStore
            public int delete(Uri uri, String where, String[] args) {
                rows.add(uri + " " + where + " " + Arrays.toString(args));
                return 1;
            }

            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int update(Uri uri, ContentValues values, String where, String[] args) {
                return 0;
            }
        });
        activity = Host.launch(new Intent("DELETE_FILE").putExtra("FILE", video.getPath()));    // an unlisted sender
        Host.waitFor("the request", 10000, () -> shadowOf(activity).isTaskMovedToBack());
        assertTrue(video.exists());
        // The listed caller with the DELETE_FILE action removes the file.
        activity = Host.launch(externRequest(0, "", null, null).setAction("DELETE_FILE").putExtra("FILE", video.getPath()));
        Host.waitFor("the request", 10000, () -> shadowOf(activity).isTaskMovedToBack());
        assertFalse(video.exists());
        assertFalse(subtitle.exists());
        // The file and its .smi are gone, and exactly one MediaStore delete was made, matching
        // _data to the file's path.
        assertEquals(Arrays.asList("content://media/external/file _data=? [" + video.getPath() + "]"), rows);
    }

    @Test
    public void aNewerMinimumVersionAsksForTheUpdate() throws Exception {
        // A minimum version above the app's own forces the update dialog.
        ConfigPrefs.getInstance().setInt("app.min", 99).commit();
        launchMain();
        Host.waitFor("the dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.s_new_version), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for the app's package and finishes the
        // activity.
        assertEquals("market://details?id=com.vellezo.videoconverter", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheSettingsComeFromTheOwnServer() throws Exception {
        shadowOf(Host.app().getPackageManager()).deletePackage("com.google.android.gms");
        final List<String> queries = new ArrayList<String>();
        // Port 0 picks a free loopback port; the handler records each query.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mc/c.jsp", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // Entries may be split by '|' or by a newline, and '^' in a value comes back as '=',
            // as the asserts on t.x and t.on show.
            byte[] body = "mc.valid_packages=org.example.caller|t.x=a^b\nt.on=true".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // t.h points the app's own settings server at this local one; app.min 99 makes the
            // update dialog prove the fetch ran.
            ConfigPrefs.getInstance().setString("t.h", "http://127.0.0.1:" + server.getAddress().getPort())
                    .setInt("app.min", 99).commit();
            activity = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
            ShadowDialog.getLatestDialog().cancel();         // the Play services dialog
            // Cancelling the first dialog lets the launch go on to the settings fetch.
            Host.waitFor("the update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && activity.getString(R.string.s_new_version).equals(latestMessage()));
            // The query starts with version, package and an m parameter.
            assertTrue(queries.get(0), queries.get(0).startsWith("ver=1.3.0&pkg=com.vellezo.videoconverter&m="));
            ConfigPrefs p = ConfigPrefs.getInstance();
            assertEquals("org.example.caller", p.getString("mc.valid_packages", null));
            assertEquals("a=b", p.getString("t.x", null));
            assertTrue(p.getBoolean("t.on", false));
            activity.onPause();                             // went on without FCM: pausing keeps the app
            assertFalse(activity.isFinishing());
        } finally {
            // The server is stopped even when an assert fails, which frees the port.
            server.stop(0);
        }
    }

    @Test
    public void ffmpegErrorsReachTheUser() throws Exception {
        launchMain();
        File broken = tmp.newFile("broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes());
        pickWithoutWaiting(broken);
        Host.waitFor("the error", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_input), latestMessage());
        // Each letter pairs with the message at the same index; the letters are those FfmpegRunner
        // reports.
        String[] letters = {"C", "D", "I", "M", "O", "P", "G"};
        int[] messages = {R.string.error_encode, R.string.error_decode, R.string.error_input, R.string.error_memory,
                R.string.error_output, R.string.error_param, R.string.error_general};
        for (int i = 0; i < letters.length; i++) {
            // Type 3 events are fed straight to the activity, so each letter's message is checked
            // without running ffmpeg.
            activity.onEncoderEvent(3, letters[i] + "|message");
            assertEquals(activity.getString(messages[i]), latestMessage());
        }
    }
}
