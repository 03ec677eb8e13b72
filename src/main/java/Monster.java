import javax.microedition.lcdui.Graphics;

public class Monster {

    // #region 静态区
    public static String[][] labels;
    public static String[][] values;
    public static int[][] attrIds;
    public static int rowCount;
    public static int selectedIndex = 0;
    public static int totalHeight = 0;
    public static Monster current;

    // #endregion
    // #region 字段区
    public short rank = 0;
    public byte quality = 0;
    public int turnCount = 0;
    public boolean enabled = true;
    public byte level = 0;
    public String name = null;
    public String skillText = null;
    public short hpBase = 0;
    public byte moveType = 0;
    public byte aiFlag = 0;
    public byte targetMode = 0;
    public byte rowPos = 0;
    public byte colPos = 0;
    public byte sizeKind = 0;
    public short expGain = 0;
    public short dodgeBase = 0;
    public short goldGain = 0;
    public short speedBase = 0;
    public short dropId = 0;
    public short lootId = 0;
    public int exp = 0;
    public boolean noSteal = false;
    public boolean isSummon = false;
    public byte growHp = 0;
    public byte growAtk = 0;
    public byte growDef = 0;
    public byte growSpeed = 0;
    public short growCrit = 0;
    public byte growDodge = 0;
    public byte bonusIndex = 0;
    public boolean canCounter = false;
    public boolean canRevive = false;
    public boolean canAct = false;
    public boolean isFlying = false;
    public byte tier = 0;
    public boolean summoned = false;
    public short[] skillIds = null;
    public short[] skillLevels = null;
    public short[] skillRates = null;
    public short[] skillCosts = null;
    public short[] skillRanges = null;
    public short strBonus = 0;
    public short intBonus = 0;
    public short spdBonus = 0;
    public short hitRate = 0;
    public short evadeRate = 0;
    public short critRate = 0;
    public short magicRes = 0;
    public short luck = 0;
    public byte rageLevel = 0;
    public byte buffRound = 0;
    public short buffAtk = 0;
    public short buffDef = 0;
    public byte buffType = 0;
    public short hpNow = 0;
    public short mpNow = 0;
    public short atkNow = 0;
    public short defNow = 0;
    public byte actBits = 0;
    public byte shieldBase = 0;
    public byte shieldNow = 0;
    public byte baseHp = 0;
    public byte baseAtk = 0;
    public byte baseDef = 0;
    public byte auraType = 0;
    public byte auraRange = 0;
    public short reviveHp = 0;
    public short critBase = 0;
    public short dropRate = 0;
    public short resistBase = 0;
    public short hpMax = 0;
    public int minHp = 0;
    public int maxHp = 0;
    public int minMp = 0;
    public int maxMp = 0;
    public int cooldown = 0;
    public boolean frozen = false;
    public boolean stunned = false;
    public boolean hidden = false;
    public boolean isBoss = false;
    public boolean isElite = false;
    public short[] portraitIds = null;
    public short[] animIds = null;
    public short[] soundIds = null;
    public short[] effectIds = null;
    public String downAttack = null;
    public String downDesc = null;
    public byte auraPower = 0;
    public byte passiveFlag = 0;
    public byte counterFlag = 0;
    public byte reviveFlag = 0;
    public byte hitFlag = 0;
    public byte atkBase = 0;
    public byte defBase = 0;
    public byte teamId = 0;
    public short mpMax = 0;
    public boolean bossFlag = false;
    public boolean isLocked = false;
    public short[] buffIds = null;
    public short[] debuffIds = null;
    public short[] curseIds = null;
    public byte drainRate = 0;
    public byte splashRate = 0;
    public byte chainRate = 0;
    public byte pierceRate = 0;
    public byte pushRate = 0;

    // #endregion
    // #region 方法区
    public String toString() {
        return name;
    }

    /**
     * Clears the shared layout cache. The -1 values mark the layout as not built, and nulling
     * current makes the next layout call rebuild even for the same monster.
     */
    public static void reset() {
        GameUtils.clearArray(labels);
        GameUtils.clearArray(values);
        attrIds = null;
        totalHeight = -1;
        selectedIndex = -1;
        rowCount = -1;
        current = null;
    }

