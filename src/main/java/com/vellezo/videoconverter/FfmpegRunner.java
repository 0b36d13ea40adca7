/*
 * Runs ffmpeg as a child process with stderr merged into stdout and reads the output one character
 * at a time. Lines are split on both CR and LF, so progress lines ended by CR arrive one by one.
 * Lines inside an "Input #" block become media-information events; progress lines become progress
 * events; the first line naming a known failure sets the error letter. The process and canceled
 * fields are static and shared with cancel(), so only the latest run can be canceled. init() must
 * set the listener before execute().
 */
package com.vellezo.videoconverter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg program as a process and reports what it prints to the session listener:
 * (1, media information), (2, progress), (3, error letter and message), (5, "Canceled").
 */
public class FfmpegRunner {
    public interface SessionListener {
        int onEncoderEvent(int eventType, String payload);

        int getSignatureChecksum();
    }

    private static final Pattern DURATION = Pattern.compile("^\\s*Duration: ((\\d+):(\\d+):(\\d+)\\.(\\d+))");
    private static final Pattern TAG = Pattern.compile("^ {4}(title|album|artist)\\s*: (.*)$");
    private static final Pattern STREAM = Pattern.compile("^\\s*Stream #(\\d+):(\\d+)\\S*: (Audio|Video): (\\w+)(.*)$");
    private static final Pattern AUDIO = Pattern.compile(", (\\d+) Hz, ([^,]+)(?:.*?(\\d+) kb/s)?");
    private static final Pattern PROGRESS = Pattern.compile(
            "size=\\s*(\\d+)\\S*\\s+time=((\\d+):(\\d+):(\\d+)\\.(\\d+))\\s+bitrate=\\s*([\\d.]+)?");
    // error letters: M(emory), P(arameter), D(ecode), C (encode); I(nput) and O(utput) by the file named
    private static final String[][] ERRORS = {
            {"Cannot allocate memory", "M"}, {"Unrecognized option", "P"}, {"Option not found", "P"},
            {"Error while decoding", "D"}, {"Error while encoding", "C"}, {"Error initializing output stream", "C"}};

    private static SessionListener listener;
    private static volatile Process process;
    private static volatile boolean canceled;

    public static void init(Context context, SessionListener sessionListener) {
        listener = sessionListener;
    }

