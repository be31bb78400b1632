/**
 * Holds an image as packed RGB ints, either blank at a given size or decoded from an archive frame
 * with its palette applied at load time. drawOpaque and drawTransparent shift the image by its
 * offset and clip it to the Screen clip rectangle. They then pass the visible part to row loops
 * that copy every pixel or only the nonzero ones. bind makes this image the Screen target, so the
 * static primitives draw into it.
 */
public class Sprite extends Screen {

    /**
     * These hide Screen's static pixels, width and height; drawing reaches the raster through
     * Screen's names, and bind passes these to attachBuffer.
     */
    public int[] pixels;
    public int width;
    public int height;

    public int offsetX;
    public int offsetY;

    public Sprite(int w, int h) {
	// A new array is all zero, so a blank sprite draws nothing through drawTransparent until it is
	// filled.
	pixels = new int[w * h];
	originalWidth = w;
	this.width = w;
	originalHeight = h;
	this.height = h;
	offsetY = 0;
	offsetX = 0;
    }

    public Sprite(ResourceArchive archive, String name, int frame) {
	DataReader data = new DataReader(archive.readEntry(name + Strings.table.get(1251), null));
	DataReader index = new DataReader(archive.readEntry(Strings.table.get(1256), null));
	// Same index layout as ScaledSprite: full size, palette, then one record per frame.
	index.position = data.readUnsignedShort();
	originalWidth = index.readUnsignedShort();
	originalHeight = index.readUnsignedShort();
	int paletteSize = index.readUnsignedByte();
	int palette[] = new int[paletteSize];
	for (int p = 0; p < paletteSize - 1; p++) {
	    palette[p + 1] = index.readTriByte();
	    // colour 0 marks transparent pixels, so black becomes 1
	    if (palette[p + 1] == 0) {
		palette[p + 1] = 1;
	    }
	}
	// Skips each earlier frame's record and advances the data past that frame's width times height
	// bytes.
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
	pixels = new int[size];
	if (layout == 0) {
	    for (int k = 0; k < size; k++) {
		// Each byte becomes a colour at load time; layout 1 data is column-major and is transposed
		// into rows.
		pixels[k] = palette[data.readUnsignedByte()];
	    }
	} else if (layout == 1) {
	    for (int col = 0; col < width; col++) {
		for (int row = 0; row < height; row++) {
		    pixels[col + row * width] = palette[data.readUnsignedByte()];
		}
	    }
	}
    }

    public final void drawOpaque(int x, int y) {
	x += offsetX;
	y += offsetY;
	// destIdx is the top-left target pixel; the strides start as the rest of the screen row and
	// zero for the packed source.
	int destIdx = x + y * Screen.width;
	int srcIdx = 0;
	int h = height;
	int w = width;
	int destStride = Screen.width - w;
	int srcStride = 0;
	if (y < Screen.clipTop) {
	    int clip = Screen.clipTop - y;
	    h -= clip;
	    y = Screen.clipTop;
	    srcIdx += clip * w;
	    destIdx += clip * Screen.width;
	}
	// Bottom and right limits are exclusive here.
	if (y + h > Screen.clipBottom) {
	    h -= y + h - Screen.clipBottom;
	}
	// Example: a 20-wide sprite starting 5 pixels left of clipLeft copies 15 columns from source
	// column 5, and both strides grow by 5.
	if (x < Screen.clipLeft) {
	    int clip = Screen.clipLeft - x;
	    w -= clip;
	    x = Screen.clipLeft;
	    srcIdx += clip;
	    destIdx += clip;
	    srcStride += clip;
	    destStride += clip;
	}
	if (x + w > Screen.clipRight) {
	    int clip = (x + w) - Screen.clipRight;
	    w -= clip;
	    srcStride += clip;
	    destStride += clip;
	}
	if (w <= 0 || h <= 0) {
	    return;
	} else {
	    drawRowsOpaque(Screen.pixels, pixels, srcIdx, destIdx, w, h, destStride, srcStride);
	    return;
	}
    }

    public final void drawRowsOpaque(int dest[], int src[], int srcIdx, int destIdx, int w, int h, int destStride, int srcStride) {
	// Rows are copied four pixels at a time, then the w mod 4 remainder, with the counters
	// counting up to zero.
	int groups = -(w >> 2);
	int rest = -(w & 3);
	for (int j = -h; j < 0; j++) {
	    for (int i = groups; i < 0; i++) {
		dest[destIdx++] = src[srcIdx++];
		dest[destIdx++] = src[srcIdx++];
		dest[destIdx++] = src[srcIdx++];
		dest[destIdx++] = src[srcIdx++];
	    }
	    for (int i = rest; i < 0; i++) {
		dest[destIdx++] = src[srcIdx++];
	    }
	    destIdx += destStride;
	    srcIdx += srcStride;
	}
    }

    public final void drawTransparent(int x, int y) {
	x += offsetX;
	y += offsetY;
	int destIdx = x + y * Screen.width;
	int srcIdx = 0;
	int h = height;
	int w = width;
	int destStride = Screen.width - w;
	int srcStride = 0;
	if (y < Screen.clipTop) {
	    int clip = Screen.clipTop - y;
	    h -= clip;
	    y = Screen.clipTop;
	    srcIdx += clip * w;
	    destIdx += clip * Screen.width;
	}
	if (y + h > Screen.clipBottom) {
	    h -= y + h - Screen.clipBottom;
	}
	if (x < Screen.clipLeft) {
	    int clip = Screen.clipLeft - x;
	    w -= clip;
	    x = Screen.clipLeft;
	    srcIdx += clip;
	    destIdx += clip;
	    srcStride += clip;
	    destStride += clip;
	}
	if (x + w > Screen.clipRight) {
	    int clip = (x + w) - Screen.clipRight;
	    w -= clip;
	    srcStride += clip;
	    destStride += clip;
	}
	if (w <= 0 || h <= 0) {
	    return;
	} else {
	    drawRowsTransparent(Screen.pixels, pixels, 0, srcIdx, destIdx, w, h, destStride, srcStride);
	    return;
	}
    }

    public final void drawRowsTransparent(int dest[], int src[], int unused, int srcIdx, int destIdx, int w, int h, int destStride, int srcStride) {
	int groups = -(w >> 2);
	int rest = -(w & 3);
	for (int j = -h; j < 0; j++) {
	    for (int i = groups; i < 0; i++) {
		int first = src[srcIdx++];
		// A zero source pixel leaves the destination pixel unchanged.
		if (first != 0) {
		    dest[destIdx++] = first;
		} else {
		    destIdx++;
		}
		int second = src[srcIdx++];
		if (second != 0) {
		    dest[destIdx++] = second;
		} else {
		    destIdx++;
		}
		int third = src[srcIdx++];
		if (third != 0) {
		    dest[destIdx++] = third;
		} else {
		    destIdx++;
		}
		int fourth = src[srcIdx++];
		if (fourth != 0) {
		    dest[destIdx++] = fourth;
		} else {
		    destIdx++;
		}
	    }
	    for (int i = rest; i < 0; i++) {
		int pixel = src[srcIdx++];
		if (pixel != 0) {
		    dest[destIdx++] = pixel;
		} else {
		    destIdx++;
		}
	    }
	    destIdx += destStride;
	    srcIdx += srcStride;
	}
    }

    /**
     * From here on every Screen primitive draws into this sprite, with the clip reset to its full
     * size, until attachBuffer is called again.
     */
    public final void bind() {
	Screen.attachBuffer(pixels, width, height);
    }

    public int originalWidth;
    public int originalHeight;
}
