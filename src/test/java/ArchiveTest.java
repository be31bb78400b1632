/*
 * Checks that ResourceArchive reads the same entries from both archive layouts, that DataReader
 * decodes big-endian values and fails past its end, and that Unpacker restores headerless streams.
 * pack builds either layout from a name-to-bytes map using the same name hash and 24-bit lengths
 * as MakeMap. bzip supplies the headerless streams.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;

/**
 * The archive's two layouts, the reader and the unpacker that the loading rests on.
 */
class ArchiveTest {

    /** A bzip2 stream without its 4-byte header, as the archive stores it. */
    static byte[] bzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(out)) {
            bzip.write(data);
        }
        // Cuts the 4-byte "BZh9" header that Unpacker adds back.
        return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
    }

    /** An archive of the entries: the whole body packed at once, or each entry on its own. */
    static byte[] pack(boolean whole, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(body);
        table.writeShort(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // When whole is set, entries stay raw and the body is packed once; otherwise each
            // entry is packed alone and the body stays raw.
            byte[] stored = whole ? entry.getValue() : bzip(entry.getValue());
            int hash = 0;
            // The same upper-cased base-61 hash as MakeMap.write, so names match whatever their
            // case.
            for (char c : entry.getKey().toUpperCase().toCharArray()) {
                hash = hash * 61 + c - 32;
            }
            table.writeInt(hash);
            // The two lengths differ only in the per-entry layout.
            triByte(table, entry.getValue().length);
            triByte(table, stored.length);
            data.write(stored);
        }
        // The data follows the whole table, in the table's order.
        data.writeTo(body);
        byte[] stored = whole ? bzip(body.toByteArray()) : body.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Body length, then stored length. In the per-entry layout they are equal, and the test
        // expects compressed to be false then.
        triByte(new DataOutputStream(file), body.size());
        triByte(new DataOutputStream(file), stored.length);
        file.write(stored);
        return file.toByteArray();
    }

    static void triByte(DataOutputStream out, int value) throws IOException {
        // The top byte, then the low 16 bits; writeByte and writeShort drop anything higher.
        out.writeByte(value >> 16);
        out.writeShort(value);
    }

    @Test
    void bothLayoutsReadTheSameEntriesWhateverTheCaseOfTheName() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("Bounds", new byte[] { 1, 2, 3 });
        // The 9 in the last byte makes a short copy show up.
        entries.put("map", new byte[5000]);
        entries.get("map")[4999] = 9;
        for (boolean whole : new boolean[] { true, false }) {
            ResourceArchive archive = new ResourceArchive(pack(whole, entries));
            assertEquals(whole, archive.compressed);
            assertArrayEquals(entries.get("Bounds"), archive.readEntry("BOUNDS", null));
            byte[] buffer = new byte[5000];
            // A buffer passed in is filled and returned as the same object.
            assertSame(buffer, archive.readEntry("Map", buffer));
            assertArrayEquals(entries.get("map"), buffer);
            assertNull(archive.readEntry("other", null));
        }
    }

    @Test
    void theShippedArchiveReadsAlikeInTheOtherLayout() throws IOException {
        ResourceArchive whole = new ResourceArchive(Files.readAllBytes(ViewerTest.SHIPPED));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Every name that MakeMap writes, read from the shipped whole-body archive and repacked
        // one by one.
        for (String name : "1145 1154 1165 1178 1191 1203 12111251 12201251 12321251 1256".split(" ")) {
            entries.put(name, whole.readEntry(name, null));
        }
        ResourceArchive each = new ResourceArchive(pack(false, entries));
        assertTrue(whole.compressed && !each.compressed);
        for (ResourceArchive archive : new ResourceArchive[] { whole, each }) {
            assertArrayEquals(entries.get("1145"), archive.readEntry("1145", null));
            // The sizes match MakeMap.spriteSet: 15 for the set with twelve colours, 16 for the
            // one with six.
            assertEquals(15, new Sprite(archive, "1220", 99).width);
            assertEquals(16, new ScaledSprite(archive, "1211", 99).originalWidth);
            assertTrue(new BitmapFont(archive, "1232", false).textWidth("847") > 10);
        }
    }

    @Test
    void dataReaderReadsBigEndianValuesAndThrowsPastTheEnd() {
        // 0xFF reads as 255 unsigned and 0xFE as -2 signed. 0x80 0x01 is 32769 unsigned and -32767
        // as a short, and FF FF FF FE wraps to -2.
        DataReader reader = new DataReader(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0x80, 1, (byte) 0x80, 1, 1,
                2, 3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 'a', 'b', '\n', 'c' });
        assertEquals(255, reader.readUnsignedByte());
        assertEquals(-2, reader.readByte());
        assertEquals(0x8001, reader.readUnsignedShort());
        assertEquals(-0x7FFF, reader.readShort());
        assertEquals(0x010203, reader.readTriByte());
        assertEquals(-2, reader.readInt());
        assertEquals("ab", reader.readString());
        // 1 + 1 + 2 + 2 + 3 + 4 bytes, plus 3 for "ab" and its newline, make 16.
        assertEquals(16, reader.position);
        assertEquals('c', reader.readByte());
        // Reading past the end throws an index error, and a null array throws on its first read.
        assertThrows(RuntimeException.class, reader::readByte);
        assertThrows(RuntimeException.class, () -> new DataReader(null).readTriByte());
    }

    @Test
    void unpackerRestoresAHeaderlessStreamAndThrowsOnABrokenOrShortOne() throws IOException {
        byte[] text = "a map archive entry, a map archive entry".getBytes();
        byte[] packed = bzip(text);
        // The three leading bytes check that srcOffset is honoured.
        byte[] source = new byte[packed.length + 3];
        System.arraycopy(packed, 0, source, 3, packed.length);
        byte[] out = new byte[text.length];
        Unpacker.unpack(out, text.length, source, packed.length, 3);
        assertArrayEquals(text, out);
        // Asking for one byte more than the stream holds counts as a short stream.
        assertThrows(RuntimeException.class,
                () -> Unpacker.unpack(new byte[text.length + 1], text.length + 1, source, packed.length, 3));
        // One byte flipped mid-stream makes unpacking throw instead of returning altered data.
        source[packed.length / 2 + 3] ^= 0x55;
        assertThrows(RuntimeException.class, () -> Unpacker.unpack(out, text.length, source, packed.length, 3));
    }
}
