/*
 * Checks that the More games item (id 16) depends on the X-Mrg-GMG-URL manifest attribute. A copy
 * of the game's jar without that attribute is built and started first, and the item must be
 * absent. After a restart the item must be listed. Selecting it must show the emulator's
 * URL-request message and end the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job: More games shows only with X-Mrg-GMG-URL set, and asks the host to open that URL. */
public class MoreGamesTest {

    private static boolean listed() throws Exception {
        // Scans only the first itemCount slots of visibleItems, which are the items currently
        // listed.
        for (int i = 0; i < Emulator.getInt("itemCount"); i++) {
            if (Emulator.element("visibleItems", i) == 16) {
                return true;
            }
        }
        return false;
    }

    /** The game's jar without the More games property in its manifest. */
    private static File jarWithoutUrl() throws Exception {
        File copy = new File("target/pinball-no-url.jar");
        try (JarInputStream in = new JarInputStream(new FileInputStream(Emulator.JAR))) {
            // getNextJarEntry does not return the manifest, so the loop below copies only the
            // other entries and the edited manifest is written once, by the JarOutputStream
            // constructor.
            Manifest manifest = in.getManifest();
            manifest.getMainAttributes().remove(new java.util.jar.Attributes.Name("X-Mrg-GMG-URL"));
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), manifest)) {
                byte[] buffer = new byte[8192];
                for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
                    // A new entry is made from the name alone, so sizes and times are not carried
                    // over from the source entry.
                    out.putNextEntry(new JarEntry(entry.getName()));
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return copy;
    }

    @Test
    public void theEntryFollowsThePropertyAndOpensItsUrl() throws Exception {
        Emulator.start(jarWithoutUrl());
        Emulator.toMainMenu(false);
        // The main menu is listed without the item because the stripped jar has no attribute.
        assertFalse("no property, no entry", listed());

        Emulator.restart();
        Emulator.toMainMenu(false);
        assertTrue(listed());
        List<String> shown = new ArrayList<>();
        // Message text is collected here, because the URL request shows up as an emulator message
        // rather than on the game's screen.
        Message.addListener((level, title, text, error) -> shown.add(text));
        Emulator.moveTo(16);
        // Only a press is sent, without the release that key would also send.
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitFor("the request", () -> !shown.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/", shown.get(0));
        Emulator.waitFor("the game to close for the browser", () -> Emulator.get("gameThread") == null);
    }
}
