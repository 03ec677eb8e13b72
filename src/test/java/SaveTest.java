/*
 * Drives the running game by key presses to check that a save restores the map, the leader's
 * position, money, two item counts and the first hero's level and experience. It also checks that
 * continuing from an empty slot leaves the main menu up, and that a changed setting outlives a
 * restart. Each test starts the emulator on the home root, and the restart test reuses that root
 * so the stored record can be read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Save slots and the settings record, through the menus of the running MIDlet. */
public class SaveTest extends GameTestBase {
    /**
     * Returns eight values in a fixed order so that two snapshots can be compared with
     * assertArrayEquals: map, leader x and y, money, the counts from team.getCount(1, 3) and
     * getCount(0, 2), and the first hero's level and exp.
     */
    private int[] state() throws Exception {
        Object team = emu.get("Game", "team");
        Object hero = ((Object[]) emu.get("Game", "heroes"))[0];
        return new int[] {emu.getInt("Game", "currentMap"), emu.getInt(emu.leader(), "posX"),
                emu.getInt(emu.leader(), "posY"), (Integer) emu.call(team, "getMoney"),
                (Integer) emu.call(team, "getCount", 1, 3), (Integer) emu.call(team, "getCount", 0, 2),
                emu.getInt(hero, "level"), emu.getInt(hero, "exp")};
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() throws Exception {
        emu = Emu.start(home.getRoot());
        emu.newGame();
        emu.moveLeader(48, 260);
        emu.key(Emu.FIRE);
        emu.onMap();
        emu.moveLeader(100, 300);
        // The snapshot is taken after the last move, so any change between here and the save would
        // fail the final comparison.
        int[] saved = state();
        emu.systemMenu(4);
        emu.waitIn("GameMenus.chooseSaveSlot");
        emu.key(Emu.FIRE);
        // The first FIRE picks the first slot; FIRE is then held through the slot chooser and the
        // saved message until both are gone.
        emu.pressWhile(Emu.FIRE, "GameMenus.chooseSaveSlot");
        emu.pressWhile(Emu.FIRE, "GameMenus.showMessage");
        // Five UPs and FIRE reach the system entry that asks for confirmation; confirming it leads
        // back to the main menu.
        emu.keys(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
        emu.waitIn("GameMenus.confirm");
        emu.key(Emu.FIRE);
        emu.mainMenu();
        // DOWN and FIRE on the main menu open the slot chooser for loading, and FIRE loads the
        // first slot, the one just written.
        emu.keys(Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.chooseSaveSlot");
        emu.key(Emu.FIRE);
        emu.onMap();
        assertArrayEquals(saved, state());
    }

    @Test
    public void continuingFromAnEmptySlotSaysSoAndStaysInTheMenu() throws Exception {
        emu = Emu.start(home.getRoot());
        emu.mainMenu();
        emu.keys(Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.chooseSaveSlot");
        // No save exists in a fresh home, so picking the first slot shows a message instead of
        // loading.
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.chooseSaveSlot");
        emu.waitIn("GameMenus.runMainMenu");
        // gameState 1 is the value StartTest expects at the main menu, so nothing was loaded.
        assertEquals(1, emu.getInt("Game", "gameState"));
    }

    @Test
    public void settingsStaySetAfterARestart() throws Exception {
        emu = Emu.start(home.getRoot());
        emu.mainMenu();
        int volume = ((int[]) emu.get("GameMenus", "settingValues"))[0];
        emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.settingsMenu");
        // LEFT changes the first setting and LEFT_SOFT accepts it; FIRE is then pressed until the
        // settings menu closes.
        emu.keys(Emu.LEFT, Emu.LEFT_SOFT);
        emu.pressWhile(Emu.FIRE, "GameMenus.settingsMenu");
        int changed = ((int[]) emu.get("GameMenus", "settingValues"))[0];
        assertNotEquals(volume, changed);
        // Stopping and starting again on the same root means the value can only come from the
        // stored record.
        emu.stop();
        emu = Emu.start(home.getRoot());
        emu.mainMenu();
        assertEquals(changed, ((int[]) emu.get("GameMenus", "settingValues"))[0]);
    }
}
