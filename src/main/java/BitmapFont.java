/*
 * Loads a 256-glyph bitmap font from two archive entries and draws strings into the shared Screen
 * raster. The constructor reads each glyph's size and layout from an index entry and its bytes
 * from a data entry, then works out per-character advances. textWidth sums those advances, and
 * drawText moves the pen by the same advances while painting each non-space glyph. The
 * right-aligned and centred variants shift the start by the measured width. drawGlyph clips one
 * glyph to the Screen clip rectangle, and drawGlyphRows then paints its nonzero bytes.
 */
import java.util.Random;

public class BitmapFont extends Screen {

    public byte glyphs[][] = new byte[256][];
    public int glyphWidth[] = new int[256];
    public int glyphHeight[] = new int[256];
    public int leftBearing[] = new int[256];
    public int topBearing[] = new int[256];
    public int advance[] = new int[256];

    /**
     * Tallest glyph among codes 0 to 127; drawText subtracts it from the baseline to find the top
     * of the text line.
     */
    public int maxHeight = 0;
    public Random random = new Random();

    public BitmapFont(ResourceArchive archive, String name, boolean wideSpace) {
        DataReader data = new DataReader(archive.readEntry(name + Strings.table.get(1251), null));
        DataReader index = new DataReader(archive.readEntry(Strings.table.get(1256), null));
        // The data entry starts with a two-byte offset into the index entry; the extra 4 skips the
        // two shorts that Sprite and ScaledSprite read there as full width and height, landing on
        // the palette size byte.
        index.position = data.readUnsignedShort() + 4;
        int paletteSize = index.readUnsignedByte();
        // Palette entries take three bytes and entry 0 is not stored, so paletteSize - 1 entries
        // are skipped; the font keeps raw glyph bytes rather than colours.
        if (paletteSize > 0) {
            index.position += 3 * (paletteSize - 1);
        }
        for (int i = 0; i < 256; i++) {
            leftBearing[i] = index.readUnsignedByte();
            topBearing[i] = index.readUnsignedByte();
            int w = glyphWidth[i] = index.readUnsignedShort();
            int h = glyphHeight[i] = index.readUnsignedShort();
            int layout = index.readUnsignedByte();
            int size = w * h;
            glyphs[i] = new byte[size];
            // Layout 0 is stored row by row, layout 1 column by column and is transposed into row
            // order here; any other value leaves the glyph all zero.
            if (layout == 0) {
                for (int p = 0; p < size; p++) {
                    glyphs[i][p] = data.readByte();
                }
            } else if (layout == 1) {
                for (int col = 0; col < w; col++) {
                    for (int row = 0; row < h; row++) {
                        glyphs[i][col + row * w] = data.readByte();
                    }
                }
            }
            if (h > maxHeight && i < 128) {
                maxHeight = h;
            }
            leftBearing[i] = 1;
            // Starting advance is the glyph width plus 2. Example: a 6-wide glyph with a blank
            // left column ends with advance 7 and left bearing 0.
            advance[i] = w + 2;
            // an empty left or right column narrows the glyph by one pixel
            int columnSum = 0;
            // Sums the leftmost column below the top seventh of the rows and counts it as empty
            // when the sum is at most h / 7. Example: h = 14 sums rows 2 to 13 and treats a sum of
            // 2 or less as empty.
            for (int row = h / 7; row < h; row++) {
                columnSum += glyphs[i][row * w];
            }
            if (columnSum <= h / 7) {
                advance[i]--;
                leftBearing[i] = 0;
            }
            columnSum = 0;
            for (int row = h / 7; row < h; row++) {
                columnSum += glyphs[i][(w - 1) + row * w];
            }
            if (columnSum <= h / 7) {
                advance[i]--;
            }
        }
        // drawText never draws a space, so only its advance matters: it copies the advance of 'I'
        // (code 73) or of 'i' (code 105).
        if (wideSpace) {
            advance[32] = advance[73];
        } else {
            advance[32] = advance[105];
        }
    }

