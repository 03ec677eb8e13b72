/*
 * Runs one battle between the player's team and an enemy team and reports how it ended.
 * startBattle releases the current screen's assets and loads the battle HUD. It then builds the
 * enemy team, merges both sides into one unit list, loads sprites and places each side on its
 * spots. After that it calls setupBattle, runRounds and finishBattle, and finally reloads the
 * screen assets. The static verdict stays 0 while fighting and ends as 1 win, 2 loss, 3 ally fled
 * or 4 enemy fled. The static flags, turnLimit, caption and camera position are shared with the
 * rest of the game between these steps.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BattleScene {
    private Graphics gfx;
    public static BattleScene instance;
    public Army ally;
    public Army enemy;
    /**
     * Bit set read in this class: 2 makes the ally side auto-play, 4 blocks the pre-battle enemy
     * flee, 16 and 32 apply turnLimit to the enemy and ally maxTurns, 128 turns reaching turnLimit
     * into a win, and 64 or 1024 make finishBattle call ally.endRound.
     */
    public static int flags;
    public static int turnLimit;
    public Combatant[] units;
    public int focusSlot = 1;
    public boolean allowFlee = true;
    /**
     * Each pair is an x, y spot handed to the army's reset, one per slot.
     */
    public static final int[][] heroSpots = new int[][]{{67, 64}, {85, 88}, {85, 40}};
    public static final int[][] enemySpots = new int[][]{{15, 40}, {15, 64}, {15, 88}, {33, 48}, {33, 80}};
    public static int Fantasy = 1;
    public static int backgroundColor = 0;
    public static String caption;
    public static boolean heroHurt = false;
    public static boolean battleMode;
    /**
     * camMinX and camMaxX both come out as 60, so a clamped horizontal camera is always at 60.
     */
    public static final int camMinX = Math.min(120, 60);
    public static final int camMaxX = Math.max(-120, 60);
    public static int camX = camMinX;
    public static int camY = 40;
    public Actor commandMenu;
    /**
     * Reset to 0 in setupBattle; runRounds keeps looping until it becomes nonzero.
     */
    public static int verdict = 0;

    public BattleScene() {
        this.gfx = Game.gfx;
        instance = this;
    }

    /**
     * Shortcut with no hero name or epithet, so no intro message is shown, and with allowFlee
     * false, which disables the pre-battle enemy flee.
     */
    public int fight(int teamId, int tags, int turns) {
        return startBattle(teamId, tags, turns, null, 0, 0, null, false);
    }

    public int startBattle(int teamId, int tags, int turns, String heroName, int grade, int rank, String epithet, boolean allowFlee) {
        this.allowFlee = allowFlee;
        flags = tags;
        turnLimit = turns;
        GameMenus.renderFrameDelayed(7);
        Game.currentScreen.releaseAssets();
        GameUtils.gcAndSleep(200);
        GameMenus.renderFrameDelayed(8);
        GameMenus.renderFrameDelayed(10);
        Painter.loadBattleHud();
        GameMenus.renderFrameDelayed(20);
        // The enemy team must be loaded before buildUnitList, because the unit list reads both
        // armies' units.
        EnemyTeam enemyTeam = new EnemyTeam(teamId);
        GameMenus.renderFrameDelayed(30);
        enemyTeam.load();
        GameMenus.renderFrameDelayed(40);
        Game.team.assignSide((byte) -1);
        this.ally = Game.team;
        this.enemy = enemyTeam;
        GameMenus.renderFrameDelayed(50);
        // The unit list must exist before loadSprites, which walks units.
        this.buildUnitList();
        this.loadSprites();
        GameMenus.renderFrameDelayed(80);
        // Each army is reset against its own spot table and the opposing army.
        this.enemy.reset(enemySpots, this.ally);
        this.ally.reset(heroSpots, enemyTeam);
        GameMenus.renderFrameDelayed(100);
        this.setupBattle(heroName, grade, rank, epithet);
        this.runRounds();
        // finishBattle disposes both armies and clears instance, so the return value comes from
        // the static verdict rather than from this object.
        this.finishBattle(verdict);
        Painter.releaseBattleHud();
        Game.currentScreen.loadAssets(false);
        return verdict;
    }

    public static void showCaption(String text) {
        // This compares references, not text: a different String object with the same characters
        // still triggers a redraw, and repeated null calls redraw only once.
        if (caption != text) {
            caption = text;
            Painter.drawBattleBackground(Game.gfx);
        }
    }

    public static void setCamera(int px, int py) {
        setCameraClamped(px, py, true);
    }

    public static void setCameraClamped(int px, int py, boolean restrict) {
        if (restrict) {
            // The horizontal position is limited to the camMinX..camMaxX range and the vertical one
            // to 0..40. Passing false skips both limits.
            px = GameUtils.clamp(px, camMinX, camMaxX);
            py = GameUtils.clamp(py, 0, 40);
        }
        camX = px;
        camY = py;
    }

    public static void panCamera(int dx, int dy) {
        setCamera(camX + dx, camY + dy);
    }

    /**
     * A unit at posX 200 on the left side gives x = 112, and one at posX 100 on the right gives
     * 100 + 88 - 240 = -52. Both are clamped inside scrollCamera.
     */
    public static void focusUnit(Combatant unit, int speed) {
        int x;
        if (unit.onLeftSide) {
            x = unit.sprite.posX - 88;
        } else {
            x = unit.sprite.posX + 88 - 240;
        }
        scrollCamera(x, speed, unit.sprite.posY, speed);
    }

    // Moves the camera step by step towards the target, redrawing one frame per step.
    public static void scrollCamera(int x, int speedX, int y, int speedY) {
        int targetX = GameUtils.clamp(x, camMinX, camMaxX);
        int targetY = GameUtils.clamp(y, 0, 40);
        // The step sign points toward the target. With speed 0 the step is 0, the loop exits at
        // once and the camera does not move on that axis.
        int stepX = camX == targetX ? 0 : (camX > targetX ? -speedX : speedX);
        int stepY = camY == targetY ? 0 : (camY > targetY ? -speedY : speedY);
        boolean running = true;
        while (running) {
            if (Math.abs(camX - targetX) < Math.abs(stepX)) {
                setCamera(targetX, targetY);
                stepX = 0;
            }
            // Example: camY 0, target 40, speed 15. The camera pans to 15, then 30, and since the
            // remaining 10 is less than 15 it snaps to 40. A snap sets both axes to their targets
            // at once.
            if (Math.abs(camY - targetY) < Math.abs(stepY)) {
                setCamera(targetX, targetY);
                stepY = 0;
            }
            if (stepX == 0 && stepY == 0) {
                break;
            }
            panCamera(stepX, stepY);
            GameMenus.waitFrames(1);
        }
    }

    public void setupBattle(String heroName, int grade, int rank, String epithet) {
        GameMenus.waitFrames(3);
        heroHurt = false;
        for (int idx = 0; idx < this.units.length; idx++) {
            // Usage counts start fresh each battle, with one counter per skill id.
            this.units[idx].skillUseCounts = new short[this.units[idx].skillIds.length];
            this.units[idx].clearStatus();
        }
        verdict = 0;
        if ((flags & 32) != 0) {
            this.ally.maxTurns = turnLimit;
        }
        if ((flags & 16) != 0) {
            this.enemy.maxTurns = turnLimit;
        }
        // Without an epithet the intro message and the key reset are skipped.
        if (epithet == null || epithet.length() == 0) {
            return;
        }
        showCaption(null);
        Game.currentScreen.showMessage(-1, -1, heroName, epithet);
        GameUtils.switchAndClearCache(2);
        Input.resetKeys();
        GameMenus.waitFrames(1);
    }

    private void finishBattle(int result) {
        GameUtils.playBgmByScene(2);
        // This counter rises for every battle, whatever the result.
        Game.battleCount = Game.battleCount + 1;
        Game.lastBattleTurns = this.ally.turnNumber;
        // Only ally units are cleaned here. Enemy units go away with enemy.dispose below.
        for (int idx = 0; idx < this.ally.units.length; idx++) {
            Combatant member = this.ally.units[idx];
            member.minions = null;
            member.clearStatus();
            member.popTail = 0;
            member.popHead = 0;
        }
        GameMenus.waitFrames(6);
        switch (result) {
            case 1:
                GameUtils.playBgmByScene(2);
                ((PlayerTeam) this.ally).settleBattle();
                Game.wins = Game.wins + 1;
                // The achievement counts only for team 84 when no hero lost HP.
                if (!heroHurt && this.enemy.teamId == 84) {
                    Game.flawlessWins = Game.flawlessWins + 1;
                    GameMenus.showMessage("恭喜您获得成就|完胜高老大");
                }
                break;
            case 2:
                GameMenus.showMessage("我方战败", 10);
                break;
            case 3:
                Game.flees = Game.flees + 1;
                GameMenus.showMessage("我方逃跑", 10);
                break;
            case 4:
                GameMenus.showMessage("敌人逃跑", 10);
        }
        // Otherwise the current screen is only marked for redraw.
        if ((flags & 64) != 0 || (flags & 1024) != 0) {
            this.ally.endRound();
        } else if ((flags & 64) == 0 && !Game.currentScreen.needsRedraw) {
            Game.currentScreen.needsRedraw = true;
        }
        GameUtils.playBgmByScene(0);
        // Teardown runs in this order so nothing drawn later refers to released units. BattleScene.instance is
        // cleared last.
        GameUtils.clearArray(this.units);
        this.commandMenu.release();
        this.commandMenu = null;
        this.units = null;
        this.ally.dispose();
        this.enemy.dispose();
        this.ally = null;
        this.enemy = null;
        GameUtils.switchAndClearCache(2);
        instance = null;
        Input.resetKeys();
    }

    private void loadSprites() {
        this.commandMenu = new Actor("f_helm", 0, true);
        Actor fx = new Actor("f_effect", 0, true);
        Actor tip = new Actor("f_tip", 0, true);
        Actor buff = new Actor("f_debuff", 0, true);
        // Sprite sheets shared by units of the same type and family
        Hashtable cache = new Hashtable();
        for (int idx = 0; idx < this.units.length; idx++) {
            GameMenus.renderFrameDelayed(60 + idx);
            Combatant unit = this.units[idx];
            unit.sprite = new Actor();
            String key = new StringBuffer().append(unit.spriteName).append(unit.frame).toString();
            if (cache.containsKey(key)) {
                unit.sprite.sprite = (SpriteSheet) cache.get(key);
            } else {
                // A failed load is not cached, so the next unit with the same key tries to load
                // again.
                try {
                    unit.sprite.sprite = new SpriteSheet(unit.spriteName, unit.frame, true);
                    cache.put(key, unit.sprite.sprite);
                } catch (Exception e) {
                }
            }
            unit.width = (short) unit.sprite.getWidth();
            unit.height = (short) unit.sprite.getHeight();
            // Each unit gets its own copy of the shared effect, tip and debuff actors.
            unit.attackSprite = fx.copy();
            unit.shieldSprite = tip.copy();
            unit.statusSprite = buff.copy();
        }
    }

    private void runRounds() {
        // A much stronger ally side can make the enemy flee before any turn. For example,
        // strengths 50 against 20 give a margin of 20, compared with randomUpTo(99). Flag bit 4 or
        // a false allowFlee prevents this.
        if (this.enemy.level + 10 < this.ally.level && (flags & 4) == 0 && this.allowFlee && GameUtils.randomUpTo(99) < this.ally.level - this.enemy.level - 10) {
            verdict = 4;
            return;
        }
        boolean autoPlay = (flags & 2) != 0;
        boolean running = true;
        while (running) {
            this.ally.takeTurn(this.enemy, autoPlay);
            // With bit 128 set, lasting until ally.turnNumber reaches turnLimit counts as a win,
            // and the enemy does not act in that round.
            if ((flags & 128) != 0 && this.ally.turnNumber >= turnLimit) {
                verdict = 1;
            } else if (verdict == 0) {
                // The enemy acts only if the ally's turn did not already settle the verdict. The
                // enemy side always plays automatically.
                this.enemy.takeTurn(this.ally, true);
            }
            if (verdict != 0) {
                System.err.println(new StringBuffer().append("战斗完毕 ").append(verdict).toString());
                running = false;
            } else {
                Painter.drawBattleBackground(this.gfx);
                Painter.drawTurnBar(this.gfx);
                GameMenus.refreshScreen();
            }
        }
    }

    /**
     * The ally wipe is tested first, so if both sides are wiped in the same turn the battle counts
     * as a loss.
     */
    private void checkWinner() {
        if (this.ally.aliveCount() <= 0) {
            verdict = 2;
        } else if (this.enemy.aliveCount() <= 0) {
            verdict = 1;
        } else if (this.ally.fled) {
            verdict = 3;
        } else if (this.enemy.fled) {
            verdict = 4;
        }
    }

    /**
     * Allies fill the first slots and enemies follow. The mirrored flag is only ever set here,
     * never cleared.
     */
    public void buildUnitList() {
        this.units = new Combatant[this.ally.units.length + this.enemy.units.length];
        int pos = 0;
        int idx = 0;
        while (idx < this.ally.units.length) {
            this.units[pos++] = this.ally.units[idx];
            idx++;
        }
        idx = 0;
        while (idx < this.enemy.units.length) {
            this.units[pos++] = this.enemy.units[idx];
            if (GameUtils.containsInt(this.enemy.units[idx].type, Game.mirroredEnemyIds)) {
                this.enemy.units[idx].mirrored = true;
            }
            idx++;
        }
    }

    // Bubble-sorts the units by vertical position, then draws them back to front.
    public void sortByDepth() {
        boolean swapped = true;
        int pass = 0;
        int drawIdx;
        int idx;
        // The loop stops early once a pass makes no swaps. Equal posY values keep their order, and
        // the units array itself is reordered for any code that indexes it later.
        for (; swapped && pass < this.units.length - 1; pass++) {
            swapped = false;
            idx = 0;
            while (idx < this.units.length - 1 - pass) {
                if (this.units[idx].sprite.posY > this.units[idx + 1].sprite.posY) {
                    Combatant tmp = this.units[idx];
                    this.units[idx] = this.units[idx + 1];
                    this.units[idx + 1] = tmp;
                    swapped = true;
                }
                idx++;
            }
        }
        drawIdx = 0;
        // Units with lower posY are drawn first, so lower units are painted over higher ones.
        while (drawIdx < this.units.length) {
            this.units[drawIdx].draw(this.gfx);
            drawIdx++;
        }
    }

    public void resetPositions() {
        for (int idx = 0; idx < this.units.length; idx++) {
            // Dead units keep their visibility, animation and position as they are.
            if (this.units[idx].alive) {
                this.units[idx].sprite.visible = true;
                this.units[idx].setAnim(0);
                this.units[idx].sprite.posX = this.units[idx].homeX;
                this.units[idx].sprite.posY = this.units[idx].homeY;
            }
        }
    }

    public void endTurn() {
        for (int idx = 0; idx < this.units.length; idx++) {
            // Animations go back to 0 before checkWinner runs. That check may set the verdict that
            // ends runRounds.
            if (this.units[idx].alive) {
                this.units[idx].setAnim(0);
            }
        }
        this.checkWinner();
        showCaption(null);
    }
}
