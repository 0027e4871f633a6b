/*
 * Holds one extraction progress report as a total and an amount done, both in bytes, which the
 * constructor sets once and callers read from the public fields.
 */
package com.belbevex.ishala;

/**
 * One progress report of the data extraction, in bytes. The time remaining (ms) and the speed
 * (bytes per ms) that the extraction passes along are not shown, so they are not kept.
 */
public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo (long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
