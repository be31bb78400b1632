/*
 * Drives a live standalone viewer through AWT events posted to its frame, and checks the results
 * through Main's fields and the shared Display.pixels buffer. start copies the shipped archive
 * into the working directory, opens a 635 x 503 view and waits until the first frame is ready;
 * stop clears running once all tests are done. The tests run in their Order on one window, so each
 * one's expected numbers follow from where the one before left the view, such as the viewX of 206
 * that the scroll test ends on and the drag test starts from. Every check after an event goes
 * through waitFor, since the results appear only once the viewer has handled the input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The standalone viewer's jobs, driven through its window's events as a user drives them. The
 * tests run in order on one window: each starts where the one before left the view.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerTest {

    /**
     * The path is built from the basedir system property, and Paths.get throws a
     * NullPointerException if that property is absent.
     */
    static final Path SHIPPED = Paths.get(System.getProperty("basedir"), "map", "1291");
    static Main main;

    @BeforeAll
    static void start() throws Exception {
        // A copy of the shipped archive is placed in the working directory under the same name,
        // replacing any earlier copy.
        Files.copy(SHIPPED, Paths.get("1291"), StandardCopyOption.REPLACE_EXISTING);
        main = new Main();
        main.startStandalone(635, 503);
        // A loaded font and no pending redraw together show that loading has finished and the
        // first frame is drawn.
        waitFor(() -> main.font != null && !main.needsRedraw);
    }

    @AfterAll
    static void stop() {
        // Clearing running stops the viewer even when the closing test did not run or failed.
        main.running = false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 20 seconds and fails the test on timeout rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    static void key(int id, int code, char c) {
        main.frame.dispatchEvent(new KeyEvent(main.frame, id, System.currentTimeMillis(), 0, code, c));
    }

    static void type(char c) {
        // AWT requires a typed event to carry VK_UNDEFINED as its key code, with the character in
        // keyChar.
        key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
    }

    /** Window coordinates are the drawing area's plus the 4,24 shift. */
    static void mouse(int id, int x, int y) {
        main.frame.dispatchEvent(new MouseEvent(main.frame, id, System.currentTimeMillis(), 0, x + 4, y + 24, 1,
                false, MouseEvent.BUTTON1));
    }

    static void click(int x, int y) throws InterruptedException {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        // The release is sent only after the viewer has taken the press and reset mouseClick to 0,
        // so the press is seen on its own first.
        waitFor(() -> main.mouseClick == 0);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    /** Waits until no redraw is asked for and the last one has finished. */
    static void settle() throws InterruptedException {
        waitFor(() -> !main.needsRedraw);
        // The pause lets a redraw that has started but is not yet flagged show up, and the second
        // wait then catches it.
        Thread.sleep(60);
        waitFor(() -> !main.needsRedraw);
    }

    static int pixel(int x, int y) {
        // Display.pixels is stored row by row, each row 635 pixels wide.
        return Display.pixels[x + y * 635];
    }

    @Test
    @Order(1)
    void loadsTheMapCentredOnTheStartPoint() {
        assertEquals("704", main.frame.getTitle());
        assertEquals(Arrays.asList(2944, 2944, 640, 512),
                Arrays.asList(Main.mapX, Main.mapY, Main.mapWidth, Main.mapHeight));
        assertEquals(256, Main.viewX);
        assertEquals(256, Main.viewY);
        assertEquals(8, main.landmarkCount);
        assertTrue(main.markerCount > 100);
        assertTrue(Arrays.stream(main.minimapSprite.pixels).filter(p -> p != 0).count() > 20000);
        // Terrain under the view's centre, and the orange name of the type 2 landmark.
        assertTrue(pixel(317, 251) != 0);
        assertTrue(Arrays.stream(Display.pixels).filter(p -> p == 0xFFAA00).count() > 50);
    }

    @Test
    @Order(2)
    void arrowKeysScrollAndStopAtTheMapEdge() throws Exception {
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        waitFor(() -> Main.viewX > 270);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        // Holding left past the starting point, viewX stops at 206 and is still there 100 ms
        // later, which shows that the edge holds it.
        waitFor(() -> Main.viewX == 48 + 158);
        Thread.sleep(100);
        assertEquals(48 + 158, Main.viewX);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        waitFor(() -> Main.viewY > 270);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertEquals(0, main.keyDown[4]);
    }

    @Test
    @Order(3)
    void draggingMovesTheView() throws Exception {
        int startY = Main.viewY;
        mouse(MouseEvent.MOUSE_PRESSED, 300, 250);
        waitFor(() -> main.mouseClick == 0);
        // Dragging 100 pixels left and 20 down moves the view the other way: viewX rises by 50
        // from the 206 left by the scroll test, and viewY falls by 10.
        mouse(MouseEvent.MOUSE_DRAGGED, 200, 270);
        // One screen pixel is 2/zoom map units: 100 pixels at zoom 4 are 50 units.
        waitFor(() -> Main.viewX == 206 + 50 && Main.viewY == startY - 10);
        mouse(MouseEvent.MOUSE_RELEASED, 200, 270);
        assertEquals(0, main.mouseHeld);
    }

    @Test
    @Order(4)
    void keysAndButtonsZoomAndTheActiveButtonIsRed() throws Exception {
        type('4');
        // Typing '4' selects zoom 8, and its button at 353,474 turns red while the button at
        // 173,474 keeps the idle colour.
        waitFor(() -> main.zoom == 8);
        settle();
        assertEquals(0x990000, pixel(353, 474));
        assertEquals(0x776644, pixel(173, 474));
        // Clicking the button under 190,485 picks zoom 3, and the two buttons swap colours.
        click(190, 485);
        waitFor(() -> main.zoom == 3);
        settle();
        assertEquals(0x990000, pixel(173, 474));
        assertEquals(0x776644, pixel(353, 474));
    }

    @Test
    @Order(5)
    void keyPanelScrollsHighlightsAndFlashesMarkers() throws Exception {
        type('k');
        waitFor(() -> main.showPanel);
        // Rows here start at y 39 and are 17 pixels high, so y 39 + 8 falls in row 0 and 39 + 2 *
        // 17 + 8 in row 2.
        mouse(MouseEvent.MOUSE_MOVED, 50, 39 + 8);
        waitFor(() -> main.hoverIndex == 0);
        click(50, 39 + 2 * 17 + 8);
        waitFor(() -> main.selectedIndex == 2 && main.flashTimer > 0);
        // The row and that symbol's markers flash yellow while the timer runs.
        waitFor(() -> Arrays.stream(Display.pixels).anyMatch(p -> p == 0xFFFF00));
        waitFor(() -> main.flashTimer == 0);
        // A click at y 474 moves scrollOffset from 0 to 25, one at y 20 brings it back to 0, and
        // one at y 492 closes the panel.
        click(50, 474);
        waitFor(() -> main.scrollOffset == 25);
        click(50, 20);
        waitFor(() -> main.scrollOffset == 0);
        click(50, 492);
        waitFor(() -> !main.showPanel);
    }

    @Test
    @Order(6)
    void overviewClickMovesTheView() throws Exception {
        type('o');
        waitFor(() -> main.showMinimap);
        settle();
        // At 225 wide, the overview scaled from the 640 x 512 map is 180 high, a height the y
        // checks below rely on.
        assertEquals(225, main.miniWidth);
        // The view's red rectangle is blended over the overview.
        int x = main.miniX + main.miniWidth * (Main.viewX - 211) / 640;
        int y = main.miniY + main.miniHeight * (Main.viewY - 167) / 512;
        assertEquals(0xFF0000, pixel(x, y));
        // A click 112 by 90 into the overview sets viewX to 112 * 640 / 225 = 318 and viewY to 90
        // * 512 / 180 = 256 in map units.
        click(main.miniX + 112, main.miniY + 90);
        waitFor(() -> Main.viewX == 112 * 640 / 225 && Main.viewY == 90 * 512 / 180);
        click(500, 492);
        waitFor(() -> !main.showMinimap);
    }

    @Test
    @Order(7)
    void eWritesTheWholeMapAtTwiceItsSize() throws Exception {
        File file = new File("1084" + 1280 + "1089" + 1024 + "1091");
        // Deleting any earlier file first keeps a leftover file's length from satisfying the wait
        // below.
        file.delete();
        type('e');
        // The file holds three bytes a pixel for 1280 x 1024, twice the 640 x 512 map on each
        // axis.
        waitFor(() -> file.length() == 1280 * 1024 * 3);
        byte[] rgb = Files.readAllBytes(file.toPath());
        // The centre of the snapshot is map, the corner is the empty border.
        assertTrue(rgb[(512 * 1280 + 640) * 3 + 1] != 0);
        assertEquals(0, rgb[0]);
        file.delete();
    }

    @Test
    @Order(8)
    void closingTheWindowStopsAndUnloads() throws Exception {
        // After the closing event the font is released, the frame is no longer displayable and
        // running is cleared.
        main.frame.dispatchEvent(new WindowEvent(main.frame, WindowEvent.WINDOW_CLOSING));
        waitFor(() -> main.font == null && !main.frame.isDisplayable());
        assertFalse(main.running);
    }
}
