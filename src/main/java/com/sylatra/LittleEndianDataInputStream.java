/*
 * Reads binary data with multi-byte numbers in little-endian order, through a DataInputStream
 * wrapped around the same stream. readInt, readLong, readShort and readUnsignedShort put bytes
 * together least significant first. readFloat and readDouble reinterpret those results as bit
 * patterns. Every other method delegates unchanged, so readChar and readUTF keep DataInputStream's
 * big-endian rules.
 */
package com.sylatra;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends FilterInputStream implements DataInput {
    private final DataInputStream dataInput;

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
        // This filter and dataInput read the same underlying stream, so mixing read() with the
        // typed methods shares one position.
        dataInput = new DataInputStream(in);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return dataInput.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dataInput.readByte();
    }

    @Override
    public char readChar() throws IOException {
        return dataInput.readChar();
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        dataInput.readFully(buffer);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int count) throws IOException {
        dataInput.readFully(buffer, offset, count);
    }

    @Override
    public int readInt() throws IOException {
        // Bytes are stored backwards so that buffer[0] holds the last, most significant byte:
        // input 01 02 03 04 gives 0x04030201. A stream ending early throws EOFException from
        // readUnsignedByte.
        int[] buffer = new int[4];
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = dataInput.readUnsignedByte();
        }
        return ((buffer[0] << 24) & 0xFF000000)
                | ((buffer[1] << 16) & 0x00FF0000)
                | ((buffer[2] << 8) & 0x0000FF00)
                | ((buffer[3]) & 0x000000FF);
    }

    @Override
    public final String readLine() throws IOException {
        return dataInput.readLine();
    }

    @Override
    public long readLong() throws IOException {
        // Same reversal over eight bytes; the casts to long keep shifts of 32 and more from
        // wrapping as int shifts would.
        int[] buffer = new int[8];
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = dataInput.readUnsignedByte();
        }
        return ((long) (buffer[0] & 0xff) << 56)
                | ((long) (buffer[1] & 0xff) << 48)
                | ((long) (buffer[2] & 0xff) << 40)
                | ((long) (buffer[3] & 0xff) << 32)
                | ((long) (buffer[4] & 0xff) << 24)
                | ((long) (buffer[5] & 0xff) << 16)
                | ((long) (buffer[6] & 0xff) << 8)
                | (buffer[7] & 0xff);
    }

    @Override
    public short readShort() throws IOException {
        // The first byte is low and the second high, and the cast restores the sign: 00 80 gives
        // -32768, and FF 7F gives 32767.
        return (short) (dataInput.readUnsignedByte() | dataInput.readUnsignedByte() << 8);
    }

    @Override
    public String readUTF() throws IOException {
        return dataInput.readUTF();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dataInput.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Same byte order without the cast, so the result stays in 0..65535.
        return dataInput.readUnsignedByte() | (dataInput.readUnsignedByte() << 8);
    }

    @Override
    public int skipBytes(int count) throws IOException {
        return dataInput.skipBytes(count);
    }
}
