import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Hero class - a combatant with equipment, skills and growth.
 */
public class Hero extends Combatant {

    boolean enlisted;

    byte side = 0;

    private short weaponClass;

    public int rank;

    /** Stat gains per level */
    public short hpGrowth, mpGrowth, rageGrowth, minAttackGrowth, maxAttackGrowth, defenseGrowth, dodgeGrowth, critGrowth;

    /** Extra stats added on top of the base stats */
    public short bonusHp = 0, bonusMp = 0, bonusRage = 0, bonusMinAttack = 0, bonusMaxAttack = 0, bonusDefense = 0, bonusDodge = 0, bonusCrit = 0, bonusSpeed = 0;

    public int attackCount = 0;

    /** Item ids in the seven equipment slots, -1 when empty */
    public short[] equipSlots;

    /** The unassigned points to give to skills */
    public short unusedPoints = 0;

    /** Last choice returned by pickAction */
    int lastAction = 1;

    /**
     * Handles this hero's death once its HP has dropped to zero.
     *
     * @return true if the hero died now
     */
    public boolean checkDeath(Combatant attackSource) {
        // Only acts once HP is zero or below; a hero still holding HP is never treated as dead
        // here.
        if (hp > 0) return false;
        // Weapon type 3 only counts while the army has more than one member, so such a hero stays
        // alive at zero HP unless it is alone.
        if (this.hasWeaponType(3)) {
            alive = true;
            return false;
        }
        // If spreadAura returns false the death is not processed and alive is left as it was.
        if (!spreadAura()) return false;
        alive = false;
        // Kill minions that are still alive
        if (minions != null) {
            // Minions are brought to zero HP before their own death handling, so their checkDeath
            // call does not exit early on hp > 0.
            for (int i = 0; i < minions.length; i++) {
                if (minions[i].alive) {
                    minions[i].changeHp(-minions[i].hp);
                    minions[i].checkDeath(attackSource);
                }
            }
        }
        // With a member count of 1, also handle other heroes whose HP reached zero
        if (Game.team.aliveCount() == 1) {
            for (int i = 0; i < ((Army) Game.team).units.length; i++) {
                Combatant c = ((Army) Game.team).units[i];
                if (c != this && c.alive && c.hp <= 0 && c instanceof Hero) {
                    ((Hero)c).checkDeath(null);
                }
            }
        }
        setAnim(5);
        clearStatus();
        return true;
    }

    /** Get the value of the equipped weapon's effect (its type is checked by hasWeaponType). */
    public int getWeaponEffectValue() {
        short weaponId = equipSlots[5];
        if (weaponId < 0) return -1;
        return UnitDataTable.equipShorts[weaponId][13];
    }

    public boolean hasWeaponType(int wtype) {
        short equipId = equipSlots[5];
        if (equipId < 0) return false;
        // Uses equipAttributes column 5, while getWeaponEffectValue reads equipTable column 13; the two
        // lookups are separate tables.
        if(UnitDataTable.equipExtras[equipId][5] == wtype){
            // Weapon types 2 and 3 only take effect while the army has more than one member.
            if(wtype==3||wtype==2){
                if(Game.team.aliveCount()>1) return true;
                else return false;
            }
            else return true;
        }
        return false;
    }

    /**
     * How much exp to get next level. 
     *
     */
    public int getExpToNextLevel() {
        if (level < Game.levelExp.length) {
            return Game.levelExp[level];
        }
        return 0;
    }

