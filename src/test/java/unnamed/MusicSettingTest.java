/*
 * Drives the music screen from menu entry 2 through GameHost: DOWN turns music off with no player,
 * UP turns it on and makes one, and DOWN again leaves it off before the game exits through entry
 * 6. The restart then has to find setting 1 in the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

/** The music screen's setting, kept in the record store across an exit and a new start. */
public class MusicSettingTest {

    @Test
    public void musicOffIsSavedAndStillOffAfterExitAndRestart() throws Exception {
        clearRecordStore();
        startToMenu();
        pickMenuEntry(2);
        waitForState(9);
        press(DOWN);
        assertEquals(1, GameScreen.musicSetting);
        assertFalse(GameScreen.musicEnabled);
        assertNull(screen.player);
        press(UP);
        assertTrue(GameScreen.musicEnabled);
        assertNotNull(screen.player);
        press(DOWN);
        press(RIGHT_SOFT);
        waitForState(2);

        pickMenuEntry(6);
        waitForExit();

        // Zeroing the field in memory means the 1 seen after the restart can only come from the
        // record store.
        GameScreen.musicSetting = 0;
        startToMenu();
        assertEquals(1, GameScreen.musicSetting);
        assertFalse(GameScreen.musicEnabled);
        assertNull(screen.player);
    }
}
