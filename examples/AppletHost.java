import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Example, not part of the viewer: plays the host of its applet mode, as a browser would. The
 * code base is the URL of a local folder given on the command line, which holds the archive under
 * its download name. Run it from a folder without the file 1291, so the download path runs:
 * java -cp ../target/mapviewer.jar ../examples/AppletHost.java file:///path/to/map/
 */
@SuppressWarnings("removal")
public class AppletHost {

    public static void main(String[] args) throws Exception {
        URL codeBase = new URL(args[0]);
        Main applet = new Main();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            public String getParameter(String name) {
                return null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        Frame frame = new Frame(args[0]);
        applet.setPreferredSize(new Dimension(635, 503));
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.init();
        applet.start();
    }
}
