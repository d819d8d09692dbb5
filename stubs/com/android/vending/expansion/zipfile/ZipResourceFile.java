// Stands in for the APK expansion zip library's ZipResourceFile
// (com.android.vending.expansion.zipfile), which no registry here serves: the entries of a zip
// file, read with java.util.zip, and file descriptors over the bytes of entries stored without compression, found from the zip's
// central directory and local headers.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;
    private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;
    private static final int CENTRAL_DIRECTORY_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;

    private static class Entry {
        final int method;
        final long dataOffset;
        final long compressedSize;

        Entry(int method, long dataOffset, long compressedSize) {
            this.method = method;
            this.dataOffset = dataOffset;
            this.compressedSize = compressedSize;
        }
    }

    private final Map<String, Entry> mEntries = new HashMap<>();
    private final File mFile;
    private final ZipFile mZipFile;

    /**
     * Package-private and given a File; the library's constructor is public, takes a path String,
     * and laying patch files over it through addPatchFile is absent here.
     */
    ZipResourceFile(File file) throws IOException {
        mFile = file;
        mZipFile = new ZipFile(file);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // The end of central directory record closes the file, followed only by a comment of
            // at most 0xFFFF bytes. ZipFile has already found it, so the search succeeds.
            long length = raf.length();
            int tailLength = (int) Math.min(length, END_OF_CENTRAL_DIRECTORY_SIZE + 0xFFFF);
            byte[] tail = new byte[tailLength];
            raf.seek(length - tailLength);
            raf.readFully(tail);
            ByteBuffer end = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            int endOffset = tailLength - END_OF_CENTRAL_DIRECTORY_SIZE;
            while (end.getInt(endOffset) != END_OF_CENTRAL_DIRECTORY_SIGNATURE) {
                endOffset--;
            }
            int entryCount = end.getShort(endOffset + 10) & 0xFFFF;
            long directorySize = end.getInt(endOffset + 12) & 0xFFFFFFFFL;
            long directoryOffset = end.getInt(endOffset + 16) & 0xFFFFFFFFL;

            byte[] directoryBytes = new byte[(int) directorySize];
            raf.seek(directoryOffset);
            raf.readFully(directoryBytes);
            ByteBuffer directory = ByteBuffer.wrap(directoryBytes).order(ByteOrder.LITTLE_ENDIAN);
            byte[] localHeaderBytes = new byte[LOCAL_HEADER_SIZE];
            ByteBuffer localHeader = ByteBuffer.wrap(localHeaderBytes).order(ByteOrder.LITTLE_ENDIAN);

            int position = 0;
            for (int i = 0; i < entryCount; i++) {
                int method = directory.getShort(position + 10) & 0xFFFF;
                long compressedSize = directory.getInt(position + 20) & 0xFFFFFFFFL;
                int nameLength = directory.getShort(position + 28) & 0xFFFF;
                int extraLength = directory.getShort(position + 30) & 0xFFFF;
                int commentLength = directory.getShort(position + 32) & 0xFFFF;
                long localHeaderOffset = directory.getInt(position + 42) & 0xFFFFFFFFL;
                String name = new String(directoryBytes, position + CENTRAL_DIRECTORY_HEADER_SIZE,
                        nameLength, StandardCharsets.UTF_8);

                // The entry's bytes follow its local header, whose name and extra field lengths
                // are its own.
                raf.seek(localHeaderOffset);
                raf.readFully(localHeaderBytes);
                long dataOffset = localHeaderOffset + LOCAL_HEADER_SIZE
                        + (localHeader.getShort(26) & 0xFFFF) + (localHeader.getShort(28) & 0xFFFF);

                mEntries.put(name, new Entry(method, dataOffset, compressedSize));
                position += CENTRAL_DIRECTORY_HEADER_SIZE + nameLength + extraLength + commentLength;
            }
        } finally {
            raf.close();
        }
    }

    /**
     * The entry's uncompressed content; null when there is no such entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        Entry entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        return mZipFile.getInputStream(mZipFile.getEntry(assetPath));
    }

    /**
     * A descriptor over the entry's bytes inside its zip file; null when there is no such entry or
     * it is compressed (its bytes are then not the content).
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.method != ZipEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(mFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, entry.dataOffset, entry.compressedSize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
