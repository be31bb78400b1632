/**
 * A static software raster shared by every drawing class: attachBuffer points pixels, width and
 * height at an int array and resets the clip rectangle. Left and top are inclusive, and right and
 * bottom exclusive. Lines, frames and filled or blended rectangles trim themselves to that
 * rectangle before writing packed RGB ints. clearBuffer and blendCircle work against the whole
 * buffer instead. The state is static, so the buffer attached last receives every draw.
 */
public class Screen extends ScreenBase {

    public static int pixels[];
    public static int width;
    public static int height;
    public static int clipTop = 0;
    public static int clipBottom = 0;
    public static int clipLeft = 0;
    public static int clipRight = 0;
    /**
     * setClip works these out from the right and bottom limits alone: maxX is the last column, and
     * the centres are half of clipRight and clipBottom, not the midpoint of the clip rectangle.
     */
    public static int maxX;
    public static int centerX;
    public static int centerY;

    public static final void hLine(int x, int y, int length, int color) {
        if (y < clipTop || y >= clipBottom) {
            return;
        }
        if (x < clipLeft) {
            length -= clipLeft - x;
            x = clipLeft;
        }
        // Trimming can leave length zero or negative, and then the loop writes nothing.
        if (x + length > clipRight) {
            length = clipRight - x;
        }
        int start = x + y * width;
        for (int i = 0; i < length; i++) {
            pixels[start + i] = color;
        }
    }

    public static final void vLine(int x, int y, int length, int color) {
        if (x < clipLeft || x >= clipRight) {
            return;
        }
        if (y < clipTop) {
            length -= clipTop - y;
            y = clipTop;
        }
        if (y + length > clipBottom) {
            length = clipBottom - y;
        }
        int start = x + y * width;
        for (int i = 0; i < length; i++) {
            // Adding width per step moves one row down.
            pixels[start + i * width] = color;
        }
    }

    /**
     * The four lines form a one-pixel border inside the rectangle; the corner pixels are written
     * twice.
     */
    public static final void drawFrame(int x, int y, int w, int h, int color) {
        hLine(x, y, w, color);
        hLine(x, (y + h) - 1, w, color);
        vLine(x, y, h, color);
        vLine((x + w) - 1, y, h, color);
    }

    /**
     * Each edge is only clamped to the buffer: left and top are raised to 0, right and bottom
     * lowered to width and height.
     */
    public static final void setClip(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > width) {
            right = width;
        }
        if (bottom > height) {
            bottom = height;
        }
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
        maxX = clipRight - 1;
        centerX = clipRight / 2;
        centerY = clipBottom / 2;
    }

    public static final void blendRect(int x, int y, int w, int h, int color, int alpha) {
        if (x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if (x + w > clipRight) {
            w = clipRight - x;
        }
        if (y + h > clipBottom) {
            h = clipBottom - y;
        }
        // alpha is the colour's weight out of 256 and the background gets the rest; the shift
        // applies after the addition. Example: colour red 200, background red 100 and alpha 128
        // give (25600 + 12800) >> 8 = 150.
        int inverseAlpha = 256 - alpha;
        int r = (color >> 16 & 0xff) * alpha;
        int g = (color >> 8 & 0xff) * alpha;
        int b = (color & 0xff) * alpha;
        // skip jumps from the end of one clipped row to the start of the next.
        int skip = width - w;
        int idx = x + y * width;
        for (int py = 0; py < h; py++) {
            for (int px = -w; px < 0; px++) {
                int bgR = pixels[idx] >> 16 & 0xff;
                int bgG = pixels[idx] >> 8 & 0xff;
                int bgB = pixels[idx] & 0xff;
                int outR = r + bgR * inverseAlpha >> 8;
                int outG = g + bgG * inverseAlpha >> 8;
                int outB = b + bgB * inverseAlpha >> 8;
                pixels[idx++] = (outR << 16) + (outG << 8) + outB;
            }
            idx += skip;
        }
    }

    public static final void attachBuffer(int buffer[], int w, int h) {
        pixels = buffer;
        width = w;
        height = h;
        // Resets the clip to the whole new buffer, so an earlier clip does not carry over.
        setClip(0, 0, w, h);
    }

    public static final void fillRect(int x, int y, int w, int h, int color) {
        if (x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if (x + w > clipRight) {
            w = clipRight - x;
        }
        if (y + h > clipBottom) {
            h = clipBottom - y;
        }
        int skip = width - w;
        int idx = x + y * width;
        for (int i = -h; i < 0; i++) {
            for (int j = -w; j < 0; j++) {
                pixels[idx++] = color;
            }

            idx += skip;
        }
    }

    /**
     * Zeroes every pixel, whatever the clip rectangle.
     */
    public static final void clearBuffer() {
        int size = width * height;
        for (int i = 0; i < size; i++) {
            pixels[i] = 0;
        }
    }

    public static final void blendCircle(int x, int y, int radius, int color, int alpha) {
        int inverseAlpha = 256 - alpha;
        int r = (color >> 16 & 0xff) * alpha;
        int g = (color >> 8 & 0xff) * alpha;
        int b = (color & 0xff) * alpha;
        int startY = y - radius;
        // Rows and columns are clamped to the buffer edges, not to the clip rectangle.
        if (startY < 0) {
            startY = 0;
        }
        int endY = y + radius;
        if (endY >= height) {
            endY = height - 1;
        }
        for (int py = startY; py <= endY; py++) {
            int dy = py - y;
            // Half-width of each row, truncated. Example: radius 5 and dy 3 give span 4, so that
            // row blends 9 pixels.
            int span = (int) Math.sqrt(radius * radius - dy * dy);
            int startX = x - span;
            if (startX < 0) {
                startX = 0;
            }
            int endX = x + span;
            if (endX >= width) {
                endX = width - 1;
            }
            int idx = startX + py * width;
            for (int px = startX; px <= endX; px++) {
                int bgR = pixels[idx] >> 16 & 0xff;
                int bgG = pixels[idx] >> 8 & 0xff;
                int bgB = pixels[idx] & 0xff;
                int outR = r + bgR * inverseAlpha >> 8;
                int outG = g + bgG * inverseAlpha >> 8;
                int outB = b + bgB * inverseAlpha >> 8;
                pixels[idx++] = (outR << 16) + (outG << 8) + outB;
            }
        }
    }
}
