/*
 * Declares read access to a downloaded HTML document that is held in memory or in a disk file.
 * Callers can read bytes and strings by offset, compare text without regard to case, search, and
 * carry a charset. HfbHelper builds implementations by reflection.
 */
package com.lv2000.rep2excel.util.hfb;

/**
 * HTML file buffer by memory or disk.
 */
public interface Hfb {

    // size of each byte block used to hold the buffered data
    public final static int LENGTH_OF_BYTE_BUFFER = 65536;
    
    public int getFileLength();

    public String getLocalFilePath();

    public byte byteAt(int startAt) throws Exception;

    public void clearDataBeforeRemoved();

    public boolean strEqualsIgnoreCase(int startAt, int startAt2,
            String compareStr) throws Exception;

    /**
     * The long argument packs start and length the way StringInfo.bindStartAndLength does: start
     * in the low 32 bits, length in the high 32.
     */
    public boolean strEqualsIgnoreCase(long startAndLengthBindValue,
            String compareStr) throws Exception;

    public boolean strEqualsIgnoreCase(int startAt, String compareStr) throws Exception;

    public String getString(int startAt, int length) throws Exception;

    public void setCharsetString(String charsetString);
    public String getCharsetString();

    public int indexOf(String str, int fromIndex) throws Exception;
    public int indexOf_return_at_tag_end(String str, int fromIndex) throws Exception;

}
