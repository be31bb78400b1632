import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Text in an AWT font, drawn in one colour into Screen.pixels inside Screen's clip.
 */
public class Label {

    public Font font;
    public FontMetrics metrics;

    public Label(int size, boolean bold, Component component) {
        font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        metrics = component.getFontMetrics(font);
    }

    public final int getLineHeight() {
        return metrics.getHeight();
    }

    public final int getAscent() {
        return metrics.getAscent();
    }

    /**
     * y is the baseline. When centred is set, x is the middle of the line, else its left end.
     */
    public final void drawText(String text, int x, int y, int color, boolean centred) {
        int w = metrics.stringWidth(text);
        int h = metrics.getHeight();
        if (w <= 0) {
            return;
        }
        if (centred) {
            x -= w / 2;
        }
        y -= metrics.getAscent();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(text, 0, metrics.getAscent());
        g.dispose();
        for (int row = Math.max(0, Screen.clipTop - y); row < h && y + row < Screen.clipBottom; row++) {
            for (int col = Math.max(0, Screen.clipLeft - x); col < w && x + col < Screen.clipRight; col++) {
                if (image.getRGB(col, row) != 0) {
                    Screen.pixels[x + col + (y + row) * Screen.width] = color;
                }
            }
        }
    }
}
