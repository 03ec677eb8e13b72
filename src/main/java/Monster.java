/*
 * Holds one game data record and renders it as a pop-up info panel; EnemyUnit also uses this type
 * for skill records. layout() fills the shared static tables labels, values and attrIds, plus
 * rowCount and totalHeight, for one record at a time, and current marks whose layout is cached.
 * draw() calls layout() and paints the name, category line, optional hero and status lines,
 * attribute rows and scrolling skill text from those tables. reset() clears the shared tables so
 * the next layout() rebuilds them. describe() joins the skill text with the lower-level power and
 * description.
 */
import javax.microedition.lcdui.Graphics;

public class Monster {

    // #region 静态区
    public static String[][] labels;
    /**
     * values, labels and attrIds are parallel by row and column, and each row holds one or two
     * cells.
     */
    public static String[][] values;
    public static int[][] attrIds;
    public static int rowCount;
    /**
     * Set by layout() to the panel content width, which draw() and the marquee use as the width.
     */
    public static int selectedIndex = 0;
    public static int totalHeight = 0;
    /**
     * Record whose layout the static tables currently hold; layout() does nothing while this
     * matches.
     */
    public static Monster current;

    // #endregion
    // #region 字段区
    public short rank = 0;
    public byte quality = 0;
    /**
     * For skill records, EnemyUnit stores the skill's index in its skillIds here.
     */
    public int turnCount = 0;
    public boolean enabled = true;
    public byte level = 0;
    public String name = null;
    public String skillText = null;
    /**
     * Compared against summonSkillId in EnemyUnit.pickAction to recognize a summoning skill.
     */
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
    /**
     * When nonzero, a 1-based index into Game.heroes that draw() shows as the owning hero.
     */
    public byte bonusIndex = 0;
    public boolean canCounter = false;
    public boolean canRevive = false;
    public boolean canAct = false;
    public boolean isFlying = false;
    /**
     * Indexes the five tier colours in draw(), so it must be 0 to 4.
     */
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
    /**
     * A status line is drawn only when both buffRound and buffType are positive; buffType 1 to 3
     * picks the status name.
     */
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
    /**
     * EnemyUnit treats this as a use limit per skill, where 0 or less means unlimited.
     */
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

    public static void reset() {
        // The -1 values and null current make the next layout() call rebuild everything.
        GameUtils.clearArray(labels);
        GameUtils.clearArray(values);
        attrIds = null;
        totalHeight = -1;
        selectedIndex = -1;
        rowCount = -1;
        current = null;
    }

