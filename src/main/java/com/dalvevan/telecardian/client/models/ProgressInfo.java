/*
 * An immutable snapshot of one sync step, built once and read through its final fields.
 */
package com.dalvevan.telecardian.client.models;

/**
 * One step of a file sync: the file at filePos of filesCount, the overall percentage and the
 * elapsed and remaining time in seconds.
 */
public class ProgressInfo {
    public final int filePos;
    public final int filesCount;
    public final int progress;
    public final SyncFileInfo fileInfo;
    public final int timeElapsed;
    public final int timeLeft;

    /**
     * Each value is stored as given, with no check that filePos lies within filesCount or that
     * progress stays within 0 to 100.
     */
    public ProgressInfo(int filePos, int filesCount, int progress, SyncFileInfo fileInfo, int timeElapsed, int timeLeft) {
        this.filePos = filePos;
        this.filesCount = filesCount;
        this.progress = progress;
        this.fileInfo = fileInfo;
        this.timeElapsed = timeElapsed;
        this.timeLeft = timeLeft;
    }
}