    /**
     * Gain exp and level up if possible.
     *
     * @param amount exp gained
     * @param automatic whether to wait frames instead of playing the level-up effect
     */
    public void gainExp(int amount, boolean automatic) {
        // Heroes that are dead or already at the second-to-last table level gain nothing, not even
        // weapon mastery.
        if (!alive||this.level>= Game.levelExp.length - 1) return;
        addWeaponMastery(1);
        exp += amount;
        StringBuffer levelUpNote = new StringBuffer();
        getStats(false);
        int oldLevel = level;
        // Levels up repeatedly while the accumulated exp covers the current level's cost, so one
        // large gain can raise several levels. Example: with levelExp[level] = 100 and exp = 250,
        // two levels are gained and 50 exp carries over, provided the next cost is also 100.
        while (exp >= Game.levelExp[level]) {
            if (level >= Game.maxLevel) {
                Game.triggerEvent(12);
                // Event 12 may raise Game.maxLevel; if it did, the loop is retried instead of
                // stopping with the level-cap message.
                if (level < Game.maxLevel) continue;
                GameMenus.showMessage("等级限制无法升级", 0);
                break;
            }

            exp -= Game.levelExp[level];
            level++;
            // On reaching the last level exp is pinned to the final table entry and growth, stats
            // and skills for that level are not applied.
            if (level >= Game.levelExp.length - 1) {
                exp = Game.levelExp[Game.levelExp.length - 1];
                break;
            }
            applyGrowth(1);
            refreshStats();
            revive();
            // levelSkills is indexed by hero type and the new level; -1 means no skill is granted
            // at that level.
            short skillId = Game.levelSkills[type][level];
            if (skillId != -1) {
                learnSkill(skillId);
                // learnSkill always sets lastFailReason, so each granted skill adds its message,
                // separated by '|', to the level-up box.
                levelUpNote.append(lastFailReason);
                levelUpNote.append('|');
            }
        }

        // Level up animation
        if (level > oldLevel) {
            if (automatic) GameMenus.waitFrames(1);
            else GameMenus.waitFrames(Game.levelUpFrames);
            GameMenus.showScrollBox(name + "升级了", oldLevel + "级->" + level + "级|获得" + (level - oldLevel) + "个技能点|" + levelUpNote.toString(), true);
        }
        if (automatic) GameMenus.waitFrames(1);
    }

    public void advanceLevel(int times) {
        if (times == 0) return;
        applyGrowth(times);
        level += times;
    }

    /**
     * Add units of level applying potential on stats.
     */
    public void applyGrowth(int times) {
        // Each growth field feeds the base stat it is named for. Every level also adds one unassigned
        // skill point.
        baseCrit += times * critGrowth;
        baseHp += times * hpGrowth;
        baseMp += times * mpGrowth;
        baseRage += times * rageGrowth;
        baseMinAttack += times * minAttackGrowth;
        baseMaxAttack += times * maxAttackGrowth;
        baseDefense += times * defenseGrowth;
        baseDodge += times * dodgeGrowth;
        unusedPoints += times;
    }

    // Adding base bonus of item
    private void addItemBonus(Monster eq) {
        // Percentage bonuses are scaled from the base stat and truncated by integer division.
        // Example: splashRate 10 with baseHp 250 adds 25 on top of strBonus.
        maxHp += eq.strBonus + (eq.splashRate * baseHp) / 100;
        maxMp += eq.intBonus + (eq.chainRate * baseMp) / 100;
        maxRage += eq.hpNow;
        minAttackBase += eq.buffAtk + (eq.pierceRate * baseMinAttack) / 100;
        maxAttackBase += eq.buffDef + (eq.pierceRate * baseMaxAttack) / 100;
        defenseBase += eq.magicRes + (eq.pushRate * baseDefense) / 100;
        dodgeBase += eq.hitRate;
        critBase += eq.evadeRate;
        speedBase += eq.spdBonus;
    }

    /**
     * Calculate what HP/MP should change as its max HP/MP changes
     */
    public int calcRatio(int stat, int slot, Monster oldItem, Monster newItem, boolean forPrediction) {
        // A null item stands for one with no bonuses, so adding or removing an item compares
        // against an empty Item.
        if (oldItem == null) oldItem = new Monster();
        if (newItem == null) newItem = new Monster();
        int ret = 0;
        switch (stat) {
        case 0:
            if (forPrediction) {
                // The prediction form divides by the current max, for use before the change is
                // applied. The other form divides by the max minus the change, recovering the old
                // max after refreshStats. Example: hp 100, old max 200, +50 bonus gives 100*50/200
                // = 25 either way. A zero divisor throws ArithmeticException.
                ret = (hp * (newItem.strBonus - oldItem.strBonus)) / maxHp;
            } else {
                ret = (hp * (newItem.strBonus - oldItem.strBonus)) / (maxHp - (newItem.strBonus - oldItem.strBonus));
            }
            break;
        case 1:
            if (forPrediction) {
                ret = (mp * (newItem.intBonus - oldItem.intBonus)) / maxMp;
            } else {
                ret = (mp * (newItem.intBonus - oldItem.intBonus)) / (maxMp - (newItem.intBonus - oldItem.intBonus));
            }
            break;
        }
        return ret;
    }

