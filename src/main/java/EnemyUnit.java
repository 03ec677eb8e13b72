/*
 * Models one enemy combatant. readFrom parses a monster record from a stream into a prototype, and
 * the copy constructor clones that prototype for each team slot. In battle, pickAction decides
 * between a normal action and a skill, storing the skill in chosenSkillId for pickSkill to return.
 * checkDeath handles defeat: rewards, minions, boss flags and the achievement message. setAnim
 * falls back to animation 0 when a requested animation has no frames.
 */
import java.io.DataInputStream;
import java.io.IOException;

/*
 * 怪物(敌方单位)类
 */
public class EnemyUnit extends Combatant {

    // #region 字段区(非计算获得)
    public short chosenSkillId = 0;
    public int goldValue; // 经验值
    /**
     * Percent chance that pickAction tries any skill at all in a turn.
     */
    public short skillRate;
    /**
     * Read with its own length prefix, separate from dropItemChances, so the two arrays are paired
     * only by position.
     */
    public short[] dropItemIds;
    public short[] dropItemChances;
    public short[] dropEquipIds;
    public short[] dropEquipChances;
    /**
     * Per-skill chance, matched to skillIds by index.
     */
    public short[] skillChances;
    public short summonId;
    public short expReward;
    // #endregion
    // #region 方法区
    public EnemyUnit() {
    }


    /**
     * Clones a prototype for one battle slot. chosenSkillId is not copied, so each clone starts
     * with skill 0 selected.
     */
    public EnemyUnit(EnemyUnit proto) {
        super(proto);
        goldValue = proto.goldValue;
        skillRate = proto.skillRate;
        dropItemIds = GameUtils.copyShortArray(proto.dropItemIds);
        dropItemChances = GameUtils.copyShortArray(proto.dropItemChances);
        dropEquipIds = GameUtils.copyShortArray(proto.dropEquipIds);
        dropEquipChances = GameUtils.copyShortArray(proto.dropEquipChances);
        skillChances = GameUtils.copyShortArray(proto.skillChances);
        summonId = proto.summonId;
        expReward = proto.expReward;
    }

    /**
     * Returns false while hp is above 0 or while spreadAura() returns false; otherwise it marks
     * the unit dead and returns true.
     */
    public boolean checkDeath(Combatant enemy) {
        if (hp > 0)
            return false;
        if (!spreadAura())
            return false;
        // A dead unit must not stay focused, so the focus moves back to slot 0.
        if (slot == BattleScene.instance.focusSlot)
            BattleScene.instance.focusSlot = 0;
        alive = false;
        if (sprite != null)
            sprite.setEnabled(false);
        playAnim(1);
        clearStatus();
        // Kill counts and rewards apply only when the opposing side is the player's team; the
        // killer is passed only if it is a Hero.
        if (enemySide == Game.team) {
            Game.killCounts[type]++;
            if (enemy instanceof Hero) {
                Game.team.addRewards(this, (Hero) enemy);
            } else
                Game.team.addRewards(this, null);
        }
        // Each minion is brought to 0 hp and passed the same killer, so it runs through this same
        // death path and gives its own rewards.
        if (minions != null) {
            for (int i = 0; i < minions.length; i++) {
                minions[i].changeHp(-minions[i].hp);
                minions[i].checkDeath(enemy);
            }
        }
        // The achievement count is taken before and after the boss flag is set, so the message
        // shows only when setting the flag raises the count.
        int achievementsBefore = Game.countAchievements();
        int bossIndex = GameUtils.indexOfInt(type, Game.bossIds);
        if (bossIndex >= 0)
            Game.bossFlags[bossIndex] = 1;
        if (Game.countAchievements() > achievementsBefore)
            GameMenus.showMessage("恭喜您获得成就|击杀阎罗王");
        return true;
    }

    public void readFrom(DataInputStream dis) {
        super.readFrom(dis);
        // Battles flagged 0x40 multiply the low and high attack by ten. Mp and rage are set so high
        // they never run out.
        if ((BattleScene.flags & 0x40) != 0) {
            baseMaxAttack *= 10;
            baseMinAttack *= 10;
        }
        // Speed is fixed at 25 for every enemy, replacing whatever the base record set.
        baseSpeed = 25;
        baseMp = 999999999;
        baseRage = 999999999;
        try {
            // After the base stats the record holds goldValue and skillRate, then five
            // length-prefixed short arrays in field order, then expReward before summonId.
            goldValue = dis.readShort();
            skillRate = dis.readShort();

            dropItemIds = new short[dis.readShort()];
            for (int i = 0; i < dropItemIds.length; i++)
                dropItemIds[i] = dis.readShort();

            dropItemChances = new short[dis.readShort()];
            for (int i = 0; i < dropItemChances.length; i++)
                dropItemChances[i] = dis.readShort();

            dropEquipIds = new short[dis.readShort()];
            for (int i = 0; i < dropEquipIds.length; i++)
                dropEquipIds[i] = dis.readShort();

            dropEquipChances = new short[dis.readShort()];
            for (int i = 0; i < dropEquipChances.length; i++)
                dropEquipChances[i] = dis.readShort();

            skillChances = new short[dis.readShort()];
            for (int i = 0; i < skillChances.length; i++)
                skillChances[i] = dis.readShort();

            expReward = dis.readShort();
            summonId = dis.readShort();
            // One trailing short is read and discarded so the stream ends up at the end of the
            // record.
            dis.readShort();
        } catch (IOException ex) {
        }
    }

