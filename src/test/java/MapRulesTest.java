/*
 * Checks the map side of Main on small hand-built inputs: the block decoders that place cells into
 * arrays indexed by column and then row, the box shading into HSL, the fill patterns, drawing
 * shapes into a sprite, and locating the data folder and reading a file. map() runs before each
 * test and resets mapX, mapY, mapWidth and mapHeight, because they are static fields on Main. The
 * blocks helper builds the encoded input, and count tallies the non-zero cells. draw fills Main's
 * row arrays and calls drawMap with a sprite bound as the target.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map's decoding, shading and patterns, and where the archive is found and cached.
 */
class MapRulesTest {

    Main main;

    /** A 192 x 192 map from 0,0: only block 1,1 lies strictly inside. */
    @BeforeEach
    void map() {
        main = new Main();
        // These fields are static, so every test sets them again rather than inheriting what an
        // earlier test or the viewer left.
        Main.mapX = 0;
        Main.mapY = 0;
        Main.mapWidth = 192;
        Main.mapHeight = 192;
    }

    /**
     * Blocks 0,0 and 2,2 hold the outside cells, block 1,1 between them starts with the inside
     * cells given and is empty (one 0 byte a cell) after them.
     */
    static byte[] blocks(byte[] outside, byte[]... inside) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int block = 0; block < 3; block++) {
            // Each block opens with its x and y block numbers, equal here, so the three blocks lie
            // on the diagonal at 0,0, 1,1 and 2,2.
            out.write(block);
            out.write(block);
            // A block has 64 x 64 = 4096 cells, and each cell's bytes are whatever record the
            // decoder under test reads: 1, 2 or 4 bytes long.
            for (int cell = 0; cell < 4096; cell++) {
                out.writeBytes(block != 1 ? outside : cell < inside.length ? inside[cell] : new byte[1]);
            }
        }
        return out.toByteArray();
    }

    static long count(byte[][] cells) {
        long count = 0;
        for (byte[] row : cells) {
            for (byte value : row) {
                count += value != 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void decodersKeepOnlyBlocksInsideTheMapWithYFlipped() {
        byte[][] tiles = new byte[192][192];
        // Every outside cell holds 9, so a count of 1 shows that those blocks were dropped whole.
        main.decodeTiles(blocks(new byte[] { 9 }, new byte[] { 4 }), tiles);
        // The block's first cell is its first row's top: local row 192 - 64 - 1.
        assertEquals(4, tiles[64][127]);
        assertEquals(1, count(tiles));

        main.textureColors = new int[] { 0, 0x123456 };
        int[][] colours = new int[192][192];
        byte[][] styles = new byte[192][192];
        // A byte above 127 keeps the shaded colour but records its style.
        byte[] cells = blocks(new byte[] { 3, 7 }, new byte[] { 1, 5 }, new byte[] { (byte) 200, 6 });
        // The second inside cell lands one row up, at [64][126], because successive cells in a
        // block step the second index down by one.
        main.decodeIndexTiles(cells, colours, styles);
        assertEquals(0x123456, colours[64][127]);
        assertEquals(5, styles[64][127]);
        // The colours array starts at 0 and this cell's first byte is 200, so the colour stays 0
        // while style 6 is still recorded.
        assertEquals(0, colours[64][126]);
        assertEquals(6, styles[64][126]);
        assertEquals(2, count(styles));

        byte[][] shapes = new byte[192][192], overlays = new byte[192][192], markers = new byte[192][192];
        // Cell 3, 30, 165, 0 becomes shape 3, overlay 2 and marker 6, and the marker is also
        // listed at its row and column with id 5.
        main.decodeLayers(blocks(new byte[] { 1, 30, (byte) 170, 0 }, new byte[] { 3, 30, (byte) 165, 0 }), shapes,
                overlays, markers);
        assertEquals(Arrays.asList(3, 2, 6), Arrays.asList((int) shapes[64][127], (int) overlays[64][127],
                (int) markers[64][127]));
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(count(shapes), count(overlays), count(markers)));
        assertEquals(1, main.markerCount);
        assertEquals(Arrays.asList(64, 127, 5), Arrays.asList(main.markerRow[0], main.markerCol[0], main.markerId[0]));
    }

    @Test
    void shadingAveragesTenByTenCellsIntoHsl() {
        Main.mapWidth = 40;
        Main.mapHeight = 40;
        // Tile 1's weight packs three fields at shifts 20, 10 and 0, holding 10, 20 and 42; tile 0
        // weighs nothing.
        main.shadeWeights = new int[] { 0, 10 << 20 | 20 << 10 | 42 };
        byte[][] tiles = new byte[40][40];
        for (int x = 10; x < 30; x++) {
            Arrays.fill(tiles[x], 10, 30, (byte) 1);
        }
        int[][] colours = new int[40][40];
        main.computeShading(tiles, colours);
        // At 20,20 the whole 10 x 10 box lies on tile 1: 100 cells times 10, 20 and 42 give 1000,
        // 2000 and 4200, each divided by the same 8533.
        assertEquals(main.hslToRgb(1000 / 8533.0, 2000 / 8533.0, 4200 / 8533.0), colours[20][20]);
        // Half the box lies on empty cells at the edge of the filled square.
        assertEquals(main.hslToRgb(500 / 8533.0, 1000 / 8533.0, 2100 / 8533.0), colours[20][9]);
        // No filled cell falls in the box around 5,20, so the colour stays 0.
        assertEquals(0, colours[5][20]);
        // Zero saturation gives a grey at the lightness, so 0.5 maps to 0x80 on every channel; hue
        // 0 at full saturation and lightness 0.25 gives red at half strength.
        assertEquals(0x808080, main.hslToRgb(0.3, 0, 0.5));
        assertEquals(0x800000, main.hslToRgb(0, 1, 0.25));
    }

    int[] pattern(int p, int s) {
        int[] pixels = new int[16];
        Screen.attachBuffer(pixels, 4, 4);
        // The pattern is drawn into the 4 x 4 buffer with the values 1 and 2, so each pixel shows
        // which side of the split it fell on.
        main.fillPattern(pixels, 0, 1, 2, 4, 4, p, s);
        return pixels;
    }

    @Test
    void patternsSplitCellsByDirectionAndNineToElevenTurnOthers() {
        // Pattern 1 splits along the diagonal, with 1 above it and 2 on and below it; styles 1 and
        // 2 turn the same split, and pattern 6 at style 1 keeps 1 only in the bottom row.
        assertArrayEquals(new int[] { 2, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 1, 2, 2, 2, 2 }, pattern(1, 0));
        assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 1, 1, 2, 1, 1, 1 }, pattern(1, 1));
        assertArrayEquals(new int[] { 2, 2, 2, 2, 1, 2, 2, 2, 1, 1, 2, 2, 1, 1, 1, 2 }, pattern(1, 2));
        assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1 }, pattern(6, 1));
        // Patterns 9 to 11 reuse other patterns at other turns: 9 at style 0 is 1 at style 1, 10
        // at 0 is 1 at 3, and 11 at 3 is 8 at 2.
        assertArrayEquals(pattern(1, 1), pattern(9, 0));
        assertArrayEquals(pattern(1, 3), pattern(10, 0));
        assertArrayEquals(pattern(8, 2), pattern(11, 3));
    }

    /** Draws the whole of the given shapes, scale pixels a cell, into a sprite's pixels. */
    int[] draw(byte[][] shapes, int scale) {
        int w = shapes.length, h = shapes[0].length;
        main.shapeRows = shapes;
        // The other layers share zero-filled arrays, so only the shapes decide what appears.
        main.overlayRows = main.markerRows = main.styleRows = new byte[w][h];
        main.colorRows = main.indexRows = new int[w][h];
        Sprite sprite = new Sprite(w * scale, h * scale);
        // bind makes the sprite the drawing target, which is why drawMap's output can be read back
        // from sprite.pixels.
        sprite.bind();
        main.drawMap(0, 0, w, h, 0, 0, w * scale, h * scale);
        return sprite.pixels;
    }

    @Test
    void redDiagonalsDrawAlongThePlainDiagonals() {
        // Two cells side by side at 10 pixels a cell give a 20 x 10 sprite: shape 27 runs from the
        // bottom left to the top right of the first cell, and shape 28 from the top left to the
        // bottom right of the second.
        int[] pixels = draw(new byte[][] { { 27 }, { 28 } }, 10);
        for (int k = 0; k < 10; k++) {
            assertEquals(0xCC0000, pixels[(9 - k) * 20 + k]);
            assertEquals(0xCC0000, pixels[k * 20 + 10 + k]);
        }
    }

    @Test
    void gridFramesEach64UnitSquare() throws Exception {
        main.font = new BitmapFont(new ResourceArchive(Files.readAllBytes(ViewerTest.SHIPPED)), "1232", false);
        // showGrid is static, so the finally block turns it off again for the tests that follow.
        Main.showGrid = true;
        try {
            int[] pixels = draw(new byte[192][192], 1);
            // Each 64-unit square gets a line on both of its edges, so neighbouring squares give
            // the pairs 63,64 and 127,128, while a square's middle such as 32,32 stays 0.
            for (int line : new int[] { 0, 63, 64, 127, 128, 191 }) {
                for (int k = 0; k < 192; k++) {
                    assertEquals(0xFFFFFF, pixels[k * 192 + line]);
                    assertEquals(0xFFFFFF, pixels[line * 192 + k]);
                }
            }
            assertEquals(0, pixels[32 * 192 + 32]);
        } finally {
            Main.showGrid = false;
        }
    }

    @Test
    void archiveIsReadLocallyAndItsCacheFolderMade(@TempDir Path folder) throws Exception {
        // The returned path is the folder name followed directly by a suffix with no separator,
        // and the folder itself is created in the working directory.
        assertEquals("1499" + "864", main.findDataDirectory());
        assertTrue(new File("1499").isDirectory());
        Path file = folder.resolve("1291");
        Files.write(file, new byte[] { 1, 2, 3 });
        // One readFile call must raise readCount by exactly one.
        int reads = FileLoader.readCount;
        assertArrayEquals(new byte[] { 1, 2, 3 }, FileLoader.readFile(file.toString()));
        assertEquals(reads + 1, FileLoader.readCount);
    }
}
