import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BattleScene {
    private Graphics Graphics;
    public static BattleScene Instance;
    public Army ally;
    public Army enemy;
    public static int Flags;
    public static int TurnLimit;
    public Combatant[] Folks;
    public int Pace = 1;
    public boolean Slip = true;
    public static final int[][] SpotMair = new int[][]{{67, 64}, {85, 88}, {85, 40}};
    public static final int[][] SpotAlly = new int[][]{{15, 40}, {15, 64}, {15, 88}, {33, 48}, {33, 80}};
    public static int Fantasy = 1;
    public static int Looks = 0;
    public static String Backdrop;
    public static boolean Fled = false;
    public static boolean battleMode;
    /**
     * CamMax and CamMin both come out as 60, so a clamped horizontal camera is always at 60.
     */
    public static final int CamMax = Math.min(120, 60);
    public static final int CamMin = Math.max(-120, 60);
    public static int Eyeline = CamMax;
    public static int Eyesight = 40;
    public Actor Halo;
    public static int Verdict = 0;

    public BattleScene() {
        this.Graphics = Game.gfx;
        Instance = this;
    }

    /**
     * Starts a battle without a title card and without letting the enemy flee at the start.
     */
    public int fight(int kinId, int tags, int turns) {
        return startBattle(kinId, tags, turns, null, 0, 0, null, false);
    }

    /**
     * Returns the verdict: 1 means the allies won, 2 means they lost, 3 means the allies fled and
     * 4 means the enemy fled.
     */
    public int startBattle(int kinId, int tags, int turns, String heroName, int grade, int rank, String epithet, boolean allowFlee) {
        this.Slip = allowFlee;
        Flags = tags;
        TurnLimit = turns;
        GameMenus.renderFrameDelayed(7);
        Game.currentScreen.releaseAssets();
        GameUtils.gcAndSleep(200);
        GameMenus.renderFrameDelayed(8);
        GameMenus.renderFrameDelayed(10);
        Painter.loadBattleHud();
        GameMenus.renderFrameDelayed(20);
        EnemyTeam enemyTeam = new EnemyTeam(kinId);
        GameMenus.renderFrameDelayed(30);
        enemyTeam.load();
        GameMenus.renderFrameDelayed(40);
        Game.team.assignSide((byte) -1);
        this.ally = Game.team;
        this.enemy = enemyTeam;
        GameMenus.renderFrameDelayed(50);
        // The unit list must exist before loadSprites, which walks Folks.
        this.buildUnitList();
        this.loadSprites();
        GameMenus.renderFrameDelayed(80);
        // Each side is reset against the other only after both are assigned and the sprites are
        // loaded.
        this.enemy.reset(SpotAlly, this.ally);
        this.ally.reset(SpotMair, enemyTeam);
        GameMenus.renderFrameDelayed(100);
        this.setupBattle(heroName, grade, rank, epithet);
        this.runRounds();
        this.finishBattle(Verdict);
        Painter.releaseBattleHud();
        Game.currentScreen.loadAssets(false);
        return Verdict;
    }

    public static void setBackground(String name) {
        // Strings are compared by reference, so only a different object triggers a redraw. Passing
        // null redraws whenever a backdrop was set.
        if (Backdrop != name) {
            Backdrop = name;
            Painter.drawBattleBackground(Game.gfx);
        }
    }

    public static void setCamera(int px, int py) {
        setCameraClamped(px, py, true);
    }

    public static void setCameraClamped(int px, int py, boolean restrict) {
        if (restrict) {
            // The horizontal position is limited to the CamMax..CamMin range and the vertical one
            // to 0..40. Passing false skips both limits.
            px = GameUtils.clamp(px, CamMax, CamMin);
            py = GameUtils.clamp(py, 0, 40);
        }
        Eyeline = px;
        Eyesight = py;
    }

    public static void panCamera(int dx, int dy) {
        setCamera(Eyeline + dx, Eyesight + dy);
    }

    public static void focusUnit(Combatant unit, int speed) {
        int inc;
        int n;
        if (unit.facingLeft) {
            n = unit.sprite.posX;
            inc = 88;
            int sole = 0;
            n -= inc;
        } else {
            // Places the unit 88 pixels in from the right edge of a 240-wide view.
            n = unit.sprite.posX + 88 - 240;
        }
        scrollCamera(n, speed, unit.sprite.posY, speed);
    }

    // Moves the camera step by step towards the target, redrawing one frame per step.
    public static void scrollCamera(int txn, int sx, int tyn, int sy) {
        // The targets are clamped the same way setCamera clamps, so the loop can reach them
        // exactly.
        int targetX = GameUtils.clamp(txn, CamMax, CamMin);
        int targetY = GameUtils.clamp(tyn, 0, 40);
        int stepX = Eyeline == targetX ? 0 : (Eyeline > targetX ? -sx : sx);
        int stepY = Eyesight == targetY ? 0 : (Eyesight > targetY ? -sy : sy);
        boolean running = true;
        while (running) {
            // When less than one step remains, the camera snaps to the target instead of
            // overshooting. If a speed of 0 is given, that axis never moves.
            if (Math.abs(Eyeline - targetX) < Math.abs(stepX)) {
                setCamera(targetX, targetY);
                stepX = 0;
            }
            if (Math.abs(Eyesight - targetY) < Math.abs(stepY)) {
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
        Fled = false;
        for (int idx = 0; idx < this.Folks.length; idx++) {
            // Per-battle skill counters are sized to each unit's action list.
            this.Folks[idx].skillUseCounts = new short[this.Folks[idx].skillIds.length];
            this.Folks[idx].clearStatus();
        }
        Verdict = 0;
        // Flag bit 32 caps the allies' turns and bit 16 caps the enemy's.
        if ((Flags & 32) != 0) {
            this.ally.maxTurns = TurnLimit;
        }
        if ((Flags & 16) != 0) {
            this.enemy.maxTurns = TurnLimit;
        }
        // Without an epithet, no title card is shown and the backdrop is kept.
        if (epithet == null || epithet.length() == 0) {
            return;
        }
        setBackground(null);
        Game.currentScreen.showMessage(-1, -1, heroName, epithet);
        GameUtils.switchAndClearCache(2);
        Input.resetKeys();
        GameMenus.waitFrames(1);
    }

    private void finishBattle(int result) {
        GameUtils.playBgmByScene(2);
        Game.battleCount = Game.battleCount + 1;
        Game.lastBattleTurns = this.ally.turnNumber;
        // Clears per-battle state on the player's units, which outlive the battle.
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
                // The achievement counts only for team 84 when the allies did not flee.
                if (!Fled && this.enemy.teamId == 84) {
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
        // Bit 64 or bit 1024 ends the ally round. The else branch runs only when neither is set.
        if ((Flags & 64) != 0 || (Flags & 1024) != 0) {
            this.ally.endRound();
        } else if ((Flags & 64) == 0 && !Game.currentScreen.needsRedraw) {
            Game.currentScreen.needsRedraw = true;
        }
        GameUtils.playBgmByScene(0);
        // Teardown runs in this order so nothing drawn later refers to released units. Instance is
        // cleared last.
        GameUtils.clearArray(this.Folks);
        this.Halo.release();
        this.Halo = null;
        this.Folks = null;
        this.ally.dispose();
        this.enemy.dispose();
        this.ally = null;
        this.enemy = null;
        GameUtils.switchAndClearCache(2);
        Instance = null;
        Input.resetKeys();
    }

    private void loadSprites() {
        this.Halo = new Actor("f_helm", 0, true);
        Actor fx = new Actor("f_effect", 0, true);
        Actor tip = new Actor("f_tip", 0, true);
        Actor buff = new Actor("f_debuff", 0, true);
        // Sprite sheets shared by units of the same type and family
        Hashtable cache = new Hashtable();
        for (int idx = 0; idx < this.Folks.length; idx++) {
            GameMenus.renderFrameDelayed(60 + idx);
            Combatant unit = this.Folks[idx];
            unit.sprite = new Actor();
            String key = new StringBuffer().append(unit.spriteName).append(unit.frame).toString();
            if (cache.containsKey(key)) {
                unit.sprite.sprite = (SpriteSheet) cache.get(key);
            } else {
                try {
                    unit.sprite.sprite = new SpriteSheet(unit.spriteName, unit.frame, true);
                    cache.put(key, unit.sprite.sprite);
                } catch (Exception e) {
                }
            }
            // Size is read from the unit's sprite even when its sheet failed to load.
            unit.width = (short) unit.sprite.getWidth();
            unit.heightOffset = (short) unit.sprite.getHeight();
            unit.attackSprite = fx.copy();
            unit.shieldSprite = tip.copy();
            unit.statusSprite = buff.copy();
        }
    }

    private void runRounds() {
        // A much stronger ally side can make the enemy flee before any turn. For example,
        // strengths 50 against 20 give a margin of 20, compared with randomUpTo(99). Flag bit 4 or
        // a false Slip prevents this.
        if (this.enemy.level + 10 < this.ally.level && (Flags & 4) == 0 && this.Slip && GameUtils.randomUpTo(99) < this.ally.level - this.enemy.level - 10) {
            Verdict = 4;
            return;
        }
        // Flag bit 2 lets the allies act automatically. The enemy always does.
        boolean autoPlay = (Flags & 2) != 0;
        boolean running = true;
        while (running) {
            this.ally.takeTurn(this.enemy, autoPlay);
            // With flag bit 128, reaching the turn limit counts as an ally win, and the enemy
            // skips its turn.
            if ((Flags & 128) != 0 && this.ally.turnNumber >= TurnLimit) {
                Verdict = 1;
            } else if (Verdict == 0) {
                this.enemy.takeTurn(this.ally, true);
            }
            if (Verdict != 0) {
                System.err.println(new StringBuffer().append("战斗完毕 ").append(Verdict).toString());
                running = false;
            } else {
                Painter.drawBattleBackground(this.Graphics);
                Painter.drawTurnBar(this.Graphics);
                GameMenus.refreshScreen();
            }
        }
    }

    private void checkWinner() {
        // Ally defeat is checked first, so if both sides fall the verdict is a loss.
        if (this.ally.aliveCount() <= 0) {
            Verdict = 2;
        } else if (this.enemy.aliveCount() <= 0) {
            Verdict = 1;
        } else if (this.ally.fled) {
            Verdict = 3;
        } else if (this.enemy.fled) {
            Verdict = 4;
        }
    }

    public void buildUnitList() {
        // Allies come first, then enemies. That order is kept until the first depth sort.
        this.Folks = new Combatant[this.ally.units.length + this.enemy.units.length];
        int pos = 0;
        int idx = 0;
        while (idx < this.ally.units.length) {
            this.Folks[pos++] = this.ally.units[idx];
            idx++;
        }
        idx = 0;
        while (idx < this.enemy.units.length) {
            this.Folks[pos++] = this.enemy.units[idx];
            if (GameUtils.containsInt(this.enemy.units[idx].type, Game.luckyEnemyIds)) {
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
        // Stops early once a pass makes no swap. Equal positions keep their order.
        for (; swapped && pass < this.Folks.length - 1; pass++) {
            swapped = false;
            idx = 0;
            while (idx < this.Folks.length - 1 - pass) {
                if (this.Folks[idx].sprite.posY > this.Folks[idx + 1].sprite.posY) {
                    Combatant tmp = this.Folks[idx];
                    this.Folks[idx] = this.Folks[idx + 1];
                    this.Folks[idx + 1] = tmp;
                    swapped = true;
                }
                idx++;
            }
        }
        // Lower posY is drawn first, so units further down the screen appear in front.
        drawIdx = 0;
        while (drawIdx < this.Folks.length) {
            this.Folks[drawIdx].draw(this.Graphics);
            drawIdx++;
        }
    }

    public void resetPositions() {
        for (int idx = 0; idx < this.Folks.length; idx++) {
            // Dead units keep their position and visibility.
            if (this.Folks[idx].alive) {
                this.Folks[idx].sprite.visible = true;
                this.Folks[idx].setAnim(0);
                this.Folks[idx].sprite.posX = this.Folks[idx].homeX;
                this.Folks[idx].sprite.posY = this.Folks[idx].homeY;
            }
        }
    }

    public void endTurn() {
        for (int idx = 0; idx < this.Folks.length; idx++) {
            if (this.Folks[idx].alive) {
                this.Folks[idx].setAnim(0);
            }
        }
        // The winner is checked after every turn. The verdict it sets is what stops runRounds.
        this.checkWinner();
        setBackground(null);
    }
}
