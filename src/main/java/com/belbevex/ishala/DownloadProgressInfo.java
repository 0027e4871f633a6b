package com.belbevex.ishala;

/**
 * One progress report of the data extraction: sizes in bytes, time remaining in milliseconds and
 * speed in bytes per millisecond.
 */
public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo (long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
