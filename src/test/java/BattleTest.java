/*
 * Fights battles on the running MIDlet through Emu. Each test starts a new game, opens the map
 * enemy's battle with fightMapEnemy, presses keys, and reads or sets the game's fields by
 * reflection to check the outcome. Keys are sent only after waitIn sees the game thread inside the
 * named menu method, so each press reaches the screen it is meant for. Fixed sleeps give an action
 * time to play out before its result is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles against the map enemy and the scripted boss, fought with keys. */
public class BattleTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        startNewGame();
    }

    /**
     * Goes through BattleScene's static instance, so it is read after fightMapEnemy has opened the
     * battle under test; the first unit is the one a single FIRE on the target list picks.
     */
    private Object enemy() throws Exception {
        Object scene = emu.get("BattleScene", "instance");
        return ((Object[]) emu.get(emu.get(scene, "enemy"), "units"))[0];
    }

    /**
     * Group 1 is where these tests count consumables by id, e.g. 0 for pills and 6 for charms.
     */
    private int items(int id) throws Exception {
        return (Integer) emu.call(team, "getCount", 1, id);
    }

    @Test
    public void attackHitsTheChosenEnemy() throws Exception {
        // FIRE takes the command under the cursor, then the target list opens and FIRE hits its
        // first entry; the sleep lets the blow land before hp is read.
        emu.fightMapEnemy();
        Object enemy = enemy();
        int hp = emu.getInt(enemy, "hp");
        emu.key(Emu.FIRE);
        emu.waitIn("Army.listTargets");
        emu.key(Emu.FIRE);
        Thread.sleep(1500);
        assertTrue(emu.getInt(enemy, "hp") < hp);
    }

    @Test
    public void victoryPaysMoneyAndExperience() throws Exception {
        // Two FIREs attack the first target, and FIRE is then pressed until the result list shows.
        // The last check also passes on a higher level, so a level-up counts as a gain.
        int exp = emu.getInt(hero, "exp");
        emu.fightMapEnemy();
        emu.keys(Emu.FIRE, Emu.FIRE);
        emu.pressUntil(Emu.FIRE, "GameMenus.runPagedList");
        emu.onMap();
        assertEquals(1, emu.getInt("Game", "wins"));
        assertTrue((Integer) emu.call(team, "getMoney") > 0);
        assertTrue(emu.getInt(hero, "exp") > exp || emu.getInt(hero, "level") > 1);
    }

    @Test
    public void skillCostIsCheckedBeforeCasting() throws Exception {
        emu.fightMapEnemy();
        emu.set(hero, "mp", 0);
        emu.keys(Emu.LEFT, Emu.FIRE);
        emu.waitIn("GameMenus.pickUsableItem");
        emu.key(Emu.FIRE);
        emu.waitIn("GameMenus.showMessage");
        emu.pressWhile(Emu.RIGHT_SOFT, "GameMenus.pickUsableItem");
        assertEquals(0, emu.getInt(hero, "mp"));
        emu.set(hero, "mp", 60);
        emu.waitIn("GameMenus.chooseCommand");
        emu.keys(Emu.LEFT, Emu.FIRE);
        emu.waitIn("GameMenus.pickUsableItem");
        emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        Thread.sleep(1500);
        assertEquals(50, emu.getInt(hero, "mp"));
    }

    @Test
    public void anEnemyUsesALimitedSkillNoMoreThanItsLimit() throws Exception {
        emu.fightMapEnemy();
        Object enemy = enemy();
        // skill 3, usable once a battle, is what the enemy tries whenever it acts
        ((int[][]) emu.get("UnitDataTable", "skillInts"))[3][0] = 1;
        // Slot 0 has chance 0 and slot 1, skill 3, has chance 100; with skillRate 100 and fresh
        // zero use counts, only the limit can keep the enemy from casting.
        emu.set(enemy, "skillIds", new short[] {0, 3});
        emu.set(enemy, "skillChances", new short[] {0, 100});
        emu.set(enemy, "skillUseCounts", new short[2]);
        emu.set(enemy, "skillRate", (short) 100);
        // High hp, maxHp and mp keep the enemy alive and able to pay through all four rounds.
        for (String stat : new String[] {"hp", "maxHp", "mp"}) emu.set(enemy, stat, 999);
        // Each round is attack, target, then FIRE on the hero once pickUnit returns, ending at the
        // command cross; four rounds give the enemy four turns but one use is allowed.
        for (int round = 0; round < 4; round++) {
            emu.key(Emu.FIRE);
            emu.waitIn("Army.listTargets");
            emu.key(Emu.FIRE);
            emu.waitIn("PlayerTeam.pickUnit");
            emu.key(Emu.FIRE);
            emu.waitIn("GameMenus.chooseCommand");
        }
        assertEquals(1, ((short[]) emu.get(enemy, "skillUseCounts"))[1]);
    }

    @Test
    public void usingAnItemSpendsIt() throws Exception {
        emu.fightMapEnemy();
        int pills = items(0);
        emu.keys(Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.pickBattleItem");
        emu.keys(Emu.FIRE, Emu.FIRE);
        Thread.sleep(1500);
        assertEquals(pills - 1, items(0));
    }

    @Test
    public void theEscapeCharmFlees() throws Exception {
        emu.fightMapEnemy();
        int charms = items(6);
        emu.keys(Emu.DOWN, Emu.FIRE);
        emu.waitIn("GameMenus.pickBattleItem");
        emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        emu.onMap();
        assertEquals(charms - 1, items(6));
        assertEquals(1, emu.getInt("Game", "flees"));
        assertEquals(0, emu.getInt("Game", "wins"));
    }

    @Test
    public void theBattleShopSellsForMoney() throws Exception {
        emu.fightMapEnemy();
        emu.call(team, "setMoney", 500);
        emu.keys(Emu.RIGHT, Emu.FIRE);
        emu.waitIn("GameMenus.runBattleShop");
        emu.keys(Emu.FIRE, Emu.FIRE);
        assertTrue((Integer) emu.call(team, "getMoney") < 500);
    }

    @Test
    public void oneHitKillIsRefusedWhileUnpaid() throws Exception {
        emu.fightMapEnemy();
        Object enemy = enemy();
        int hp = emu.getInt(enemy, "hp");
        emu.keys(Emu.UP, Emu.FIRE);
        Thread.sleep(1000);
        emu.waitIn("GameMenus.chooseCommand");
        assertEquals(hp, emu.getInt(enemy, "hp"));
        assertTrue((Boolean) emu.get(enemy, "alive"));
    }

    @Test
    public void scriptedBossBattleLetsTheEnemiesAct() throws Exception {
        emu.moveLeader(160, 234);
        emu.pressUntil(Emu.FIRE, "PlayerTeam.pickUnit");
        int hp = emu.getInt(hero, "hp");
        emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
        emu.waitIn("PlayerTeam.pickUnit");
        assertTrue(emu.getInt(hero, "hp") < hp);
    }
}
