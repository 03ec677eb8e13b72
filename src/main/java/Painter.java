/*
 * Draws the game's menus, dialogs, battle HUD and full-screen particle effects onto a
 * javax.microedition.lcdui Graphics, using fixed 240 by 320 screen coordinates. Every method is
 * static. Low-level text, frame and image-region drawing goes through the shared Input instance in
 * input, and images are fetched from GameUtils by resource path. Larger panels are built from
 * a few primitives: the nine-slice window frame, tiled regions, select bars, the icon lookup in
 * drawIconById, the digit-font writer drawDigits and the scrolling text box. Sprites and particle
 * arrays live in static fields that the load and enable methods create and the release methods
 * free.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
   // 静态渲染器实例
   public static Input input = Game.input;

   /**
    * Width of the central menu panel. min(176, 240) is 176, so panelX is (240 - 176) / 2 = 32 and
    * panelEndX is 208; most menu layouts are placed relative to panelX.
    */
   public static final int panelWidth = Math.min(176, 240);
   public static final int panelX = (240 - panelWidth) / 2;
   public static final int panelEndX = panelX + panelWidth;

   /**
    * colorDefault is the default color for rich text and several labels. colorCurrent keeps the
    * color chosen by the last '#' or '@' in drawRichTextColored, and the next rich-text call
    * starts with that color.
    */
   public static int colorDefault = 16439205;
   public static int colorCurrent = colorDefault;

   // 精灵实例
   public static Actor[] roleSprites;
   /**
    * The ring and pointer sprites are created by reloadRoleHeads and released by releaseSprites.
    * drawSkillTree reads ringSprite and drawHeroStatus reads pointerSprite without a null check,
    * so reloadRoleHeads must run before either.
    */
   private static Actor ringSprite;
   /**
    * No method here creates effectSprite. drawTreasurePanel positions and animates it, and
    * releaseSprites releases it and sets it back to null.
    */
   public static Actor effectSprite;
   private static Actor pointerSprite;

   private static Image loadingImage;

   // 颜色数组
   public static final int[] borderColors = {5445632, 12094301, 5445632, 1509121};
   private static final int[] highlightColors = {16777215, 9260587};
   private static final int[] warnColors = {16776960, 16748288};
   public static final int[] panelColors = {5774080, 11366202, 5774080};
   public static final int[] tabColors = {10766346, 16767392, 16289841};
   /**
    * The array reference is final but its contents are not. drawTwoColumnMenu writes a pulsing
    * color into index 1, and that value stays for every later user of panelGradient, such as
    * drawHeaderTab and a highlighted drawMainFrame.
    */
   public static final int[] panelGradient = {5774080, 11366202, 5774080, 7364168};
   public static final int[] levelColors = {4529415, 16757616, 4469012};
   private static final String[] menuTitles = {"人物", "行囊", "经脉", "法宝", "技能", "队伍", "任务"};
   private static final String[] craftNames = {"锻造", "商店", "系统"};
   private static final int[] textShadowColors = {16777215, 3083008};
   private static final int[] outlineColors = {1771777, 2233859};
   private static final int[] frameColors = {11357704, 16098129, 7429961};
   private static final int[] bgColors = {1837313, 4534294};
   private static final int[] whiteRedColors = {16777215, 8726018};
   private static final int[] sideColors = {3547157, 7232582};
   private static final int[] greenColors = {7798662, 337153};
   private static final int[] dangerColors = {16744316, 4325890};
   /**
    * Output of setAnchor: the top-left corner of the last anchored rectangle. Read both values
    * right after the call, because the next setAnchor call overwrites them.
    */
   public static int anchorX = 0;
   public static int anchorY = 0;
   private static final int[] greenGoldColors = {4529415, 16107356, 13256460};
   /**
    * Soft-key captions indexed by key number in drawSoftKey. Keys below 20 pick one of these texts
    * and keys from 20 up pick an icon row instead. drawSoftKeyLabels maps caption strings back to
    * these indices.
    */
   private static final String[] buttonLabels = {
         "技能", "更换", "查看", "操作", "购买", "锻造",
         "点播", "挑战", "确认", "取消", "确定", "返回"};
   private static final int[] barColors = {16777215, 9712647};
   /**
    * Glyph cell width and height for each digit font. The index is the same font byte used for
    * digitImagePaths, and drawDigits cuts glyph n at x = n * width. For example, font 5 uses 6 by
    * 7 cells.
    */
   public static final byte[][] digitSizes = {
         {5, 7}, {5, 7}, {6, 7}, {6, 7}, {5, 7}, {6, 7}, {6, 8}, {16, 20}, {21, 40}, {16, 20}, {16, 20}, {17, 19}};
   private static final String[] digitImagePaths = {
         "/u_10.png", "/u_11.png", "/u_12.png", "/u_13.png", "/u_14.png", "/u_15.png",
         "/u_40.png", "/u_numlose.png", "/u_numbh.png", "/u_numadd.png", "/u_numaddmp.png", "/u_bat.png"};
   public static final int[] tealColors = {1990798, 6216920, 4825759};
   /**
    * Indexed by the state bytes below. The entry for stateDisabled has only two colors and is
    * drawn as a layered frame instead of a filled box.
    */
   private static final int[][] stateColors = {
         {2894892, 6188104, 5592405}, {535608, 6216920, 16756333},
         {535608, 2706003}, {535608, 6216920, 4825759}};
   /**
    * State indices for drawStateButton; they also pick its label colors. They are mutable statics
    * but are only read here.
    */
   public static byte stateIdle = 0;
   public static byte stateActive = 1;
   public static byte stateDisabled = 2;
   public static byte stateSelected = 3;
   private static final int[] borderFrameColors = {5773824, 11366202};
   private static final String[] patternPaths = {"/u_26.png"};
   private static final int[] grayColors = {7364168, 13980717};
   private static final int[] frameDarkColors = {5708288, 7429961};
   public static final int[] shadowColors = {2563352, 4140326, 0};
   private static final int[] qualityColors = {16777215, 65280, 96767, 16711935, 16744448};
   private static int[] scrollColors = {16777215, 16740404};
   private static final int[] gaugeColors = {35197, 2706003, 9568246, 2220753};
   public static final int[] emptyColors = {16777215, 8726017};
   public static final int[] normalTextColors = {14638943, 3082497};
   public static final int[] infoTextColors = {16777215, 3082497, 10053222};
   private static final int[] selectedRowColors = {16510118, 9712647};
   private static final int[] panelDarkColors = {11357703, 16032593, 7035203};
   private static final int[] selectedTextColors = {16777215, 3083264};
   private static final int[] unselectedTextColors = {16777215, 8726018};
   /**
    * Six battle portrait sprites, built by loadBattleHud and released by releaseBattleHud.
    * drawUnitHud indexes them directly, so the HUD must be loaded first.
    */
   private static Actor[] roleHeadSprites;
   public static Image mapImage = null;
   private static final int[] subtleColors = {8082240, 2891269};
   private static final int[] highlightTextColors = {16439205, 16439205};

   // 屏幕效果
   public static boolean fadeOut = false;
   /**
    * Screen-effect state consumed by drawBattleScene. shakeCounter is decremented on every normal
    * frame and shakes the map while it is above zero. flashFrames counts down the flash frames,
    * and flashColor fills every third of them.
    */
   public static int shakeCounter = 0;
   public static boolean shakeVertical = false;
   public static boolean shakeHorizontal = false;
   public static int flashFrames = 0;
   public static int flashColor = 0;
   /**
    * Light particles spawn at x = 120 plus a random offset of up to lightRangeX. They are
    * respawned once they fall past lightMaxY or drift left of lightMinX.
    */
   private static short lightCount = 10;
   private static short lightMinX = 0;
   private static short lightRangeX = 240;
   private static short lightMaxY = 320;
   /**
    * Each light particle is five shorts: x, y, sprite rectangle index, horizontal direction (-1, 0
    * or 1) and fall speed.
    */
   private static short[][] lightParticles;
   /**
    * Source rectangles {x, y, w, h} in the shared particle image. Light, flame and smoke frames
    * each sit in their own vertical band of 19 by 16 cells.
    */
   private static final int[][] lightSpriteRects = {{0, 0, 19, 16}, {0, 16, 19, 16}, {0, 32, 19, 16}, {0, 48, 19, 16}};
   private static final int[][] flameSpriteRects = {{0, 64, 19, 16}, {0, 80, 19, 16}, {0, 96, 19, 16}, {0, 108, 19, 16}};
   private static final int[][] smokeSpriteRects = {{0, 124, 19, 16}, {0, 140, 19, 16}, {0, 156, 19, 16}};
   private static Image particleImage;
   /**
    * Flame and smoke particles are {x, y, dx, dy, rect index}, streaks are {x, y, dx, dy} and snow
    * is {x, y, dx, dy, diameter}. Each array is allocated once by its enable method and then
    * reused.
    */
   private static int[][] flameParticles;
   private static int[][] smokeParticles;
   private static int[][] streakParticles;
   private static int[][] snowParticles;
   /**
    * Camera x as seen at the end of the previous drawWeather call. Adding the difference to the
    * current camera x moves streak and snow particles with the scrolling world.
    */
   private static int lastCameraX = 0;
   /**
    * Weather switches read by drawWeather. Turn them on through the set methods, which allocate
    * the particle arrays that drawWeather indexes.
    */
   public static boolean streakOn;
   public static boolean snowOn;
   public static boolean lightOn;
   public static boolean flameOn;
   /**
    * Advanced once per drawTargetArrow call; its value modulo 4 drives the arrow's bounce.
    */
   private static int arrowTick = 0;
   private static Image arrowImage;

   /**
    * Draws Game.currentScreen, refreshing its actors first, as the backdrop behind a menu or
    * dialog.
    */
   public static void drawCurrentScreen(Graphics g) {
      drawScreen(g, Game.currentScreen);
   }

   public static void drawScreen(Graphics g, Painter2 screen) {
      drawScreenLayout(g, screen, true);
   }

   /**
    * Returns silently for a screen that is null or has no layers or sheets. With refresh set,
    * actors are refreshed before the frame is drawn; drawForgePanel passes false so the existing
    * actor state is drawn unchanged.
    */
   public static void drawScreenLayout(Graphics g, Painter2 screen, boolean refresh) {
      if (screen == null || screen.layerMarks == null || screen.sprites == null) {
         return;
      }
      if (refresh) {
         screen.refreshActors();
      }
      screen.drawFrame(g);
   }

   /**
    * For each sheet of the current screen whose path starts with "/a_rolehead", the cached image
    * is cleared and GameUtils.removeImage is called with the path plus id and false. It
    * then creates the ring and pointer sprites once; they stay until releaseSprites nulls them.
    */
   public static void reloadRoleHeads() {
      for (int i = 0; i < Game.currentScreen.sprites.length; i++) {
         if (Game.currentScreen.sprites[i] != null && Game.currentScreen.sprites[i].path.startsWith("/a_rolehead")) {
            Game.currentScreen.sprites[i].image = null;
            GameUtils.removeImage(Game.currentScreen.sprites[i].path + Game.currentScreen.sprites[i].imageType, false);
         }
      }
      if (ringSprite == null) {
         ringSprite = new Actor("/a_quan", 0, true);
      }
      if (pointerSprite == null) {
         pointerSprite = new Actor("/a_zhizhen", 0, true);
      }
   }

   /**
    * Frees every menu sprite, clears glyph cache 0 and calls GameUtils.switchAndClearCache(2). It
    * then reloads, by path and id, each sheet of the current screen whose image is null, logging
    * each reload.
    */
   public static void releaseSprites() {
      if (roleSprites != null) {
         for (int i = 0; i < roleSprites.length; i++) {
            // Every roleSprites element must be non-null here; drawFormationPanel fills all seven
            // slots when it creates the array.
            roleSprites[i].release();
         }
      }
      roleSprites = null;
      if (ringSprite != null) {
         ringSprite.release();
         ringSprite = null;
      }
      if (effectSprite != null) {
         effectSprite.release();
         effectSprite = null;
      }
      if (pointerSprite != null) {
         pointerSprite.release();
         pointerSprite = null;
      }
      input.clearGlyphCache(0);
      GameUtils.switchAndClearCache(2);
      // Reloading happens after the releases, so sheets that reloadRoleHeads emptied get an image
      // again before the scene is drawn.
      SpriteSheet[] sheets = Game.currentScreen.sprites;
      for (int i = 0; i < sheets.length; i++) {
         if (sheets[i] != null && sheets[i].image == null) {
            System.out.println("exit menu and readImage " + sheets[i].path);
            sheets[i].image = GameUtils.getSceneTypedImage(sheets[i].path, sheets[i].imageType);
         }
      }
   }

   /**
    * Settings dialog with up to four rows. Each row shows a label, and its value is drawn as a bar
    * meter, an on/off pair or plain text, depending on the option text. A hint box below scrolls
    * the selected row's hint, and a scrollbar sits on the right. values[i] is the chosen option
    * index of row i.
    */
   public static void drawOptionDialog(Graphics g, int scroll, int selected, int[] values, String[] labels,
         String[][] options, String[][] hints, int tick) {
      int boxW = 156;
      int boxH = 150;
      // The 156 px box is centered in the panel: boxX = 32 + (176 - 156) / 2 = 42, so rows start
      // at rowX = 50.
      int boxX = panelX + (panelWidth - boxW) / 2;
      int boxY = 92;
      drawHeaderTab(g, (byte) 2, (byte) 20, (byte) 22);
      drawWindowFrame(g, boxX, boxY, boxW, boxH);
      input.drawCornerFrame(g, boxX + 4, boxY + 4, boxW - 8, boxH - 8, 5774080);
      int rowX = boxX + 10 - 2;
      int rowY = boxY + 8;
      int rowH = 20;
      int rowW = 124;
      int rowStep = 24;
      int rowCount = Math.min(4, values.length);
      for (int i = 0; i < rowCount; i++) {
         int y = rowY + i * rowStep;
         // Rows show scroll .. scroll + 3. The caller keeps scroll + rowCount within
         // values.length, because labels, options and values are all indexed with it.
         int index = scroll + i;
         input.drawLayeredFrame(g, rowX, y, rowW, rowH, frameDarkColors, true);
         int[] textColors = index == selected ? selectedRowColors : emptyColors;
         input.drawFontText(g, labels[index], rowX + 30, y + rowH / 2, Input.anchorCenter, textColors);
         if (index == selected) {
            drawIconById(-2, rowX - 10 - 6, y + 5);
         }
         String valueText = options[index][values[index]];
         // A value whose first character is a digit selects the bar meter. The letters "V" and "X"
         // select the two-state switch. Anything else is printed centered near the right end of
         // the row.
         if (Character.isDigit(valueText.charAt(0))) {
            int optionCount = options[index].length;
            int[] gradientColors = GameUtils.getLinearGradient(optionCount, 15969394, 11692075);
            int barX = rowX + rowW - 45;
            // Draws optionCount - 1 bars spaced 4 px apart, each with a bottom-aligned outline.
            // The first values[index] bars are also filled. Example: options {"0","1","2","3"}
            // with value 2 gives bars of heights 6, 7 and 8, and the first two are filled.
            for (int j = 0; j < optionCount - 1; j++) {
               // 柱高取选项文字的首位数字
               int barH = (options[index][j].charAt(0) - '0') * 1 + 6;
               if (j < values[index]) {
                  // The fill sits 1 px inside the outline, 2 px wide and barH - 2 high, and uses
                  // the gradient color of its own bar index.
                  input.drawBox(g, barX + j * 4 + 1, y + rowH - 2 - barH + 1, 2, barH - 2, true, gradientColors[j]);
               }
               input.drawCornerFrame(g, barX + j * 4, y + rowH - 2 - barH, 4, barH, 5708288);
            }
         } else if (valueText.equals("V") || valueText.equals("X")) {
            int switchX = rowX + 70;
            int switchSpacing = 26;
            input.drawFontText(g, "\u5f00", switchX, y + rowH / 2, Input.anchorLeftMiddle, textColors);
            input.drawFontText(g, "\u5173", switchX + switchSpacing, y + rowH / 2, Input.anchorLeftMiddle, textColors);
            // The filled icon (60) marks the active side: "V" puts it under the first label, "X"
            // under the second.
            if (valueText.equals("V")) {
               drawIconById(60, switchX + 14, y + 4);
               drawIconById(61, switchX + 14 + switchSpacing, y + 4);
            } else {
               drawIconById(61, switchX + 14, y + 4);
               drawIconById(60, switchX + 14 + switchSpacing, y + 4);
            }
         } else {
            input.drawFontText(g, valueText, rowX + rowW - 30, y + rowH / 2, Input.anchorCenter, textColors);
         }
      }
      int hintH = 40;
      int hintW = 146;
      int hintX = boxX + 5;
      int hintY = 197;
      input.drawLayeredFrame(g, hintX, hintY, hintW, hintH, subtleColors, true);
      // The hint scrolls at twice the dialog tick. hints[selected] must be a non-null line array;
      // an empty one draws nothing.
      drawScrollList(g, tick * 2, hints[selected], hintX, hintY, hintW, hintH, highlightTextColors);
      // The scrollbar spans all rows, not just the visible four, so the thumb moves with selected.
      drawScrollbar(g, selected, values.length, rowX + rowW + 4, rowY, 92);
   }

   /**
    * Centered single-column list sized to its widest item. The selected row gets a select bar and
    * the highlight colors, and a scrollbar appears only when items outnumber maxVisible. A
    * non-null bg only causes the current screen to be painted first.
    */
   public static void drawChoiceDialog(Graphics g, int scroll, int selected, String title, String[] items, Painter2 bg, int maxVisible) {
      int pad = 10;
      int rowH = 24;
      // Rows from scroll on are shown, up to maxVisible, so the box shrinks when the list ends
      // early.
      int visibleCount = Math.min(maxVisible, items.length - scroll);

      int maxW = GameUtils.maxStringWidth(items) + 40;
      int boxW = maxW + pad * 2;
      int boxH = rowH * visibleCount + pad * 2;

      int boxX = (240 - boxW) / 2;
      // The box sits at two fifths of the free vertical space. Example: 3 rows with a widest item
      // of 60 px give maxW 100, boxW 120, boxH 92, boxX 60 and boxY (320 - 92) * 2 / 5 = 91.
      int boxY = (320 - boxH) * 2 / 5;

      int listX = boxX + pad;
      int listY = boxY + pad + 1;

      int drawH = boxH - pad * 2;

      if (bg != null) {
         drawCurrentScreen(g);
      }

      input.drawLayeredRoundRect(g, boxX, boxY, boxW, boxH, borderFrameColors);
      drawWindowFrame(g, boxX + 2, boxY + 2, boxW - 4, boxH - 4);

      for (int i = 0; i < visibleCount; i++) {
         int tx = listX + maxW / 2;
         int ty = listY + i * rowH;

         if (selected == i + scroll) {
            drawSelectBar(g, listX, ty + 5, maxW);
            input.drawOutlinedTextDefault(g, items[i + scroll], tx, ty + 12, Input.anchorCenter, normalTextColors);
         } else {
            input.drawOutlinedTextDefault(g, items[i + scroll], tx, ty + 12, Input.anchorCenter, emptyColors);
         }
      }

      if (items.length > maxVisible) {
         drawScrollbar(g, selected, items.length, listX + maxW - 6, listY, drawH);
      }
   }

   /**
    * Variant of the choice dialog whose items may wrap over several lines. Each item gets a 48 px
    * row with an on/off marker icon, and the title lines are centered below a 96 px header box.
    */
   public static void drawWrappedChoiceDialog(Graphics g, int scroll, int selected, String title, String[] items, Painter2 bg, int maxVisible) {
      int pad = 10;
      int lineH = Input.lineHeight;
      boolean hasTitle = (title != null && title.length() > 0);

      int rowH = 48;

      // With the screen width fixed at 240, this evaluates to 200, so boxW is 220 and boxX is 10.
      int boxMaxW = 240 == 360 ? 220 : (240 <= 176 ? 130 : 200);
      int boxW = boxMaxW + pad * 2;

      // The title is split to the inner width. It only adds height when hasTitle is true, but its
      // lines are drawn below the header in any case.
      String[] titleLines = GameUtils.splitByBar(title, boxW - pad * 2);
      int titleH = hasTitle ? titleLines.length * lineH : 0;

      int visibleCount = Math.min(maxVisible, items.length - scroll);
      // Box height is the title lines plus one 48 px row per visible item plus padding. Example: 2
      // title lines of 12 px and 3 items give 24 + 144 + 20 = 188.
      int boxH = titleH + rowH * visibleCount + pad * 2;

      int boxX = (240 - boxW) / 2;
      int boxY = (320 - boxH) * 2 / 5;

      int listX = boxX + pad;
      int listY = boxY + 5 + 2;

      if (bg != null) {
         drawCurrentScreen(g);
      }

      input.drawLayeredRoundRect(g, boxX, boxY, boxW, boxH, borderFrameColors);
      drawFramedPanel(g, boxX, boxY, boxW, boxH, 2);

      int headerH = 96;
      int inset = 6;
      int[] grayGradient = {0, 7364168};
      input.drawLayeredRoundRect(g, boxX + inset, boxY + inset, boxW - inset * 2, headerH, grayGradient);

      // The selected item uses marker icon 60 and the other items icon 61. The text color is set
      // before drawPlainString, which draws with the current Graphics color.
      for (int i = 0; i < visibleCount; i++) {
         int ix = listX;
         int iy = listY + i * rowH + 12;

         if (selected == i + scroll) {
            drawIconById(60, ix, iy - 6);
            g.setColor(-1);
         } else {
            drawIconById(61, ix, iy - 6);
            g.setColor(11184810);
         }

         // Items wrap 34 px narrower than the box, leaving room for the 16 px marker indent and
         // the padding.
         String[] wrapped = GameUtils.splitByBar(items[i + scroll], boxW - 34);
         for (int j = 0; j < wrapped.length; j++) {
            input.drawPlainString(g, wrapped[j], ix + 16, iy + j * lineH, Input.anchorLeftMiddle);
         }
      }

      // Title text is drawn last, in color 0, over the header box painted earlier.
      g.setColor(0);
      for (int i = 0; i < titleLines.length; i++) {
         input.drawPlainString(g, titleLines[i], boxX + boxW / 2, boxY + headerH + pad + lineH / 2 + i * lineH, Input.anchorCenter);
      }
   }

   /**
    * Animated title screen: background, a blinking figure image, a moving sprite with the logo,
    * two drifting cloud layers and a menu caption between bobbing arrows. Nothing after the clouds
    * is drawn when sprite is null.
    */
   public static void drawStartScene(Graphics g, Actor sprite, byte[] menuStates, String[] bottomText, int menuIndex, int frame) {
      Image startImage = GameUtils.getUiImage("/c_beijing.png");
      g.drawImage(startImage, 240 / 2, 320 / 2, Input.anchorCenter);
      g.drawImage(startImage, 0, 0, 0);

      // frame % 4 < 2 shows the image for two frames and hides it for the next two, so it blinks.
      if (frame % 4 < 2) {
         Image figureImage = GameUtils.getUiImage("/c_renwu.png");
         // Position table keyed by screen width; with the width fixed at 240, the image goes to
         // (158, 134).
         if (240 == 176) {
            g.drawImage(figureImage, 115, 92, 0);
         } else if (240 == 240) {
            g.drawImage(figureImage, 158, 134, 0);
         } else if (240 == 320) {
            g.drawImage(figureImage, 193, 96, 0);
         } else if (240 == 360) {
            g.drawImage(figureImage, 218, 154, 0);
         }
      }

      if (sprite != null) {
         // 角色随帧数横向移动
         sprite.posX = (3 * frame) % (240 * 3 / 2) - 20;
         // x and y share one cycle of 360 px, which is 120 frames. Example: frame 40 gives 120, so
         // posX = 100 and posY = 280 - 40 = 240; the sprite climbs one pixel for every three it
         // moves right.
         sprite.posY = (240 <= 176 ? 208 : 280) - ((3 * frame) % (240 * 3 / 2) / 3);
         sprite.draw(g);

         g.drawImage(GameUtils.getUiImage("/c_bt.png"), 240 / 2, 320 / 3 + 20, Input.anchorCenter);
      }

      Image cloudImage = GameUtils.getUiImage("/c_shang.png");
      int cloudW = cloudImage.getWidth();
      int span = 240 + cloudW;

      // The cloud wraps over 240 + cloudW so it fully leaves one edge before entering at the
      // other. The upper layer moves right 2 px per frame, starting one third of the span in.
      // Example: cloudW 60 gives span 300 and x = 100 - 60 = 40 at frame 0.
      int xOffset = (2 * frame + span / 3) % span - cloudW;
      g.drawImage(cloudImage, xOffset, 320 / 5 - 20, 0);

      // The lower layer runs the other way over the same span: the term 2 * frame % span grows, so
      // x decreases by 2 px per frame.
      xOffset = (span - 2 * frame % span) % span - cloudW;
      g.drawImage(cloudImage, xOffset, 320 * 3 / 4 - 10, 0);

      if (sprite == null) return;

      Image menuTextImage = GameUtils.getUiImage("/c_wenzi.png");
      int textW = menuTextImage.getWidth();
      // The caption image is a vertical strip with one row per main menu item.
      // menuStates[menuIndex] chooses the row.
      int textH = menuTextImage.getHeight() / GameMenus.mainMenuItems.length;

      int textX = 240 / 2 - textW / 2;
      int textY = 240 <= 176 ? 320 - 30 : 320 - 60;

      input.drawImageRegion(menuTextImage, 0, menuStates[menuIndex] * textH, textW, textH, 0, textX, textY, 0);

      Image arrowImage = GameUtils.getUiImage("/c_jiantou.png");
      int arrowSpace = 80;
      // frame % 6 of 0..5 gives offsets 3, 2, 1, 0, 1, 2: a triangle wave that moves the two
      // arrows toward and away from the caption.
      int offset = (frame % 6 - 3) * (frame % 6 < 3 ? -1 : 1);

      g.drawImage(arrowImage, 240 / 2 - arrowSpace + offset, textY + 4, 0);
      // The right arrow is the same image drawn with the horizontal-flip transform and moves
      // opposite to the left one, so both bob symmetrically.
      input.drawImage(arrowImage, Input.combineFlags(true, false), 240 / 2 + arrowSpace - arrowImage.getWidth() - offset, textY + 4);
   }

   /**
    * Popup list centered in the menu area. It shows labels picked through the options indices,
    * with an animated cursor icon beside the selected row.
    */
   public static void drawPopupList(Graphics g, byte[] options, String[] labels, int selected, int tick) {
      int panelMargin = 34;
      int boxX = panelX + panelMargin;
      int boxW = panelWidth - panelMargin * 2;
      int innerX = boxX + 2;
      int innerW = boxW - 4;

      int itemH = 14;
      int numItems = options.length;
      // Height grows 14 px per item. The list is then centered in the 180 px area starting at y
      // 84. Example: 4 items give panelH 76 and panelY 84 + 52 = 136.
      int panelH = 20 + itemH * numItems;

      int panelY = 84 + (180 - panelH) / 2;
      int listY = panelY;

      drawCurrentScreen(g);
      drawHeaderTab(g, (byte) 2, (byte) 20, (byte) 22);

      drawWindowFrame(g, boxX, panelY + 4, boxW, panelH - 8);
      input.drawCornerFrame(g, boxX + 4, panelY + 8, boxW - 8, panelH - 16, 5774080);

      for (int i = 0; i < numItems; i++) {
         int[] colors = i == selected ? normalTextColors : emptyColors;
         // options holds indices into labels, so a caller can show a subset or reorder entries
         // without copying strings.
         String label = labels[options[i]];
         int itemY = listY + i * itemH;

         drawSelectBar(g, innerX + 8, itemY + 12, innerW - 16);
         input.drawFontText(g, label, 240 / 2, itemY + 12 + 6, Input.anchorCenter, colors);
      }

      // (tick % 4) >> 1 gives 0, 0, 1, 1, moving the cursor icon one pixel diagonally every two
      // ticks.
      int cursorOffset = (tick % 4) >> 1;
      int cursorX = innerX + 8 - cursorOffset;
      int cursorY = listY + selected * itemH + 16 + cursorOffset;
      drawIconById(-2, cursorX, cursorY);
   }

   public static void drawTwoColumnMenu(Graphics g, String[] names, String[] values, int tick) {
      int width = panelWidth;
      int height = 208;

      int[] pulseColors = {11038281, 16218880, 16764440, 16218880};
      // Cycles the shared panelGradient middle color through four values, one per tick. The write
      // stays in panelGradient after this call returns.
      panelGradient[1] = pulseColors[tick % pulseColors.length];

      input.drawLayeredFrame(g, panelX, 56, width, height, panelGradient, true);
      drawFramedPanel(g, panelX, 56, width, height, 5);

      int ix = panelX + 16;
      int iy = 80;
      int gap = 22;
      int[] nameColors = {16777215, 8726017};
      for (int i = 0; i < names.length; i++) {
         input.drawX6Text(g, 0, names[i], ix, iy + gap * i, Input.anchorLeftMiddle, nameColors, false);
         // All rows except the last two print their value in digit font 5, right-aligned. The last
         // two use outlined text in a single fixed color, so they can hold non-digit strings.
         if (i < names.length - 2) {
            drawNumberText(g, (byte) 5, 0, values[i], panelX + width - 16, iy + gap * i, (byte) 1);
         } else {
            input.drawX6Text(g, 0, values[i], panelX + width - 16, iy + gap * i, Input.anchorRightMiddle, new int[]{16711680}, false);
         }
      }

      drawBottomBar(g, panelX, 56, width, 208, (byte) 20, (byte) 22);
   }

   /**
    * Clears the screen and draws a vertical progress meter from one image. The left half is the
    * empty meter and the right half is the fill, revealed from the bottom up.
    */
   public static void drawLoadingBar(Graphics g, int percent) {
      Input.instance.flushScreen();
      // The image is loaded on first use and kept for every later loading frame.
      if (loadingImage == null) {
         loadingImage = GameUtils.getUiImage("/u_loading.png");
      }

      // The percentage is passed through GameUtils.clampToMax with 100 before use.
      int progress = GameUtils.clampToMax(percent, 100);
      int halfW = loadingImage.getWidth() / 2;
      int imageH = loadingImage.getHeight();
      int imageX = (240 - halfW) / 2;
      int imageY = (320 - imageH) / 2;

      input.drawImageRegion(loadingImage, 0, 0, halfW, imageH, 0, imageX, imageY, 0);
      // emptyH is the hidden top part of the fill. Example: imageH 80 and progress 25 give emptyH
      // 60, so the lowest 20 px of the right half are drawn at imageY + 60.
      int emptyH = imageH * (100 - progress) / 100;
      input.drawImageRegion(loadingImage, halfW, emptyH, halfW, imageH - emptyH, 0, imageX, imageY + emptyH, 0);

      g.setColor(16777215);
      input.drawPlainString(g, Game.loadingTips[Game.loadingTip], 120, 320 - 30, Input.anchorCenter);
      input.drawPlainString(g, "\u8d44\u6e90\u52a0\u8f7d\u4e2d" + String.valueOf(progress) + "%", 120, 20, Input.anchorCenter);
   }

   /**
    * Dialogue box over the current screen with the speaker sprite at x 40. Mode 0 adds a framed
    * portrait area on the left. The text column gets narrower and moves right when there is no
    * portrait.
    */
   public static void drawSpeakerDialog(Graphics g, Actor speaker, String text, int mode, int tick) {
      drawCurrentScreen(g);
      boolean withPortrait = mode == 0;
      int speakerY = 200 - (withPortrait ? 10 : 2);

      // The translucent fill is drawn before the rounded border so the border stays on top.
      drawInsetBoxPanel(g, -870247424, 0, 120, 240, 80, false);
      input.drawNestedBoxes(g, 0, 120, 240, 80, false, panelColors);

      if (withPortrait) {
         input.drawLayeredFrame(g, 4, 124, 70, 72, new int[]{7954248, 0}, true);
         drawImageFrame(g, GameUtils.getUiImage("/u_7.png"), 4, 124, 70, 72, 1);
      }

      speaker.posX = 40;
      speaker.posY = speakerY;
      speaker.draw(g);

      // Mode 0 gives a text width of 150 starting at x 80. Other modes give 116 starting at x 114,
      // so the right margin is 10 px either way.
      int textW = 240 - (withPortrait ? 90 : 124);
      int textX = 240 - textW - 10;
      drawTextInBoxWithColors(g, tick, text, textX, 130, textW, 60);
   }

   public static void drawEmpty(Graphics g, int unused) {
   }

   /**
    * Dark fill inset by one pixel, then the layered border outline over it.
    */
   public static void drawRoundedPanel(Graphics g, int x, int y, int w, int h) {
      input.drawBox(g, x + 1, y + 1, w - 2, h - 2, true, 2890240);
      input.drawLayeredFrame(g, x, y, w, h, borderColors, false);
   }

   /**
    * Uses a translucent fill plus an outline when alpha is supported and setting 3 is above zero;
    * otherwise draws a solid layered frame.
    */
   public static void drawColoredBox(Graphics g, int x, int y, int w, int h, byte style) {
      if (Input.alphaSupported && GameMenus.getSetting(3) > 0) {
         drawInsetBoxPanel(g, -870247424, x, y, w, h, false);
         input.drawLayeredFrame(g, x, y, w, h, borderColors, false);
      } else {
         input.drawLayeredFrame(g, x, y, w, h, borderColors, true);
      }
   }

   /**
    * Banner whose width follows the text length: 28 px plus one character width per character. It
    * is built from the left part of one image and its mirror, then the text is centered on it.
    * offsetY lifts the banner from its base y of 294.
    */
   public static void drawTitleBanner(Graphics g, String text, int offsetY) {
      int bannerW = 28 + text.length() * Input.fontCharWidth;
      int bannerY = 320 - 28 - offsetY + 2;

      Image bannerImage = GameUtils.getUiImage("/u_5.png");
      bannerImage.getWidth();
      int bannerH = bannerImage.getHeight();

      input.drawImageRegion(bannerImage, 0, 0, bannerW / 2, bannerH, Input.combineFlags(false, false), 0, bannerY, 0);
      input.drawImageRegion(bannerImage, 0, 0, bannerW / 2, bannerH, Input.combineFlags(true, false), bannerW / 2, bannerY, 0);

      input.drawOutlinedTextDefault(g, text, bannerW / 2, bannerY + 14, Input.anchorCenter, highlightColors);
   }

   /**
    * Wraps text to width w with GameUtils.splitByBar and scrolls it in the box with a single fixed
    * text color.
    */
   public static void drawTextInBoxWithColors(Graphics g, int tick, String text, int x, int y, int w, int h) {
      int[] colors = {16438181};
      drawScrollList(g, tick, GameUtils.splitByBar(text, w), x, y, w, h, colors);
   }

   /**
    * Vertical auto-scroller for pre-split lines inside a clipped box. Text that fits never moves.
    * Longer text pauses for the first frames and then scrolls up one pixel per tick, wrapping back
    * to the start.
    */
   public static void drawScrollList(Graphics g, int tick, String[] lines, int x, int y, int w, int h, int[] colors) {
      if (lines == null || lines.length <= 0) {
         return;
      }
      // Keeps a 2 px margin at the top and bottom of the box.
      y += 2;
      h -= 4;
      int lineH = Input.lineHeight;
      // visibleLines decides whether scrolling is needed. Example: h 40 becomes 36, so 12 px lines
      // give 3 visible lines.
      int visibleLines = h / lineH;

      // 内容超出时先停留 14 帧再开始滚动
      if (tick >= 14 && lines.length > visibleLines) {
         tick -= 14;
      } else {
         tick = 0;
      }

      int offset = (tick + (h - lineH / 2)) % (lines.length * lineH + h) - h;

      // Drawing is clipped to the box until restoreClip, so half-visible lines are cut at the
      // edges.
      Input.saveClip(g, x, y, w, h);
      for (int i = 0; i < lines.length; i++) {
         // Only lines within half a line of the visible area are drawn, which skips off-screen
         // work in long texts.
         if (i * lineH - offset > -lineH / 2 && i * lineH - offset < h + lineH / 2) {
            input.drawOutlinedTextDefault(g, lines[i], x + w / 2, y - offset + i * lineH, Input.anchorCenter, colors);
         }
      }
      Input.restoreClip(g);
   }

   /**
    * Draws a one-pixel border whose gradient colors rotate around the rectangle as phase changes,
    * giving a running-light outline. step sets how many pixels share one gradient entry.
    */
   private static void drawRunningBorder(Graphics g, int x, int y, int w, int h, int step, int[] colors, int phase) {
      if (phase < 0) return;
      w -= 1;
      h -= 1;
      // After shrinking w and h by one, the perimeter is 2 * (w + h). Example: an 18 px slot gives
      // w = h = 17, a perimeter of 68 and, with step 4, 17 gradient colors.
      int perimeter = (w + h) * 2;
      int[] gradient = GameUtils.getGradient(perimeter / step, colors[0], colors[1], true);
      for (int i = 0; i < perimeter; i++) {
         // Adding phase shifts which color each pixel gets, so increasing phase moves the pattern
         // around the border.
         drawBorderPixel(g, x, y, w, h, i, gradient[(i + phase) % perimeter % gradient.length]);
      }
   }

   /**
    * Maps a position along the perimeter to a pixel, going clockwise: top edge rightward, right
    * edge downward, bottom edge leftward and left edge upward. Example with w = h = 17: position
    * 20 is (x + 17, y + 3), 40 is (x + 11, y + 17) and 60 is (x, y + 8).
    */
   private static void drawBorderPixel(Graphics g, int x, int y, int w, int h, int position, int color) {
      if (position < w) {
         x += position;
      } else if (position < w + h) {
         x += w;
         y += position - w;
      } else if (position < w + h + w) {
         x += w + w + h - position;
         y += h;
      } else {
         y += h + w + w + h - position;
      }
      g.setColor(color);
      g.drawLine(x, y, x, y);
   }

   /**
    * Standard menu frame: the current screen with a translucent overlay, the rounded panel, the
    * header image, the tab icon and the lower content frame. tab selects icon 40 + tab.
    */
   public static void drawMainFrame(Graphics g, byte tab, boolean highlighted) {
      // With the width fixed at 240, this condition is true, so the scene and overlay branch runs.
      if (240 > 176) {
         drawCurrentScreen(g);
         drawInsetBoxPanel(g, -870247424, panelX, 62, panelWidth, 202, false);
      } else {
         Input.instance.flushScreen();
      }

      input.drawNestedBoxes(g, panelX, 62, panelWidth, 202, false, panelColors);
      g.drawImage(GameUtils.getUiImage("/u_19.png"), panelX, 56, 0);
      drawIconById(40 + tab, panelX + 2, 66);

      // Highlighted draws a filled frame in the shared panelGradient. Otherwise only an outline in
      // panelColors is drawn.
      if (highlighted) {
         input.drawLayeredFrame(g, panelX, 100, panelWidth, 164, panelGradient, true);
      } else {
         input.drawLayeredFrame(g, panelX, 100, panelWidth, 164, panelColors, false);
      }
   }

   /**
    * Draws the header tab built from two mirrored halves of one image, centered on x 120, and
    * fills the content area below it. An icon above -2 adds tab icon 50 + icon and the soft keys
    * 20 and 22.
    */
   public static void drawHeaderTab(Graphics g, byte icon, byte leftKey, byte rightKey) {
      int tabW = 88;
      int tabH = 28;
      int tabY = 56;

      Image tabImage = GameUtils.getUiImage("/u_5.png");

      input.drawImageRegion(tabImage, 0, 0, tabW, tabH, Input.combineFlags(false, false), 240 / 2 - tabW, tabY, 0);
      input.drawImageRegion(tabImage, 0, 0, tabW, tabH, Input.combineFlags(true, false), 240 / 2, tabY, 0);

      input.drawLayeredFrame(g, panelX, 84, panelWidth, 180, panelGradient, true);

      if (icon > -2) {
         drawIconById(50 + icon, (240 - 29) / 2, tabY + 2);
         drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
      }
   }

   /**
    * Two stacked window frames with a 1 px gap, topH and bottomH tall, followed by the given soft
    * keys.
    */
   public static void drawInfoPanel(Graphics g, int topH, int bottomH, byte leftKey, byte rightKey) {
      int x = panelX + 4;
      int y = 104;
      int w = panelWidth - 8;

      drawWindowFrame(g, x, y, w, topH);
      drawWindowFrame(g, x, y + topH + 1, w, bottomH);
      drawBottomBar(g, panelX, 56, panelWidth, 208, leftKey, rightKey);
   }

   /**
    * Skill-tree page. It shows the selected skill's name and star level, the points left and
    * needed, a grid of skill icons with connectors, a ring around the cursor cell and a scrolling
    * description. cursor is {row, column}; a row below zero means no cell is selected.
    */
   public static void drawSkillTree(Graphics g, Hero hero, Monster[][] skills, int[] cursor, Monster current, Monster next, int level, int tick, boolean[][] unlocked) {
      Monster selectedSkill = null;
      if (cursor[0] >= 0) {
         selectedSkill = skills[cursor[0]][cursor[1]];
      }
      Monster shown = current;
      int x = panelX + 5;
      drawWindowFrame(g, x, 106, 167, 95);

      int nameX = x + 35;
      int starX = x + 73;
      Image starImage = GameUtils.getUiImage("/u_28.png");

      if (shown != null) {
         drawSelectBar(g, x + 7, 113, 72);
         input.drawX6Text(g, 0, shown.name, nameX, 120, Input.anchorCenter, textShadowColors, false);

         // One star per entry of the selected skill's animIds table. Stars up to index level use
         // the left, filled half of the star image and the rest use the right half.
         for (int i = 0; i < selectedSkill.animIds.length; i++) {
            input.drawImageRegion(starImage, i <= level ? 0 : starImage.getWidth() / 2, 0, starImage.getWidth() / 2, starImage.getHeight(), 0, starX, 113, 0);
            starX += starImage.getWidth() / 2 + 1;
         }
      }

      int labelX = x + 127;
      input.drawOutlinedText(g, "\u4f59\uff1a", labelX, 168, 0, textShadowColors, true);
      drawNumber(g, (byte) 5, 0, hero.unusedPoints, labelX + 22, 172, (byte) 0);

      if (next != null) {
         // No cost is shown as due at the maximum level (index animIds.length - 1); otherwise the
         // next level's atkNow is the price.
         short cost = level == selectedSkill.animIds.length - 1 ? (short) 0 : next.atkNow;
         input.drawOutlinedText(g, "\u9700\uff1a", labelX, 183, 0, textShadowColors, true);
         // The cost is drawn in font 5 when the hero's points cover it and in font 2 when they do
         // not.
         if (cost <= hero.unusedPoints) {
            drawNumber(g, (byte) 5, 0, cost, labelX + 22, 187, (byte) 0);
         } else {
            drawNumber(g, (byte) 2, 0, cost, labelX + 22, 187, (byte) 0);
         }
      }

      int gridX = x + 22;
      drawSkillLinks(g, gridX, 140, 30, 22, skills);

      if (cursor[0] > -1) {
         // If the ring is already on the cursor cell, its animation advances until frameStep
         // reaches 4 and then holds. A cursor move relocates the ring and restarts it at frame 0,
         // so each move replays the ring's opening frames.
         if (ringSprite.posX == gridX - 2 + cursor[1] * 30 && ringSprite.posY == 153 + cursor[0] * 22) {
            if (ringSprite.frameStep < 4) {
               ringSprite.updateAnimation();
            }
            ringSprite.draw(g, 0, 0);
         } else {
            ringSprite.posX = gridX - 2 + cursor[1] * 30;
            ringSprite.posY = 153 + cursor[0] * 22;
            ringSprite.seekFrame(0);
            ringSprite.draw(g, 0, 0);
         }
      }

      for (int i = 0; i < skills.length; i++) {
         for (int j = 0; j < skills[i].length; j++) {
            if (skills[i][j] != null) {
               // Unlocked cells add 200 to the skill's icon id, which moves the icon into a higher
               // range of drawIconById.
               drawIconSlot(g, skills[i][j].mpMax + (!unlocked[i][j] ? 0 : 200),
                     gridX + j * 30, 140 + i * 22, Input.anchorCenter, false);
            }
         }
      }

      input.drawLayeredFrame(g, x, 203, 167, 42, outlineColors, true);

      StringBuffer text = new StringBuffer();
      if (current != null) {
         if (level < 0) {
            text.append("\u9886\u609f" + current.name + " ");
         }
         text.append(current.skillText);
         // The next-level text is appended after a '|' only for a learned skill whose next level
         // changes hpBase.
         if (level != -1 && current.hpBase != next.hpBase) {
            text.append("|\u4e0b\u7ea7\u6548\u679c ");
            text.append(next.skillText);
         }
      } else {
         text.append("\u786e\u5b9a\u952e\u5f3a\u5316\u6280\u80fd");
      }

      g.setColor(16438181);
      drawTextInBoxWithColors(g, tick, text.toString(), x, 203, 167, 42);
      drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
   }

   /**
    * Draws the connector marks between grid cells. Column 1 gets a diagonal-down, a straight and a
    * diagonal-up connector on rows 0 to 2. Columns 2 and 3 get straight connectors only where a
    * skill exists. skills needs at least 3 rows of 4 entries.
    */
   private static void drawSkillLinks(Graphics g, int x, int y, int cellW, int cellH, Monster[][] skills) {
      drawSkillLink(g, (byte) 3, x + cellW, y);
      drawSkillLink(g, (byte) 0, x + cellW, y + cellH);
      drawSkillLink(g, (byte) 2, x + cellW, y + cellH * 2);

      for (int row = 0; row < 3; row++) {
         for (int col = 2; col < 4; col++) {
            if (skills[row][col] != null) {
               drawSkillLink(g, (byte) 0, x + col * cellW, y + row * cellH);
            }
         }
      }
   }

   /**
    * Builds a connector from three 7 by 7 pieces of one image. Type 0 runs straight left, type 3
    * steps down-left and type 2 steps up-left using the vertically flipped pieces. Any other type
    * draws nothing.
    */
   private static void drawSkillLink(Graphics g, byte type, int x, int y) {
      Image image = GameUtils.getUiImage("/u_29.png");

      switch (type) {
      case 0:
         input.drawImageRegion(image, 7, 0, 7, 7, 0, x - 8 - 7, y - 3, 0);
         input.drawImageRegion(image, 14, 0, 7, 7, 0, x - 8 - 7 + 1 - 7, y - 3, 0);
         input.drawImageRegion(image, 14, 0, 7, 7, 0, x - 8 - 14 + 1 - 7, y - 3, 0);
         break;
      case 2:
         input.drawImageRegion(image, 28, 0, 7, 7, Input.combineFlags(false, true), x - 7 - 7, y - 4 - 7, 0);
         input.drawImageRegion(image, 35, 0, 7, 7, Input.combineFlags(false, true), x - 7 - 14 + 1, y - 4 - 7 + 1 - 7, 0);
         input.drawImageRegion(image, 35, 0, 7, 7, Input.combineFlags(false, true), x - 7 - 21 + 2, y - 4 - 14 + 2 - 7, 0);
         break;
      case 3:
         input.drawImageRegion(image, 28, 0, 7, 7, 0, x - 7 - 7, y + 5, 0);
         input.drawImageRegion(image, 35, 0, 7, 7, 0, x - 7 - 7 + 1 - 7, y + 5 + 7 - 1, 0);
         input.drawImageRegion(image, 35, 0, 7, 7, 0, x - 7 - 14 + 2 - 7, y + 5 + 14 - 2, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Treasure page: a column of slots with a bobbing cursor, an info pane with name, level stars,
    * effect sprite, proficiency bar and owner, and a description box. An empty selected slot shows
    * the actor figure and a fixed text instead.
    */
   public static void drawTreasurePanel(Graphics g, Monster[] items, Actor actor, boolean[] flags, int[] owners, int selected, int tick) {
      int x = panelX + 4;
      drawWindowFrame(g, x, 104, 168, 149);

      int slotX = x + 10;
      Image cursorImage = GameUtils.getUiImage("/u_8.png");

      for (int i = 0; i < items.length; i++) {
         drawIconSlot(g, items[i] == null ? -1 : (int) items[i].mpMax, slotX, 109 + i * 20, 0, i == selected);
         if (i == selected) {
            // tick / 3 % 2 toggles every three ticks, moving the cursor one pixel diagonally.
            int bob = tick / 3 % 2;
            input.drawImage(cursorImage, 0, slotX - 10 + bob, 109 + i * 20 + 10 - bob);
         }
      }

      int infoX = slotX + 19;
      // An empty slot gets a solid fill, and an owned item gets the tiled pattern background.
      if (items[selected] == null) {
         input.drawBox(g, infoX, 109, 131, 138, true, 0);
      } else {
         drawPatternFill(g, (byte) 0, infoX, 109, 131, 138);
      }
      input.drawLayeredFrame(g, infoX, 109, 131, 138, frameColors, false);

      int nameX = infoX + 38;
      Image starImage = GameUtils.getUiImage("/u_28.png");

      if (items[selected] != null) {
         input.drawX6Text(g, 0, items[selected].name, nameX, 113, Input.anchorTopCenter, textShadowColors, false);
         int starX = infoX + 82;
         // levelIndex comes from the item's hpBase measured against this slot's thresholds. Stars
         // up to that index use the filled icon 60 and the rest use icon 61.
         int levelIndex = GameUtils.indexOfInt(items[selected].hpBase, Game.treasureChains[selected]);

         for (int i = 0; i < Game.treasureChains[selected].length; i++) {
            if (i <= levelIndex) {
               drawIconById(60, starX, 113);
            } else {
               drawIconById(61, starX, 113);
            }
            starX += starImage.getWidth() / 2 + 1;
         }
      } else {
         // Each entry is {x offset, y offset, part index}, relative to the panel's top-left corner
         // at (panelX, 56), for one piece of the actor's sprite.
         int[][] parts = {{70, 99, 0}, {100, 140, 0}, {135, 110, 1}, {140, 132, 2, 0}, {60, 116, 2, 0}};
         for (int i = 0; i < parts.length; i++) {
            actor.sprite.drawFrame(g, panelX + parts[i][0], 56 + parts[i][1], false, false, parts[i][2]);
         }
      }

      int boxX = infoX + 2;

      if (items[selected] != null) {
         effectSprite.posX = boxX;
         effectSprite.posY = 175;
         // The effect animation index is the item's mpMax minus 128.
         effectSprite.setFrame(items[selected].mpMax - 128, false);
         effectSprite.draw(g);
      }

      if (items[selected] != null) {
         input.drawOutlinedText(g, "\u719f\u7ec3\u5ea6", boxX + 3, 178, 0, textShadowColors, true);
         drawNumberText(g, (byte) 5, 0, new StringBuffer().append(Game.masteryPoints[items[selected].hpBase]).append("/").append(items[selected].atkNow).toString(),
               boxX + 82, 179, (byte) 2);
         drawBarFill(g, Game.masteryPoints[items[selected].hpBase], items[selected].atkNow, boxX + 45, 186, 78);
         String owner = "\u884c\u56ca\u4e2d";
         // A negative owner index means the item is unassigned, and the default location text is
         // kept.
         if (owners[selected] >= 0) {
            owner = Game.heroes[owners[selected]].name;
         }
         input.drawOutlinedText(g, new StringBuffer().append("\u5f53\u524d\u6240\u5c5e\uff1a").append(owner).toString(), boxX + 3, 192, 0, textShadowColors, true);
      }

      input.drawLayeredFrame(g, boxX, 206, 127, 39, outlineColors, true);

      String description = "\u5c1a\u672a\u5f97\u5230\u6b64\u6cd5\u5b9d";
      if (items[selected] != null) {
         description = items[selected].skillText;
      }

      g.setColor(16372389);
      drawTextInBoxWithColors(g, tick, description, boxX, 206, 127, 39);
      drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
   }

   /**
    * Quest list page with a completion caption and bar. Six rows come from scroll on; unknown
    * quests show a placeholder name and completed quests a filled marker. There is a cursor, and a
    * scrollbar when the list is longer than four.
    */
   public static void drawTaskList(Graphics g, int doneCount, Monster[] tasks, int scroll, int selected, int tick) {
      drawMainFrame(g, (byte) 6, true);
      drawTitleCaption(g, doneCount, tasks.length);

      int x = panelX + 8;
      drawWindowFrame(g, x, 106, 160, 142);

      int rowX = x + 6;

      for (int i = 0; i < tasks.length && i < 6; i++) {
         drawSelectBar(g, rowX, 112 + 22 * i, 132);
         // A turnCount of zero or less hides the quest name behind the placeholder; 100 or more
         // counts as completed.
         String name = tasks[scroll + i].turnCount <= 0 ? "\uff1f\uff1f\uff1f" : tasks[scroll + i].name;
         input.drawOutlinedTextDefault(g, name, rowX + 22, 112 + 22 * i + 6, Input.anchorLeftMiddle,
               (scroll + i == selected) ? selectedTextColors : unselectedTextColors);
         drawIconById(tasks[scroll + i].turnCount >= 100 ? 60 : 61, rowX + 2, 112 + 22 * i);
      }

      if (selected >= 0) {
         // The cursor row is selected - scroll, so selected must already lie within the visible
         // window.
         drawIconById(-2, rowX + 2 - 10, 112 + 22 * (selected - scroll) + 6 + 3);
      }

      if (tasks.length > 4) {
         drawScrollbar(g, selected, tasks.length, rowX + 137, 112, 129);
      }
      drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
   }

   /**
    * Writes "done/total" in digit font 4 and a progress bar whose fill is done * 100 / total
    * pixels wide. Example: 3 of 12 gives a 25 px fill over the empty top half of the bar image.
    */
   private static void drawTitleCaption(Graphics g, int done, int total) {
      input.drawOutlinedText(g, "\u5b8c\u6210\u5ea6", panelX + 58, 70, 0, whiteRedColors, true);
      drawDigits(g, (byte) 4, 0, GameMenus.encodeText(new StringBuffer().append(done).append("/").append(total).toString()), panelX + 105, 73, (byte) 0);

      int barX = panelX + 43;
      // Returning here skips the bar but not the text, and avoids dividing by zero.
      if (total == 0) {
         return;
      }
      int fillW = done * 100 / total;
      Image barImage = GameUtils.getUiImage("/u_31.png");

      input.drawImageRegion(barImage, 0, 0, barImage.getWidth(), barImage.getHeight() / 2, 0, barX, 85, 0);
      input.drawImageRegion(barImage, 0, barImage.getHeight() / 2, fillW, barImage.getHeight() / 2, 0, barX, 85, 0);
   }

   /**
    * Quest detail page: title, scrolling text, and a reward section with money, experience and an
    * optional item. A completed quest swaps the rewards for a completion message and hides the
    * left soft key.
    */
   public static void drawTaskDetail(Graphics g, Monster task, String text, Monster reward, int tick, int done, int total, boolean showReward) {
      drawMainFrame(g, (byte) 6, true);
      drawTitleCaption(g, done, total);

      int x = panelX + 8;
      int w = panelWidth - 8 - 8;
      int topY = 106;
      // The text area is taller for a completed quest: 108 against 70. That leaves bottomH = 184 -
      // topH - 44, which is 32 or 70.
      int topH = task.turnCount >= 100 ? 108 : 70;
      int bottomY = topY + topH + 3;
      int bottomH = 184 - topH - 44;

      drawWindowFrame(g, x, topY, w, topH);
      input.drawLayeredFrame(g, x + 4, 130, w - 8, topH - 20 - 8, outlineColors, true);
      drawSelectBar(g, x + 8, 113, w - 16);

      String title = new StringBuffer().append(task.summoned ? "\u4e3b\u7ebf:" : "\u652f\u7ebf:").append(task.name).toString();
      g.setColor(16372389);
      input.drawOutlinedTextDefault(g, title, x + w / 2, 120, Input.anchorCenter, normalTextColors);

      drawTextInBoxWithColors(g, tick, text, x + 4, 130, w - 8, topH - 20 - 8);
      drawWindowFrame(g, x, bottomY, w, bottomH);

      if (task.turnCount >= 100) {
         input.drawOutlinedTextDefault(g, "\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", x + w / 2, bottomY + bottomH / 2, Input.anchorCenter, emptyColors);
         drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) -1, (byte) 22);
         return;
      }
      drawPatternPanel(g, x + 4, bottomY + 20 + 4 - 4, w - 8, topH - 20 - 8);
      drawSelectBar(g, x + 8, bottomY + 4, 80);
      input.drawFontText(g, "\u4efb\u52a1\u5956\u52b1\uff1a", x + 8 + 40, bottomY + 4 + 6, Input.anchorCenter, normalTextColors);
      g.setColor(16372389);
      int rowY = bottomY + 24;
      // Rewards are per stage: stage turnCount - 1 indexes the money table skillIds and the
      // experience table skillLevels, and a stage outside a table yields 0.
      int stage = task.turnCount - 1;
      short money = stage < task.skillIds.length ? task.skillIds[stage] : (short) 0;
      short exp = stage < task.skillLevels.length ? task.skillLevels[stage] : (short) 0;

      int expOffset = 0;
      if (money > 0) {
         input.drawTextDefault(g, "\u91d1\u94b1\uff1a", x + 8, rowY, Input.anchorTopLeft);
         drawDigits(g, (byte) 6, 0, GameMenus.encodeNumber(money), x + 40, rowY + 2, (byte) 0);
         // When money is shown, experience moves half the width to the right so both share one
         // row. Example: w 160 puts it 80 px further right.
         expOffset = w / 2;
      }
      if (exp > 0) {
         input.drawTextDefault(g, "\u7ecf\u9a8c\uff1a", x + 8 + expOffset, rowY, Input.anchorTopLeft);
         drawDigits(g, (byte) 6, 0, GameMenus.encodeNumber(exp), x + 40 + expOffset, rowY + 2, (byte) 0);
      }
      if (money > 0 || exp > 0) {
         rowY += 13;
      }

      // Left key 2 is offered only while an item reward exists and is not yet shown; otherwise the
      // left key is hidden, and without a reward the method ends here.
      if (reward != null && !showReward) {
         drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 2, (byte) 22);
      } else {
         drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) -1, (byte) 22);
         if (reward == null) return;
      }

      rowY += 4;
      drawItemSlotWithFrame(g, x + 8, rowY, reward, -1);

      g.setColor(16372389);
      g.setColor((new int[]{16777215, 13103644, 1100305, 16716775})[reward.tier]);

      input.drawPlainString(g, reward.name, x + 8 + 20, rowY, Input.anchorTopLeft);
      input.drawPlainString(g, new StringBuffer().append(reward.growSpeed).append("\u7ea7").toString(), x + 8 + 100, rowY, Input.anchorTopLeft);

      if (showReward && reward != null) {
         reward.draw(g, panelX + 20, rowY, Input.anchorTopRight, tick);
      }
   }

   /**
    * Two-pixel-tall fill bar in a 5 px outlined track. A max of zero draws nothing, which also
    * avoids the division. Example: w 78, value 30 and max 60 give a fill of 76 * 30 / 60 = 38 px.
    */
   private static void drawBarFill(Graphics g, int value, int max, int x, int y, int w) {
      if (max == 0) {
         return;
      }
      input.drawRoundedFrame(g, x, y, w, 5, 1, 5642496);
      input.drawBox(g, x + 1, y + 1, w - 2, 3, true, 1837313);
      int fillW = (w - 2) * value / max;
      input.drawBox(g, x + 1, y + 1, fillW, 1, true, 16098129);
      input.drawBox(g, x + 1, y + 2, fillW, 2, true, 16098129);
   }

   /**
    * Formation page: two rows of role cells with animated role sprites, a cursor, each row's fight
    * or standby label and its experience rate, then a scrolling text box. cursor is {row, column};
    * column 3 is the row's status toggle.
    */
   public static void drawFormationPanel(Graphics g, Hero[][] formation, int[] cursor, boolean[] active, String text, int tick) {
      // The seven role sprites are created on first use and kept until releaseSprites.
      if (roleSprites == null) {
         roleSprites = new Actor[7];
         for (int i = 0; i < roleSprites.length; i++) {
            roleSprites[i] = new Actor(new StringBuffer().append("/a_role0").append(i + 1).append("r").toString(), 0, true);
         }
      }
      int x = panelX + 4;
      drawWindowFrame(g, x, 104, 168, 107);
      input.drawX6Text(g, 0, "\u524d\u9635", x + 6, 119, 0, textShadowColors, true);
      input.drawX6Text(g, 0, "\u540e\u9635", x + 6, 169, 0, textShadowColors, true);
      int cellX = x + 24;
      Image cursorImage = GameUtils.getUiImage("/u_8.png");
      for (int row = 0; row < formation.length; row++) {
         for (int col = 0; col < formation[row].length; col++) {
            // Cells are 31 by 46 on a 32 by 50 pitch, and each role stands near the bottom center
            // of its cell.
            input.drawLayeredFrame(g, cellX + 32 * col, 110 + 50 * row, 31, 46, sideColors, true);
            if (formation[row][col] != null) {
               Actor role = roleSprites[formation[row][col].type];
               role.posX = cellX + 32 * col + 15;
               role.posY = 110 + 50 * row + 46 - 7;
               role.draw(g);
               int frame = Math.min(role.sprite.frameTable.length - 1, 5);
               // With the cursor on a row's toggle column, every role in that row gets the second
               // action flag false. Otherwise only the role under the cursor does.
               if (cursor[1] == 3) {
                  role.setFrame(frame, cursor[0] != row);
               } else {
                  role.setFrame(frame, row != cursor[0] || col != cursor[1]);
               }
            }
            if (row == cursor[0] && col == cursor[1]) {
               input.drawImage(cursorImage, 0, cellX + 32 * col - 9, 110 + 50 * row + 24);
            }
         }
      }
      input.drawX6Text(g, 0, active[0] ? "\u53c2\u6218" : "\u5f85\u547d", x + 122, 119, 0, active[0] ? greenColors : dangerColors, true);
      if (cursor[0] == 0 && cursor[1] == 3) {
         input.drawImage(cursorImage, 0, cellX + 96 - 9, 134);
      }
      input.drawX6Text(g, 0, active[1] ? "\u53c2\u6218" : "\u5f85\u547d", x + 122, 169, 0, active[1] ? greenColors : dangerColors, true);
      if (cursor[0] == 1 && cursor[1] == 3) {
         input.drawImage(cursorImage, 0, cellX + 96 - 9, 184);
      }
      input.drawOutlinedText(g, "\u7ecf\u9a8c", x + 138, 113, 0, textShadowColors, true);
      input.drawLayeredFrame(g, x + 138, 128, 26, 17, sideColors, true);
      // Both expressions reduce to 100 when that row's own flag is set and 70 otherwise. Example:
      // active {false, true} shows 70% for the front row and 100% for the back row.
      int frontRate = active[0] && active[1] ? 100 : active[0] ? 100 : 70;
      drawNumberText(g, (byte) 6, 0, new StringBuffer().append(frontRate).append("%").toString(), x + 138 + 13, 132, (byte) 2);
      input.drawOutlinedText(g, "\u7ecf\u9a8c", x + 138, 163, 0, textShadowColors, true);
      input.drawLayeredFrame(g, x + 138, 178, 26, 17, sideColors, true);
      int backRate = active[0] && active[1] ? 100 : active[1] ? 100 : 70;
      drawNumberText(g, (byte) 6, 0, new StringBuffer().append(backRate).append("%").toString(), x + 138 + 13, 182, (byte) 2);
      input.drawLayeredFrame(g, x, 213, 168, 30, outlineColors, true);
      g.setColor(16438181);
      drawTextInBoxWithColors(g, tick, text, x, 213, 168, 30);
      drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
   }

   /**
    * Draws a 19 px slot: background cell, icon, then frame overlay. anchor follows the Graphics
    * anchor bits understood by setAnchor. An icon of -1 becomes 106.
    */
   private static void drawIconSlot(Graphics g, int icon, int x, int y, int anchor, boolean selected) {
      int iconId = icon == -1 ? 106 : icon;
      setAnchor(x, y, 19, 19, anchor);
      int left = anchorX;
      int top = anchorY;
      Image frameImage = GameUtils.getUiImage("/u_33.png");
      // Background cells sit side by side in the slot image; a negative id picks the cell 19 px
      // further right.
      input.drawImageRegion(frameImage, 38 + (iconId < 0 ? 19 : 0), 0, 19, 19, 0, left, top, 0);
      drawIconById(iconId, left + 2, top + 2);
      // The overlay is drawn after the icon so the frame covers the icon's edges. The first cell
      // marks the selected slot.
      input.drawImageRegion(frameImage, selected ? 0 : 19, 0, 19, 19, 0, left, top, 0);
   }

   /**
    * Uses the item's mpMax as icon id. Null items and ids below 6 become 6, for which drawIconById
    * draws nothing, so only the empty slot is shown.
    */
   private static void drawItemSlot(Graphics g, Monster item, int x, int y, int anchor, boolean selected) {
      short icon = item == null ? (short) -1 : item.mpMax;
      if (icon < 6) {
         icon = 6;
      }
      drawIconSlot(g, icon, x, y, anchor, selected);
   }

   /**
    * Turns an anchored point into a top-left corner, using the MIDP Graphics bit values RIGHT 8,
    * HCENTER 1, BOTTOM 32 and VCENTER 2. Example: LEFT|VCENTER (4|2) with y 20 and h 19 gives
    * anchorY 20 - 9 = 11 and leaves x unchanged.
    */
   public static void setAnchor(int x, int y, int w, int h, int anchor) {
      if ((anchor & 8) != 0) {
         x -= w;
      } else if ((anchor & 1) != 0) {
         x -= w >> 1;
      }
      if ((anchor & 0x20) != 0) {
         y -= h;
      } else if ((anchor & 2) != 0) {
         y -= h >> 1;
      }
      anchorX = x;
      anchorY = y;
   }

   public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int inset) {
      drawWindowFrame(g, x + inset, y + inset, w - inset * 2, h - inset * 2);
   }

   /**
    * Nine-slice window from an image of four equal tiles: corner, horizontal edge, vertical edge
    * and fill. The fill and edges are tiled first and the corners drawn last, with transforms that
    * mirror one corner tile into all four positions.
    */
   public static void drawWindowFrame(Graphics g, int x, int y, int w, int h) {
      Image image = GameUtils.getUiImage("/u_27.png");
      int tileW = image.getWidth() / 4;
      int tileH = image.getHeight();
      // Edges and fill cover the size minus two tiles. Example: a 32 px wide image gives 8 px
      // tiles, so a frame 100 wide has an 84 px top edge.
      drawTiledRegion(g, image, x + tileW, y + tileH, w - tileW * 2, h - tileH * 2, Input.combineFlags(false, false), tileW * 3, 0, tileW, tileH);
      drawTiledRegion(g, image, x + tileW, y, w - tileW * 2, tileH, Input.combineFlags(false, false), tileW, 0, tileW, tileH);
      drawTiledRegion(g, image, x + tileW, y + h - tileH, w - tileW * 2, tileH, Input.combineFlags(false, true), tileW, 0, tileW, tileH);
      drawTiledRegion(g, image, x, y + tileH, tileW, h - tileH * 2, Input.combineFlags(false, false), tileW * 2, 0, tileW, tileH);
      drawTiledRegion(g, image, x + w - tileW, y + tileH, tileW, h - tileH * 2, Input.combineFlags(true, false), tileW * 2, 0, tileW, tileH);
      input.drawImageRegion(image, 0, 0, tileW, tileH, Input.combineFlags(false, false), x, y, 0);
      input.drawImageRegion(image, 0, 0, tileW, tileH, Input.combineFlags(true, false), x + w - tileW, y, 0);
      input.drawImageRegion(image, 0, 0, tileW, tileH, Input.combineFlags(false, true), x, y + h - tileH, 0);
      input.drawImageRegion(image, 0, 0, tileW, tileH, Input.combineFlags(true, true), x + w - tileW, y + h - tileH, 0);
   }

   /**
    * Looks up both captions in buttonLabels and draws the matching soft keys. A caption that is
    * not found stays -1 and is not drawn; if a caption occurred twice, the last match would win.
    */
   public static void drawSoftKeyLabels(Graphics g, int x, int y, int w, int h, String left, String right) {
      byte leftIndex = -1;
      byte rightIndex = -1;
      for (byte i = 0; i < buttonLabels.length; i++) {
         if (buttonLabels[i].equals(left)) {
            leftIndex = i;
         }
         if (buttonLabels[i].equals(right)) {
            rightIndex = i;
         }
      }
      drawBottomBar(g, x, y, w, h, leftIndex, rightIndex);
   }

   /**
    * Places the left key at the bottom-left corner (x, y + h) and the right key at the
    * bottom-right corner (x + w, y + h). Example: (32, 56, 176, 208) puts them at y 264, x 32 and
    * x 208.
    */
   public static void drawBottomBar(Graphics g, int x, int y, int w, int h, byte leftKey, byte rightKey) {
      drawSoftKey(g, true, x, y + h, leftKey);
      drawSoftKey(g, false, x + w, y + h, rightKey);
   }

   /**
    * Draws one soft key whose bottom edge sits on y. Key -1 draws nothing. Keys below 20 are 32 by
    * 16 text buttons from buttonLabels, with key 6 in its own colors. Other keys are 15 px icons
    * from row key - 20 of the soft-key image.
    */
   private static void drawSoftKey(Graphics g, boolean leftSide, int x, int y, byte key) {
      if (key == -1) {
         return;
      }
      // 小于 20 的按键使用文字，否则使用图标
      boolean textKey = key < 20;
      int keyW = textKey ? 32 : 15;
      int keyH = textKey ? 16 : 15;
      // A left key extends right from x and a right key extends left from x, so both stay inside
      // the panel.
      int left = leftSide ? x : x - keyW;
      int top = y - keyH;
      if (textKey) {
         input.drawNestedBoxes(g, left, top, keyW, keyH, true, greenGoldColors);
         if (key == 6) {
            input.drawOutlinedText(g, buttonLabels[key], left + 2, top + 1, Input.anchorTopLeft, new int[]{16777215, 16711680}, true);
         } else {
            input.drawOutlinedText(g, buttonLabels[key], left + 2, top + 1, Input.anchorTopLeft, barColors, true);
         }
      } else {
         input.drawImageRegion(GameUtils.getUiImage("/u_21.png"), 0, keyH * (key - 20), keyW, keyH, Input.combineFlags(false, false), left, top, 0);
      }
   }

   /**
    * Converts the number into glyph indices with GameMenus.encodeNumber and draws them with
    * drawDigits.
    */
   public static void drawNumber(Graphics g, byte font, int spacing, int value, int x, int y, byte align) {
      drawDigits(g, font, spacing, GameMenus.encodeNumber(value), x, y, align);
   }

   /**
    * Same as drawNumber for a prepared string. Null or empty text draws nothing.
    */
   public static void drawNumberText(Graphics g, byte font, int spacing, String text, int x, int y, byte align) {
      if (text != null && text.length() > 0) {
         drawDigits(g, font, spacing, GameMenus.encodeText(text), x, y, align);
      }
   }

   /**
    * Draws glyph indices from a digit-font image, each glyph a fixed cell. align 1 right-aligns at
    * x, 2 centers and any other value left-aligns. spacing is added between glyphs and may be
    * negative to overlap them.
    */
   public static void drawDigits(Graphics g, byte font, int spacing, byte[] digits, int x, int y, byte align) {
      if (digits == null || digits.length == 0) {
         return;
      }
      byte digitW = digitSizes[font][0];
      byte digitH = digitSizes[font][1];
      switch (align) {
      case 1:
         // Total width is (digitW + spacing) * n - spacing. Example: 3 glyphs of font 5 (6 px)
         // with spacing 0 are 18 px wide, so right alignment starts at x - 18 and centering at x -
         // 9.
         x -= (digitW + spacing) * digits.length - spacing;
         break;
      case 2:
         x -= ((digitW + spacing) * digits.length - spacing) / 2;
         break;
      default:
         break;
      }
      Image image = GameUtils.getUiImage(digitImagePaths[font]);
      for (int i = 0; i < digits.length; i++) {
         // Glyph indices whose cell would extend past the image width are skipped, but they still
         // take up their place in the row.
         if (digits[i] * digitW + digitW <= image.getWidth()) {
            input.drawImageRegion(image, digits[i] * digitW, 0, digitW, digitH, 0, x + i * digitW + spacing * i, y, 0);
         }
      }
   }

   /**
    * Layered box with a centered digit string in font 1 and 1 px overlap. Example: h 13 gives a
    * glyph top of y + (13 - 7 + 1) / 2 = y + 3.
    */
   public static void drawValueBox(Graphics g, int x, int y, int w, int h, String text) {
      input.drawLayeredFrame(g, x, y, w, h, frameDarkColors, true);
      drawDigits(g, (byte) 1, -1, GameMenus.encodeText(text), x + w / 2, y + (h - 7 + 1) / 2, (byte) 2);
   }

   /**
    * Without showDelta, value is centered in the box. With it, value is right-aligned at x + 21
    * and delta follows from the box center in font 3 when not negative, font 2 when negative. An
    * up or down arrow half of the image is added unless delta is zero.
    */
   public static void drawStatValue(Graphics g, int x, int y, int w, int h, int value, int delta, boolean showDelta) {
      byte font = 5;
      if (showDelta) {
         drawDigits(g, font, -1, GameMenus.encodeNumber(value), x + 21, y + (h - 6) / 2, (byte) 1);
         drawDigits(g, delta >= 0 ? (byte) 3 : (byte) 2, -1, GameMenus.encodeNumber(Math.abs(delta)), x + w / 2 + 4, y + (h - 6) / 2,
               (byte) 0);
         if (delta == 0) {
            return;
         }
         Image arrow = GameUtils.getUiImage("/u_9.png");
         input.drawImageRegion(arrow, (delta > 0 ? 0 : 1) * arrow.getWidth() / 2, 0, arrow.getWidth() / 2, arrow.getHeight(), 0, x + 22,
               y + h / 2 - arrow.getHeight() / 2, 0);
         return;
      }
      drawDigits(g, font, -1, GameMenus.encodeNumber(value), x + w / 2, y + (h - 6) / 2, (byte) 2);
   }

   public static void drawFilledBox(Graphics g, int x, int y, int w, int h, int[] colors, boolean outline) {
      drawStyledBox(g, x, y, w, h, colors, outline, true);
   }

   public static void drawStyledBox(Graphics g, int x, int y, int w, int h, int[] colors, boolean outline, boolean layered) {
      input.drawLayeredFrame(g, x, y, w, h, colors, layered);
   }

   /**
    * Every state except stateDisabled gets a filled box with a corner frame; the disabled state
    * gets only the layered two-color frame.
    */
   private static void drawStateButtonBack(Graphics g, int x, int y, int w, int h, byte state) {
      int[] colors = stateColors[state];
      if (state != stateDisabled) {
         drawFilledBox(g, x, y, w, h, colors, false);
         input.drawCornerFrame(g, x, y, w, h, borderFrameColors[1]);
      } else {
         input.drawLayeredFrame(g, x, y, w, h, stateColors[2], true);
      }
   }

   public static void drawStateButton(Graphics g, int x, int y, int w, int h, String label, byte state, boolean outline) {
      drawStateButtonBack(g, x, y, w, h, state);
      if (label == null) {
         return;
      }
      // States 1 and 3, active and selected, use the highlight label colors; idle and disabled use
      // the plain ones.
      int[][] labelColors = {emptyColors, selectedRowColors, emptyColors, selectedRowColors};
      input.drawOutlinedText(g, label, x + w / 2, y + h / 2, Input.anchorCenter, labelColors[state], outline);
   }

   /**
    * Builds a direction bitmask, always starting with bit 1. position above 0 adds 2 (vertical) or
    * 8 (horizontal) and position below max adds 4 or 16, then the mask goes to drawArrows.
    */
   public static void drawScrollArrows(Graphics g, int x, int y, int w, int h, boolean vertical, int position, int max, int color) {
      byte arrows = 1;
      if (position > 0) {
         arrows |= vertical ? 2 : 8;
      }
      if (position < max) {
         arrows |= vertical ? 4 : 16;
      }
      drawArrows(g, x, y, w, h, arrows, color);
   }

   private static void drawArrows(Graphics g, int x, int y, int w, int h, byte arrows, int color) {
   }

   public static void drawTiledImage(Graphics g, Image image, int x, int y, int w, int h) {
      drawTiledRegion(g, image, x, y, w, h, Input.combineFlags(false, false), 0, 0, image.getWidth(), image.getHeight());
   }

   /**
    * Repeats one source tile over a rectangle. The column and row counts round up, so a partial
    * last tile is drawn and then cut by the clip. Example: w 20 and tileW 8 give 3 columns, and
    * the clip keeps 4 px of the third. A width or height of zero or less draws nothing.
    */
   private static void drawTiledRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int srcX, int srcY,
         int tileW, int tileH) {
      int cols = w / tileW + (w % tileW == 0 ? 0 : 1);
      int rows = h / tileH + (h % tileH == 0 ? 0 : 1);
      // The saveClip and restoreClip pair must stay balanced around the loop so the caller's clip
      // is restored.
      Input.saveClip(g, x, y, w, h);
      for (int col = 0; col < cols; col++) {
         for (int row = 0; row < rows; row++) {
            input.drawImageRegion(image, srcX, srcY, tileW, tileH, transform, x + col * tileW, y + row * tileH, 0);
         }
      }
      Input.restoreClip(g);
   }

   /**
    * pattern indexes patternPaths, which has one entry, so only 0 is valid; negative patterns draw
    * nothing.
    */
   public static void drawPatternFill(Graphics g, byte pattern, int x, int y, int w, int h) {
      if (pattern < 0) {
         return;
      }
      drawTiledImage(g, GameUtils.getUiImage(patternPaths[pattern]), x, y, w, h);
   }

   public static void drawPatternPanel(Graphics g, int x, int y, int w, int h) {
      drawPatternFill(g, (byte) 0, x + 1, y + 1, w - 2, h - 2);
      input.drawBeveledFrame(g, x, y, w, h, borderFrameColors);
   }

   /**
    * Translucent background built by tiling a 32 px image made from the ARGB color, used only when
    * alpha is supported and setting 3 is above zero. Otherwise a solid fill is used. framed insets
    * the fill by a pixel and adds a 2 px border plus a corner frame.
    */
   public static void drawInsetBoxPanel(Graphics g, int color, int x, int y, int w, int h, boolean framed) {
      if (Input.alphaSupported && GameMenus.getSetting(3) > 0) {
         Image image = GameUtils.getUiAlphaImage(color, 32, 32);
         if (framed) {
            drawTiledImage(g, image, x + 1, y + 1, w - 2, h - 2);
         } else {
            drawTiledImage(g, image, x, y, w, h);
         }
      } else {
         // This fallback fill is always inset by one pixel, even when framed is false.
         input.drawBox(g, x + 1, y + 1, w - 2, h - 2, true, 1247236);
      }
      if (framed) {
         input.drawRoundedFrame(g, x, y, w, h, 2, borderFrameColors[1]);
         input.drawCornerFrame(g, x + 1, y + 1, w - 2, h - 2, borderFrameColors[0]);
      }
   }

   /**
    * Centering shifts x by half the space left after GameUtils.stringPixelWidth; the text is then drawn
    * horizontally.
    */
   public static void drawRichTextCentered(Graphics g, int x, int y, int w, String text, boolean centered) {
      if (centered) {
         drawRichText(g, x + (w - GameUtils.stringPixelWidth(text)) / 2, y, w, text, false);
      } else {
         drawRichText(g, x, y, w, text, false);
      }
   }

   public static void drawRichText(Graphics g, int x, int y, int w, String text, boolean vertical) {
      drawRichTextColored(g, x, y, w, text, vertical, null);
   }

   // '|' 换行，'#RRGGBB' 切换颜色，'@' 恢复默认颜色
   private static void drawRichTextColored(Graphics g, int x, int y, int w, String text, boolean vertical, int[] colors) {
      // Draws text with simple markup. '|' starts a new line, '#' with six hex digits sets the
      // color, '@' resets it to colorDefault, and long lines wrap at width w. vertical swaps the
      // axes so lines advance in x and characters in y.
      g.setColor(colorCurrent);
      int column = 0;
      int line = 0;
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (ch == '|') {
            column = 0;
            line += Input.lineHeight;
         } else if (ch == '#') {
            // The six characters after '#' are parsed as a base-16 color and then skipped. Fewer
            // than six remaining characters or non-hex digits make substring or parseInt throw.
            colorCurrent = Integer.parseInt(new String(text.substring(i + 1, i + 7)), 16);
            g.setColor(colorCurrent);
            i += 6;
         } else if (ch == '@') {
            colorCurrent = colorDefault;
            g.setColor(colorCurrent);
         } else {
            // When a character would pass w, the line breaks and i-- processes the same character
            // again on the new line. The column > 0 test stops a character wider than w from
            // looping forever. Example: w 24 with 12 px characters puts the third character at the
            // start of the second line.
            if (column > 0 && column + Input.smallFont.charWidth(ch) > w) {
               column = 0;
               line += Input.lineHeight;
               i--;
               continue;
            }
            int drawX;
            int drawY;
            if (vertical) {
               drawX = x + line;
               drawY = y + column;
            } else {
               drawX = x + column;
               drawY = y + line;
            }
            // With colors given, each character is drawn as shadowed text; otherwise it is drawn
            // with the current color.
            if (colors != null) {
               input.drawOutlinedTextDefault(g, new StringBuffer().append("").append(ch).toString(), drawX, drawY, Input.anchorLeftMiddle, colors);
            } else {
               input.drawChar(g, ch, drawX, drawY, Input.anchorLeftMiddle, false);
            }
            column += Input.smallFont.charWidth(ch);
         }
      }
   }

   /**
    * Vertical scrollbar: a rounded track with top and bottom caps from one image, and a thumb
    * placed by index within count. With count of one or less only the track is drawn, which also
    * avoids dividing by zero.
    */
   private static void drawScrollbar(Graphics g, int index, int count, int x, int y, int h) {
      Image image = GameUtils.getUiImage("/u_25.png");
      int height = image.getHeight();
      int[] trackColors = {10701063, 16490825, 2694681};
      input.drawNestedBoxes(g, x + 2, y + 2, 7, h - 4, true, trackColors);
      input.drawImageRegion(image, 13, 0, 11, height, Input.combineFlags(false, false), x, y, 0);
      input.drawImageRegion(image, 13, 0, 11, height, Input.combineFlags(false, true), x, y + h - height, 0);
      if (count <= 1) {
         return;
      }
      int position = GameUtils.clamp(index, 0, count - 1);
      // The thumb travels h - 8 - height pixels. Example: h 92, thumb height 10, count 8 and index
      // 3 give y + 4 + 3 * 74 / 7 = y + 35. The last index lands at y + 78, 4 px above the bottom.
      int thumbY = y + 4 + position * (h - 8 - height) / (count - 1);
      input.drawImageRegion(image, 0, 0, 13, height, Input.combineFlags(false, false), x - 1, thumbY, 0);
   }

   /**
    * Grid of item slots with optional counts, unusable marks, scrollbar, tooltip and cursor.
    * scroll counts whole rows. cellW and cellH of -1 mean 17 px.
    */
   private static void drawItemGrid(Graphics g, int x, int y, Monster[] items, boolean showCount, int scroll, int selected, boolean showBar, int barGap,
         int rows, int cols, int cellW, int cellH, int tick, boolean showTip, byte mode) {
      int itemCount = -1;
      int total = rows * cols;
      if (items != null) {
         itemCount = items.length;
         // total counts at least a full page. The scrollbar uses total / cols rows, so a short
         // list still shows a bar for one page.
         total = Math.max(itemCount, total);
      }
      if (cellW == -1) {
         cellW = 17;
      }
      if (cellH == -1) {
         cellH = 17;
      }
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            // Slot index = (row + scroll) * cols + col. Example: cols 6, scroll 1, row 0, col 2
            // shows item 8. Indices beyond the array draw empty slots.
            int index = row * cols + col + scroll * cols;
            Monster item;
            if (index >= 0 && index < itemCount && items != null && items[index] != null) {
               item = items[index];
            } else {
               item = null;
            }
            drawItemSlotWithFrame(g, x + col * cellW, y + row * cellH, item, -1);
            if (item != null) {
               if (mode == 1 && !item.enabled) {
                  drawIconById(32, x + col * cellW + 4, y + row * cellH + 4);
               }
               if (showCount) {
                  drawDigits(g, (byte) 4, -1, GameMenus.encodeNumber(item.rank), x + col * cellW + 16, y + row * cellH + 9, (byte) 1);
               }
            }
         }
      }
      if (showBar) {
         // The scrollbar tracks rows, so the selected row selected / cols is passed instead of the
         // item index.
         drawScrollbar(g, selected / cols, Math.max(rows, total / cols), x + cols * cellW + barGap, y + 1, rows * cellH - 2);
      }
      if (items != null && showTip && selected >= 0 && selected < items.length) {
         // The tooltip row uses a fixed 18 px pitch, and it appears 24 px below the top of the
         // selected row.
         int tipY = y + 18 * (selected / cols - scroll) + 24;
         items[selected].draw(g, x, tipY, Input.anchorTopLeft, tick);
      }
      if (selected >= 0) {
         // Example: cols 6, selected 14 and scroll 1 put the cursor on screen row 1, column 2, at
         // x + 34 - 10 + bob. bob alternates every three ticks.
         int bob = tick % 6 < 3 ? 1 : 0;
         drawIconById(-2, x + (selected % cols * cellW - 10 + bob), y + ((selected / cols - scroll) * cellH + 12 - bob));
      }
   }

   /**
    * 18 px item slot: shadowed frame, icon, quality outline for a nonzero tier, and a
    * running-light border when phase is above zero.
    */
   private static void drawItemSlotWithFrame(Graphics g, int x, int y, Monster item, int phase) {
      int size = 18;
      input.drawNestedBoxes(g, x + 1, y + 1, size - 2, size - 2, true, shadowColors);
      if (item != null) {
         // Items of category 0, subtype 5 draw growDef + 100, an icon in the 15 px grid range.
         // Other items use mpMax as the icon id.
         if (item.quality == 0 && item.level == 5) {
            drawIconById(item.growDef + 100, x + 2, y + 2);
         } else {
            drawIconById(item.mpMax, x + 2, y + 2);
         }
         if (item.tier != 0) {
            input.drawBox(g, x + 1, y + 1, size - 2, size - 2, false, qualityColors[item.tier]);
         }
      }
      if (phase > 0) {
         drawRunningBorder(g, x, y, size, size, 4, warnColors, phase);
      }
   }

   // 图标编号按区间对应不同的图集
   public static void drawIconById(int id, int x, int y) {
      // Maps an id to a cell of one of several icon images. -2 is the whole pointer image. 300 and
      // up and 100 to 199 use 15 px grids ten per row, 200 to 299 uses a 14 px grid, and 20 to 99
      // use strips in steps of ten. Other ids draw nothing.
      int index = id;
      boolean vertical = false;
      Image image;
      int width;
      int height;
      if (index == -2) {
         image = GameUtils.getUiImage("/u_8.png");
         index += 2;
         width = image.getWidth();
         height = image.getHeight();
      } else {
         if (index >= 300) {
            Image sheet = GameUtils.getUiTypedImage("/u_41.png", 1);
            index -= 300;
            // Example: id 323 gives index 23, column 3 and row 2, so the source cell is at (45,
            // 30). The same image is loaded with GameUtils.getUiImage variant 1.
            input.drawImageRegion(sheet, index % 10 * 15, index / 10 * 15, 15, 15, 0, x, y, 0);
            return;
         }
         if (index >= 200) {
            Image sheet = GameUtils.getUiImage("/u_47.png");
            index -= 200;
            if (index > 100) {
               index -= 100;
            }
            input.drawImageRegion(sheet, index % 10 * 14, index / 10 * 14, 14, 14, 0, x, y, 0);
            return;
         }
         if (index >= 100) {
            Image sheet = GameUtils.getUiImage("/u_41.png");
            index -= 100;
            input.drawImageRegion(sheet, index % 10 * 15, index / 10 * 15, 15, 15, 0, x, y, 0);
            return;
         }
         // Vertical strips stack their cells top to bottom (srcY = index * height); horizontal
         // ones place them side by side (srcX = index * width). Example: id 61 is the right half
         // of the star image.
         if (index >= 70) {
            image = GameUtils.getUiImage("/u_icon2.png");
            index -= 70;
            width = image.getWidth();
            height = image.getHeight() / 4;
            vertical = true;
         } else if (index >= 60) {
            image = GameUtils.getUiImage("/u_28.png");
            index -= 60;
            width = image.getWidth() / 2;
            height = image.getHeight();
            vertical = false;
         } else if (index >= 50) {
            image = GameUtils.getUiImage("/u_32.png");
            index -= 50;
            width = 35;
            height = 22;
            vertical = true;
         } else if (index >= 40) {
            image = GameUtils.getUiImage("/u_1.png");
            index -= 40;
            width = 26;
            height = 32;
         } else if (index >= 30) {
            image = GameUtils.getUiImage("/u_2.png");
            index -= 30;
            width = 29;
            height = 18;
            vertical = true;
         } else {
            // Ids below 20, including -1, draw nothing, which lets callers pass placeholder ids
            // safely.
            if (index < 20) {
               return;
            }
            image = GameUtils.getUiImage("/u_4.png");
            index -= 20;
            width = 21;
            height = 20;
            vertical = false;
         }
      }
      int srcX = vertical ? 0 : index * width;
      int srcY = vertical ? index * height : 0;
      input.drawImageRegion(image, srcX, srcY, width, height, 0, x + 0, y + 0, 0);
   }

   /**
    * Save-slot list. Each row is lineSpacing + 2 tall with 10 px gaps and shows a name. Rows whose
    * empty flag is false also show an info string in digit font 1. A bobbing cursor marks the
    * selected row.
    */
   public static void drawSaveSlots(Graphics g, String title, int selected, boolean[] empty, Image[] images, String[] infos, String[] names,
         int tick) {
      int boxX = panelX + (panelWidth - 160) / 2;
      int rowX = boxX + 10;
      int firstRowY = 106;
      int rowH = Game.lineSpacing + 2;
      int rowStep = rowH + 10;
      drawHeaderTab(g, (byte) 2, (byte) 20, (byte) 22);
      drawWindowFrame(g, boxX, 90, 160, 154);
      for (int i = 0; i < infos.length; i++) {
         int rowY = firstRowY + i * rowStep;
         input.drawLayeredFrame(g, rowX, rowY, 140, rowH, subtleColors, true);
         if (empty[i]) {
            g.setColor(colorDefault);
            input.drawOutlinedTextDefault(g, names[i], rowX + 70, rowY + rowH / 2, Input.anchorCenter, emptyColors);
         } else {
            input.drawOutlinedTextDefault(g, names[i], rowX + 70, rowY + Input.lineHeight / 2, Input.anchorCenter, emptyColors);
            drawNumberText(g, (byte) 1, 0, infos[i], rowX + 70, rowY + 24, (byte) 2);
         }
      }
      int cursorY = firstRowY + selected * rowStep;
      // tick % 4 / 2 gives 0, 0, 1, 1, so the cursor moves one pixel every two ticks.
      int bob = tick % 4 / 2;
      drawIconById(-2, rowX - 6 + bob, cursorY + 8 - bob);
   }

   /**
    * Header tab with icons 20 + i for each tab and a highlight over the selected one. The selected
    * icon sits one pixel lower. mode 0 draws the right part of the highlight image; other modes
    * draw its left 42 px plus the large icon 30 + selected.
    */
   public static void drawTabBar(Graphics g, int x, int y, int selected, int mode, int[] tabs) {
      Image tabImage = GameUtils.getUiImage("/u_5.png");
      input.drawImageRegion(tabImage, 0, 0, 88, 28, Input.combineFlags(false, false), x - 88, y, 0);
      input.drawImageRegion(tabImage, 0, 0, 88, 28, Input.combineFlags(true, false), x, y, 0);
      // Tab spacing follows the count: 3 tabs are 40 px apart and others 22 px. The first icon is
      // indented 16 px for 4 tabs and 10 px otherwise.
      int startX = x - 88 + (tabs.length == 4 ? 16 : 10);
      int step = tabs.length == 3 ? 40 : 22;
      for (int i = 0; i < tabs.length; i++) {
         drawIconById(i + 20, startX + i * step, selected == i ? y + 4 : y + 3);
      }
      Image highlight = GameUtils.getUiImage("/u_3.png");
      int tabX = startX + selected * step;
      if (mode == 0) {
         input.drawImageRegion(highlight, 42, 0, highlight.getWidth() - 42, highlight.getHeight(), 0, tabX, y - 16, 0);
      } else {
         input.drawImageRegion(highlight, 0, 0, 42, highlight.getHeight(), 0, tabX - 10, y - 18, 0);
         drawIconById(30 + selected, tabX - 10 + 4, y - 16);
      }
   }

   /**
    * Puts the same corner image in all four corners of the rectangle, inset by inset, using
    * transform flags for the right and bottom corners.
    */
   private static void drawImageFrame(Graphics g, Image image, int x, int y, int w, int h, int inset) {
      input.drawImage(image, Input.combineFlags(false, false), x + inset, y + inset);
      input.drawImage(image, Input.combineFlags(true, false), x + w - image.getWidth() - inset, y + inset);
      input.drawImage(image, Input.combineFlags(false, true), x + inset, y + h - image.getHeight() - inset);
      input.drawImage(image, Input.combineFlags(true, true), x + w - image.getWidth() - inset, y + h - image.getHeight() - inset);
   }

   public static void drawPartyBar(Graphics g, int scroll, int selected, Hero[] heroes, int phase) {
      drawPartyBarWithStatus(g, scroll, selected, heroes, phase, null, null);
   }

   /**
    * Party strip with up to four hero heads from scroll on, arrows when heroes exist before or
    * after the selected one, and an animated border on the selected head. Name and level are shown
    * when phase is not -1. With bars given, HP and MP bars are added, for all heroes when the
    * skill's growAtk is 2.
    */
   public static void drawPartyBarWithStatus(Graphics g, int scroll, int selected, Hero[] heroes, int phase, int[][] bars, Monster skill) {
      int x = panelX + 26;
      int w = panelWidth - 27;
      // x = 58 and w = 149 give cells of (149 - 40) / 4 = 27 px.
      int cellW = (w - 40) / 4;
      drawImageFrame(g, GameUtils.getUiImage("/u_7.png"), x, 63, w, 39, 2);
      Image arrow = GameUtils.getUiImage("/u_22.png");
      int arrowY = 79;
      if (selected > 0) {
         input.drawImage(arrow, Input.combineFlags(false, false), x + 2, arrowY);
      }
      if (selected < heroes.length - 1) {
         input.drawImage(arrow, Input.combineFlags(true, false), x + w - arrow.getWidth() - 2, arrowY);
      }
      Image heads = GameUtils.getUiImage("/u_37.png");
      int headW = 21;
      for (int i = 0; i < Math.min(4, heroes.length); i++) {
         // The head image is a horizontal strip of 21 px faces indexed by type.
         input.drawImageRegion(heads, heroes[i + scroll].type * headW, 0, headW, heads.getHeight(), 0, x + 20 + i * cellW + 3, 69, 0);
      }
      int cellX = x + 20 + (selected - scroll) * cellW;
      int cellY = 65;
      if (phase != -1) {
         // For phase 1 to 3 the border starts inset and grows. Example: phase 1 insets 6 px
         // horizontally and 9 px vertically, giving a 15 by 17 rectangle in a 27 px cell. From
         // phase 4 on, it covers the full 27 by 35 cell.
         if (phase < 4) {
            drawRunningBorder(g, cellX + (4 - phase) * 2, cellY + (4 - phase) * 3, cellW - (4 - phase) * 4, 35 - (4 - phase) * 6, 4, scrollColors, phase);
         } else {
            drawRunningBorder(g, cellX, cellY, cellW, 35, 4, scrollColors, phase);
         }
      }
      if (bars != null) {
         cellY -= 8;
         if (skill.growAtk == 2) {
            for (int i = 0; i < Math.min(4, heroes.length); i++) {
               int barX = x + 20 + i * cellW;
               // Bar fill width is (cellW - 2) * current / max. Example: cellW 27 with 60 of 120
               // HP gives 12 px.
               int hpW = (cellW - 2) * bars[i + scroll][0] / ((Combatant) heroes[i + scroll]).maxHp;
               input.drawBox(g, barX + 1, cellY + 35 + 1, hpW, 3, true, 14291731);
               input.drawBox(g, barX, cellY + 35 + 1, cellW, 3, false, 6490636);
               int mpW = (cellW - 2) * bars[i + scroll][1] / ((Combatant) heroes[i + scroll]).maxMp;
               input.drawBox(g, barX + 1, cellY + 35 + 5, mpW, 3, true, 642800);
               input.drawBox(g, barX, cellY + 35 + 5, cellW, 3, false, 90536);
            }
         } else {
            int hpW = (cellW - 2) * bars[selected][0] / ((Combatant) heroes[selected]).maxHp;
            input.drawBox(g, cellX + 1, cellY + 35 + 1, hpW, 3, true, 14291731);
            input.drawBox(g, cellX, cellY + 35 + 1, cellW, 3, false, 6490636);
            int mpW = (cellW - 2) * bars[selected][1] / ((Combatant) heroes[selected]).maxMp;
            input.drawBox(g, cellX + 1, cellY + 35 + 5, mpW, 3, true, 642800);
            input.drawBox(g, cellX, cellY + 35 + 5, cellW, 3, false, 90536);
         }
      }
      int labelX = x + 50 + (selected - scroll) * cellW;
      int labelY = 73;
      if (phase != -1) {
         input.drawFontText(g, heroes[selected].name, labelX, labelY, Input.anchorBottomCenter, emptyColors);
         drawNumber(g, (byte) 5, 0, heroes[selected].level, labelX + 12, labelY - 10, (byte) 1);
         input.drawFontText(g, "\u7ea7", labelX + 12, labelY - 14, 0, emptyColors);
      }
   }

   /**
    * Hero status page. It draws a ring of equipment slots that rotates with turn, a spinning
    * pointer sprite, HP and MP bars with change arrows, and the stat list. For mode below 2 a
    * description box follows; from mode 2 on, the bag grid for the current slot is shown.
    */
   public static void drawHeroStatus(Graphics g, Hero hero, Monster[] equips, int slot, Monster[] bagItems, int rows, int cols, int scroll, int selected, int tick,
         int turn, int mode, int[] stats, int[] baseStats, int slotCount) {
      int ringX = panelX + 10;
      int[] ringColors = {5642496, 8014110, 5642496};
      for (int i = 0; i < ringColors.length; i++) {
         g.setColor(ringColors[i]);
         // Three concentric circles, each inset by one pixel, form the ring; diameters are 48, 46
         // and 44.
         g.drawArc(ringX + i + 8, 110 + i + 8, 48 - 2 * i, 48 - 2 * i, 0, 360);
      }
      int pointerX = panelX + 44;
      pointerSprite.looping = false;
      pointerSprite.posX = pointerX;
      pointerSprite.posY = 150;
      // A turn of plus or minus 3 restarts the pointer's action and sets the mirror flag for
      // positive turns; turn 0 restarts it without changing the mirror. The animation advances
      // only while turn is nonzero.
      if (Math.abs(turn) == 3) {
         pointerSprite.setFrame(0, true);
         pointerSprite.mirrored = turn > 0;
         pointerSprite.looping = false;
      }
      if (turn == 0) {
         pointerSprite.setFrame(0, true);
      }
      pointerSprite.draw(g, 0, 0);
      if (turn != 0) {
         pointerSprite.updateAnimation();
      }
      // 装备图标沿圆环排列
      int centerX = ringX + 24;
      int centerY = 134;
      // The slots share 72 angle units between them, and slot slot is placed at the start angle of
      // 108. Example: 6 slots give a step of 12, so with slot 2 and turn 0 the first slot is at 84
      // and the selected one at 108. Each turn unit adds 3.
      int angleStep = 72 / slotCount;
      int startAngle = 108 - slot * angleStep + 3 * turn;
      int radius = 24;
      for (short i = 0; i < slotCount; i++) {
         // GameUtils.sin and cos are scaled so that dividing by 256 maps them onto the 24 px
         // radius.
         int iconX = GameUtils.sin(angleStep * i + startAngle) * radius / 256 + centerX;
         int iconY = GameUtils.cos(angleStep * i + startAngle) * radius / 256 + centerY;
         // Empty slots show placeholder icon 100 + i. A slot is drawn as selected only when mode
         // is nonzero.
         drawIconSlot(g, equips[i] == null ? 100 + i : (int) equips[i].mpMax, iconX, iconY, 0, mode != 0 && i == slot);
      }
      int barX = ringX;
      int hp = stats[2];
      int mp = stats[3];
      int maxHp = baseStats[2];
      int maxMp = baseStats[3];
      // Mode 1 compares against the hero's own maxima; other modes use baseStats. The arrows below
      // compare these maxima with the hero's current ones.
      if (mode == 1) {
         maxHp = ((Combatant) hero).maxHp;
         maxMp = ((Combatant) hero).maxMp;
      }
      drawNumberText(g, (byte) 1, 0, new StringBuffer().append(hp).append("/").append(maxHp).toString(), barX + 24, 178, (byte) 2);
      drawNumberText(g, (byte) 0, 0, new StringBuffer().append(mp).append("/").append(maxMp).toString(), barX + 24, 192, (byte) 2);
      Image barImage = GameUtils.getUiImage("/u_16.png");
      input.drawImageRegion(barImage, 0, 0, 46, 10, Input.combineFlags(false, false), barX, 185, 0);
      // HP fill covers up to 39 px and MP fill up to 41 px, scaled by current over maximum.
      // Example: 50 of 200 HP gives 9 px.
      input.drawImageRegion(barImage, 48, 0, 39 * hp / maxHp, 10, 0, barX + 2, 185, 0);
      input.drawImageRegion(barImage, 0, 10, 46, 10, Input.combineFlags(false, false), barX, 195, 0);
      input.drawImageRegion(barImage, 48, 10, 41 * mp / maxMp, 10, 0, barX + 2, 195, 0);
      int arrowX = barX + 50;
      int arrowY = 180;
      Image arrow = GameUtils.getUiImage("/u_9.png");
      if (maxHp > ((Combatant) hero).maxHp) {
         input.drawImageRegion(arrow, 0, 0, arrow.getWidth() / 2, arrow.getHeight(), 0, arrowX, arrowY, 0);
      } else if (maxHp < ((Combatant) hero).maxHp) {
         input.drawImageRegion(arrow, arrow.getWidth() / 2, 0, arrow.getWidth() / 2, arrow.getHeight(), 0, arrowX, arrowY, 0);
      }
      arrowY += 14;
      if (maxMp > ((Combatant) hero).maxMp) {
         input.drawImageRegion(arrow, 0, 0, arrow.getWidth() / 2, arrow.getHeight(), 0, arrowX, arrowY, 0);
      } else if (maxMp < ((Combatant) hero).maxMp) {
         input.drawImageRegion(arrow, arrow.getWidth() / 2, 0, arrow.getWidth() / 2, arrow.getHeight(), 0, arrowX, arrowY, 0);
      }
      String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f", "\u901f\u5ea6",
            "\u7ecf\u9a8c"};
      int labelX = panelX + panelWidth / 2 - 10;
      int valueX = labelX + 32;
      // Maps the six numeric rows to indices in stats and baseStats. The seventh row shows
      // experience and the amount needed, both multiplied by Game.expRate.
      int[] statIndex = {0, 1, 4, 5, 6, 7};
      for (int i = 0; i < labels.length; i++) {
         input.drawFontText(g, labels[i], labelX, 108 + i * 14, 0, emptyColors);
         drawSelectBar(g, valueX, 108 + i * 14, 53);
         if (i < labels.length - 1) {
            // From mode 2 on, baseStats is passed in the delta argument of drawStatValue, which
            // puts the two values side by side.
            drawStatValue(g, valueX, 108 + i * 14 - 1, 53, 14, stats[statIndex[i]], baseStats[statIndex[i]], mode > 1);
         } else {
            drawSelectBar(g, valueX, 108 + i * 14 + 5, 53);
            drawNumber(g, (byte) 5, -1, hero.exp * Game.expRate, valueX + 26, 108 + i * 14 + 3, (byte) 1);
            drawNumberText(g, (byte) 5, -1, new StringBuffer().append("/").append(hero.getExpToNextLevel() * Game.expRate).toString(), valueX + 23,
                  108 + i * 14 + 3 + 5, (byte) 0);
         }
      }
      int boxX = panelX + 4;
      if (mode < 2) {
         input.drawLayeredFrame(g, boxX, 216, 168, 34, outlineColors, true);
         g.setColor(16438181);
         String text = ((Combatant) hero).description;
         if (mode != 0) {
            if (equips[slot] == null) {
               text = new StringBuffer().append(UnitDataTable.categoryNames[0][slot]).append(" \u5f53\u524d\u4f4d\u7f6e\u65e0\u88c5\u5907")
                     .toString();
            } else {
               text = new StringBuffer().append(UnitDataTable.categoryNames[0][slot]).append("\uff1a").append(equips[slot].name).append("")
                     .append(equips[slot].skillText).toString();
            }
         }
         drawTextInBoxWithColors(g, tick, text, boxX, 216, 168, 34);
      } else {
         String slotName = UnitDataTable.categoryNames[0][slot];
         input.drawX6Text(g, 0, slotName, panelX + 8, 216, 0, normalTextColors, true);
         drawItemGrid(g, panelX + 24, 216, bagItems, true, scroll, selected, true, 4, rows, cols, 18, 18, tick, true, (byte) 0);
      }
   }

   /**
    * Horizontal bar from one image: the left half is an end cap drawn at both ends, mirrored on
    * the right, and the right half is tiled between them. Widths up to two caps draw only the
    * caps, overlapping if narrower.
    */
   private static void drawSelectBar(Graphics g, int x, int y, int w) {
      Image image = GameUtils.getUiImage("/u_18.png");
      int halfW = image.getWidth() / 2;
      int height = image.getHeight();
      if (w > halfW * 2) {
         drawTiledRegion(g, image, x + halfW, y, w - halfW * 2, height, 0, halfW, 0, halfW, height);
      }
      input.drawImageRegion(image, 0, 0, halfW, height, 0, x, y, 0);
      input.drawImageRegion(image, 0, 0, halfW, height, Input.combineFlags(true, false), x + w - halfW, y, 0);
   }

   /**
    * Bag page with side tabs for the categories listed in tabs, an item grid with counts and
    * tooltip, and a money row.
    */
   public static void drawBagPanel(Graphics g, int rows, int cols, int tab, int scroll, int selected, Monster[] items, int tick, boolean showTip,
         int[] tabs) {
      drawSideTabs(g, new String[]{"\u88c5\u5907", "\u836f\u54c1", "\u6cd5\u5b9d", "\u5176\u5b83"}, tab, selected > -1, tabs);
      int gridX = panelX + 50 - 2;
      input.drawNestedBoxes(g, gridX, 108, 105, 105, true, panelDarkColors);
      drawSelectBar(g, gridX, 229, 80);
      drawIconById(70, gridX + 5 - 20, 229);
      drawNumber(g, (byte) 5, 0, Game.team.getMoney(), gridX - 20 + 52, 232, (byte) 0);
      drawItemGrid(g, gridX + 1, 109, items, true, scroll, selected, true, 6, rows, cols, -1, -1, tick, showTip, (byte) 0);
   }

   /**
    * Marquee that holds the text at the left edge for the first w / 4 ticks and then scrolls it
    * right to left through the clipped box. Example: w 100 gives offset 100 at tick 25 and textX =
    * x + 100 - 100 = x, so scrolling starts without a jump.
    */
   public static void drawMarquee(Graphics g, String text, int x, int y, int w, int h, int tick) {
      int offset = tick * 4;
      Input.saveClip(g, x, y, w, h);
      int right = x + w;
      int textX;
      if (offset < w) {
         textX = x;
      } else {
         // The cycle is w plus the text width, so the text fully leaves the left edge before it
         // re-enters from the right.
         textX = right - offset % (w + Input.smallFont.stringWidth(text));
      }
      input.drawPlainString(g, text, textX, y + h / 2, Input.anchorLeftMiddle);
      Input.restoreClip(g);
   }

   /**
    * Skill list page with up to five rows from scroll on, each with a slot icon and name, plus a
    * cursor, a scrollbar beyond four skills, and a scrolling text box.
    */
   public static void drawSkillList(Graphics g, Hero hero, Monster[] skills, int scroll, int selected, String text, int tick) {
      int x = panelX + 4;
      drawWindowFrame(g, x, 105, 168, 107);
      input.drawLayeredFrame(g, x, 214, 168, 34, outlineColors, true);
      g.setColor(16438181);
      drawTextInBoxWithColors(g, tick, text, x, 214, 168, 34);
      drawBottomBar(g, panelX, 56, panelWidth, 208, (byte) 20, (byte) 22);
      int rowX = x + 18;
      for (int i = 0; i < skills.length && i < 5; i++) {
         drawSelectBar(g, rowX, 112 + 20 * i, 127);
         input.drawX6Text(g, 0, skills[scroll + i].name, rowX + 72, 112 + 20 * i + 6, Input.anchorCenter,
               scroll + i == selected ? selectedTextColors : unselectedTextColors, false);
         drawItemSlot(g, skills[scroll + i], rowX - 4, 112 + 20 * i + 6, Input.anchorLeftMiddle, scroll + i == selected);
      }
      if (selected >= 0) {
         drawIconById(-2, rowX - 4 - 10, 112 + 20 * (selected - scroll) + 6 + 3);
      }
      if (skills.length > 4) {
         drawScrollbar(g, selected, skills.length, rowX + 127, 112, 97);
      }
   }

   /**
    * Stacks one tab per entry of tabs, 23 px apart. The current tab is drawn further left, by 14
    * px when the list has focus and 10 px otherwise.
    */
   private static void drawSideTabs(Graphics g, String[] labels, int tab, boolean focused, int[] tabs) {
      int x = panelX + 24;
      for (int i = 0; i < tabs.length; i++) {
         int y = 108 + i * 23;
         if (tabs[i] == tab) {
            drawSideTab(g, labels[tabs[i]], x - (focused ? 14 : 10), y, 38, 23, true);
         } else {
            drawSideTab(g, labels[tabs[i]], x, y, 39, 23, false);
         }
      }
   }

   private static void drawSideTab(Graphics g, String label, int x, int y, int w, int h, boolean selected) {
      Image image = GameUtils.getUiImage("/u_5.png");
      input.drawImageRegion(image, 0, 0, 38, image.getHeight(), 0, x, y, 0);
      input.drawOutlinedText(g, label, x + w / 2 + 4, y + h / 2, Input.anchorCenter, selected ? normalTextColors : emptyColors, true);
   }

   /**
    * Quantity popup. Its width fits the title but is never under 100. It shows count/max, step
    * arrows and a price row.
    */
   public static void drawQuantityDialog(Graphics g, String title, int count, int max, int price) {
      int w = Math.max(100, Input.fontCharWidth * title.length() + 20);
      // The shift applies after the subtraction, so x = (240 - w) / 2. Example: w 100 gives x 70.
      int x = 240 - w >> 1;
      input.drawLayeredRoundRect(g, x, 120, w, 80, borderFrameColors);
      drawWindowFrame(g, x + 2, 122, w - 4, 76);
      int innerW = w - 8;
      int innerX = 240 - innerW >> 1;
      drawSelectBar(g, innerX, 132, innerW);
      input.drawOutlinedTextDefault(g, title, innerX + innerW / 2, 138, Input.anchorCenter, emptyColors);
      drawValueBox(g, innerX + innerW / 3, 154, innerW / 3, 13,
            new StringBuffer().append("").append(count).append("/").append(max).toString());
      drawScrollArrows(g, innerX + innerW / 3 - 14, 154, innerW / 3 + 28, 0, true, count, max, 0);
      drawIconById(70, innerX + 6, 174);
      drawValueBox(g, innerX + 30, 174, 50, 13, new StringBuffer().append("").append(price).toString());
   }

   /**
    * Forge page: four item slots linked by lines, a start button, the success rate, and a cursor
    * that moves over slots 0 to 3 and the button (4). A cursor of -1 shows the in-progress label.
    * Setting cursor to 3 also draws the result item's tooltip.
    */
   public static void drawForgePanel(Graphics g, Painter2 screen, Monster equip, Monster crystal, Monster charm, Monster result, int rate, int tick, int cursor,
         boolean idle) {
      if (screen != null) {
         drawScreenLayout(g, screen, false);
      }
      drawHeaderTab(g, (byte) 0, (byte) 5, (byte) 22);
      int boxX = panelX + (panelWidth - 148) / 2;
      drawWindowFrame(g, boxX, 96, 148, 148);
      input.drawRoundedFrame(g, boxX + 4, 100, 140, 140, 2, 8082240);
      // Slot centers in order: equipment at the top, crystal at bottom left, charm at bottom
      // right, result in the middle.
      int[][] slots = {{64 + boxX, 108}, {15 + boxX, 177}, {113 + boxX, 177}, {64 + boxX, 157}};
      Image lines = GameUtils.getUiImage("/u_45.png");
      int height = lines.getHeight();
      input.drawImageRegion(lines, 0, 0, 9, height, 0, slots[0][0] + 4, slots[0][1] + 25, 0);
      input.drawImageRegion(lines, 9, 0, 30, height, 0, slots[1][0] + 18, slots[1][1] - 18, 0);
      input.drawImageRegion(lines, 9, 0, 30, height, Input.combineFlags(true, false), slots[3][0] + 19, slots[1][1] - 18, 0);
      // A non-idle forge passes -1 as the slot phase, so no slot gets the running-light border.
      if (!idle) {
         tick = -1;
      }
      drawForgeSlot(g, "\u88c5\u5907", slots[0][0], slots[0][1], equip, tick);
      drawForgeSlot(g, "\u6676\u77f3", slots[1][0], slots[1][1], crystal, tick);
      drawForgeSlot(g, "\u4ed9\u5143", slots[2][0], slots[2][1], charm, tick);
      drawForgeSlot(g, "", slots[3][0], slots[3][1], result, tick);
      if (!idle && cursor < slots.length) {
         drawIconById(-2, slots[cursor][0] - 10, slots[cursor][1] + 10);
      }
      g.drawImage(GameUtils.getUiImage("/u_30.png"), boxX + 9, 105, 0);
      input.drawX6Text(g, 0, "\u6750\u6599", boxX + 9, 110, 0, normalTextColors, true);
      // The button is drawn active only while the cursor is on it (cursor 4).
      byte buttonState = cursor == 4 ? stateActive : stateIdle;
      int buttonX = boxX + 34;
      if (cursor == -1) {
         drawStateButton(g, buttonX, 214, 80, 19, "\u6b63\u5728\u953b\u9020", stateIdle, true);
      } else {
         drawStateButton(g, buttonX, 214, 80, 19, "\u5f00\u59cb\u953b\u9020", buttonState, true);
      }
      if (cursor == slots.length) {
         drawIconById(-2, boxX + 30, 214);
      }
      input.drawX6Text(g, 0, "\u6210\u529f\u7387\uff1a", buttonX + 5, 187, 0, emptyColors, false);
      drawNumber(g, (byte) 5, 0, rate, buttonX + 55, 189, (byte) 0);
      if (cursor == 3) {
         result.draw(g, slots[3][0], slots[3][1], Input.anchorCenter, tick);
      }
   }

   private static void drawForgeSlot(Graphics g, String label, int x, int y, Monster item, int phase) {
      drawItemSlotWithFrame(g, x, y, item, phase);
      input.drawOutlinedText(g, label, x + 9, y + 19, Input.anchorTopCenter, emptyColors, true);
   }

   /**
    * Loads the battle map and, on first call, six portrait sprites. Portraits 0 to 3 are mirrored
    * and set up at x 80, portrait 4 at x 40 and portrait 5 at x 200.
    */
   public static void loadBattleHud() {
      mapImage = GameUtils.getUiImage("/b_map01.png");
      if (roleHeadSprites == null) {
         roleHeadSprites = new Actor[6];
         for (int i = 0; i < roleHeadSprites.length; i++) {
            roleHeadSprites[i] = new Actor(new StringBuffer().append("/a_rolehead0").append(i + 1).toString(), 0, true);
            if (i < 4) {
               roleHeadSprites[i].reset(0, false, false, false, false, 80, 320);
               roleHeadSprites[i].mirrored = true;
            } else if (i == 4) {
               roleHeadSprites[i].reset(0, false, false, false, false, 40, 320);
            } else {
               roleHeadSprites[i].reset(0, false, false, false, false, 200, 320);
            }
         }
      }
   }

   /**
    * Clears the map, releases and drops the portraits, and calls GameUtils.removeImage with
    * false for the debuff image and portraits 5 and 6. loadBattleHud must have run first, since
    * the portrait array is read without a null check.
    */
   public static void releaseBattleHud() {
      mapImage = null;
      for (int i = 0; i < roleHeadSprites.length; i++) {
         roleHeadSprites[i].release();
      }
      roleHeadSprites = null;
      GameUtils.removeImage("/f_debuff.png", false);
      GameUtils.removeImage("/a_rolehead05", false);
      GameUtils.removeImage("/a_rolehead06", false);
   }

   public static void drawBattleBackground(Graphics g) {
      drawBattleScene(g, true);
   }

   /**
    * Draws one battle frame. fadeOut paints black. While flashFrames is above zero, the scene is
    * replaced by flash frames. Otherwise the background and the map strip, shaken if shakeCounter
    * is active, are drawn with the message bar. The units, sorted by depth, are drawn on top when
    * withUnits is set.
    */
   public static void drawBattleScene(Graphics g, boolean withUnits) {
      if (fadeOut) {
         input.drawBox(g, 0, 0, 240, 320, true, 0);
      } else if (flashFrames <= 0) {
         input.drawBox(g, 0, 0, 240, 320, true, BattleScene.backgroundColor);
         int shakeX = 0;
         int shakeY = 0;
         // The counter is decremented before the test, so a value of 5 shakes for 4 frames. Even
         // counts shift by +2 and odd by -2, so the map jitters back and forth.
         if (--shakeCounter > 0) {
            if (shakeHorizontal) {
               shakeX += (shakeCounter & 1) == 0 ? 2 : -2;
            }
            if (shakeVertical) {
               shakeY += (shakeCounter & 1) == 0 ? 2 : -2;
            }
         }
         drawMapStrip(g, shakeX, shakeY);
         drawMessageBar(g);
      }
      if (flashFrames > 0) {
         flashFrames--;
         // Only every third remaining frame shows flashColor; the others are color 0, which makes
         // the flash blink.
         input.drawBox(g, 0, 0, 240, 320, true, flashFrames % 3 == 0 ? flashColor : 0);
      }
      if (withUnits) {
         BattleScene.instance.sortByDepth();
      }
   }

   /**
    * Tiles the map image horizontally to cover the 240 px view at the camera position, lifted 40
    * px above cameraY and moved by the shake offset.
    */
   private static void drawMapStrip(Graphics g, int offsetX, int offsetY) {
      Image map = mapImage;
      if (map == null) {
         return;
      }
      int width = map.getWidth();
      // first is a floor division, so a negative camera x starts one tile further left. Example:
      // width 100 and cameraX 150 draw tiles 1 to 3 at x -50, 50 and 150.
      int first = BattleScene.camX / width - (BattleScene.camX < 0 ? 1 : 0);
      int last = (BattleScene.camX + 240) / width + ((BattleScene.camX + 240) % width == 0 ? 0 : 1);
      int top = offsetY + BattleScene.camY - 40;
      for (int i = first; i < last; i++) {
         g.drawImage(map, i * width - BattleScene.camX + offsetX, top, 0);
      }
   }

   /**
    * Turn-order track with one ally and one enemy marker. Each marker's x follows that fighter's
    * turnProgress out of 180, across a 196 px track. Example: progress 90 gives 20 + 178 * 90 /
    * 180 = 109.
    */
   public static void drawTurnBar(Graphics g) {
      int trackW = 240 == 176 ? 140 : 196;
      Image image = GameUtils.getUiImage("/u_39.png");
      g.drawImage(image, 240 / 2, 292, Input.anchorTopCenter);
      int allyX = 20 + (trackW - 18) * BattleScene.instance.ally.timer / 180;
      int enemyX = 20 + (trackW - 18) * BattleScene.instance.enemy.timer / 180;
      if (240 >= 320) {
         allyX += (240 - 240) / 2;
         enemyX += (240 - 240) / 2;
      }
      drawIconById(73, allyX, 290);
      drawIconById(72, allyX, 280);
      drawIconById(73, enemyX, 290);
      drawIconById(71, enemyX, 280);
   }

   /**
    * Top message image centered at x 120; BattleScene.caption is printed over it when it is non-empty.
    */
   public static void drawMessageBar(Graphics g) {
      Image image = GameUtils.getUiImage("/u_42.png");
      g.drawImage(image, 120, 10 + image.getHeight() / 2, Input.anchorCenter);
      if (BattleScene.caption != null && BattleScene.caption.length() > 0) {
         g.setColor(16372389);
         input.drawPlainString(g, BattleScene.caption, panelX + 8, 24, Input.anchorLeftMiddle);
      }
   }

   /**
    * Tiles the HUD image across the full width at the bottom edge of the screen.
    */
   public static void drawHudBottom(Graphics g) {
      Image image = GameUtils.getUiImage("/u_38.png");
      drawTiledImage(g, image, 0, 320 - image.getHeight(), 240, image.getHeight());
   }

   /**
    * Bottom HUD for one unit: buff icon, portrait, HP and MP bars and up to three status icons.
    * Heroes are laid out from the left and monsters are mirrored toward the right.
    */
   public static void drawUnitHud(Graphics g, Combatant unit) {
      int buffX = 204;
      if (unit.statusType > 0 && unit.statusTurns > 0) {
         // Indexed by statusType 1 to 4. Entry 0 is never read, because the block requires statusType
         // > 0.
         int buffIcon = (new int[]{-1, 111, 110, 112, 110})[unit.statusType];
         g.drawImage(GameUtils.getUiImage("/u_36.png"), buffX, 6, 0);
         drawIconById(buffIcon, buffX + 8 + 1, 14);
      }
      drawHudBottom(g);
      // A monster's bars start at 124 - 50 = 74, and drawUnitBars adds 30 for monsters, so they
      // are drawn at 104; hero bars are at 60.
      int barX = unit instanceof EnemyUnit ? 124 : 60;
      if (unit instanceof Hero) {
         if (unit.type < 4) {
            roleHeadSprites[unit.type].draw(g, 0, 0);
         } else {
            roleHeadSprites[4].draw(g, 0, 0);
         }
      } else if (unit instanceof EnemyUnit) {
         roleHeadSprites[5].draw(g, 0, 0);
      }
      if (unit instanceof EnemyUnit) {
         drawUnitBars(g, unit, barX - 50, 280);
      } else {
         drawUnitBars(g, unit, barX, 280);
      }
      int iconX = barX + 66;
      for (int i = 0; i < 3; i++) {
         if (unit.buffTurns[i] > 0) {
            // A status counts as strong when its power or bonus is positive. Slots 0 and 1 switch
            // between two icons on this, and slot 2 always uses icon 115.
            boolean strong = !(unit.buffPercent[i] <= 0 && unit.buffValue[i] <= 0);
            int icon = -1;
            if (i == 0) {
               icon = strong ? 117 : 118;
            } else if (i == 1) {
               icon = strong ? 119 : 120;
            } else if (i == 2) {
               icon = 115;
            }
            if (icon >= 0) {
               if (unit instanceof Hero) {
                  drawIconSlot(g, icon, iconX, 296, 0, false);
               } else {
                  // Monster icons are mirrored around x 140. Example: iconX 190 is drawn at 240 +
                  // 40 - 190 = 90.
                  drawIconSlot(g, icon, 240 + 40 - iconX, 296, 0, false);
               }
               iconX += 16;
            }
         }
      }
   }

   /**
    * HP bar, plus MP bar for non-monsters, from one image. The top-left quarter is the HP track
    * and the bottom-left the MP track; the fill is cut from x 65, up to 56 px wide, scaled by the
    * current value. Example: 50 of 200 HP gives 14 px.
    */
   public static void drawUnitBars(Graphics g, Combatant unit, int x, int y) {
      Image image = GameUtils.getUiImage("/u_35.png");
      int halfW = image.getWidth() / 2;
      int halfH = image.getHeight() / 2;
      int rowGap = 18;
      int fillX = 65;
      int fillW = 121 - fillX;
      if (unit instanceof EnemyUnit) {
         x += 30;
      }
      drawNumberText(g, (byte) 4, 0, new StringBuffer().append(unit.hp).append("/").append(unit.maxHp).toString(), x + halfW / 2, y,
            (byte) 2);
      input.drawImageRegion(image, 0, 0, halfW, halfH, 0, x, y + 8, 0);
      if (unit.maxHp > 0) {
         input.drawImageRegion(image, fillX, 0, fillW * unit.hp / unit.maxHp, halfH, 0, x + 2, y + 8, 0);
      }
      // Monsters show only HP, so the MP row ends here.
      if (unit instanceof EnemyUnit) {
         return;
      }
      int mpY = y + rowGap;
      drawNumberText(g, (byte) 4, 0, new StringBuffer().append(unit.mp).append("/").append(unit.maxMp).toString(), x + halfW / 2,
            mpY, (byte) 2);
      input.drawImageRegion(image, 0, halfH, halfW, halfH, 0, x, mpY + 8, 0);
      input.drawImageRegion(image, fillX, halfH, fillW * unit.mp / unit.maxMp, halfH, 0, x + 2, mpY + 8, 0);
   }

   /**
    * Framed item grid dialog sized from rows and cols at 17 px per cell, with an optional money
    * strip. Example: 6 columns and 4 rows give w 134 and h 90, centered at x 53, or 30 px further
    * left when centered is false.
    */
   public static void drawItemGridDialog(Graphics g, int scroll, int selected, Monster[] items, int rows, int cols, int tick, boolean showCount, boolean showMoney,
         boolean centered) {
      int w = cols * 17 + 2 + 20 + 10;
      int h = rows * 17 + 2 + 20 + (showMoney ? 20 : 0);
      int x = panelX + (panelWidth - w) / 2 + (centered ? 0 : -30);
      drawPatternPanel(g, x, 92, w, h);
      drawFramedPanel(g, x, 92, w, h, 2);
      input.drawNestedBoxes(g, x + 10 - 2, 100, cols * 17 + 4, rows * 17 + 4, true, panelDarkColors);
      if (showMoney) {
         input.drawBox(g, x + 3, 92 + h - 26, w - 6, 20, true, subtleColors[1]);
         drawIconById(70, x + 12, 92 + h - 24);
         g.setColor(colorDefault);
         input.drawPlainString(g, new StringBuffer().append("").append(Game.team.getMoney()).toString(), x + w * 3 / 5, 92 + h - 16,
               Input.anchorCenter);
      }
      drawItemGrid(g, x + 10, 102, items, showCount, scroll, selected, true, 4, rows, cols, -1, -1, tick, true, (byte) 0);
   }

   /**
    * Battle skill picker: list, scrollbar, description, cost against available energy, and
    * remaining uses. The list and cursor are drawn only when selected is a valid index.
    */
   public static void drawSkillSelect(Graphics g, Hero hero, Monster[] skills, String text, int scroll, int selected, int tick, boolean[] usable) {
      int x = panelX + (panelWidth - 160) / 2;
      drawPatternPanel(g, x, 90, 160, 160);
      drawFramedPanel(g, x, 90, 160, 160, 2);
      int count = skills.length;
      int visible = Math.min(4, count);
      int rowX = x + 7;
      drawScrollbar(g, selected, count, rowX + 136, 97, 88);
      if (selected >= 0 && selected < count) {
         int boxX = x + 2;
         input.drawLayeredFrame(g, boxX, 190, 156, 40, subtleColors, true);
         drawTextInBoxWithColors(g, tick * 2, text, boxX, 190, 156, 40);
         Monster skill = skills[selected];
         input.drawOutlinedText(g, (skill.rowPos != 0 || skill.goldGain != 0) ? "\u7cbe\uff1a" : "\u6c14\uff1a", boxX + 5, 238, Input.anchorLeftMiddle, infoTextColors, true);
         // Cost is maxMp * rowPos / 100 + goldGain for an MP cost and maxRage * colPos / 100 + dropRate
         // otherwise, taken as an absolute value. Example: maxMp 200, rate 10 and base 5 cost 25.
         int cost = Math.abs((skill.rowPos != 0 || skill.goldGain != 0) ? ((Combatant) hero).maxMp * skill.rowPos / 100 + skill.goldGain
               : ((Combatant) hero).maxRage * skill.colPos / 100 + skill.dropRate);
         int available = Math.abs((skill.rowPos != 0 || skill.goldGain != 0) ? hero.mp : ((Combatant) hero).rage);
         // The cost is right-aligned and the available amount left-aligned at the same x, so
         // together they read "cost/available"; the available amount uses font 2 when it is too
         // low.
         drawNumberText(g, (byte) 4, 0, new StringBuffer().append(cost).append("/").toString(), boxX + 60, 236, (byte) 1);
         drawNumber(g, available < cost ? (byte) 2 : (byte) 4, 0, available, boxX + 60, 236, (byte) 0);
         input.drawOutlinedText(g, "\u4f59\uff1a", boxX + 80 + 10, 238, Input.anchorLeftMiddle, infoTextColors, true);
         String remaining = "-";
         // A minHp of zero or less shows "-". Otherwise the remaining count is minHp minus
         // the uses recorded at the skill's turnCount index, shown in font 2 when it reaches "0".
         if (skill.minHp > 0) {
            remaining = new StringBuffer().append("").append(skill.minHp - hero.skillUseCounts[skill.turnCount]).toString();
         }
         drawNumberText(g, remaining.equals("0") ? (byte) 2 : (byte) 5, 0, remaining, boxX + 120, 236, (byte) 0);
         for (int i = 0; i < visible; i++) {
            drawSelectBar(g, rowX, 102 + 22 * i, 136);
            if (scroll + i == selected) {
               g.setColor(16711680);
            } else {
               g.setColor(16372389);
            }
            // The unusable color is set after the selection color, so an unusable skill is always
            // grayed out, even when selected.
            if (!usable[scroll + i]) {
               g.setColor(6710886);
            }
            int rowY = 97 + 22 * i + 11;
            input.drawTextDefault(g, skills[scroll + i].name, rowX + 22, rowY, Input.anchorLeftMiddle);
            drawItemSlot(g, skills[scroll + i], rowX, rowY - 9, 0, scroll + i == selected);
         }
         int cursorY = 97 + 22 * (selected - scroll) + 11;
         int bob = tick % 4 / 2;
         drawIconById(-2, rowX - 10 - bob, cursorY + 1 + bob);
      }
   }

   /**
    * Clears the screen and draws one of two CG images centered at a quarter of the free height,
    * then rising smoke over it. initSmoke must have allocated the smoke particles first.
    */
   public static void drawCgScene(Graphics g, String text, int unused, int index) {
      Input.instance.flushScreen();
      Image image = GameUtils.getUiImage(index == 0 ? "/cg1.png" : "/cg2.png");
      int top = (320 - image.getHeight()) / 4;
      g.drawImage(image, 240 / 2, top, Input.anchorTopCenter);
      drawSmokeParticles(top, image.getHeight());
   }

   /**
    * Loads the particle image and creates lightCount fresh particles. setLightOn calls this every
    * time light is switched on, so positions restart.
    */
   private static void initLightParticles() {
      particleImage = GameUtils.getUiImage("/u_lizi.png");
      lightParticles = new short[lightCount][5];
      for (int i = 0; i < lightParticles.length; i++) {
         resetLightParticle(i);
      }
   }

   /**
    * Respawns a light particle above the screen, at up to half of lightMaxY above y 0, with a
    * random sprite, drift direction and fall speed of 1 or 2.
    */
   private static void resetLightParticle(int i) {
      short[] particle = lightParticles[i];
      particle[0] = (short) (GameUtils.randomBetween(0, lightRangeX) + 240 / 2);
      lightParticles[i][1] = (short) GameUtils.randomBetween(-lightMaxY / 2, 0);
      lightParticles[i][2] = (short) GameUtils.randomUpTo(lightSpriteRects.length - 1);
      lightParticles[i][3] = (short) GameUtils.randomBetween(-1, 1);
      lightParticles[i][4] = (short) GameUtils.randomBetween(1, 2);
   }

   /**
    * Moves each light particle down by its speed and sideways by its direction times a random 1 to
    * 4 px. It flips the direction when randomUpTo(20 - sprite index) returns 0, and respawns
    * particles that leave the allowed area instead of drawing them.
    */
   private static void drawLightParticles(Graphics g) {
      if (particleImage == null) {
         initLightParticles();
      }
      Image image = particleImage;
      for (int i = 0; i < lightParticles.length; i++) {
         if (GameUtils.randomUpTo(20 - lightParticles[i][2]) == 0) {
            lightParticles[i][3] *= -1;
         }
         lightParticles[i][0] += lightParticles[i][3] * GameUtils.randomBetween(1, 4);
         lightParticles[i][1] += lightParticles[i][4];
         if (lightParticles[i][0] + 20 >= lightMinX && lightParticles[i][1] + 20 <= lightMaxY) {
            int[] rect = lightSpriteRects[lightParticles[i][2]];
            input.drawImageRegion(image, rect[0], rect[1], rect[2], rect[3], Input.combineFlags(false, false), lightParticles[i][0],
                  lightParticles[i][1], 0);
         } else {
            resetLightParticle(i);
         }
      }
   }

   /**
    * Stores the switch and allocates the 20 streaks on first use; later calls keep the existing
    * positions.
    */
   public static void setStreakOn(boolean on) {
      streakOn = on;
      if (streakParticles == null) {
         streakParticles = new int[20][4];
         for (int i = 0; i < streakParticles.length; i++) {
            resetStreak(i);
         }
      }
   }

   /**
    * Stores the switch and allocates the 120 snow particles on first use; later calls keep the
    * existing positions.
    */
   public static void setSnowOn(boolean on) {
      snowOn = on;
      if (snowParticles == null) {
         snowParticles = new int[120][5];
         for (int i = 0; i < snowParticles.length; i++) {
            resetSnow(i);
         }
      }
   }

   public static void setLightOn(boolean on) {
      if (on) {
         initLightParticles();
      }
      lightOn = on;
   }

   /**
    * Reloads the particle image on every call and allocates 10 flame particles on first use.
    */
   public static void setFlameOn(boolean on) {
      flameOn = on;
      particleImage = GameUtils.getUiImage("/u_lizi.png");
      if (flameParticles == null) {
         flameParticles = new int[10][5];
         for (int i = 0; i < flameParticles.length; i++) {
            resetFlameParticle(i);
         }
      }
   }

   /**
    * Starts a flame particle one screen below the bottom (y 320 to 640) at a random x, drifting
    * sideways by up to 1 px and rising 1 to 3 px per frame.
    */
   public static void resetFlameParticle(int i) {
      flameParticles[i][4] = GameUtils.randomBetween(0, flameSpriteRects.length - 1);
      flameParticles[i][0] = GameUtils.randomBetween(0, 240);
      flameParticles[i][1] = GameUtils.randomBetween(0, 320) + 320;
      flameParticles[i][2] = GameUtils.randomBetween(-1, 1);
      flameParticles[i][3] = GameUtils.randomBetween(-1, -3);
   }

   /**
    * Moves every flame particle and respawns it below the screen once it passes the top edge.
    */
   private static void drawFlameParticles() {
      for (int i = 0; i < flameParticles.length; i++) {
         flameParticles[i][0] += flameParticles[i][2];
         flameParticles[i][1] += flameParticles[i][3];
         if (flameParticles[i][1] < 0) {
            resetFlameParticle(i);
         } else {
            int[] rect = flameSpriteRects[flameParticles[i][4]];
            input.drawImageRegion(particleImage, rect[0], rect[1], rect[2], rect[3], Input.combineFlags(false, false), flameParticles[i][0],
                  flameParticles[i][1], 0);
         }
      }
   }

   /**
    * Loads the particle image and allocates 30 smoke particles on first use. Each is spawned like
    * a flame and then moved up by half a screen, so smoke reaches the image sooner.
    */
   public static void initSmoke(boolean on) {
      particleImage = GameUtils.getUiImage("/u_lizi.png");
      if (smokeParticles == null) {
         smokeParticles = new int[30][5];
         for (int i = 0; i < smokeParticles.length; i++) {
            resetSmokeParticle(i);
            smokeParticles[i][1] = smokeParticles[i][1] - 320 / 2;
         }
      }
   }

   private static void resetSmokeParticle(int i) {
      smokeParticles[i][4] = GameUtils.randomBetween(0, smokeSpriteRects.length - 1);
      smokeParticles[i][0] = GameUtils.randomBetween(0, 240);
      smokeParticles[i][1] = GameUtils.randomBetween(0, 320) + 320;
      smokeParticles[i][2] = GameUtils.randomBetween(-1, 1);
      smokeParticles[i][3] = GameUtils.randomBetween(-1, -3);
   }

   /**
    * Smoke above the image top is respawned. Only particles between top and 16 px above the image
    * bottom are drawn, which keeps the smoke inside the picture.
    */
   private static void drawSmokeParticles(int top, int height) {
      for (int i = 0; i < smokeParticles.length; i++) {
         smokeParticles[i][0] += smokeParticles[i][2];
         smokeParticles[i][1] += smokeParticles[i][3];
         if (smokeParticles[i][1] < top) {
            resetSmokeParticle(i);
         } else if (smokeParticles[i][1] < top + height - 16) {
            int[] rect = smokeSpriteRects[smokeParticles[i][4]];
            input.drawImageRegion(particleImage, rect[0], rect[1], rect[2], rect[3], Input.combineFlags(false, false), smokeParticles[i][0],
                  smokeParticles[i][1], 0);
         }
      }
   }

   private static void resetStreak(int i) {
      streakParticles[i][1] = GameUtils.randomBetween(0, -320);
      streakParticles[i][0] = GameUtils.randomBetween(0, 240 + 320);
      streakParticles[i][2] = -7;
      streakParticles[i][3] = 10;
   }

   /**
    * Snow starts with a random x, sideways drift of -2 to 2, fall speed 1 or 2 and diameter 1 or
    * 2.
    */
   private static void resetSnow(int i) {
      snowParticles[i][1] = GameUtils.randomUpTo(-320);
      snowParticles[i][0] = GameUtils.randomUpTo(240);
      snowParticles[i][2] = GameUtils.randomBetween(-2, 2);
      snowParticles[i][3] = GameUtils.randomBetween(1, 2);
      snowParticles[i][4] = GameUtils.randomUpTo(2) + 1;
   }

   /**
    * Advances and draws all enabled weather layers in one pass, then records the camera x for the
    * next frame's compensation. Streaks and snow share the color set here.
    */
   public static void drawWeather(Graphics g) {
      g.setColor(15132390);
      if (streakOn) {
         for (int i = 0; i < streakParticles.length; i++) {
            // 随镜头横移补偿位置
            streakParticles[i][0] += streakParticles[i][2] + (lastCameraX - Game.currentScreen.camX);
            // Streaks fall 2 px faster than their own 10 px step and are respawned once they pass
            // the bottom or the left edge.
            streakParticles[i][1] += streakParticles[i][3] + 2;
            if (streakParticles[i][1] > 320 || streakParticles[i][0] < 0) {
               resetStreak(i);
            }
            // Each streak is drawn as a line along its own velocity, from (x, y) to (x - 7, y +
            // 10).
            g.drawLine(streakParticles[i][0], streakParticles[i][1], streakParticles[i][0] + streakParticles[i][2],
                  streakParticles[i][1] + streakParticles[i][3]);
         }
      }
      if (snowOn) {
         for (int i = 0; i < snowParticles.length; i++) {
            snowParticles[i][0] += snowParticles[i][2] + (lastCameraX - Game.currentScreen.camX);
            snowParticles[i][1] += snowParticles[i][3];
            // The modulus wraps flakes that pass the right or bottom edge back to the start.
            snowParticles[i][0] = snowParticles[i][0] % 240;
            snowParticles[i][1] = snowParticles[i][1] % 320;
            g.fillArc(snowParticles[i][0], snowParticles[i][1], snowParticles[i][4], snowParticles[i][4], 0, 360);
         }
      }
      if (lightOn) {
         drawLightParticles(g);
      }
      if (flameOn) {
         drawFlameParticles();
      }
      if (Game.currentScreen != null) {
         lastCameraX = Game.currentScreen.camX;
      }
   }

   /**
    * Draws the confirm caption in the bottom-left corner in a fixed three-color style.
    */
   public static void drawConfirmKey(Graphics g) {
      input.drawFontText(g, "\u786e\u5b9a", 10, 320 - 24, 0, new int[]{-1, 3355443, 0});
   }

   /**
    * Reward popup over the current screen listing items in quality colors, then the money gained.
    * A box image blinks in the corner while showBox is set and the caller toggles blink.
    */
   public static void drawRewardDialog(Graphics g, Monster[] items, int money, boolean showBox, boolean blink) {
      drawCurrentScreen(g);
      int w = 90;
      for (int i = 0; i < items.length; i++) {
         w = Math.max(w, items[i].name.length() * Input.fontCharWidth + 30);
      }
      // Height is 20 px per item plus 40, so it is never under 40. Example: 2 items give h 80 and
      // y (320 - 80) >> 1 = 120.
      int h = Math.max(40, 20 * items.length + 40);
      int x = 240 - w >> 1;
      int y = 320 - h >> 1;
      drawInsetBoxPanel(g, -870247424, x, y, w, h, true);
      for (int i = 0; i < items.length; i++) {
         drawItemSlotWithFrame(g, x + 7, y + i * 20 + 7, items[i], 0);
         g.setColor(qualityColors[items[i].tier]);
         input.drawPlainString(g, items[i].name, x + 27 - 2, y + i * 20 + 17, Input.anchorLeftMiddle);
      }
      input.drawBox(g, x + 3, y + h - 28 - 2, w - 6, 20, true, 5916737);
      drawIconById(70, x + 13, y + h - 28);
      g.setColor(-1);
      input.drawPlainString(g, new StringBuffer().append("+").append(money).toString(), x + w / 2, y + h - 28 - 2 + 10, Input.anchorCenter);
      if (showBox && blink) {
         g.drawImage(GameUtils.getUiImage("/u_box.png"), x + w - 5, y + h - 5, Input.anchorCenter);
      }
   }

   /**
    * Off-screen pointer from one actor toward another. Nothing is drawn when they are within 120
    * px horizontally and 160 px vertically. Otherwise an arrow pointing in one of eight directions
    * is clamped inside the screen and bounces along its direction.
    */
   public static void drawTargetArrow(Graphics g, Actor from, Actor to) {
      int fromX = from.posX;
      int fromY = from.posY;
      int toX = to.posX;
      int toY = to.posY;
      int dx = fromX - toX;
      int dy = fromY - toY;
      int direction = GameUtils.directionFromAngle(GameUtils.angleBetween(fromX, fromY, toX, toY));
      if (arrowImage == null) {
         arrowImage = GameUtils.getUiImage("/u_43.png");
      }
      int frameW = arrowImage.getWidth() / 3;
      int height = arrowImage.getHeight();
      if (Math.abs(dx) < 120 && Math.abs(dy) < 160) {
         return;
      }
      // The arrow sits three quarters of the way from the target toward the from actor, converted
      // to screen coordinates with the camera.
      int arrowX = dx * 3 / 4 + to.posX - Game.currentScreen.camX;
      int arrowY = dy * 3 / 4 + to.posY - Game.currentScreen.camY;
      // Clamping keeps the whole arrow frame on screen, so it stays visible at the screen edge.
      int clampedX = GameUtils.clamp(arrowX, frameW, 240 - frameW);
      int clampedY = GameUtils.clamp(arrowY, height, 320 - height);
      // For each of the eight directions, frames picks one of three arrow cells and flips picks
      // the transform, so diagonals and opposite directions reuse the same art.
      int[] frames = {1, 2, 0, 2, 1, 2, 0, 2};
      boolean[][] flips = {{true, false}, {true, false}, {false, false}, {false, false}, {false, false}, {false, true},
            {false, true}, {true, true}};
      int[][] steps = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
      arrowTick++;
      // The cycle 0, -1, 0, 1 moves the arrow one pixel back and forth along its direction vector
      // each call.
      int bounce = (new int[]{0, -1, 0, 1})[arrowTick % 4];
      int drawX = clampedX + steps[direction][0] * bounce;
      int drawY = clampedY + steps[direction][1] * bounce;
      input.drawImageRegion(arrowImage, frameW * frames[direction], 0, frameW, height, Input.combineFlags(flips[direction][0], flips[direction][1]),
            drawX - frameW / 2, drawY - height / 2, 0);
   }

   public static void drawBattleResult(Graphics g, int[] exp, int money, Monster[] items, int unused, int scroll, int visibleRows, int[] extra) {
      int x = panelX + (panelWidth - 164) / 2;
      drawWindowFrame(g, x, 69, 164, 181);
      int[] boxColors = {8148033, 2758407};
      if (!BattleScene.battleMode) {
         Image image = GameUtils.getUiImage("/u_44.png");
         input.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x + 2, 79, 0);
         input.drawFontText(g, "\u524d\u9635\u7ecf\u9a8c", x + 75, 72, 0, normalTextColors);
         input.drawLayeredRoundRect(g, x + 50, 86, 100, 18, boxColors);
         g.setColor(16372389);
         input.drawPlainString(g, new StringBuffer().append("").append(exp[0] * Game.expRate).toString(), x + 100, 95, Input.anchorCenter);
         input.drawFontText(g, "\u540e\u9635\u7ecf\u9a8c", x + 75, 106, 0, normalTextColors);
         input.drawLayeredRoundRect(g, x + 50, 120, 100, 18, boxColors);
         g.setColor(16372389);
         input.drawPlainString(g, new StringBuffer().append("").append(exp[1] * Game.expRate).toString(), x + 100, 129, Input.anchorCenter);
      } else {
         input.drawFontText(g, "\u524d\u9635\u7ecf\u9a8c", x + 82, 72, Input.anchorTopCenter, normalTextColors);
         input.drawLayeredRoundRect(g, x + 30, 86, 104, 18, boxColors);
         g.setColor(16372389);
         input.drawPlainString(g, new StringBuffer().append("").append(exp[0] * Game.expRate).toString(), x + 82, 95, Input.anchorCenter);
         input.drawFontText(g, "\u540e\u9635\u7ecf\u9a8c", x + 82, 106, Input.anchorTopCenter, normalTextColors);
         input.drawLayeredRoundRect(g, x + 30, 120, 104, 18, boxColors);
         g.setColor(16372389);
         input.drawPlainString(g, new StringBuffer().append("").append(exp[1] * Game.expRate).toString(), x + 82, 129, Input.anchorCenter);
      }
      g.setColor(boxColors[0]);
      input.drawLineCurrentColor(g, x + 13, 145, x + 164 - 13, 145);
      int[] listColors = {8148033, 12818810, 7364168};
      input.drawLayeredRoundRect(g, x + 10, 152, 143, 82, listColors);
      // The 80 px list area is split evenly. Example: 4 visible rows are 20 px apart, starting at
      // y 165.
      int rowH = 80 / visibleRows;
      for (int i = 0; i < visibleRows; i++) {
         int rowY = i * rowH + 69 + 83 + 13;
         int line = i + scroll;
         // 第 0 行为标题，第 1 行为金钱，其后为物品
         if (line == 0) {
            input.drawFontText(g, "\u6218\u6597\u5956\u52b1\uff1a", x + 20, rowY, Input.anchorLeftMiddle, emptyColors);
         } else if (line == 1) {
            input.drawFontText(g, "\u91d1\u94b1\uff1a", x + 20, rowY, Input.anchorLeftMiddle, emptyColors);
            g.setColor(-1);
            input.drawPlainString(g, new StringBuffer().append("").append(money).toString(), x + 60, rowY + 0, Input.anchorLeftMiddle);
         } else if (line - 2 >= 0 && line - 2 < items.length) {
            drawItemSlotWithFrame(g, x + 14, rowY - 7, items[line - 2], 0);
            drawDigits(g, (byte) 4, -1, GameMenus.encodeNumber(items[line - 2].rank), x + 14 + 16, rowY - 7 + 9, (byte) 1);
            g.setColor(qualityColors[items[line - 2].tier]);
            input.drawPlainString(g, items[line - 2].name, x + 40 - 6, rowY + 1, Input.anchorLeftMiddle);
         }
      }
      // The scrollbar count is the number of scroll positions. Example: 5 items make 7 lines; with
      // 4 visible rows scroll ranges over 0 to 3, so the count is 4.
      if (items.length + 2 > visibleRows) {
         drawScrollbar(g, scroll, items.length + 2 - visibleRows + 1, x + 164 - 30 + 4, 159, 70);
      }
   }

   /**
    * Black bars above y 25 and from y 170 down; the lower rectangle reaches past the screen bottom
    * and is clipped.
    */
   public static void drawLetterbox(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 25);
      g.fillRect(0, 170, 240, 320);
   }

   /**
    * Typewriter reveal of lines start to start + count - 1 in the current color, one character at
    * a time. It stops and returns false once the running counter passes limit after drawing a
    * character, and returns true when the whole range was drawn within limit.
    */
   public static boolean drawTypewriter(Graphics g, int limit, String[] lines, int x, int y, int w, int h, int start, int count) {
      int shown = 0;
      g.setColor(-1);
      for (int line = start; line < lines.length + start && line < lines.length && line < start + count; line++) {
         int charX = x;
         for (int i = 0; i < lines[line].length(); i++) {
            g.drawChar(lines[line].charAt(i), charX, y + (line - start) * Input.lineHeight, 0);
            charX += Input.smallFont.charWidth(lines[line].charAt(i));
            shown++;
            if (shown > limit) {
               return false;
            }
         }
      }
      return true;
   }
}
