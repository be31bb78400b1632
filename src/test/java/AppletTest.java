import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet's download from its code base, and the error paths of loading.
 */
@SuppressWarnings("removal")
class AppletTest {

    final List<Integer> progress = new ArrayList<>();

    /** A Main whose host gives it a code base, recording the progress it shows. */
    Main applet(URL codeBase) {
        Main applet = new Main() {
            @Override
            public void showProgress(int percent, String text) {
                progress.add(percent);
                super.showProgress(percent, text);
            }
        };
        applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AppletStub.class }, (proxy, method, args) -> codeBase));
        return applet;
    }

    @Test
    void downloadsFromTheCodeBaseShowingProgressCachesAndStopsWhenDestroyed() throws Exception {
        // No local copy in the working directory, so loading falls back to the download.
        Files.deleteIfExists(Paths.get("1291"));
        Path cache = Paths.get("1499" + "864" + "1304");
        Files.deleteIfExists(cache);
        Main applet = applet(ViewerTest.SHIPPED.getParent().toUri().toURL());
        Frame host = new Frame();
        host.add(applet);
        host.setSize(640, 540);
        host.setVisible(true);
        applet.init();
        applet.start();
        ViewerTest.waitFor(() -> applet.font != null);
        assertArrayEquals(Files.readAllBytes(ViewerTest.SHIPPED), Files.readAllBytes(cache));
        // 0 when the download starts, then each whole per cent once, then 100 for decoding.
        assertEquals(0, progress.get(0));
        assertEquals(102, progress.size());
        for (int i = 1; i < 101; i++) {
            assertEquals(i, progress.get(i));
        }
        applet.destroy();
        ViewerTest.waitFor(() -> applet.font == null);
        host.dispose();
    }

    @Test
    void aMissingArchiveAndADownloadThatEndsEarlyGiveNull(@TempDir Path folder) throws Exception {
        assertNull(FileLoader.readFile(folder.resolve("1291").toString()));
        Files.write(folder.resolve("133301234567891251"), new byte[1000]);
        Main applet = applet(folder.toUri().toURL());
        // An applet shows its progress on itself.
        Display.target = applet;
        assertNull(applet.loadBytes());
        assertEquals(0, progress.get(progress.size() - 1));
    }

    @Test
    void theStandaloneWindowClosesAfterAFailedLoad() throws Exception {
        Files.deleteIfExists(Paths.get("1291"));
        Main main = new Main();
        main.startStandalone(635, 503);
        ViewerTest.waitFor(() -> !main.thread.isAlive());
        main.frame.dispatchEvent(new WindowEvent(main.frame, WindowEvent.WINDOW_CLOSING));
        ViewerTest.waitFor(() -> !main.frame.isDisplayable());
    }
}
