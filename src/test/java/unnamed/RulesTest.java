/*
 * Holds the game at its menu with the screen marked hidden, and calls GameScreen's internals
 * directly, mostly by method name through GameHost.call. It covers the key bits set on press and
 * release, the edge bits of updateKeyState, wrapText, readLayer, the map and sprite data of every
 * level, and the record store's save rule.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: key bits and edges, text wrapping and the record store. */
public class RulesTest {

    @BeforeClass
    public static void startAndHold() throws Exception {
        clearRecordStore();
        startToMenu();
        // the loop stops updating while the screen is hidden, so nothing else touches the keys
        GameScreen.showing = false;
        frames(3);
    }

    @AfterClass
    public static void release() {
        // showing is a static field, so it is set back once this class is done.
        GameScreen.showing = true;
    }

    @Test
    public void keypadAndJoystickShareBitsAndReleaseClearsOnlyItsBit() {
        // The three presses make 0x1002. Releasing 54 takes away 0x02 and leaves 0x1000 from the
        // other keys, so a release clears only its own bit and not every bit held.
        GameScreen.clearKeys();
        screen.keyPressed(-4);
        screen.keyPressed(54);
        screen.keyPressed(57);
        assertEquals(0x1002, GameScreen.keyBits);
        screen.keyReleased(54);
        assertEquals(0x1000, GameScreen.keyBits);
        screen.keyPressed(FIRE);
        screen.keyPressed(LEFT_SOFT);
        screen.keyPressed(RIGHT_SOFT);
        screen.keyReleased(53);
        assertEquals(0x1000 | 0x2000 | 0x800, GameScreen.keyBits);
        GameScreen.clearKeys();
        assertEquals(0, GameScreen.keyBits);
    }

    @Test
    public void aHeldKeyGivesOneEdge() throws Exception {
        Class[] types = {int.class};
        // updateKeyState compares against the bits of the previous call, so a key held over two
        // calls gives its edge only once: 0x20 gives 0x20 and then 0, and 0x22 gives only the new
        // 0x02.
        call(null, "updateKeyState", types, new Object[] {new Integer(0x20)});
        assertEquals(0x20, GameScreen.keyPressedBits);
        call(null, "updateKeyState", types, new Object[] {new Integer(0x20)});
        assertEquals(0, GameScreen.keyPressedBits);
        call(null, "updateKeyState", types, new Object[] {new Integer(0x22)});
        assertEquals(0x02, GameScreen.keyPressedBits);
        GameScreen.clearKeys();
        assertEquals(0, GameScreen.keyPrevBits | GameScreen.keyPressedBits);
    }

    /**
     * Calls wrapText with the small font and with comma, full stop and newline as the break
     * characters.
     */
    private static Vector wrap(String text, int width) throws Exception {
        return (Vector) call(null, "wrapText", new Class[] {String.class, Font.class, int.class, String.class},
                new Object[] {text, GameScreen.smallFont, new Integer(width), ",.\n"});
    }

