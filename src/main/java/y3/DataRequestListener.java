/*
 * Wraps either a JSON object or a fixed-size ByteBuffer for one request. For the byte form, every
 * get and put moves one shared position, so fields must be written and read in the same order,
 * with rewind between writing and reading. Strings occupy a fixed byte length, filled with the
 * padding byte when shorter and cut when longer.
 */
package y3;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data of one request: a JSON body for HTTP, or a fixed-length byte packet for sockets whose
 * strings are padded to their field length.
 */
public class DataRequestListener {
    private Object json;
    private ByteBuffer buffer;
    private byte padding = 0x20;

    public DataRequestListener(Object json) {
        this.json = json;
    }

    public DataRequestListener(int length) {
        // The buffer's size is fixed here, and writing past it throws BufferOverflowException.
        this.buffer = ByteBuffer.allocate(length);
    }

    /** The packet's bytes, the whole buffer. */
    public byte[] array() {
        // Returns the whole backing array whatever the position, including bytes not yet written.
        return buffer.array();
    }

    public int length() {
        return buffer.limit();
    }

    public void rewind() {
        buffer.rewind();
    }

    public int remainLength() {
        return buffer.remaining();
    }

    public void setPadding(byte padding) {
        this.padding = padding;
    }

    /**
     * Reading more bytes than remain throws BufferUnderflowException and leaves the position
     * unchanged.
     */
    public String getString(int length, String encoding) throws UnsupportedEncodingException {
        byte[] field = new byte[length];
        buffer.get(field);
        return new String(field, encoding);
    }

    public String getStringAfterAll(String encoding) throws UnsupportedEncodingException {
        return getString(buffer.remaining(), encoding);
    }

    public int getInt() {
        // ByteBuffer's default byte order is big-endian, so ints and shorts are exchanged most
        // significant byte first.
        return buffer.getInt();
    }

    public short getShort() {
        return buffer.getShort();
    }

    public byte getByte() {
        return buffer.get();
    }

    public void putString(String value, int length, String encoding) throws UnsupportedEncodingException {
        byte[] field = new byte[length];
        Arrays.fill(field, padding);
        byte[] bytes = value.getBytes(encoding);
        // Example: "AB" into five bytes with space padding gives "AB" followed by three spaces. A
        // longer value is cut at a byte count, which can split a multi-byte character.
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
        buffer.put(field);
    }

    public void putInt(int value) {
        buffer.putInt(value);
    }

    public void putShort(short value) {
        buffer.putShort(value);
    }

    public void putByte(byte value) {
        buffer.put(value);
    }

    @Override
    public String toString() {
        // A listener built with a length has no JSON, so it prints "null".
        return String.valueOf(json);
    }
}
