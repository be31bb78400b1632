/*
 * Builds a small fixed map archive and writes it as the file 1291. The archive holds the map
 * bounds, named landmarks, a shading palette, three per-cell layers, two sprite sets, a glyph font
 * and the index those three share. paint fills byte grids indexed [x][row from the top], and main
 * cuts them into 64-cell blocks. spriteSet and font each append their header to one shared index
 * stream, so the index entry can only be stored after both have run. write packs every entry into
 * one body, compresses it with bzip2 and pads the file to SIZE bytes.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes the placeholder map archive 1291 into the working directory: plain shapes in distinct
 * colours, as Main, Sprite, ScaledSprite and BitmapFont read them. Entry names are the numbers of
 * the hidden strings that Main asks for. Run from map/ after mvn package:
 * java -cp ../target/mapviewer.jar MakeMap.java
 */
public class MakeMap {

    /**
     * Both origins are multiples of 64 (46 blocks each), so block edges line up with the map. SIZE
     * is the file length that write pads to.
     */
    static final int X0 = 2944, Y0 = 2944, W = 640, H = 512, SIZE = 342273;
    /**
     * Seeded, so every run gives the same file. The draws happen in a set order, so adding,
     * removing or reordering one changes everything drawn after it.
     */
    static Random random = new Random(7);
    /**
     * Each grid is [x][r], with r counted down from the top row. For every grid but kind, 0 means
     * nothing there.
     */
    static byte[][] kind = new byte[W][H], colour = new byte[W][H], style = new byte[W][H];
    static byte[][] shape = new byte[W][H], overlay = new byte[W][H], marker = new byte[W][H];