    /**
     * Builds the shared label/value rows for this monster inside a panel of the given height. It returns
     * at once when this monster is already current, so a cached layout is only refreshed after
     * reset().
     */
    public void layout(int width, int height) {
        if (current == this)
            return;
        // The width argument is kept in selectedIndex, not an index.
        selectedIndex = width;
        current = this;
        // Must match rowHeight in draw(), which advances by the same 14 pixels per row.
        int rowHeight = 14;
        // The header is built in draw() order: name, category line, an optional hero line, an
        // optional status line, plus one line for a non-empty skill text.
        int headerHeight = Input.fontHeight;
        if (skillText.length() > 0)
            headerHeight += Input.fontHeight;
        headerHeight += rowHeight;
        if (bonusIndex != 0)
            headerHeight += rowHeight;
        if (buffRound > 0 && buffType > 0)
            headerHeight += rowHeight;
        // This is an upper bound on the number of rows used to size the arrays. For example, with
        // height=180, a skill text, font height 12 and no extras, the space is (180-(24+14))/14 = 10
        // rows.
        rowCount = (height - headerHeight) / rowHeight;
        int k1 = 5;
        int l1 = 5;
        int i2 = 5;
        labels = new String[rowCount][];
        values = new String[rowCount][];
        attrIds = new int[rowCount][];
        int row = 0;
        int col = 0;
        // Each entry is {icon id, flag or first value, second value}. A fourth element marks the
        // attack range, and in the packed entries a middle 1 means the value gets a percent sign;
        // hitRate and evadeRate are divided by 100, so 250 shows as 2.
        int[][] attrs = {{5, splashRate, strBonus}, {5, chainRate, intBonus}, {5, buffAtk, buffDef, -1},
                {5, pushRate, magicRes}, {5, 0, hpNow}, {5, 1, hitRate / 100}, {5, 1, evadeRate / 100},
                {5, 0, spdBonus}, {5, 0, luck}
        };
        String[] attrNames = {"生命", "真元", "攻击", "防御", "怒气", "闪避", "暴击", "速度", "抗性"};
        int attrIdx;
        // 前四项各占一行，其余属性两项一行
        for (attrIdx = 0; attrIdx < attrs.length; attrIdx++) {
            // The first four attributes each take a full row and are skipped only when both of
            // their values are zero. The rest are packed two per row, using col as the column.
            if (attrIdx < 4) {
                if (attrs[attrIdx][1] == 0 && attrs[attrIdx][2] == 0) {

                } else {
                    attrIds[row] = new int[] { attrs[attrIdx][0] };
                    labels[row] = new String[] { attrNames[attrIdx] };
                    String text = null;
                    int entry[] = attrs[attrIdx];
                    // Range form, for example buffAtk 30 and buffDef 45 give "30 - 45".
                    if (attrs[attrIdx].length >= 4) {
                        if (entry[1] != 0 || entry[2] != 0)
                            text = "" + entry[1] + " - " + entry[2];
                    } else {
                        // Percent plus flat form, for example splashRate 10 and strBonus 50 give
                        // "10% + 50"; text stays null when neither value is positive.
                        if (entry[1] > 0 && entry[2] > 0)
                            text = "" + entry[1] + "% + " + entry[2];
                        else if (entry[1] > 0)
                            text = "" + entry[1] + "%";
                        else if (entry[2] > 0)
                            text = "" + entry[2];
                    }
                    values[row] = new String[] { text };
                    row++;
                }

            } else {
                // Packed attributes with a zero value are left out entirely and do not take a
                // cell.
                if (attrs[attrIdx][2] == 0)
                    continue;
                // A row's two-cell arrays are created by its first cell; a row with only a left
                // cell keeps a null label on the right, which draw() skips.
                if (attrIds[row] == null) {
                    attrIds[row] = new int[2];
                    labels[row] = new String[2];
                    values[row] = new String[2];
                }
                attrIds[row][col] = attrs[attrIdx][0];
                labels[row][col] = attrNames[attrIdx];
                if (attrs[attrIdx][1] == 1)
                    values[row][col] = "" + attrs[attrIdx][2] + "%";
                else
                    values[row][col] = "" + attrs[attrIdx][2];
                // Example: with hit and speed set and luck also set, hit and speed fill one row,
                // and luck starts the next row at column 0.
                if (col == 1) {
                    col = 0;
                    row++;
                } else
                    col++;
            }
        }

        // attrIdx always equals attrs.length here. If the last packed row has only its left column filled,
        // it still has to be counted as a row.
        if (attrIdx >= 4) {
            if (col == 1)
                row++;
        }
        // rowCount is replaced by the rows actually used, and totalHeight adds them to the header.
        rowCount = row;
        totalHeight = headerHeight + rowHeight * rowCount;
    }

