package com.lv2000.rep2excel.util.hfb;

import java.util.ArrayList;

/**
 * HTML file buffer that holds the data in memory.
 */
public class HtmlFileBufferMem extends HtmlFileBufferBase {

    private ArrayList<byte[]> dataList;
    private final int totalSize;

    /**
     * @param dataList
     *            blocks of LENGTH_OF_BYTE_BUFFER bytes, the last one partly filled
     * @param totalSize
     *            the number of bytes in all
     */
    public HtmlFileBufferMem(ArrayList<byte[]> dataList, int totalSize) {
        this.dataList = dataList;
        this.totalSize = totalSize;
    }

    @Override
    protected byte[] getBlock(int blockIndex) {
        return dataList.get(blockIndex);
    }

    @Override
    public int getFileLength() {
        return totalSize;
    }

    @Override
    public String getLocalFilePath() {
        return null;
    }

    @Override
    public void clearDataBeforeRemoved() {
        dataList = null;
    }
}
