/**
 * Reads big-endian values from a byte array, moving position past each one. A read past the end,
 * or over a null array, throws.
 */
public class DataReader {

    public byte data[];
    public int position;

    public DataReader(byte data[]) {
        this.data = data;
        position = 0;
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final int readUnsignedShort() {
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public final int readShort() {
        return (short) readUnsignedShort();
    }

    public final int readTriByte() {
        return (readUnsignedShort() << 8) + readUnsignedByte();
    }

    public final int readInt() {
        return (readUnsignedShort() << 16) + readUnsignedShort();
    }

    /**
     * Reads bytes up to a newline. The newline is consumed but not returned.
     */
    public final String readString() {
        int start = position;
        while (data[position++] != 10) {
        }
        return new String(data, start, position - start - 1);
    }
}
