/*
 * Gives AbstractFastVector a byte-array backing: a table of big-endian 32-bit offsets, starting at
 * the fourth word after offset, marks where each record starts. Records can be read as strings, as
 * copied byte arrays, or into a reused preload buffer.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

public class FastVector extends AbstractFastVector<byte[]> {
  public FastVector(CacheResponse response, int offset) {
    super(response.getData(), offset);
  }

  public FastVector(byte[] data, int offset) {
    super(data, offset);
  }

  @Override
  public String getString(int index) {
    Range range = ranges[index];
    // Decodes the bytes using the platform's default charset.
    return new String(data, range.offset, range.length);
  }

  @Override
  public byte[] getEntry(int index) {
    Range range = ranges[index];
    // Returns a fresh copy, so a caller changing it does not change data.
    byte[] b = new byte[range.length];
    System.arraycopy(data, range.offset, b, 0, range.length);
    return b;
  }

  @Override
  protected int readInt(int wordOffset) {
    // wordOffset counts 4-byte words from offset. For example, word 3 is read big-endian from
    // bytes offset+12 to offset+15.
    int byteOffset = wordOffset << 2;
    int value = 0;
    for (int i = offset + byteOffset, end = i + 4; i < end; i++) {
      // Masking with 0xFF stops sign extension; without it, the byte 0x80 would become -128 and
      // set every upper bit of value.
      value = (value << 8) | (data[i] & 0xFF);
    }
    return value;
  }

  @Override
  protected byte getByte(int index) {
    return data[index];
  }

  @Override
  protected void preloadRecord(int index) {
    Range range = ranges[index];

    // The buffer only grows and is reused, so it may be longer than the current record, and
    // readers must go by range.length.
    if (preloaded == null || preloaded.length < range.length) {
      preloaded = new byte[range.length];
    }
    System.arraycopy(data, range.offset, preloaded, 0, range.length);

  }

  @Override
  protected void readRanges() {
    // count+1 offsets are read because each record's length is the difference between its offset
    // and the next one.
    int[] rangeOffsets = new int[count + 1];
    ranges = new Range[count];

    //read offsets
    for (int i = 0, o = 3; i < rangeOffsets.length; i++, o++) {
      rangeOffsets[i] = readInt(o) + offset;
    }

    //assemble ranges
    for (int i = 0; i < ranges.length; i++) {
      int rangeOffset = rangeOffsets[i];
      // For example, with offset 100 and stored offsets 20 and 25, record 0 is Range(120, 5).
      int rangeLength = rangeOffsets[i + 1] - rangeOffset;
      ranges[i] = new Range(rangeOffset, rangeLength);
    }

  }
}
