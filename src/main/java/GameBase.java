import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs a game in its own window or as an applet. One thread loads the content, then updates and
 * renders every 20 ms until the window closes or the applet is destroyed, then unloads it.
 */
public class GameBase extends Applet implements Runnable {

    /** The standalone window. It stays null in an applet. */
    public GameWindow frame;
    /** Shows the screen buffer that Screen draws into. */
    public Image screenImage;
    /** Index 1 to 4: left, right, up and down arrows, 1 while held. */
    public int keyDown[] = new int[5];
    public ConcurrentLinkedQueue<Integer> typedKeys = new ConcurrentLinkedQueue<Integer>();
    public int mouseX;
    public int mouseY;
    public int mouseHeld;
    /** 1 for the tick after a press. */
    public int mouseClick;
    public int clickX;
    public int clickY;
    /** Where drawing starts on the component, so mouse positions are taken from there too. */
    public int originX;
    public int originY;
    public volatile boolean running;
    /** Loads the content, then runs the loop. */
    public Thread thread;

    public final void startStandalone(int w, int h) {
        frame = new GameWindow(this, w, h);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                running = false;
                // A load that failed has ended the thread, so only this closes the window.
                if (!thread.isAlive()) {
                    frame.dispose();
                }
            }
        });
        // GameWindow.getGraphics draws from 4,24.
        startOn(frame, 4, 24, w, h);
    }

    public final void startApplet(int w, int h) {
        startOn(this, 0, 0, w, h);
    }

    public final void startOn(Component target, int x, int y, int w, int h) {
        originX = x;
        originY = y;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        screenImage = image;
        Display.target = target;
        Display.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        Display.width = w;
        Display.height = h;
        Display.restoreTarget();
        target.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                setArrow(e.getKeyCode(), 1);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                setArrow(e.getKeyCode(), 0);
            }

            @Override
            public void keyTyped(KeyEvent e) {
                typedKeys.add((int) e.getKeyChar());
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouseMoved(e);
                clickX = mouseX;
                clickY = mouseY;
                mouseHeld = 1;
                mouseClick = 1;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mouseHeld = 0;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX() - originX;
                mouseY = e.getY() - originY;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }
        };
        target.addMouseListener(mouse);
        target.addMouseMotionListener(mouse);
        target.requestFocus();
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void setArrow(int keyCode, int state) {
        if (keyCode >= KeyEvent.VK_LEFT && keyCode <= KeyEvent.VK_DOWN) {
            // The key codes run left, up, right, down; keyDown runs left, right, up, down.
            keyDown[new int[] { 1, 3, 2, 4 }[keyCode - KeyEvent.VK_LEFT]] = state;
        }
    }

    @Override
    public final void run() {
        loadContent();
        while (running) {
            update();
            mouseClick = 0;
            render();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        unloadContent();
        if (frame != null) {
            frame.dispose();
        }
    }

    @Override
    public void destroy() {
        running = false;
    }

    /**
     * The next typed key, or -1 when none is waiting.
     */
    public final int nextKey() {
        Integer key = typedKeys.poll();
        return key == null ? -1 : key;
    }

    /**
     * A loading screen drawn with AWT: the text above a bar filled to percent.
     */
    public void showProgress(int percent, String text) {
        Graphics g = Display.target.getGraphics();
        if (g == null) {
            return;
        }
        int x = Display.width / 2 - 150;
        int y = Display.height / 2 - 15;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, Display.width, Display.height);
        g.setColor(new Color(0x887755));
        g.drawRect(x, y, 300, 30);
        g.fillRect(x + 2, y + 2, percent * 297 / 100, 27);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, Display.width / 2 - metrics.stringWidth(text) / 2, y - 10);
        g.dispose();
    }

    @Override
    public final void paint(Graphics g) {
        refresh();
    }

    @Override
    public final void update(Graphics g) {
        refresh();
    }

    public void loadContent() {
    }

    public void unloadContent() {
    }

    public void update() {
    }

    public void render() {
    }

    public void refresh() {
    }
}
