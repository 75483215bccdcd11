/*
 * Makes purchases in level 2 from the shop, through the quick keys and at the revive offer, and
 * records the screen states each purchase passes through. PaymentService refuses every order
 * unless a test sets it paid. Each purchase passes state 33 and then 103 when refused or 102 when
 * paid. The tests check the purchase code and price left in GameScreen and, when paid, the hero's
 * values. inPlay brings every test back to play, and unpaid resets the payment after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.ArrayList;
import java.util.List;

import operator.PaymentService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, the quick buys and the revive offer, through GameMIDlet.sendPayment. */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        clearRecordStore();
        startToMenu();
        startLevel(2);
        sendEnemiesAway();
    }

    @Before
    public void inPlay() throws Exception {
        // State 107 is where die leaves the game, so the hero's values are restored before going
        // back to the menu and restarting level 2.
        if (GameScreen.screenState == 107) {
            hero().energy = 220;
            hero().deathDone = false;
            hero().active = true;
            hero().animState = 0;
            press(RIGHT_SOFT);
            waitForState(2);
            startLevel(2);
            sendEnemiesAway();
        }
        waitForState(5);
    }

    @After
    public void unpaid() {
        // paid is static in PaymentService, so without this a paid test would make the next test's
        // purchases succeed.
        PaymentService.setPaid(false);
    }

    /** Records the screens that a purchase passes through, until it settles on the given one. */
    private static List<Integer> statesUntil(int last) throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        seen.add(new Integer(GameScreen.screenState));
        waitUntil("state " + last, () -> {
            Integer state = new Integer(GameScreen.screenState);
            // Only changes are added, so a state held over many frames appears once.
            if (!state.equals(seen.get(seen.size() - 1))) {
                seen.add(state);
            }
            // seen.size() > 1 stops the wait from ending at once when a purchase starts on the
            // state it must end on, such as 51 in the shop.
            return state.intValue() == last && seen.size() > 1;
        });
        return seen;
    }

    private static List<Integer> states(int... values) {
        List<Integer> list = new ArrayList<Integer>();
        for (int value : values) {
            list.add(new Integer(value));
        }
        return list;
    }

    private static void selectItem(int index) throws Exception {
        // The four items sit two by two: UP or DOWN picks the row and LEFT or RIGHT the column, so
        // index 3 takes DOWN then RIGHT, and index 0 takes UP then LEFT.
        press(index == 1 || index == 3 ? DOWN : UP);
        press(index >= 2 ? RIGHT : LEFT);
        frames(2);
        assertEquals(index, screen.shopItemIndex);
    }

    @Test
    public void shopFromPlayMovesItsCellAndAnUnpaidBuyFailsBackToTheShop() throws Exception {
        // Key 48 opens the shop from play.
        press(48);
        waitForState(51);
        selectItem(3);
        frames(5);
        assertTrue("the item's text scrolls", GameScreen.textScrollOffset > 0);
        selectItem(0);
        screen.keyPressed(LEFT_SOFT);
        // Refused, the purchase passes through 33 and 103 and comes back to the shop at 51.
        assertEquals(states(51, 33, 103, 51), statesUntil(51));
        screen.keyReleased(LEFT_SOFT);
        assertEquals("0001", GameScreen.purchaseCode);
        assertEquals(2, GameScreen.purchasePrice);
        press(RIGHT_SOFT);
        waitForState(5);
    }

    @Test
    public void quickBuysGoStraightToThePaymentAndBackToPlay() throws Exception {
        screen.keyPressed(35);
        assertEquals(states(5, 33, 103, 5), statesUntil(5));
        screen.keyReleased(35);
        assertEquals("0002", GameScreen.purchaseCode);
        assertEquals(4, GameScreen.purchasePrice);
        // The refused 0002 leaves the hero unshielded.
        assertFalse(hero().shielded);
        screen.keyPressed(42);
        assertEquals(states(5, 33, 103, 5), statesUntil(5));
        screen.keyReleased(42);
        assertEquals("0001", GameScreen.purchaseCode);
        assertEquals(2, GameScreen.purchasePrice);
    }

    private static void die() throws Exception {
        // The gunner of kind 6 is moved 3000 to the left for fallTo, then put back where it was.
        Enemy gunner = find(6);
        gunner.posX -= 3000;
        fallTo(gunner);
        gunner.posX += 3000;
    }

    @Test
    public void anUnpaidReviveShowsTheShopWhichLeadsBackToTheOffer() throws Exception {
        die();
        screen.keyPressed(LEFT_SOFT);
        assertEquals(states(107, 33, 103, 51), statesUntil(51));
        screen.keyReleased(LEFT_SOFT);
        assertEquals("0005", GameScreen.purchaseCode);
        assertEquals(4, GameScreen.purchasePrice);
        // a later paid item is no revive: it returns to the shop
        PaymentService.setPaid(true);
        screen.keyPressed(LEFT_SOFT);
        // Paid, the route takes 102 instead of 103 and still ends at the shop, 51.
        assertEquals(states(51, 33, 102, 51), statesUntil(51));
        screen.keyReleased(LEFT_SOFT);
        // RIGHT_SOFT leaves the shop for the revive offer at 107, which the next inPlay undoes.
        press(RIGHT_SOFT);
        waitForState(107);
    }

    @Test
    public void paidItemsTakeEffect() throws Exception {
        PaymentService.setPaid(true);
        press(48);
        waitForState(51);
        String[] codes = {"0001", "0002", "0003", "0004"};
        int[] prices = {2, 4, 4, 4};
        // Each item starts from energy 100, skill charge 100 and one grenade, so only its own
        // effect shows. Item 0 raises the skill charge to 220, item 2 the energy to 220 and item 3
        // the grenades to 4, while item 1 changes none of the three.
        for (int index = 0; index < 4; ++index) {
            Enemy hero = hero();
            hero.energy = 100;
            hero.skillCharge = 100;
            hero.grenadeCount = 1;
            selectItem(index);
            screen.keyPressed(LEFT_SOFT);
            assertEquals(states(51, 33, 102, 51), statesUntil(51));
            screen.keyReleased(LEFT_SOFT);
            assertEquals(codes[index], GameScreen.purchaseCode);
            assertEquals(prices[index], GameScreen.purchasePrice);
            int[] expected = {index == 2 ? 220 : 100, index == 0 ? 220 : 100, index == 3 ? 4 : 1};
            assertEquals(expected[0], hero.energy);
            assertEquals(expected[1], hero.skillCharge);
            assertEquals(expected[2], hero.grenadeCount);
        }
        // The shield and the ammo of 50 are checked after the loop, once all four items are
        // bought.
        assertTrue(hero().shielded);
        assertTrue(GameScreen.hasShield);
        assertEquals(50, hero().ammo);
        press(RIGHT_SOFT);
        waitForState(5);
    }

    @Test
    public void aPaidReviveStandsTheHeroUpAgain() throws Exception {
        PaymentService.setPaid(true);
        die();
        screen.keyPressed(LEFT_SOFT);
        // A paid revive passes 108 on its way back to play at 5, with the hero standing and at
        // full energy and skill charge again.
        assertEquals(states(107, 33, 102, 108, 5), statesUntil(5));
        screen.keyReleased(LEFT_SOFT);
        Enemy hero = hero();
        assertTrue(hero.active);
        assertFalse(hero.deathDone);
        assertEquals(0, hero.animState);
        assertEquals(220, hero.energy);
        assertEquals(220, hero.skillCharge);
    }
}
