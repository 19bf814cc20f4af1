/*
 * Growable byte buffer: appends copy into a backing array that is replaced by a larger one when
 * full, and getArray returns a trimmed copy of the bytes written so far.
 */
package com.zalvovo.app.utils;

public class ExtendableByteArray
{
    private byte[] array;
    /**
     * Count of valid bytes and the next write position; the backing array may be longer. An array
     * passed to the constructor starts at index 0, so appends overwrite its contents and getArray
     * omits them.
     */
    private int index = 0;


    public ExtendableByteArray()
    {
        array = null;
    }

    public ExtendableByteArray(byte[] byteArray)
    {
        array = byteArray;
    }

    public byte[] getArray()
    {
        byte[] array = new byte[index];
        // Before the first append of the no-argument constructor there is no array to copy from.
        if (this.array != null)
            System.arraycopy(this.array, 0, array, 0, index);
        return array;
    }


    public void append(byte[] bytes)
    {
        append(bytes, 0, bytes.length);
    }


    public void append(byte[] bytes, int offset, int length)
    {
        if (array != null && (index + length) <= array.length)
            System.arraycopy(bytes, offset, array, index, length);
        else
        {
            byte[] oldArray = array != null ? array : new byte[0];
            // The new capacity is the old capacity plus the incoming array's length. For example,
            // a full 4-byte array receiving 3 bytes grows to 7.
            array = new byte[oldArray.length + bytes.length];
            if (array != null)
                System.arraycopy(oldArray, 0, array, 0, index);
            System.arraycopy(bytes, offset, array, index, length);
        }
        index = index + length;
    }


    public void append(byte b)
    {
        append(new byte[]{b}, 0, 1);
    }

}
