/**
 * Indexes a packed archive so that named entries can be looked up. load reads two three-byte sizes
 * and, if they differ, unpacks the whole body with Unpacker. It then reads an entry count and one
 * 10-byte record per entry: a 4-byte name hash, then 3-byte unpacked and stored sizes. Entry bytes
 * follow the table, and their positions are worked out from the stored sizes. readEntry hashes the
 * upper-cased name, scans the records in order and returns the first match's bytes, or null.
 */
public class ResourceArchive {

    public int count;
    public int hashes[];
    public int storedSizes[];
    public int sizes[];
    public int positions[];
    public byte data[];
    public boolean compressed;

    public ResourceArchive(byte data[]) {
        load(data);
    }

    public final void load(byte data[]) {
        DataReader reader = new DataReader(data);
        int headerUnpackedSize = reader.readTriByte();
        int headerSize = reader.readTriByte();
        // A packed body is unpacked from offset 6 and the reader restarts at the start of the
        // unpacked bytes; an unpacked archive keeps reading right after the 6-byte header.
        if (headerSize != headerUnpackedSize) {
            byte unpackedData[] = new byte[headerUnpackedSize];
            Unpacker.unpack(unpackedData, headerUnpackedSize, data, headerSize, 6);
            this.data = unpackedData;
            data = unpackedData;
            reader = new DataReader(data);
            compressed = true;
        } else {
            this.data = data;
            compressed = false;
        }
        count = reader.readUnsignedShort();
        hashes = new int[count];
        sizes = new int[count];
        storedSizes = new int[count];
        positions = new int[count];
        // The first entry starts right after count records of 10 bytes each.
        int dataOffset = reader.position + count * 10;
        for (int index = 0; index < count; index++) {
            hashes[index] = reader.readInt();
            sizes[index] = reader.readTriByte();
            storedSizes[index] = reader.readTriByte();
            positions[index] = dataOffset;
            // Entries lie back to back, each taking its stored length.
            dataOffset += storedSizes[index];
        }
    }

    public final byte[] readEntry(String name, byte reuseBuffer[]) {
        int hash = 0;
        name = name.toUpperCase();
        for (int i = 0; i < name.length(); i++) {
            // Example: the name "A" hashes to 0 * 61 + 65 - 32 = 33; the int may wrap for long
            // names, and both sides of the match wrap alike.
            hash = (hash * 61 + name.charAt(i)) - 32;
        }
        for (int j = 0; j < count; j++) {
            if (hashes[j] == hash) {
                // A supplied buffer must hold at least sizes[j] bytes.
                byte out[] = reuseBuffer;
                if (out == null) {
                    out = new byte[sizes[j]];
                }
                if (!compressed) {
                    Unpacker.unpack(out, sizes[j], data, storedSizes[j], positions[j]);
                } else {
                    for (int i = 0; i < sizes[j]; i++) {
                        out[i] = data[positions[j] + i];
                    }
                }
                return out;
            }
        }
        // Reached when no hash matches the name.
        return null;
    }
}
