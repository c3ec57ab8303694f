/*
 * Checks two menu rules against the running game: per-item flags in dataTable that hide an item or
 * show it grey, and the text-parameter helpers called directly. The emulator is started once for
 * the whole class, so the first test puts back the flags it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: skipping hidden and grey items, text parameters. */
public class MenuRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
    }

    @Test
    public void hiddenItemsLeaveTheListAndGreyOnesAreSkipped() throws Exception {
        short[] menus = (short[]) Emulator.get("dataTable");
        // Items take 4 shorts each from offset 430, and short 2 of an item is its flag (0 normal,
        // 1 grey, 2 hidden): for item 6 that is 430 + 24 + 2 = 456.
        menus[430 + 6 * 4 + 2] = 1;   // About shown grey
        menus[430 + 4 * 4 + 2] = 2;   // High scores hidden
        Emulator.call("pushMenu", 0);
        int[] visible = new int[Emulator.getInt("itemCount")];
        for (int i = 0; i < visible.length; i++) {
            visible[i] = Emulator.element("visibleItems", i);
        }
        // Against the full list, hidden item 4 is gone, while grey item 6 stays listed.
        assertArrayEquals(new int[] {1, 2, 3, 16, 6, 5}, visible);
        Emulator.moveTo(16);
        Emulator.key(Emulator.DOWN);
        assertEquals("the grey item is stepped over", 5, Emulator.selectedItemId());
        // The flags are put back so that later tests see the normal main menu.
        menus[430 + 6 * 4 + 2] = 0;
        menus[430 + 4 * 4 + 2] = 0;
    }

    @Test
    public void textParametersReplaceTheirFirstMarker() throws Exception {
        assertEquals("1. Ann 500", Emulator.call("replaceParams", "%1. %2 %3", new String[] {"1", "Ann", "500"}));
        // The number argument picks the marker, and only its first occurrence is replaced.
        assertEquals("a b %1", Emulator.call("replaceParam", "a %1 %1", "b", 1));
        assertEquals("no marker", Emulator.call("replaceParam", "no marker", "x", 2));
    }
}
