/*
 * Callback that reports the state of a download.
 */
package app.dravibex;

public interface DownloadListener {
    void onDownload(TriDTypes.DownloadState state);
}
