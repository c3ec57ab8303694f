import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the built MIDlet jar in MicroEmulator's headless host, in this JVM, and drives it as a
 * player does: key presses and releases, taps and drags through the host's DisplayAccess. The
 * MIDlet's classes live in the host's class loader, so its static state is read by reflection.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), since the host is global.
 */
final class Emulator {
    // MicroEmulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Class<?> game;

    static void start() throws Exception {
        start(new String[0]);
    }

    /** Starts the MIDlet with extra host options first, e.g. "--rms", "file" to keep records over a restart. */
    static void start(String... options) throws Exception {
        File jar = new File("target/pinball-1.0.0.jar");
        if (!jar.isFile()) {
            throw new IllegalStateException("build the jar first: " + jar);
        }
        game = null;
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--resizableDevice", "240", "320", jar.getPath()}, 0, args, options.length, 4);
        Headless.main(args);
        waitFor("the game canvas", () -> current() != null && current().getClass().getName().equals("GameScreen"));
        game = current().getClass();
    }

    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null || access.getDisplayAccess() == null) {
            return null;
        }
        return access.getDisplayAccess().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game loop time to see each. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        pause(80);
        display().keyReleased(code);
        pause(80);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        pause(80);
        display().pointerReleased(x, y);
        pause(80);
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static boolean getBool(String field) throws Exception {
        return (Boolean) get(field);
    }

    static int element(String field, int index) throws Exception {
        return ((Number) Array.get(get(field), index)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The id of the menu page on top of the stack, or -1. */
    static int page() throws Exception {
        int depth = getInt("menuDepth");
        return depth < 0 ? -1 : element("choices", depth);
    }

    /** The item id under the cursor of a list page. */
    static int selectedItemId() throws Exception {
        return element("visibleItems", getInt("selectedItem"));
    }

    /** Answers the sound question and leaves the intro, as a player does, up to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        // showNotify presses select while askSound is set; when the host shows the canvas before
        // the question is up, that press answers it at once (yes), and there is none to answer
        waitFor("the sound question", () -> getBool("confirmPending") || getBool("startupInitialized"));
        if (getBool("confirmPending")) {
            key(sound ? FIRE : SOFT_RIGHT);
        }
        waitFor("the intro", () -> getBool("startupInitialized"));
        while (getBool("askSound")) {
            key(FIRE);
        }
        waitFor("the main menu", () -> page() == 0);
    }

    /** Paints the game's next frame into an image, as the host's screen would show it. */
    static BufferedImage screen() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        set("fullRepaintRequested", Boolean.TRUE);
        display().paint(g);
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }
}
