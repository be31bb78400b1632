/**
 * Decodes one frame of a palette-indexed image from an archive, keeps it as byte indices plus a
 * palette, and draws it stretched to any size. drawScaled maps the frame's offset and size from
 * the full image size to the requested size. It clips the result to the Screen clip rectangle and
 * sets up 16.16 fixed-point steps. drawScaledRows then picks the nearest source pixel for each
 * destination pixel and skips index 0.
 */
public class ScaledSprite extends Screen {

    public byte[] pixelIndices;
    public int[] palette;
    /**
     * These hide Screen's static width and height, which is why the drawing code names
     * Screen.width for the raster.
     */
    public int width;
    public int height;

    public int offsetX;

    public int offsetY;

    public ScaledSprite(ResourceArchive archive, String name, int frame) {
        DataReader data = new DataReader(archive.readEntry(name + Strings.table.get(1251), null));
        DataReader index = new DataReader(archive.readEntry(Strings.table.get(1256), null));
        // The data entry's first two bytes locate this image's record in the index entry: full
        // width and height, palette, then one record per frame.
        index.position = data.readUnsignedShort();
        originalWidth = index.readUnsignedShort();
        originalHeight = index.readUnsignedShort();
        int paletteSize = index.readUnsignedByte();
        palette = new int[paletteSize];
        // Entry 0 is never read and stays 0, and index 0 is skipped when drawing.
        for (int p = 0; p < paletteSize - 1; p++) {
            palette[p + 1] = index.readTriByte();
        }
        // Each earlier frame's record is skipped: two offset bytes, a width and height whose
        // product is that frame's byte count in the data entry, and a layout byte.
        for (int f = 0; f < frame; f++) {
            index.position += 2;
            data.position += index.readUnsignedShort() * index.readUnsignedShort();
            index.position++;
        }

        offsetX = index.readUnsignedByte();
        offsetY = index.readUnsignedByte();
        width = index.readUnsignedShort();
        height = index.readUnsignedShort();
        int layout = index.readUnsignedByte();
        int size = width * height;
        pixelIndices = new byte[size];
        if (layout == 0) {
            for (int j = 0; j < size; j++) {
                pixelIndices[j] = data.readByte();
            }
        } else if (layout == 1) {
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    pixelIndices[col + row * width] = data.readByte();
                }
            }
        }
    }

    public final void drawScaled(int x, int y, int scaledWidth, int scaledHeight) {
        try {
            int srcX = 0;
            int srcY = 0;
            int fullWidth = originalWidth;
            int fullHeight = originalHeight;
            // Source pixels per destination pixel in 16.16 fixed point. Example: a full width of
            // 32 drawn at 64 gives stepX = 32768, half a source pixel.
            int stepX = (fullWidth << 16) / scaledWidth;
            int stepY = (fullHeight << 16) / scaledHeight;
            // Offsets are scaled and rounded up. Example: offsetX 3, full width 32 and scaled
            // width 48 give 144 / 32 = 4.5, which rounds to 5.
            int scaledOffsetX = (offsetX * scaledWidth + fullWidth - 1) / fullWidth;
            int scaledOffsetY = (offsetY * scaledHeight + fullHeight - 1) / fullHeight;
            // When rounding moved the start right, the source starts part way in. Continuing the
            // example, 144 % 32 = 16 and srcX = (16 << 16) / 48 = 21845, about a third of a source
            // pixel.
            if (offsetX * scaledWidth % fullWidth != 0) {
                srcX = ((fullWidth - offsetX * scaledWidth % fullWidth) << 16) / scaledWidth;
            }
            if (offsetY * scaledHeight % fullHeight != 0) {
                srcY = ((fullHeight - offsetY * scaledHeight % fullHeight) << 16) / scaledHeight;
            }
            // Scales the stored frame size, less any whole source pixels skipped, by the same
            // ratio as the full image.
            int drawWidth = scaledWidth * (width - (srcX >> 16)) / fullWidth;
            int drawHeight = scaledHeight * (height - (srcY >> 16)) / fullHeight;
            int destIdx = (x += scaledOffsetX) + (y += scaledOffsetY) * Screen.width;
            int destStride = Screen.width - drawWidth;
            // Bottom and right limits are exclusive here; cutting rows or columns at the top or
            // left moves the source start by one step per cut pixel.
            if (y < Screen.clipTop) {
                int clip = Screen.clipTop - y;
                drawHeight -= clip;
                y = Screen.clipTop;
                destIdx += clip * Screen.width;
                srcY += stepY * clip;
            }
            if (y + drawHeight > Screen.clipBottom) {
                drawHeight -= (y + drawHeight) - Screen.clipBottom;
            }
            if (x < Screen.clipLeft) {
                int clip = Screen.clipLeft - x;
                drawWidth -= clip;
                x = Screen.clipLeft;
                destIdx += clip;
                srcX += stepX * clip;
                destStride += clip;
            }
            if (x + drawWidth > Screen.clipRight) {
                int clip = (x + drawWidth) - Screen.clipRight;
                drawWidth -= clip;
                destStride += clip;
            }
            drawScaledRows(Screen.pixels, pixelIndices, palette, srcX, srcY, destIdx, destStride, drawWidth, drawHeight,
                    stepX, stepY, width);
            return;
        } catch (Exception e) {
            System.out.println(Strings.table.get(997));
        }
    }

    public final void drawScaledRows(int dest[], byte src[], int palette[], int srcX, int srcY, int destIdx,
            int destStride, int w, int h, int stepX, int stepY, int srcWidth) {
        try {
            int startX = srcX;
            for (int row = -h; row < 0; row++) {
                // The source row comes from the integer part of srcY; srcX goes back to startX
                // after each row, so every row samples the same columns.
                int rowBase = (srcY >> 16) * srcWidth;
                for (int col = -w; col < 0; col++) {
                    byte colorIndex = src[(srcX >> 16) + rowBase];
                    if (colorIndex != 0) {
                        // Masking turns the signed byte into a palette index from 0 to 255.
                        dest[destIdx++] = palette[colorIndex & 0xff];
                    } else {
                        destIdx++;
                    }
                    srcX += stepX;
                }

                srcY += stepY;
                srcX = startX;
                destIdx += destStride;
            }

            return;
        } catch (Exception e) {
            System.out.println(Strings.table.get(1030));
        }
    }

    public int originalWidth;
    public int originalHeight;
}
