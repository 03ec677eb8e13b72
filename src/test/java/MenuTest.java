/*
 * Drives the character menu tabs, the bag, forging and a system menu view on the running MIDlet.
 * Tests give the party goods with addEquip or addItem, or set hero fields by reflection. They open
 * a tab with characterTab or an entry with systemMenu, wait for the menu method, then send keys.
 * Results are read as counts per group (0 for equipment, 1 for items) and as hero or Game fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The character menu, the bag, forging and the system menu's views, driven with keys. */
public class MenuTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        startNewGame();
    }

    private int count(int group, int id) throws Exception {
        return (Integer) emu.call(team, "getCount", group, id);
    }

    @Test
    public void equipmentScreenPutsOnArmour() throws Exception {
        emu.call(team, "addEquip", 0, 1);
        emu.characterTab(0);
        emu.waitIn("GameMenus.runEquipmentMenu");
        emu.keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        short[] slots = (short[]) emu.get(hero, "equipSlots");
        assertEquals(1, slots[1]);
        assertEquals(0, count(0, 1));
        // the cap completes the cloth set, whose bonus piece takes slot 6; taking the cap off ends it
        emu.keys(Emu.LEFT, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.FIRE, "GameMenus.showMessage");
        assertEquals(8, slots[6]);
        // Three more FIREs take the cap off. Slot 0 and the set slot 6 must both read -1, and
        // equipment 0 must be back in the bag.
        emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        assertEquals(-1, slots[0]);
        assertEquals(-1, slots[6]);
        assertEquals(1, count(0, 0));
    }

    @Test
    public void skillListOfAHeroWithoutSkillsTakesKeys() throws Exception {
        emu.set(hero, "skillIds", new short[0]);
        emu.characterTab(4);
        emu.waitIn("GameMenus.runSkillUse");
        emu.keys(Emu.FIRE, Emu.UP, Emu.FIRE, Emu.RIGHT_SOFT, Emu.RIGHT_SOFT);
        emu.waitIn("GameMenus.runBattleMenu");
    }

    @Test
    public void bagUsesAHealingItem() throws Exception {
        emu.set(hero, "hp", 10);
        int pills = count(1, 0);
        emu.characterTab(1);
        emu.waitIn("GameMenus.runItemMenu");
        for (int code : new int[] {Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.FIRE}) {
            emu.key(code);
            Thread.sleep(500);
        }
        Thread.sleep(1000);
        assertEquals(pills - 1, count(1, 0));
        assertEquals(70, emu.getInt(hero, "hp"));
    }

    @Test
    public void forgingSpendsTheMaterialAndTheSwordOnlyOnSuccess() throws Exception {
        emu.call(team, "addItem", 3, 1);
        emu.characterTab(1);
        emu.waitIn("GameMenus.runItemMenu");
        emu.keys(Emu.RIGHT, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.runForge");
        emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.FIRE, "GameMenus.showMessage");
        assertEquals(0, count(1, 3));
        boolean made = count(0, 7) == 1;
        assertEquals(made ? 1 : 2, count(0, 2));
    }

    @Test
    public void meridiansLearnASkillForPointsAndSellNoneUnpaid() throws Exception {
        emu.characterTab(2);
        emu.waitIn("GameMenus.runLevelUp");
        emu.keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        emu.waitIn("GameMenus.choose");
        emu.key(Emu.FIRE);
        assertEquals(1, ((short[]) emu.get(hero, "skillIds")).length);
        emu.set(hero, "unusedPoints", (short) 1);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.choose");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.FIRE, "GameMenus.showMessage");
        assertEquals(7, ((short[]) emu.get(hero, "skillIds"))[1]);
        assertEquals(0, emu.getInt(hero, "unusedPoints"));
    }

    @Test
    public void achievementsAreListed() throws Exception {
        emu.systemMenu(7);
        emu.waitIn("GameMenus.showRankInfo");
        assertEquals(8, ((String[]) emu.call("Game", "getAchievements")).length);
    }

    @Test
    public void tasksListTheStartedTask() throws Exception {
        emu.moveLeader(56, 312);
        emu.key(Emu.FIRE);
        emu.onMap();
        int started = ((int[]) emu.get("Game", "taskProgress"))[5];
        assertTrue(started > 0 && started < 100);
        emu.characterTab(6);
        emu.waitIn("GameMenus.runEquipView");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showItemDetail");
    }
}
