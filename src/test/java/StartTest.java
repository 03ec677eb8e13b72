/*
 * Starts a fresh emulator before each test and checks start-up, new game, quitting through the
 * system menu, help and about, exit, and defeat. Start-up must land in the main menu with
 * gameState 1 and a team already made. A new game must enter map 1 with hero type 0 in the lead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Start, new game, back to the main menu, exit, and defeat, through the running MIDlet. */
public class StartTest extends GameTestBase {

    @Before
    public void start() throws Exception {
        emu = Emu.start(home.getRoot());
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        emu.waitIn("GameMenus.runMainMenu");
        assertEquals(1, emu.getInt("Game", "gameState"));
        assertNotNull(emu.get("Game", "team"));
    }

    @Test
    public void newGameEntersTheFirstMap() throws Exception {
        emu.newGame();
        assertEquals(1, emu.getInt("Game", "currentMap"));
        assertNotNull(emu.leader());
        assertEquals(0, emu.heroType(0));
    }

    @Test
    public void systemMenuQuitsToTheMainMenu() throws Exception {
        emu.newGame();
        emu.key(Emu.LEFT_SOFT);
        emu.waitIn("GameMenus.runShop");
        // From the system menu, UP wraps to the quit entry, and confirming it returns to the main
        // menu.
        emu.keys(Emu.UP, Emu.FIRE);
        emu.waitIn("GameMenus.confirm");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.runMainMenu");
        assertEquals(1, emu.getInt("Game", "gameState"));
    }

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        emu.mainMenu();
        // Entries 6 and 7 are reached by counting DOWNs from the top, and the matching UPs
        // afterwards put the cursor back at the top for the next pass.
        for (int entry = 6; entry <= 7; entry++) {
            for (int i = 0; i < entry; i++) emu.key(Emu.DOWN);
            emu.key(Emu.FIRE);
            emu.waitIn("GameMenus.showCredits");
            emu.key(Emu.RIGHT_SOFT);
            emu.waitIn("GameMenus.runMainMenu");
            assertFalse(emu.in("GameMenus.showCredits"));
            for (int i = 0; i < entry; i++) emu.key(Emu.UP);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        emu.mainMenu();
        emu.keys(Emu.UP, Emu.FIRE);
        // Exit opens no menu to wait in, so the test sleeps and then reads the exiting flag of
        // Input.
        Thread.sleep(1000);
        assertTrue((Boolean) emu.get("Input", "exiting"));
    }

    @Test
    public void defeatReturnsToTheMainMenu() throws Exception {
        emu.newGame();
        Object[] heroes = (Object[]) emu.get("Game", "heroes");
        // Every hero is left at 1 hp, so the fight started by walking to 160, 234 is lost; FIRE is
        // pressed into the battle rounds and on until the main menu appears.
        for (Object hero : heroes) emu.set(hero, "hp", 1);
        emu.moveLeader(160, 234);
        emu.pressUntil(Emu.FIRE, "BattleScene.runRounds");
        emu.pressUntil(Emu.FIRE, "GameMenus.runMainMenu");
        assertEquals(1, emu.getInt("Game", "gameState"));
    }
}
