/*
 * Converts video files to audio by driving an FFmpeg runner from a single background worker
 * thread. Incoming intents become ConversionJob entries in taskQueue: a launcher start, a viewed
 * or shared file, a file picked by the user, a conversion request from an approved external
 * package, or a delete request. The worker takes jobs in order, probes the inputs so that
 * onEncoderEvent can fill audioInfo, duration and metadata, and for some commands waits for the
 * user's codec, bitrate and name choices. It then builds the argument list, runs it, renames and
 * scans the output, and sends a result intent back. Startup runs in order: permission and Play
 * services checks, initViews, polling AppConfig.state, initApp, binding MainService, loading
 * config, then initAds. Intents are handled only once the service is connected, and result intents
 * are held while an interstitial ad is showing.
 */
package com.vellezo.videoconverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdListener2;
import app.ads.AdManager;
import app.device.AbiUtils;
import app.device.ConfigPrefs;
import app.device.DialogHelper;
import app.device.Logger;
import app.device.ServiceChecker;
import app.files.FileCreator;
import app.media.MediaScanner;
import app.net.HttpClient;
import app.service.ServiceConnector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.vellezo.videoconverter.model.ConversionJob;
import com.vellezo.videoconverter.model.StreamInfo;
import com.springwalk.analytics.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdManager.AdEventListener,
        FfmpegRunner.SessionListener {
    /**
     * Protected mode value with a fixed starting value of 2.
     */
    protected int sessionMode = 2;
    /**
     * FIFO of jobs still to run: the worker always removes index 0, and the enqueue paths skip a
     * job the list already contains by equals. It is touched by the UI thread and the worker, and
     * the worker's exit check reads it while holding the activity's lock.
     */
    private ArrayList<ConversionJob> taskQueue = new ArrayList<ConversionJob>();
    /**
     * Job the worker last took from the queue. It is not cleared after the job ends, so the Play
     * button and the dialogs can still use its output path.
     */
    protected ConversionJob currentJob;
    /**
     * jobActive is true while the worker waits for the user to press Encode, and pressing Encode
     * clears it. cancelRequested makes the worker drop a waiting job. fromInternal records whether
     * the last handled intent came from the app's own UI, and it picks the analytics label and
     * whether the activity closes when the queue empties.
     */
    protected boolean jobActive, cancelRequested = false, fromInternal;
    /**
     * Folder for copy and MP3 outputs, read from the "l_folder" setting with the public Music
     * folder as the default.
     */
    protected String outputFolder;
    /**
     * Result intents held back while an interstitial is showing. They are delivered in onResume or
     * onInterstitialDismissed2.
     */
    protected ArrayList<Intent> postponedIntents = new ArrayList<Intent>();

    /**
     * Created only when showAds is set, so every use checks for null.
     */
    private AdManager adBanner;
    /**
     * Audio stream found by the last probe. runProbe resets it to null, and an 'S' event of type
     * audio sets it, so null after a probe means the input has no audio.
     */
    private StreamInfo audioInfo;
    /**
     * Approved external packages, built on first use by isValidPackage and then cached for the
     * activity's life.
     */
    private ArrayList<String> validPackages;
    private Button encodeButton, inputButton, outputButton, codecButton, bitrateButton, infoButton;
    /**
     * Non-null while the worker runs. The worker clears it itself on exit, and onDestroy's exit
     * thread checks it.
     */
    private Thread workerThread;
    private TextView progressText, inputInfoText, inputDetailText, outputInfoText, folderText;
    private ProgressBar progressBar;
    /**
     * Created in onCreate on the main thread, so the runnables posted to it run on the UI thread.
     */
    private Handler uiHandler;
    private ServiceConnector serviceBinder;
    /**
     * Intent waiting for the service connection. A newer intent from onNewIntent replaces it, so
     * only the latest one is handled when the service connects.
     */
    private Intent pendingIntent;
    /**
     * Set when the service connects and nulled when it disconnects. The worker ends its wait loop
     * or its idle loop once it is null.
     */
    private MainService mainService;
    /**
     * deferIntents is true while an interstitial is showing. finishAfterAd is set when the worker
     * ends during an ad. finishOnResume is set while the Play services error dialog is open and
     * makes onPause finish the activity. showAds is decided in initApp and useFCM picks the config
     * source.
     */
    private boolean serviceBound, adClicked, deferIntents = false, finishAfterAd = false, destroyed,
            showAds = false, finishOnResume = false, useFCM = true;
    private Analytics aTracker;

    // media info & states
    private String durationText, curTimeText;
    /**
     * Progress values parsed from type 2 encoder events.
     */
    private long encodedMS, durationMS;
    private float kbps;
    private long totalbytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // destroyed is cleared first so the dialogs posted from background threads are shown for
        // this instance.
        super.onCreate(savedInstanceState);
        destroyed = false;
        uiHandler = new Handler();
        setContentView(R.layout.main);
        aTracker = Analytics.getInstance();

        // for marshmallow, always perform in-app permissions handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, 1);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // do not use FCM on such old devices
            useFCM = false;
            initViews();
        } else {
            // check Google Play services before using FCM
            int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            // SUCCESS and SERVICE_INVALID start at once, the latter without FCM. Any other result
            // shows the resolution dialog and waits: cancelling it starts without FCM, and leaving
            // the activity finishes it through onPause.
            switch (rc) {
                case ConnectionResult.SUCCESS:
                    initViews();
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    useFCM = false;
                    initViews();
                    break;
                default:
                    // let the user resolve the problem, or go on without FCM when canceled
                    GoogleApiAvailability.getInstance().getErrorDialog(this, rc, 0, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            useFCM = false;
                            finishOnResume = false;
                            initViews();
                        }
                    }).show();
                    // The cancel listener resets this flag before calling initViews, so only
                    // leaving the app while the dialog is open ends the activity.
                    finishOnResume = true;  // finished on the next pause
                    break;
            }
        }
    }

    /**
     * Binds the widgets, sets up the output folder, then waits off the UI thread for the native
     * setup to report its state. It continues with initApp, or shows a warning when the setup
     * failed or this device's ABI is not supported.
     */
    private void initViews() {
        progressText = (TextView) findViewById(R.id.tv_progress);
        inputInfoText = (TextView) findViewById(R.id.tv_input_file_info);
        inputDetailText = (TextView) findViewById(R.id.tv_input_file_detail);
        outputInfoText = (TextView) findViewById(R.id.tv_output_file_info);
        progressBar = (ProgressBar) findViewById(R.id.pb_convert);

        encodeButton = (Button) findViewById(R.id.btn_encode);
        encodeButton.setOnClickListener(this);
        outputButton = (Button) findViewById(R.id.btn_output);
        outputButton.setOnClickListener(this);
        inputButton = (Button) findViewById(R.id.btn_input);
        inputButton.setOnClickListener(this);
        // Input stays off until handleIntent knows whether the start came from the app's own UI or
        // from an external request.
        inputButton.setEnabled(false);  // disable by default
        bitrateButton = (Button) findViewById(R.id.btn_bitrate);
        bitrateButton.setOnClickListener(this);
        codecButton = (Button) findViewById(R.id.btn_codec);
        codecButton.setOnClickListener(this);
        infoButton = (Button) findViewById(R.id.btn_info);
        infoButton.setOnClickListener(this);
        findViewById(R.id.main_iv_setting).setOnClickListener(this);
        // All job controls start disabled. They are enabled only after a probe finds an audio
        // stream.
        setControlsEnabled(false, false);

        // init local settings
        ConfigPrefs p = ConfigPrefs.getInstance();
        String folder;
        try {
            // Falls back to a "Music" folder under the external storage root if the public
            // directory cannot be resolved.
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        } catch (Exception e) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
        }
        // A folder the user saved in the folder dialog overrides the default.
        outputFolder = p.getString("l_folder", folder);
        try {
            File f = new File(outputFolder);
            // The mkdirs result and any exception are ignored, so a folder that cannot be created
            // only shows up later when writing fails.
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
        }
        try {
            ((TextView) findViewById(R.id.main_tv_title)).setText(String.format("%s %s %s",
                    getString(R.string.app_name),
                    "ver.", AppConfig.versionName));
        } catch (Exception e) {
        }

        if (AbiUtils.isAbiSupported((byte) 1)) {
            new Thread() {
                public void run() {
                    // The pre-decrement lets the loop sleep at most 19 times: i goes 19, 18, ...,
                    // 1, then the test sees 0 and stops, giving 19 × 200 ms = 3.8 s.
                    int i = 20;     // wait up to about 4 seconds
                    while (AppConfig.state == 0 && --i > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    // State 1 means ready. Any other state after the wait leads to the reinstall
                    // prompt when the "l.relink_suc" flag is true (its default) or missing, and
                    // otherwise to a retry message that closes the app.
                    if (AppConfig.state == 1) {
                        initApp();
                    } else {
                        if (ConfigPrefs.getInstance().getBoolean("l.relink_suc", true)) {
                            showReinstallWarning();
                        } else {
                            showMessageAndMaybeExit(getString(R.string.warn_retry), true);
                        }
                    }
                }
            }.start();
        } else {
            showMessageAndMaybeExit(String.format("%s\n(%s)", getString(R.string.s_not_supported), Build.CPU_ABI), true);
        }
    }

    /**
     * Runs on the initViews polling thread. It registers this activity as the runner's
     * SessionListener, starts binding the service, and loads config. Any Throwable here leads to a
     * retry message that does not close the app.
     */
    public void initApp() {
        try {
            // initialize FFmpeg runner
            FfmpegRunner.init(this, this);

            // initialize MainService
            bindMainService();

            // keep the launch intent until the service is connected
            pendingIntent = getIntent();
            String action = pendingIntent.getAction();
            // Ads are shown for any action except EXTERN_CONVERT, unless that request carries CMD
            // -7. For example, a launcher start shows ads, while an external request with CMD -1
            // does not.
            if (action != null && (!action.equals("EXTERN_CONVERT") ||
                    pendingIntent.getIntExtra("CMD", 0) == -7)) {
                showAds = true;
            }
            loadRemoteConfig();
            Analytics.getInstance().logException((Throwable) null);
        } catch (Throwable t) {
            showMessageAndMaybeExit(getString(R.string.warn_retry), false);
        }
    }

    /**
     * Posted to the UI thread and skipped once the activity is destroyed. OK opens the system
     * uninstall screen for this package and closes the activity.
     */
    private void showReinstallWarning() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!destroyed) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.w_warning)
                            .setMessage(R.string.warn_reinstall)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                                    Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
                                    startActivity(i);
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Before the service connects, the new intent replaces any earlier pending one rather than
     * queuing behind it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (mainService != null) {
            handleIntent(intent);
        } else {
            pendingIntent = intent;
        }
    }

    /**
     * Called from onServiceConnected with the pending launch intent, and from onNewIntent once the
     * service is bound. It sets up the UI for the intent's source, may create a job, and then
     * starts the worker. A null intent finishes the activity. A null action returns early without
     * clearing the activity's intent.
     */
    public void handleIntent(Intent intent) {
        ConversionJob newTask = null;

        if (intent == null) {
            finish();
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(Intent.ACTION_MAIN)) {
            // enable input button at first (for user)
            inputButton.setEnabled(true);
            fromInternal = true;

            // migrate setting
            ConfigPrefs p = ConfigPrefs.getInstance();
            // Migration runs once per new version code and only when ServiceChecker reports the
            // service available. Removing "l.cfg_exp" makes the next loadRemoteConfig call fetch
            // again.
            int lastVersion = p.getInt("l_last_ver_code", 0);
            if (lastVersion != AppConfig.versionCode && ServiceChecker.isAvailable(this)) {
                migrateSettings(lastVersion);
                p.setInt("l_last_ver_code", AppConfig.versionCode).remove("l.cfg_exp").commit();
            }
        } else if (action.equals("EXTERN_CONVERT")) {
            // disable input button at first (for user)
            inputButton.setEnabled(false);

            // A request from a package that is missing or not approved is ignored, and the input
            // button stays disabled.
            String pkg = intent.getStringExtra("PKG");
            if (isValidPackage(pkg)) {
                fromInternal = false;
                newTask = new ConversionJob(intent);
            }
        } else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEND)) {
            // enable input button at first (for user)
            inputButton.setEnabled(true);
            fromInternal = true;

            // handle View / Send action
            handleIncomingMedia(intent);
        } else if (action.equals("DELETE_FILE")) {
            String target = intent.getStringExtra("FILE");
            File f = new File(target);
            // The file is removed only for an approved package, and the media store row and
            // sibling subtitle are cleaned only if the delete succeeded. The task goes to the
            // background in every case.
            if (isValidPackage(intent.getStringExtra("PKG")) && f.delete()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Uri contentUri = MediaStore.Files.getContentUri("external");
                    getContentResolver()
                            .delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{target});
                }
                // Swaps the extension for ".smi", for example "/a/clip.mp4" becomes "/a/clip.smi".
                target = target.substring(0, target.lastIndexOf(".")) + ".smi";
                new File(target).delete();      // delete possible subtitle
            }
            moveTaskToBack(true);
        }

        // queue the new task
        if (newTask != null && !taskQueue.contains(newTask)) {
            taskQueue.add(newTask);
            startWorker();
        }
        // Clearing the activity's intent also means a later getIntent returns null.
        setIntent(null);        // reset, so that stale intent is not processed
    }

    /**
     * Each version check removes settings that older versions used. Below version 29 the "mn" key
     * is dropped.
     */
    private void migrateSettings(int lastVersion) {
        if (lastVersion < 29) {
            ConfigPrefs.getInstance().remove("mn").commit();
        }
    }

    /**
     * Posted to the UI thread so the worker can call it. The bitrate button is enabled only when
     * both flags are true. The input button is never changed here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setControlsEnabled(final boolean enabled, final boolean bitrateChangable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    outputButton.setText(R.string.w_change);
                }
                outputButton.setEnabled(enabled);
                codecButton.setEnabled(enabled);
                bitrateButton.setEnabled(enabled && bitrateChangable);
                infoButton.setEnabled(enabled);
                encodeButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Starts the single worker if none is running. It is synchronized with the worker's exit
     * block: a job added while the worker is winding down is either seen by that final check or
     * gets a new worker. When native setup is not ready it only shows a retry message, which also
     * closes the app when the state is -1.
     */
    private synchronized void startWorker() {
        if (AppConfig.state != 1) {
            showMessageAndMaybeExit(getString(R.string.warn_retry), AppConfig.state == -1);
        } else if (workerThread == null) {
            workerThread = new Thread() {
                public void run() {
                    while (true) {
                        // A labeled block: "break processing" jumps straight to the idle wait
                        // below, while "continue" starts the next loop pass with the next job.
                        processing:
                        {
                            if (taskQueue.size() > 0) {
                                // The flag is reset for every job, so a cancel meant for the
                                // previous job does not carry over.
                                cancelRequested = false;
                                currentJob = taskQueue.remove(0);
                                jobActive = true;

                                // probe the input streams first; 0 means success
                                int rc = runProbe();
                                // A failed probe drops the job with no result intent; any error
                                // the runner reported during the probe is already on screen.
                                if (rc == 0) {
                                    // there is no audio stream...
                                    if (audioInfo == null) {
                                        showErrorDialog(R.string.error_no_audio, null);
                                        continue;
                                    }

                                    // extracted audio is always written as mp3
                                    if (currentJob.command == -7 && !currentJob.output.endsWith(".mp3")) {
                                        currentJob.output += ".mp3";
                                    }

                                    // Commands -1 and -7 stop here until the user presses Encode.
                                    // Other commands run at once with the controls locked.
                                    if (currentJob.command == -1 || currentJob.command == -7) {
                                        // wait for user manipulation
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                inputInfoText.setText(currentJob.inputs[0]);
                                                outputInfoText.setText(currentJob.output);

                                                // An m4a input, or an extraction request, shows MP3
                                                // with a changeable bitrate. Other inputs keep the
                                                // copy choice set during the probe, so bitrate stays
                                                // fixed.
                                                if (currentJob.inputs[0].endsWith("m4a") || currentJob.command == -7) {
                                                    bitrateButton.setText(audioInfo.bitrate + " kb/s (VBR)");

                                                    codecButton.setText("MP3");
                                                    setControlsEnabled(true, true);
                                                } else {
                                                    setControlsEnabled(true, false);
                                                }
                                            }
                                        });
                                        // Polls once a second. It exits when Encode clears
                                        // jobActive, when a cancel is requested, or when the
                                        // service disconnects. In that last case the worker ends
                                        // at once and the remaining queue is left untouched.
                                        while (jobActive) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                            }
                                            if (cancelRequested) {
                                                break;
                                            }
                                            if (mainService == null) {
                                                workerThread = null;
                                                return;
                                            }
                                        }
                                        // A cancelled job is dropped with no result intent.
                                        if (cancelRequested) {
                                            continue;
                                        }
                                        setControlsEnabled(false, false);
                                    } else {
                                        if (currentJob.command == -5) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    codecButton.setText("MP3");
                                                    bitrateButton.setText(audioInfo.bitrate + " kb/s (VBR)");
                                                }
                                            });
                                        }
                                        setControlsEnabled(false, false);
                                    }

                                    // The arguments are "ffmpeg", then the job's options and
                                    // metadata split on '|', then the output arguments for the
                                    // command, with each input inserted right after "ffmpeg". For
                                    // example, options "|-vn|-acodec|copy" give "-vn", "-acodec",
                                    // "copy", since StringTokenizer skips the empty leading token.
                                    ArrayList<String> options = new ArrayList<String>();
                                    String params;
                                    String inputText = null;
                                    boolean redirected = false;
                                    String tag = "", originalOutput = currentJob.output;
                                    File f;

                                    options.add("ffmpeg");
                                    // Metadata strings begin with '|', so appending them to the
                                    // options still splits cleanly into separate arguments.
                                    if (currentJob.metadata != null) {
                                        params = currentJob.options != null ? currentJob.options + currentJob.metadata : currentJob
                                                .metadata;
                                    } else {
                                        params = currentJob.options;
                                    }
                                    if (params != null) {
                                        StringTokenizer t = new StringTokenizer(params, "|");
                                        while (t.hasMoreTokens()) {
                                            options.add(t.nextToken());
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            inputButton.setEnabled(false);
                                        }
                                    });

                                    // Label sent with the analytics event.
                                    String aType = "NONE";
                                    // command codes: -1, -5, -7 extract audio, -3 remux, -4 update tags, -2 DASH, 0 no processing
                                    switch (currentJob.command) {
                                        // For example, input "/v/clip.mp4" gets the temporary
                                        // output "/v/_clip.mp4", and the input is deleted on
                                        // success.
                                        case -5:
                                            // change 'input' into temporal 'output'
                                            currentJob.deleteInput = true;
                                            currentJob.output = currentJob.inputs[0];
                                            f = new File(currentJob.output);
                                            currentJob.output = f.getParent() + "/_" + f.getName();
                                            // fall through
                                        case -7:
                                        case -1:
                                            tag = getString(R.string.w_convert);
                                            // WARN: in case of EXTRACT command, assuming only one inputs[0]
                                            if (currentJob.output.lastIndexOf('.') != -1) {
                                                options.add("-y");
                                                redirected = redirectToExternalStorage(currentJob);
                                                options.add(currentJob.output);
                                            }
                                            aType = "EXTRACT";
                                            break;
                                        // Remux (-3) and tag update (-4) copy the streams into a
                                        // "_"-prefixed sibling of the input. After success the
                                        // input is deleted and the "_" is stripped, so the result
                                        // takes the input's name.
                                        case -3:
                                            tag = getString(R.string.w_postprocess);
                                            aType = "REMUX";
                                            // fall through
                                        case -4:
                                            if (currentJob.command == -4) {
                                                aType = "EDIT";
                                                tag = getString(R.string.w_info_update);
                                            }
                                            // change 'input' into temporal 'output'
                                            currentJob.deleteInput = true;
                                            currentJob.output = currentJob.inputs[0];
                                            f = new File(currentJob.output);
                                            currentJob.output = f.getParent() + "/_" + f.getName();
                                            options.add("-c");
                                            options.add("copy");
                                            options.add("-y");
                                            redirected = redirectToExternalStorage(currentJob);
                                            options.add(currentJob.output);
                                            inputText = currentJob.output;
                                            break;
                                        // DASH copies the streams straight into the job's output,
                                        // which may be redirected to the removable storage folder.
                                        case -2:
                                            aType = "DASH";
                                            options.add("-c");
                                            options.add("copy");
                                            options.add("-y");
                                            redirected = redirectToExternalStorage(currentJob);
                                            options.add(currentJob.output);
                                            inputText = currentJob.output;
                                            tag = getString(R.string.w_postprocess);
                                            break;
                                        // rc -1 skips execution, so the job is logged and reported
                                        // as failed.
                                        case 0:
                                            // nothing to run, report as failed
                                            currentJob.deleteInput = false;
                                            rc = -1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Each input is inserted at positions 1 and 2, so several
                                    // inputs end up reversed. For inputs [a, b] the list starts
                                    // "ffmpeg -i b -i a".
                                    for (String input : currentJob.inputs) {
                                        options.add(1, "-i");
                                        options.add(2, input);
                                    }

                                    int i = 0;
                                    String[] args = new String[options.size()];
                                    for (String op : options) {
                                        args[i++] = op;
                                    }
                                    // Joins the inputs with newlines. The leading "\n" from the
                                    // first pass is cut off, so [a, b] shows as "a\nb".
                                    if (inputText == null) {
                                        inputText = "";
                                        for (String s : currentJob.inputs) {
                                            inputText += "\n" + s;
                                        }
                                        inputText = inputText.substring(1);
                                    }
                                    final String tmp = inputText;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            inputInfoText.setText(tmp);
                                            outputInfoText.setText(currentJob.output);
                                        }
                                    });

                                    // A job runs only if the probe succeeded and the command is
                                    // not 0. If the service has gone, the job is dropped and the
                                    // worker goes to the idle check, which then ends it.
                                    if (rc == 0) {
                                        if (mainService == null) {
                                            break processing;
                                        }

                                        // set service job
                                        mainService.startJob(currentJob);
                                        rc = FfmpegRunner.execute(args);
                                    }
                                    // Only commands that set deleteInput (-5, -3, -4) remove their
                                    // inputs, and only after a successful run.
                                    if (rc == 0 && currentJob.deleteInput) {
                                        for (String input : currentJob.inputs) {
                                            f = new File(input);
                                            f.delete();
                                        }
                                    }
                                    // -255 means canceled
                                    aTracker.logEvent(fromInternal ? "Internal" : "External", new String[]{rc == 0 ?
                                            "Success" : rc == -255 ? "Cancel" : "Fail", aType});

                                    // The status and message are stored on the job for the
                                    // service, the UI and toResultIntent.
                                    currentJob.status = rc;
                                    currentJob.progress = 100;
                                    currentJob.statusMessage = String.format("%s: %s", tag,
                                            rc == 0 ? getString(R.string.w_completed) :
                                                    rc == -255 ? getString(R.string.w_canceled) : getString
                                                            (R.string.w_failed));
                                    mainService.finishJob();
                                    final ConversionJob job = currentJob;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            encodeButton.setEnabled(false);
                                            encodeButton.setText(R.string.w_convert);
                                            inputButton.setEnabled(true);
                                            progressBar.setProgress(100);
                                            progressText.setText(job.statusMessage);
                                            if (job.status == 0) {
                                                outputButton.setText(R.string.w_play);
                                                outputButton.setEnabled(true);
                                            }
                                        }
                                    });
                                    // Any output whose file name begins with "_" loses that prefix
                                    // after success, including a name the user typed. If the
                                    // rename fails, the job keeps the "_" path.
                                    if (rc == 0) {
                                        f = new File(currentJob.output);
                                        if (f.getName().startsWith("_")) {
                                            String newOutput = f.getParent() + "/" + f.getName().substring(1);
                                            Logger.logDebug("New output file name: %s", newOutput);
                                            if (f.renameTo(new File(newOutput))) {
                                                currentJob.output = newOutput;
                                            }
                                        }
                                        MediaScanner.scanFile(MainActivity.this, currentJob.output);

                                        // let's copy subtitle in case of DASH command
                                        if (currentJob.command == -2 && redirected) {
                                            File src = new File(originalOutput.substring(0, originalOutput.lastIndexOf(".")) + ".smi");
                                            if (src.exists()) {
                                                File dest = new File(currentJob.output.substring(0, currentJob.output.lastIndexOf(".")) +
                                                        ".smi");
                                                InputStream in = null;
                                                OutputStream out = null;
                                                try {
                                                    in = new FileInputStream(src);
                                                    out = new FileOutputStream(dest);
                                                    byte[] buf = new byte[1024];
                                                    int c;
                                                    while ((c = in.read(buf)) > 0) {
                                                        out.write(buf, 0, c);
                                                    }
                                                } catch (IOException e) {
                                                } finally {
                                                    try {
                                                        if (in != null) {
                                                            in.close();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        if (in != null) {
                                                            out.close();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // send result to external application, or continue next job
                                    Intent resultIntent = currentJob.toResultIntent(rc);
                                    // Jobs from unapproved or missing packages get no result
                                    // intent. While an ad is showing, the intent is saved and the
                                    // worker moves on.
                                    if (isValidPackage(currentJob.packageName)) {
                                        if (deferIntents) {
                                            postponedIntents.add(resultIntent);
                                            continue;
                                        }
                                        startActivity(resultIntent);
                                    }
                                }
                                // Goes to the next queued job, whatever this job's result.
                                continue;
                            }
                        }
                        // no more jobs (or the service is gone): wait briefly, then end the worker
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        // Re-checks under the same lock as startWorker, so a job queued during the
                        // 500 ms sleep keeps this worker alive.
                        synchronized (MainActivity.this) {
                            if (taskQueue.size() > 0 && mainService != null) {
                                continue;       // a job came in while waiting
                            }
                            workerThread = null;
                        }
                        // For external requests, the activity closes when the queue is empty. If
                        // an ad is showing, closing waits for onInterstitialDismissed2.
                        if (!fromInternal) {
                            if (deferIntents) {
                                finishAfterAd = true;
                            } else {
                                finish();
                            }
                        }
                        return;
                    }
                }
            };
            workerThread.start();
        }
    }

    /**
     * Moves the job's output into the app's media folder on the last external storage
     * when it lies outside the primary external storage (KitKat and later).
     *
     * @param job
     * @return true if 'output' is replaced successfully; false otherwise.
     */
    private boolean redirectToExternalStorage(ConversionJob job) {
        // Only applies on KitKat and later, and only to outputs outside the primary external
        // storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !job.output.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            File[] dirs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dirs = getExternalMediaDirs();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dirs = getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            }

            // the last entry may be null when the storage is not available
            if (dirs != null && dirs[dirs.length - 1] != null) {
                String dir = dirs[dirs.length - 1].getAbsolutePath();
                String filename = new File(job.output).getName();
                // The file name is kept and only the folder changes, for example
                // "/mnt/ext/x/a.mp4" becomes "<last media dir>/a.mp4".
                job.output = dir + "/" + filename;
                try {
                    Toast.makeText(MainActivity.this, String.format("%s (%s)", getString(R.string.w_external_sd_changed), dir),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // toast message may not work in this case
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A package passes only if it is installed and its name exactly matches an entry built from
     * the "mc.valid_packages" setting plus four fixed names, split on '|'. The list is cached, so
     * later changes to that setting are not seen in this instance.
     */
    protected boolean isValidPackage(String name) {
        if (name != null && AbiUtils.isPackageInstalled(this, name)) {
            if (validPackages == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                validPackages = new ArrayList<String>();
                String s = prefs.getString("mc.valid_packages", "") +
                        "|devian.tubemate.home|devian.tubemate.slide|devian.tubemate.a2|devian.tubemate.amazon";
                StringTokenizer st = new StringTokenizer(s, "|");
                while (st.hasMoreTokens()) {
                    validPackages.add(st.nextToken());
                }
            }
            return validPackages.contains(name);
        }
        return false;
    }

    /**
     * Runs the runner with only "-i" inputs and no output, so that the info events fill audioInfo,
     * the duration and the default metadata. audioInfo is cleared first so a stream from the
     * previous job cannot leak through.
     */
    protected int runProbe() {
        audioInfo = null;
        ArrayList<String> args = new ArrayList<String>();
        args.add("ffmpeg");
        for (String s : currentJob.inputs) {
            args.add("-i");
            args.add(s);
        }
        String[] arg = new String[args.size()];
        args.toArray(arg);
        return FfmpegRunner.execute(arg);
    }

    /**
     * Handles the runner's '|'-separated events. Type 1 is media info, type 2 progress, type 3 an
     * error, and type 5 carries a status text. UI changes are posted with runOnUiThread or
     * View.post. A 'C' info event returns 5, and every other path returns 0.
     */
    @Override
    public int onEncoderEvent(final int eventType, final String payload) {
        StringTokenizer t = new StringTokenizer(payload, "|");
        switch (eventType) {
            case 1: {
                // media information: C(lear), I(nput), M(etadata), S(tream)
                char kind = t.nextToken().charAt(0);
                Properties p = parseProperties(t);
                switch (kind) {
                    case 'C':
                        durationMS = 0;
                        return 5;

                    case 'I': {
                        String duration = p.getProperty("duration");
                        // The duration is parsed as whole milliseconds. If it is missing, it stays
                        // 0, and progress percent is then reported as 0.
                        durationMS = duration != null ? Long.parseLong(duration) : 0;
                        durationText = p.getProperty("dur_time");
                        return 0;
                    }

                    case 'M': {
                        String title = p.getProperty("title");
                        String album = p.getProperty("album");
                        String artist = p.getProperty("artist");
                        // Probe tags are used only when the job has no metadata yet, so values the
                        // user typed or the caller gave are kept. For example, title=Song and
                        // artist=X give "|-metadata|title=Song|-metadata|artist=X".
                        if (currentJob.metadata == null && (title != null || album != null || artist != null)) {
                            currentJob.metadata = (title != null ? String.format("|-metadata|title=%s", title) : "") +
                                    (album != null ? String.format("|-metadata|album=%s", album) : "") +
                                    (artist != null ? String.format("|-metadata|artist=%s", artist) : "");
                            return 0;
                        }
                        break;
                    }

                    case 'S':
                        if (p.getProperty("type").equals("audio")) {
                            // remember information
                            audioInfo = new StreamInfo(p);

                            // default to copying the audio stream
                            if (currentJob.command == -1 && jobActive) {
                                // Only a waiting job of command -1 gets the copy default here. For
                                // example, "/v/clip.mp4" with aac audio becomes outputFolder +
                                // "/clip.m4a".
                                setCopyOutput();
                            }
                            // update UI components
                            runOnUiThread(new Runnable() {
                                @SuppressLint("DefaultLocale")
                                public void run() {
                                    if (currentJob != null && audioInfo != null && currentJob.output != null && currentJob.inputs != null) {
                                        inputDetailText.setText(String.format("Duration: %s\nAudio: %s, %d Hz, %d kb/s, %s",
                                                durationText, audioInfo.codec, audioInfo.sampleRate, audioInfo.bitrate,
                                                audioInfo.channel));
                                        if (fromInternal || currentJob.command == -1) {
                                            if (jobActive) {
                                                codecButton.setText(String.format("Copy(%s)", audioInfo.codec.toUpperCase()));
                                                outputInfoText.setText(currentJob.output);
                                                bitrateButton.setText(audioInfo.bitrate + " kb/s");
                                                // nothing to convert when the output is the input itself
                                                boolean canEncode = !currentJob.output.equals(currentJob.inputs[0]);
                                                encodeButton.setEnabled(canEncode);
                                                encodeButton.setText(R.string.w_convert);
                                                codecButton.setEnabled(canEncode);
                                                progressBar.setProgress(0);
                                                progressText.setText(R.string.w_ready);
                                            } else {
                                                encodeButton.setEnabled(true);
                                                encodeButton.setText(R.string.w_cancel);
                                            }
                                        }
                                    }
                                }
                            });
                            return 0;
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 2:
                // progress
                if (currentJob == null) {
                    return 0;
                }
                encodedMS = Long.parseLong(t.nextToken());
                curTimeText = t.nextToken();
                totalbytes = Long.parseLong(t.nextToken());
                kbps = Float.parseFloat(t.nextToken());
                // For example, 30000 ms encoded of a 120000 ms duration gives 30000 × 100 / 120000
                // = 25 percent.
                currentJob.progress = durationMS != 0 ? (int) (encodedMS * 100 / durationMS) : 0;
                currentJob.statusMessage = String.format("%s / %s (%d%%), %d bytes, %.1f kb/s", curTimeText, durationText, currentJob.progress,
                        totalbytes, kbps);

                mainService.updateProgress();        // updates notification
                progressText.post(new Runnable() {
                    public void run() {
                        progressBar.setProgress(currentJob.progress);
                        progressText.setText(currentJob.statusMessage);
                    }
                });
                break;

            case 3: {
                // error
                String code = t.nextToken();
                final char errorCode;
                // A one-letter code is followed by a token that is skipped. A longer first token
                // selects the general message.
                if (code.length() == 1) {
                    errorCode = code.charAt(0);
                    t.nextToken();
                } else {
                    errorCode = 'G';
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int messageId;
                        switch (errorCode) {
                            case 'C':
                                messageId = R.string.error_encode;
                                break;
                            case 'D':
                                messageId = R.string.error_decode;
                                break;
                            case 'I':
                                messageId = R.string.error_input;
                                break;
                            case 'M':
                                messageId = R.string.error_memory;
                                break;
                            case 'O':
                                messageId = R.string.error_output;
                                break;
                            case 'P':
                                messageId = R.string.error_param;
                                break;
                            default:
                                messageId = R.string.error_general;
                                break;
                        }
                        // display error message
                        showErrorDialog(messageId, null);

                        // update UI
                        inputDetailText.setText("");
                        progressBar.setProgress(0);
                        progressText.setText("");
                        setControlsEnabled(false, false);
                    }
                });
                break;
            }

            case 5:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the exact text "Canceled" resets the progress display. Other type 5
                        // payloads are ignored.
                        if ("Canceled".equals(payload)) {
                            progressText.setText(R.string.w_canceled);
                            progressBar.setProgress(0);
                            setControlsEnabled(false, false);
                        }
                    }
                });
                break;

            default:
                break;
        }
        return 0;
    }

    /**
     * Reads key=value tokens into a Properties object. The value keeps everything after the first
     * '=', so "title=a=b" maps title to "a=b". Tokens with no '=' or a leading '=' are skipped,
     * and a later duplicate key overwrites an earlier one.
     */
    private Properties parseProperties(StringTokenizer t) {
        Properties p = new Properties();
        while (t.hasMoreTokens()) {
            String m = t.nextToken();
            int i = m.indexOf('=');
            if (i > 0) {
                p.put(m.substring(0, i), m.substring(i + 1));
            }
        }
        return p;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_iv_setting:
                showFolderSettings();
                break;

            case R.id.btn_input:
                openFilePicker();
                break;

            case R.id.btn_output:
                // The button's current text picks the action. After a successful job it reads Play
                // and opens the output; otherwise it edits the output name.
                if (outputButton.getText().equals(getString(R.string.w_play))) {
                    openInPlayer(currentJob.output);
                } else {
                    showOutputRename();
                }
                break;

            case R.id.btn_codec:
                showCodecDialog();
                break;

            case R.id.btn_bitrate:
                showBitrateDialog();
                break;

            case R.id.btn_encode:
                // While the worker waits, Encode releases it by clearing jobActive and first loads
                // an interstitial. Otherwise the same button acts as Cancel for a running job once
                // native setup is ready.
                if (jobActive) {
                    if (adBanner != null) {
                        adBanner.loadInterstitial();
                    }
                    jobActive = false;
                } else {
                    if (AppConfig.state == 1) {
                        // cancel enc
                        FfmpegRunner.cancel(2);
                    } else if (AppConfig.state == 0) {
                        showMessageAndMaybeExit(getString(R.string.warn_retry), false);
                    }
                }
                break;

            case R.id.btn_info:

                showInfoDialog();
                break;
        }
    }

    /**
     * Opens the output as a file URI with the audio type. A missing player or any other failure is
     * silently ignored.
     */
    private void openInPlayer(String file) {
        try {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            mediaIntent.setDataAndType(Uri.parse("file://" + file), "audio/*");
            startActivity(mediaIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // While a worker exists, Back drops a job waiting for input, or else sends the task to the
        // background so the running job continues.
        if (workerThread != null) {
            if (jobActive) {
                cancelRequested = true;
            } else {
                // keep the running job in the background
                moveTaskToBack(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Prefills title, album and artist from the job's metadata. The "-metadata" tokens have no '='
     * and are skipped by parseProperties.
     */
    private void showInfoDialog() {
        if (currentJob == null) {
            setControlsEnabled(false, false);
            inputButton.setEnabled(true);
            return;
        }
        final Dialog dialog = createLayoutDialog(R.layout.info);
        final EditText titleText, albumText, artistText;
        titleText = (EditText) dialog.findViewById(R.id.etTitle);
        albumText = (EditText) dialog.findViewById(R.id.etAlbum);
        artistText = (EditText) dialog.findViewById(R.id.etArtist);
        if (currentJob.metadata != null) {
            Properties p = parseProperties(new StringTokenizer(currentJob.metadata, "|"));
            titleText.setText(p.getProperty("title"));
            albumText.setText(p.getProperty("album"));
            artistText.setText(p.getProperty("artist"));
        }

        dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All three fields are always written, even empty ones. For example, only a title
                // "T" gives "|-metadata|title=T|-metadata|album=|-metadata|artist=".
                currentJob.metadata = String.format("|-metadata|title=%s|-metadata|album=%s|-metadata|artist=%s",
                        titleText.getText().toString(),
                        albumText.getText().toString(),
                        artistText.getText().toString());

                // update UI
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(artistText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a cancelable dialog with no title and a transparent background, full width and
     * dimming the screen behind it.
     */
    private Dialog createLayoutDialog(int layoutId) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    /**
     * folderText is shared with pickFolder, so a folder chosen there lands in this dialog's field.
     */
    private void showFolderSettings() {
        final Dialog dialog = createLayoutDialog(R.layout.setting_folder);
        folderText = (TextView) dialog.findViewById(R.id.etFolder);
        folderText.setText(ConfigPrefs.getInstance().getString("l_folder", outputFolder));

        dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    outputFolder = folderText.getText().toString();
                    // The new folder is used by later copy and MP3 output paths. Errors while
                    // saving are swallowed and the dialog stays open.
                    ConfigPrefs.getInstance().setString("l_folder", outputFolder).commit();

                    // update UI
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(folderText.getWindowToken(), 0);
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        dialog.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickFolder();
            }
        });
        dialog.show();
    }

    /**
     * Starts from whatever path the folder field of the open dialog holds, and writes the chosen
     * folder back into it when the chooser is dismissed with a selection.
     */
    protected void pickFolder() {
        String folder = folderText.getText().toString();
        final FolderChooserDialog d = new FolderChooserDialog(this, getString(R.string.w_select), folder, "/mp3", Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                try {
                    String fo = d.getSelectedFolder();
                    if (fo != null) {
                        folderText.setText(fo);
                    }
                } catch (Exception e) {
                }
            }
        });
        DialogHelper.show(d);
    }

    /**
     * Lets the user rename the output. The new name is sanitized and joined to the folder field,
     * and the job's output changes only if FileCreator.createFile succeeds. On IOException a
     * warning is shown and both fields are restored.
     */
    private void showOutputRename() {
        if (currentJob == null || currentJob.output == null) {
            setControlsEnabled(false, false);
            inputButton.setEnabled(true);
            return;
        }

        final Dialog dialog = createLayoutDialog(R.layout.path);
        final EditText fileName;
        final File file;

        fileName = (EditText) dialog.findViewById(R.id.etFileName);
        folderText = (TextView) dialog.findViewById(R.id.etFolder);
        file = new File(currentJob.output);

        // update UI
        fileName.setText(file.getName());
        folderText.setText(file.getParent());

        dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String output = sanitizeFileName(fileName.getText().toString());
                fileName.setText(output);
                output = String.format("%s/%s", folderText.getText().toString(), output);

                try {
                    FileCreator.createFile(output);
                    currentJob.output = output;

                    // update UI
                    outputInfoText.setText(currentJob.output);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(folderText.getWindowToken(), 0);
                    dialog.dismiss();
                } catch (IOException e) {
                    showMessageAndMaybeExit(getString(R.string.s_cannot_write), false);
                    fileName.setText(file.getName());
                    folderText.setText(file.getParent());
                }
            }
        });
        dialog.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickFolder();
            }
        });
        dialog.show();
    }

    /**
     * Replaces characters that are unsafe in file names: for example "a:b?c" becomes "a-b-c", '<'
     * and '>' become brackets, '|' becomes '_', and "#@;$!+=" are dropped. A leading '"' is
     * removed and the rest is read as HTML. Null or empty input is returned as it is.
     */
    public String sanitizeFileName(String fn) {
        if (fn != null && fn.length() != 0) {
            if (fn.charAt(0) == '"') {
                // they may be encoded in HTML format, so, convert it.
                fn = Html.fromHtml(fn.substring(1)).toString();
            }
            fn = fn.replace('"', '\'')
                    .replace(':', '-')
                    .replace('/', '-')
                    .replace('\\', '-')
                    .replace('?', '-')
                    .replace('*', '-')
                    .replace('<', '(')
                    .replace('>', ')')
                    .replace('|', '_')
                    .replace("#", "")
                    .replace("@", "")
                    .replace(";", "")
                    .replace("$", "")
                    .replace("!", "")
                    .replace("+", "")
                    .replace("=", "");
        }
        return fn;
    }

    private void showCodecDialog() {
        if (currentJob == null || currentJob.output == null || audioInfo == null) {
            setControlsEnabled(false, false);
            inputButton.setEnabled(true);
            return;
        }

        // Index 0 is the copy choice and index 1 is MP3, which is the order applyCodecChoice
        // expects. The codec is upper-cased in the English locale so the label does not depend on
        // the device language.
        final String[] codecs = new String[]{String.format("Copy(%s)", audioInfo.codec.toUpperCase(Locale.ENGLISH)), "MP3"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.mc_icon);
        builder.setTitle(R.string.w_codec);
        builder.setItems(codecs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyCodecChoice(which);
                codecButton.setText(codecs[which]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copy keeps the source codec with a fixed bitrate. MP3 clears the options and points the
     * output at outputFolder/base.mp3. For example, an mp3 input "/m/a.mp3" copied into
     * outputFolder "/m" gives "/m/a.mp3", the same as the input, so Encode is disabled.
     */
    private void applyCodecChoice(int which) {
        switch (which) {
            case 0:
                setCopyOutput();
                bitrateButton.setText(audioInfo.bitrate + " kb/s");
                bitrateButton.setEnabled(false);
                break;
            case 1:
                currentJob.options = null;
                currentJob.output = String.format("%s/%s.mp3", outputFolder, fileBaseName(currentJob.inputs[0]));
                bitrateButton.setText(audioInfo.bitrate + " kb/s (VBR)");
                bitrateButton.setEnabled(true);
                break;
        }
        boolean isOutputDifferent = !currentJob.output.equals(currentJob.inputs[0]);
        encodeButton.setEnabled(isOutputDifferent);
        outputInfoText.setText(currentJob.output);
    }

    private void showBitrateDialog() {
        if (currentJob == null || currentJob.output == null) {
            setControlsEnabled(false, false);
            inputButton.setEnabled(true);
            return;
        }

        // The first three entries are VBR quality levels and the last three are CBR rates. The
        // which index maps into vbr or cbr below.
        final String rates[] = new String[]{"245 kb/s (VBR)", "192  kb/s (VBR)", "128  kb/s (VBR)", "254 kb/s (CBR)",
                "192 kbps/s (CBR)", "128 kbps/s (CBR)"};
        final int vbr[] = new int[]{0, 2, 5};
        final int cbr[] = new int[]{254, 192, 128};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.mc_icon);
        builder.setTitle(R.string.w_codec);
        builder.setItems(rates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (currentJob == null) {
                    setControlsEnabled(false, false);
                    inputButton.setEnabled(true);
                    return;
                }
                // For example, which 1 gives "|-q:a|2" and which 4 gives "|-b:a|192k". Either one
                // replaces the job's previous options.
                if (which < 3) {
                    // vbr
                    currentJob.options = "|-q:a|" + vbr[which];
                } else {
                    // cbr
                    currentJob.options = "|-b:a|" + cbr[which - 3] + "k";
                }
                bitrateButton.setText(rates[which]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies the audio stream without video. An aac stream goes into ".m4a" and any other codec
     * into ".mp3", named after the first input's base name.
     */
    protected void setCopyOutput() {
        currentJob.options = "|-vn|-acodec|copy";
        currentJob.output = String.format("%s/%s.%s", outputFolder, fileBaseName(currentJob.inputs[0]),
                audioInfo.codec.equals("aac") ? "m4a" : "mp3");
    }

    /**
     * Returns the name between the last separator and the last dot. For example, "/v/clip.mp4"
     * gives "clip", and "/v/a.b/clip" gives "clip" because a dot before the separator is ignored.
     */
    private String fileBaseName(String path) {
        int p1 = path.lastIndexOf(File.separator);
        int p2 = path.lastIndexOf('.');
        return path.substring(p1 + 1, p2 == -1 || p2 <= p1 ? path.length() : p2);
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // The result is handled in onActivityResult, which only accepts request code 1.
            startActivityForResult(intent, 1);      // 1 = input file
        } catch (Exception e) {
            showMessageAndMaybeExit(getString(R.string.warn_explorer), false);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == Activity.RESULT_OK && request == 1) {
            if (data == null) {
                showMessageAndMaybeExit(getString(R.string.select_video), false);
                return;
            }
            handleIncomingMedia(data);
        }
    }

    /**
     * A null Uri is ignored silently. A Uri that cannot be turned into a file path shows a warning
     * with the path it got.
     */
    private void handleIncomingMedia(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            String path = MediaScanner.resolvePath(this, uri);
            if (path != null && path.length() != 0) {
                enqueueFile(path);
            } else {
                showErrorDialog(R.string.warn_correct_input, path);
            }
        }
    }

    private void enqueueFile(String inputPath) {
        ConversionJob newJob = ConversionJob.forInputFile(inputPath);
        if (!taskQueue.contains(newJob)) {
            taskQueue.add(newJob);
        }
        // Releases a worker waiting on an earlier job so it picks up the new file. The worker
        // resets the flag when it starts each job, so it has no effect on a job already running.
        cancelRequested = true;     // it was maybe waiting for 'user' input
        startWorker();
    }

    /**
     * Posted to the UI thread and skipped while the activity is finishing. A detail string is
     * appended after the message.
     */
    private void showErrorDialog(final int messageId, final String detail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    final AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
                    dlg.setTitle(R.string.w_warning)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    if (detail == null) {
                        dlg.setMessage(messageId);
                    } else {
                        dlg.setMessage(String.format("%s\n: %s", getString(messageId), detail));
                    }
                    dlg.show();
                }
            }
        });
    }

    /**
     * Called once config is loaded. A minimum version above this build shows the update dialog,
     * and otherwise analytics is flushed. The ad view is created on the UI thread only when
     * showAds is set.
     */
    private void initAds() {
        ConfigPrefs p = ConfigPrefs.getInstance();
        int appMin = p.getInt("app.min", 0);
        if (appMin > AppConfig.versionCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showUpdateDialog();
                }
            });
        } else {
            aTracker.flush();
        }
        if (showAds) {
            uiHandler.post(new Runnable() {
                public void run() {
                    adBanner = new AdManager(MainActivity.this, (LinearLayout) findViewById(R.id.main_ad_layout), null,
                            true);
                    // Forwards each ad network's request, load, show and click steps to analytics.
                    adBanner.setStatsListener(new AdListener2() {
                        @Override
                        public void onRequest(AdManager.AdNetwork network, int id) {
                            logAdEvent(network.toString(), id, "request");
                        }

                        @Override
                        public void onLoaded(AdManager.AdNetwork network, int id, boolean cached) {
                            logAdEvent(network.toString(), id, "loaded");
                        }

                        @Override
                        public void onShown(AdManager.AdNetwork network, int id) {
                            logAdEvent(network.toString(), id, "shown");
                        }

                        @Override
                        public void onClick(AdManager.AdNetwork network, int id) {
                            logAdEvent(network.toString(), id, "click");
                        }

                        private void logAdEvent(String prefix, int id, String action) {
                            aTracker.logAdEvent(prefix, AdListener2.statusFor(id), action);
                        }
                    });
                    // Interstitial show, dismiss and click callbacks come back to this activity to
                    // control deferIntents.
                    adBanner.setAdListener(MainActivity.this);
                    adBanner.loadConfig(0);
                }
            });
        }
    }

    /**
     * Config is refreshed at most once every 1200000 ms (20 minutes), using the "l.cfg_exp" time.
     * Every path ends in initAds, except when the activity is already finishing on the server
     * path.
     */
    private void loadRemoteConfig() {
        final Context context = this;
        final ConfigPrefs config = ConfigPrefs.getInstance(context);
        if (config.getLong("l.cfg_exp", 0L) < System.currentTimeMillis()) {
            // The bundled "pref.json" is loaded first, so the values from the network are applied
            // on top of it.
            config.loadVersionedConfig(context, "pref.json");

            // decide next update time
            config.setLong("l.cfg_exp", System.currentTimeMillis() + 1200000L).commit();

            if (useFCM) {
                final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());

                long expirationDelay = 0;
                // A cache expiry of 0 always asks for fresh values. Fetched values are activated
                // only on success, but the keys are read and merged either way.
                remoteConfig.fetch(expirationDelay).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        Set<String> keys = remoteConfig.getKeysByPrefix(null);
                        JSONObject json = new JSONObject();
                        for (String key : keys) {
                            try {
                                // Each remote value must be a JSON object string. Values that fail
                                // to parse are skipped.
                                json.put(key, new JSONObject(remoteConfig.getString(key)));
                            } catch (Exception e) {
                            }
                        }
                        config.loadConfig(json, null).commit();
                        initAds();
                    }
                });
            } else {
                // without FCM, fetch the settings from the app's own server
                new Thread() {
                    public void run() {
                        Locale locale = getResources().getConfiguration().locale;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (isFinishing()) {
                            return;
                        }
                        // The query holds the host and path from settings, the version, package,
                        // device model, SDK level, language (defaulting to "en"), country and key
                        // material from AppConfig.
                        String url = String.format("%s%s?ver=%s&pkg=%s&m=%s&vc=%d&sdk=%s&l=%s&c=%s&km=%s",
                                pref.getString("t.h", AppConfig.serverHost),
                                pref.getString("t.c", "/mc/c.jsp"),
                                AppConfig.versionName, getPackageName(),
                                URLEncoder.encode(Build.MODEL), AppConfig.versionCode, Build.VERSION.SDK_INT,
                                locale != null && locale.getLanguage() != null ? locale.getLanguage() : "en",
                                AppConfig.country, AppConfig.keyMaterial(MainActivity.this));
                        SharedPreferences.Editor e = pref.edit();
                        try {
                            String response = HttpClient.forPreset(2).get(url);
                            // The reply is key=value entries separated by '|' or newlines. "true"
                            // or "false" are stored as booleans, and other values as strings with
                            // '^' turned into '='. For example, "ads=true|msg=a^b" stores ads as
                            // true and msg as "a=b".
                            StringTokenizer t = new StringTokenizer(response, "|\n");
                            while (t.hasMoreTokens()) {
                                StringTokenizer st = new StringTokenizer(t.nextToken(), "=");
                                String key = st.nextToken();
                                String val = st.nextToken();
                                if (val.equals("true") || val.equals("false")) {
                                    e.putBoolean(key, Boolean.parseBoolean(val));
                                } else {
                                    e.putString(key, val.replace('^', '='));
                                }
                            }
                            // Settings are committed only after the whole reply parses. An entry
                            // without '=' throws and discards all of them.
                            e.commit();
                        } catch (Exception ex) {
                        }
                        initAds();
                    }
                }.start();
            }
        } else {
            initAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // deliver results postponed while an ad was shown
        if (postponedIntents.size() > 0) {
            for (Intent i : postponedIntents) {
                startActivity(i);
            }
            finish();
        }
        if (adBanner != null) {
            adBanner.resume2();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set while the Play services dialog is open, so leaving the app at that point ends the
        // activity.
        if (finishOnResume) {
            finish();
        } else if (adBanner != null) {
            adBanner.pause2();
        }
    }

    /**
     * Shown on the UI thread unless the activity is destroyed. When exit is true, OK also finishes
     * the activity.
     */
    private void showMessageAndMaybeExit(final String msg, final boolean exit) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!destroyed) {
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.w_warning).setMessage(msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    if (exit) {
                                        finish();
                                    }
                                }
                            }).show();
                }
            }
        });
    }

    // ask the user to install a newer version
    protected void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.w_information)
                .setMessage(R.string.s_new_version)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling keeps the app running and only flushes analytics.
                        if (aTracker != null) {
                            aTracker.flush();
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // open the update page
                            String url;
                            // One country code uses a fixed page. Others use the "app.update_url"
                            // setting, falling back to AppConfig's format filled with the app
                            // code.
                            if ("sk".equals(AppConfig.country)) {
                                url = "http://onesto.re/0000650126";
                            } else {
                                ConfigPrefs p = ConfigPrefs.getInstance();
                                url = p.getString("app.update_url", String.format(AppConfig.updateUrlFormat, AppConfig.appCode));
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            // open the fallback page, if anything not worked...
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.fallbackUrl));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                        dialog.dismiss();

                        // in any case, close the app.
                        finish();
                    }
                }).show();
    }

    @Override
    public void onInterstitialShown2() {
        // Results finished while the ad is on screen go into postponedIntents instead of being
        // sent.
        deferIntents = true;
        adClicked = false;
    }

    @Override
    public void onInterstitialDismissed2() {
        // if the worker is done and the ad was not clicked, deliver the postponed results and close
        if (finishAfterAd && !adClicked) {
            for (Intent i : postponedIntents) {
                startActivity(i);
            }
            finish();
        } else {
            deferIntents = false;
        }
    }

    @Override
    public void onInterstitialClicked2() {
        // After a click, the held results wait for onResume, which sends them when the user comes
        // back.
        adClicked = true;
        deferIntents = false;
    }

    @Override
    public int getSignatureChecksum() {
        int v = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null) {
                for (Signature sig : signatures) {
                    byte[] array = sig.toByteArray();
                    for (byte b : array) {
                        v += b;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    private void bindMainService() {
        // On connect, the pending intent is handled: the launch intent or the latest one from
        // onNewIntent. Losing the service nulls mainService, which ends the worker's wait and idle
        // loops.
        serviceBinder = new ServiceConnector(this, new ServiceConnector.ServiceConnectionListener() {
            @Override
            public void onServiceConnected(ComponentName className, Service service) {
                serviceBound = true;
                mainService = (MainService) service;
                handleIntent(pendingIntent);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mainService = null;
            }
        });
        serviceBinder.bind(MainService.class);
    }

    /**
     * serviceBound keeps a second call from unbinding twice.
     */
    void unbindMainService() {
        if (serviceBound) {
            serviceBound = false;
            serviceBinder.unbind();
        }
    }

    @Override
    protected void onDestroy() {
        unbindMainService();
        if (adBanner != null) {
            adBanner.destroyAd2();
        }
        aTracker.close();
        // From now on, the dialogs posted from background threads are skipped.
        destroyed = true;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // After one second the process exits, but only if no worker is running. A job
                // still being converted keeps the process alive.
                if (destroyed && workerThread == null) {
                    System.exit(0);
                }
            }
        }.start();
        super.onDestroy();
    }

    /**
     * Only the write permission is checked, though onCreate requests both read and write.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_GRANTED;
    }

    /**
     * A denial in request 1 closes the activity. Any other request code, or an empty result list,
     * counts as granted and continues to initViews.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean ok = true;
        if (requestCode == 1) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok) {
            initViews();
        } else {
            finish();
        }
    }
}