    public static void main(String[] args) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("1145", shorts(X0, Y0, W, H));
        paint();
        ByteArrayOutputStream landmarks = new ByteArrayOutputStream();
        // Each place is a name, x, a row from the top, and a size class from 0 to 2.
        Object[][] places = { { "Eastmoor", 360, 240, 2 }, { "Long Lake", 200, 330, 1 }, { "Grey Hills", 520, 390, 1 },
                { "North River", 300, 145, 1 }, { "Old Well", 250, 215, 0 }, { "Mill", 430, 300, 0 },
                { "Farm", 140, 110, 0 }, { "Ferry", 380, 165, 0 } };
        landmarks.write(shorts(places.length));
        for (Object[] place : places) {
            landmarks.write((place[0] + "\n").getBytes());
            // Rows count downward while world y counts upward, so Eastmoor at (360, 240) lands at
            // world (3304, 3216).
            landmarks.write(shorts(X0 + (Integer) place[1], Y0 + H - (Integer) place[2]));
            landmarks.write((Integer) place[3]);
        }
        entries.put("1154", landmarks.toByteArray());
        // hue, saturation, lightness (about 85 is 1.0) for shading, then the colour of a textured cell
        int[][] palette = { { 25, 40, 36, 0x4a7a30 }, { 49, 47, 34, 0x3050a0 }, { 10, 38, 53, 0xc8b070 },
                { 7, 8, 40, 0x707070 }, { 0, 0, 0, 0x8a5a3a }, { 0, 0, 0, 0x606878 }, { 0, 0, 0, 0xa03030 },
                { 0, 0, 0, 0xc8c040 } };
        ByteArrayOutputStream colours = new ByteArrayOutputStream();
        colours.write(shorts(palette.length));
        for (int[] p : palette) {
            // Hue, saturation and lightness take ten bits each: {25, 40, 36} packs to 25<<20 |
            // 40<<10 | 36 = 26255396, and the RGB int follows it.
            colours.write(ints(p[0] << 20 | p[1] << 10 | p[2], p[3]));
        }
        entries.put("1165", colours.toByteArray());
        ByteArrayOutputStream terrain = new ByteArrayOutputStream(), textures = new ByteArrayOutputStream(),
                layers = new ByteArrayOutputStream();
        // Blocks strictly inside the map; the one-block border stays empty.
        for (int bx = X0 / 64 + 1; bx < (X0 + W) / 64 - 1; bx++) {
            // With these bounds bx runs from 47 to 54 and by from 47 to 52, giving 48 blocks of 64
            // by 64 cells.
            for (int by = Y0 / 64 + 1; by < (Y0 + H) / 64 - 1; by++) {
                for (ByteArrayOutputStream out : Arrays.asList(terrain, textures, layers)) {
                    // Each block starts with its two block coordinates, one byte each; here they
                    // are at most 54.
                    out.write(bx);
                    out.write(by);
                }
                // bx 47 gives local columns 64 to 127, and by 47 gives r from 447 down to 384.
                for (int x = bx * 64 - X0; x < bx * 64 - X0 + 64; x++) {
                    // Cells of a row run from the block's top row down, as Main.decodeTiles reads them.
                    for (int r = H - (by * 64 - Y0) - 1; r >= H - (by * 64 - Y0) - 64; r--) {
                        terrain.write(kind[x][r]);
                        textures.write(colour[x][r]);
                        // A style byte follows only a non-zero colour, so a cell without texture
                        // takes one byte.
                        if (colour[x][r] != 0) {
                            textures.write(style[x][r]);
                        }
                        // Only non-zero layers are written, then a 0 ends the cell. The values
                        // keep apart: walls 1 to 26, overlays 29 to 36, markers 160 to 220, which
                        // are negative as bytes and written as their low byte.
                        for (byte value : new byte[] { shape[x][r], overlay[x][r], marker[x][r] }) {
                            if (value != 0) {
                                layers.write(value);
                            }
                        }
                        layers.write(0);
                    }
                }
            }
        }
        entries.put("1178", terrain.toByteArray());
        entries.put("1191", textures.toByteArray());
        entries.put("1203", layers.toByteArray());
        // Each sprite or font entry starts with the offset in this stream where its own header
        // begins.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int[] shapeColours = { 0x206020, 0x909090, 0xa0c8f0, 0x6a4020, 0xf0f0f0, 0xd02020, 0x2040d0, 0xe0d020,
                0x20c0c0, 0xc020c0, 0xf08020, 0x80f040, 0x000000 };
        // One set has 16-pixel frames cycling six colours; the other has 15-pixel frames cycling
        // twelve.
        entries.put("12111251", spriteSet(index, shapeColours, 16, 6));
        entries.put("12201251", spriteSet(index, shapeColours, 15, 12));
        entries.put("12321251", font(index));
        entries.put("1256", index.toByteArray());
        write(entries);
    }

    /** Terrain kinds, textured buildings and fields, walls, overlays and markers, in array cells. */
    static void paint() {
        for (int x = 0; x < W; x++) {
            for (int r = 0; r < H; r++) {
                // lake is below 1 inside the ellipse centred on (200, 330) with half-axes 90 and
                // 60.
                double lake = Math.pow((x - 200) / 90.0, 2) + Math.pow((r - 330) / 60.0, 2);
                boolean river = Math.abs(r - 150 - 30 * Math.sin(x / 40.0)) < 8;
                // Water (lake or river) is kind 2 and beats the other tests. The ring where lake
                // is below 1.4 is kind 3, the lower-right corner is kind 4, and the rest is kind
                // 1.
                kind[x][r] = (byte) (lake < 1 || river ? 2 : lake < 1.4 ? 3 : x > 440 && r > 320 ? 4 : 1);
                // The 1-in-150 draw is taken for every cell. A hit off the water gets 29 + kind -
                // 1, plus 4 half the time, so kind 3 gives 31 or 35.
                if (random.nextInt(150) == 0 && kind[x][r] != 2) {
                    overlay[x][r] = (byte) (29 + kind[x][r] - 1 + random.nextInt(2) * 4);
                }
            }
        }
        fill(100, 95, 60, 30, 8, 0);
        fill(100, 130, 40, 25, 8, 0);
        // 36 buildings sit on a 6 by 6 grid with a 12-cell pitch. Each is at most 8 cells wide
        // plus the marker cell before it, so none overlap.
        for (int b = 0; b < 36; b++) {
            int x = 300 + b % 6 * 12, r = 200 + b / 6 * 12, w = 4 + random.nextInt(5), h = 4 + random.nextInt(5);
            // Colour cycles through 5, 6 and 7. The style keeps b % 12 above two random low bits:
            // b = 14 with a draw of 3 gives 2 << 2 | 3 = 11.
            fill(x, r, w, h, 5 + b % 3, b % 12 << 2 | random.nextInt(4));
            int red = b % 3 == 0 ? 4 : 0;
            for (int i = 0; i < w; i++) {
                // Edges are top 2, bottom 4, left 1 and right 3. The corner codes 9 to 12 are
                // written after them and so overwrite the corner cells.
                shape[x + i][r] = (byte) (2 + red);
                shape[x + i][r + h - 1] = (byte) (4 + red);
            }
            for (int i = 0; i < h; i++) {
                shape[x][r + i] = (byte) (1 + red);
                shape[x + w - 1][r + i] = (byte) (3 + red);
            }
            shape[x][r] = (byte) (9 + red);
            shape[x + w - 1][r] = (byte) (10 + red);
            shape[x + w - 1][r + h - 1] = (byte) (11 + red);
            shape[x][r + h - 1] = (byte) (12 + red);
            // The cell diagonally above-left gets one of 17 to 20, or 21 to 24 for the red set.
            shape[x - 1][r - 1] = (byte) (17 + b % 4 + red);
        }
        for (int i = 0; i < 20; i++) {
            shape[280 + i][300 - i] = 25;
            shape[280 + i][310 + i] = 26;
        }
        // Each of the 61 marker codes 160 to 220 is placed twice at random, and a later placement
        // can overwrite an earlier one.
        for (int m = 0; m < 61 * 2; m++) {
            marker[110 + random.nextInt(420)][115 + random.nextInt(300)] = (byte) (160 + m % 61);
        }
    }

    /**
     * Callers keep the rectangle inside W by H; a cell outside it throws.
     */
    static void fill(int x, int r, int w, int h, int c, int s) {
        for (int i = x; i < x + w; i++) {
            for (int j = r; j < r + h; j++) {
                colour[i][j] = (byte) c;
                style[i][j] = (byte) s;
            }
        }
    }

    /** 100 frames of size x size: six shapes in colours 1..colourCount, outlined in the last colour. */
    static byte[] spriteSet(ByteArrayOutputStream index, int[] colours, int size, int colourCount) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The set's data begins with the offset of its header in index.
        data.write(shorts(index.size()));
        index.write(shorts(size, size));
        // The count is one more than the triples that follow; pixel value 0, used outside the
        // shape, has no entry of its own.
        index.write(colours.length + 1);
        for (int c : colours) {
            index.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
        }
        for (int frame = 0; frame < 100; frame++) {
            index.write(new byte[] { 0, 0, 0, (byte) size, 0, (byte) size, 0 });
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Form and colour advance at different rates. With colourCount 6, frame 13
                    // draws form 13 / 6 % 6 = 2 in colour 1 + 13 % 6 = 2.
                    int form = frame / colourCount % 6;
                    boolean inside = inShape(form, x, y, size);
                    // A cell is outline when any of its four neighbours is outside the shape.
                    // Neighbours off the frame fail the square test in inShape.
                    boolean edge = !inShape(form, x - 1, y, size) || !inShape(form, x + 1, y, size)
                            || !inShape(form, x, y - 1, size) || !inShape(form, x, y + 1, size);
                    // The outline uses index colours.length, the last colour written, which is
                    // black here.
                    data.write(!inside ? 0 : edge ? colours.length : 1 + frame % colourCount);
                }
            }
        }
        return data.toByteArray();
    }

    static boolean inShape(int form, int x, int y, int size) {
        // radius equals c, so the square test holds exactly for 0 to size-1; for size 16 both are
        // 7.5.
        double c = (size - 1) / 2.0, dx = Math.abs(x - c), dy = Math.abs(y - c), radius = size / 2.0 - 0.5;
        double d = Math.hypot(dx, dy);
        boolean square = dx <= radius && dy <= radius;
        // The forms are: 0 a disc, 1 a square at 80 percent, 2 a triangle widening downward, 3 a
        // diamond, 4 a cross of bars a third of the radius wide, 5 a ring from half the radius
        // outward.
        return square && (form == 0 ? d <= radius : form == 1 ? dx <= radius * 0.8 && dy <= radius * 0.8
                : form == 2 ? dx <= (y + 1) / 2.0 : form == 3 ? dx + dy <= radius
                : form == 4 ? dx <= radius / 3 || dy <= radius / 3 : d <= radius && d >= radius / 2);
    }

    /** 256 glyphs rendered from a system font, cropped to their ink columns, all one line high. */
    static byte[] font(ByteArrayOutputStream index) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(shorts(index.size()));
        index.write(shorts(0, 0));
        // A colour count of 2 with a single white entry, following the one-more count of
        // spriteSet.
        index.write(new byte[] { 2, (byte) 255, (byte) 255, (byte) 255 });
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        FontMetrics metrics = g.getFontMetrics();
        // Every glyph gets this one height, whatever ink it has.
        int h = metrics.getAscent() + metrics.getDescent();
        for (int c = 0; c < 256; c++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 32, 32);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 4, metrics.getAscent());
            int left = 32, right = -1;
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < h; y++) {
                    // The text is white on black, so a low byte above 127 marks ink. left ends at
                    // the first inked column and right at the last.
                    if ((image.getRGB(x, y) & 0xff) > 127) {
                        left = Math.min(left, x);
                        right = x;
                    }
                }
            }
            int w = right - left + 1;
            // A glyph without ink gets height 0, and the loop below writes no pixel rows for it.
            index.write(new byte[] { 0, 0, 0, (byte) w, 0, (byte) (w > 0 ? h : 0), 0 });
            for (int y = 0; y < h && w > 0; y++) {
                for (int x = left; x <= right; x++) {
                    data.write((image.getRGB(x, y) & 0xff) > 127 ? 1 : 0);
                }
            }
        }
        return data.toByteArray();
    }

    /** The whole body as one bzip2 stream without its "BZh9" header, padded to SIZE bytes. */
    static void write(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(shorts(entries.size()));
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            int hash = 0;
            // Entries are found by this hash rather than a stored name; upper-casing makes lookups
            // ignore case. "1145" gives ((17*61 + 17)*61 + 20)*61 + 21 = 3923175. Eight-character
            // names overflow int and wrap.
            for (char c : entry.getKey().toUpperCase().toCharArray()) {
                hash = hash * 61 + c - 32;
            }
            body.write(ints(hash));
            // Unpacked and stored lengths are equal here because entries are not packed one by
            // one; the body is packed whole below.
            body.write(triBytes(entry.getValue().length, entry.getValue().length));
        }
        // LinkedHashMap iterates in insertion order, so the data follows the order of the table
        // rows.
        for (byte[] value : entries.values()) {
            body.write(value);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(packed)) {
            out.write(body.toByteArray());
        }
        // Drops the compressor's 4-byte "BZh9" header, which Unpacker puts back.
        byte[] stream = Arrays.copyOfRange(packed.toByteArray(), 4, packed.size());
        byte[] file = new byte[SIZE];
        // A stream longer than SIZE - 6 makes arraycopy throw before the file is opened; the bytes
        // after the stream stay zero.
        System.arraycopy(triBytes(body.size(), stream.length), 0, file, 0, 6);
        System.arraycopy(stream, 0, file, 6, stream.length);
        try (FileOutputStream out = new FileOutputStream("1291")) {
            out.write(file);
        }
        System.out.println("1291: body " + body.size() + " bytes, stored " + (stream.length + 6) + " of " + SIZE);
    }

    static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Two 24-bit big-endian values; any higher bits are dropped.
     */
    static byte[] triBytes(int a, int b) {
        return new byte[] { (byte) (a >> 16), (byte) (a >> 8), (byte) a, (byte) (b >> 16), (byte) (b >> 8), (byte) b };
    }
}
