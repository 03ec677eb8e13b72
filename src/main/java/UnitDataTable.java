/*
 * Parses three binary tables (groups 0, 1 and 2) out of a byte stream into static per-group
 * arrays, and builds Monster objects from single rows of them. Loading runs loadBytes, then
 * loadStream, which reads a row count, sizes the staged arrays with allocateStaged, fills one row
 * per readEntry call, hands the staged arrays to the group with commitGroup and finally drops the
 * staging references with clearStaged. getUnit points the current* fields at one row and
 * createUnit maps that row's slots onto Monster fields by group and type byte. getUnits,
 * filterUnits, getTaskList and findTaskReward all build on getUnit, so each of their calls
 * overwrites the current* fields, and lookups need the group to be loaded first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class UnitDataTable {
  public static int loadedCount = 0;

  // 当前选中条目的数据
  public static short[] currentShorts = null;
  /**
   * These fields hold references to the selected row's arrays rather than copies, so writing into
   * them changes the stored table row, and each getUnit call repoints them.
   */
  public static int[] currentInts = null;
  public static boolean[] currentFlags = null;
  public static short[][] currentShortRows = null;
  public static byte[] currentBytes = null;
  public static String[] currentStrings = null;
  public static byte[][] currentByteRows = null;
  public static byte[] currentExtras = null;
  // 类型1 数据表
  public static int itemCount = 0;
  /**
   * Each per-group table is indexed by row, and each row array keeps the slot layout readEntry
   * builds: slot 0 of the shorts holds the record id, slot 0 of the bytes holds the type byte, and
   * slots 0 and 1 of the strings hold the name and description.
   */
  public static short[][] itemShorts = null;
  public static int[][] itemInts = null;
  public static boolean[][] itemFlags = null;
  public static short[][][] itemShortGrids = null;
  public static byte[][] itemBytes = null;
  public static String[][] itemStrings = null;
  public static byte[][][] itemByteGrids = null;
  public static byte[][] itemExtras = null;
  // 类型0 数据表
  public static int equipCount = 0;
  /**
   * commitGroup replaces these references wholesale with the staged arrays when group 0 finishes
   * loading.
   */
  public static short[][] equipShorts = null;
  public static int[][] equipInts = null;
  public static boolean[][] equipFlags = null;
  public static short[][][] equipShortGrids = null;
  public static byte[][] equipBytes = null;
  public static String[][] equipStrings = null;
  public static byte[][][] equipByteGrids = null;
  public static byte[][] equipExtras = null;
  // 类型2 数据表
  public static int skillCount = 0;
  /**
   * Skill byte rows are two slots longer than their parameter count plus one, because readEntry
   * stores two trailing bytes at the end of each group 2 row.
   */
  public static short[][] skillShorts = null;
  public static int[][] skillInts = null;
  public static boolean[][] skillFlags = null;
  public static short[][][] skillShortGrids = null;
  public static byte[][] skillBytes = null;
  public static String[][] skillStrings = null;
  public static byte[][][] skillByteGrids = null;
  public static byte[][] skillExtras = null;

  public static String[][] pendingStrings = null;

  public static byte[] pendingBytes = null;

  // 加载过程中的临时数据
  public static short[][] stagedShorts = null;
  /**
   * The staged arrays are shared static scratch space that every load writes through, so two loads
   * must not run at the same time.
   */
  public static int[][] stagedInts = null;
  public static boolean[][] stagedFlags = null;
  public static short[][][] stagedShortGrids = null;
  public static byte[][] stagedBytes = null;
  public static String[][] stagedStrings = null;
  public static byte[][][] stagedByteGrids = null;
  public static byte[][] stagedExtras = null;
  /**
   * Holds the number of byte-row slots added beyond the parameters: 1 for the type byte in slot 0,
   * or 3 in group 2, which also keeps two trailing bytes.
   */
  private static int extraOffset = 0;

  /**
   * The order matches the indexes of the array that getStats returns, with nine names for nine
   * values.
   */
  public final static String[] statNames = { "低攻", "高攻", "生命", "真元", "防御",
      "暴击", "闪避", "抗性", "速度" };
  /**
   * Set by getTaskList to the number of entries it returned.
   */
  public static int taskCount = 0;
  /**
   * The rows have different lengths (12, 12 and 10 entries, blanks included), so an index that is
   * valid in one row may be out of range in another.
   */
  public final static String[][] categoryNames = {
      { "头盔", "铠甲", "武器", "靴子", "首饰", "法宝", "法宝", "", "", "", "", "" },
      { "丹药", "秘籍", "丹药", "任务物品", "晶石", "材料", "", "", "", "", "", "" },
      { "攻击技能", "辅助技能", "被动技能", "特殊技能", "", "", "", "", "", "" } };

  /**
   * The values increase strictly from 2 to 1094.
   */
  public static final int[] teamOffsets = {
      2, 12, 22, 32, 44, 56, 66, 76, 84, 94, 106, 116, 128,
      140, 152, 162, 172, 184, 194, 204, 216, 226, 238, 248, 260, 274,
      284, 296, 304, 314, 324, 336, 346, 360, 372, 386, 398, 410,
      422, 436, 446, 460, 474, 480, 494, 500, 506, 520, 534, 548,
      562, 568, 574, 588, 594, 608, 622, 628, 634, 640, 646, 656,
      670, 684, 698, 704, 710, 716, 724, 734, 744, 754, 762, 772,
      782, 792, 802, 812, 826, 840, 850, 862, 872, 878, 884, 890,
      896, 902, 914, 920, 930, 936, 942, 952, 958, 964, 970, 976,
      990, 1004, 1010, 1016, 1022, 1028, 1034, 1046, 1052, 1058, 1064, 1070,
      1076, 1082, 1088, 1094 };

  /**
   * @param data byte[]
   * @param group int
   */
  public static void loadBytes(byte[] data, int group) {
    // loadStream shows its own read errors, so only a failure to close the stream reaches this
    // handler.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    // The stream covers the whole array, so the group's data must start at data[0], and any bytes
    // after the last entry are ignored.
    loadStream(dis, group);
    try {
      dis.close();
    }
    catch (IOException ex) {
      GameUtils.showError("loadData " + group, ex);
    }
  }


  /**
   * 读取一组数据表
   * @param stream DataInputStream
   * @param group int
   */
  public static void loadStream(DataInputStream stream, int group) {
    // The count is read as a signed short, so a table holds at most 32767 rows.
    int rows = 0;
    try {
    	// 读取表的行数
    	rows = stream.readShort();

      // The count is stored before any row is parsed. Groups other than 0 to 2 set no count, and
      // commitGroup stores nothing for them either, so their parsed rows are discarded.
      switch (group) {
        case 0:
          equipCount = rows;
          break;
        case 1:
          itemCount = rows;
          break;
        case 2:
          skillCount = rows;
          break;
      }

      // 初始化数组
      allocateStaged(rows);

      // 解析数据
      for (int i = 0; i < rows; ++i) {
        // readEntry writes into the staged arrays, so allocateStaged must run first. If a read
        // fails partway, the handler runs before commitGroup, so the group's tables keep their
        // earlier arrays while its count already holds the new row count.
        readEntry(i, stream, group);
      }

      // 加载填充数据
      commitGroup(group);
      
      // 回收数据
      clearStaged();
    }
    catch (IOException ex) {
      GameUtils.showError("loadData " + group, ex);
    }
  }

  /**
   * Reads one entry in wire order: type byte, name, description, record id, then count-prefixed
   * lists of bytes, shorts, ints, booleans and strings, then two grids whose rows each carry their
   * own length, then extra bytes, plus two more bytes for group 2. All counts are signed bytes, so
   * each list holds at most 127 entries.
   */
  private static void readEntry(int i, DataInputStream is, int group) throws
      IOException {
	  // These four values come first on the wire but are stored only after the arrays they go into
	  // have been sized: slot 0 of the byte row and short row, and slots 0 and 1 of the string
	  // row.
	  byte typeByte = is.readByte();
	  String name = is.readUTF(); // 名字
	  String desc = is.readUTF(); // 描述
	  short recordId = is.readShort();
      // For example, a group 2 entry with 11 parameters gets a byte row of 14 slots: type in slot
      // 0, parameters in 1 to 11, trailing bytes in 12 and 13. In other groups, 4 parameters give
      // 5 slots.
      if (group == 2) {
        extraOffset = 3;
      }
      else {
        extraOffset = 1;
      }
      
      // 读取参数数量
      byte paramCount = is.readByte();
      // Slot 0 is skipped here and filled with the type byte after the loop.
      stagedBytes[i] = new byte[paramCount + extraOffset];
      for (int j = 1; j <= paramCount; ++j) {
    	  stagedBytes[i][j] = is.readByte();
      }
      stagedBytes[i][0] = typeByte;

      // One extra slot is kept in front for the record id, so the file's shorts land at indexes 1
      // and up, which is where createUnit starts reading them.
      stagedShorts[i] = new short[is.readByte() + 1];
      for (int j = 1; j < stagedShorts[i].length; ++j) {
    	  stagedShorts[i][j] = is.readShort();
      }
      stagedShorts[i][0] = recordId;
      
      // Unlike the byte and short rows, ints and flags have no reserved slot, so the file's values
      // start at index 0. A zero count gives an empty array.
      stagedInts[i] = new int[is.readByte()];
      for (int j = 0; j < stagedInts[i].length; ++j) {
    	  stagedInts[i][j] = is.readInt();
      }

      stagedFlags[i] = new boolean[is.readByte()];
      for (int j = 0; j < stagedFlags[i].length; ++j) {
    	  stagedFlags[i][j] = is.readBoolean();
      }

      // Two slots are reserved for the name and description, so file strings start at index 2.
      // This is why createUnit reads currentStrings[2] and [3].
      stagedStrings[i] = new String[is.readByte() + 2];
      for (int j = 2; j < stagedStrings[i].length; ++j) {
    	  stagedStrings[i][j] = is.readUTF();
      }

      // Grid rows can have different lengths, because each one is prefixed with its own byte
      // count.
      stagedByteGrids[i] = new byte[is.readByte()][];
      for (int j = 0; j < stagedByteGrids[i].length; ++j) {
    	  stagedByteGrids[i][j] = new byte[is.readByte()];
        for (int k = 0; k < stagedByteGrids[i][j].length; ++k) {
        	stagedByteGrids[i][j][k] = is.readByte();
        }
      }

      stagedShortGrids[i] = new short[is.readByte()][];
      for (int j = 0; j < stagedShortGrids[i].length; ++j) {
    	  stagedShortGrids[i][j] = new short[is.readByte()];
        for (int k = 0; k < stagedShortGrids[i][j].length; ++k) {
        	stagedShortGrids[i][j][k] = is.readShort();
        }
      }

      stagedExtras[i] = new byte[is.readByte()];
      for (int j = 0; j < stagedExtras[i].length; ++j) {
    	  stagedExtras[i][j] = is.readByte();
      }

      // These are the last two slots sized through extraOffset, and createUnit reads them as
      // atkBase and teamId for every group 2 type.
      if (group == 2) {
    	  stagedBytes[i][stagedBytes[i].length - 2] = is.readByte();
    	  stagedBytes[i][stagedBytes[i].length - 1] = is.readByte();
      }
      //  名字和描述
      stagedStrings[i][0] = name.trim();
      stagedStrings[i][1] = desc.trim();
  }

  /**
   * @param group int
   */
  public static void commitGroup(int group) {
    // Only the array references are moved, not copied, so clearStaged can null the staged fields
    // afterwards without touching the group's data. An unknown group stores nothing. Calling this
    // while the staged fields are null sets the group's tables to null.
    switch (group) {
      case 0:
        equipShorts = stagedShorts;
        equipInts = stagedInts;
        equipFlags = stagedFlags;
        equipShortGrids = stagedShortGrids;
        equipBytes = stagedBytes;
        equipStrings = stagedStrings;
        equipByteGrids = stagedByteGrids;
        equipExtras = stagedExtras;

        break;
      case 1:
        itemShorts = stagedShorts;
        itemInts = stagedInts;
        itemFlags = stagedFlags;
        itemShortGrids = stagedShortGrids;
        itemBytes = stagedBytes;
        itemStrings = stagedStrings;
        itemByteGrids = stagedByteGrids;
        itemExtras = stagedExtras;

        break;
      case 2:
        skillShorts = stagedShorts;
        skillInts = stagedInts;
        skillFlags = stagedFlags;
        skillShortGrids = stagedShortGrids;
        skillBytes = stagedBytes;
        skillStrings = stagedStrings;
        skillByteGrids = stagedByteGrids;
        skillExtras = stagedExtras;

        break;
    }
  }

  /**
   * @param group int
   * @param i int
   * @return byte
   */
  public static byte getTypeByte(int group, int i) {
    // Slot 0 of a byte row is the entry's type byte, so this returns the kind of entry without
    // building a Monster. An unknown group gives -1, and row i is not bounds-checked.
    switch (group) {
      case 0:
        return equipBytes[i][0];
      case 1:
        return itemBytes[i][0];
      case 2:
        return skillBytes[i][0];
      default:
        return -1;
    }
  }

  /**
   * @param group int
   * @param row int
   * @return Monster
   */
  public static Monster getUnit(int group, int row) {
    
    // Only the lower bound of row is checked here. A row at or past the group's count makes the
    // array access below throw ArrayIndexOutOfBoundsException.
    if (group < 0 || group > 2 || row < 0) {
    	
      System.out.println("Unit索引错误 type " + group + "  index " + row);
      return null;
    }
    
    switch (group) {
      case 0:
        currentShorts = equipShorts[row];
        currentInts = equipInts[row];
        currentFlags = equipFlags[row];
        currentShortRows = equipShortGrids[row];
        currentBytes = equipBytes[row];
        currentStrings = equipStrings[row];
        currentByteRows = equipByteGrids[row];
        currentExtras = equipExtras[row];
        break;
      case 1:
        currentShorts = itemShorts[row];
        currentInts = itemInts[row];
        currentFlags = itemFlags[row];
        currentShortRows = itemShortGrids[row];
        currentBytes = itemBytes[row];
        currentStrings = itemStrings[row];
        currentByteRows = itemByteGrids[row];
        currentExtras = itemExtras[row];
        break;
      case 2:
        currentShorts = skillShorts[row];
        currentInts = skillInts[row];
        currentFlags = skillFlags[row];
        currentShortRows = skillShortGrids[row];
        currentBytes = skillBytes[row];
        currentStrings = skillStrings[row];
        currentByteRows = skillByteGrids[row];
        currentExtras = skillExtras[row];
        break;
    }

    // createUnit reads the current* fields just set, so this call must come after the switch. The
    // type byte chooses the field layout.
    Monster unit = createUnit(group, currentBytes[0]);
    // 类型0、种类5、编号161~175 的单位使用固定的 growDef 值
    if (group == 0 && unit.level == 5 && unit.hpBase >= 161 && unit.hpBase <= 175) {
      // unit.level and unit.hpBase are the type byte and record id set by createUnit. The 15
      // entries cover ids 161 to 175. For example, id 163 takes index 2, giving 105, which
      // replaces the growDef read from the extras.
      unit.growDef = new byte[] { 101, 101, 105, 105, 103, 100, 100, 100, 104, 104, 104, 102, 102, 102, 106 }[unit.hpBase - 161];
    }
    // Every group indexes Game.taskProgress by the row index. filterUnits may later overwrite this
    // value for group 2 units.
    unit.turnCount = Game.taskProgress[row];
    // Recording the group here lets filterUnits tell group 2 units apart after they are built.
    unit.quality = (byte) group;

    // The stored value is raised by 100 after building, so a table value of 250 becomes 350.
    unit.mpMax += 100;
    return unit;
  }

  private static void allocateStaged(int count) {
    // Only the outer arrays are created here. readEntry allocates each row's inner arrays at the
    // size read from the stream.
    stagedBytes = new byte[count][];
    stagedShorts = new short[count][];
    stagedInts = new int[count][];
    stagedFlags = new boolean[count][];
    stagedShortGrids = new short[count][][];
    stagedExtras = new byte[count][];
    stagedStrings = new String[count][];
    stagedByteGrids = new byte[count][][];
  }

  private static void clearStaged() {
    // Only the staging references are cleared. The group tables keep the same arrays through their
    // own references.
    stagedBytes = null;
    stagedShorts = null;
    stagedInts = null;
    stagedFlags = null;
    stagedShortGrids = null;
    stagedExtras = null;
    stagedStrings = null;
    stagedByteGrids = null;
  }

  /**
   * 按索引批量生成单位
   * @param group int
   * @param indices short[]
   * @return Monster[]
   */
  public static Monster[] getUnits(int group, short[] indices) {
	// 创建定长数组生成单位信息
    Monster[] units = new Monster[indices.length];
    for (int i = 0; i < indices.length; ++i) {
    	// Each index goes straight to getUnit, so a negative index leaves a null element instead
    	// of being skipped. filterUnits skips such indexes instead.
    	units[i] = getUnit(group, indices[i]);
    }
    return units;
  }

  /**
   * @param before Monster
   * @param after Monster
   * @return int[]
   */
  public static int[] diffStats(Monster before, Monster after) {
    // Both sides are read with percent off, so the difference is taken on raw values before slots
    // 5 and 6 are scaled.
    int[] beforeStats = getStats(before, false);
    int[] afterStats = getStats(after, false);
    int[] diff = new int[beforeStats.length];
    for (int i = 0; i < beforeStats.length; ++i) {
    	diff[i] = afterStats[i] - beforeStats[i];
      // Integer division truncates after subtracting. For example, 1250 before and 1520 after
      // gives 270, then 2, whereas scaling each value first would give 15 - 12 = 3.
      if (i == 5 || i == 6) { // 暴击、闪避
    	  diff[i] = diff[i] / 100;
      }
    }
    return diff;
  }

  /**
   * 获取 属性 值
   * @param unit Monster
   * @param percent boolean
   * @return int[]
   */
  public static int[] getStats(Monster unit, boolean percent) {
    if (unit != null) {
      // This order defines the stat indexes that diffStats and statNames share.
      int[] stats = new int[] {
          unit.buffAtk, // 0 低攻
          unit.buffDef, // 1 高攻
          unit.strBonus, // 2 生命
          unit.intBonus, // 3 真元
          unit.magicRes, // 4 防御
          unit.evadeRate, // 5 暴击
          unit.hitRate, // 6 闪避
          unit.luck, // 7 抗性
          unit.spdBonus // 8 速度
      };
      
      // Integer division drops the remainder, so 1550 becomes 15.
      if (percent) {
    	  stats[5] /= 100;
    	  stats[6] /= 100;
      }
      return stats;
    }
    else {
      // A null unit gives nine zeros, so callers can index the result without a null check.
      return new int[9];
    }
  }

  /**
   * 判断单位的 level 是否与标志位匹配
   * @param unit Monster
   * @param flags int
   * @return boolean
   */
  private static boolean matchesFlag(Monster unit, int flags) {
    // Bits 0 to 6 each select one level from 0 to 6, and bits 21, 22 and 23 also select levels 0,
    // 1 and 2. For example, flags 0x24 (bits 2 and 5) match levels 2 and 5. Level 7 and above
    // never match.
    if (unit.level == 0 && (flags & 0x00000001) != 0) {
      return true;
    }
    if (unit.level == 1 && (flags & 0x00000002) != 0) {
      return true;
    }
    if (unit.level == 2 && (flags & 0x00000004) != 0) {
      return true;
    }
    if (unit.level == 3 && (flags & 0x00000008) != 0) {
      return true;
    }
    if (unit.level == 4 && (flags & 0x00000010) != 0) {
      return true;
    }
    if (unit.level == 5 && (flags & 0x00000020) != 0) {
      return true;
    }
    if (unit.level == 6 && (flags & 0x00000040) != 0) {
      return true;
    }
    if (unit.level == 0 && (flags & 0x00200000) != 0) {
      return true;
    }
    if (unit.level == 1 && (flags & 0x00400000) != 0) {
      return true;
    }
    if (unit.level == 2 && (flags & 0x00800000) != 0) {
      return true;
    }
    return false;
  }

  /**
   * 按标志位筛选单位放入Vector
   * @param group int
   * @param indices short[]
   * @param levelFlags int
   * @return Monster[]
   */
  public static Monster[] filterUnits(int group, short[] indices,
                                  int levelFlags) {
	// 初始化向量表
    Vector vector = new Vector(indices.length);
    // The capacity is only a starting size. The result is sized to the matches by toArray.
    for (int i = 0; i < indices.length; ++i) {
      // Negative indexes are skipped, so unlike getUnits the result has no null elements.
      if (indices[i] > -1) {
        Monster unit = getUnit(group, indices[i]);
        if (matchesFlag(unit, levelFlags)) {
          // For group 2 units this replaces the task progress that getUnit stored with the
          // position in indices, not the row. For example, indices {5, -1, 9} gives row 9 a
          // turnCount of 2.
          if (unit.quality == 2) {
          	unit.turnCount = i;
          }
          // 向Vector表中写入数据
          vector.addElement(unit);
        }
      }
    }
    return toArray(vector);
  }

  /**
   * 收集类型1 中种类为 6 的条目，turnCount 大于 0 的排在前面
   * @return Monster[]
   */
  public static Monster[] getTaskList() {
    // The result has three blocks: in-progress entries first, in reverse order of discovery;
    // completed entries next, in discovery order; not-started entries last. For example, progress
    // values A=50, B=100, C=0, D=30 end up ordered D, A, B, C.
    Vector vector = new Vector();
    int readyIndex = 0;

    for (int i = 0; i < itemCount; ++i) {
      // Checking the type byte first avoids building a Monster for every non-matching row.
      if (getTypeByte(1, i) == 6) {
        Monster unit = getUnit(1, i);
        // turnCount comes from Game.taskProgress for this row, so 100 or more counts as completed.
        if (unit.turnCount >= 100) {
          System.out.println("完成的 " + readyIndex);
          // readyIndex marks the end of the first two blocks, so inserting here keeps completed
          // entries after the in-progress ones.
          vector.insertElementAt(unit, readyIndex++);
        }
        else if (unit.turnCount <= 0) {
          vector.addElement(unit);
        }
        else {
          // Inserting at the front pushes the completed block back one place, so readyIndex is
          // advanced to stay at its end.
          vector.insertElementAt(unit, 0);
          readyIndex++;
        }
        System.out.println("" + readyIndex);
      }
    }
    Monster[] units = toArray(vector);
    // taskCount holds the total number collected, not only the completed entries.
    taskCount = units.length;
    return units;
  }

  /**
   * 根据任务进度查找对应的单位
   * @param task Monster
   * @return Monster
   */
  public static Monster findTaskReward(Monster task) {
    if (task == null) {
      System.out.println("task == null");
      return null;
    }
    // Progress is looked up by hpBase, the entry's record id, and stage is one less than progress.
    // Progress 0 gives stage -1, and the method returns null.
    int stage = Game.taskProgress[task.hpBase] - 1;

    // Progress of 100 or more uses the last stage, taking the length of skillRates as the stage
    // count.
    if (Game.taskProgress[task.hpBase] >= 100) {
    	stage = task.skillRates.length - 1;
    }

    if (stage >= 0) {
      // For example, stage 2 with skillRanges[2] = -1 and skillCosts[2] = 14 returns the unit
      // built from item row 14.
      int equipId = GameUtils.getShortOrDefault( -1, task.skillRanges, stage);
      int itemId = GameUtils.getShortOrDefault( -1, task.skillCosts, stage);
      // The equipment id is checked first. A negative result from getShortOrDefault for both ids
      // means no reward.
      if (equipId >= 0) {
        return getUnit(0, equipId);
      }
      else if (itemId >= 0) {
        return getUnit(1, itemId);
      }
    }
    return null;
  }

  /**
   * @param vector Vector
   * @return Monster[]
   */
  public static Monster[] toArray(Vector vector) {
    // An empty vector gives a zero-length array, not null.
    Monster[] units = new Monster[vector.size()];
    vector.copyInto(units);
    return units;
  }

  /**
   * @param type int
   * @param i int
   * @param description boolean
   * @return String
   */
  public static String getLabel(int type, int i, boolean description) {
    String label = null;
    // description=true returns the description in slot 1; false returns the name in slot 0. An unknown
    // type returns null.
    int offset = description ? 1 : 0;
    // Row i is not bounds-checked, and the strings were trimmed during readEntry.
    switch (type) {
      case 0:
        label = equipStrings[i][offset];
        break;
      case 1:
        label = itemStrings[i][offset];
        break;
      case 2:
        label = skillStrings[i][offset];
        break;
    }
    return label;
  }

  /**
   * 用当前选中条目的数据生成单位
   * @param group int
   * @param unitType int
   * @return Monster
   */
  public static Monster createUnit(int group, int unitType) {
    // Reads only the current* fields, so getUnit must set them first. Short and byte rows start at
    // index 1 because slot 0 holds the record id and type byte, while ints, flags, grids and
    // extras start at index 0. An unknown type sets only the common fields at the end.
    Monster unit = new Monster();
    switch (group) {
      case 0:
        // Types 0, 1 and 3 of group 0 use the same layout. Types 2, 4 and 5 place different values
        // in the same slots.
        switch (unitType) {
          case 0:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.strBonus = currentShorts[3];
            unit.intBonus = currentShorts[4];
            unit.spdBonus = currentShorts[5];
            unit.hitRate = currentShorts[6];
            unit.evadeRate = currentShorts[7];
            unit.critRate = currentShorts[8];
            unit.magicRes = currentShorts[9];
            unit.luck = currentShorts[10];
            unit.mpMax = currentShorts[11];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.tier = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDodge = currentExtras[3];
            unit.growDef = currentExtras[4];
            break;
          case 1:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.strBonus = currentShorts[3];
            unit.intBonus = currentShorts[4];
            unit.spdBonus = currentShorts[5];
            unit.hitRate = currentShorts[6];
            unit.evadeRate = currentShorts[7];
            unit.critRate = currentShorts[8];
            unit.magicRes = currentShorts[9];
            unit.luck = currentShorts[10];
            unit.mpMax = currentShorts[11];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.tier = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDodge = currentExtras[3];
            unit.growDef = currentExtras[4];
            break;
          // This layout has three parameter bytes and six extras, unlike the other group 0 types.
          case 2:
            unit.growSpeed = currentBytes[1];
            unit.rageLevel = currentBytes[2];
            unit.buffRound = currentBytes[3];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.buffAtk = currentShorts[3];
            unit.buffDef = currentShorts[4];
            unit.evadeRate = currentShorts[5];
            unit.mpMax = currentShorts[6];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.buffType = currentExtras[1];
            unit.tier = currentExtras[2];
            unit.bonusIndex = currentExtras[3];
            unit.growDodge = currentExtras[4];
            unit.growDef = currentExtras[5];
            break;
          case 3:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.strBonus = currentShorts[3];
            unit.intBonus = currentShorts[4];
            unit.spdBonus = currentShorts[5];
            unit.hitRate = currentShorts[6];
            unit.evadeRate = currentShorts[7];
            unit.critRate = currentShorts[8];
            unit.magicRes = currentShorts[9];
            unit.luck = currentShorts[10];
            unit.mpMax = currentShorts[11];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.tier = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDodge = currentExtras[3];
            unit.growDef = currentExtras[4];
            break;
          case 4:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.strBonus = currentShorts[3];
            unit.intBonus = currentShorts[4];
            unit.spdBonus = currentShorts[5];
            unit.hitRate = currentShorts[6];
            unit.evadeRate = currentShorts[7];
            unit.hpNow = currentShorts[8];
            unit.luck = currentShorts[9];
            unit.buffAtk = currentShorts[10];
            unit.buffDef = currentShorts[11];
            unit.mpMax = currentShorts[12];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.tier = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDodge = currentExtras[3];
            unit.growDef = currentExtras[4];
            break;
          // This type reads three more shorts than type 4 and a sixth extra byte, so its rows need
          // at least 16 short slots.
          case 5:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.strBonus = currentShorts[3];
            unit.intBonus = currentShorts[4];
            unit.spdBonus = currentShorts[5];
            unit.hitRate = currentShorts[6];
            unit.evadeRate = currentShorts[7];
            unit.hpNow = currentShorts[8];
            unit.luck = currentShorts[9];
            unit.buffAtk = currentShorts[10];
            unit.buffDef = currentShorts[11];
            unit.mpMax = currentShorts[12];
            unit.mpNow = currentShorts[13];
            unit.atkNow = currentShorts[14];
            unit.defNow = currentShorts[15];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.tier = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDodge = currentExtras[3];
            unit.growDef = currentExtras[4];
            unit.actBits = currentExtras[5];
            break;
        }
        break;
      // Group 1 types differ in which arrays they use. Types 3 to 5 read no parameter bytes, and
      // type 6 reads only grids, one flag and one extra.
      case 1:
        switch (unitType) {
          case 0:
            unit.defBase = currentBytes[1];
            unit.baseAtk = currentBytes[2];
            unit.baseDef = currentBytes[3];
            unit.baseHp = currentBytes[4];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.dodgeBase = currentShorts[3];
            unit.resistBase = currentShorts[4];
            unit.hpMax = currentShorts[5];
            unit.mpMax = currentShorts[6];
            unit.exp = currentInts[0];
            unit.noSteal = currentFlags[0];
            unit.bossFlag = currentFlags[1];
            unit.growHp = currentExtras[0];
            unit.growAtk = currentExtras[1];
            unit.growDef = currentExtras[2];
            break;
          case 1:
            unit.growSpeed = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.growCrit = currentShorts[3];
            unit.mpMax = currentShorts[4];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.growDodge = currentExtras[1];
            unit.bonusIndex = currentExtras[2];
            unit.growDef = currentExtras[3];
            break;
          case 2:
            unit.defBase = currentBytes[1];
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.mpMax = currentShorts[3];
            unit.exp = currentInts[0];
            unit.canAct = currentFlags[0];
            unit.frozen = currentFlags[1];
            unit.hidden = currentFlags[2];
            unit.stunned = currentFlags[3];
            unit.noSteal = currentFlags[4];
            unit.growHp = currentExtras[0];
            unit.growAtk = currentExtras[1];
            unit.growDef = currentExtras[2];
            break;
          case 3:
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.mpMax = currentShorts[3];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.growDef = currentExtras[1];
            break;
          case 4:
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.mpMax = currentShorts[3];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.growDef = currentExtras[1];
            unit.tier = currentExtras[2];
            break;
          case 5:
            unit.speedBase = currentShorts[1];
            unit.critBase = currentShorts[2];
            unit.mpMax = currentShorts[3];
            unit.exp = currentInts[0];
            unit.growHp = currentExtras[0];
            unit.growDef = currentExtras[1];
            unit.tier = currentExtras[2];
            break;
          case 6:
            unit.summoned = currentFlags[0];
            // Grid rows 0 to 4 become the five short lists that findTaskReward later reads.
            unit.skillIds = currentShortRows[0];
            unit.skillLevels = currentShortRows[1];
            unit.skillRates = currentShortRows[2];
            unit.skillCosts = currentShortRows[3];
            unit.skillRanges = currentShortRows[4];
            unit.growHp = currentExtras[0];
            break;
        }
        break;
      case 2:
        switch (unitType) {
          case 0:
            unit.moveType = currentBytes[1];
            unit.growSpeed = currentBytes[2];
            unit.aiFlag = currentBytes[3];
            unit.targetMode = currentBytes[4];
            unit.rowPos = currentBytes[5];
            unit.colPos = currentBytes[6];
            unit.defBase = currentBytes[7];
            unit.rageLevel = currentBytes[8];
            unit.buffRound = currentBytes[9];
            unit.sizeKind = currentBytes[10];
            unit.hitFlag = currentBytes[11];
            unit.expGain = currentShorts[1];
            unit.goldGain = currentShorts[2];
            unit.dropRate = currentShorts[3];
            unit.dropId = currentShorts[4];
            unit.lootId = currentShorts[5];
            unit.mpMax = currentShorts[6];
            unit.atkNow = currentShorts[7];
            unit.defNow = currentShorts[8];
            unit.minHp = currentInts[0];
            unit.maxHp = currentInts[1];
            unit.minMp = currentInts[2];
            unit.maxMp = currentInts[3];
            unit.cooldown = currentInts[4];
            unit.isBoss = currentFlags[0];
            unit.isElite = currentFlags[1];
            unit.isFlying = currentFlags[2];
            unit.isSummon = currentFlags[3];
            unit.isLocked = currentFlags[4];
            unit.portraitIds = currentShortRows[0];
            unit.animIds = currentShortRows[1];
            unit.soundIds = currentShortRows[2];
            unit.effectIds = currentShortRows[3];
            // Index 2 is the first string read from the file, since slots 0 and 1 hold the name
            // and description.
            unit.downAttack = currentStrings[2];
            unit.downDesc = currentStrings[3];
            unit.growDef = currentExtras[0];
            unit.growAtk = currentExtras[1];
            unit.buffType = currentExtras[2];
            unit.shieldBase = currentExtras[3];
            unit.shieldNow = currentExtras[4];
            unit.auraType = currentExtras[5];
            unit.auraRange = currentExtras[6];
            unit.auraPower = currentExtras[7];
            unit.passiveFlag = currentExtras[8];
            break;
          case 1:
            unit.moveType = currentBytes[1];
            unit.growSpeed = currentBytes[2];
            unit.aiFlag = currentBytes[3];
            unit.targetMode = currentBytes[4];
            unit.rowPos = currentBytes[5];
            unit.colPos = currentBytes[6];
            unit.baseAtk = currentBytes[7];
            unit.baseDef = currentBytes[8];
            unit.defBase = currentBytes[9];
            unit.counterFlag = currentBytes[10];
            unit.reviveFlag = currentBytes[11];
            unit.expGain = currentShorts[1];
            unit.goldGain = currentShorts[2];
            unit.dropRate = currentShorts[3];
            unit.dodgeBase = currentShorts[4];
            unit.resistBase = currentShorts[5];
            unit.reviveHp = currentShorts[6];
            unit.mpMax = currentShorts[7];
            unit.atkNow = currentShorts[8];
            unit.defNow = currentShorts[9];
            unit.minHp = currentInts[0];
            unit.cooldown = currentInts[1];
            unit.bossFlag = currentFlags[0];
            unit.isBoss = currentFlags[1];
            unit.isElite = currentFlags[2];
            unit.isFlying = currentFlags[3];
            unit.isSummon = currentFlags[4];
            unit.canRevive = currentFlags[5];
            unit.stunned = currentFlags[6];
            unit.canCounter = currentFlags[7];
            unit.animIds = currentShortRows[0];
            unit.soundIds = currentShortRows[1];
            unit.effectIds = currentShortRows[2];
            unit.buffIds = currentShortRows[3];
            unit.debuffIds = currentShortRows[4];
            unit.curseIds = currentShortRows[5];
            unit.downAttack = currentStrings[2];
            unit.downDesc = currentStrings[3];
            unit.growDef = currentExtras[0];
            unit.growAtk = currentExtras[1];
            unit.drainRate = currentExtras[2];
            unit.shieldBase = currentExtras[3];
            unit.shieldNow = currentExtras[4];
            unit.auraType = currentExtras[5];
            unit.auraRange = currentExtras[6];
            unit.auraPower = currentExtras[7];
            unit.passiveFlag = currentExtras[8];
            break;
          case 2:
            unit.growSpeed = currentBytes[1];
            unit.aiFlag = currentBytes[2];
            unit.splashRate = currentBytes[3];
            unit.chainRate = currentBytes[4];
            unit.pierceRate = currentBytes[5];
            unit.pushRate = currentBytes[6];
            unit.rageLevel = currentBytes[7];
            unit.buffRound = currentBytes[8];
            unit.strBonus = currentShorts[1];
            unit.intBonus = currentShorts[2];
            unit.hpNow = currentShorts[3];
            unit.buffAtk = currentShorts[4];
            unit.buffDef = currentShorts[5];
            unit.magicRes = currentShorts[6];
            unit.hitRate = currentShorts[7];
            unit.evadeRate = currentShorts[8];
            unit.mpMax = currentShorts[9];
            unit.atkNow = currentShorts[10];
            unit.defNow = currentShorts[11];
            unit.spdBonus = currentShorts[12];
            unit.minHp = currentInts[0];
            unit.cooldown = currentInts[1];
            unit.animIds = currentShortRows[0];
            unit.soundIds = currentShortRows[1];
            unit.effectIds = currentShortRows[2];
            unit.downAttack = currentStrings[2];
            unit.downDesc = currentStrings[3];
            unit.growDef = currentExtras[0];
            unit.buffType = currentExtras[1];
            break;
        }
        // 类型2 的最后两个字节
        unit.atkBase = currentBytes[currentBytes.length - 2];
        unit.teamId = currentBytes[currentBytes.length - 1];
        break;
    }
    // These common fields are set for every group and type, including unknown ones, and getUnit's
    // checks on level and hpBase rely on them.
    unit.level = currentBytes[0];
    unit.name = currentStrings[0]; // 0 名字
    unit.skillText = currentStrings[1]; // 1 描述
    unit.hpBase = currentShorts[0];
    return unit;
  }

}
