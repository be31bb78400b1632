/*
 * Opens a fixed-size AWT frame that forwards painting to the game; size grows by 8 and 28 pixels
 * and graphics shift by 4,24 to clear the borders.
 */
import java.awt.Frame;
import java.awt.Graphics;

public class GameWindow extends Frame {

    public GameBase game;

    public GameWindow(GameBase game, int width, int height) {
        this.game = game;
        setTitle(Strings.table.get(704));
        setResizable(false);
        show();
        toFront();
        resize(width + 8, height + 28);
    }

    @Override
    public final void paint(Graphics g) {
        game.paint(g);
    }

    @Override
    public final void update(Graphics g) {
        game.update(g);
    }

    @Override
    public final Graphics getGraphics() {
        Graphics g = super.getGraphics();
        g.translate(4, 24);
        return g;
    }
}
