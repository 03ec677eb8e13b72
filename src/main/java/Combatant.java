/*
 * Runs one battle unit, shared by heroes and enemy units. It holds stat values in layers, status
 * and buff timers, and a small ring of floating numbers. A turn goes through actTurn, which calls
 * chooseAction. That loops over pickAction results and dispatches to attackTarget, castSkill,
 * useItem, guard and the other actions; actTurn then ticks regen, extra hits and burn and asks the
 * scene to end the turn. Damage is worked out first into the target's lastDamage by strike or
 * applySkillHit, then split over animation hit frames and applied with changeHp. draw renders the
 * sprites, HP bar and popups each frame, and subclasses supply action, skill and item choice,
 * death checks and animation selection.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant {
    /**
     * Filled by trySummon with the units it spawns, in spawn order; each successful summon
     * replaces the array.
     */
    public Combatant[] minions;   // 召唤出来的单位
    /**
     * For heroes this indexes Game.typeFrames in attackGroup to find which animation frames land a
     * normal or critical hit.
     */
    public short type;
    public int slot;
    public String name;
    public String description;
    /**
     * Most stats come in three fields: the loaded value (base*), the battle value saved by
     * saveBaseStats (*Base), and the current value that combat reads, which applyStats and
     * recomputeBuffs rebuild from the *Base field.
     */
    public int baseHp;
    public int hp;
    public int maxHp;
    public int baseMp;
    public int mp;
    public int maxMp;
    /**
     * Rage is kept in 0..maxRage by changeRage; every landed normal hit adds 10 to both attacker
     * and target.
     */
    public int baseRage;
    public int rage;
    public int maxRage;
    public int baseMinAttack;
    public int minAttack;
    public int minAttackBase;
    public int baseMaxAttack;
    public int maxAttack;
    public int maxAttackBase;
    public int baseDefense;
    public int defense;
    public int defenseBase;
    public int baseDodge;
    public int dodge;
    public int dodgeBase;
    public int baseCrit;
    public int crit;
    public int critBase;
    /**
     * Hit rate is a percent; strike recomputes it before every normal attack from hitRateBase and
     * the level gap.
     */
    public short baseHitRate;
    public short hitRate;
    public short hitRateBase; // 命中
    public short baseDodgeRate;
    public short dodgeRate;
    public short dodgeRateBase;
    public short baseLuck;
    public short initiativeBonus;
    public short initiative;
    public short initiativeBase;
    public short attackBonus;
    public short attackBonusNow;
    public short attackBonusBase;
    public short freezeResist;
    public short freezeResistNow;
    public short freezeResistBase;
    public short speedBonus;
    public short speedBonusNow;
    public short speedBonusBase;
    public short critBonus;
    public short critBonusNow;
    public short critBonusBase;
    public short burnResist;
    public short burnResistNow;
    public short burnResistBase;
    public short magicBonus;
    public short magicBonusNow;
    public short magicBonusBase;
    public short resistBonus;
    public short resistBonusNow;
    public short resistBonusBase;
    public short confuseResist;
    public short confuseResistNow;
    public short confuseResistBase;
    public int baseSpeed;
    public int speed;
    public int speedBase;
    public short baseLevel;
    public short level;
    /**
     * Read as an unsigned short, so a loaded value is 0..65535.
     */
    public int exp = 0;
    /**
     * Skill ids known to this unit; attackTarget also checks them for ids 166 to 168, which widen
     * normal attack range.
     */
    public short[] skillIds = new short[0];
    /**
     * Per-battle use counters, indexed by a skill's turnCount and compared with its minHp limit in
     * checkSkillCost. tryReturn and trySummon size them to match skillIds.
     */
    public short[] skillUseCounts = new short[0];
    public String spriteName;
    public short frame = -1;
    public short width;
    public short height;	//碰撞区宽与高
    /**
     * Rest position. Attacks and skills move the sprite away and put it back here, and popups and
     * the selection shield are drawn relative to it.
     */
    public short homeX = 20;
    public short homeY = 20;
    /**
     * Picks the formation side for placeForBattle, and trySummon uses it to choose which army
     * receives summoned units.
     */
    public boolean onLeftSide; 	
    public String battleCry;
    public short cryTiming; // 0 攻击前 1 攻击后
    public short cryChance;		
    public boolean mirrored;
    public Actor sprite; // 角色图像
    public Actor attackSprite; // 特效图像
    public Actor shieldSprite;
    public Actor statusSprite; // 状态图像
    public int currentAnim;
    /**
     * Set at the end of actTurn, set for the whole team when fleeing, and cleared for targets of a
     * level 1 skill with canCounter.
     */
    public boolean acted;
    public boolean selected;
    public boolean alive = true;
    /**
     * Counted down once per actTurn; at 0 the status in statusType is cleared.
     */
    public short statusTurns = 0;
    /**
     * 1 freeze, 2 burn, 3 confusion, 4 the extra-hit status set by castSkill; the names table in
     * tryInflictStatus follows this order.
     */
    public short statusType = 0;
    /**
     * Signed HP change. strike and applySkillHit store the pending damage here as a negative
     * number before any HP moves, and the animation loops apply it part by part. A value of 0
     * marks a miss, dodge or reflected hit. changeHp overwrites it with the amount it applied.
     */
    private int lastDamage;
    /**
     * Actual MP change from the last changeMp, after clamping; useItem shows it as a popup.
     */
    private int lastMpDelta;
    /**
     * Set by applySkillHit so castSkill can choose the critical popup font and screen flash.
     */
    private boolean lastHitCritical;
    // 飘字环形队列: 0 x偏移, 1 y偏移, 4 剩余帧, 5 数值, 6 类型
    public int[][] popups = new int[8][7];
    /**
     * Counts every popup ever added across all units; nothing shown here resets it.
     */
    public static int totalPopups = 0;
    /**
     * Per-step offset added to a popup's position: the first step stays put, then each later step
     * moves it 8 pixels up.
     */
    public static final int[][] popupPath = {
        {0, 0}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}, {0, -8}};
    public static final int popupPathLength = popupPath.length;
    /**
     * popHead and popTail index an 8-slot ring. Equal values mean empty; when a new entry would
     * make them equal, the oldest entry is dropped.
     */
    public int popHead;
    public int popTail;
    /**
     * During a confused turn actTurn swaps these two, so every targeting call inside chooseAction
     * sees the sides reversed.
     */
    public Army ownSide;
    public Army enemySide;
    /**
     * Eight buff slots: 0 attack, 1 defense, 2 speed, 3 dodge, 4 crit, 5 damage reflect, 6 team
     * heal aura, 7 per-turn HP change. Turns, flat value and percent share an index.
     */
    public int[] buffTurns = new int[8];
    public int[] buffValue = new int[8];
    public int[] buffPercent = new int[8];
    /**
     * Negative for damage. castSkill sets it as a percent of the skill's total hit damage, and
     * actTurn applies it each turn while burn lasts.
     */
    public int dotDamage; // 灼烧每回合伤害
    /**
     * A growing damage-over-time: each tick adds extraHitStep to extraHitDamage before applying
     * it. For example, 10 with step 5 deals 15, then 20, then 25.
     */
    public int extraHits = 0;
    public int extraHitDamage = 0;
    public int extraHitStep = 0;
    /**
     * Counts extra actions already granted this turn by a weapon of type 7, compared with its
     * effect value in chooseAction.
     */
    public int comboCount = 0;
    /**
     * Set by checkSkillCost and applyEffect when an action is refused, so a menu can show the
     * reason; null means no refusal.
     */
    public String lastFailReason;
    /**
     * Skill id, compared with a skill's hpBase, that marks the summon skill: 160 for heroes, 127
     * for every other unit.
     */
    public final int summonSkillId = this instanceof Hero ? 160 : 127;
    public final int fleeSkillId = 88;
	
	public String toString() { return name + " " + sprite; }
	
    /**
     * Applies one tick of the extra-hit effect and returns whether a tick happened, so callers can
     * loop until extraHits reaches 0.
     */
    public boolean performExtraHit() {
        if (extraHits > 0) {
            extraHitDamage += extraHitStep;
            changeHp(-extraHitDamage);
            addPopup(-extraHitDamage, 2);
            --extraHits;
            return true;
        }
        return false;
    }

    /**
     * When scene flag 64 is set, any enemy hit returns more than the target's maximum HP, so it is
     * lethal.
     */
    private int calcDamage(Combatant target, int power) {
        if ((BattleScene.flags & 64) != 0 && this instanceof EnemyUnit) {
            return target.maxHp + 9999;
        } else {
            // Incoming power is scaled down by the target's defense as defense / (defense + 500), in
            // fixed point out of 10000. For example, power 200 against defense 500 loses half: 200 *
            // (10000 - 5000) / 10000 = 100. Defense 0 passes the power through unchanged.
            int damage = power * (10000 - target.defense * 10000 / (target.defense + 500)) / 10000;
			
			// A hit that lands is never reduced below 1. For example, power 1 against defense 500
			// yields 0 and becomes 1.
			if(damage<=0){
				damage = 1;
			}
			
            return damage;
        }
    }

    /**
     * Queues a floating number at the tail of the ring. kind picks the font or text in drawPopup:
     * 0 to 2 are plain numbers, 3 a labelled number, 4 fixed text.
     */
    public void addPopup(int value, int kind) {
        ++totalPopups;
        popups[popTail][0] = 0;
        // Each popup starts at the sprite's home point, raised by half the unit's height.
        popups[popTail][1] = -height / 2;
        popups[popTail][4] = popupPathLength;
        popups[popTail][5] = value;
        popups[popTail][6] = kind;
        ++popTail;
        popTail %= 8;
        // The ring is full, so the head moves forward and the oldest popup is lost.
        if (popTail == popHead) {
            ++popHead;
            popHead %= 8;
        }

        // A null Graphics only ticks the queue: every queued popup, including the new one,
        // advances one step without drawing.
        drawPopups((Graphics) null);
    }

    /**
     * Visits entries from head to tail, in two passes when the ring wraps. For example, head 6 and
     * tail 2 visit 6, 7, 0, 1.
     */
    private void drawPopups(Graphics graphics) {
        if (popHead != popTail) {
            int i;
            if (popHead < popTail) {
                for (i = popHead; i < popTail; ++i) {
                    drawPopup(graphics, i);
                }
            } else {
                for (i = popHead; i < 8; ++i) {
                    drawPopup(graphics, i);
                }

                for (i = 0; i < popTail; ++i) {
                    drawPopup(graphics, i);
                }
            }

        }
    }

    /**
     * Draws one popup only when the sprite is alive and visible and a Graphics is given, but
     * always advances its timer and position.
     */
    private void drawPopup(Graphics graphics, int index) {
        boolean visible = sprite.alive && sprite.visible;
        if (visible && graphics != null) {
            int kind = popups[index][6];
            int value = popups[index][5];
            byte font = 0;
            byte[] text = null;
            switch (kind) {
                case 0:
                    font = 9;
                    text = GameMenus.encodeSigned(Math.abs(value), false);
                    break;
                case 1:
                    font = 10;
                    text = GameMenus.encodeSigned(Math.abs(value), false);
                    break;
                case 2:
                    font = 7;
                    text = GameMenus.encodeSigned(Math.abs(value), false);
                    break;
                case 3:
                    font = 8;
                    text = GameMenus.encodeText("暴抱" + Math.abs(value));
                    break;
                case 4:
                    font = 7;
                    text = GameMenus.encodeText("闪避之");
                    break;
            }

            // Position is the home point minus the camera plus the popup's accumulated offset.
            Painter.drawDigits(graphics, font, 0, text, homeX - BattleScene.camX + popups[index][0], homeY - BattleScene.camY + popups[index][1], (byte) 2);
        }

        // An expiring popup advances popHead rather than its own index. This works because every
        // entry starts with the same lifetime and all entries tick together, so the head is always
        // the first to expire.
        if (--popups[index][4] < 0) {
            ++popHead;
            popHead %= 8;
            return;
        }

        // Maps remaining life to a path step. Life starts at 8; after one tick it is 7, giving
        // step 0 (no move); at 6 it gives step 1 (8 pixels up), and so on.
        int step = popupPath.length - 1 - popups[index][4];
        popups[index][0] += popupPath[step][0];
        popups[index][1] += popupPath[step][1];
    }

    public Combatant() {
    }

    /**
     * Copies identity, sprite, skills, placement and loaded base stats, but not the current pools
     * or battle values. The copy needs refreshStats and revive before it can fight, as trySummon
     * does.
     */
    public Combatant(Combatant source) {
        super();
        name = source.name;
		description = source.description;
        type = source.type;
        spriteName = source.spriteName;
        frame = source.frame;
        skillIds = GameUtils.copyShortArray(source.skillIds);
        if (source.sprite != null) {
			sprite = source.sprite.copy();
        }

        level = source.level;
        exp = source.exp;
        battleCry = source.battleCry;
        cryTiming = source.cryTiming;
        cryChance = source.cryChance;
        width = source.width;
        height = source.height;
        homeX = source.homeX;
        homeY = source.homeY;
        baseMinAttack = source.baseMinAttack;
        baseMaxAttack = source.baseMaxAttack;
        baseDefense = source.baseDefense;
        baseDodge = source.baseDodge;
        baseCrit = source.baseCrit;
        baseHp = source.baseHp;
        baseMp = source.baseMp;
        baseRage = source.baseRage;
        baseHitRate = source.baseHitRate;
        baseDodgeRate = source.baseDodgeRate;
        baseLuck = source.baseLuck;
        baseSpeed = source.baseSpeed;
        initiativeBonus = source.initiativeBonus;
        attackBonus = source.attackBonus;
        freezeResist = source.freezeResist;
        speedBonus = source.speedBonus;
        critBonus = source.critBonus;
        burnResist = source.burnResist;
        magicBonus = source.magicBonus;
        resistBonus = source.resistBonus;
        confuseResist = source.confuseResist;
    }

    /**
     * Reads one unit record in a fixed field order that must match the data file. The discarded
     * shorts keep later fields aligned. An IOException ends reading silently, so fields read
     * before the failure keep their new values and the rest keep their old ones.
     */
    public void readFrom(DataInputStream stream) {
        try {
            name = stream.readUTF();
            description = stream.readUTF();
            type = stream.readShort();
            stream.readShort();
            baseMinAttack = stream.readInt();
            baseMaxAttack = stream.readInt();
            baseDefense = stream.readInt();
            baseDodge = stream.readInt();
            baseCrit = stream.readInt();
            baseHp = stream.readInt();
            stream.readShort();
            baseHitRate = stream.readShort();
            baseDodgeRate = stream.readShort();
            baseLuck = stream.readShort();
            stream.readShort();
            stream.readShort();
            freezeResist = stream.readShort();
            initiativeBonus = stream.readShort();
            attackBonus = stream.readShort();
            burnResist = stream.readShort();
            speedBonus = stream.readShort();
            critBonus = stream.readShort();
            confuseResist = stream.readShort();
            magicBonus = stream.readShort();
            resistBonus = stream.readShort();
            baseLevel = stream.readShort();
            // Current level starts at the loaded level; inheritStats can later replace it.
            level = baseLevel;
            exp = stream.readUnsignedShort();
            spriteName = stream.readUTF();
            frame = stream.readShort();
            battleCry = stream.readUTF();
            cryTiming = stream.readShort();
            cryChance = stream.readShort();
            width = stream.readShort();
            height = stream.readShort();
			
            // The skill list is a count followed by that many short ids; a count of 0 leaves an
            // empty array.
            skillIds = new short[stream.readShort()];
            for (int i = 0; i < skillIds.length; ++i) {
                skillIds[i] = stream.readShort();
            }

        } catch (IOException e) {
            ;
        }
    }

    /**
     * Starts a battle layer: maximum pools and every *Base field take the loaded base values.
     * Initiative takes its value from initiativeBonus.
     */
    public void saveBaseStats() {
        maxHp = baseHp;
        maxMp = baseMp;
        maxRage = baseRage;
        minAttackBase = baseMinAttack;
        maxAttackBase = baseMaxAttack;
        defenseBase = baseDefense;
        speedBase = baseSpeed;
        dodgeBase = baseDodge;
        critBase = baseCrit;
        hitRateBase = baseHitRate;
        dodgeRateBase = baseDodgeRate;
        initiativeBase = initiativeBonus;
        attackBonusBase = attackBonus;
        freezeResistBase = freezeResist;
        speedBonusBase = speedBonus;
        critBonusBase = critBonus;
        burnResistBase = burnResist;
        magicBonusBase = magicBonus;
        resistBonusBase = resistBonus;
        confuseResistBase = confuseResist;
    }

    /**
     * Clamps current pools into the new limits and resets every current stat from its *Base value.
     * This removes any buff effect until recomputeBuffs runs.
     */
    public void applyStats() {
        hp = GameUtils.clamp(hp, 0, maxHp);
        mp = GameUtils.clamp(mp, 0, maxMp);
        rage = GameUtils.clamp(rage, 0, maxRage);
        minAttack = minAttackBase;
        maxAttack = maxAttackBase;
        defense = defenseBase;
        speed = speedBase;
        dodge = dodgeBase;
        crit = critBase;
        hitRate = hitRateBase;
        dodgeRate = dodgeRateBase;
        initiative = initiativeBase;
        attackBonusNow = attackBonusBase;
        freezeResistNow = freezeResistBase;
        speedBonusNow = speedBonusBase;
        critBonusNow = critBonusBase;
        burnResistNow = burnResistBase;
        magicBonusNow = magicBonusBase;
        resistBonusNow = resistBonusBase;
        confuseResistNow = confuseResistBase;
    }

    /**
     * Restores HP and MP to full and clears buff timers. Rage and the current status are left as
     * they are.
     */
    public void revive() {
        alive = true;
        hp = maxHp;
        mp = maxMp;
		
        buffTurns = new int[8];
        applyStats();
    }

    /**
     * Order matters: saveBaseStats must fill the *Base fields before applyStats copies them into
     * the current values.
     */
    public void refreshStats() {
        saveBaseStats();
        applyStats();
    }

    // 按标志位检查能否行动: 2 需存活, 4 未混乱, 8 无持续伤害/灼烧, 16 未冰冻
    public boolean canAct(int flags) {
        // The checks run in order and the first matching flag refuses. For example, flags 2|16
        // refuse a dead unit or a frozen one, but still allow a confused one.
        if (!alive && (flags & 2) != 0) {
            return false;
        } else if (statusType == 3 && (flags & 4) != 0) {
            return false;
        } else if ((extraHits > 0 || statusType == 2) && (flags & 8) != 0) {
            return false;
        } else if (statusType == 1 && (flags & 16) != 0) {
            return false;
        }

        return true;
    }

    public void startTurn() {
        if (alive) {
            acted = false;
            selected = false;
            setAnim(0);
            // Rebuilds current stats from active buffs and also uses up one turn of each buff
            // except slots 6 and 7.
            recomputeBuffs();
        }

    }

    /**
     * Clears every buff timer, the status and pending extra hits, and hides the status sprite, but
     * leaves dotDamage and the buff values in place.
     */
    public void clearStatus() {
        buffTurns = new int[8];
        statusTurns = 0;
        statusType = 0;
        extraHits = 0;
        if (statusSprite != null) {
            statusSprite.alive = false;
        }

    }

    /**
     * Returns false when the aura fired and true when no aura is active. Each tick heals every
     * living unit of the same kind (hero or enemy), this unit included. For example, maxHp 200
     * with 10% and +5 heals 25.
     */
    protected boolean spreadAura() {
        if (buffTurns[6] > 0) {
            --buffTurns[6];
            for (int i = 0; i < BattleScene.instance.units.length; ++i) {
                Combatant unit = BattleScene.instance.units[i];
                if ((this instanceof Hero && unit instanceof Hero || this instanceof EnemyUnit && unit instanceof EnemyUnit) && unit.alive) {
                    int amount = unit.maxHp * buffPercent[6] / 100 + buffValue[6];
                    unit.changeHp(amount);
                    unit.addPopup(amount, 0);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies per-slot buff data from the skill: curseIds gives turns, buffIds the flat value,
     * debuffIds the percent. Only slots with positive turns are set, and the method returns true
     * if any was. recomputeBuffs runs at once and uses up one turn of each new buff in slots 0 to
     * 5.
     */
    private boolean applyBuff(Monster skill) {
        boolean applied = false;
        if (skill.curseIds.length > 0) {
            for (int i = 0; i < buffTurns.length; ++i) {
                if (skill.curseIds[i] > 0) {
                    buffTurns[i] = skill.curseIds[i];
                    buffValue[i] = skill.buffIds[i];
                    buffPercent[i] = skill.debuffIds[i];
					// Plays the matching buff animation for the slot, if it has one, and waits for
					// it to finish before the next slot.
					if(showStatus(false, i)) {
						GameMenus.waitFrames(statusSprite.getTotalDuration());
					}	
                    applied = true;
                }
            }
            recomputeBuffs();
            // The buff animations reuse statusSprite, so an active status animation is restarted
            // afterwards.
            if (statusTurns > 0 && statusType != 0) {
                showStatus(true, statusType);
            }

        } else {
            return applied;
        }
		return applied;
    }

    /**
     * Rebuilds attack, defense, speed, dodge and crit from their *Base values and applies every
     * active buff in slots 0 to 4. Slot 5 only counts down here; slots 6 and 7 are ticked by
     * spreadAura and actTurn.
     */
    private void recomputeBuffs() {
        minAttack = minAttackBase;
        maxAttack = maxAttackBase;
        defense = defenseBase;
        speed = speedBase;
        dodge = dodgeBase;
        crit = critBase;

        for (int i = 0; i < buffTurns.length; ++i) {
            if (i != 6 && i != 7 && buffTurns[i] > 0) {
                switch (i) {
                    case 0:
                        // Slot 0 raises minAttack and maxAttack by the same percent and flat amount.
                        // For example, minAttackBase 100 with 20% and +5 gives 100 * 20 / 100 + 5 +
                        // 100 = 125.
                        minAttack = minAttackBase * buffPercent[i] / 100 + buffValue[i] + minAttackBase;
                        maxAttack = maxAttackBase * buffPercent[i] / 100 + buffValue[i] + maxAttackBase;
                        break;
                    case 1:
                        defense = defenseBase * buffPercent[i] / 100 + buffValue[i] + defenseBase;
                        break;
                    case 2:
                        speed = speedBase * buffPercent[i] / 100 + buffValue[i] + speedBase;
                        // The speed buff also rewrites the army's speed. For example, army base
                        // speed 50 with 20% and +5 gives 50 + 10 + 5 = 65, and speedTurns copies
                        // the remaining turns.
                        ownSide.currentSpeed = ownSide.baseSpeed + ownSide.baseSpeed * buffPercent[i] / 100 + buffValue[i];
                        ownSide.speedTurns = buffTurns[i];
                        break;
                    case 3:
                        // For dodge and crit the percent is scaled by 100, because these stats are
                        // rolled against 0..9999. So 5% becomes 500 out of 10000.
                        dodge = buffPercent[i] * 100 + buffValue[i] + dodgeBase;
                        break;
                    case 4:
                        crit = buffPercent[i] * 100 + buffValue[i] + critBase;
                }

                --buffTurns[i];
            }
        }

    }

    /**
     * Runs one full turn. Returns 0 when the chosen action was cancelled and 2 when the scene
     * verdict is 2 and tryReturn did not undo it; both skip the end-of-turn ticks. Otherwise it
     * returns 1.
     */
    protected int actTurn(boolean auto) {
        if (this instanceof EnemyUnit) {
            auto = true; // 敌人总是自动行动
        }

        // A frozen or dead unit skips choosing an action but still gets its end-of-turn ticks
        // below.
        if (alive && statusType != 1) { // 存活且未被冰冻
            if (statusType == 3) {	// 混乱时交换敌我双方
                Army swap = ownSide;
                ownSide = enemySide;
                enemySide = swap;
            }

            int outcome = chooseAction(auto);
            // The sides are swapped back straight away, so the confusion only affects target
            // choice inside chooseAction.
            if (statusType == 3) {
                Army swap = ownSide;
                ownSide = enemySide;
                enemySide = swap;
            }
			
            if (outcome != 1) {
                return outcome;
            }

            selected = false;
        }

        // A fled army ends the turn with no ticks and no endTurn call from here.
        if (ownSide.fled) {
            acted = true;
            return 1;
        } else {
            // Verdict 1 clears this unit's status, buffs and extra hits before any tick can fire.
            if (BattleScene.verdict == 1) { 
                statusTurns = 0;
                extraHits = 0;
                clearStatus();
            }

            boolean triggered = false;
            int amount;

            // Slot 7 changes HP by buffPercent[7] times maxHp plus buffValue[7]; the popup shows
            // the change actually applied after clamping.
            if (7 < buffTurns.length && buffTurns[7] > 0) {
                amount = buffPercent[7] * maxHp + buffValue[7];
                addPopup(changeHp(amount), 0);
                --buffTurns[7];
                triggered = true;
            }

            // An extra-hit tick happens only when the slot 7 effect did not fire this turn.
            if (!triggered) {
                if (performExtraHit()) {
                    triggered = true;
                }
            }

            // Each turn with a status uses up one turn; only burn deals damage here, using
            // dotDamage.
            if (statusTurns > 0) {
                --statusTurns;
				
                System.out.println("DEBUF-- " + name + " type: " + statusType + " time: " + statusTurns);
                if (statusType == 2) {
                    addPopup(changeHp(dotDamage), 2);
                    triggered = true;
                }
            }

            if (triggered) {
                GameMenus.waitFrames(5);
                if (statusType == 2 && statusTurns <= 0) {
                    statusSprite.setAlive(false);
                }

                // Only checked when an HP change happened this turn; there is no attacker to
                // credit.
                checkDeath((Combatant) null);
            }

            // Reaching 0 turns clears the status and hides its sprite; statusSprite must already
            // exist at this point.
            if (statusTurns <= 0) {
                statusTurns = 0;
                statusType = 0;
                statusSprite.setAlive(false);
            }

            acted = true;
            // endTurn may change BattleScene.verdict, so the verdict is read only after it
            // returns.
            BattleScene.instance.endTurn();
            if (BattleScene.verdict == 2 && !tryReturn()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Repeats pick-and-act until an action reports done. A cancel (action 0) returns 0 at once; a
     * verdict of 2 that tryReturn cannot undo returns 2. Otherwise it returns 1.
     */
    public int chooseAction(boolean auto) {
        boolean done = false;

        while (!done) {
            BattleScene.focusUnit(this, 32);
            int action = pickAction(auto);
            
			selected = false;
			
            switch (action) {
                case 0:
                    BattleScene.showCaption("取消出手");
                    return 0;
                case 1:
                    BattleScene.showCaption("普通攻击");
                    done = attackTarget(auto);
                    break;
                case 2:	
                    BattleScene.showCaption("商店购物");
					done = openShop(Game.team);
                    break;
                case 3:
                    BattleScene.showCaption("使用物品");
                    done = useItem(auto);
                    break;
                case 4:
                    BattleScene.showCaption("释放技能");
                    done = castSkill(auto);
                    break;
                case 5:
                    // The instant kill runs before its caption is shown, so the caption appears
                    // after the enemies are already gone.
                    done = tryInstantKill();
                    BattleScene.showCaption("一击必杀");
                    break;
                case 6:
                    BattleScene.showCaption("防御攻击");
                    done = guard();
                    break;
            }

            // Runs after every attempt, including ones that returned false and will loop again.
            BattleScene.instance.endTurn();
            if (BattleScene.verdict == 2 && !tryReturn()) {
                return 2;
            }

            // 持有连击武器时可再次出手
            if (done && BattleScene.verdict == 0 && this instanceof Hero) {
                Hero hero = (Hero) this;
                if (hero.hasWeaponType(7) && comboCount < hero.getWeaponEffectValue()) {
                    done = false;
                    ++comboCount;	
                }
            }
			
        }

        return 1;
    }

    /**
     * When scene flags 8 and 64 are both clear and unlock 4 is owned, cancels the verdict and
     * counts a revive. It also sets the team timer to 180, resets every team member's skill use
     * counts and clears their statuses. It returns false and changes nothing otherwise.
     */
    private boolean tryReturn() {
		if ((BattleScene.flags & 8) == 0
				&& (BattleScene.flags & 64) == 0 && Game.hasUnlock(4)) {
			Game.revives++;
			((Army) Game.team).timer = 180;
			BattleScene.verdict = 0;
			Combatant[] members = ((Army) Game.team).units;

			for (int i = 0; i < members.length; ++i) {
				members[i].skillUseCounts = new short[members[i].skillIds.length];
				members[i].clearStatus();
			}
			return true;
		}
        return false;
    }

    protected abstract int pickAction(boolean auto);

    protected abstract Monster pickSkill(boolean auto);

    protected abstract Monster pickItem(boolean auto);

    /**
     * Only quality 2 skills are checked, and the first failing rule sets lastFailReason. HP cost
     * is expGain plus targetMode percent of current HP, and it only fails if it would leave HP at
     * 0 or below. For example, hp 50 with targetMode -20 and expGain -5 costs 15 and passes. MP
     * (goldGain, rowPos) and rage (dropRate, colPos) fail when they would go below 0.
     */
    protected boolean checkSkillCost(Monster skill) {
        this.lastFailReason = null;
        byte quality = skill.quality;
        boolean usable = true;
        if (quality == 2) {
            if (skill.hpBase == fleeSkillId && (BattleScene.flags & 4) != 0) {
                this.lastFailReason = "不允许逃跑";
                usable = false;
            } else if (skill.hpBase == this.summonSkillId && !this.trySummon(skill, true)) {
                this.lastFailReason = "不可招唤魂魄";
                usable = false;
            } else if (skill.expGain + skill.targetMode * this.hp / 100 < 0 && this.hp + skill.expGain + skill.targetMode * this.hp / 100 <= 0) {
                this.lastFailReason = "生命不足";
                usable = false;
            } else if (this.mp + skill.goldGain + skill.rowPos * this.mp / 100 < 0) {
                this.lastFailReason = "真元不足";
                usable = false;
            } else if (this.rage + skill.dropRate + skill.colPos * this.rage / 100 < 0) {
				this.lastFailReason = "怒气不足";
                usable = false;
            } else if (skill.minHp > 0 && this.skillUseCounts[skill.turnCount] >= skill.minHp) {
                this.lastFailReason = "超过使用次数";
                usable = false;
            }
        }

        return usable;
    }

    /**
     * Returns true when the attack happened, or when an automatic unit found no target. A manual
     * choice with no targets returns false so chooseAction asks again.
     */
    protected boolean attackTarget(boolean auto) {
        BattleScene.showCaption("选择被打的对象");
        int range = 1;//攻击范围
        int i;
        if (this instanceof Hero) {
            Hero hero = (Hero) this;
            // Range starts at 1. A type 6 weapon sets it to its effect value, and owning skill
            // 166, 167 or 168 raises it to at least 2, 3 or 4. For example, skill 167 alone gives
            // range 3.
            if (hero.hasWeaponType(6)) {
                range = hero.getWeaponEffectValue();
            }

            for (i = 0; i < 3; ++i) {
                if (GameUtils.containsShort(166 + i, hero.skillIds)) {
                    range = Math.max(range, i + 2);
                }
            }
        }

        Combatant[] targets;
        if (auto) {
            // With range 1 the automatic choice is asked for a single target; wider ranges may
            // return several.
            targets = enemySide.chooseTargets(2, this, range, range == 1);
            GameMenus.waitFrames(5);
            if (targets == null || targets.length <= 0) {
                return true;
            }
        } else {
            targets = enemySide.listTargets(2, this, range, true);
        }

        if (targets != null && targets.length > 0) {
			BattleScene.showCaption(name + "开始攻击");

            if (battleCry.length() > 0 && cryTiming == 0 && GameUtils.randomUpTo(99) < cryChance) {
                BattleScene.showCaption(battleCry);
                GameMenus.waitFrames(3);
            }

            // The facing is saved so that a confused attack, which may flip it, can restore it at
            // the end.
            boolean wasMirrored = sprite.mirrored;
			
            if (statusType == 3) { // 混乱时朝向可能反转
                // The sprite is flipped when the target is not on the side the unit normally
                // faces, such as a left-side unit attacking something at or left of its own home.
                if (onLeftSide && homeX >= targets[0].homeX) {
                    sprite.mirrored = !sprite.mirrored;
                } else if (!onLeftSide && homeX <= targets[0].homeX) {
                    sprite.mirrored = !sprite.mirrored;
                }
            }
			
            approach(targets[0]);

            // True when any target died in the exchange, which adds a short pause before the
            // camera returns.
            boolean countered = attackGroup(targets);
			
            if (battleCry.length() > 0 && cryTiming == 1 && GameUtils.randomUpTo(99) < cryChance) { 
                BattleScene.showCaption(battleCry);
            }
			
            // After the attack animation the unit snaps back to its home point.
            setPosition(homeX, homeY);
            setAnim(0);
            if (countered) {
                GameMenus.waitFrames(5);
            }

            GameMenus.resetEffects();
            BattleScene.focusUnit(this, 32);
            sprite.mirrored = wasMirrored;
            GameMenus.waitFrames(5);
            BattleScene.showCaption((String) null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides hit, dodge and damage for one target but changes no HP. It leaves the pending loss
     * in target.lastDamage, and attackGroup applies it later over the hit frames.
     */
    protected void strike(Combatant target, int damage, boolean critical) {
        target.lastDamage = 0;
        // 命中率随双方等级差调整
        hitRate = (short) (hitRateBase + (level - target.level) / 3);
		
        // Under flag 64 an enemy always hits, and because the dodge roll is skipped at exactly
        // 100, it also cannot be dodged.
        if ((BattleScene.flags & 64) != 0 && this instanceof EnemyUnit) {
            hitRate = 100;
        }
		
        if (GameUtils.randomUpTo(99) < hitRate) {
            // Dodge is rolled against the target's dodge on a 0..9999 scale. A frozen target cannot
            // dodge, and a guaranteed 100 hit skips the roll.
            if(hitRate != 100 && GameUtils.randomUpTo(9999) < target.dodge && target.statusType != 1){
				target.setAnim(4);
                BattleScene.showCaption(target.name + "躲过攻击");
            } else {
                int dealt = calcDamage(target, damage);
                target.lastDamage = -dealt;

                // Reflect sends dealt times buffPercent[5] plus buffValue[5] back to the attacker
                // at once and zeroes the target's pending damage. For example, dealt 40 with
                // percent 1 and value 10 costs the attacker 50.
                if (target.buffTurns[5] > 0) { // 反伤
                    int reflected = dealt * target.buffPercent[5] + target.buffValue[5];
                    changeHp(-reflected);
                    addPopup(-reflected, critical ? 3 : 2);
                    target.lastDamage = 0;
                }

                // Both sides gain 10 rage on every hit that is not dodged, including reflected
                // ones.
                target.changeRage(10);
                changeRage(10);
            }
        } else {
            target.setAnim(4);
        }
    }

    /**
     * Skill damage has no hit or dodge roll. When skill.isLocked is set, the target's remaining
     * burn and extra hits are first applied all at once. Then the pending loss goes into
     * lastDamage, and reflect only works against level 0 (damage) skills.
     */
    protected void applySkillHit(Combatant target, int damage, boolean critical,
            Monster skill) {
        int dealt;
        if (skill.isLocked) {
            // 立即结算目标身上剩余的持续伤害
            if (target.statusType == 2) {
                // Each remaining burn turn deals dotDamage with a short pause, until statusTurns
                // reaches 0.
                while (target.statusTurns > 0) {
                    target.showStatus(true, target.statusType);
                    target.addPopup(target.changeHp(target.dotDamage), 2);
                    GameMenus.waitFrames(2);
                    --target.statusTurns;
                }

                target.statusType = 0;
            }

            // performExtraHit lowers extraHits on each call, so this loop drains every pending
            // tick, each one larger than the last.
            while (target.extraHits > 0) {
                target.showStatus(true, statusType);
                target.performExtraHit();
                GameMenus.waitFrames(2);
            }
        }

        dealt = calcDamage(target, damage);
        target.lastDamage = -dealt;
        if (skill.level == 0 && target.buffTurns[5] > 0) { // 反伤
            int reflected = dealt * target.buffPercent[5] + target.buffValue[5];
            changeHp(-reflected);
            addPopup(-reflected, critical ? 3 : 2);
            target.lastDamage = 0;
        }

        target.lastHitCritical = critical;
    }

    /**
     * Returns the change actually applied. lastDamage keeps the requested amount less any
     * overheal. For example, hp 90/100 healed by 30 returns 10 and stores 10, while hp 5 hit for
     * 20 returns -5 but stores -20. Under flag 64 enemy HP does not change.
     */
    protected int changeHp(int amount) {
        if (this instanceof Hero && amount < 0) {
            System.out.println("掉血了 " + amount);
            // Any HP loss on a hero raises the scene's heroHurt flag, whether or not HP actually
            // changes.
            BattleScene.heroHurt = true;
        }

        int oldHp = hp;
        if ((BattleScene.flags & 64) == 0 || !(this instanceof EnemyUnit)) {
            hp += amount;
        }

        lastDamage = amount;
        if (hp <= 0) {
            hp = 0;
        } else if (hp > maxHp) {
			lastDamage -= hp - maxHp;
            hp = maxHp;
		}

        return hp - oldHp;
    }
	
    protected abstract boolean checkDeath(Combatant attacker);

    /**
     * Stores the clamped change so a popup can show the real amount; for example, mp 95/100 given
     * 20 records 5.
     */
    protected void changeMp(int amount) {
        int oldMp = mp;
        mp = GameUtils.clamp(mp + amount, 0, maxMp);
        lastMpDelta = mp - oldMp;
    }

    protected void changeRage(int amount) {
        rage = GameUtils.clamp(rage + amount, 0, maxRage);
    }

    /**
     * Tries to set a status and returns whether it took. Heroes with a type 5 weapon cannot be
     * frozen or confused. Freeze, burn and confusion subtract their resistance from the percent
     * chance; status 4 has no resistance. For example, chance 60 against freeze resistance 20
     * leaves 40. A new status replaces any current one.
     */
    protected boolean tryInflictStatus(int status, short turns, int chance) {
        if (status != 0 && turns > 0) {
            if ((status == 3 || status == 1) && this instanceof Hero && ((Hero) this).hasWeaponType(5)) {
                return false;
            }

            switch (status) {
                // The resistance used depends on the status: freeze uses freezeResistNow, burn uses
                // burnResistNow, confusion uses confuseResistNow. The chance is percent against a roll of
                // 0..99.
                case 1:
                    chance -= freezeResistNow;
                    break;
                case 2:
                    chance -= burnResistNow;
                    break;
                case 3:
                    chance -= confuseResistNow;
            }

            if (GameUtils.randomUpTo(99) >= chance) {
                return false;
            } else {
                statusType = (short) status;
                statusTurns = turns;	
                // Indexed by statusType, so status values must stay within 0..4.
                String[] statusNames = new String[]{"无", "冰冻", "灼烧", "混乱","炼化"};
                BattleScene.showCaption(name + statusNames[statusType] + turns + "回合");
                showStatus(true, statusType);
                return true;
            }
        } else {
            return false;
        }
    }

	
/**
 * Starts the status or buff animation on statusSprite and returns whether one started. With
 * fromStatus set, pending extra hits override the status and play the burn animation. Otherwise
 * kind is a buff slot, and slots 0 and 1 pick a raise or lower animation by the sign of their
 * buff.
 */
protected boolean showStatus(boolean fromStatus, int kind) {
    int animId = -1;
    int posY = 0;
    if (fromStatus) {	
        int turns = statusTurns;
	
		if (extraHits > 0) {
            kind = 2;
            turns = extraHits;
        }
		
        if (turns <= 0) {
            return false;
        }

        switch (kind) {
            case 1:
                // Freeze plays at the sprite's feet; burn and confusion play above its head.
                animId = 2;
                posY = sprite.posY;
                break;
            case 2:
                animId = 0;
                posY = sprite.posY - height;
                break;
            case 3:
                animId = 1;
                posY = sprite.posY - height;
        }
    } else {
        // A buff counts as positive when either its percent or its flat value is above 0; slot 2
        // uses one animation either way, and other slots have none.
        boolean positive = buffPercent[kind] > 0 || buffValue[kind] > 0;
		posY = sprite.posY - height;
		
        switch (kind) {
            case 0:
                animId = positive ? 3 : 7;
                break;
            case 1:
                animId = positive ? 4 : 8;
                break;
            case 2:
                animId = 6;
        }
    }

    if (animId == -1) {
        return false;
    } else {
        if (fromStatus) {
            statusSprite.reset(animId, true, false, true, false, sprite.posX, posY);
        } else {
            statusSprite.reset(animId, true, true, false, false, sprite.posX, posY);
        }

        return true;
    }
}


    /**
     * skill.growAtk picks side and count: 0 to 2 target the own side, 3 to 5 the enemy side, as
     * one unit, skill.defBase units or the whole army in that order. Automatic units let the army
     * choose; others list targets for the player.
     */
    protected Combatant[] pickTargets(boolean auto, Monster skill) {
        Army side = null;
        int count = 1;
        switch (skill.growAtk) {
            case 0:
                side = ownSide;
                count = 1;
                break;
            case 1:
                side = ownSide;
                count = skill.defBase;
                break;
            case 2:
                side = ownSide;
				count = side.units.length;
                break;
            case 3:
                side = enemySide;
                count = 1;
                break;
            case 4:
                side = enemySide;
                count = skill.defBase;
                break;
            case 5:
				side = enemySide;
                count = side.units.length;
        }

        boolean single = false;
        // Only a quality 2, level 0 skill aimed at one enemy asks for a single target.
        if (skill.quality == 2 && skill.level == 0) {
            if (skill.growAtk == 3) {
                single = true;
            }
        }

        int flags = 0;
        // Revival skills (bossFlag, which applyEffect and applySupportSkill use to revive) are
        // listed without flag 2.
        if (!skill.bossFlag) {
            flags |= 2;
        }

        if (auto) {
            return side.chooseTargets(flags, (Combatant) null, count, single);
        } else {
            return side.listTargets(flags, (Combatant) null, count, single);
        }
    }

    /**
     * With dryRun, returns whether a summon would spawn units. Otherwise it spawns them into the
     * chosen army and returns true. It refuses when more than one unit of that army is alive or is
     * a hero.
     */
    private boolean trySummon(Monster skill, boolean dryRun) {
        if (skill.hpBase != summonSkillId) {
            return false;
        } else {
            Army side = onLeftSide ? BattleScene.instance.enemy : BattleScene.instance.ally;
            short count = 0;

            for (int i = 0; i < side.units.length; ++i) {
                if (side.units[i].alive || side.units[i] instanceof Hero) {
                    ++count;
                }
            }
       
			if (count > 1) {
                // dryRun makes it a dry check. It shows no message and creates nothing, and
                // returns true only if a summon would spawn units.
                if (!dryRun) {
                    GameMenus.showMessage("无法招唤");
                }
            } else {
				short[] unitIds = null;
				
                // A hero's summon size is the exp of its slot 2 equipment, with ids counting up
                // from 68. For example, exp 3 summons ids 68, 69 and 70.
                if (this instanceof Hero) {
                    Monster equip = ((Hero) this).getEquipped(2);
					if (equip != null && equip.exp > 0) {
                        unitIds = new short[equip.exp];

                        for (int j = 0; j < unitIds.length; ++j) {
                            unitIds[j] = (short) (68 + j);
                        }
                    }
					
                } else {
                    EnemyUnit enemy = (EnemyUnit) this;
                    if (enemy.summonId >= 0) {
                        // An enemy fills every formation slot but one with copies of its
                        // summonId unit.
                        unitIds = new short[BattleScene.enemySpots.length - 1];

                        for (int m = 0; m < unitIds.length; ++m) {
                            unitIds[m] = enemy.summonId;
                        }
                    }
                }

                if (unitIds != null && unitIds.length > 0) {
                    if (dryRun) {
                        return true;
                    } else {
                        // Templates are looked up by unit id, and each summoned unit is built from
                        // its template with the copy constructor.
                        EnemyUnit[] templates = Game.loadEnemyUnits(unitIds);
                        EnemyUnit[] summoned = new EnemyUnit[unitIds.length];
                        minions = new Combatant[unitIds.length];

                        for (int j = 0; j < unitIds.length; ++j) {
                            summoned[j] = new EnemyUnit(templates[unitIds[j]]);
                            // The first unit gets a fresh sprite and effect sprites copied from
                            // the summoner. Later units copy the first one's sprite when their
                            // sprite name matches, and always copy its effect sprites.
                            if (j == 0) {
                                summoned[j].sprite = new Actor(summoned[j].spriteName, summoned[j].frame, true);
                                summoned[j].attackSprite = attackSprite.copy();
                                summoned[j].statusSprite = statusSprite.copy();
                                summoned[j].shieldSprite = shieldSprite.copy();
                            } else {
                                if (summoned[j].spriteName.equals(summoned[0].spriteName)) {
                                    summoned[j].sprite = summoned[0].sprite.copy();
                                } else {
                                    summoned[j].sprite = new Actor(summoned[j].spriteName, summoned[j].frame, true);
                                }

                                summoned[j].attackSprite = summoned[0].attackSprite.copy();
                                summoned[j].statusSprite = summoned[0].statusSprite.copy();
                                summoned[j].shieldSprite = summoned[0].shieldSprite.copy();

                            }

                            // Collision size comes from the sprite, replacing the loaded width and
                            // height.
                            summoned[j].width = (short) summoned[j].sprite.getWidth();
                            summoned[j].height = (short) summoned[j].sprite.getHeight();
                            summoned[j].skillUseCounts = new short[summoned[j].skillIds.length];
                            if (this instanceof Hero) {
                                Hero hero = (Hero) this;
                                summoned[j].level = level;
								// Hero summons scale by the hero's level and growth, using the
								// per-slot percents in Game.statBonuses.
								summoned[j].inheritStats(hero, Game.statBonuses[j]);
                            }
							
                            // refreshStats must run before revive so revive fills HP and MP from
                            // the new maximums.
                            summoned[j].refreshStats();
                            summoned[j].revive();
                            minions[j] = summoned[j];
                            side.addMember(summoned[j]);
                        }

                        // The scene and the army rebuild their unit lists and slot indexes after
                        // the new members are added, so they are included in later targeting and
                        // turn order.
                        BattleScene.instance.buildUnitList();
                        side.rebuildSlots();
                        side.rebuildIndex();
                        if (side instanceof PlayerTeam) {
                            ((PlayerTeam) side).updateBaseSpeed();
                        }

                        GameUtils.clearArray((Combatant[]) templates);
                        GameUtils.clearArray(summoned);

                        for (int k = 0; k < minions.length; ++k) {
                            minions[k].playAnim(26);
                        }

                        // Waits for the first summoned unit's entry animation, which all of them
                        // start together.
                        GameMenus.waitFrames(minions[0].attackSprite.getTotalDuration());
                        return true;
                    }
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    public void inheritStats(Hero hero, int[] percents) {
 
        if (percents == null) {
            percents = new int[7];

            for (int i = 0; i < percents.length; ++i) {
                percents[i] = 100;
            }
        }

        short heroLevel = hero.level;
        level = hero.level;
        // Each stat grows by hero level times a growth value times a percent. For example, level
        // 10, growth 3 and 100% adds 30. Speed itself is replaced, not added to.
        baseHp += heroLevel * hero.hpGrowth * percents[0] / 100;
        baseMinAttack += heroLevel * hero.minAttackGrowth * percents[1] / 100;
        baseMaxAttack += heroLevel * hero.maxAttackGrowth * percents[2] / 100;
        baseDefense += heroLevel * hero.defenseGrowth * percents[3] / 100;
        baseDodge += heroLevel * hero.dodgeGrowth * percents[4] / 100;
        baseCrit += heroLevel * hero.critGrowth * percents[5] / 100;
        baseSpeed = hero.baseSpeed * percents[6] / 100;
    }

    /**
     * Returns true when the skill was used. Summon and flee are handled separately; other skills
     * need targets, then pay costs, animate, apply damage or support over the hit frames, and
     * finally apply statuses and check deaths.
     */
    protected boolean castSkill(boolean auto) {
        BattleScene.showCaption("选择技能");
        Monster skill = pickSkill(auto);
		
        if (skill == null) {
            return false;
        } else if (skill.hpBase == summonSkillId) { // 召唤技能
            if (this instanceof Hero) {
                ((Hero) this).setAnim(8);
            }
            playAnim(skill.teamId);
            GameMenus.waitFrames(attackSprite.getTotalDuration());
            trySummon(skill, false);
            GameMenus.waitFrames(2);
			
            // The use counter is only raised when turnCount is a valid index; other values are
            // printed to the console instead.
            if (skill.turnCount < 0) {
                System.out.println("skill " + skill + "  " + skill.hpBase + "  " + this);
            } else if (skill.turnCount >= skillUseCounts.length) {
                System.out.println("skill.otherinfo >= t_skilltimes.length " + skill + "  " + skill.hpBase + "  " + this);
            } else {
                ++skillUseCounts[skill.turnCount];
            }

            return true;
        } else if (skill.hpBase == fleeSkillId) { // 逃跑技能
            if ((BattleScene.flags & 4) != 0) {
                GameMenus.showMessage("不允许逃跑", -1);
                return false;
            } else {
                playAnim(skill.teamId);
                GameMenus.waitFrames(attackSprite.getTotalDuration());
                setAnim(0);
                GameMenus.waitFrames(2);
                // Verdict 3 marks the battle as fled, and every team member is set as acted so no
                // one else acts this round.
                BattleScene.verdict = 3; //逃跑
				
                for (int i = 0; i < ((Army) Game.team).units.length; ++i) {
                    ((Army) Game.team).units[i].acted = true;
                }

                if (skill.turnCount < 0) {
                    System.out.println("skill " + skill + "  " + skill.hpBase + "  " + this);
                } else if (skill.turnCount >= skillUseCounts.length) {
                    System.out.println("skill.otherinfo >= t_skilltimes.length " + skill + "  " + skill.hpBase + "  " + this);
                } else {
                    ++skillUseCounts[skill.turnCount];
                }

                return true;
            }
        } else {
            Combatant[] targets = pickTargets(auto, skill);
            if (targets != null && targets.length > 0) {
                int frames;
                if (skill.turnCount < 0) {
                    System.out.println("skill " + skill + "  " + skill.hpBase + "  " + this);
                } else if (skill.turnCount >= skillUseCounts.length) {
                    System.out.println("skill.otherinfo >= t_skilltimes.length " + skill + "  " + skill.hpBase + "  " + this);
                } else {
                    ++skillUseCounts[skill.turnCount];
                }
				
                BattleScene.focusUnit(this, 32);
                BattleScene.showCaption("使用技能" + skill.name);
                // auraType 2 highlights the caster and target before the animation; auraType 1
                // does so later, at the first hit frame.
                if (skill.auraType == 2) {
                    highlightUnits(skill, targets[0]);
                    GameMenus.waitFrames(2);
                }

                if (skill.isSummon) {
                    placeForBattle(targets[0]);
                    BattleScene.setCamera(60, BattleScene.camY);
                }

                // Costs are paid before the animation, so a skill with an HP cost can lower the
                // caster's HP even if it then hits nothing.
                applySkillCosts(skill);
                if (this instanceof EnemyUnit) {
                    setAnim(0);
                } else {
                    setAnim(skill.sizeKind);
                }

                playAnim(skill.teamId);
				frames = Math.max(attackSprite.getTotalDuration(), sprite.getTotalDuration());
                GameMenus.waitFrames(frames);
                // Damage or healing for every target goes into its lastDamage here; HP changes
                // happen later, in the frame loop.
                playSkillEffects(skill, targets);
				// Hit frames come from the first target's effect animation, which playSkillEffects
				// starts with skill.atkBase; an empty list becomes a single hit on frame 0.
				int[] hitFrames = Game.frameHits[targets[0].attackSprite.frameIndex];
                if (hitFrames.length <= 0) {
					hitFrames = new int[]{0};
                }
				
                // The skill's moveType is overwritten with the first hit frame, which triggers
                // shake and flash below.
                skill.moveType = (byte) hitFrames[0]; // 首个击中帧

                int[][] hitDamage = new int[targets.length][];

                for (int i = 0; i < targets.length; ++i) {
                    if (targets[i].lastDamage != 0) {
                        hitDamage[i] = GameUtils.splitValue(targets[i].lastDamage, hitFrames.length, 30);
                    }
                }

                frames = Math.max(5, targets[0].attackSprite.getTotalDuration());
                int dir = 1;
                if (homeX > targets[0].homeX) {
                    dir = -1;
                }

                int knockStep = 9 * dir;
                int shake = 0;

                // 播放直到动画结束且飘字全部消失
                for (int frame = 0; frame < frames || targets[0].popHead != targets[0].popTail; ++frame) {
                    if (frame == skill.moveType) {
                        int duration = attackSprite.getTotalDuration();
                        if (targets[0].lastHitCritical) {
                            GameMenus.startFlash(Math.max(3, duration), skill.auraPower);
                            if (skill.auraRange == 0) {
                                skill.auraRange = 1;
                            }
                        }

                        GameMenus.startShake(Math.max(6, duration), skill.auraRange);
                        if (skill.auraType == 1) {
                            highlightUnits(skill, targets[0]);
                        }
                    }

                    // Level 0 (damage) and level 1 (support) skills apply their split value on
                    // each hit frame; for support the value is healing and shows in font 0.
                    if (skill.level == 0 || skill.level == 1) {
                        int hit = GameUtils.indexOfInt(frame, hitFrames);
                        if (hit >= 0) {
                            for (int j = 0; j < targets.length; ++j) {
								if (targets[j].lastDamage != 0) {
                                    targets[j].changeHp(hitDamage[j][hit]);
									if (skill.level == 0) {
                                        targets[j].addPopup(hitDamage[j][hit], targets[j].lastHitCritical ? 3 : 2);
                                    } else {
                                        targets[j].addPopup(hitDamage[j][hit], 0);
								    }
                                } else if (skill.level == 1) {
                                    if (skill.dodgeBase != 0 || skill.baseAtk != 0) {
                                        targets[j].addPopup(0, 0);
                                    }

                                } else {
                                    targets[j].addPopup(0, 2);
                                }

                                // Only damage skills knock targets back by 9 pixels away from the
                                // caster and start the shake.
                                if (skill.level == 0) { 
                                    targets[j].setPosition(targets[j].homeX + knockStep, targets[j].homeY);
                                    shake = 1;
                                }
                            }
						} 
                    }

                    // The shake flips its direction every frame and stops once no damaged target
                    // is away from home; the reset after the loop puts every target back home in
                    // any case.
                    if (shake != 0) { // 受击单位来回晃动
                        boolean settled = true;

                        for (int j = 0; j < targets.length; ++j) {
                            Combatant target = targets[j];
                            if (target.lastDamage != 0 && Math.abs(target.homeX - target.sprite.posX) >= 1) {
                                target.setPosition(target.sprite.posX - dir * (shake == 1 ? -4 : 2), target.homeY);
                                target.sprite.frameImage = 0;
                                settled = false;
                            } else {
                                target.setPosition(target.homeX, target.homeY);
                            }
                        }

                        shake *= -1;
                        if (settled) {
                            shake = 0;
                        }
                    }

                    GameMenus.waitFrames(1);
                }

                GameMenus.resetEffects();
                setAnim(0);

                for (int i = 0; i < targets.length; ++i) {
                    targets[i].setAnim(0);
                    targets[i].setPosition(targets[i].homeX, targets[i].homeY);
                }

                int wait = 0;

                for (int i = 0; i < targets.length; ++i) {
                    if (skill.level == 0) {
                        // A damage skill with maxHp above 0 gives each target extra hits instead
                        // of a normal status: maxHp ticks starting at minMp and growing by maxMp,
                        // shown as status 4.
                        if (skill.maxHp > 0) {
                            targets[i].extraHits = skill.maxHp;
                            targets[i].extraHitDamage = skill.minMp;
                            targets[i].extraHitStep = skill.maxMp;
                            targets[i].tryInflictStatus(4, (short) skill.maxHp, 100);
                        } else if (targets[i].tryInflictStatus(skill.buffType, (short) skill.buffRound, skill.rageLevel)
                                && targets[i].statusTurns > 0 && targets[i].statusType == 2) {
                            // Burn damage per turn is a percent of the skill's whole damage, the sum
                            // of its hit parts. That damage is negative, so the value subtracts HP.
                            int total = 0;
                            for (int k = 0; hitDamage[i] != null && k < hitDamage[i].length; ++k) {
                                total += hitDamage[i][k];
                            }
                            // For example, parts -30 and -20 with hitFlag 20 give -50 * 20 / 100 =
                            // -10 per turn.
                            targets[i].dotDamage = total * skill.hitFlag / 100;
                        }
                        wait = Math.max(wait, targets[i].statusSprite.getTotalDuration());
                    } else if (skill.level == 1) {
                        if (targets[i].applyBuff(skill)) {
                            wait = Math.max(wait, targets[i].statusSprite.getTotalDuration());
                            showStatus(true, statusType);
                        }
                    }
                    // Each target is checked for death with the caster as attacker, and the wait
                    // grows to cover a death animation.
                    if (targets[i].checkDeath(this)) {
                        wait = Math.max(wait, targets[i].attackSprite.getTotalDuration());
                    }
                }

                GameMenus.waitFrames(wait + 2);
                BattleScene.instance.resetPositions();
                // A canCounter support skill lets every target act again and returns false, so
                // chooseAction also gives this caster another pass.
                if (skill.level == 1 && skill.canCounter) {
                    for (int i = 0; i < targets.length; ++i) {
                        targets[i].acted = false;
                    }

                    GameMenus.showMessage("释放技能:" + skill.name + "|所有队员可重新出手");
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Level 0 rolls one critical check and one power value for all targets. Damage is power scaled
     * by dropId percent plus either lootId or cooldown percent of the caster's missing HP. For
     * example, power 80 with dropId 50 gives 120, plus lootId 10 gives 130.
     */
    private void playSkillEffects(Monster skill, Combatant[] targets) {
        int i;
        if (skill.level == 0) {
            // The critical roll uses crit on a 0..9999 scale. A crit adds maxAttack to the power
            // once more, and power is rolled between minAttack and maxAttack.
            boolean critical = GameUtils.randomUpTo(9999) < crit;
            int power = GameUtils.randomBetween(minAttack, maxAttack) + (critical ? maxAttack : 0);
            int damage = 0;
            if (skill.cooldown == 0) {
                damage = power * (100 + skill.dropId) / 100 + skill.lootId;
            } else {
                damage = power * (100 + skill.dropId) / 100 + (maxHp - hp) * skill.cooldown / 100;
            }
            for (i = 0; i < targets.length; ++i) {
                this.applySkillHit(targets[i], damage, critical, skill);
                // Heroes record the largest single pending loss in Game.maxDamage.
                if (this instanceof Hero) {
					Game.maxDamage = Math.max(Game.maxDamage, -targets[i].lastDamage);
                }
            }
        } else if (skill.level == 1) {
            for (i = 0; i < targets.length; ++i) {
                targets[i].applySupportSkill(skill);
            }
        } else {
            System.out.println("这块儿还没实现呢,找程序员解决,哦买嘎~");
        }

        for (i = 0; i < targets.length; ++i) {
            targets[i].selected = false;
            // Starting the effect animation here sets each target's attackSprite frameIndex, which
            // castSkill then uses to look up hit frames.
            targets[i].playAnim(skill.atkBase);
        }
    }

    /**
     * HP cost is targetMode percent of current HP plus expGain, and MP and rage costs follow the
     * same pattern. For example, hp 80 with targetMode -25 and expGain -10 loses 30. Costs are
     * negative values; positive ones restore.
     */
    private void applySkillCosts(Monster skill) {
        if (skill.targetMode != 0 || skill.expGain != 0) {
            changeHp(skill.targetMode * hp / 100 + skill.expGain);
        }

        changeMp(skill.rowPos * mp / 100 + skill.goldGain);
        changeRage(skill.colPos * rage / 100 + skill.dropRate);
    }

    /**
     * Returns true when the item was used, except that a used item with noSteal returns false so
     * chooseAction loops again. Any used item removes one copy of its id from the team.
     */
    protected boolean useItem(boolean auto) {
        BattleScene.showCaption("选择物品");
        Monster item = pickItem(auto);
        if (item == null) {
            return false;
        } else {
            BattleScene.showCaption("使用物品" + item.name);
            // An item marked stunned works as a flee item: unless flag 4 forbids fleeing, it sets
            // verdict 3 and marks the whole team as acted, the same as the flee skill.
            if (item.stunned) { // 逃跑道具
                if ((BattleScene.flags & 4) != 0) {
                    GameMenus.showMessage("不允许逃跑", -1);
                    return false;
                } else {
                    applyEffect(item);
                    Game.team.removeItem(item.hpBase, 1);
                    setAnim(9);
                    playAnim(6);
                    GameMenus.waitFrames(attackSprite.getTotalDuration());
                    setAnim(0);
                    GameMenus.waitFrames(2);
                    BattleScene.verdict = 3;

                    for (int i = 0; i < ((Army) Game.team).units.length; ++i) {
                        ((Army) Game.team).units[i].acted = true;
                    }

                    return true;
                }
            } else {
                Combatant[] targets = pickTargets(auto, item);
                if (targets != null && targets.length != 0) {
                    int i;
                    Game.team.removeItem(item.hpBase, 1);
                    setAnim(9);

                    for (i = 0; i < targets.length; ++i) {
                        targets[i].applyEffect(item);
                        // Popups appear only for the parts the item changes: font 0 for HP from
                        // lastDamage and font 1 for MP from lastMpDelta.
                        if (item.baseAtk != 0 || item.dodgeBase != 0) {
                            targets[i].addPopup(targets[i].lastDamage, 0);
                        }

                        if (item.baseDef != 0 || item.resistBase != 0) {
                            targets[i].addPopup(targets[i].lastMpDelta, 1);
                        }

                        targets[i].playAnim(6);
                    }

                    GameMenus.waitFrames(Math.max(targets[0].sprite.getTotalDuration(), targets[0].attackSprite.getTotalDuration()));
                    setAnim(0);

                    for (i = 0; i < targets.length; ++i) {
                        setAnim(0);
                    }

                    GameMenus.waitFrames(7);
                    return !item.noSteal;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * For example, defenseBase 40 at level 10 adds 20 + 10 = 30 defense.
     */
    protected boolean guard() {
        // Guarding adds half of base defense plus the level. Because defense reduces damage in
        // calcDamage, this lowers incoming hits until recomputeBuffs resets defense.
        defense += 50 * defenseBase / 100 + level;
        attackSprite.reset(6, true, true, false, false, sprite.posX, sprite.posY);
        GameMenus.waitFrames(10);
        return true;
    }
	
	/**
	 * Opens the in-battle shop for this unit as a hero and returns false, so chooseAction asks for
	 * another action afterwards.
	 */
	protected boolean openShop(Army army) {
        GameMenus.runBattleShop((Hero) this, new Monster[] {UnitDataTable.getUnit(1, Game.battleShop[0][1])});
        return false;
    }

    /**
     * Unless flag 64 forbids it, owning unlock 1 plays effect 27 and kills every enemy. Without
     * the unlock it returns false and nothing happens.
     */
    protected boolean tryInstantKill() {
        if ((BattleScene.flags & 64) == 0) {
            if (Game.hasUnlock(1)) {
                GameMenus.waitFrames(3);
                playAnim(27);
                GameMenus.waitFrames(attackSprite.getTotalDuration() - 2);
                BattleScene.instance.enemy.killAll();
                GameMenus.waitFrames(6);
                return true;
            }
        } else {
            GameMenus.showMessage("当前操作不可用", -1);
        }

        return false;
    }

    /**
     * Called every frame. It draws the sprite and HP bar, advances animations, positions and draws
     * the status, selection and effect sprites, and finally draws and ticks the popups. A frozen
     * unit's own sprite does not advance its animation.
     */
    protected void draw(Graphics graphics) {
        // The height used for bars and effects is capped at 100, so very tall sprites do not push
        // the bar off screen.
        height = (short) Math.min(100, (short) sprite.getHeight());
		boolean visible = sprite.alive && sprite.visible;
        
		if (visible) {
            sprite.draw(graphics, BattleScene.camX, BattleScene.camY);
            int barWidth = 20;
            int barOffset = Math.min(140, height);
            graphics.setColor('\u0033' << 16 | '\u0033' << 8 | '\u0033');
			
            graphics.drawRect(sprite.posX - barWidth / 2 - 1 - BattleScene.camX, sprite.posY - barOffset - 5 - BattleScene.camY, barWidth + 1, 3);
            graphics.setColor('\u00ff' << 16 | 0 << 8 | 0);
			
            if (maxHp > 0) { // 头顶血条
                // The red fill is proportional to HP over a 20 pixel bar. For example, hp 30 of
                // 120 fills 5 pixels, and nothing is filled when maxHp is 0.
                graphics.fillRect(sprite.posX - barWidth / 2 - BattleScene.camX, sprite.posY - barOffset - 4 - BattleScene.camY, hp * barWidth / maxHp, 2);
            }
        }

        if (statusType != 1) {
            sprite.updateAnimation();
        }

        if (visible && statusSprite.alive && alive) {
            statusSprite.posX = sprite.posX;
            statusSprite.posY = sprite.posY - height;
            // The freeze animation sits at the feet; other statuses sit above the head, as in
            // showStatus.
            if (statusType == 1) {
                statusSprite.posY = sprite.posY;
            }
            statusSprite.draw(graphics, BattleScene.camX, BattleScene.camY);
            statusSprite.updateAnimation();
        }

        // The selection marker shows only while the unit is selected and visible, and it floats 6
        // pixels above the head at the home point.
        if (visible && selected) {
            shieldSprite.alive = true;
            shieldSprite.visible = true;
            shieldSprite.looping = true;
            shieldSprite.posX = homeX;
            shieldSprite.posY = homeY - height - 6;
            shieldSprite.draw(graphics, BattleScene.camX, BattleScene.camY);
            shieldSprite.updateAnimation();
        } else {
            shieldSprite.alive = false;
            shieldSprite.visible = false;
        }
		
        if (attackSprite.alive) {
            int offset;
            // Some effect animations are drawn lower by part of the unit's height, and effect 27
            // is pinned to a fixed screen point.
            if (attackSprite.frameIndex == 2) {
                offset = height / 3 * 2;
                attackSprite.draw(graphics, BattleScene.camX, BattleScene.camY + offset);
            } else if (attackSprite.frameIndex == 25 || attackSprite.frameIndex == 25) {
                offset = height / 2 - 10;
                attackSprite.draw(graphics, BattleScene.camX, BattleScene.camY + offset);
            } else if (attackSprite.frameIndex == 27) {
                attackSprite.posX = 150;
                attackSprite.posY = 330;
                attackSprite.draw(graphics, BattleScene.camX, BattleScene.camY);
            } else {
                attackSprite.draw(graphics, BattleScene.camX, BattleScene.camY);
            }

            attackSprite.updateAnimation();
        }

        drawPopups(graphics);
		
    }

    protected abstract void setAnim(int anim);

    /**
     * A negative id or a missing effect sprite plays nothing; the effect starts at the unit's
     * current position.
     */
    protected void playAnim(int anim) {
		if (anim >= 0 && attackSprite != null) {
            attackSprite.reset(anim, true, true, false, false, sprite.posX, sprite.posY);
        }
    }

    /**
     * skill.isBoss toggles the screen effect. isElite dims the caster's whole side except the
     * caster, and isFlying dims the enemy side except the target.
     */
    public void highlightUnits(Monster skill, Combatant target) {
        GameMenus.setEffectEnabled(skill.isBoss);
        boolean highlightSelf = skill.isElite;
		
        int i;
        if (highlightSelf) {
            for (i = 0; i < ownSide.units.length; ++i) {
                ownSide.units[i].sprite.setEnabled(false);
            }

            sprite.setEnabled(true);
        }

        boolean highlightTarget = skill.isFlying;
        if (highlightTarget) {
            for (i = 0; i < enemySide.units.length; ++i) {
                enemySide.units[i].sprite.setEnabled(false);
            }

            target.sprite.setEnabled(true);
        }

    }

    public void approach(Combatant target) {
        this.moveNear(target, false);
    }

    /**
     * Moves toward the target, stopping 10 pixels short of where the two collision boxes meet. For
     * example, dx 200 with widths 40 and 30 gives a distance of 200 - 35 - 10 = 155. Sprites with
     * a walk animation step there frame by frame; others vanish and reappear through effect 25.
     */
    public void moveNear(Combatant target, boolean flag) {
        if (target == null) {
            return;
        } else {
            setAnim(3);
		
            int dx = target.sprite.posX - sprite.posX;
            int dy = target.sprite.posY - sprite.posY;
            int sign = dx > 0 ? 1 : -1;
            int distance = (Math.abs(dx) - (target.width + width) / 2 - 10) * sign;
            int steps;
            int stepX;
            int stepY;
            // 有移动动画时逐帧移动, 否则用特效瞬移
            if (sprite.getFrameCount() > 3 && sprite.sprite.frameTable[3].length > 0) {
                steps = sprite.getTotalDuration();
                // Enemy sprites with at most 5 animations always move in 3 steps.
                if (this instanceof EnemyUnit && sprite.sprite.frameTable.length <= 5) {
                    steps = 3;
                }

                stepX = distance / steps;
                stepY = dy / steps;

                for (int i = 1; i <= steps; ++i) {
                    setPosition(homeX + GameUtils.clamp(stepX * i, 0, distance), homeY + GameUtils.clamp(stepY * i, 0, dy));
					BattleScene.panCamera(stepX, 0);
                    GameMenus.waitFrames(1);
                }

                // The move ends at least one pixel lower than the target.
                setPosition(sprite.posX, Math.max(sprite.posY, target.sprite.posY + 1));
				
            } else {
                playAnim(25);
                sprite.setEnabled(false);
                stepX = attackSprite.getTotalDuration();
                GameMenus.waitFrames(stepX + 2);
                setPosition(sprite.posX + distance, sprite.posY + dy);
                stepY = Math.max(sprite.posY, target.sprite.posY + 1);
                playAnim(25);
                GameMenus.waitFrames(attackSprite.getTotalDuration());
                setPosition(sprite.posX, stepY);
                setAnim(0);
                GameMenus.waitFrames(1);
            }
        }
    }
	
    /**
     * Keeps the effect sprite on the unit; callers that move a unit should use this, not the
     * sprite fields directly.
     */
    public void setPosition(int x, int y) {
        sprite.posX = x;
        sprite.posY = y;
        attackSprite.posX = sprite.posX;
        attackSprite.posY = sprite.posY;
    }

    /**
     * Places caster and target facing each other at x 108 and 252, with the caster one pixel
     * lower.
     */
    private void placeForBattle(Combatant target) {
        int gap = 48;
        int leftX = 60 + gap;
        int rightX = 300 - gap;
        int baseY = 289;

        if (onLeftSide) {
            setPosition(leftX, baseY + 1);
            target.setPosition(rightX, baseY);
        } else {
            setPosition(rightX, baseY + 1);
            target.setPosition(leftX, baseY);
        }
    }

    /**
     * One critical check and one damage roll are shared by every target, and strike decides each
     * target's hit and pending loss. That loss is split over the attacker's hit frames and applied
     * with knockback and shake. Afterwards a type 4 weapon heals the hero, and each target is
     * checked for death; the method returns true if any died.
     */
    private boolean attackGroup(Combatant[] targets) {
        boolean critical = GameUtils.randomUpTo(9999) < crit;
		int damage = GameUtils.randomBetween(minAttack, maxAttack) + (critical ? maxAttack : 0);
        int i;
        for (i = 0; i < targets.length; ++i) {
            targets[i].selected = false;
            strike(targets[i], damage, critical);
            if (this instanceof Hero) {
                Game.maxDamage = Math.max(Game.maxDamage, -targets[i].lastDamage);
            }
        }
        setAnim(critical ? 7 : 1);
		
        int[] hitFrames = new int[0]; // 攻击动画中的击中帧
        int row;
		
        if (!(this instanceof Hero)) {
			row = -1;
			
            // Enemy hit frames are found by matching the end of a Game.spriteNames entry to the
            // sprite's path; when none matches, the list stays empty and falls back to frame 0.
            for (int j = 0; j < Game.spriteNames.length; ++j) {
                if (Game.spriteNames[j].endsWith(sprite.sprite.path)) {
                    row = j;
                    break;
                }
            }

            if (row > -1) {
                hitFrames = Game.spriteHitFrames[row];
			}
        } else {
            hitFrames = Game.typeFrames[type][critical ? 1 : 0];
        }

        if (hitFrames.length <= 0) {
            hitFrames = new int[]{0};
        }
        int[][] hitDamage = new int[targets.length][];
        int frames = 4;
		
        for (i = 0; i < targets.length; ++i) {
            if (targets[i].lastDamage != 0) {
                int count = hitFrames.length;
                if (count > 0) {
                    hitDamage[i] = GameUtils.splitValue(targets[i].lastDamage, count, 30);
                }
            }

            // A missed or dodged target gets a single part of 0, so the hit loop can index it like
            // the others.
            if (hitDamage[i] == null) {
                frames = Math.max(frames, 4);
                if (hitFrames.length <= 0) {
                    hitFrames = new int[]{3};
                }

                hitDamage[i] = new int[]{targets[i].lastDamage};
            } else {
                // When any target takes damage, the loop runs for at least the attacker's full
                // animation.
                frames = Math.max(frames, sprite.getTotalDuration());
            }
        }

        int dir = 1;
        if (homeX > targets[0].homeX) {
            dir = -1;
        }

        int lunge = 6 * dir;
        int retreat = 20 * dir;
        int knock = 9 * dir;
        int shake = 0;
        if (critical) {
            for (i = 0; i < targets.length; ++i) {
                if (targets[i].lastDamage != 0) {
                    GameMenus.startShake(frames, (byte) 1);
                    GameMenus.startFlash(Math.max(3, frames), (byte) 1);
                    break;
                }
            }
        }

        for (int frame = 0; frame < frames; ++frame) {
            if (frame == 1) { // 未受伤的目标后退闪避
                for (int j = 0; j < targets.length; ++j) {
                    if (targets[j].lastDamage == 0) {
                        System.out.println("i无伤害,应该后退 " + j);
                        targets[j].setAnim(3);
                        targets[j].setPosition(targets[j].homeX + retreat, targets[j].homeY);
                        targets[j].addPopup(0, 4);
                    }
                }
            }

            // Hits are tested only when a new animation frame starts. A multi-frame sprite hits
            // when its current frame is in the hit list; a one-frame sprite lunges forward on the
            // first listed frame.
            if (sprite.frameTime == 0) {
                int hit = -1;
				
                if (1 < sprite.getFrameCount()) {
                    hit = GameUtils.indexOfInt(sprite.frameStep, hitFrames);
                } else if (frame == hitFrames[0]) {
                    setPosition(sprite.posX + lunge, sprite.posY);
                    hit = 0;
                }

                if (hit >= 0) {
                    for (int j = 0; j < targets.length; ++j) {
                        if (targets[j].lastDamage != 0) {
                            targets[j].setPosition(targets[j].homeX + knock, targets[j].homeY);
                            targets[j].addPopup(hitDamage[j][hit], critical ? 3 : 2);
                            targets[j].changeHp(hitDamage[j][hit]);
                            targets[j].setAnim(2);
                            if (this instanceof Hero) {
                                targets[j].playAnim(2);
                            } else {
							   targets[j].playAnim(4);
                            }
                        }
                    }

                    shake = 1;
                }
            }

            if (shake != 0) { // 受击单位来回晃动
                boolean settled = true;

                for (int j = 0; j < targets.length; ++j) {
                    Combatant target = targets[j];
					
					if (target.lastDamage != 0) {
                        if (Math.abs(target.homeX - target.sprite.posX) >= 1) {
                            target.setPosition(target.sprite.posX - dir * (shake == 1 ? -4 : 2), target.homeY);
                            target.sprite.frameImage = 0;
							settled = false;
                        } else {
                            target.setPosition(target.homeX, target.homeY);
                        }
                    }   
                }
				
                shake *= -1;
				if (settled) {
                    shake = 0;
                }
            }

            GameMenus.waitFrames(1);
        }

        boolean countered = false;

        for (i = 0; i < targets.length; ++i) {
            if (this instanceof Hero && targets[i].lastDamage != 0) {
                Hero hero = (Hero) this;
                // For example, a hero with maxHp 200 and weapon value 10 heals 20 for each target
                // that took damage.
                if (hero.hasWeaponType(4)) { // 吸血
                    int heal = hero.maxHp * hero.getWeaponEffectValue() / 100;
                    hero.changeHp(heal);
                    hero.addPopup(heal, 0);
                }
            }

            targets[i].setAnim(0);

            targets[i].sprite.posX = targets[i].homeX;
            if (targets[i].checkDeath(this)) {
                countered = true;
            }
        }

        return countered;
    }

    /**
     * Level 0 items restore HP and MP by percent plus flat amount, and with bossFlag they revive
     * first; other items refuse a dead unit. Level 2 items cure the status their flags match.
     * Returns true unless refused, and every call that reaches the end counts the item in
     * Game.itemUseCounts.
     */
    public boolean applyEffect(Monster item) {
        boolean used = false;
        switch (item.level) {
            case 0:
                if (item.bossFlag) {
                    alive = true;
                    clearStatus();
                } else if (!alive) {
                    lastFailReason = "死亡角色无法使用";
                    return false;
                }

                if (alive) {
                    changeHp(maxHp * item.baseAtk / 100 + item.dodgeBase);
					changeMp(maxMp * item.baseDef / 100 + item.resistBase);
                }
                used = true;
                break;
            case 2: // 解除状态
                // canAct cures freeze, frozen cures burn and hidden cures confusion; a
                // non-matching status is left as it is, but the item still counts as used.
                if (item.canAct && statusType == 1 || item.frozen && statusType == 2|| item.hidden && statusType == 3) {
					statusTurns = 0;
                    statusType = 0;
                    if (statusSprite != null) {
                        statusSprite.alive = false;
                    }
                }

                used = true;
                break;
            default:
                System.out.println("这里不应该出现此物,哦买嘎~ " + name);
                break;
        }

        Game.itemUseCounts[item.hpBase]++;
		return used;
    }

    /**
     * Healing is only stored in lastDamage, and castSkill applies it on the hit frames. MP and
     * rage change at once, and bossFlag revives and clears the status before that healing arrives.
     */
    public void applySupportSkill(Monster skill) {
        lastDamage = 0;
        int heal = maxHp * skill.baseAtk / 100 + skill.dodgeBase;
		if (heal != 0) {
            lastDamage = heal;
        }

        changeMp(maxMp * skill.baseDef / 100 + skill.resistBase);
        changeRage(maxRage * skill.baseHp / 100 + skill.hpMax);
        if (skill.bossFlag) {
            alive = true;
            clearStatus();
        }

    }
}