    /**
     * @param args "ffmpeg" and then its arguments; only inputs makes a probe
     * @return 0 on success (a probe: the inputs were read), -255 when canceled, else non-zero
     */
    public static int execute(String[] args) {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        // -nostdin stops ffmpeg from reading standard input.
        command.add(1, "-nostdin");
        boolean probe = args.length > 2 && "-i".equals(args[args.length - 2]);
        String error = null, lastLine = "";
        int inputsRead = 0, rc;
        boolean inInput = false;
        StringBuilder tags = new StringBuilder();
        listener.onEncoderEvent(1, "C");
        try {
            // Resets canceled and publishes the process under the same lock as cancel(). A
            // cancel() made before this point finds no process and does nothing.
            synchronized (FfmpegRunner.class) {
                canceled = false;
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            Reader in = new InputStreamReader(process.getInputStream(), "UTF-8");
            StringBuilder line = new StringBuilder();
            int c;
            // The loop keeps going after end of stream while text is buffered, so a final line
            // without a terminator is still handled, with -1 acting as its end.
            while ((c = in.read()) != -1 || line.length() > 0) {
                if (c != '\r' && c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                String s = line.toString();
                line.setLength(0);
                // Skips blank lines, including the empty one between the CR and LF of a CRLF.
                if (s.trim().length() == 0) {
                    continue;
                }
                lastLine = s.trim();
                Matcher m;
                if (s.startsWith("Input #")) {
                    inInput = true;
                    inputsRead++;
                    // Metadata is collected per input and sent only when that input's Duration
                    // line appears.
                    tags.setLength(0);
                } else if (s.startsWith("Output #") || s.startsWith("Stream mapping:")) {
                    inInput = false;
                } else if (inInput && (m = TAG.matcher(s)).find()) {
                    // TAG needs exactly four leading spaces, so only input-level metadata matches.
                    // For example, "    title : Song" appends "|title=Song".
                    tags.append('|').append(m.group(1)).append('=').append(m.group(2).trim());
                } else if (inInput && (m = DURATION.matcher(s)).find()) {
                    if (tags.length() > 0) {
                        listener.onEncoderEvent(1, "M" + tags);
                    }
                    // "  Duration: 00:01:02.50" gives "I|duration=62500|dur_time=00:01:02.50".
                    listener.onEncoderEvent(1, String.format("I|duration=%d|dur_time=%s",
                            toMillis(m, 2), m.group(1)));
                } else if (inInput && (m = STREAM.matcher(s)).find()) {
                    String info = String.format("S|i=%s|idx=%s|type=%s|codec=%s", m.group(1), m.group(2),
                            m.group(3).toLowerCase(), m.group(4));
                    // For a rest such as ", 44100 Hz, stereo, fltp, 128 kb/s", this adds
                    // channel=stereo, sample_rate=44100 and bitrate=128. The bitrate is left out
                    // when no "kb/s" follows.
                    Matcher a = AUDIO.matcher(m.group(5));
                    if (m.group(3).equals("Audio") && a.find()) {
                        info += String.format("|channel=%s|sample_rate=%s", a.group(2), a.group(1))
                                + (a.group(3) != null ? "|bitrate=" + a.group(3) : "");
                    }
                    listener.onEncoderEvent(1, info);
                } else if ((m = PROGRESS.matcher(s)).find()) {
                    listener.onEncoderEvent(2, String.format("%d|%s|%d|%s", toMillis(m, 3), m.group(2),
                            Long.parseLong(m.group(1)) * 1024, m.group(7) != null ? m.group(7) : "0"));
                } else if (error == null) {
                    // Only the first line that errorLetter recognises is kept.
                    error = errorLetter(s, args);
                }
            }
            rc = process.waitFor();
        } catch (IOException e) {
            lastLine = e.getMessage();
            rc = -1;
        } catch (InterruptedException e) {
            rc = -1;
        }
        process = null;
        // A cancel wins over the exit code and over a successful probe.
        if (canceled) {
            listener.onEncoderEvent(5, "Canceled");
            return -255;
        }
        // args.length / 2 is the number of "-i" pairs. {"ffmpeg","-i","a","-i","b"} needs two
        // Input blocks.
        if (probe && inputsRead == args.length / 2) {
            return 0;
        }
        if (rc != 0) {
            // "G" stands in for the letter when no line matched. lastLine carries the last
            // non-blank output, or the IOException message.
            listener.onEncoderEvent(3, (error != null ? error : "G") + "|" + lastLine);
        }
        return rc;
    }

    /**
     * Stops the running ffmpeg process, if any.
     */
    public static void cancel(int mode) {
        synchronized (FfmpegRunner.class) {
            if (process != null) {
                canceled = true;
                // Killing the process ends its output stream, so execute() leaves its read loop
                // and returns -255.
                process.destroyForcibly();
            }
        }
    }

    /**
     * Known messages are matched first. Otherwise a line starting with "<arg>: " names a file,
     * giving "I" when that argument follows "-i" and "O" otherwise. With
     * {"ffmpeg","-i","in.mp4","out.mp4"}, "in.mp4: No such file" gives "I".
     */
    static String errorLetter(String line, String[] args) {
        for (String[] e : ERRORS) {
            if (line.contains(e[0])) {
                return e[1];
            }
        }
        for (int i = 1; i < args.length; i++) {
            if (line.startsWith(args[i] + ": ")) {
                return "-i".equals(args[i - 1]) ? "I" : "O";
            }
        }
        return null;
    }

    private static long toMillis(Matcher m, int group) {
        // The fraction is padded or cut to three digits: "5" becomes 500 and "1234" becomes 123.
        // So 1:02:03.5 becomes ((1·60+2)·60+3)·1000+500 = 3723500 ms.
        String fraction = (m.group(group + 3) + "00").substring(0, 3);
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(fraction);
    }
}
