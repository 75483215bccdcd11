package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameHost.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Menu entry 5 hands the portal's address to the phone, then the game exits. */
public class WebsiteTest {

    @Test
    public void websiteEntryRequestsThePortalAndExits() throws Exception {
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        clearRecordStore();
        startToMenu();
        pickMenuEntry(5);
        long end = System.currentTimeMillis() + 5000;
        while ((MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet || messages.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse("the MIDlet ended", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        assertEquals(1, messages.size());
        assertEquals("MIDlet requests that the device handle the following URL: http://wap.game-portal.example", messages.get(0));
    }
}
