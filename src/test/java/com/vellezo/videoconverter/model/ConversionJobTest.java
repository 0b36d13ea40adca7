/*
 * Checks ConversionJob under Robolectric, so real Intent objects can be built and read on the JVM.
 * Five tests cover field-by-field equality, equality with null values, building a job from Intent
 * extras, the output path made for an input file, and the result Intent a job builds. Each
 * equality case differs from a base job in exactly one field, so a failure points at that field.
 */
package com.vellezo.videoconverter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionJobTest {
    /**
     * Fixes id 1, metadata "meta", the flag true and package "com.x", so only inputs, output and
     * options vary between the jobs compared below.
     */
    private static ConversionJob job(String[] inputs, String output, String options) {
        ConversionJob job = new ConversionJob(1, inputs, output, options, "meta", true);
        // packageName is set after construction and takes part in equality, as the otherPackage
        // case shows.
        job.packageName = "com.x";
        return job;
    }

    @Test
    public void equalityComparesJobFields() {
        ConversionJob base = job(new String[]{"a", "b"}, "o", "opt");
        assertEquals(base, job(new String[]{"a", "b"}, "o", "opt"));
        // First the same length with one element changed, then a shorter array; both must differ,
        // so inputs are compared by length and by each element.
        assertNotEquals(base, job(new String[]{"a", "c"}, "o", "opt"));
        assertNotEquals(base, job(new String[]{"a"}, "o", "opt"));
        assertNotEquals(base, job(new String[]{"a", "b"}, "p", "opt"));
        assertNotEquals(base, job(new String[]{"a", "b"}, "o", "other"));
        ConversionJob otherPackage = job(new String[]{"a", "b"}, "o", "opt");
        otherPackage.packageName = "com.y";
        assertNotEquals(base, otherPackage);
        // equals must return false, not throw, for null or an object of another type.
        assertFalse(base.equals(null));
        assertFalse(base.equals("a"));
    }

    @Test
    public void equalityHandlesNulls() {
        // Two jobs whose fields are all null count as equal, as do arrays holding a null element.
        assertEquals(job(null, null, null), job(null, null, null));
        assertEquals(job(new String[]{null}, "o", null), job(new String[]{null}, "o", null));
        // Null against a real value is checked in both orders, because a null check on only one
        // side would pass just one of them.
        assertNotEquals(job(null, "o", null), job(new String[]{"a"}, "o", null));
        assertNotEquals(job(new String[]{"a"}, "o", null), job(null, "o", null));
        assertNotEquals(job(new String[]{null}, "o", null), job(new String[]{"a"}, "o", null));
        assertNotEquals(job(new String[]{"a"}, null, null), job(new String[]{"a"}, "o", null));
        assertNotEquals(job(new String[]{"a"}, "o", null), job(new String[]{"a"}, null, null));
        assertNotEquals(job(new String[]{"a"}, "o", null), job(new String[]{"a"}, "o", "opt"));
    }

    @Test
    public void intentConstructorReadsExtras() {
        // INPUT is split at each colon, so "a:b:c" gives three inputs with "c" last.
        Intent intent = new Intent("act").putExtra("INPUT", "a:b:c");
        ConversionJob first = new ConversionJob(intent);
        ConversionJob second = new ConversionJob(intent);
        // Without an ID extra the id is negative, and each later job built from an Intent gets the
        // next lower id.
        assertTrue(first.id < 0);
        assertEquals(first.id - 1, second.id);
        assertEquals(3, first.inputs.length);
        assertEquals("c", first.inputs[2]);
        // deleteInput is true when DEL_INPUT is absent, and the case below expects false when
        // DEL_INPUT is true.
        assertTrue(first.deleteInput);

        ConversionJob given = new ConversionJob(new Intent().putExtra("INPUT", "a").putExtra("ID", 5)
                .putExtra("CMD", -7).putExtra("DEL_INPUT", true));
        // A given ID extra is used as the id.
        assertEquals(5, given.id);
        assertFalse(given.deleteInput);
    }

    @Test
    public void inputFileJobWritesMp3BesideIt() {
        // The extension is replaced by .mp3 and the dot in the folder name is left alone; an input
        // with no extension gets .mp3 appended.
        assertEquals("/m/a.b/clip.mp3", ConversionJob.forInputFile("/m/a.b/clip.mp4").output);
        assertEquals("/m/a.b/clip.mp3", ConversionJob.forInputFile("/m/a.b/clip").output);
    }

    @Test
    public void resultIntentCarriesJob() {
        ConversionJob job = job(new String[]{"a", "b"}, "o", null);
        job.activityName = "Act";
        job.id = 7;
        Intent intent = job.toResultIntent(3);
        // RESULT holds the code passed in, ID holds the job's id, and INPUT puts a colon after
        // every input, so "a" and "b" give "a:b:".
        assertEquals(3, intent.getIntExtra("RESULT", 0));
        assertEquals(7, intent.getIntExtra("ID", 0));
        assertEquals("a:b:", intent.getStringExtra("INPUT"));
        assertEquals("com.x", intent.getComponent().getPackageName());
        // The component's class is packageName, a dot, then activityName; the job has no options
        // here, so no OPT extra is expected.
        assertEquals("com.x.Act", intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("OPT"));

        // A negative id drops the ID extra and a null package leaves the Intent with no component.
        job.id = -3;
        job.packageName = null;
        intent = job.toResultIntent(3);
        assertFalse(intent.hasExtra("ID"));
        assertNull(intent.getComponent());
    }
}
