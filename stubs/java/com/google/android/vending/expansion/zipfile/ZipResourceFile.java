/*
 * Stand-in for Google Play's APK expansion zip library: it is not served to this build. Reads the expansion
 * file with java.util.zip; sizes and CRCs are the zip's own.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A zip file's entries and their contents. */
public class ZipResourceFile {
    private final String mZipFileName;
    private final ZipEntryRO[] mEntries;

    /** Reads the zip's directory. */
    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFileName = zipFileName;
        List<ZipEntryRO> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFileName)) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                entries.add(new ZipEntryRO(zipFileName, all.nextElement()));
            }
        }
        mEntries = entries.toArray(new ZipEntryRO[0]);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    /** The uncompressed content of the entry named assetPath; closing the stream closes the file. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipFile zip = new ZipFile(mZipFileName);
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null) {
            zip.close();
            throw new FileNotFoundException(assetPath + " is not in " + mZipFileName);
        }
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    /** One entry of the zip's directory. */
    public static final class ZipEntryRO {
        private final String mZipFileName;
        public final String mFileName;
        /** The CRC-32 of the uncompressed content, -1 when the zip does not give it. */
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }
}
