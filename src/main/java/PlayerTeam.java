/*
 * Keeps the player's party state: money, item and equipment inventories held as parallel id and
 * count arrays, a roster of heroes split between two sides, and the rewards collected during a
 * battle. During a fight addRewards gathers pending drops, gold and experience; settleBattle then
 * pays them into money and inventory, shows the summary and shares experience out, using the side
 * recorded by the last getMembersBySide call. Inventory changes go through addItem, addEquip,
 * removeItem and removeEquip, which keep each id array and its count array the same length. save
 * and load write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerTeam extends Army {

	/**
	 * Changed only through addMoney, spendMoney, setMoney and load, so addMoney is the path that
	 * also updates Game.peakMoney.
	 */
	private int money = 0;
	/**
	 * Parallel to itemCounts: index i of both arrays describes one item. addItem adds to an
	 * existing entry rather than appending, so an id appears at most once.
	 */
	public short[] itemIds;
	public short[] itemCounts;
	/**
	 * Parallel to equipCounts in the same way as itemIds and itemCounts.
	 */
	public short[] equipIds;
	public short[] equipCounts;
	/**
	 * Gold gathered by addRewards in the current battle; reset to 0 by reset and paid out by
	 * settleBattle.
	 */
	public short income;
	/**
	 * Item drops of the current battle, duplicates included; null after reset until addRewards or
	 * settleBattle creates it.
	 */
	public short[] pendingItemIds;
	public short[] pendingEquipIds;
	public short cooldown;
	public short bonusPoints;
	/**
	 * Battle experience total; settleBattle replaces it with the per-member share before splitting
	 * it by side.
	 */
	public int experience;
	/**
	 * After load this holds 7 heroes; the first memberCount are the recruited party and the rest
	 * sit past that range.
	 */
	public Hero[] members;
	public int memberCount;
	/**
	 * The side last passed to getMembersBySide; settleBattle uses it to pick which experience
	 * share each hero gets.
	 */
	byte side = 0;
	/**
	 * Index 0 and 1 flag which of the two sides are in play; only side 0 starts enabled.
	 */
	public boolean[] sideEnabled = new boolean[] { true, false };
	/**
	 * Shared by all instances; assignSide flips it between 0 and 1 so repeated calls alternate
	 * sides.
	 */
	public static int sideToggle = 0;

	public String toString() {
		return "我方队伍";
	}

	/**
	 * The stream argument is not read. Clears the selection, sets slotOrder to 0..6 in order,
	 * copies the starting inventories from the Game tables and starts with one member.
	 */
	public void init(DataInputStream in) {
		this.selectedSlot = -1;
		this.slotOrder = new short[7];
		for (byte slot = 0; slot < this.slotOrder.length; slot++) {
			this.slotOrder[slot] = slot;
		}
		this.itemIds = GameUtils.copyShortArray(Game.initItemIds);
		this.itemCounts = GameUtils.copyShortArray(Game.initItemCounts);
		this.equipIds = GameUtils.copyShortArray(Game.initEquipIds);
		this.equipCounts = GameUtils.copyShortArray(Game.initEquipCounts);
		this.memberCount = 1;
	}

	/**
	 * Integer average of the units' speeds, so speeds 10, 11 and 13 give 34 / 3 = 11. Expects at
	 * least one unit.
	 */
	public void updateBaseSpeed() {
		int sum = 0;
		for (int idx = 0; idx < this.units.length; idx++) {
			sum += super.units[idx].speed;
		}
		this.baseSpeed = sum / this.units.length;
	}

	/**
	 * baseSpeed is recomputed before super.reset runs, then the per-battle reward state is cleared
	 * so a new battle starts with no income, drops or experience.
	 */
	public void reset(int[][] layout, Army defender) {
		this.updateBaseSpeed();
		super.reset(layout, defender);
		this.income = 0;
		this.pendingItemIds = null;
		this.pendingEquipIds = null;
		this.cooldown = 0;
		this.bonusPoints = 0;
		this.experience = 0;
		for (int idx = 0; idx < this.units.length; idx++) {
			// Each unit rechecks its death state with no attacker and its animation goes back to
			// 0.
			super.units[idx].checkDeath((Combatant) null);
			super.units[idx].setAnim(0);
		}
	}

	/**
	 * Game.peakMoney only ever rises here, recording the highest balance reached through this
	 * method.
	 */
	public void addMoney(int amount) {
		this.money += amount;
		Game.peakMoney = Math.max(this.money, Game.peakMoney);
	}

	/**
	 * Returns true only when the full amount was deducted; a false result leaves money unchanged.
	 * The first shortage message appears once before the prompt loop.
	 */
	public boolean spendMoney(int amount) {
		boolean ok = false;
		if (this.money < amount) {
			GameMenus.showMessage("您的金钱不足!", 10);
		}
		// Keeps prompting while money is short and purchase(11) returns true, so money can be
		// added meanwhile; the purchase goes through only if the balance covers it once the loop
		// ends.
		while (this.money < amount && Game.purchase(11)) {
			if (this.money < amount) {
				GameMenus.showMessage("金钱还是不足!", 10);
			}
		}
		if (this.money >= amount) {
			this.money -= amount;
			ok = true;
		}
		return ok;
	}

	public int getMoney() {
		return this.money;
	}

	public void setMoney(int amount) {
		this.money = amount;
	}

	/**
	 * Adds one defeated unit's rewards to the pending battle totals. Each drop array is grown by
	 * copying into a new array, with the chance arrays read at the same index as the id arrays.
	 */
	public void addRewards(EnemyUnit unit, Hero source) {
		if (this.pendingItemIds == null) {
			this.pendingItemIds = new short[0];
		}
		// Temporary buffer sized for the worst case where every entry drops; only the first
		// pendingItemIds.length + dropCount slots are kept.
		short[] tmp = new short[this.pendingItemIds.length + unit.dropItemIds.length];
		GameUtils.copyArray(this.pendingItemIds, 0, tmp, 0, this.pendingItemIds.length);
		short dropCount = 0;
		for (int idx = 0; idx < unit.dropItemIds.length; idx++) {
			// Each entry drops with a chance of dropItemChances[idx] out of about 100, so a value of 30
			// drops roughly 30% of the time and 0 never drops.
			if (GameUtils.randomUpTo(99) < unit.dropItemChances[idx]) {
				tmp[this.pendingItemIds.length + dropCount] = unit.dropItemIds[idx];
				++dropCount;
			}
		}
		int newLength = this.pendingItemIds.length + dropCount;
		this.pendingItemIds = new short[newLength];
		GameUtils.copyArray(tmp, 0, this.pendingItemIds, 0, newLength);
		if (this.pendingEquipIds == null) {
			this.pendingEquipIds = new short[0];
		}
		tmp = new short[this.pendingEquipIds.length + unit.dropEquipIds.length];
		GameUtils.copyArray(this.pendingEquipIds, 0, tmp, 0, this.pendingEquipIds.length);
		dropCount = 0;
		for (int idx = 0; idx < unit.dropEquipIds.length; idx++) {
			if (GameUtils.randomUpTo(99) < unit.dropEquipChances[idx]) {
				tmp[this.pendingEquipIds.length + dropCount] = unit.dropEquipIds[idx];
				++dropCount;
			}
		}
		newLength = this.pendingEquipIds.length + dropCount;
		this.pendingEquipIds = new short[newLength];
		GameUtils.copyArray(tmp, 0, this.pendingEquipIds, 0, newLength);
		// gold can end up negative when the penalty outweighs the base, for example with
		// rewardRate 1; settleBattle raises a negative total to 1.
		int gold = unit.goldValue * Game.rewardRate;
		if (super.level > unit.level) {
			// Reduces gold when the army level is above the unit level. With goldValue 10, a level
			// gap of 3 and levelPenaltyPct 20, the cut is 10*3*20/100 = 6.
			gold -= unit.goldValue * (super.level - unit.level) * Game.levelPenaltyPct / 100;
		}
		// The compound assignment narrows the int sum back to short.
		this.income += gold;
		// Only units with a positive expReward touch these: the latest such unit overwrites
		// cooldown, while bonusPoints adds up summonId across units.
		if (unit.expReward > 0) {
			this.cooldown = (short) (unit.expReward - 1);
			this.bonusPoints += unit.summonId;
		}
		// Experience is scaled by Game.expRate and divided among members later in settleBattle.
		this.experience += unit.exp * Game.expRate;
	}

	/**
	 * Pays out the rewards gathered by addRewards. It must run after the battle's addRewards calls
	 * and before reset clears them.
	 */
	public void settleBattle() {
		// A negative total becomes 1; a total of exactly 0 stays 0.
		if (this.income < 0) {
			this.income = 1;
		}
		// Money is credited through Game.team, not through this object directly.
		Game.team.addMoney(this.income);
		// Both lists may still be null when no enemy reward was added since reset.
		if (this.pendingEquipIds == null) {
			this.pendingEquipIds = new short[0];
		}
		if (this.pendingItemIds == null) {
			this.pendingItemIds = new short[0];
		}
		// The sorted and the distinct copies let each distinct id in equipDistinct count its
		// duplicates. This relies on sortShorts with true yielding one entry per distinct value;
		// the counts are read by index into equipDistinct.
		short[] equipSorted = GameUtils.sortShorts(this.pendingEquipIds, false);
		short[] equipDistinct = GameUtils.sortShorts(this.pendingEquipIds, true);
		short[] equipAmounts = new short[equipDistinct.length];
		// For example, pending ids 5, 3, 5 give a sorted copy 3, 5, 5, a distinct copy 3, 5 and
		// amounts 1, 2.
		for (int idx = 0; idx < equipSorted.length; idx++) {
			for (int distinctIdx = 0; distinctIdx < equipDistinct.length; distinctIdx++) {
				if (equipSorted[idx] == equipDistinct[distinctIdx]) {
					equipAmounts[distinctIdx]++;
				}
			}
		}
		short[] itemSorted = GameUtils.sortShorts(this.pendingItemIds, false);
		short[] itemDistinct = GameUtils.sortShorts(this.pendingItemIds, true);
		short[] itemAmounts = new short[itemDistinct.length];
		for (int idx = 0; idx < itemSorted.length; idx++) {
			for (int distinctIdx = 0; distinctIdx < itemDistinct.length; distinctIdx++) {
				if (itemSorted[idx] == itemDistinct[distinctIdx]) {
					itemAmounts[distinctIdx]++;
				}
			}
		}
		// Equipment rewards come first, then items, so index idx - equipDistinct.length addresses the
		// item arrays.
		Monster[] rewards = new Monster[equipDistinct.length + itemDistinct.length];
		// Each reward unit's rank carries its amount for the summary list, and the same amount is
		// added to the inventory.
		for (int idx = 0; idx < rewards.length; idx++) {
			Monster reward;
			if (idx < equipDistinct.length) {
				reward = UnitDataTable.getUnit(0, equipDistinct[idx]);
				reward.rank = equipAmounts[idx];
				rewards[idx] = reward;
				this.addEquip(equipDistinct[idx], equipAmounts[idx]);
			} else {
				reward = UnitDataTable.getUnit(1, itemDistinct[idx - equipDistinct.length]);
				reward.rank = itemAmounts[idx - equipDistinct.length];
				rewards[idx] = reward;
				this.addItem(itemDistinct[idx - equipDistinct.length], itemAmounts[idx - equipDistinct.length]);
			}
		}
		int[] xpShare = new int[] { 0, 0 };
		Hero[] alive = this.getActiveMembers();
		// The total is divided among the recruited members with a floor of 1, so 250 shared by 3
		// members gives 83.
		this.experience = Math.max(this.experience / alive.length, 1);
		// With both sides enabled each gets the full share; otherwise the enabled side gets all of
		// it and the other 70%, so 83 gives 83 and 58.
		if (this.sideEnabled[0] && this.sideEnabled[1]) {
			xpShare[0] = xpShare[1] = this.experience * 100 / 100;
		} else {
			if (this.sideEnabled[0]) {
				xpShare[0] = this.experience * 100 / 100;
				xpShare[1] = this.experience * 70 / 100;
			} else {
				xpShare[0] = this.experience * 70 / 100;
				xpShare[1] = this.experience * 100 / 100;
			}
		}
		// The summary screen runs before any hero gains experience.
		GameMenus.runPagedList(xpShare, this.income, rewards);
		for (int idx = 0; idx < alive.length; idx++) {
			Hero hero = alive[idx];
			// side holds the side last passed to getMembersBySide. Heroes on that side get its
			// share and all others get the other side's share.
			if (hero.side == this.side) {
				hero.gainExp(xpShare[this.side], true);
			} else {
				hero.gainExp(xpShare[1 - this.side], true);
			}
		}
	}

	/**
	 * Reads Game.team rather than this object, returning the first memberCount entries in roster
	 * order.
	 */
	public Hero[] getActiveMembers() {
		Hero[] active = new Hero[Game.team.memberCount];
		for (int idx = 0; idx < active.length; idx++) {
			active[idx] = Game.team.members[idx];
		}
		return active;
	}

	/**
	 * Only members flagged enlisted count as placed on a side. Calling this also records
	 * the side passed as the current side, which settleBattle reads later.
	 */
	public Hero[] getMembersBySide(byte side, boolean skipDead) {
		// With skipDead false, dead members on the side are included.
		Vector<Hero> list = new Vector<>(7);
		for (int idx = 0; idx < this.memberCount; idx++) {
			if (Game.team.members[idx].enlisted && Game.team.members[idx].side == side
					&& (!skipDead || Game.team.members[idx].alive)) {
				list.addElement(Game.team.members[idx]);
			}
		}
		Hero[] arr = new Hero[list.size()];
		list.copyInto(arr);
		this.side = side;
		return arr;
	}

	/**
	 * A negative argument with both sides enabled alternates through sideToggle, so the first such
	 * call gives 0 and the next 1. In every other case the argument is replaced: side 0 if it is
	 * enabled, else side 1.
	 */
	public void assignSide(byte side) {
		if (side < 0 && this.sideEnabled[0] && this.sideEnabled[1]) {
			side = (byte) PlayerTeam.sideToggle;
			PlayerTeam.sideToggle = (byte) (1 - PlayerTeam.sideToggle);
		} else if (this.sideEnabled[0]) {
			side = 0;
		} else {
			side = 1;
		}
		// The battle units become every enlisted member of that side, dead ones included, and the
		// recorded side is updated.
		super.units = getMembersBySide(side, false);
	}

	/**
	 * Lists the heroes who may still act under the given flags and lets the player choose one from
	 * a menu limited to a single pick.
	 */
	public Combatant pickUnit(int flags) {
		Vector<Combatant> available = new Vector<>(3);
		for (int idx = 0; idx < super.units.length; idx++) {
			// Heroes marked acted are left out, as are heroes that fail canAct(flags). If none
			// remain, or the menu returns nothing, the result is null.
			if (super.units[idx] instanceof Hero && !super.units[idx].acted && super.units[idx].canAct(flags)) {
				available.addElement(super.units[idx]);
			}
		}

		if (available.size() > 0) {
			BattleScene.showCaption("选择出手人物");
			Combatant[] candidates = new Combatant[available.size()];
			available.copyInto(candidates);
			Combatant[] picked = GameMenus.selectTargets((Combatant) null, candidates, 1, false);
			if (picked != null && picked.length > 0) {
				return picked[0];
			}
		}
		return null;
	}

	/**
	 * Counts of zero or less and ids outside 0 to itemCount - 1 are ignored. Held counts are
	 * capped at 99, but Game.itemTotals gets the full amount, so 95 held plus 10 leaves 99 held
	 * and adds 10 to the total.
	 */
	public void addItem(int itemType, int count) {
		if (count <= 0 || itemType < 0 || itemType >= UnitDataTable.itemCount) {
			return;
		}
		Game.itemTotals[itemType] += count;
		for (int idx = 0; idx < this.itemIds.length; idx++) {
			if (itemType == this.itemIds[idx]) {
				this.itemCounts[idx] += count;
				this.itemCounts[idx] = (short) GameUtils.clamp(this.itemCounts[idx], 0, 99);
				return;
			}
		}
		// A new id is appended at the end of both arrays, keeping them parallel.
		short[] newIds = new short[this.itemIds.length + 1];
		short[] newCounts = new short[newIds.length];
		GameUtils.copyArray(this.itemCounts, 0, newCounts, 0, this.itemCounts.length);
		newCounts[newIds.length - 1] = (short) count;
		newCounts[newIds.length - 1] = (short) GameUtils.clamp(newCounts[newIds.length - 1], 0, 99);
		GameUtils.copyArray(this.itemIds, 0, newIds, 0, this.itemIds.length);
		newIds[newIds.length - 1] = (short) itemType;
		this.itemIds = newIds;
		this.itemCounts = newCounts;
		// The unlock flag is set only when the id first enters the inventory, since the branch
		// above returns for ids already held.
		int idx = GameUtils.indexOfInt(itemType, Game.itemUnlockIds);
		if (idx >= 0) {
			Game.itemUnlocked[idx] = 1;
		}
	}

	/**
	 * Ids that are not held are ignored. When the count reaches 0 or below the entry is removed,
	 * so ids 4, 7, 9 with 7 used up become 4, 9.
	 */
	public void removeItem(int datatype, int count) {
		for (int idx = 0; idx < this.itemIds.length; idx++) {
			if (datatype == this.itemIds[idx]) {
				this.itemCounts[idx] -= count;
				if (this.itemCounts[idx] <= 0) {
					// Shifting left before copying keeps the remaining entries in order and both
					// arrays aligned.
					for (int pos = idx; pos < this.itemIds.length - 1; pos++) {
						this.itemIds[pos] = this.itemIds[pos + 1];
						this.itemCounts[pos] = this.itemCounts[pos + 1];
					}
					short[] tmp = new short[this.itemIds.length - 1];
					short[] tmpCount = new short[tmp.length];
					GameUtils.copyArray(this.itemCounts, 0, tmpCount, 0, tmpCount.length);
					GameUtils.copyArray(this.itemIds, 0, tmp, 0, tmp.length);
					this.itemCounts = tmpCount;
					this.itemIds = tmp;
				}
				return;
			}
		}
	}

	/**
	 * Type 0 means equipment and 1 means item, matching the first argument of
	 * UnitDataTable.getUnit; other types are ignored.
	 */
	public void addReward(int type, int datatype, int count) {
		if (type == 0) {
			this.addEquip(datatype, count);
		} else if (type == 1) {
			this.addItem(datatype, count);
		}
	}

	/**
	 * Same rules as addItem without the totals. The achievement checks run only when the id is new
	 * to the inventory.
	 */
	public void addEquip(int datatype, int count) {
		if (count <= 0 || datatype < 0 || datatype >= UnitDataTable.equipCount) {
			return;
		}
		for (int idx = 0; idx < this.equipIds.length; idx++) {
			if (datatype == this.equipIds[idx]) {
				this.equipCounts[idx] += count;
				this.equipCounts[idx] = (short) GameUtils.clamp(this.equipCounts[idx], 0, 99);
				return;
			}
		}
		short[] newIds = new short[this.equipIds.length + 1];
		short[] newCounts = new short[newIds.length];
		GameUtils.copyArray(this.equipCounts, 0, newCounts, 0, this.equipCounts.length);
		newCounts[newIds.length - 1] = (short) count;
		newCounts[newIds.length - 1] = (short) GameUtils.clamp(newCounts[newIds.length - 1], 0, 99);
		GameUtils.copyArray(this.equipIds, 0, newIds, 0, this.equipIds.length);
		newIds[newIds.length - 1] = (short) datatype;
		this.equipIds = newIds;
		this.equipCounts = newCounts;
		// Counting achievements before and after setting a flag shows the message only when the
		// flag raised the count; a flag already set gives no message.
		int beforeCount = Game.countAchievements();
		int idx = GameUtils.indexOfInt(datatype, Game.topGearIds);
		if (idx >= 0) {
			Game.topGearFlags[idx] = 1;
		}
		if (Game.countAchievements() - beforeCount > 0) {
			GameMenus.showMessage("恭喜您获得了|顶级法宝成就");
		}
		beforeCount = Game.countAchievements();
		idx = GameUtils.indexOfInt(datatype, Game.topWeaponIds);
		if (idx >= 0) {
			Game.topWeaponFlags[idx] = 1;
		}
		if (Game.countAchievements() - beforeCount > 0) {
			GameMenus.showMessage("恭喜您获得了|顶级武器成就");
		}
	}

	/**
	 * Mirrors removeItem for equipment: unknown ids are ignored, and an entry whose count falls to
	 * 0 or below is removed.
	 */
	public void removeEquip(short datatype, int count) {
		for (int idx = 0; idx < this.equipIds.length; idx++) {
			if (datatype == this.equipIds[idx]) {
				this.equipCounts[idx] -= count;
				if (this.equipCounts[idx] <= 0) {
					for (int pos = idx; pos < this.equipIds.length - 1; pos++) {
						this.equipIds[pos] = this.equipIds[pos + 1];
						this.equipCounts[pos] = this.equipCounts[pos + 1];
					}
					short[] tmp = new short[this.equipIds.length - 1];
					short[] tmpCount = new short[tmp.length];
					GameUtils.copyArray(this.equipCounts, 0, tmpCount, 0, tmpCount.length);
					GameUtils.copyArray(this.equipIds, 0, tmp, 0, tmp.length);
					this.equipCounts = tmpCount;
					this.equipIds = tmp;
				}
				return;
			}
		}
	}

	/**
	 * Type 0 searches equipment, type 1 items; other types and ids not held give 0.
	 */
	public int getCount(int type, int dt) {
		if (type == 0) {
			for (int idx = 0; idx < this.equipIds.length; idx++) {
				if (this.equipIds[idx] == dt) {
					return this.equipCounts[idx];
				}
			}
		} else if (type == 1) {
			for (int idx = 0; idx < this.itemIds.length; idx++) {
				if (this.itemIds[idx] == dt) {
					return this.itemCounts[idx];
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the held count when selling is true, and otherwise the room left under the 99 cap; for
	 * example, 40 held gives 59. Ids that are not held count as 0.
	 */
	public int getTradeLimit(int datatype, int type, boolean selling) {
		short value = 0;
		switch (type) {
		case 0:
			for (int idx = 0; idx < this.equipIds.length; idx++) {
				if (datatype == this.equipIds[idx]) {
					value = this.equipCounts[idx];
					break;
				}
			}
			return selling ? value : 99 - value;
		case 1:
			for (int idx = 0; idx < this.itemIds.length; idx++) {
				if (datatype == this.itemIds[idx]) {
					value = this.itemCounts[idx];
					break;
				}
			}
			return selling ? value : 99 - value;
		}
		// Types other than 0 and 1 also count as 0 held, so buying allows 99.
		return selling ? value : 99 - value;
	}

	/**
	 * item.quality picks equipment (0) or item, and item.hpBase is the inventory id. Returns false
	 * when the sale is refused or the purchase cannot be paid.
	 */
	public boolean tradeItem(Monster item, boolean sell, int amount) {
		// Selling pays critBase per unit. Buying costs speedBase / buyDivisor per unit, for example
		// 300 / 2 = 150.
		int price = sell ? item.critBase : item.speedBase / Game.buyDivisor;
		if (sell && item.critBase == 0) {
			GameMenus.confirm("此物售价为0|不可出售", true);
			return false;
		}
		byte type = item.quality;
		PlayerTeam team = Game.team;
		if (sell) {
			// Money is credited before the stock is removed, and amount is used as given.
			team.addMoney(price * amount);
			if (type == 0) {
				team.removeEquip(item.hpBase, amount);
			} else {
				team.removeItem(item.hpBase, amount);
			}
			GameMenus.showMessage("售出#ff0000" + item.name + "#ffff00" + amount + "@个!|获得#ffff00" + price * amount + "@钱!", 10);
		} else {
			// spendMoney may prompt the player; nothing is added unless it returns true.
			if (!team.spendMoney(price * amount)) {
				return false;
			}
			if (type == 0) {
				team.addEquip(item.hpBase, amount);
			} else {
				team.addItem(item.hpBase, amount);
			}
			GameMenus.showMessage("获得#ff0000" + item.name + "#ffff00" + amount + "@个!", 10);
		}
		return true;
	}

	/**
	 * Writes the item count and id/count pairs, the equipment count and pairs, money, memberCount,
	 * each member's type byte, each member's progress and the side flags, in that order.
	 */
	public void save(DataOutputStream out) {
		try {
			out.writeShort(this.itemIds.length);
			for (int idx = 0; idx < this.itemIds.length; idx++) {
				out.writeShort(this.itemIds[idx]);
				out.writeShort(this.itemCounts[idx]);
			}
			out.writeShort(this.equipIds.length);
			for (int idx = 0; idx < this.equipIds.length; idx++) {
				out.writeShort(this.equipIds[idx]);
				out.writeShort(this.equipCounts[idx]);
			}
			out.writeInt(this.money);
			out.writeByte(this.memberCount);
			for (int idx = 0; idx < this.members.length; idx++) {
				out.writeByte(this.members[idx].type);
			}
			for (int idx = 0; idx < this.members.length; idx++) {
				this.members[idx].saveProgress(out);
			}
			for (int idx = 0; idx < this.sideEnabled.length; idx++) {
				out.writeBoolean(this.sideEnabled[idx]);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Reads the order written by save. Exactly 7 member type bytes are read, so the saved roster
	 * must have held 7 members.
	 */
	public void load(DataInputStream in) {
		try {
			this.itemIds = new short[in.readShort()];
			this.itemCounts = new short[this.itemIds.length];
			for (int idx = 0; idx < this.itemIds.length; idx++) {
				this.itemIds[idx] = in.readShort();
				this.itemCounts[idx] = in.readShort();
			}
			this.equipIds = new short[in.readShort()];
			this.equipCounts = new short[this.equipIds.length];
			for (int idx = 0; idx < this.equipIds.length; idx++) {
				this.equipIds[idx] = in.readShort();
				this.equipCounts[idx] = in.readShort();
			}
			this.money = in.readInt();
			this.memberCount = in.readByte();
			short[] order = new short[7];
			for (int idx = 0; idx < order.length; idx++) {
				order[idx] = in.readByte();
			}
			this.members = new Hero[7];
			for (int idx = 0; idx < this.members.length; idx++) {
				// Each member is the shared Game.heroes entry at index equal to its saved type,
				// and its progress is read into that object.
				this.members[idx] = Game.heroes[order[idx]];
				this.members[idx].loadProgress(in);
			}
			for (int idx = 0; idx < this.sideEnabled.length; idx++) {
				this.sideEnabled[idx] = in.readBoolean();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Adding a hero already among the first memberCount does nothing. Otherwise the hero is
	 * swapped into slot memberCount, which puts it inside the recruited range once the count
	 * grows.
	 */
	public void recruitMember(int datatype) {
		for (int idx = 0; idx < this.memberCount; idx++) {
			if (this.members[idx].type == datatype) {
				return;
			}
		}
		int idx = datatype;
		if (datatype != this.members[this.memberCount].type) {
			for (int pos = this.memberCount; pos < this.members.length; pos++) {
				if (datatype == this.members[pos].type) {
					idx = (byte) pos;
					break;
				}
			}
			Hero tmp = this.members[this.memberCount];
			this.members[this.memberCount] = this.members[idx];
			this.members[idx] = tmp;
		}
		++this.memberCount;
		// Clearing enlisted first keeps the new hero out of the countSide results below.
		Game.heroes[datatype].enlisted = false;
		// A side takes at most 3 enlisted heroes: side 0 fills first, then side 1. With side 0
		// full and side 1 empty, the hero joins side 1, which is then enabled. If both are full it
		// stays unenlisted.
		if (this.countSide((byte) 0) < 3) {
			Game.heroes[datatype].side = 0;
			Game.heroes[datatype].enlisted = true;
		} else if (this.countSide((byte) 1) < 3) {
			Game.heroes[datatype].side = 1;
			Game.heroes[datatype].enlisted = true;
			if (this.countSide((byte) 1) == 1) {
				this.sideEnabled[1] = true;
			}
		}
	}

	/**
	 * Counts only enlisted heroes among the recruited range.
	 */
	public int countSide(byte side) {
		int count = 0;
		for (int idx = 0; idx < this.memberCount; idx++) {
			if (this.members[idx].enlisted && this.members[idx].side == side) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Moves the removed hero just past the recruited range, keeping the others in order, then
	 * disables any side left with no enlisted heroes.
	 */
	public void removeMember(int datatype) {
		int idx = this.indexOfMember(datatype);
		if (idx < 0) {
			return;
		}
		Hero removed = this.members[idx];
		for (int pos = idx; pos < this.memberCount - 1; pos++) {
			this.members[pos] = this.members[pos + 1];
		}
		this.members[this.memberCount - 1] = removed;
		--this.memberCount;
		this.rebuildIndex();
		for (byte sideIdx = 0; sideIdx < this.sideEnabled.length; sideIdx++) {
			if (this.countSide(sideIdx) == 0) {
				this.sideEnabled[sideIdx] = false;
			}
		}
		// A side that still has heroes but was already disabled is re-enabled first. Otherwise the
		// recruited heroes are laid out again: the first three on side 0 and the next three on
		// side 1, so four heroes give three and one. Any hero past the sixth is left unenlisted
		// with side -1.
		if (!this.sideEnabled[0] && !this.sideEnabled[1]) {
			if (this.countSide((byte) 0) > 0) {
				this.sideEnabled[0] = true;
			} else if (this.countSide((byte) 1) > 0) {
				this.sideEnabled[1] = true;
			} else {
				Hero[] alive = this.getActiveMembers();
				for (int aliveIdx = 0; aliveIdx < alive.length; aliveIdx++) {
					if (aliveIdx < 6) {
						alive[aliveIdx].side = (byte) (aliveIdx / 3);
						alive[aliveIdx].enlisted = true;
						this.sideEnabled[aliveIdx / 3] = true;
					} else {
						alive[aliveIdx].side = -1;
						alive[aliveIdx].enlisted = false;
					}
				}
			}
		}
	}

	/**
	 * Returns -1 when the type is not among the recruited members.
	 */
	public int indexOfMember(int datatype) {
		int idx = -1;
		for (int pos = 0; pos < this.memberCount; pos++) {
			if (this.members[pos].type == datatype) {
				idx = pos;
				break;
			}
		}
		return idx;
	}

	/**
	 * A recipe counts when its first entry is in the equipment inventory; worn gear is not
	 * searched.
	 */
	public Monster[] getCraftableItems() {
		Vector<Monster> result = new Vector<>();
		for (int idx = 0; idx < Game.craftRecipes.length; idx++) {
			int targetType = Game.craftRecipes[idx][0];
			if (GameUtils.containsShort(targetType, this.equipIds)) {
				result.addElement(UnitDataTable.getUnit(0, targetType));
			}
		}
		return UnitDataTable.toArray(result);
	}

	/**
	 * Keeps held equipment whose type byte is in categoryIds, with rank set to the held count.
	 */
	public Monster[] getEquipItems(int[] categoryIds) {
		Vector<Monster> result = new Vector<>();
		for (int idx = 0; idx < this.equipIds.length; idx++) {
			if (GameUtils.containsInt((short) UnitDataTable.getTypeByte(0, this.equipIds[idx]), categoryIds)) {
				Monster item = UnitDataTable.getUnit(0, this.equipIds[idx]);
				item.rank = this.equipCounts[idx];
				result.addElement(item);
			}
		}
		return UnitDataTable.toArray(result);
	}

	/**
	 * Returns null when the id is not held; otherwise a table unit with rank set to the held
	 * count.
	 */
	public Monster getItem(int datatype) {
		int idx = GameUtils.indexOfShort(datatype, this.itemIds);
		if (idx >= 0) {
			Monster item = UnitDataTable.getUnit(1, datatype);
			item.rank = this.itemCounts[idx];
			return item;
		} else {
			return null;
		}
	}

	/**
	 * An item is left out only when includeQuest is false, its level is 0 or 2, and noSteal is
	 * set.
	 */
	public Monster[] getItems(int[] categoryIds, boolean includeQuest) {
		Vector<Monster> result = new Vector<>();
		for (int idx = 0; idx < this.itemIds.length; idx++) {
			if (GameUtils.containsInt(UnitDataTable.getTypeByte(1, this.itemIds[idx]), categoryIds)) {
				Monster item = UnitDataTable.getUnit(1, this.itemIds[idx]);
				if (includeQuest || (item.level != 0 && item.level != 2)
						|| !item.noSteal) {
					item.rank = this.itemCounts[idx];
					result.addElement(item);
				}
			}
		}
		return UnitDataTable.toArray(result);
	}

	/**
	 * One hp, mp pair per recruited member, in roster order.
	 */
	public int[][] getMemberHpMp() {
		Hero[] alive = this.getActiveMembers();
		int[][] hpMp = new int[alive.length][2];
		for (int idx = 0; idx < alive.length; idx++) {
			hpMp[idx][0] = ((Combatant) alive[idx]).hp;
			hpMp[idx][1] = alive[idx].mp;
		}

		return hpMp;
	}

	/**
	 * An item with growAtk 2 targets every recruited member; otherwise only the given target, and
	 * a null target returns null. One unit is used if any target accepts the effect; if none does,
	 * the first target's failure reason is shown and null returned. The result holds hp and mp
	 * after use.
	 */
	public int[][] applyItemTo(Hero target, Monster item) {
		Hero[] targets = null;
		if (item.growAtk == 2) {
			targets = Game.team.getActiveMembers();
		} else if (target != null) {
			targets = new Hero[] { target };
		}

		if (targets != null && targets.length > 0) {
			int[][] hpMp = new int[targets.length][2];
			boolean success = false;
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].applyEffect(item)) {
					success = true;
				}
				hpMp[idx][0] = ((Combatant) targets[idx]).hp;
				hpMp[idx][1] = targets[idx].mp;
			}

			if (!success) {
				GameMenus.showMessage(targets[0].lastFailReason, -1);
				return (int[][]) null;
			} else {
				Game.team.removeItem(item.hpBase, 1);
				return hpMp;
			}
		} else {
			return (int[][]) null;
		}
	}

	/**
	 * The available and wearer arrays must be at least as long as treasureChains; they are filled
	 * per chain and a chain with no held or worn item leaves a null entry. wearer gets the type of
	 * the first member in the whole roster wearing the item in slot 5.
	 */
	public Monster[] findRevivable(boolean[] available, int[] wearer) {
		Monster[] treasures = new Monster[Game.treasureChains.length];
		for (int idx = 0; idx < treasures.length; idx++) {
			available[idx] = false;
			wearer[idx] = -1;
			// Each forge slot is scanned from its last candidate backward, so the highest-index
			// candidate that is held or worn wins. That item is not available if an inactive
			// member wears it.
			for (int candidate = Game.treasureChains[idx].length - 1; candidate >= 0; --candidate) {
				Monster item = this.findItem(Game.treasureChains[idx][candidate], 5);
				if (item != null) {
					available[idx] = true;
					treasures[idx] = item;
					for (int memberIdx = 0; memberIdx < this.members.length; memberIdx++) {
						if (item.hpBase == this.members[memberIdx].equipSlots[5]) {
							wearer[idx] = this.members[memberIdx].type;
							break;
						}
					}

					for (int memberIdx = this.memberCount; memberIdx < this.members.length; memberIdx++) {
						if (item.hpBase == this.members[memberIdx].equipSlots[5]) {
							available[idx] = false;
							break;
						}
					}
					break;
				}
			}

		}
		return treasures;
	}

	/**
	 * Searches the equipment inventory first, then slot slotIdx of every hero in the roster,
	 * recruited or not, and returns a fresh table unit.
	 */
	public Monster findItem(int datatype, int slotIdx) {
		for (int idx = 0; idx < this.equipIds.length; idx++) {
			if (datatype == this.equipIds[idx]) {
				return UnitDataTable.getUnit(0, datatype);
			}
		}
		for (int idx = 0; idx < this.members.length; idx++) {
			if (datatype == this.members[idx].equipSlots[slotIdx]) {
				return UnitDataTable.getUnit(0, datatype);
			}
		}
		return null;
	}

	/**
	 * equipment.level is the slot index and hpBase the id. Any recruited member wearing the same
	 * id in that slot is unequipped first, so one piece ends up on one member.
	 */
	public void equipItem(Monster equipment, int actorId) {
		int idx = this.indexOfMember(actorId);
		if (this.members[idx].equipSlots[equipment.level] == equipment.hpBase) {
			GameMenus.showMessage("已经装备到" + this.members[idx].name + "身上");
			return;
		}
		System.out.println("mates[realId].arms[armUnit.datatype = " + this.members[idx].equipSlots[equipment.level]);

		for (int memberIdx = 0; memberIdx < this.memberCount; memberIdx++) {
			if (this.members[memberIdx].equipSlots[equipment.level] == equipment.hpBase) {
				this.members[memberIdx].equipToSlot(equipment.level, (Monster) null, true);
			}
		}

		this.members[idx].equipToSlot(equipment.level, equipment, true);
		System.out.println("armUnit " + equipment + "  " + this.members[idx].lastFailReason);
		System.out.println("mates[realId].arms[armUnit.datatype = " + this.members[idx].equipSlots[equipment.level]);
	}

	/**
	 * Row 0 takes enlisted side 0 heroes and row 1 those on any other side, in roster order;
	 * unused cells stay null.
	 */
	public Hero[][] getActiveRows() {
		Hero[][] rows = new Hero[2][3];
		int frontIdx = 0;
		int backIdx = 0;
		for (int idx = 0; idx < this.memberCount; idx++) {
			if (this.members[idx].enlisted) {
				if (this.members[idx].side == 0) {
					rows[0][frontIdx] = this.members[idx];
					++frontIdx;
				} else {
					rows[1][backIdx] = this.members[idx];
					++backIdx;
				}
			}
		}

		return rows;
	}
}
