package com.calronor.testhost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The applet host the parts' tests share: shows an applet in a frame, as a page would, and gives
 * it page parameters and a file: code base (the part's folder, where its page and data sit).
 */
public class StubHost implements AppletStub, AppletContext {
    private final Applet applet;
    private final URL base;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Frame frame = new Frame();

    /**
     * Starts the applet of a part's page (JNLP) as javaws does: its size and parameters from the
     * page's applet-desc, its code base the page's folder.
     */
    public static StubHost page(Applet applet, File jnlp) throws Exception {
        Element desc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(jnlp)
                .getElementsByTagName("applet-desc").item(0);
        NodeList list = desc.getElementsByTagName("param");
        String[] nameValues = new String[list.getLength() * 2];
        for (int i = 0; i < list.getLength(); i++) {
            nameValues[2 * i] = ((Element) list.item(i)).getAttribute("name");
            nameValues[2 * i + 1] = ((Element) list.item(i)).getAttribute("value");
        }
        return new StubHost(applet, jnlp.getAbsoluteFile().getParentFile(), Integer.parseInt(desc.getAttribute("width")),
                Integer.parseInt(desc.getAttribute("height")), nameValues);
    }

    /** Starts the applet as a host does: shown at its size, then init() and start(). */
    public StubHost(Applet applet, File folder, int width, int height, String... nameValues) throws Exception {
        this.applet = applet;
        this.base = folder.getCanonicalFile().toURI().toURL();
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        applet.setStub(this);
        frame.setUndecorated(true);
        frame.setLayout(null);
        frame.setSize(width, height);
        frame.add(applet);
        applet.setBounds(0, 0, width, height);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    /** Sends a mouse event to the applet, with the meta (right button) modifier when asked. */
    public void mouse(int id, int x, int y, boolean meta) {
        int mods = meta ? InputEvent.META_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), mods, x, y, 1, false,
                meta ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    /** What the applet draws on its next update, as an image. */
    public BufferedImage snapshot() {
        return snapshot(applet);
    }

    /** What an applet draws on its next update, as an image; also while it is still starting. */
    public static BufferedImage snapshot(Applet applet) {
        BufferedImage shot = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        applet.update(g);
        g.dispose();
        return shot;
    }

    /** The snapshot's pixels, row by row, to tell one frame from another. */
    public int[] pixels() {
        BufferedImage shot = snapshot();
        return shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
    }

    /** Waits up to ten seconds for the applet to draw at least count pixels other than background. */
    public BufferedImage waitForDrawing(int background, int count) throws InterruptedException {
        BufferedImage shot = null;
        for (int tries = 0; tries < 100; tries++) {
            Thread.sleep(100);
            shot = snapshot();
            if (countOther(shot, background) >= count)
                return shot;
        }
        throw new AssertionError("the applet drew nothing but its background");
    }

    /** How many pixels of the image are not the given RGB colour. */
    public static int countOther(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != (rgb & 0xFFFFFF))
                    n++;
        return n;
    }

    /** Reads a field (its own or inherited) that the code keeps to itself, for tests of the state it holds. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    /** Stops the applet and closes its frame. */
    public void close() {
        applet.stop();
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
