/*
 * Implements the shared byte access, decoding and searching of Hfb on top of the single abstract
 * getBlock call, so subclasses supply only whole blocks and the file length. Each position splits
 * into a block index and an offset inside that block. When charsetString is set, it both encodes
 * search strings and decodes extracted bytes; when it is null, the platform default charset does
 * both. Searches compare raw encoded bytes, so they are case-sensitive, while the
 * strEqualsIgnoreCase methods decode first and ignore case.
 */
package com.lv2000.rep2excel.util.hfb;

/**
 * What the memory and disk buffers do alike, built on the blocks of
 * LENGTH_OF_BYTE_BUFFER bytes that each of them holds.
 */
public abstract class HtmlFileBufferBase implements Hfb {

    private String charsetString = null;

    /**
     * @param blockIndex
     *            the index of a block of LENGTH_OF_BYTE_BUFFER bytes
     * @return the block's bytes
     */
    protected abstract byte[] getBlock(int blockIndex) throws Exception;

    @Override
    public byte byteAt(int startAt) throws Exception {
        // The check has to come before getBlock, because the last block is only partly filled;
        // past the file length its tail would hand back leftover bytes instead of failing.
        if (startAt < 0 || startAt >= getFileLength()) {
            throw new IndexOutOfBoundsException("Index: " + startAt
                    + ", Length: " + getFileLength());
        }
        // Position LENGTH_OF_BYTE_BUFFER + 3, for example, reads offset 3 of block 1.
        return getBlock(startAt / LENGTH_OF_BYTE_BUFFER)[startAt % LENGTH_OF_BYTE_BUFFER];
    }

    @Override
    public void setCharsetString(String charsetString) {
        this.charsetString = charsetString;
    }

    @Override
    public String getCharsetString() {
        return charsetString;
    }

    private byte[] getBytes(String str) throws Exception {
        return charsetString == null ? str.getBytes() : str.getBytes(charsetString);
    }

    @Override
    public String getString(int startAt, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Going through byteAt checks each byte, so a range that runs past the end throws
        // IndexOutOfBoundsException, and a negative length already fails when the array is
        // created.
        for (int i = 0; i < length; i++) {
            bytes[i] = byteAt(startAt + i);
        }
        return charsetString == null ? new String(bytes) : new String(bytes, charsetString);
    }

    @Override
    public boolean strEqualsIgnoreCase(int startAt, int startAt2,
            String compareStr) throws Exception {
        // startAt2 is exclusive, so the compared text is the startAt2 - startAt bytes decoded with
        // the current charset.
        return getString(startAt, startAt2 - startAt).equalsIgnoreCase(compareStr);
    }

    @Override
    public boolean strEqualsIgnoreCase(long startAndLengthBindValue,
            String compareStr) throws Exception {
        int startAt = StringInfo.getStartAt(startAndLengthBindValue);
        return strEqualsIgnoreCase(startAt,
                startAt + StringInfo.getLength(startAndLengthBindValue), compareStr);
    }

    @Override
    public boolean strEqualsIgnoreCase(int startAt, String compareStr) throws Exception {
        // The length is the encoded byte count of compareStr, not its char count; a range that
        // would pass the end gives false instead of an exception.
        int startAt2 = startAt + getBytes(compareStr).length;
        return startAt2 <= getFileLength()
                && strEqualsIgnoreCase(startAt, startAt2, compareStr);
    }

    @Override
    public int indexOf(String str, int fromIndex) throws Exception {
        byte[] bytes = getBytes(str);
        // last is the final start at which str still fits; if str is longer than the file, last is
        // negative and the loop gives -1 at once, and an empty str matches at max(fromIndex, 0)
        // while that is within the file length.
        int last = getFileLength() - bytes.length;
        for (int i = Math.max(fromIndex, 0); i <= last; i++) {
            int j = 0;
            while (j < bytes.length && byteAt(i + j) == bytes[j]) {
                j++;
            }
            if (j == bytes.length) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int indexOf_return_at_tag_end(String str, int fromIndex) throws Exception {
        int idx = indexOf(str, fromIndex);
        // The result is the first '>' at or after the match, not the end of the matched text, and
        // it is -1 when either search fails.
        return idx < 0 ? -1 : indexOf(">", idx);
    }
}
