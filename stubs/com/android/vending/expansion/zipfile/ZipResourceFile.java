// Stand-in for the APK-expansion zip reader, which no registry serves: only the members that
// iShala calls, handing on to java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Wraps one java.util.zip ZipFile, listing entries by name and uncompressed size, and opening a
 * stream by path, or null if absent.
 */
public class ZipResourceFile
{
    public static final class ZipEntryRO
    {
        public final String mFileName;
        public final long mUncompressedLength;

        ZipEntryRO (ZipEntry entry)
        {
            mFileName = entry.getName();
            mUncompressedLength = entry.getSize();
        }
    }

    private final ZipFile mZipFile;

    public ZipResourceFile (String zipFileName) throws IOException
    {
        mZipFile = new ZipFile (zipFileName);
    }

    public ZipEntryRO[] getAllEntries()
    {
        return Collections.list (mZipFile.entries()).stream().map (ZipEntryRO::new).toArray (ZipEntryRO[]::new);
    }

    public InputStream getInputStream (String assetPath) throws IOException
    {
        ZipEntry entry = mZipFile.getEntry (assetPath);
        return entry == null ? null : mZipFile.getInputStream (entry);
    }
}
