import java.util.Vector;

/*
 * 战斗中的一方(我方 PlayerTeam, 敌方 EnemyTeam)
 */
public abstract class Army {

    public Combatant[] units;      // 本场战斗的单位
    public short teamId;           // 敌方队伍号
    public short[] unitIds;        // 敌方单位号
    public int level;              // 一方的等级(逃跑判定, 金钱惩罚)
    public int baseSpeed;          // 一方速度 = 单位 speed 平均值
    public int currentSpeed;           // 当前速度(可被技能改变)
    public int speedTurns;         // 改变速度的剩余回合
    public int timer;              // 行动槽 0..180
    public int turnNumber;         // 已行动回合数
    public int maxTurns;           // 回合上限, 0 = 无
    public boolean fled;           // 已逃跑
    public int selectedSlot = -1;
    public short[] slotOrder;      // 按站位排列的单位下标
    private int[][] layout;        // 站位表(百分比坐标)
    private Army foe;

    public abstract Combatant pickUnit(int flags);

    /**
     * Puts every unit in its place against the given enemy and clears the side's counters.
     * Positions are percents of the view: x 60 + 240 * x / 100 (the camera is pinned at 60),
     * y 320 * y / 100.
     */
    public void reset(int[][] layout, Army enemy) {
        this.layout = layout;
        this.foe = enemy;
        int speed = 0;
        int levels = 0;
        for (int i = 0; i < units.length; i++) {
            speed += units[i].speed;
            levels += units[i].level;
            units[i].popHead = units[i].popTail = 0;
            units[i].acted = false;
            units[i].selected = false;
        }
        baseSpeed = speed / units.length;
        currentSpeed = baseSpeed;
        speedTurns = 0;
        if (this instanceof PlayerTeam) { // 敌方等级由 EnemyTeam 设定
            level = levels / units.length;
        }
        timer = 0;
        turnNumber = 0;
        maxTurns = 0;
        fled = false;
        rebuildSlots();
        rebuildIndex();
    }

    // 重新排列站位: 活着的单位(英雄即使倒下)依次占用站位
    public void rebuildSlots() {
        int slot = 0;
        for (int i = 0; i < units.length; i++) {
            Combatant unit = units[i];
            unit.ownSide = this;
            unit.enemySide = foe;
            unit.onLeftSide = !(this instanceof PlayerTeam);
            if (unit.alive || unit instanceof Hero) {
                int[] spot = layout[slot % layout.length];
                unit.slot = slot++;
                unit.homeX = (short) (60 + 240 * spot[0] / 100);
                unit.homeY = (short) (320 * spot[1] / 100);
                unit.setPosition(unit.homeX, unit.homeY);
                unit.setAnim(0);
            }
        }
    }

    // 按站位(slot)重建出手顺序
    public void rebuildIndex() {
        selectedSlot = -1;
        slotOrder = new short[units == null ? 7 : units.length];
        for (short i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = i;
        }
        for (int i = 0; units != null && i < slotOrder.length; i++) {
            for (int j = i + 1; j < slotOrder.length; j++) {
                if (units[slotOrder[j]].slot < units[slotOrder[i]].slot) {
                    short tmp = slotOrder[i];
                    slotOrder[i] = slotOrder[j];
                    slotOrder[j] = tmp;
                }
            }
        }
    }

    /**
     * One frame of the turn gauge. When it is full the side takes a turn: every living unit acts
     * once, chosen by the player (pickUnit) unless auto, or in slot order. Summons, frozen and
     * confused units act on their own. A cancelled action (0) is chosen again. A side that used
     * up maxTurns flees.
     */
    public void takeTurn(Army enemy, boolean auto) {
        timer += Math.max(1, currentSpeed);
        if (timer < 180) {
            return;
        }
        timer = 0;
        turnNumber++;
        if (speedTurns > 0 && --speedTurns <= 0) {
            currentSpeed = baseSpeed;
        }
        for (int i = 0; i < units.length; i++) {
            units[i].startTurn();
        }
        while (BattleScene.verdict == 0) {
            Combatant unit = null;
            boolean automatic = auto;
            for (int i = 0; unit == null && i < slotOrder.length; i++) {
                Combatant next = units[slotOrder[i]];
                if (next.alive && !next.acted && (auto || !(next instanceof Hero) || !next.canAct(20))) {
                    unit = next;
                    automatic = true;
                }
            }
            if (unit == null && !auto) {
                unit = pickUnit(22);
            }
            if (unit == null) {
                break;
            }
            unit.comboCount = 0;
            unit.actTurn(automatic);
        }
        if (BattleScene.verdict == 0 && maxTurns > 0 && turnNumber >= maxTurns) {
            fled = true;
            BattleScene.instance.endTurn();
        }
    }

    public int aliveCount() {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive) {
                count++;
            }
        }
        return count;
    }

    // 可选目标: canAct(flags) 的单位, 按站位排列
    private Combatant[] listCandidates(int flags) {
        Vector list = new Vector(units.length);
        for (int i = 0; i < slotOrder.length; i++) {
            if (units[slotOrder[i]].canAct(flags)) {
                list.addElement(units[slotOrder[i]]);
            }
        }
        Combatant[] result = new Combatant[list.size()];
        list.copyInto(result);
        return result;
    }

    // 自动选择目标: 从随机一个起连续 count 个(single 时 1 个)
    public Combatant[] chooseTargets(int flags, Combatant actor, int count, boolean single) {
        Combatant[] list = listCandidates(flags);
        if (list.length == 0) {
            return list;
        }
        Combatant[] result = new Combatant[Math.min(single ? 1 : count, list.length)];
        int start = GameUtils.randomUpTo(list.length - 1);
        for (int i = 0; i < result.length; i++) {
            result[i] = list[(start + i) % list.length];
        }
        return result;
    }

    // 手动选择目标, 取消时返回 null
    public Combatant[] listTargets(int flags, Combatant actor, int count, boolean cancelable) {
        return GameMenus.selectTargets(actor, listCandidates(flags), count, cancelable);
    }

    public void addMember(Combatant unit) {
        Combatant[] list = new Combatant[units.length + 1];
        GameUtils.copyArray(units, 0, list, 0, units.length);
        list[units.length] = unit;
        units = list;
        unit.acted = true; // 新单位下回合才出手
    }

    // 一击必杀
    public void killAll() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive) {
                units[i].changeHp(-units[i].hp);
                units[i].checkDeath(null);
            }
        }
    }

    // 战斗后恢复全队: 清除状态并复活
    public void endRound() {
        Combatant[] list = this instanceof PlayerTeam ? ((PlayerTeam) this).members : units;
        for (int i = 0; list != null && i < list.length; i++) {
            list[i].clearStatus();
            list[i].revive();
        }
    }

    public void dispose() {
        units = null;
        layout = null;
        foe = null;
    }
}