    @Test
    public void wrappingBreaksAfterPunctuationAtNewlinesAndAtTheWidth() throws Exception {
        Font font = GameScreen.smallFont;
        // The width fits "aaaa,bb", so the line breaks after the comma rather than in the middle
        // of bbbb.
        Vector lines = wrap("aaaa,bbbb", font.stringWidth("aaaa,bb"));
        assertEquals("aaaa,", lines.elementAt(0));
        assertEquals("bbbb", lines.elementAt(1));
        lines = wrap("ab\ncd", 200);
        assertEquals(2, lines.size());
        assertEquals("ab", lines.elementAt(0));
        assertEquals("cd", lines.elementAt(1));
        // the game's texts are of equal-width characters, and the width search relies on that
        String text = "mmmmmmmmmmmmmmmmmmmmmmmmmm";
        // Eight m plus one pixel fits eight characters to a line, so the 26 letters give lines of
        // 8, 8, 8 and 2, and joining them must give back the text with nothing dropped.
        int width = font.stringWidth("mmmmmmmm") + 1;
        lines = wrap(text, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); ++i) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= width);
            joined.append(lines.elementAt(i));
        }
        assertEquals(4, lines.size());
        assertEquals(text, joined.toString());
    }

    @Test
    public void anAbsentMapLayerReadsOnlyItsFlag() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5}));
        Class[] types = {java.io.DataInputStream.class, int.class, int.class, int.class};
        Object[] args = {in, new Integer(4), new Integer(2), new Integer(2)};
        // The first call reads only the leading 0 and returns null. The second call starts at the
        // 1, which marks a present layer, and reads the next four bytes as two rows of two.
        assertEquals(null, call(null, "readLayer", types, args));
        byte[][] layer = (byte[][]) call(null, "readLayer", types, args);
        assertArrayEquals(new byte[] {2, 3}, layer[0]);
        assertArrayEquals(new byte[] {4, 5}, layer[1]);
    }

    @Test
    public void everyLevelLoadsWithSegmentsAndEveryKindHasItsStates() throws Exception {
        // loadImageData runs once before the levels and sprites below are read.
        call(screen, "loadImageData", new Class[0], new Object[0]);
        java.util.Set kinds = new java.util.HashSet();
        for (byte level = 1; level <= 5; ++level) {
            screen.currentLevel = level;
            call(screen, "loadMapData", new Class[0], new Object[0]);
            assertEquals(8, GameScreen.mapRows);
            // Each level has 8 rows, and the last row is mapColumns long.
            assertEquals(GameScreen.mapColumns, GameScreen.mapLayer[7].length);
            assertTrue(GameScreen.mapSegments.length >= 2);
            assertEquals(GameScreen.mapSegments[0][2] * GameScreen.tileWidth, GameScreen.cameraRightLimit);
            byte[][][] layouts = (byte[][][]) field(screen, "levelLayouts");
            // enemySprites holds one more slot than the first segment has spawn entries.
            assertEquals(1 + layouts[0].length, GameScreen.enemySprites.length);
            for (int segment = 0; segment < layouts.length; ++segment) {
                for (int spawn = 0; spawn < layouts[segment].length; ++spawn) {
                    // The first byte of each spawn entry is gathered as its kind, from every
                    // segment of every level, and the set must come to the eleven kinds listed
                    // below.
                    kinds.add(new Integer(layouts[segment][spawn][0]));
                }
            }
        }
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(new Integer[] {2, 3, 4, 5, 6, 9, 11, 12, 13, 14, 15})), kinds);
        String[] names = {"/hero.bin", "/zhadan.bin", "/boss1.bin", "/boss2.bin", "/boss3.bin", "/dashou.bin", "/paobing.bin",
            "/paobingzidan.bin", "/dashounagun.bin", "/daozhu.bin", "/diaobao.bin", "/yongtong.bin"};
        int[] states = {18, 1, 8, 6, 5, 7, 5, 2, 7, 6, 7, 7};
        for (int i = 0; i < names.length; ++i) {
            // Each sprite file is loaded with ten empty images. Every state must have at least one
            // frame, and every frame index must fall inside imageData.
            Sprite sprite = new Sprite(new javax.microedition.lcdui.Image[10], names[i], 0, 1, 1);
            assertEquals(names[i], states[i], sprite.animations.length);
            for (int state = 0; state < states[i]; ++state) {
                assertTrue(names[i], sprite.animations[state].length > 0);
                for (int frame = 0; frame < sprite.animations[state].length; ++frame) {
                    assertTrue(sprite.animations[state][frame] < GameData.imageData.length);
                }
            }
        }
    }

    @Test
    public void theSavedLevelIsOnlyRaised() throws Exception {
        // Deleting the store makes loadRecord find nothing, and savedLevel then comes out as
        // currentLevel 2.
        RecordStore.deleteRecordStore(GameScreen.recordStoreName);
        screen.currentLevel = 2;
        Class[] types = {int.class};
        call(screen, "loadRecord", types, new Object[] {new Integer(1)});
        assertEquals(2, screen.savedLevel);
        screen.currentLevel = 4;
        // Saving level 4 and then level 3 leaves 4 in the first byte, because the lower level does
        // not replace the higher one. saveRecord(2) then writes music setting 1 as the second
        // byte, giving {4, 1}.
        call(screen, "saveRecord", types, new Object[] {new Integer(1)});
        screen.currentLevel = 3;
        call(screen, "saveRecord", types, new Object[] {new Integer(1)});
        GameScreen.musicSetting = 1;
        call(screen, "saveRecord", types, new Object[] {new Integer(2)});
        RecordStore store = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
        assertArrayEquals(new byte[] {4, 1}, store.getRecord(1));
        store.closeRecordStore();
    }
}
