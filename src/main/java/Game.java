import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Central static state: boot, title and level loop, map changes, saving and the data tables.
 * The static initialiser holds constants only: GameUtils reads sceneMusic while it initialises,
 * and Painter/GameMenus copy input in theirs, so everything else is set up in run().
 */
public class Game {

    // Start level: "/s0", entry 0
    public static final int START_LEVEL = 1;
    // Save slots shown by the slot picker
    public static final int SLOTS = 3;
    // What a granted offer gives: money (offer 11) and skill points (offer 7)
    public static final int PAID_MONEY = 10000;
    public static final int PAID_POINTS = 5;

    public static Input input;
    public static Graphics gfx;
    // The running level; null between levels and once the level is being left
    public static Painter2 currentScreen;

    // 1 = at the title (or leaving to it), 0 = playing
    public static int gameState = 1;
    public static int currentMap = -1;
    // Where the level loop goes next; nextX < 0 keeps the level's own placement
    private static int nextMap, nextX = -1, nextY, nextDir;
    // A slot read from the system menu, applied once the running level has ended
    private static byte[] pendingLoad;

    public static Hero[] heroes;
    public static PlayerTeam team;

    public static int loadingTip;
    public static int lineSpacing = 14;
    public static int fieldMusic;
    public static int playerValue;
    public static boolean noticePending = true;
    public static int currentSlot;

    // Bought features, bit n = offer n (kept in the system record)
    private static int unlocks;

    // Script variables and flags (saved per slot)
    private static int[] vars = new int[1024];
    public static boolean canFly;
    public static boolean flagF;
    public static boolean flagD;
    public static int hintIcon;
    public static String hintText = "";
    public static int bonusCount;
    public static int escapeEnabled = 1;
    public static int maxLevel;
    public static int expRate = 1;

    // Progress and statistics (saved per slot)
    public static int[] taskProgress;
    public static int[] masteryPoints;
    public static int[] chestFlags;
    public static int[] rewardStates;
    public static int battleCount, lastBattleTurns, wins, flawlessWins, flees, revives;
    public static int maxDamage, peakMoney, openedChests;
    public static int[] killCounts;
    public static int[] itemTotals;
    public static int[] itemUseCounts;
    public static int[] itemUnlocked;
    public static int[] topGearFlags;
    public static int[] topWeaponFlags;
    public static int[] setBonusDone;
    public static int[] bossFlags;

    public static byte[] teamData;
    // Size of killCounts: the blocks of "/e.bin", counted once at boot
    private static int enemyCount;

