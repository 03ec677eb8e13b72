/*
 * Exercises the forum, the ranking, score upload, the game-centre page and the paid offers, each
 * through the main or system menu. The forum and ranking come from QQForum_2, which keeps each
 * uploaded score as "score|name" and answers the ranking best first, and Billing.pay simply
 * returns the static paid flag. A new emulator is started before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The forum, ranking, score upload, web page and paid offers, with the stand-ins of stubs/. */
public class ServicesTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        emu = Emu.start(home.getRoot());
    }

    @Test
    public void qqCommunityOpensAndReturns() throws Exception {
        emu.mainMenu();
        emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.openForum");
        Object forum = emu.get("GameMenus", "forum");
        assertTrue((Boolean) emu.call(forum, "isInForumBBS"));
        // The key goes straight to the forum canvas, whose keyPressed clears its forum flag and
        // gives the display back to the game canvas.
        emu.call(forum, "keyPressed", (int) Emu.FIRE);
        // The pause gives the game time to leave openForum before the checks that follow.
        Thread.sleep(800);
        assertFalse((Boolean) emu.call(forum, "isInForumBBS"));
        assertFalse(emu.in("GameMenus.openForum"));
        emu.waitIn("GameMenus.runMainMenu");
    }

    private void openRanking() throws Exception {
        emu.mainMenu();
        // Four DOWNs and FIRE open the fifth main-menu entry.
        emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.showRanking");
    }

    @Test
    public void scoreUploadRefusesZeroAndTheRankingShowsUploadedScores() throws Exception {
        openRanking();
        // No score has been uploaded in this run yet, so the ranking is empty.
        assertEquals(0, ((String[]) emu.get("GameMenus", "rankings")).length);
        emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.showRanking");
        emu.mainMenu();
        // Four UPs undo the DOWNs of openRanking, so newGame starts from the entry it expects.
        emu.keys(Emu.UP, Emu.UP, Emu.UP, Emu.UP);
        emu.newGame();
        emu.systemMenu(8);
        // The first upload is tried with no wins, which the test expects to be refused with a
        // message.
        emu.pressUntil(Emu.FIRE, "GameMenus.choose");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.FIRE, "GameMenus.uploadScore");
        // With three wins the uploaded score is 30, which uploadScoreGate keeps as "30|" plus the
        // device name and which the ranking later shows as its only entry.
        emu.set("Game", "wins", 3);
        emu.key(Emu.FIRE);
        emu.pressUntil(Emu.FIRE, "GameMenus.choose");
        emu.key(Emu.FIRE);
        emu.pressWhile(Emu.FIRE, "GameMenus.uploadScore");
        emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.runShop");
        emu.onMap();
        // System entry 10 with its confirmation returns to the main menu, where openRanking
        // begins.
        emu.systemMenu(10);
        emu.waitIn("GameMenus.confirm");
        emu.key(Emu.FIRE);
        openRanking();
        String[] rankings = (String[]) emu.get("GameMenus", "rankings");
        assertEquals(1, rankings.length);
        assertTrue(rankings[0].startsWith("30|"));
    }

    @Test
    public void qqGameCentreAsksTheHostToOpenItsPage() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // The host reports the page request through Message, so every title and text shown is
        // collected and then searched for the expected page address.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                asked.add(title + " " + text);
            }
        });
        emu.mainMenu();
        emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Thread.sleep(1500);
        assertTrue(asked.toString(), asked.toString().contains("http://localhost/qqgame"));
        emu.waitIn("GameMenus.runMainMenu");
    }

    // The system menu's offers, then the treasure upgrade of the character menu.
    private void buyOffers() throws Exception {
        // Entries 1, 2, 3 and 6 each go through the confirmation, the resulting message and out of
        // runShop back to the map; Billing.pay decides whether each one takes effect.
        for (int entry : new int[] {1, 2, 3, 6}) {
            emu.systemMenu(entry);
            emu.pressWhile(Emu.FIRE, "GameMenus.confirm");
            emu.pressWhile(Emu.FIRE, "GameMenus.showMessage");
            emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.runShop");
            emu.onMap();
        }
        emu.characterTab(3);
        emu.waitIn("GameMenus.runUpgradeMenu");
        // FIRE, DOWN and FIRE in the upgrade menu choose the treasure upgrade.
        emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
    }

    @Test
    public void paidOffersTakeEffectOncePaid() throws Exception {
        emu.newGame();
        // Set before buying, so every Billing.pay call answers true.
        emu.set("Billing", "paid", true);
        Object hero = ((Object[]) emu.get("Game", "heroes"))[0];
        buyOffers();
        Object team = emu.get("Game", "team");
        assertEquals(1, emu.call(team, "getCount", 0, 6));
        assertEquals(2, emu.getInt("Game", "expRate"));
        // The paid level offer is checked as a lower bound of 4, since the exact level is not
        // fixed here.
        assertTrue(emu.getInt(hero, "level") >= 4);
        assertTrue((Boolean) emu.get("Game", "canFly"));
    }

    @Test
    public void paidOffersAreRefusedWhileUnpaid() throws Exception {
        emu.newGame();
        Object hero = ((Object[]) emu.get("Game", "heroes"))[0];
        int level = emu.getInt(hero, "level");
        buyOffers();
        Object team = emu.get("Game", "team");
        // While unpaid, nothing bought may change: the counts, exp rate, level, flight and unlock
        // 3 keep their starting values.
        assertEquals(1, emu.call(team, "getCount", 0, 5));
        assertEquals(0, emu.call(team, "getCount", 0, 6));
        assertEquals(1, emu.getInt("Game", "expRate"));
        assertEquals(level, emu.getInt(hero, "level"));
        assertFalse((Boolean) emu.get("Game", "canFly"));
        assertFalse((Boolean) emu.call("Game", "hasUnlock", 3));
    }
}
