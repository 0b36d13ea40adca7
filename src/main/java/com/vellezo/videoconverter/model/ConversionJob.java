/*
 * Holds one conversion request plus its status fields. The Intent constructor reads the request
 * from the ID, CMD, INPUT, OUTPUT, OPT, META, DEL_INPUT, PKG and ACTIVITY extras. toResultIntent
 * writes the same keys, plus RESULT, into a reply aimed at the sender's activity. Jobs can also be
 * built directly, as forInputFile does for a single file. equals matches requests by command,
 * inputs, output, options, package, activity and deleteInput, ignoring id, action, metadata and
 * status.
 */
package com.vellezo.videoconverter.model;

import android.content.Intent;

public class ConversionJob {
    public String action;
    public int id;
    public int command;
    /**
     * Input paths; in an Intent they travel as one colon-separated string.
     */
    public String inputs[];
    public String output;
    public String options;
    public String metadata;
    public boolean deleteInput;
    public String packageName;
    public String activityName;
    public int status;
    public String statusMessage;
    public int progress;
        
    /**
     * INPUT must be present, because it is split on ':' into the inputs. A missing ID is read as
     * -1 and replaced by the next temporary negative id. deleteInput defaults to true.
     */
    public ConversionJob(Intent intent) {
        this.action = intent.getAction();
        this.id = intent.getIntExtra("ID", -1);
        if (this.id == -1)
            this.id = nextTempId--;
        this.command = intent.getIntExtra("CMD", 0);
        this.inputs = intent.getStringExtra("INPUT").split(":");
        this.output = intent.getStringExtra("OUTPUT");
        this.options = intent.getStringExtra("OPT");
        this.metadata = intent.getStringExtra("META");
        this.deleteInput = intent.getBooleanExtra("DEL_INPUT", true);
        // Command -7 never deletes its input, whatever DEL_INPUT says.
        if (this.command == -7)
            this.deleteInput = false;
        this.packageName = intent.getStringExtra("PKG");
        this.activityName = intent.getStringExtra("ACTIVITY");
    }
        
    /**
     * Leaves id at 0 and action, package and activity null.
     */
    public ConversionJob(int command, String inputs[], String output, String options, 
            String metaData, boolean deleteInput) {
        this.command = command;
        this.inputs = inputs;
        this.output = output;
        this.options = options;
        this.metadata = metaData;
        this.deleteInput = deleteInput;
    }
        
    @Override
    public boolean equals(Object o) {
        if (o instanceof ConversionJob) {
            ConversionJob other = (ConversionJob)o;
            return this.command == other.command
                && sameInputs(other.inputs) 
                && (this.output != null? this.output.equals(other.output): this.output == other.output)
                && (this.options != null? this.options.equals(other.options): this.options == other.options)
                && (this.packageName != null? this.packageName.equals(other.packageName): this.packageName == other.packageName)
                && (this.activityName != null? this.activityName.equals(other.activityName): this.activityName == other.activityName)
                && this.deleteInput == other.deleteInput;
        }
        return false;
    }

    /**
     * Compares element by element and allows nulls; two null arrays match, but a null array never
     * matches a non-null one.
     */
    private boolean sameInputs(String[] otherInputs) {
        if (this.inputs == null)
            return otherInputs == null;
        if (otherInputs == null || this.inputs.length != otherInputs.length)
            return false;
        for (int i = 0; i < this.inputs.length; i++) {
            if(!(this.inputs[i] != null? this.inputs[i].equals(otherInputs[i]): this.inputs[i] == otherInputs[i]))
                return false;
        }
        return true;
    }
    
    /**
     * The target class is PKG + '.' + ACTIVITY; without PKG the reply has no explicit target.
     */
    public Intent toResultIntent(int result) {
        Intent intent = new Intent();
        if (packageName != null)
            intent.setClassName(packageName, packageName + "." + this.activityName);
        intent.setAction(this.action);
        intent.putExtra("RESULT", result);
        // Only positive ids are echoed, so temporary negative ids and the 0 of directly built jobs
        // are left out.
        if (this.id > 0)
            intent.putExtra("ID", this.id);
        intent.putExtra("CMD", this.command);
        if (this.inputs != null) {
            // Each input is followed by ':', so {a, b} becomes 'a:b:'. split in the Intent
            // constructor drops the trailing empty part, giving {a, b} again.
            String str = "";
            for (String input : inputs) {
                str += input + ":";
            }
            intent.putExtra("INPUT", str);
        }
        if (this.output != null)
            intent.putExtra("OUTPUT", this.output);
        if (this.options != null)
            intent.putExtra("OPT", this.options);
        if (this.metadata != null)
            intent.putExtra("META", this.metadata);
        intent.putExtra("DEL_INPUT", this.deleteInput);
        return intent;
    }
    
    // Jobs received without an ID get decreasing negative IDs
    private static int nextTempId = -1;
    /**
     * Builds a command -1 job that keeps the input and swaps its extension for .mp3; for example,
     * '/x/song.mp4' gives '/x/song.mp3'.
     */
    public static ConversionJob forInputFile(String inputPath) {
        String inputs[] = new String[]{inputPath};
        int pos = inputs[0].lastIndexOf('.');
        // A dot inside a folder name does not count. For '/a.b/clip' the last '.' comes before the
        // last '/', so the whole name is kept and the output is '/a.b/clip.mp3'.
        if (pos <= inputs[0].lastIndexOf('/'))     // no extension
            pos = inputs[0].length();
        String out = inputs[0].substring(0, pos) + ".mp3";                
        return new ConversionJob(
                -1, inputs, out, null, null, false);
    }

}