    /**
     * Builds the shared label/value rows for this monster inside a panel height of j. It returns
     * at once when this monster is already current, so a cached layout is only refreshed after
     * reset().
     */
    public void layout(int i, int j) {
        if (current == this)
            return;
        // The first argument is stored as the panel width. draw() reads selectedIndex back as that
        // width.
        selectedIndex = i;
        current = this;
        int i1 = 14;
        int j1 = Input.fontHeight;
        if (skillText.length() > 0)
            j1 += Input.fontHeight;
        // The height fixed above the attribute rows is one name line, an optional skill-text line,
        // one category line, and optional lines for the exclusive-hero tag and the buff line. Each
        // of these rows is 14 pixels high.
        j1 += i1;
        if (bonusIndex != 0)
            j1 += i1;
        if (buffRound > 0 && buffType > 0)
            j1 += i1;
        // This is an upper bound on the number of rows used to size the arrays. For example, with
        // j=180, a skill text, font height 12 and no extras, the space is (180-(24+14))/14 = 10
        // rows.
        rowCount = (j - j1) / i1;
        int k1 = 5;
        int l1 = 5;
        int i2 = 5;
        labels = new String[rowCount][];
        values = new String[rowCount][];
        attrIds = new int[rowCount][];
        int k = 0;
        int j2 = 0;
        // Each entry is {iconId, first value, second value}. An entry with a fourth element shows
        // a "min - max" range. For the later entries the first value is 1 when the number should
        // be shown as a percent. The rate fields are divided by 100, so 2550 shows as 25%.
        int[][] ai = {{5, splashRate, strBonus}, {5, chainRate, intBonus}, {5, buffAtk, buffDef, -1},
                {5, pushRate, magicRes}, {5, 0, hpNow}, {5, 1, hitRate / 100}, {5, 1, evadeRate / 100},
                {5, 0, spdBonus}, {5, 0, luck}
        };
        String[] as = {"生命", "真元", "攻击", "防御", "怒气", "闪避", "暴击", "速度", "抗性"};
        int k2;
        // 前四项各占一行，其余属性两项一行
        for (k2 = 0; k2 < ai.length; k2++) {
            // The first four attributes each take a full row and are skipped only when both of
            // their values are zero. The rest are packed two per row, using j2 as the column.
            if (k2 < 4) {
                if (ai[k2][1] == 0 && ai[k2][2] == 0) {

                } else {
                    attrIds[k] = new int[] { ai[k2][0] };
                    labels[k] = new String[] { as[k2] };
                    String s = null;
                    int ai1[] = ai[k2];
                    if (ai[k2].length >= 4) {
                        if (ai1[1] != 0 || ai1[2] != 0)
                            s = "" + ai1[1] + " - " + ai1[2];
                    } else {
                        if (ai1[1] > 0 && ai1[2] > 0)
                            s = "" + ai1[1] + "% + " + ai1[2];
                        else if (ai1[1] > 0)
                            s = "" + ai1[1] + "%";
                        else if (ai1[2] > 0)
                            s = "" + ai1[2];
                    }
                    values[k] = new String[] { s };
                    k++;
                }

            } else {
                // A packed attribute is skipped when its main value is zero, so a row can hold one
                // or two entries.
                if (ai[k2][2] == 0)
                    continue;
                if (attrIds[k] == null) {
                    attrIds[k] = new int[2];
                    labels[k] = new String[2];
                    values[k] = new String[2];
                }
                attrIds[k][j2] = ai[k2][0];
                labels[k][j2] = as[k2];
                if (ai[k2][1] == 1)
                    values[k][j2] = "" + ai[k2][2] + "%";
                else
                    values[k][j2] = "" + ai[k2][2];
                if (j2 == 1) {
                    j2 = 0;
                    k++;
                } else
                    j2++;
            }
        }

        // k2 always equals ai.length here. If the last packed row has only its left column filled,
        // it still has to be counted as a row.
        if (k2 >= 4) {
            if (j2 == 1)
                k++;
        }
        // The row count now holds the rows actually filled, which can be fewer than the bound.
        // totalHeight is the panel content height that draw() uses.
        rowCount = k;
        totalHeight = j1 + i1 * rowCount;
    }