    public void draw(Graphics g, int x, int y, int anchor, int tick) {
        Monster monster = this;
        int magenta = 16711935;
        int white = 0xffffff;
        int tan = 0xfbd8a6;
        int orange = 0xff9900;
        int yellow = 0xffff00;
        int red = 0xff0000;
        int green = 65280;
        int cyan = 65535;
        int rowHeight = 14;
        // The content width is at least 100, or the name width plus 4; for a 120-pixel name it is
        // 124.
        monster.layout(Math.max(100, Input.smallFont.stringWidth(monster.name) + 4), 180);
        int padding = 5;
        int boxWidth = selectedIndex + padding * 2;
        int boxX = x;
        int boxHeight = totalHeight + padding * 2;
        int boxY = y;
        // With the 0x10 bit set and the panel running past y 264, the 0x10 bit is swapped for 0x20
        // and y moves up 30.
        if ((anchor & 0x10) != 0 && y + totalHeight > 264) {
            anchor = anchor & 0xffffffef | 0x20;
            y -= 30;
        }
        // Bit 1 centres the box horizontally in the Painter panel.
        if ((anchor & 1) != 0)
            boxX = Painter.panelX + (Painter.panelWidth - boxWidth) / 2;
        // Bit 2 centres the box vertically in the band from 56 to 264, which is 208 pixels tall.
        if ((anchor & 2) != 0)
            boxY = 56 + (208 - boxHeight) / 2;
        else if ((anchor & 0x10) != 0)
            boxY = y - padding;
        else if ((anchor & 0x20) != 0)
            boxY = y - totalHeight - padding;
        int col2X = boxX + 40;
        // Keeps the whole box inside that band; with boxHeight 100, boxY ends between 56 and 164.
        boxY = GameUtils.clamp(boxY, 56, 264 - boxHeight);
        // Indexed by attrIds values; layout() always uses 5, so attribute labels draw in 0xfbd8a6.
        int[] iconColors = {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xfbd8a6, 0xffffff, 0xff00ff, 65280};
        Painter.drawInsetBoxPanel(g, -870247424, boxX, boxY, boxWidth, boxHeight, true);
        int lineY = boxY + padding;
        int tierColors[] = { 0xffffff, 0xc7f21c, 0x10ca11, 0xff13e7, 0xffff00 };
        g.setColor(tierColors[monster.tier]);
        Input.instance.drawTextDefault(g, monster.name, boxX + boxWidth / 2, lineY + Input.fontHeight / 2, Input.anchorCenter);
        lineY += Input.fontHeight + 2;
        Input input = Game.input;
        g.setColor(orange);
        // The level number plus "级" prefix is drawn when quality is 0, or when quality is 1 and
        // level is 1; otherwise only the category name is drawn.
        if (monster.quality != 0 && (monster.quality != 1 || monster.level != 1))
            input.drawPlainString(g, UnitDataTable.categoryNames[monster.quality][monster.level], boxX + padding, lineY, Input.anchorTopLeft);
        else {
            Painter.drawNumber(g, (byte) 5, 0, monster.growSpeed, boxX + padding, lineY + 1, (byte) 0);
            input.drawPlainString(g, "级" + UnitDataTable.categoryNames[monster.quality][monster.level], boxX + padding + 12, lineY,
                    Input.anchorTopLeft);
        }
        // This tag sits in the second column on the same line as the category.
        if (monster.noSteal) {
            g.setColor(red);
            input.drawPlainString(g, "不耗出手", col2X, lineY, Input.anchorTopLeft);
        }
        lineY += rowHeight;
        if (monster.bonusIndex != 0) {
            g.setColor(red);
            input.drawPlainString(g, Game.heroes[monster.bonusIndex - 1].name + "专属", boxX + padding, lineY, Input.anchorTopLeft);
            lineY += rowHeight;
        }
        // Cells sit 50 pixels apart, and each value is drawn 25 pixels right of its label.
        for (int row = 0; row < rowCount; row++) {
            String rowLabels[] = labels[row];
            for (int col = 0; col < rowLabels.length; col++) {
                String label = rowLabels[col];
                if (label == null)
                    continue;
                g.setColor(iconColors[attrIds[row][col]]);
                int labelX = boxX + padding + col * 50;
                input.drawPlainString(g, label, labelX, lineY, Input.anchorTopLeft);
                Painter.drawNumberText(g, (byte) attrIds[row][col], 0, values[row][col], labelX + 25, lineY + 2, (byte) 0);
            }
            lineY += rowHeight;
        }
        if (monster.buffRound > 0 && monster.buffType > 0) {
            g.setColor(cyan);
            String statusNames[] = { "定", "灼", "乱" };
            String numerals[] = { null, "壹", "贰", "叁" };
            input.drawPlainString(g, statusNames[monster.buffType - 1], boxX + padding, lineY, Input.anchorTopLeft);
            // Draws buffRound, a space, then rageLevel with a percent sign; for 2 and 30 this is
            // "2 30%".
            Painter.drawNumberText(g, (byte) 5, 0, monster.buffRound + " " + monster.rageLevel + '%', col2X + 20, lineY + 1,
                    (byte) 0);
            lineY += rowHeight;
        }
        if (monster.skillText.length() > 0) {
            g.setColor(yellow);
            // 技能描述
            Painter.drawMarquee(g, monster.skillText, boxX + padding, lineY, selectedIndex, Input.lineHeight, tick);
        }
    }

    public String describe() {
        Monster monster = this;
        StringBuffer text = new StringBuffer();
        text.append(monster.skillText);
        // Each lower-level part is added, after a "|" separator, only when it is non-empty and not
        // the placeholder text compared here; for example, skill text "A", power "120" and an
        // empty description give "A|下级威力:120".
        if (monster.downAttack.length() > 0 && !monster.downAttack.equals("字符串"))
            text.append("|下级威力:").append(monster.downAttack);
        if (monster.downDesc.length() > 0 && !monster.downDesc.equals("字符串"))
            text.append("|下级描述:").append(monster.downDesc);
        return text.toString();
    }

    // #endregion
}
