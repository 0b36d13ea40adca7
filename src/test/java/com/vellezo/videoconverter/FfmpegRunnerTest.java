/*
 * Runs FfmpegRunner.execute in-process with ffmpeg-style argument arrays and checks the events its
 * SessionListener receives, each stored as "type:payload". makeMedia builds one tagged 2-second
 * clip with the ffmpeg binary on the path, shared by every test through the class-level temporary
 * folder. setUp installs a fresh listener before each test. Type 1 events carry probe results;
 * type 3 carries a failure whose payload starts with the letter errorLetter chose.
 */
package com.vellezo.videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FfmpegRunnerTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static String input;
    private final List<String> events = new ArrayList<String>();

    @BeforeClass
    public static void makeMedia() throws Exception {
        input = new File(tmp.getRoot(), "in.mp4").getPath();
        // testsrc and sine give a 160x120 mpeg4 picture and a 440 Hz tone; the three tags are what
        // the probe test expects back.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-metadata", "title=T", "-metadata", "album=A", "-metadata", "artist=R",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest", input).inheritIO().start();
        // A nonzero exit means there is no input, so the class fails before any test runs.
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        FfmpegRunner.init(null, new FfmpegRunner.SessionListener() {
            public int onEncoderEvent(int eventType, String payload) {
                // The lock keeps adds and the reads in lastEvent consistent if the runner reports
                // from another thread.
                synchronized (events) {
                    events.add(eventType + ":" + payload);
                }
                return 0;
            }

            public int getSignatureChecksum() {
                return 0;
            }
        });
    }

    private String lastEvent() {
        synchronized (events) {
            return events.get(events.size() - 1);
        }
    }

    @Test
    public void probeReportsMediaInfo() {
        // An input with no output only probes; the test expects exit code 0 and exactly five
        // events.
        assertEquals(0, FfmpegRunner.execute(new String[]{"ffmpeg", "-i", input}));
        assertEquals("1:C", events.get(0));
        assertEquals("1:M|title=T|artist=R|album=A", events.get(1));
        // The 2 s clip gives duration=2000, in milliseconds, alongside the clock form.
        assertEquals("1:I|duration=2000|dur_time=00:00:02.00", events.get(2));
        assertEquals("1:S|i=0|idx=0|type=video|codec=mpeg4", events.get(3));
        // The audio bitrate depends on the encoder, so only its digits are matched.
        assertTrue(events.get(4), events.get(4).matches(
                "1:S\\|i=0\\|idx=1\\|type=audio\\|codec=aac\\|channel=mono\\|sample_rate=44100\\|bitrate=\\d+"));
        assertEquals(5, events.size());
    }

    @Test
    public void failuresReportErrorLetter() {
        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        assertNotEquals(0, FfmpegRunner.execute(new String[]{"ffmpeg", "-i", missing}));
        assertEquals("3:I|" + missing + ": No such file or directory", lastEvent());

        assertNotEquals(0, FfmpegRunner.execute(new String[]{"ffmpeg", "-i", input, "/nonexistent-dir/x.mp3"}));
        assertTrue(lastEvent(), lastEvent().startsWith("3:O|/nonexistent-dir/x.mp3: "));

        String out = new File(tmp.getRoot(), "p.mp3").getPath();
        assertNotEquals(0, FfmpegRunner.execute(new String[]{"ffmpeg", "-nosuchoption", "-i", input, out}));
        assertTrue(lastEvent(), lastEvent().startsWith("3:P|"));

        assertNotEquals(0, FfmpegRunner.execute(new String[]{"ffmpeg", "-i", input, "-c:a", "nosuchcodec", out}));
        // The codec name appears in the message exactly as given.
        assertEquals("3:G|Unknown encoder 'nosuchcodec'", lastEvent());
    }

    @Test
    public void errorLetterMatchesMessages() {
        String[] args = {"ffmpeg", "-i", "in.mp4", "out.mp3"};
        assertEquals("D", FfmpegRunner.errorLetter("Error while decoding stream #0:1: Invalid data", args));
        assertEquals("C", FfmpegRunner.errorLetter("Error while encoding audio", args));
        // The message starts with the input's name, yet the memory text decides the letter: M, not
        // I.
        assertEquals("M", FfmpegRunner.errorLetter("in.mp4: Cannot allocate memory", args));
        // A line that is not an error gets no letter.
        assertNull(FfmpegRunner.errorLetter("Press [q] to stop", args));
    }
}
