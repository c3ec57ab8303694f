import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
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

    static final File JAR = new File("target/pinball-1.0.0.jar");
    private static Class<?> game;
    private static RecordStoreManager records;

    /**
     * Starts the jar as Headless.main does, with the manifest's properties and an in-memory record
     * store, which a restart keeps, as a phone keeps its records between two starts of a MIDlet.
     */
    static void start() throws Exception {
        start(JAR);
    }

    static void start(File jar) throws Exception {
        if (!jar.isFile()) {
            throw new IllegalStateException("build the jar first: " + jar);
        }
        // The old MIDlet's screen class, so the wait below skips a screen left from before a
        // restart.
        Class<?> before = game;
        game = null;
        // Headless keeps its host in a private field; a new Headless builds one, and it is taken
        // from there.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common host = (Common) field.get(new Headless());
        // 240 x 320 is the size screen() paints into; "--rms memory" keeps the records in this JVM
        // only.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", jar.getPath()));
        host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // A restart hands the previous store back, so records survive; the first start takes the
        // host's own.
        if (records != null) {
            host.setRecordStoreManager(records);
        }
        records = host.getRecordStoreManager();
        host.initMIDlet(true);
        waitFor("the game canvas", () -> current() != null && current().getClass().getName().equals("GameScreen")
                && current().getClass() != before && current().isShown());
        // Only set after the new screen shows; until then get and set find no class.
        game = current().getClass();
        // the host paints a screen once it is shown; a frame the game asked for before that is
        // drawn then
        display().repaint();
    }

    /** Ends the MIDlet as the phone does when it closes it, and starts it again. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // The thread must be gone before paintFinished is set, or it could wait again.
        waitFor("the game loop to end", () -> get("gameThread") == null);
        // a phone ends the VM with the MIDlet; here its thread would wait on for a frame that no
        // screen paints any more
        set("paintFinished", Boolean.TRUE);
        start();
    }

    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null before the MIDlet is up and after the host has ended it.
        if (access == null || access.getDisplayAccess() == null) {
            return null;
        }
        return access.getDisplayAccess().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, and waits until the game loop has acted on each. */
    static void key(int code) throws Exception {
        // Settling after each half makes the game see press and release as two separate inputs.
        display().keyPressed(code);
        settle();
        display().keyReleased(code);
        settle();
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        settle();
        display().pointerReleased(x, y);
        settle();
    }

    /**
     * Waits until the host has handed the input to the game (its events go through the event
     * thread's queue, in order), the game loop has taken it, and two more passes have run.
     */
    static void settle() throws Exception {
        // Host events run in order on this thread, so once this empty action has run the input
        // before it has been delivered.
        onEventThread(() -> { });
        waitFor("the input to be taken", () -> getInt("keyQueueSize") == 0);
        passes(2);
    }

    /** Waits for n more passes of the game loop; with 2, the pass under way has ended too. */
    static void passes(int n) throws Exception {
        for (int pass = 0; pass < n; pass++) {
            // Compared with != so a counter wrapping round still counts as a pass.
            int frame = getInt("frameCount");
            waitFor("a pass of the game loop", () -> getInt("frameCount") != frame);
        }
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Each wait gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(String field) throws Exception {
        // Only fields declared on the game class itself; they are static, hence get(null).
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        // Number covers byte, short and int fields alike.
        return ((Number) get(field)).intValue();
    }

    static boolean getBool(String field) throws Exception {
        return (Boolean) get(field);
    }

    static int element(String field, int index) throws Exception {
        // Array.get boxes primitive elements, so any numeric array works.
        return ((Number) Array.get(get(field), index)).intValue();
    }

    static Object element2(String field, int index) throws Exception {
        return Array.get(get(field), index);
    }

    static void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // The first method with this name and argument count is called; overloads sharing both
            // cannot be told apart. Boxed arguments are unwrapped by invoke.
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
        // A depth of -1 means no page is on the stack.
        return depth < 0 ? -1 : element("menuIdStack", depth);
    }

    static int selectedItem() throws Exception {
        return getInt("selectedItem");
    }

    /** The item id under the cursor of a list page. */
    static int selectedItemId() throws Exception {
        return element("visibleItems", getInt("selectedItem"));
    }

    /** Moves the cursor of a list page down to the item, as a player does. */
    static void moveTo(int item) throws Exception {
        // Only DOWN is pressed; the item must be reached within 11 presses.
        for (int n = 0; selectedItemId() != item; n++) {
            if (n > 10) {
                throw new AssertionError("item " + item + " is not on page " + page());
            }
            key(DOWN);
        }
    }

    /** Moves the cursor down to the item and selects it. */
    static void choose(int item) throws Exception {
        moveTo(item);
        key(FIRE);
    }

    /** The record's bytes, or null when the game has not stored it. */
    static byte[] record(String name) throws Exception {
        return (byte[]) call("readRecord", name);
    }

    /** Answers the sound question and leaves the intro, as a player does, up to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        waitFor("the sound question", () -> getBool("confirmPending"));
        // FIRE answers yes to sound, SOFT_RIGHT no.
        key(sound ? FIRE : SOFT_RIGHT);
        waitFor("the intro", () -> getBool("introInitialized"));
        // Each FIRE skips one step of the intro, so it is pressed until the sequence ends.
        while (getBool("inStartupSequence")) {
            key(FIRE);
        }
        waitFor("the main menu", () -> page() == 0);
    }

    /**
     * Paints the game's next frame into an image, as the host's screen would show it: on the host's
     * event thread, so that no paint of the host's runs at the same time.
     */
    static BufferedImage screen() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        onEventThread(() -> {
            set("fullRepaintRequested", Boolean.TRUE);
            display().paint(g);
        });
        // The host's mutable image wraps an AWT image, which the tests read pixels from.
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action on the host's event thread, where no paint of the host's runs meanwhile (the
     * game keeps its Graphics and its text rows in static fields), and waits for it to end.
     */
    static void onEventThread(Action action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // An array, so the lambda can hand its exception back.
        Exception[] failure = new Exception[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        // Same 20 s limit as waitFor.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the host's event thread");
        }
        if (failure[0] != null) {
            // Rethrown on the test thread so the test fails with the action's own exception.
            throw failure[0];
        }
    }
}