    public void draw(Graphics g, int i, int j, int k, int l) {
        Monster monster = this;
        int i1 = 16711935;
        int j1 = 0xffffff;
        int k1 = 0xfbd8a6;
        int l1 = 0xff9900;
        int i2 = 0xffff00;
        int j2 = 0xff0000;
        int k2 = 65280;
        int l2 = 65535;
        int i3 = 14;
        // The width passed to layout is at least 100. Because layout() returns early for the
        // monster that is already current, the width and height are only taken on the first draw
        // after reset().
        monster.layout(Math.max(100, Input.smallFont.stringWidth(monster.name) + 4), 180);
        int j3 = 5;
        int k3 = selectedIndex + j3 * 2;
        int l3 = i;
        int i4 = totalHeight + j3 * 2;
        int j4 = j;
        // Bit 0x10 anchors the panel below y. If the panel would run past y=264, the code switches
        // to bit 0x20 (above y) and moves up 30 pixels.
        if ((k & 0x10) != 0 && j + totalHeight > 264) {
            k = k & 0xffffffef | 0x20;
            j -= 30;
        }
        if ((k & 1) != 0)
            l3 = Painter.panelX + (Painter.screenWidth - k3) / 2;
        // Bit 2 centres the panel vertically in the 56..264 band, and bit 1 centres it
        // horizontally. The clamp that follows keeps the panel inside that band whatever the
        // anchor.
        if ((k & 2) != 0)
            j4 = 56 + (208 - i4) / 2;
        else if ((k & 0x10) != 0)
            j4 = j - j3;
        else if ((k & 0x20) != 0)
            j4 = j - totalHeight - j3;
        int l4 = l3 + 40;
        j4 = GameUtils.clamp(j4, 56, 264 - i4);
        int[] ai = {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xfbd8a6, 0xffffff, 0xff00ff, 65280};
        Painter.drawInsetBoxPanel(g, -870247424, l3, j4, k3, i4, true);
        int i5 = j4 + j3;
        int ai1[] = { 0xffffff, 0xc7f21c, 0x10ca11, 0xff13e7, 0xffff00 };
        // tier is used as an index into a five-entry colour table, so it must be 0..4.
        g.setColor(ai1[monster.tier]);
        Input.instance.drawTextDefault(g, monster.name, l3 + k3 / 2, i5 + Input.fontHeight / 2, Input.alignCenter);
        i5 += Input.fontHeight + 2;
        Input input = Game.input;
        g.setColor(l1);
        // Categories other than quality 1 at level 1 are drawn as plain text. The others get a
        // level number icon from growSpeed before the name.
        if (monster.quality != 0 && (monster.quality != 1 || monster.level != 1))
            input.drawPlainString(g, UnitDataTable.categoryNames[monster.quality][monster.level], l3 + j3, i5, Input.anchorTop);
        else {
            Painter.drawNumber(g, (byte) 5, 0, monster.growSpeed, l3 + j3, i5 + 1, (byte) 0);
            input.drawPlainString(g, "级" + UnitDataTable.categoryNames[monster.quality][monster.level], l3 + j3 + 12, i5,
                    Input.anchorTop);
        }
        if (monster.noSteal) {
            g.setColor(j2);
            input.drawPlainString(g, "不耗出手", l4, i5, Input.anchorTop);
        }
        i5 += i3;
        if (monster.bonusIndex != 0) {
            g.setColor(j2);
            // bonusIndex is one-based, and 0 means the monster is not bound to any hero.
            input.drawPlainString(g, Game.heroes[monster.bonusIndex - 1].name + "专属", l3 + j3, i5, Input.anchorTop);
            i5 += i3;
        }
        for (int j5 = 0; j5 < rowCount; j5++) {
            String as[] = labels[j5];
            for (int l5 = 0; l5 < as.length; l5++) {
                String s = as[l5];
                if (s == null)
                    continue;
                // Colours are looked up by icon id, and every attribute here uses id 5. Columns
                // are 50 pixels apart, with the value starting 25 pixels after its label.
                g.setColor(ai[attrIds[j5][l5]]);
                int i6 = l3 + j3 + l5 * 50;
                input.drawPlainString(g, s, i6, i5, Input.anchorTop);
                Painter.drawNumberText(g, (byte) attrIds[j5][l5], 0, values[j5][l5], i6 + 25, i5 + 2, (byte) 0);
            }
            i5 += i3;
        }
        if (monster.buffRound > 0 && monster.buffType > 0) {
            g.setColor(l2);
            String as1[] = { "定", "灼", "乱" };
            String as2[] = { null, "壹", "贰", "叁" };
            // buffType is one-based, 1..3, matching the three status labels.
            input.drawPlainString(g, as1[monster.buffType - 1], l3 + j3, i5, Input.anchorTop);
            Painter.drawNumberText(g, (byte) 5, 0, monster.buffRound + " " + monster.rageLevel + '%', l4 + 20, i5 + 1,
                    (byte) 0);
            i5 += i3;
        }
        if (monster.skillText.length() > 0) {
            g.setColor(i2);
            // 技能描述
            Painter.drawMarquee(g, monster.skillText, l3 + j3, i5, selectedIndex, Input.lineHeight, l);
        }
    }

    /**
     * Joins the skill text with the next-level power and description, using '|' as a line
     * separator. A field that is empty or equals the placeholder word is left out. downAttack and
     * downDesc must not be null.
     */
    public String describe() {
        Monster monster = this;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(monster.skillText);
        if (monster.downAttack.length() > 0 && !monster.downAttack.equals("字符串"))
            stringbuffer.append("|下级威力:").append(monster.downAttack);
        if (monster.downDesc.length() > 0 && !monster.downDesc.equals("字符串"))
            stringbuffer.append("|下级描述:").append(monster.downDesc);
        return stringbuffer.toString();
    }

    // #endregion
}