    public final int textWidth(String str) {
        if (str == null) {
            return 0;
        }
        int result = 0;
        for (int index = 0; index < str.length(); index++) {
            // Each char indexes the 256-entry tables, so only characters below 256 can be measured
            // or drawn.
            result += advance[str.charAt(index)];
        }
        return result;
    }

    public final void drawText(String str, int startX, int baseLine, int color) {
        if (str == null) {
            return;
        }
        // Each glyph's top row lands at baseLine - maxHeight + its top bearing.
        int baseLineAdj = baseLine - maxHeight;

        for (int index = 0; index < str.length(); index++) {
            char character = str.charAt(index);
            if (character != ' ') {
                drawGlyph(glyphs[character],
                        startX + leftBearing[character],
                        baseLineAdj + topBearing[character],
                        glyphWidth[character], glyphHeight[character],
                        color);
            }
            startX += advance[character];
        }

    }

    public final void drawTextRight(String text, int x, int y, int color) {
        drawText(text, x - textWidth(text), y, color);
    }

    public final void drawTextCentered(String text, int x, int y, int color) {
        // Example: a 30-pixel-wide string centred at x = 100 starts at 85.
        drawText(text, x - textWidth(text) / 2, y, color);
    }

    public final void drawGlyph(byte glyph[], int x, int y, int w, int h, int color) {
        // Strides are the skips after each row: the rest of the screen row after w pixels, and
        // nothing in the source because glyph rows are packed.
        int destIdx = x + y * width;
        int destStride = width - w;
        int srcStride = 0;
        int srcIdx = 0;

        // Cutting rows off the top moves both start indices down by that many full rows.
        if (y < clipTop) {
            int clip = clipTop - y;
            h -= clip;
            y = clipTop;
            srcIdx += clip * w;
            destIdx += clip * width;
        }

        if (y + h >= clipBottom) {
            int clip = (y + h) - clipBottom + 1;
            h -= clip;
        }

        // Example: a 10-wide glyph starting 3 pixels left of clipLeft draws 7 columns from source
        // column 3, and each row then skips 3 extra pixels in both source and destination.
        if (x < clipLeft) {
            int clip = clipLeft - x;
            w -= clip;
            x = clipLeft;
            srcIdx += clip;
            destIdx += clip;
            srcStride += clip;
            destStride += clip;
        }

        if (x + w >= clipRight) {
            int clip = (x + w) - clipRight + 1;
            w -= clip;
            srcStride += clip;
            destStride += clip;
        }

        // A glyph clipped away entirely ends with a zero or negative size and draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        } else {
            drawGlyphRows(Screen.pixels, glyph, color, srcIdx, destIdx, w, h, destStride, srcStride);
            return;
        }
    }

    /**
     * destStride and srcStride are the destination and source skips after each row. Every nonzero
     * glyph byte is painted in the single colour.
     */
    public final void drawGlyphRows(int dest[], byte glyph[], int color, int srcIdx, int destIdx, int w, int h,
            int destStride, int srcStride) {
        // Counters start negative and count up to zero; each row paints groups of four pixels,
        // then the w mod 4 remainder. Example: w = 10 gives two groups and two leftover pixels.
        int groups = -(w >> 2);
        int rest = -(w & 3);

        for (int j = -h; j < 0; j++) {
            for (int i = groups; i < 0; i++) {
                if (glyph[srcIdx++] != 0) {
                    dest[destIdx++] = color;
                } else {
                    destIdx++;
                }
                if (glyph[srcIdx++] != 0) {
                    dest[destIdx++] = color;
                } else {
                    destIdx++;
                }
                if (glyph[srcIdx++] != 0) {
                    dest[destIdx++] = color;
                } else {
                    destIdx++;
                }
                if (glyph[srcIdx++] != 0) {
                    dest[destIdx++] = color;
                } else {
                    destIdx++;
                }
            }

            for (int i = rest; i < 0; i++) {
                if (glyph[srcIdx++] != 0) {
                    dest[destIdx++] = color;
                } else {
                    destIdx++;
                }
            }

            destIdx += destStride;
            srcIdx += srcStride;
        }
    }

    public boolean shadowed = false;
}
