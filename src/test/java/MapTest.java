/*
 * Plays the first level's map on the running MIDlet from a new game. Tests put the leader beside a
 * chest, NPC, door or merchant by setting posX and posY, press keys, and let Emu.onMap confirm the
 * screens that follow until the leader walks again. They then compare money, item counts, Game
 * statics, actor fields and record store names with the values read before. Each test has its own
 * record store folder, so values read first are those of a fresh game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The map jobs of the first level, played with keys on the running MIDlet. */
public class MapTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        startNewGame();
    }

    private int money() throws Exception {
        return (Integer) emu.call(team, "getMoney");
    }

    /**
     * Counts items of group 1 by id: 0 is pills, 3 is ore.
     */
    private int items(int id) throws Exception {
        return (Integer) emu.call(team, "getCount", 1, id);
    }

    @Test
    public void walkingStopsAtWalls() throws Exception {
        emu.hold(Emu.UP, 600);
        assertTrue(emu.getInt(emu.leader(), "posY") < 380);
        emu.hold(Emu.LEFT, 3000);
        int x = emu.getInt(emu.leader(), "posX");
        emu.hold(Emu.LEFT, 800);
        assertEquals(x, emu.getInt(emu.leader(), "posX"));
        assertTrue(x >= 16);
    }

    @Test
    public void chestGivesItsContentsOnce() throws Exception {
        int money = money();
        int ore = items(3);
        emu.moveLeader(48, 260);
        emu.key(Emu.FIRE);
        emu.onMap();
        assertEquals(money + 30, money());
        assertEquals(ore + 1, items(3));
        emu.key(Emu.FIRE);
        emu.onMap();
        assertEquals(money + 30, money());
        assertEquals(ore + 1, items(3));
    }

    @Test
    public void lockedChestSaysSo() throws Exception {
        int money = money();
        emu.moveLeader(264, 76);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.onMap();
        assertEquals(money, money());
    }

    @Test
    public void talkingToAnNpcShowsItsDialogue() throws Exception {
        emu.moveLeader(56, 312);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showDialog");
        emu.onMap();
        assertEquals(1, emu.call("Game", "getVar", 0));
    }

    @Test
    public void doorsLeadToTheNextMapAndBack() throws Exception {
        emu.moveLeader(160, 48);
        emu.onMap();
        assertEquals(2, emu.getInt("Game", "currentMap"));
        emu.moveLeader(120, 310);
        emu.onMap();
        assertEquals(1, emu.getInt("Game", "currentMap"));
        assertEquals(64, emu.getInt(emu.leader(), "posY"));
    }

    @Test
    public void flightIsRefusedUntilBought() throws Exception {
        emu.key('9');
        emu.waitIn("GameMenus.showMessage");
        emu.onMap();
        assertNotEquals(8, emu.getInt(emu.leader(), "state"));
    }

    @Test
    public void key7ReplaysTheStoryHint() throws Exception {
        assertFalse("".equals(emu.get("Game", "hintText")));
        emu.key('7');
        emu.waitIn("GameMenus.showDialog");
        emu.onMap();
    }

    @Test
    public void softKeysOpenTheMenusAndCloseBackToTheMap() throws Exception {
        emu.key(Emu.LEFT_SOFT);
        emu.waitIn("GameMenus.runShop");
        emu.key(Emu.RIGHT_SOFT);
        emu.onMap();
        emu.key(Emu.RIGHT_SOFT);
        emu.waitIn("GameMenus.runBattleMenu");
        emu.key(Emu.RIGHT_SOFT);
        emu.onMap();
    }

    /**
     * FIRE talks to the merchant, FIRE takes the first choice to open the shop, and FIRE FIRE try
     * to buy the first item. The right soft key then leaves the shop.
     */
    private void buyOnePill() throws Exception {
        emu.moveLeader(56, 132);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.chooseWithHeader");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.runItemShop");
        emu.keys(Emu.FIRE, Emu.FIRE);
        emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.runItemShop");
        emu.onMap();
    }

    @Test
    public void merchantChoiceOpensTheShopWhichSellsOnlyForMoney() throws Exception {
        int pills = items(0);
        buyOnePill();
        assertEquals(pills, items(0));
        emu.call(team, "setMoney", 500);
        buyOnePill();
        assertTrue(money() < 500);
        assertEquals(pills + 1, items(0));
    }

    @Test
    public void scriptedSaveWritesASlot() throws Exception {
        emu.moveLeader(264, 396);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.chooseSaveSlot");
        emu.key(Emu.FIRE);
        emu.onMap();
        assertTrue(emu.recordStores().contains("save0"));
    }

    @Test
    public void questMarkerPointsAtTheElderAfterTheHint() throws Exception {
        assertEquals(3, emu.getInt(emu.get("Game", "currentScreen"), "markerIndex"));
    }

    @Test
    public void hermitShakesTheScreenAndShowsAStoryPanel() throws Exception {
        emu.moveLeader(160, 48);
        emu.onMap();
        emu.moveLeader(120, 112);
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showPanel");
        assertTrue(emu.getInt("Input", "shakeTimer") > 0);
        emu.onMap();
    }

    @Test
    public void startScriptSetsTheLevelMusic() throws Exception {
        assertEquals(4, emu.getInt("Game", "fieldMusic"));
    }

    @Test
    public void musicMissingFromTheSoundPackIsSkipped() throws Exception {
        emu.call("GameUtils", "playSound", 8, true);
        assertNull(emu.get("GameUtils", "musicPlayer"));
        emu.call("GameUtils", "playSound", 4, true);
        assertNotNull(emu.get("GameUtils", "musicPlayer"));
    }

    @Test
    public void copiesOfAnActorGrowTheLevelPastItsSpareSlots() throws Exception {
        // copied while a battle is drawn, as script 0x14 does, and drawn on the map after it
        emu.fightMapEnemy();
        Object screen = emu.get("Game", "currentScreen");
        // Actor 7 of the level is copied; count is read first so the growth can be measured
        // exactly.
        Object stone = ((Object[]) emu.get(screen, "actors"))[7];
        int count = emu.getInt(screen, "actorCount");
        // Thirty copies at 200,60 are more than the level's spare slots.
        for (int i = 0; i < 30; i++) emu.call(screen, "spawnActor", stone, 0, 200, 60);
        // The charm ends the battle as in theEscapeCharmFlees, so the copies are then drawn on the
        // map.
        emu.keys(Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.pickBattleItem");
        emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        emu.onMap();
        // Every one of the 30 copies must still be counted.
        assertEquals(count + 30, emu.getInt(screen, "actorCount"));
    }
}
