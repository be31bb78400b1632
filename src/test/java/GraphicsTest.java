/*
 * Checks the drawing layer on tiny buffers where every pixel can be predicted: Screen's clip,
 * fills, lines and alpha blends, then sprites and a bitmap font decoded from a hand-built archive.
 * The helper set writes one sprite set's index and pixel entries and packs them with
 * ArchiveTest.pack. twoFrames and the font test feed set their own frame headers. Each case calls
 * screen to attach a freshly filled buffer before drawing, so no pixels carry over, and then
 * compares whole buffers or single rows.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Screen's clipping and blending, and the sprites' and font's decoding and clipped drawing.
 */
class GraphicsTest {

    /** A set "s" in the shared index: full size 4 x 2, black and red, then the frames' headers. */
    static ResourceArchive set(int[][] headers, byte[] pixels) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        out.write(new byte[] { 0, 4, 0, 2, 3, 0, 0, 0, (byte) 0xFF, 0, 0 });
        // Each header is written as x and y offset bytes, width and height as shorts, and a layout
        // byte, taken from header[0] to header[4]; twoFrames uses layout 0 for row by row and 1
        // for column by column.
        for (int[] header : headers) {
            out.write(new byte[] { (byte) header[0], (byte) header[1] });
            out.writeShort(header[2]);
            out.writeShort(header[3]);
            out.write(header[4]);
        }
        // The pixel entry holds two leading zero bytes and then every frame's indices back to
        // back, so each frame starts where the one before it ended.
        byte[] data = new byte[pixels.length + 2];
        System.arraycopy(pixels, 0, data, 2, pixels.length);
        // The insertion order of the LinkedHashMap puts the pixel entry ahead of the index in the
        // packed archive.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("s1251", data);
        entries.put("1256", index.toByteArray());
        return new ResourceArchive(ArchiveTest.pack(false, entries));
    }

    /** Two 2 x 2 frames: frame 0 row by row at offset 1,0, frame 1 column by column at 0,0. */
    static ResourceArchive twoFrames() throws IOException {
        // Frame 0 takes pixel bytes 1,2,0,2 and frame 1 takes 1,2,2,0; read down columns, the
        // latter give rows 1,2 and 2,0.
        return set(new int[][] { { 1, 0, 2, 2, 0 }, { 0, 0, 2, 2, 1 } }, new byte[] { 1, 2, 0, 2, 1, 2, 2, 0 });
    }

    static int[] screen(int w, int h, int background) {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, background);
        // The circle check in the first test draws after a narrow clip was set on an earlier
        // buffer, so it relies on attaching a buffer also opening the clip to the new size.
        Screen.attachBuffer(pixels, w, h);
        return pixels;
    }

    @Test
    void screenClipsLinesAndRectsAndBlends() {
        int[] pixels = screen(4, 4, 0);
        Screen.setClip(1, 1, 3, 3);
        // With the clip at 1..2 on both axes, each later call overwrites its share of the 2 x 2
        // window: the fill sets cells 5, 6, 9 and 10 to 9, the row-1 line sets 5 and 6 to 7, and
        // the column-2 line sets 6 and 10 to 8.
        Screen.fillRect(0, 0, 4, 4, 9);
        Screen.hLine(0, 1, 4, 7);
        Screen.vLine(2, 0, 4, 8);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 7, 8, 0, 0, 9, 8, 0, 0, 0, 0, 0 }, pixels);
        // Clip bounds beyond the buffer are clamped to 0..4, and centerX then comes out as 2.
        Screen.setClip(-5, -5, 100, 100);
        assertEquals(Arrays.asList(0, 0, 4, 4, 2), Arrays.asList(Screen.clipLeft, Screen.clipTop, Screen.clipRight,
                Screen.clipBottom, Screen.centerX));
        pixels = screen(3, 1, 100 << 16 | 100);
        Screen.setClip(1, 0, 3, 1);
        // Only x 1 lies inside both the rect and the clip; alpha 128 mixes the colours evenly, so
        // red is (200 + 100) / 2 = 150 and blue is (0 + 100) / 2 = 50.
        Screen.blendRect(0, 0, 2, 1, 200 << 16, 128);
        assertArrayEquals(new int[] { 100 << 16 | 100, 150 << 16 | 50, 100 << 16 | 100 }, pixels);
        pixels = screen(20, 20, 0);
        // Alpha 256 writes the colour outright, so the check can expect exact white.
        Screen.blendCircle(10, 10, 5, 0xFFFFFF, 256);
        // Radius 5 at dy 3 spans 4 each side.
        assertEquals(0xFFFFFF, pixels[6 + 13 * 20]);
        assertEquals(0, pixels[5 + 13 * 20]);
    }

    @Test
    void spritesDecodeBothLayoutsAndStopPastTheSet() throws IOException {
        ResourceArchive archive = twoFrames();
        // Black becomes 1 in a Sprite, as 0 is transparent; a ScaledSprite keeps palette indices.
        assertArrayEquals(new int[] { 1, 0xFF0000, 0, 0xFF0000 }, new Sprite(archive, "s", 0).pixels);
        assertArrayEquals(new int[] { 1, 0xFF0000, 0xFF0000, 0 }, new Sprite(archive, "s", 1).pixels);
        ScaledSprite scaled = new ScaledSprite(archive, "s", 1);
        assertArrayEquals(new byte[] { 1, 2, 2, 0 }, scaled.pixelIndices);
        assertArrayEquals(new int[] { 0, 0, 0xFF0000 }, scaled.palette);
        // The set has headers only for frames 0 and 1, so asking for frame 2 fails.
        assertThrows(RuntimeException.class, () -> new Sprite(archive, "s", 2));
    }

    @Test
    void spritesDrawInsideTheClipAndSkipTransparentPixels() throws IOException {
        ResourceArchive archive = twoFrames();
        Sprite sprite = new Sprite(archive, "s", 0);
        int[] pixels = screen(4, 4, 5);
        // Frame 0's offset 1,0 puts its pixels at x 1..2 of rows 0 and 1, and its 0 pixel in row 1
        // leaves the 5 beneath it showing.
        sprite.drawTransparent(0, 0);
        Screen.setClip(0, 0, 2, 4);
        // The clip's right edge at 2 leaves only column 1 of rows 2 and 3, and drawOpaque writes
        // the 0 pixel there as well.
        sprite.drawOpaque(0, 2);
        assertArrayEquals(new int[] { 5, 1, 0xFF0000, 5, 5, 5, 0xFF0000, 5, 5, 1, 5, 5, 5, 0, 5, 5 }, pixels);
        // Scaled to 8 x 4 from the full 4 x 2: each pixel doubles, and index 0 stays see-through.
        ScaledSprite scaled = new ScaledSprite(archive, "s", 1);
        pixels = screen(8, 4, 5);
        Screen.setClip(0, 1, 8, 4);
        // Palette index 1 is black, so those pixels land as 0 yet still cover the background; only
        // index 0 at the bottom right lets the 5 through, and the clip's top at 1 keeps row 0
        // untouched.
        scaled.drawScaled(0, 0, 8, 4);
        int[] row = { 5, 5, 5, 5, 5, 5, 5, 5 };
        int[] top = { 0, 0, 0xFF0000, 0xFF0000, 5, 5, 5, 5 };
        int[] bottom = { 0xFF0000, 0xFF0000, 5, 5, 5, 5, 5, 5 };
        assertArrayEquals(new int[][] { row, top, bottom, bottom }, new int[][] { Arrays.copyOfRange(pixels, 0, 8),
                Arrays.copyOfRange(pixels, 8, 16), Arrays.copyOfRange(pixels, 16, 24), Arrays.copyOfRange(pixels, 24, 32) });
        // Clipped at top and left away from 0, the bottom and right edges still hold.
        pixels = screen(8, 4, 5);
        Screen.setClip(1, 1, 3, 3);
        scaled.drawScaled(0, 0, 8, 4);
        int[] inside = new int[32];
        Arrays.fill(inside, 5);
        inside[9] = 0;
        inside[10] = inside[17] = 0xFF0000;
        assertArrayEquals(inside, pixels);
    }

    @Test
    void fontNarrowsEmptyEdgesBorrowsTheSpaceAndClips() throws IOException {
        int[][] headers = new int[256][];
        for (int c = 0; c < 256; c++) {
            // Only 'A' (3 x 3) and 'I' (1 x 3) get pixels, and every other code has a 0 x 0 frame,
            // so the 12 pixel bytes go to those two glyphs in code order.
            headers[c] = new int[] { 0, 0, c == 'A' ? 3 : c == 'I' ? 1 : 0, c == 'A' || c == 'I' ? 3 : 0, 0 };
        }
        // 'A' has an empty left column, 'I' is one full column.
        ResourceArchive archive = set(headers, new byte[] { 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1 });
        BitmapFont font = new BitmapFont(archive, "s", true);
        // Trimmed to its 2 filled columns, 'A' advances 4, and 'I' with its single column advances
        // 3.
        assertEquals(4, font.advance['A']);
        assertEquals(0, font.leftBearing['A']);
        // With the flag true the space gets a width of 3; with false it keeps the 0 of its empty
        // frame.
        assertEquals(3, font.advance[' ']);
        assertEquals(0, new BitmapFont(archive, "s", false).advance[' ']);
        assertEquals(4 + 3 + 3 + 4, font.textWidth("A IA"));
        int[] pixels = screen(8, 4, 0);
        // At y 3 the glyphs' bottom row lands on pixel row 2: 'A' has its filled columns at x 1
        // and 2, and 'I' sits 4 further on at x 5.
        font.drawText("AI", 0, 3, 7);
        assertArrayEquals(new int[] { 0, 7, 7, 0, 0, 7, 0, 0 }, Arrays.copyOfRange(pixels, 16, 24));
        // A glyph that ends on the clip's bottom loses its last row.
        pixels = screen(8, 4, 0);
        Screen.setClip(0, 0, 8, 3);
        font.drawText("AI", 0, 3, 7);
        assertArrayEquals(new int[8], Arrays.copyOfRange(pixels, 16, 24));
        // Row 1 of 'A' is still drawn at x 1.
        assertEquals(7, pixels[9]);
    }
}