    // Data tables: sized and filled to match src/main/resources
    public static int[] levelExp = { 0, 30, 60, 100, 150, 210, 280, 360, 450, 550, 660, 99999 };
    public static int firstMaxLevel = 10;
    public static short[][] levelSkills = {
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1 } };
    public static int[] typeGrowths = { 24, 22, 20, 26, 21, 23, 25 };
    public static int levelUpFrames = 0;
    // [set][0] piece ids, [set][1] piece counts, [set][2] bonus item per count
    public static int[][][] setBonusTable = { { { 0, 1 }, { 2 }, { 8 } } };
    public static short[][][] skillGrid = {
        { { -1, -1, -1, -1 }, { 0, 7, -1, -1 }, { -1, 8, -1, -1 } }, { { -1, -1, -1, -1 }, { 1, 7, -1, -1 }, { -1, 8, -1, -1 } },
        { { -1, -1, -1, -1 }, { 2, 7, -1, -1 }, { -1, 8, -1, -1 } }, { { -1, -1, -1, -1 }, { 3, 7, -1, -1 }, { -1, 8, -1, -1 } },
        { { -1, -1, -1, -1 }, { 4, 7, -1, -1 }, { -1, 8, -1, -1 } }, { { -1, -1, -1, -1 }, { 5, 7, -1, -1 }, { -1, 8, -1, -1 } },
        { { -1, -1, -1, -1 }, { 6, 7, -1, -1 }, { -1, 8, -1, -1 } } };
    public static int[][] treasureChains = { { 5, 6 }, {}, {}, {}, {}, {}, {} };
    // { source equip, material item, rate %, result equip }
    public static int[][] craftRecipes = { { 2, 3, 60, 7 } };
    public static int forgeCharmId = 4;
    // [shop][0][0] table group, [shop][1] ids; shop 5 is the system-menu shop
    public static short[][][] shopTables = { { { 1 }, { 0, 1, 2 } }, { { 0 }, { 0, 1, 2, 3 } },
        { { 1 }, { 0, 1, 2 } }, { { 1 }, { 0, 1, 2 } }, { { 1 }, { 0, 1, 2 } }, { { 1 }, { 0, 1, 2, 3, 4 } } };
    public static int[][] battleShop = { { 1, 0 } };
    public static short[] initItemIds = { 0, 1, 6 };
    public static short[] initItemCounts = { 3, 2, 1 };
    public static short[] initEquipIds = { 1, 2, 5 };
    public static short[] initEquipCounts = { 1, 2, 1 };
    public static int buyDivisor = 1;
    public static int rewardRate = 1;
    public static int levelPenaltyPct = 10;
    public static int[] mirroredEnemyIds = {};
    public static int[][] teamTable = { { 1 }, { 3 }, { 1 } };
    public static int[] teamLevels = { 1, 3, 1 };
    public static String[] spriteNames = { "/b_mon0.png", "/b_mon1.png" };
    public static int[][] spriteHitFrames = { { 0 }, { 0 } };
    public static int[][][] typeFrames = { { { 0 }, { 0 } }, { { 0 }, { 0 } }, { { 0 }, { 0 } },
        { { 0 }, { 0 } }, { { 0 }, { 0 } }, { { 0 }, { 0 } }, { { 0 }, { 0 } } };
    // Hit frames per effect animation (indexed by animation id)
    public static int[][] frameHits = { {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {} };
    // Summon inherit % per summoned unit: hp, attack and the other five stats
    public static int[][] statBonuses = { { 50, 50, 50, 50, 50, 50, 50 }, { 50, 50, 50, 50, 50, 50, 50 },
        { 50, 50, 50, 50, 50, 50, 50 } };
    // Sound ids: row 0 unused, 1 title, 2 battle end, 3 battle
    public static int[][] sceneMusic = { { 0 }, { 1 }, { 2 }, { 3 } };
    public static String[] loadingTips = { "按左软键打开系统菜单", "按右软键打开队伍菜单", "记得随时存档" };
    public static int[] textSpacing = { 1, 1, 1, 1 };
    // Gift equipment handed out at level start once its state is 1
    public static int[] rewardIds = { 2 };
    public static int[] itemUnlockIds = { 2 };
    public static int[] topGearIds = { 6 };
    public static int[] topWeaponIds = { 7 };
    public static int[] bossIds = { 1 };
    // Level ids are below this (chestFlags size)
    public static int levelCount = 10;
    // End of the data tables

    /**
     * Thread body started by GameMIDlet: boot, then title and levels until the game is left.
     */
    public static void run() {
        input = Input.instance;
        gfx = input.getBackGraphics();
        input.initFontMetrics(Input.smallFont);
        input.loadFont(0);
        lineSpacing = Input.fontLineSpacing;
        GameMenus.initTables();
        GameMenus.initSettings();
        readSettings();
        UnitDataTable.loadStream(new DataInputStream(res("/d0")), 0);
        UnitDataTable.loadStream(new DataInputStream(res("/d1")), 1);
        UnitDataTable.loadStream(new DataInputStream(res("/d2")), 2);
        teamData = GameUtils.readResourceBytes("/tm.bin");
        enemyCount = GameUtils.readBlocks("/e.bin", new int[0]).length;
        rewardStates = new int[rewardIds.length];
        readSystem();
        newTeam();
        resetProgress();

        while (!Input.exiting) {
            gameState = 1;
            GameMenus.runMainMenu();
            if (Input.exiting) {
                break;
            }
            while (gameState == 0) {
                currentMap = nextMap;
                Painter2 level = Painter2.loadLevel(nextMap, 240, 320);
                currentScreen = level;
                if (nextX >= 0) {
                    level.placeActor(level.leader, nextDir, nextX, nextY);
                }
                level.runLevel();
                currentScreen = null;
                if (pendingLoad != null) {
                    applyLoad();
                }
                GameUtils.gcAndSleep(100);
            }
        }
    }

    private static InputStream res(String path) {
        return "".getClass().getResourceAsStream(path);
    }

    // Fresh heroes from "/h.bin" (loadProgress grows stats from the base values, so never reuse them)
    private static void newTeam() {
        byte[][] blocks = GameUtils.readBlocks("/h.bin", null);
        heroes = new Hero[7];
        for (int i = 0; i < heroes.length; i++) {
            Hero h = new Hero();
            h.readFrom(stream(blocks[i]));
            h.refreshStats();
            h.revive();
            heroes[h.type] = h;
        }
        team = new PlayerTeam();
        team.init(null);
        team.members = new Hero[7];
        System.arraycopy(heroes, 0, team.members, 0, 7);
    }

    private static void resetProgress() {
        vars = new int[1024];
        taskProgress = new int[Math.max(UnitDataTable.equipCount,
                Math.max(UnitDataTable.itemCount, UnitDataTable.skillCount))];
        masteryPoints = new int[UnitDataTable.equipCount];
        chestFlags = new int[levelCount];
        killCounts = new int[enemyCount];
        itemTotals = new int[UnitDataTable.itemCount];
        itemUseCounts = new int[UnitDataTable.itemCount];
        // PlayerTeam looks an item id up here and overwrites it with 1 on the first pick-up
        itemUnlocked = GameUtils.copyIntArray(itemUnlockIds);
        topGearFlags = new int[topGearIds.length];
        topWeaponFlags = new int[topWeaponIds.length];
        setBonusDone = new int[setBonusTable.length];
        bossFlags = new int[bossIds.length];
        battleCount = lastBattleTurns = wins = flawlessWins = flees = revives = 0;
        maxDamage = peakMoney = openedChests = 0;
        maxLevel = firstMaxLevel;
        expRate = 1;
        fieldMusic = 0;
        canFly = flagF = flagD = false;
        hintIcon = 0;
        hintText = "";
        bonusCount = 0;
        escapeEnabled = 1;
    }

    public static void newGame() {
        newTeam();
        // recruitMember sets these for later members only
        heroes[0].side = 0;
        heroes[0].enlisted = true;
        resetProgress();
        nextMap = START_LEVEL;
        nextX = -1;
    }

    // Called by the title menu when it closes (0 = start playing)
    public static void leaveMenu(int state) {
        gameState = state;
    }

    /**
     * Leaves the running level for level map with the leader at (x, y) facing dir, or for the
     * title when map < 0.
     */
    public static void enterMap(int map, int x, int y, int dir) {
        if (map < 0) {
            gameState = 1;
        } else {
            nextMap = map;
            nextX = x;
            nextY = y;
            nextDir = dir;
        }
        stopLevel();
    }

    // runLevel ends after this frame; the rest of the actor pass is skipped (null currentScreen)
    private static void stopLevel() {
        if (currentScreen != null) {
            currentScreen.running = false;
            currentScreen = null;
        }
    }

    public static void exitGame() {
        writeSettings();
        flushState();
        GameUtils.stopSound();
        Input.exiting = true;
        GameMIDlet.instance.notifyDestroyed();
    }

    public static void triggerEvent(int id) {
        if (currentScreen != null) {
            currentScreen.runTriggers(id);
        }
    }

    public static void openMenu(int index) {
        GameMenus.runBattleMenu(index);
        input.resetSoftKeyLayout();
        Input.resetKeys();
    }

    // Script opcode 0x33: nothing to refresh here
    public static void refreshHud() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void sleepFrame() {
        sleep(60L);
    }

    // Waits for any key
    public static void pause() {
        while (true) {
            Input.updateKeys();
            boolean pressed = Input.isAnyKeyPressed();
            Input.clearReleasedKeys();
            if (pressed) {
                break;
            }
            sleepFrame();
        }
        Input.resetKeys();
    }

    public static int getVar(int index) {
        return vars[index];
    }

    public static void setVar(int index, int value) {
        vars[index] = value;
    }

    /**
     * A paid offer (SMS billing). Only a paid offer has its effect and is remembered as unlocked;
     * false when unpaid.
     */
    public static boolean purchase(int offer) {
        if (!Billing.pay(offer)) {
            return false;
        }
        Hero[] members = team.getActiveMembers();
        for (int i = 0; i < members.length; i++) {
            Hero h = members[i];
            switch (offer) {
            case 5:
                h.advanceLevel(3);
                h.refreshStats();
                break;
            case 7:
                h.unusedPoints += PAID_POINTS;
                break;
            case 8:
                h.consumeSkillGroups();
                h.refreshStats();
                break;
            }
        }
        switch (offer) {
        case 2:
            expRate = 2;
            break;
        case 3:
            canFly = true;
            break;
        case 10:
            team.addItem(forgeCharmId, 1);
            break;
        case 11:
            team.addMoney(PAID_MONEY);
            break;
        }
        unlocks |= 1 << offer;
        flushState();
        return true;
    }

    public static boolean hasUnlock(int id) {
        return (unlocks & (1 << id)) != 0;
    }

    public static int countAchievements() {
        return count(topGearFlags) + count(topWeaponFlags) + count(setBonusDone) + count(bossFlags);
    }

    private static int count(int[] flags) {
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] != 0) {
                n++;
            }
        }
        return n;
    }

    // Values for 顶级法宝, 顶级武器, 剧情完成, 最高攻击, 最多金币, 套装收集, 击杀阎罗王, 完胜高老大
    public static String[] getAchievements() {
        return new String[] { count(topGearFlags) + "/" + topGearFlags.length,
                count(topWeaponFlags) + "/" + topWeaponFlags.length, "" + getVar(0), "" + maxDamage,
                "" + peakMoney, count(setBonusDone) + "/" + setBonusDone.length,
                count(bossFlags) > 0 ? "已完成" : "未完成", flawlessWins > 0 ? "已完成" : "未完成" };
    }

    // Battles won and achievements; a new game scores 0
    public static int getScore() {
        return wins * 10 + countAchievements() * 100;
    }

    /**
     * Enemy records of "/e.bin" for the given unit ids, in an array indexed by unit id.
     */
    public static EnemyUnit[] loadEnemyUnits(short[] ids) {
        short[] sorted = GameUtils.sortShorts(ids, true);
        int[] wanted = new int[sorted.length];
        int size = 0;
        for (int i = 0; i < sorted.length; i++) {
            wanted[i] = sorted[i];
            size = Math.max(size, sorted[i] + 1);
        }
        // readBlocks packs the chosen blocks from 0 in file order, i.e. sorted order
        byte[][] blocks = GameUtils.readBlocks("/e.bin", wanted);
        EnemyUnit[] units = new EnemyUnit[size];
        for (int i = 0; i < sorted.length; i++) {
            EnemyUnit unit = new EnemyUnit();
            unit.readFrom(stream(blocks[i]));
            units[sorted[i]] = unit;
        }
        return units;
    }

    // Records: "settings", "system" (unlocks, currentSlot, rewardStates) and "save0".."save2"

    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    private static DataInputStream stream(byte[] data) {
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    // Reads into the existing array; extra saved values are dropped
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < values.length) {
                values[i] = v;
            }
        }
    }

    private static void readSettings() {
        DataInputStream in = stream(readRecord("settings"));
        try {
            if (in != null) {
                readInts(in, GameMenus.settingValues);
            }
        } catch (IOException e) {
        }
        for (int i = 0; i < GameMenus.settingValues.length; i++) {
            GameMenus.setSetting(i, GameMenus.settingValues[i]);
        }
    }

    private static void writeSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeInts(new DataOutputStream(bytes), GameMenus.settingValues);
        } catch (IOException e) {
        }
        writeRecord("settings", bytes);
    }

    private static void readSystem() {
        DataInputStream in = stream(readRecord("system"));
        try {
            if (in != null) {
                unlocks = in.readInt();
                currentSlot = in.readInt();
                readInts(in, rewardStates);
            }
        } catch (IOException e) {
        }
    }

    // Writes the record that is not part of a slot (unlocks, gift rewards, last slot)
    public static void flushState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(unlocks);
            out.writeInt(currentSlot);
            writeInts(out, rewardStates);
        } catch (IOException e) {
        }
        writeRecord("system", bytes);
    }

    /**
     * kind 1: the game into a slot the player picks; kind 2: the settings.
     */
    public static void save(int kind) {
        if (kind == 2) {
            writeSettings();
            return;
        }
        int slot = chooseSlot(false);
        if (slot < 0) {
            return;
        }
        currentSlot = slot;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeSlot(new DataOutputStream(bytes));
        } catch (IOException e) {
        }
        writeRecord("save" + slot, bytes);
        flushState();
        GameMenus.showMessage("保存成功");
    }

    // Script save point
    public static void saveGame() {
        save(1);
    }

    private static int chooseSlot(boolean loading) {
        boolean[] empty = new boolean[SLOTS];
        String[] times = new String[SLOTS];
        String[] names = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            DataInputStream in = stream(readRecord("save" + i));
            empty[i] = in == null;
            times[i] = "";
            names[i] = "空记录";
            try {
                if (in != null) {
                    times[i] = in.readUTF();
                    names[i] = in.readUTF();
                }
            } catch (IOException e) {
            }
        }
        // The picker draws its labels in the digit font and its info texts as names
        return GameMenus.chooseSaveSlot(loading, currentSlot, null, empty, times, names);
    }

    /**
     * Picks a slot to load. At the title it is applied at once; from the system menu it is applied
     * after the running level has ended (afterLoad stops it). False when cancelled.
     */
    public static boolean loadGame() {
        int slot = chooseSlot(true);
        if (slot < 0) {
            return false;
        }
        currentSlot = slot;
        pendingLoad = readRecord("save" + slot);
        if (currentScreen == null) {
            applyLoad();
        }
        return true;
    }

    public static void afterLoad() {
        stopLevel();
    }

    private static void writeSlot(DataOutputStream out) throws IOException {
        Actor leader = currentScreen.leader;
        out.writeUTF(GameUtils.getCurrentTimeString());
        out.writeUTF(currentScreen.title == null ? "" : currentScreen.title);
        out.writeInt(currentMap);
        out.writeShort(leader == null ? -1 : leader.posX);
        out.writeShort(leader == null ? -1 : leader.posY);
        out.writeByte(leader == null ? 0 : leader.frameIndex % 8);
        writeInts(out, vars);
        team.save(out);
        for (int i = 0; i < heroes.length; i++) {
            out.writeInt(heroes[i].rank);
        }
        writeInts(out, taskProgress);
        writeInts(out, masteryPoints);
        writeInts(out, chestFlags);
        out.writeInt(maxLevel);
        out.writeInt(expRate);
        out.writeInt(fieldMusic);
        out.writeBoolean(canFly);
        out.writeBoolean(flagF);
        out.writeBoolean(flagD);
        out.writeInt(hintIcon);
        out.writeUTF(hintText);
        out.writeInt(bonusCount);
        out.writeInt(escapeEnabled);
        writeInts(out, new int[] { battleCount, lastBattleTurns, wins, flawlessWins, flees, revives,
                maxDamage, peakMoney, openedChests });
        writeInts(out, killCounts);
        writeInts(out, itemTotals);
        writeInts(out, itemUseCounts);
        writeInts(out, itemUnlocked);
        writeInts(out, topGearFlags);
        writeInts(out, topWeaponFlags);
        writeInts(out, setBonusDone);
        writeInts(out, bossFlags);
    }

    // Applies pendingLoad (slot layout of writeSlot) on fresh heroes and enters the saved map
    private static void applyLoad() {
        DataInputStream in = stream(pendingLoad);
        pendingLoad = null;
        newTeam();
        resetProgress();
        try {
            in.readUTF();
            in.readUTF();
            nextMap = in.readInt();
            nextX = in.readShort();
            nextY = in.readShort();
            nextDir = in.readByte();
            readInts(in, vars);
            team.load(in);
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].rank = in.readInt();
            }
            readInts(in, taskProgress);
            readInts(in, masteryPoints);
            readInts(in, chestFlags);
            maxLevel = in.readInt();
            expRate = in.readInt();
            fieldMusic = in.readInt();
            canFly = in.readBoolean();
            flagF = in.readBoolean();
            flagD = in.readBoolean();
            hintIcon = in.readInt();
            hintText = in.readUTF();
            bonusCount = in.readInt();
            escapeEnabled = in.readInt();
            int[] stats = new int[9];
            readInts(in, stats);
            battleCount = stats[0];
            lastBattleTurns = stats[1];
            wins = stats[2];
            flawlessWins = stats[3];
            flees = stats[4];
            revives = stats[5];
            maxDamage = stats[6];
            peakMoney = stats[7];
            openedChests = stats[8];
            readInts(in, killCounts);
            readInts(in, itemTotals);
            readInts(in, itemUseCounts);
            readInts(in, itemUnlocked);
            readInts(in, topGearFlags);
            readInts(in, topWeaponFlags);
            readInts(in, setBonusDone);
            readInts(in, bossFlags);
        } catch (IOException e) {
        }
        gameState = 0;
    }
}
