/*
 * Reads little-endian values from one record's bytes and advances a single position. Every read
 * checks its bounds through require before it touches the position, so a failed read throws and
 * leaves the position unchanged. readShort, readInt and readUInt are built on readUShort.
 */
package com.quaviza.office.io;

/**
 * Little-endian reader over the bytes of one record. Reads past the end throw
 * IndexOutOfBoundsException and leave the position unchanged.
 */
public class RecordReader {
    private final byte[] data;
    private int position;

    public RecordReader(byte[] data) {
        this.data = data;
    }

    public int getPosition() {
        return this.position;
    }

    public int getDataSize() {
        return this.data.length;
    }

    public int readUByte() {
        require(1);
        return this.data[this.position++] & 0xFF;
    }

    public int readUShort() {
        require(2);
        // Low byte first: the bytes 0x34 then 0x12 give 0x1234.
        int value = (this.data[this.position] & 0xFF) | (this.data[this.position + 1] & 0xFF) << 8;
        this.position += 2;
        return value;
    }

    public short readShort() {
        return (short) readUShort();
    }

    public int readInt() {
        // Checking all 4 bytes up front stops a short read from consuming the low half before the
        // high half fails.
        require(4);
        int value = readUShort();
        return value | readUShort() << 16;
    }

    public long readUInt() {
        // The mask keeps 0xFFFFFFFF as 4294967295 instead of -1.
        return readInt() & 0xFFFFFFFFL;
    }

    public void skip(int count) {
        require(count);
        this.position += count;
    }

    /**
     * Moves back over count bytes already read.
     */
    public void rewind(int count) {
        if (count < 0 || count > this.position) {
            throw new IndexOutOfBoundsException("cannot rewind " + count + " bytes from position " + this.position);
        }
        this.position -= count;
    }

    private void require(int count) {
        if (count < 0 || this.position + count > this.data.length) {
            throw new IndexOutOfBoundsException("cannot read " + count + " bytes at position " + this.position
                    + " of " + this.data.length);
        }
    }
}
