package com.lv2000.rep2excel.util.hfb;

/**
 * Keep the startAt (for the getString(startAt, length)) and length.
 */
public class StringInfo {
    
    /**
     * @param startAndLengthBindValue (as a bind value of startAt and length)
     * @return an int value
     */
    public static int getStartAt(long startAndLengthBindValue) {
        return (int)(startAndLengthBindValue<<32>>32);
    }

    /**
     * @param startAndLengthBindValue (as a bind value of startAt and length)
     * @return an int value
     */
    public static int getLength(long startAndLengthBindValue) {
        return (int)(startAndLengthBindValue>>32);
    }

    /**
     * Bind startAt and length together as a long value. Can use getStartAt,
     * getLength to fetch the values.
     */
    public static long bindStartAndLength(int startAt, int length) {
        long ret = startAt;
        ret += length * 65536L * 65536L;
        return ret;
    }
}