    /**
     * Adds bonus fields, equipment and passive-skill items on top of the base stats; each bonus field
     * feeds the stat it is named for.
     */
    public void saveBaseStats() {
        super.saveBaseStats();
        maxHp += bonusHp;
        maxMp += bonusMp;
        maxRage += bonusRage;
        minAttackBase += bonusMinAttack;
        maxAttackBase += bonusMaxAttack;
        defenseBase += bonusDefense;
        dodgeBase += bonusDodge;
        critBase += bonusCrit;
        speedBase += bonusSpeed;
        // Example: baseDodgeRate 5, baseLuck 3, level 20 gives 5 + 60/10 = 11.
        dodgeRateBase = (short) (baseDodgeRate + (baseLuck * level / 10));
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] > -1) {
                addItemBonus(UnitDataTable.getUnit(0, equipSlots[i]));
            }
        }
        for (int i = 0; i < skillIds.length; i++) {
            // Only skills whose type byte is 2 contribute stat bonuses as if they were equipment.
            if (skillIds[i] > -1 && UnitDataTable.getTypeByte(2, skillIds[i]) == 2) {
                addItemBonus(UnitDataTable.getUnit(2, skillIds[i]));
            }
        }
    }

    public void revive() {
        super.revive();
        attackCount = 0;       
    }

    public void readFrom(DataInputStream in) {
        super.readFrom(in);
        try {
            baseMp= in.readShort();
            baseRage = in.readShort();
            // The stored short is cut to a signed byte, so only its low 8 bits survive.
            weaponClass = (short) (byte) in.readShort();
            // Unused shorts are still read to keep the stream aligned with the record layout.
            in.readShort();
            baseSpeed = Game.typeGrowths[type];
            mpGrowth = in.readShort();
            in.readShort();
            minAttackGrowth = in.readShort();
            maxAttackGrowth = in.readShort();
            defenseGrowth = in.readShort();
            dodgeGrowth = in.readShort();
            critGrowth = in.readShort();
            hpGrowth = in.readShort();
            short numAttackSkills = in.readShort();
            for (int i = 0; i < numAttackSkills; i++) {
                in.readShort();
            }
            // Equipment and skill progress are not part of this record; slots start empty and are
            // filled by loadProgress.
            equipSlots = new short[7];
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i] = -1;
            }
            short[] skillLevels = new short[equipSlots.length];
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = 0;
            }
            int[] passiveSkills = new int[in.readShort()];
            for (int i = 0; i < passiveSkills.length; i++) {
                passiveSkills[i] = in.readShort();
            }
            in.readUTF();
        } catch (IOException e) {
        }
    }

    /**
     * Field order here must match loadProgress exactly; counts are single bytes, so arrays longer
     * than 127 entries would not read back correctly.
     */
    public void saveProgress(DataOutputStream out) {
        try {
            out.writeByte(equipSlots.length);
            for (int i = 0; i < equipSlots.length; i++) {
                out.writeShort(equipSlots[i]);
            }
            out.writeByte(skillIds.length);
            for (int i = 0; i < skillIds.length; i++) {
                out.writeShort(skillIds[i]);
            }
            out.writeByte(level);
            out.writeInt(exp);
            out.writeShort(bonusMinAttack);
            out.writeShort(bonusMaxAttack);
            out.writeShort(bonusDefense);
            out.writeShort(bonusCrit);
            out.writeShort(bonusDodge);
            out.writeShort(bonusHp);
            out.writeShort(bonusMp);
            out.writeShort(bonusRage);
            out.writeShort(baseHp);
            out.writeShort(hp);
            out.writeShort(mp);
            out.writeShort(rage);
            out.writeShort(unusedPoints);
            out.writeBoolean(enlisted);
            out.writeByte(side);
        } catch (IOException ex) {
        }
    }

    public void loadProgress(DataInputStream in) {
        try {
            // Always seven slots; a saved count above seven would throw out of bounds, fewer
            // leaves the rest empty.
            equipSlots = new short[7];
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i] = -1;
            }
            byte slotCount = in.readByte();
            for (int i = 0; i < slotCount; i++) {
                equipSlots[i] = in.readShort();
            }
            skillIds = new short[in.readByte()];
            for (int i = 0; i < skillIds.length; i++) {
                skillIds[i] = in.readShort();
            }
            level = in.readByte();
            // Growth for levels above baseLevel is reapplied here since only the level is saved,
            // not the grown base stats.
            applyGrowth(level - baseLevel);
            exp = in.readInt();
            bonusMinAttack = in.readShort();
            bonusMaxAttack = in.readShort();
            bonusDefense = in.readShort();
            bonusCrit = in.readShort();
            bonusDodge = in.readShort();
            bonusHp = in.readShort();
            bonusMp = in.readShort();
            bonusRage = in.readShort();
            baseHp = in.readShort();
            // Stats are rebuilt and the hero revived before the saved HP/MP/rage overwrite the
            // full values revive sets.
            refreshStats();
            revive();
            hp = in.readShort();
            mp = in.readShort();
            rage = in.readShort();
            unusedPoints = in.readShort();
            // A saved HP of zero or less loads the hero as dead.
            if (hp <= 0) {
                hp = 0;
                alive = false;
            }
            enlisted = in.readBoolean();
            side = in.readByte();
        } catch (IOException e) {
        }
    }

    /**
     * Picks the hero's next command.
     *
     * @returns the chosen option; 1 when auto
     */
    public int pickAction(boolean auto) {
        BattleScene.showCaption(name);
        if (auto) lastAction = 1;
        else {
            lastAction = GameMenus.chooseCommand(this, lastAction);
        }
        return lastAction;
    }

    /**
     * Starts the sprite animation for the given action.
     * @param action the action performed
     */
    public void setAnim(int action) {
        if (action < 0) return;
        // A dead hero always uses animation 5
        if (!this.alive) action = 5;
        switch (action) {
        case 0:
        case 2:
        case 4:
            // Below a third of max HP animation 6 is used instead
            if (hp < maxHp / 3 && !this.hasWeaponType(3)) {
                sprite.reset(6, true, false, true, false, sprite.posX, sprite.posY);
            } else {
                sprite.reset(action, true, false, true, false, sprite.posX, sprite.posY);
            }
            break;
        case 3:
            // Falls back to animation 0 when the sprite has no frames for action 3.
            if (sprite.getFrameCount() <= 3 || sprite.sprite.frameTable[3].length <= 0) action = 0;
            sprite.reset(action, true, false, false, false, sprite.posX, sprite.posY);
            break;
        default:
            sprite.reset(action, true, false, false, false, sprite.posX, sprite.posY);
            break;
        }
        currentAnim = sprite.frameIndex;
    }

    /**
     * Adds the skill with the specified id to the skill list. If a skill it
     * follows on is known, that skill is replaced by it.
     * lastFailReason receives the message to show.
     *
     * @param skillId id of the skill to learn
     * @returns true if the skill is successfully learnt
     */
    public boolean learnSkill(int skillId) {
        Monster skill = UnitDataTable.getUnit(2, skillId);
        // Already knowing the exact id fails with a message and leaves the list untouched.
        if (GameUtils.containsShort((short) skillId, skillIds)) {
            lastFailReason = "已经领悟" + skill.name;
            return false;
        }
        // Find skill of the same catagory
        for (int i = 0; i < skillIds.length; i++) {
            // defNow holds the id of the grade this skill follows, so learning an upgrade replaces
            // that entry in place instead of growing the list.
            if (skillIds[i] == skill.defNow) {
                lastFailReason = skill.name + "等级提升";
                skillIds[i] = (short) skillId;
                refreshStats();
                return true;
            }
        }
        // Just add it to list
        lastFailReason = "习得" + skill.name;
        short[] skillList = new short[skillIds.length + 1];
        GameUtils.copyArray(skillIds, 0, skillList, 0, skillIds.length);
        skillList[skillIds.length] = (short) skillId;
        skillIds = skillList;
        refreshStats();
        return true;
    }

    public boolean forgetSkill(int skillId) {
        // Assumes the id appears once; entries after it shift down one place.
        if (!GameUtils.containsShort(skillId, skillIds)) return false;
        short[] modifiedSkills = new short[skillIds.length - 1];
        boolean found = false;
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == skillId) {
                found = true;
            } else {
                if (found) {
                    modifiedSkills[i - 1] = skillIds[i];
                } else {
                    modifiedSkills[i] = skillIds[i];
                }
            }
        }
        skillIds = modifiedSkills;
        refreshStats();
        return true;
    }

    /**
     * Picks a skill: at random among the usable ones when auto, otherwise
     * from the menu.
     */
    public Monster pickSkill(boolean auto) {
        Monster[] list = UnitDataTable.filterUnits(2, skillIds, 6291456);
        // With weapon type 1 active, each limited skill's use limit is raised by getWeaponEffectValue().
        // filterUnits builds new units on every call, so the raise does not add up.
        if(hasWeaponType(1)) for (int i = 0; i < list.length; i++) {
            if (list[i].minHp > 0) list[i].minHp += getWeaponEffectValue();
        }
        if (auto) {
            Vector usable = new Vector(list.length);
            for (int i = 0; i < list.length; i++) {
                // Skips skills whose use count for their turnCount slot has reached the limit;
                // minHp of 0 means no limit.
                if (list[i].minHp > 0 && skillUseCounts[list[i].turnCount] >= list[i].minHp) continue;
                usable.addElement(list[i]);
            }
            Monster[] usableSkills = UnitDataTable.toArray(usable);
            // Returns null when no skill is usable.
            if (usableSkills != null && usableSkills.length > 0) return usableSkills[(GameUtils.randomUpTo(usableSkills.length - 1))];
            else return null;
        } else {
            return (GameMenus.pickUsableItem(list, this));
        }
    }

    public Monster[] getSkills() {
        Vector validSkills = new Vector();
        for (int i = 0; i < skillIds.length; i++) {
            int skillId= skillIds[i];
            if(skillId==-1) continue;
            validSkills.addElement(UnitDataTable.getUnit(2, skillId));
        }
        return UnitDataTable.toArray(validSkills);
    }

    public Monster pickItem(boolean auto) {
        if (auto) {
            return null;
        }
        return GameMenus.pickBattleItem(Game.team.getItems(new int[]{0, 2}, true),this);
    }

    public boolean applyEffect(Monster item) {
        boolean ret = false;
        // Items of level 1 are skill books; growCrit holds the id of the skill they teach.
        if(item.level!=1) ret=super.applyEffect(item);
        else{
            if(!checkSkillCost(item)) {
                GameMenus.showMessage(lastFailReason);
                return false;
            }
            ret=learnSkill(item.growCrit);
        }
        refreshStats();
        return ret;
    }

    public int[] getStats(boolean forAttack) {
        int ret[] = {minAttackBase, maxAttackBase, maxHp, maxMp, defenseBase, critBase, dodgeBase, speedBase};
        if (forAttack) {
            // Crit and dodge are kept scaled by 100; attack use wants whole units.
            ret[5] /= 100;
            ret[6] /= 100;
        }
        return ret;
    }

    public Monster[] getEquipment() {
        Monster[] ret = new Monster[equipSlots.length];
        for (int i = 0; i < equipSlots.length; i++) {
            ret[i] = getEquipped(i);
        }
        return ret;
    }

    public Monster getEquipped(int slot) {
        if (equipSlots[slot] < 0) {
            return null;
        } else {
            return UnitDataTable.getUnit(0, equipSlots[slot]);
        }
    }

    /** 
     * Test an equipment for equipping.
     * @returns null if this item cannot be equipped. Otherwise a array with results
     */
    public int[] previewEquip(Monster newEq) {
        if (!checkSkillCost(newEq)) return null;
        Monster oldEq = getEquipped(newEq.level);
        if (oldEq == null) oldEq = new Monster();
        return UnitDataTable.diffStats(oldEq, newEq);
    }

    /**
     * Returns a list of equippable items for the specified equipment slot.
     * @param slot	The slot index.
     */
    public Monster[] getEquippable(int slot) {
        // Filter items by category and attribute
        Monster[] items = Game.team.getEquipItems(new int[]{slot});
        Vector filtered = new Vector();
        Monster currEq = getEquipped(slot);
        for (int j = 0; j < items.length; j++) {
            // Will not equip a duplicate item
            if (currEq != null && currEq.hpBase == items[j].hpBase) continue;
            // Will not equip unusable items
            if (!canUseItem(items[j],true)) continue;
            filtered.addElement(items[j]);
        }
        return UnitDataTable.toArray(filtered);
    }

    /**
     * Equips the item with the specified id into the specified slot.
     *
     * @param slot The slot for equipment to be equipped to
     * @param itemId The id of item
     * @return int[] The increments of attributes.
     */
    public int[] equipById(int slot, int itemId, boolean instant) {
        Monster eq = UnitDataTable.getUnit(0, itemId);
        return equipToSlot(slot, eq, instant);
    }

    /**
     * Equips the item into its own slot.
     *
     * @return int[] The increments of attributes.
     */
    public int[] previewEquipItem(Monster eq) {
        return (equipToSlot(eq.level, eq, true));
    }

    /**
     * Will put the specified equipment in slot and remove any item exist.
     * A null item only empties the slot.
     *
     * @param slot The slot for equipment to be equipped to
     * @param it The equipment
     * @return Stat changes
     */
    public int[] equipToSlot(int slot, Monster it, boolean instant) {
        Monster eq = null;
        if (it != null && !checkSkillCost(it)) return null;
        int previousState[] = getStats(false);

        // You have something equipped here - set it free!
        short oldId = equipSlots[slot];
        // The old item goes back to the army before the slot is changed. In the null branch the
        // slot id is still read to know which item was removed.
        if (oldId > -1) Game.team.addEquip(oldId, 1);
        // Finally place the item on character's body
        eq = it;
        if (it == null) {
            eq = UnitDataTable.getUnit(0, equipSlots[slot]);
            equipSlots[slot] = -1;
        } else {
            equipSlots[slot] = it.hpBase;
            // Equipping takes one unit of the item from the army.
            Game.team.removeEquip(it.hpBase, 1);
        }
        // A 如意心 item in slot 2 grants a skill
        if (slot == 2) {
            Monster equipped = getEquipped(2);
            if (equipped != null && equipped.name.startsWith("如意心") && equipped.exp > 0) {
                learnSkill(summonSkillId);
                if (instant) GameMenus.showMessage(name + "装备了" + equipped.name + "|" + equipped.skillText);
            } else {
                forgetSkill(summonSkillId);
            }
        } else if (slot == 5) {
            Monster equipped = getEquipped(5);
            if (equipped != null && instant) GameMenus.showMessage(name + "装备了" + equipped.name + "|" + equipped.skillText);
        }
        // Update the set bonus
        checkSetBonus(this.equipSlots[slot]);
        // When unequipping, scale HP/MP down with the removed item
        if (it == null) {
            // Unequipping lowers HP/MP by the removed item's share, worked out from the current
            // maxima before refreshStats.
            changeHp(-calcRatio(0, eq.level, null, eq, true));
            changeMp(-calcRatio(1, eq.level, null, eq, true));
        }
        refreshStats();

        // Achievements and HP/MP scaling for the new item
        if (it != null) {
            short itemId = it.hpBase;
            int origin;
            origin = Game.countAchievements();
            int index = GameUtils.indexOfInt(itemId, Game.topGearIds);
            // The count only rises when this item marks a new entry, so the message appears once
            // per new achievement.
            if (index >= 0) Game.topGearFlags[index] = 1;
            if (Game.countAchievements() - origin > 0) {
                GameMenus.showMessage("恭喜您获得了|顶级法宝成就");
            }
            origin = Game.countAchievements();
            index = GameUtils.indexOfInt(itemId, Game.topWeaponIds);
            if (index >= 0) Game.topWeaponFlags[index] = 1;
            if (Game.countAchievements() - origin > 0) {
                GameMenus.showMessage("恭喜您获得了|顶级武器成就");
            }

            // Recalculate ratio of HP/MP
            changeHp(+calcRatio(0, eq.level, null, eq, false));
            changeMp(+calcRatio(1, eq.level, null, eq, false));
        }
        int currentState[] = getStats(false);

        // Calculate delta and return it
        for (int i = 0; i < previousState.length; i++) {
            currentState[i] -= previousState[i];
            // Crit and dodge deltas are scaled down by 100 to match getStats(true).
            if (i == 5 || i == 6) {
                currentState[i] /= 100;
            }
        }
        return currentState;
    }

    public void addWeaponMastery(int amount) {
        Monster currentWeapon = getEquipped(5);
        if (currentWeapon == null) return;
        int[] location = findWeaponIndex();
        int i = location[0];
        int j = location[1];
        Game.masteryPoints[currentWeapon.hpBase] += amount;
        // Mastery is capped at the weapon's atkNow threshold; reaching it swaps the weapon for the
        // next entry in its forge row.
        if (Game.masteryPoints[currentWeapon.hpBase] > currentWeapon.atkNow)
                Game.masteryPoints[currentWeapon.hpBase] = currentWeapon.atkNow;
        if (currentWeapon.atkNow > 0) {
            if (Game.masteryPoints[currentWeapon.hpBase] >= currentWeapon.atkNow) {
                if (i > -1 && i < Game.treasureChains.length && j > -1 && j < Game.treasureChains[i].length) {
                    GameMenus.showMessage("神器" + currentWeapon.name + "已经升级");
                    // Assumes j + 1 is inside the row; the bounds check only covers j itself.
                    this.equipById(5, Game.treasureChains[i][j + 1], true);
                    Game.team.removeEquip(currentWeapon.hpBase, 1);
                } else {
                    System.out.println("出问题了,神器熟练度升级 " + this + "  " + currentWeapon + "  i,j= " + i + "," + j);
                }
                return;
            }
        }
    }

    public int[] findWeaponIndex() {
        Monster currentWeapon = getEquipped(5);
        if (currentWeapon == null) return new int[]{-1, -1};
        int i = -1;
        int j = -1;
        for (int row = 0; row < Game.treasureChains.length; row++) {
            for (int col = 0; col < Game.treasureChains[row].length; col++) {
                if (Game.treasureChains[row][col] == currentWeapon.hpBase) {
                    i = row;
                    j = col;
                    return new int[]{i, j};
                }
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * Checks whether the equipped items match part of a set and puts the
     * set's bonus item into slot 6, which stays empty when no set matches.
     *
     * @param index not used
     */
    private void checkSetBonus(int index) {
        equipSlots[6] = -1;
        // Each set
        for (int set = 0; set < Game.setBonusTable.length; set++) {
            // Count the equipped items of this set
            int setPoints = 0;
            for (int j = 0; j < Game.setBonusTable[set][0].length; j++) {
                if (GameUtils.containsShort(Game.setBonusTable[set][0][j], equipSlots)) setPoints++;
            }
            // Sets need at least two equipped pieces; only the first set with an exact piece-count
            // match sets slot 6.
            if (setPoints < 2) continue;

            // Check if enough set points to gain bonus
            for (int tier = 0; tier < Game.setBonusTable[set][1].length; tier++) {
                if (setPoints == Game.setBonusTable[set][1][tier]) {
                    equipSlots[6] = (short) Game.setBonusTable[set][2][tier];
                    // Achievement check
                    int lastIndex = Game.setBonusTable[set][1].length - 1;
                    // Reaching the last tier of a set marks it done and announces the achievement.
                    if (setPoints == Game.setBonusTable[set][1][lastIndex]) {
                        Game.setBonusDone[set] = 1;
                        GameMenus.showMessage("恭喜您获得一个顶级套装成就");
                    }
                    return;
                }
            }
        }
    }

    public Monster[][] getSkillGrid() {
        Monster[][] ret = new Monster[Game.skillGrid[type].length][Game.skillGrid[type][0].length];
        for (int i = 0; i < ret.length; i++) {
            for (int j = 0; j < ret[i].length; j++) {
                if (Game.skillGrid[type][i][j] != -1) ret[i][j] = UnitDataTable.getUnit(2, Game.skillGrid[type][i][j]);
            }
        }
        return ret;
    }

    public int findOwnedSkillIndex(Monster s) {
        if (s == null) return -1;
        int index = -1;
        // Searches from the highest grade, so the highest known grade's index is returned, or -1.
        for (int i = s.animIds.length - 1; i >= 0; i--) {
            if (GameUtils.containsShort(s.animIds[i], skillIds)) return i;
        }
        return index;
    }

    // Returns the first known grade of s, else its first grade
    public Monster findOwnedSkill(Monster s) {
        if (s == null || s.animIds.length <= 0) return null;
        for (int i = 0; i < s.animIds.length; i++) {
            if (GameUtils.containsShort(s.animIds[i], skillIds)) return UnitDataTable.getUnit(2, s.animIds[i]);
        }
        return UnitDataTable.getUnit(2, s.animIds[0]);
    }

    // Returns the grade of s after the highest known one
    public Monster findNextSkill(Monster s) {
        if (s == null || s.animIds.length <= 0) return null;

        // Find the highest grade already known
        int i = s.animIds.length - 1;
        for (; i >= 0; i--) {
            if (GameUtils.containsShort(s.animIds[i], skillIds)) break;
        }
        // Clamped so that a fully learned skill returns its top grade again and an unknown one its
        // first grade.
        return UnitDataTable.getUnit(2, s.animIds[GameUtils.clamp((i + 1), 0, s.animIds.length - 1)]);
    }

    /**
     * Forgets the known skills of the skill grid and gives back their points.
     */
    public void consumeSkillGroups() {
        int refundedPoints = 0;
        Monster[][] skillArray = getSkillGrid();
        for (int i = 0; i < skillArray.length; i++) {
            for (int j = 0; j < skillArray[i].length; j++) {
                if (skillArray[i][j] == null) continue;
                int chainPoints = 0;
                for (int k = 0; k < skillArray[i][j].animIds.length; k++) {
                    Monster knownSkill = UnitDataTable.getUnit(2, skillArray[i][j].animIds[k]);
                    // Points add up over grades up to and including the known one, so all points
                    // spent on that chain are refunded.
                    chainPoints += knownSkill.atkNow;
                    if (GameUtils.containsShort(knownSkill.hpBase, skillIds)) {
                        refundedPoints += chainPoints;
                        forgetSkill(knownSkill.hpBase);
                        break;
                    }
                }
            }
        }
        unusedPoints += refundedPoints;
    }

    public boolean checkSkillCost(Monster s) {
        return canUseItem(s, false);
    }

    public boolean canUseItem(Monster s, boolean isEquipping) {
        if (!super.checkSkillCost(s)) return false;
        byte kind = s.quality;
        if (kind == 0) {
            if (s.bonusIndex != 0 && s.bonusIndex - 1 != this.type) {
                lastFailReason = "此装备为" + Game.heroes[s.bonusIndex - 1].name + "专用";
                return false;
            }
            if (s.growDodge != 0 && this.weaponClass != s.growDodge - 1) {
                lastFailReason = "不能使用";
                return false;
            }
        } else if (kind == 1) {// Learning a skill?
            if (s.level == 1) {
                Monster requestedSkill = UnitDataTable.getUnit(2, s.growCrit);
                if (requestedSkill.growSpeed > this.level) {
                    lastFailReason = "使用级别不够";
                    return false;
                }
                if (GameUtils.containsShort(s.growCrit, skillIds)) {
                    lastFailReason = "已领悟此技能";
                    return false;
                }
                // Downgrade learning
                int base = (s.growCrit / 5) * 5;
                int diff = s.growCrit - base;
                for (int i = diff + 1; i < 5; i++) {
                    if (GameUtils.containsShort((short) (base + i), skillIds)) {
                        lastFailReason = "不可降级学习";
                        return false;
                    }
                }
                // Enforce upgrading
                if (diff > 0 && !GameUtils.containsShort(requestedSkill.defNow, skillIds)) {
                    lastFailReason = "请学习上级技能";
                    return false;
                }
            }
            // Dead heroes can only use type-1 items that have bossFlag set.
            if (!alive && !s.bossFlag) {
                lastFailReason = "角色已经死亡";
                return false;
            }
        }
        // At last you need to meet the level requirement
        if (!isEquipping && level < s.growSpeed) {
            lastFailReason = "使用级别不够";
            return false;
        }
        return true;
    }
}
