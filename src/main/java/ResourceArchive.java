public class ResourceArchive {

    public int count;
    public int hashes[];
    public int offsets[];
    public int sizes[];
    public int positions[];
    public byte data[];
    public boolean compressed;

    public ResourceArchive(byte data[]) {
        load(data);
    }

    /**
     * The header is a 3-byte unpacked size and a 3-byte stored size. When the two differ,
     * everything after these 6 bytes is unpacked at once.
     */
    public final void load(byte data[]) {
        DataReader reader = new DataReader(data);
        int headerUnpackedSize = reader.readTriByte();
        int headerSize = reader.readTriByte();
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
        int entryCount = reader.readUnsignedShort();
        count = entryCount;
        hashes = new int[entryCount];
        sizes = new int[entryCount];
        offsets = new int[entryCount];
        positions = new int[entryCount];
        // The entry table uses 10 bytes per entry: a 4-byte hash and two 3-byte sizes. Entry data
        // starts right after the table.
        int dataOffset = reader.position + count * 10;
        for (int index = 0; index < count; index++) {
            hashes[index] = reader.readInt();
            sizes[index] = reader.readTriByte();
            offsets[index] = reader.readTriByte();
            positions[index] = dataOffset;
            // Entries lie back to back, each taking the stored length read into offsets.
            dataOffset += offsets[index];
        }
        return;
    }

    public final byte[] readEntry(String name, byte reuseBuffer[]) {
        int hash = 0;
        // Names are matched without regard to case. The first entry with an equal hash wins. An
        // unknown name returns null.
        name = name.toUpperCase();
        for (int l = 0; l < name.length(); l++) {
            hash = (hash * 61 + name.charAt(l)) - 32;
        }
        for (int j = 0; j < count; j++) {
            if (hashes[j] == hash) {
                // A supplied buffer must hold at least sizes[j] bytes.
                byte out[] = reuseBuffer;
                if (out == null) {
                    out = new byte[sizes[j]];
                }
                if (!compressed) {
                    Unpacker.unpack(out, sizes[j], data, offsets[j], positions[j]);
                } else {
                    for (int l = 0; l < sizes[j]; l++) {
                        out[l] = data[positions[j] + l];
                    }
                }
                return out;
            }
        }
        return null;
    }
}
