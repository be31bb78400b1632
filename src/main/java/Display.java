import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The window or applet that the game shows on, and the screen buffer that Screen draws into.
 * GameBase sets these when it starts.
 */
public class Display {

    public static Component target;
    public static int pixels[];
    public static int width;
    public static int height;

    /**
     * Points Screen back at the screen buffer, for instance after a Sprite.bind().
     */
    public static final void restoreTarget() {
        Screen.attachBuffer(pixels, width, height);
    }

    public static final void drawImage(Image image, int x, int y) {
        Graphics g = target.getGraphics();
        if (g != null) {
            g.drawImage(image, x, y, null);
            g.dispose();
        }
    }
}