    // 更新自身属性
    public void applyStats() {
        // After the base class computes the maxima, hp, mp and rage are filled to them, so each
        // call leaves the enemy at full strength.
        super.applyStats();
        hp = maxHp;
        mp = maxMp;
        rage = maxRage;
    }

    public int pickAction(boolean auto) {
        if (auto) {
            // Status type 3 forces the normal action before any skill roll.
            if (statusType == 3)
                return 1;
            // skillRate is used as the percent chance (0..99) of trying a skill. Skills are tried in
            // order, each with its chance from skillChances. In 0x40 battles the last entry is always
            // taken if it is reached. Return 4 means use the skill stored in chosenSkillId, and 1
            // means a normal action.
            if (GameUtils.randomUpTo(99) < skillRate && skillIds.length > 0) {
                // The loop bound is skillChances's length, so skillChances must not be longer than
                // skillIds.
                for (int skillIdx = 0; skillIdx < skillChances.length; skillIdx++) {
                    // Skills are looked up in table 2 as Monster records. A summoning skill is
                    // skipped for a left-side unit while the opposing team still has more than one
                    // unit alive.
                    Monster skill = UnitDataTable.getUnit(2, skillIds[skillIdx]);
                    if (skill.hpBase == summonSkillId && onLeftSide
                            && BattleScene.instance.enemy.aliveCount() > 1)
                        continue;
                    // turnCount is the skill's index in skillIds, whose use counter the limit checks.
                    skill.turnCount = skillIdx;
                    // minHp works as a use limit: 0 or less means unlimited; with minHp 2 and two
                    // uses already counted, the skill is passed over. checkSkillCost is evaluated
                    // last, so cost is checked only for a skill that passed the limit and the
                    // roll.
                    if ((skill.minHp <= 0 || skillUseCounts[skillIdx] < skill.minHp) && ((GameUtils.randomUpTo(99) < skillChances[skillIdx]) || ((BattleScene.flags & 0x40) != 0 && skillIdx + 1 == skillChances.length)) && checkSkillCost(skill)) {
                        chosenSkillId = skillIds[skillIdx];
                        return 4;
                    }
                }
            }
        }
        return 1;
    }

    public void setAnim(int anim) {
        // Negative ids are ignored and leave the current animation running.
        if (anim < 0)
            return;
        {
            switch (anim) {
                // Requests 1 and 7 both play animation 1, and 3 plays itself; any of these falls
                // back to 0 when that animation has no frames.
                case 1:
                case 7:
                    anim = 1;
                    if (anim < sprite.getFrameCount() && sprite.sprite.frameTable[anim].length > 0)
                        break;
                    anim = 0;
                    break;
                case 3:
                    if (anim < sprite.getFrameCount() && sprite.sprite.frameTable[anim].length > 0)
                        break;
                    anim = 0;
                    break;
                default:
                    break;
            }
        }
        // Any other id also falls back to 0 when it is out of range or has an empty frame list.
        if (anim >= sprite.getFrameCount() || sprite.sprite.frameTable[anim].length <= 0)
            anim = 0;
        sprite.reset(anim, true, false, anim == 0 || anim == 3, false, sprite.posX, sprite.posY);

        // currentAnim is taken from the sprite after reset, so it reflects the frame the sprite
        // actually chose.
        currentAnim = sprite.frameIndex;
    }

    // 返回当前选中的技能
    public Monster pickSkill(boolean auto) {
        Monster skill = UnitDataTable.getUnit(2, chosenSkillId);
        // turnCount is set to the skill's index in skillIds, the same value pickAction stores, so
        // later use counting finds the right slot.
        skill.turnCount = GameUtils.indexOfShort(chosenSkillId, skillIds);
        return skill;
    }

    public Monster pickItem(boolean auto) {
        // Enemies have no item choice here; the result is always null.
        return null;
    }
    // #endregion
}
