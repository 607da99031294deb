/*
 * Serves Hfb reads from a file opened read-only at construction, whose length is taken then and
 * fixed. getBlock reads into a single reused array and skips the read when the same block is asked
 * for again, so scans that stay inside one block touch the disk once. The file stays open until
 * clearDataBeforeRemoved closes it.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.logging.LogFactory;

/**
 * HTML file buffer that leaves the data in a disk file and keeps only the
 * block it read last.
 */
public class HtmlFileBufferDisk extends HtmlFileBufferBase {

    private final String filePath;
    private final RandomAccessFile file;
    private final int fileLength;
    private final byte[] block = new byte[LENGTH_OF_BYTE_BUFFER];
    /**
     * -1 means that no block has been read yet, so the first getBlock call always reads.
     */
    private int blockIndexRead = -1;

    public HtmlFileBufferDisk(String filePath) throws IOException {
        this.filePath = filePath;
        this.file = new RandomAccessFile(filePath, "r");
        this.fileLength = (int) file.length();
    }

    @Override
    protected byte[] getBlock(int blockIndex) throws IOException {
        if (blockIndex != blockIndexRead) {
            long startAt = (long) blockIndex * LENGTH_OF_BYTE_BUFFER;
            file.seek(startAt);
            // The last block is shorter, so only the bytes left are read to keep readFully from
            // hitting the end of the file; the rest of the array keeps the previous block's bytes,
            // which the bound check in byteAt never exposes.
            file.readFully(block, 0, (int) Math.min(LENGTH_OF_BYTE_BUFFER, fileLength - startAt));
            blockIndexRead = blockIndex;
        }
        return block;
    }

    @Override
    public int getFileLength() {
        return fileLength;
    }

    @Override
    public String getLocalFilePath() {
        return filePath;
    }

    @Override
    public void clearDataBeforeRemoved() {
        try {
            // A failure to close is logged, not thrown, so the caller's cleanup goes on.
            file.close();
        } catch (IOException e) {
            LogFactory.getLog(HtmlFileBufferDisk.class).error("ERR: Failed to close " + filePath, e);
        }
    }
}
