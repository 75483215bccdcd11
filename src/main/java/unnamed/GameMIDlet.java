package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import operator.PaymentService;

/**
 * The MIDlet the host starts. It shows the one GameScreen, whose loop calls quitApp when it ends.
 */
public final class GameMIDlet extends MIDlet {

    private static GameMIDlet instance;
    private GameScreen screen;

    public GameMIDlet() {
        // quitApp reaches the MIDlet through this field, so it works only once the host has
        // constructed it.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each pause; the screen is built once and then only shown
        // again.
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** Hands the order to the operator's payment service; it throws when the order is not paid. */
    public void sendPayment(String code, int price) throws Exception {
        PaymentService.pay(code, price);
    }
}
