/*
 * Callbacks for a transfer's expected total size and received amount.
 */
package app.net;

public interface ProgressListener {
    public void onContentLength(long totalBytes);
    public void onProgress(long bytesAdded, long[][] ranges);
}
