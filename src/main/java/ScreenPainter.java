/*
 * Draws the game's panels, lists, dialogs, battle overlay and particle effects onto a fixed 176 by
 * 208 screen, using the shared Renderer in font plus direct Graphics calls. Every member is
 * static, so sprites, particle arrays, clip offsets and the text colour are state shared across
 * calls. loadBanners and loadSpriteSet create sprites that later drawing methods use without null
 * checks, and releaseSprites and releaseSpriteSet drop them again. Whole screens are built from
 * small helpers such as drawFrame, drawSlotGridBorder, drawIcon, drawDigitIcons and
 * drawTabButtons, which fetch their images by path through Util.loadImage on every call. Layouts
 * are mostly absolute pixel positions within that fixed screen.
 */

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenPainter {

	/**
	 * Read once from Game.renderer when this class initialises, so a later reassignment of
	 * Game.renderer is not seen by any method here.
	 */
	public static Renderer font = Game.renderer;
	/**
	 * Both arguments are 176, so the width is 176, marginX below works out to 0 and rightEdgeX to
	 * 176; every layout that adds marginX therefore starts at the left screen edge.
	 */
	public static final int screenWidth = Math.min(176, 176);
	public static final int marginX = (176 - screenWidth) / 2;
	public static final int rightEdgeX = marginX + screenWidth;
	/**
	 * The colour that an '@' in drawTextWrapped returns to; currentTextColor starts from it.
	 */
	public static int defaultTextColor = 16439205;
	/**
	 * Persists between drawTextWrapped calls, so a '#' colour switch that is not closed by '@'
	 * carries over into the next wrapped text drawn.
	 */
	public static int currentTextColor = defaultTextColor;

	public static Sprite[] monsterSprites;
	private static Sprite ringSprite;
	public static Sprite selectorSprite;
	private static Sprite pointerSprite;
	private static Image loadingImage;

	/**
	 * Outline gradient used by drawFrameBox and drawTranslucentFrame.
	 */
	public static final int[] frameColors = { 5445632, 12094301, 5445632, 1509121 };
	private static final int[] nameTagColors = { 16777215, 9260587 };
	private static final int[] highlightColors = { 16776960, 16748288 };
	public static final int[] panelColors = { 5774080, 11366202, 5774080 };
	public static final int[] barColors = { 10766346, 16767392, 16289841 };
	public static final int[] headerColors = { 5774080, 11366202, 5774080, 7364168 };
	public static final int[] warmColors = { 4529415, 16757616, 4469012 };
	private static final String[] mainMenuLabels = { "\u4eba\u7269", "\u884c\u56ca", "\u7ecf\u8109", "\u6cd5\u5b9d",
			"\u6280\u80fd", "\u961f\u4f0d", "\u4efb\u52a1" };
	private static final String[] shopMenuLabels = { "\u953b\u9020", "\u5546\u5e97", "\u7cfb\u7edf" };
	private static final int[] labelColors = { 16777215, 3083008 };
	private static final int[] panelGradient = { 1771777, 2233859 };
	private static final int[] tripleGradient = { 11357704, 16098129, 7429961 };
	private static final int[] darkGradient = { 1837313, 4534294 };
	private static final int[] buttonGradient = { 16777215, 8726018 };
	private static final int[] slotGradient = { 3547157, 7232582 };
	private static final int[] activeLabelColors = { 7798662, 337153 };
	private static final int[] orangeGradient = { 16744316, 4325890 };
	/**
	 * Written by setDrawOffset as the anchored top-left corner and read straight afterwards by
	 * drawRoleSlot; because the pair is shared static state, the values only mean something
	 * between those two calls.
	 */
	public static int clipOffsetX = 0;
	public static int clipOffsetY = 0;
	private static final int[] cornerColors = { 4529415, 16107356, 13256460 };
	/**
	 * drawTabItem shows entry option for any option below 20, and drawTabHeader maps label text
	 * back to its index here, so the order of this array is part of the button numbering.
	 */
	private static final String[] buttonLabels = { "\u6280\u80fd", "\u66f4\u6362", "\u67e5\u770b", "\u64cd\u4f5c",
			"\u8d2d\u4e70", "\u953b\u9020", "\u70b9\u64ad", "\u6311\u6218", "\u786e\u8ba4", "\u53d6\u6d88",
			"\u786e\u5b9a", "\u8fd4\u56de" };
	private static final int[] buttonTextColors = { 16777215, 9712647 };
	/**
	 * One {width, height} glyph cell per digit style; drawDigitIcons indexes both this and
	 * iconPaths with the same type, so the two arrays must stay the same length and order. Style
	 * 5, for example, cuts 6 by 7 cells from iconPaths[5].
	 */
	public static final byte[][] charSpans = { { 5, 7 }, { 5, 7 }, { 6, 7 }, { 6, 7 }, { 5, 7 },
			{ 6, 7 }, { 6, 8 }, { 16, 20 }, { 21, 40 }, { 16, 20 }, { 16, 20 }, { 17, 19 } };
	private static final String[] iconPaths = { "/u_10.png", "/u_11.png", "/u_12.png", "/u_13.png", "/u_14.png",
			"/u_15.png", "/u_40.png", "/u_numlose.png", "/u_numbh.png", "/u_numadd.png", "/u_numaddmp.png",
			"/u_bat.png" };
	public static final int[] blueGradient = { 1990798, 6216920, 4825759 };
	/**
	 * Indexed by the style bytes below; entry 2 holds only two colours and is drawn by the
	 * filled-gradient branch of drawButtonBox.
	 */
	private static final int[][] buttonStyles = { { 2894892, 6188104, 5592405 }, { 535608, 6216920, 16756333 },
			{ 535608, 2706003 }, { 535608, 6216920, 4825759 } };
	/**
	 * These values double as indexes into buttonStyles and into the title colour table of
	 * drawTitledPanel, so they must stay 0 to 3.
	 */
	public static byte styleNormal = 0;
	public static byte styleSelected = 1;
	public static byte styleFlat = 2;
	public static byte styleAlt = 3;
	private static final int[] borderGradient = { 5773824, 11366202 };
	private static final String[] extraImagePaths = { "/u_26.png" };
	private static final int[] slotColors = { 7364168, 13980717 };
	private static final int[] fieldColors = { 5708288, 7429961 };
	public static final int[] shadowColors = { 2563352, 4140326, 0 };
	private static final int[] rarityColors = { 16777215, 65280, 96767, 16711935, 16744448 };
	private static int[] warmGradient = { 16777215, 16740404 };
	private static final int[] coolGradient = { 35197, 2706003, 9568246, 2220753 };
	public static final int[] lightGradient = { 16777215, 8726017 };
	public static final int[] accentGradient = { 14638943, 3082497 };
	public static final int[] textGradient = { 16777215, 3082497, 10053222 };
	private static final int[] pinkGradient = { 16510118, 9712647 };
	private static final int[] dialogGradient = { 11357703, 16032593, 7035203 };
	private static final int[] selectedGradient = { 16777215, 3083264 };
	private static final int[] unselectedGradient = { 16777215, 8726018 };
	private static Sprite[] roleSprites;
	public static Image mapImage = null;
	private static final int[] listGradient = { 8082240, 2891269 };
	private static final int[] gaugeGradient = { 16439205, 16439205 };
	/**
	 * When set, drawFrameWithShake paints the screen black instead of the battle map.
	 */
	public static boolean suspendDrawing = false;
	/**
	 * Counted down once per drawFrameWithShake frame; while it is still above zero after the
	 * decrement, the map jitters by 2 px in the enabled directions, alternating sign each frame.
	 */
	public static int shakeOffset = 0;
	public static boolean shakeVertical = false;
	public static boolean shakeHorizontal = false;
	/**
	 * Frames of full-screen flash left; while positive the map is not drawn and drawFrameWithShake
	 * fills the screen with flashColor or black.
	 */
	public static int flashCounter = 0;
	public static int flashColor = 0;
	/**
	 * Settings read by resetParticle when it places particles.
	 */
	private static short particleCount = 10;
	private static short particleStartX = 0;
	private static short particleRangeX = 176;
	private static short particleRangeY = 208;
	/**
	 * Each row is {x, y, rect index, dx, dy} as written by resetParticle.
	 */
	private static short[][] particles;
	/**
	 * Source rectangles {x, y, w, h} inside the particle image; resetParticle picks a random index
	 * into this table, sparkles use itemIconRects and falling leaves fallingIconRects.
	 */
	private static final int[][] skillIconRects = { { 0, 0, 19, 16 }, { 0, 16, 19, 16 }, { 0, 32, 19, 16 },
			{ 0, 48, 19, 16 } };
	private static final int[][] itemIconRects = { { 0, 64, 19, 16 }, { 0, 80, 19, 16 }, { 0, 96, 19, 16 },
			{ 0, 108, 19, 16 } };
	private static final int[][] fallingIconRects = { { 0, 124, 19, 16 }, { 0, 140, 19, 16 }, { 0, 156, 19, 16 } };
	private static Image particleImage;
	/**
	 * sparkles and fallingLeaves rows hold {x, y, dx, dy, rect index}; smokeParticles rows {x, y,
	 * -7, 10}; dustParticles rows {x, y, dx, dy, value from 1 to 2}.
	 */
	private static int[][] sparkles;
	private static int[][] fallingLeaves;
	private static int[][] smokeParticles;
	private static int[][] dustParticles;
	private static int idleTimer = 0;
	public static boolean effectEnabled;
	public static boolean dustEnabled;
	public static boolean leafEnabled;
	public static boolean sparkEnabled;
	/**
	 * Incremented on every drawArrowPointer call and used to pick the arrow's four-step bob.
	 */
	private static int hintTick = 0;
	private static Image arrowImage;

	/**
	 * Paints Game.scene after letting it update, through the same path as drawScene.
	 */
	public static void drawBackground(Graphics g) {
		drawScene(g, Game.scene);
	}

	public static void drawScene(Graphics g, Scene s) {
		drawSceneWithUpdate(g, s, true);
	}

	/**
	 * Returns without drawing when the scene or its map or layers are missing. The update runs
	 * before paint so the frame shows the new state; drawDetailPanel passes false to keep the
	 * scene frozen behind its panel.
	 */
	public static void drawSceneWithUpdate(Graphics g, Scene s, boolean update) {
		if (s == null || s.map == null || s.layers == null) {
			return;
		}
		if (update) {
			s.update();
		}
		s.paint(g);
	}

	/**
	 * Drops the images of scene layers whose path starts with "/a_rolehead" and lazily creates the
	 * ring and pointer sprites. drawSkillSlots and drawCharacterPage use ringSprite and
	 * pointerSprite without null checks, so this must have run before those screens are drawn.
	 */
	public static void loadBanners() {
		for (int i = 0; i < Game.scene.layers.length; i++) {
			if (Game.scene.layers[i] != null
					&& Game.scene.layers[i].path.startsWith("/a_rolehead")) {
				// Clearing the layer's image reference before unloading lets releaseSprites
				// recognise the layer later and read its image again.
				Game.scene.layers[i].image = null;
				Util.unloadImage(Game.scene.layers[i].path + Game.scene.layers[i].suffix, false);
			}
		}
		if (ringSprite == null)
			ringSprite = new Sprite("/a_quan", 0, true);
		if (pointerSprite == null)
			pointerSprite = new Sprite("/a_zhizhen", 0, true);
	}

	/**
	 * Releases the monster, ring, selector and pointer sprites, clears renderer cache 0 and Util
	 * group 2, then reads back any scene layer image that is null, which restores the layers
	 * loadBanners unloaded. The null checks let it run even if some sprites were never created.
	 */
	public static void releaseSprites() {
		if (monsterSprites != null) {
			for (int i = 0; i < monsterSprites.length; i++) {
				monsterSprites[i].release();
			}
		}
		// Nulled after the loop so drawFormation rebuilds all seven sprites the next time it runs.
		monsterSprites = null;
		if (ringSprite != null) {
			ringSprite.release();
			ringSprite = null;
		}
		if (selectorSprite != null) {
			selectorSprite.release();
			selectorSprite = null;
		}
		if (pointerSprite != null) {
			pointerSprite.release();
			pointerSprite = null;
		}

		font.clearCache(0);
		Util.releaseGroup(2);
		// Only layers whose image is null are reloaded, so layers still holding an image are left
		// as they are.
		Layer[] layers = Game.scene.layers;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null && layers[i].image == null) {
				System.out.println("exit menu and readImage "
						+ layers[i].path);
				layers[i].image = Util.readImage(layers[i].path, layers[i].suffix);
			}
		}
	}

	/**
	 * Shows up to four rows starting at firstItem. Each row's current value,
	 * levelStr[item][levelArr[item]], picks its display: a leading digit gives a small bar graph
	 * of all levels, "V" or "X" gives a pair of toggle labels with icons 60 and 61 marking which
	 * side is set, and any other text is drawn as it is. The lower box scrolls
	 * nextLevels[selIndex], and the scroll bar follows selIndex over all levelArr entries.
	 */
	public static void drawSkillPanel(Graphics g, int firstItem,
			int selIndex, int[] levelArr, String[] titles,
			String[][] levelStr, String[][] nextLevels, int animTime) {

		int panelWidth = 156;
		int panelHeight = 150;
		// With marginX 0 this is (176 - 156) / 2 = 10.
		int panelX = marginX + (screenWidth - panelWidth) / 2;
		int panelY = 36;
		drawHeaderBar(g, (byte) 2, (byte) 20, (byte) 22);
		drawFrame(g, panelX, panelY, panelWidth, panelHeight);
		font.drawRectOutline(g, panelX + 4, 40, 148, 142, 5774080);

		int contentX = panelX + 10 - 2;
		int contentY = 44;

		int lineHeight = 24;
		int fieldWidth = 124;
		// The count is capped at four rows but the rows read index firstItem + i, so the caller
		// must keep firstItem + count within titles, levelArr and levelStr.
		int count = Math.min(4, levelArr.length);

		for (int i = 0; i < count; i++) {
			int itemY = contentY + lineHeight * i;
			int itemIndex = firstItem + i;

			font.fillGradient(g, contentX, itemY, fieldWidth, 20, fieldColors, true);
			int[] textColors = itemIndex == selIndex ? pinkGradient : lightGradient;
			font.drawShadowText(g, titles[itemIndex],
					contentX + 30, itemY + 10,
					Renderer.anchorCenter, textColors);

			if (itemIndex == selIndex) {
				// Icon -2 is the whole u_8 image, used across this class as the pointer left of
				// the selected row.
				drawIcon(-2, contentX - 10 - 6, itemY + 5);
			}

			int valueIndex = levelArr[itemIndex];
			String levelText = levelStr[itemIndex][valueIndex];
			// A value that starts with a digit selects the bar-graph display.
			if (Character.isDigit(levelText.charAt(0))) {
				int levelCount = levelStr[itemIndex].length;
				// One colour per level, blended between the two given colours, so each reached bar
				// gets its own shade.
				int[] progressColors = Util.makeGradient(levelCount,
						15969394, 11692075);
				// One bar per level except the last. Bar j is 4 px right of the previous one and
				// its height is the leading digit of levelStr[item][j] plus 6, so an entry
				// starting with "3" gives a 9 px bar whose bottom sits at itemY + 18.
				for (int j = 0; j < levelCount - 1; j++) {
					int barHeight = (levelStr[itemIndex][j].charAt(0) - '0') * 1 + 6;
					// Only levels below the current one get their 2 px inner fill; the outline is
					// drawn for every level.
					if (j < levelArr[itemIndex]) {
						font.drawRectColor(g, contentX + fieldWidth - 45 + j
								* 4 + 1, itemY + 20 - 2 - barHeight + 1,
								2, barHeight - 2, true,
								progressColors[j]);
					}

					font.drawRectOutline(g, contentX + fieldWidth - 45 + j * 4,
							itemY + 20 - 2 - barHeight, 4, barHeight,
							5708288);
				}
			} else if (!levelText.equals("V") && !levelText.equals("X")) {
				font.drawShadowText(g, levelText,
						contentX + fieldWidth - 30, itemY + 10, Renderer.anchorCenter,
						textColors);
			} else {
				font.drawShadowText(g, "开", contentX + 70,
						itemY + 10, Renderer.anchorLeft, textColors);
				font.drawShadowText(g, "关", contentX + 70 + 26,
						itemY + 10, Renderer.anchorLeft, textColors);
				// "V" puts icon 60 under the first label and 61 under the second; "X" swaps them.
				if (levelText.equals("V")) {
					drawIcon(60, contentX + 84, itemY + 4);
					drawIcon(61, contentX + 84 + 26, itemY + 4);
				} else {
					drawIcon(61, contentX + 84, itemY + 4);
					drawIcon(60, contentX + 84 + 26, itemY + 4);
				}
			}
		}

		int infoPanelWidth = 146;
		int infoPanelHeight = 40;
		int infoPanelX = panelX + 5;
		int infoPanelY = 141;

		font.fillGradient(g, infoPanelX, infoPanelY, infoPanelWidth, infoPanelHeight,
				listGradient, true);
		// Doubling animTime makes the text in this box scroll twice as fast as the other boxes
		// that feed animTime to drawTextList.
		drawTextList(g, animTime * 2, nextLevels[selIndex],
				infoPanelX, infoPanelY, infoPanelWidth,
				infoPanelHeight, gaugeGradient);

		// The scroll bar's 92 px track spans the first four rows; the thumb position comes from
		// selIndex over levelArr.length.
		drawScrollBar(g, selIndex, levelArr.length, contentX + fieldWidth + 4,
				contentY, 92);
	}

	/**
	 * Sizes the panel to the widest item plus 40 and to the visible rows, centres it horizontally
	 * and places it two fifths of the way down the spare height. For three visible rows the height
	 * is 24 * 3 + 20 = 92 and panelY is (208 - 92) * 2 / 5 = 46.
	 */
	public static void drawListPanel(Graphics g, int firstItem,
			int selIndex, String header, String[] items, Scene scene,
			int rowsPerPage) {
		boolean hasHeader = (header != null && header.length() > 0);

		// On the last page fewer than rowsPerPage items remain, so the panel shrinks to fit them.
		int visibleItems = Math.min(rowsPerPage, items.length
				- firstItem);

		int padding = 10;
		int rowHeight = 24;
		int contentWidth = Util.maxTextWidth(items) + 40;
		int panelWidth = contentWidth + 20;
		int panelHeight = 0 + rowHeight * visibleItems + 20;

		int panelX = (176 - panelWidth) / 2;
		int panelY = (208 - panelHeight) * 2 / 5;

		int textX = panelX + padding;
		int textY = panelY + 0 + padding + 1;

		int mainTextHeight = panelHeight - 20;

		// The scene argument only decides whether the current Game.scene is painted behind the
		// panel; the scene passed in is not drawn itself.
		if (scene != null) {
			drawBackground(g);
		}

		font.drawGradientFrame(g, panelX, panelY, panelWidth, panelHeight,
				borderGradient);
		drawFrame(g, panelX + 2, panelY + 2, panelWidth - 4,
				panelHeight - 4);

		// The selected row gets a slot border and the accent gradient; the others use the light
		// gradient.
		for (int i = 0; i < visibleItems; i++) {
			int itemX = textX + contentWidth / 2;
			int itemY = textY + i * rowHeight;
			if (selIndex == i + firstItem) {
				drawSlotGridBorder(g, textX, itemY + 5, contentWidth);
				font.drawColoredText(g, items[i + firstItem], itemX,
						itemY + 12, Renderer.anchorCenter, accentGradient);
			} else {
				font.drawColoredText(g, items[i + firstItem], itemX,
						itemY + 12, Renderer.anchorCenter, lightGradient);
			}
		}

		// The scroll bar appears only when the list is longer than one page.
		if (items.length > rowsPerPage) {
			drawScrollBar(g, selIndex, items.length, textX
					+ contentWidth - 6, textY, mainTextHeight);
		}
	}

	/**
	 * Draws item rows 48 px tall, each with an on or off icon and wrapped text, over a border and
	 * inset frame, and writes the wrapped header text below a 96 px inner frame. The list width is
	 * 130, so the panel is 150 wide and panelX is (176 - 150) / 2 = 13.
	 */
	public static void drawDescPanel(Graphics g, int firstItem,
			int selIndex, String header, String[] items, Scene scene,
			int rowsPerPage) {
		boolean hasHeader = (header != null && header.length() > 0);

		// With the width fixed at 176 this expression always yields 130.
		int listWidth = (176 == 360) ? 220 : ((176 <= 176) ? 130
				: 200);
		int margin = 10;
		int rowHeight = 48;

		int panelWidth = listWidth + margin * 2;
		String[] descLines = Util.wrapText(header, panelWidth
				- margin * 2);
		// The header height counts toward the panel size only when a header is present.
		int descHeight = hasHeader ? Renderer.lineHeight * descLines.length : 0;

		int visibleItems = Math.min(rowsPerPage, items.length
				- firstItem);
		int panelHeight = descHeight + rowHeight * visibleItems + 20;

		int panelX = (176 - panelWidth) / 2;
		int panelY = (208 - panelHeight) * 2 / 5;

		int textX = panelX + margin;
		int textY = panelY + 5 + 2;

		if (scene != null) {
			drawBackground(g);
		}

		font.drawGradientFrame(g, panelX, panelY, panelWidth, panelHeight,
				borderGradient);
		drawInsetBox(g, panelX, panelY, panelWidth, panelHeight, 2);
		font.drawGradientFrame(g, panelX + 6, panelY + 6, panelWidth - 12,
				96, new int[] { 0, 7364168 });

		for (int i = 0; i < visibleItems; i++) {
			int x = textX;
			int y = textY + i * rowHeight + 12;
			// The selected row gets icon 60 and colour -1, which Graphics treats as white because
			// only the low 24 bits are used; other rows get icon 61 and a grey.
			if (selIndex == i + firstItem) {
				drawIcon(60, x, y - 6);
				g.setColor(-1);
			} else {
				drawIcon(61, x, y - 6);
				g.setColor(11184810);
			}
			// Item text wraps to panelWidth - 34 = 116 px and starts 16 px right of the icon.
			String[] str = Util.wrapText(items[i + firstItem],
					panelWidth - 34);
			for (int j = 0; j < str.length; j++) {
				font.drawText(g, str[j], x + 16, y + j * Renderer.lineHeight,
						Renderer.anchorLeft);
			}
		}
		// The header lines are drawn in black, centred, starting just below the 96 px inner frame
		// at panelY + 106.
		g.setColor(0);
		for (int i = 0; i < descLines.length; i++) {
			font.drawText(g, descLines[i], panelX + panelWidth / 2,
					panelY + 96 + 10 + Renderer.lineHeight / 2 + i * Renderer.lineHeight,
					Renderer.anchorCenter);
		}
	}

	/**
	 * Builds the intro screen: a background image, a hero image that blinks, a sprite moving
	 * diagonally, two clouds scrolling in opposite directions, and a caption row cut from a strip
	 * image with bobbing arrows on both sides. Without a sprite only the background, hero and
	 * clouds are drawn.
	 */
	public static void drawIntroScreen(Graphics g, Sprite mobSprite, byte[] texts,
			String[] alliesList, int scroll, int gametime) {
		Image bg = Util.loadImage("/c_beijing.png");
		g.drawImage(bg, 176 / 2, 208 / 2, Renderer.anchorCenter);
		g.drawImage(bg, 0, 0, 0);
		// The hero image is drawn on two of every four ticks, which makes it blink.
		if (gametime % 4 < 2) {
			Image hero = Util.loadImage("/c_renwu.png");
			// With the width fixed at 176 only this placement is ever used.
			if (176 == 176) {
				g.drawImage(hero, 115, 92, 0);
			} else if (176 == 240) {
				g.drawImage(hero, 158, 134, 0);
			} else if (176 == 320) {
				g.drawImage(hero, 193, 96, 0);
			} else if (176 == 360) {
				g.drawImage(hero, 218, 154, 0);
			}
		}
		if (mobSprite != null) {
			// range is 264. x runs from -20 up to 243 and wraps, while y rises a third as fast
			// from 208; at gametime 30, x = 90 % 264 - 20 = 70 and y = 208 - 90 / 3 = 178.
			int range = 176 * 3 / 2;
			mobSprite.x = gametime * 3 % range - 20;
			mobSprite.y = (176 <= 176 ? 208 : 280)
					- gametime * 3 % range / 3;
			mobSprite.paint(g);
			g.drawImage(Util.loadImage("/c_bt.png"), 176 / 2, 208 / 3 + 20,
					Renderer.anchorCenter);
		}
		Image cloud = Util.loadImage("/c_shang.png");
		// p is the screen width plus the cloud width, so each cloud wraps only after it has fully
		// left the screen. The first cloud moves right 2 px per tick, starting a third of the way
		// along its cycle.
		int p = (176 + cloud.getWidth());
		g.drawImage(cloud, (gametime * 2 + p / 3) % p - cloud.getWidth(),
				208 / 5 - 20, 0);
		// The second cloud moves left 2 px per tick: at tick 1 it is at cloud width - 2 and it
		// slides toward -176 before wrapping.
		g.drawImage(cloud, (p - gametime * 2 % p) % p - 176,
				208 * 3 / 4 - 10, 0);
		if (mobSprite == null) {
			return;
		}
		Image k = Util.loadImage("/c_wenzi.png");
		int width = k.getWidth();
		// The strip holds one equal-height row per entry of Resources.introLines, and
		// texts[scroll] chooses which row to show.
		int h = k.getHeight() / Resources.introLines.length;
		int y = (176 <= 176 ? 208 - 30
				: 208 - 60);
		font.drawRegion(k, 0, texts[scroll] * h, width, h, 0,
				176 / 2 - width / 2, y, 0);
		Image arrow = Util.loadImage("/c_jiantou.png");
		// For gametime % 6 = 0, 1, 2 this gives 3, 2, 1, and for 3, 4, 5 it gives 0, 1, 2, so the
		// arrows sway by up to 3 px.
		int diffx = (gametime % 6 - 3) * ((gametime % 6) < 3 ? -1 : 1);
		g.drawImage(arrow, 176 / 2 - 90
				+ diffx, y + 4, 0);
		// The right arrow is the same image mirrored and moves opposite to the left one.
		font.drawImage(arrow, Renderer.getTransform(true, false),
				176 / 2 + 90 - arrow.getWidth() - diffx, y + 4);
	}

	/**
	 * The box is 108 px wide starting at x 34, and it is centred vertically in the band from y 28
	 * to 208; rows are 14 px apart. entries maps each row to a label index, so labels[entries[i]]
	 * is shown.
	 */
	public static void drawPopupMenu(Graphics g, byte[] entries, String[] labels,
			int selected, int animTime) {
		int boxX = marginX + 34;
		int boxWidth = screenWidth - 68;
		int innerX = boxX + 2;
		int innerWidth = boxWidth - 4;
		int rowHeight = 14;
		int boxHeight = rowHeight * entries.length + 20;
		// With five entries boxHeight is 90 and boxY is 28 + 45 = 73.
		int boxY = 28 + (180 - boxHeight) / 2;
		drawBackground(g);
		drawHeaderBar(g, (byte) 2, (byte) 20, (byte) 22);
		drawFrame(g, boxX, boxY + 4, boxWidth, boxHeight - 8);
		font.drawRectOutline(g, boxX + 4, boxY + 8, boxWidth - 8, boxHeight - 16, 5774080);
		for (int i = 0; i < entries.length; i++) {
			int[] colors = i == selected ? accentGradient : lightGradient;
			String label = labels[entries[i]];
			int rowY = boxY + i * rowHeight;
			drawSlotGridBorder(g, innerX + 8, rowY + 12, innerWidth - 16);
			font.drawShadowText(g, label, 176 / 2, rowY + 18, Renderer.anchorCenter, colors);
		}
		// (animTime % 4) >> 1 gives 0, 0, 1, 1, moving the pointer diagonally by one pixel every
		// two ticks.
		int bounce = animTime % 4 >> 1;
		drawIcon(-2, innerX + 8 - bounce, boxY + selected * rowHeight + 16 + bounce);
	}

	/**
	 * colors is the shared headerColors array itself, so the pulsed middle colour written here
	 * stays in effect for later drawHeaderBar and drawTopPanel calls until this runs again. All
	 * rows except the last two show their value as digit glyphs; the last two use red styled text.
	 */
	public static void drawInfoPage(Graphics g, String[] names, String[] values, int animTime) {
		int[] colors = headerColors;
		int[] pulse = { 11038281, 16218880, 16764440, 16218880 };
		colors[1] = pulse[animTime % pulse.length];
		font.fillGradient(g, marginX, 0, screenWidth, 208, colors, true);
		drawInsetBox(g, marginX, 0, screenWidth, 208, 5);
		int labelX = marginX + 16;
		int firstRowY = 24;
		int rowHeight = 22;
		int[] nameColors = { 16777215, 8726017 };
		for (int i = 0; i < names.length; i++) {
			int rowY = firstRowY + rowHeight * i;
			font.drawStyledTextOffset(g, 0, names[i], labelX, rowY, Renderer.anchorLeft, nameColors, false);
			if (i < names.length - 2) {
				drawStringLabel(g, (byte) 5, 0, values[i], marginX + screenWidth - 16, rowY, (byte) 1);
			} else {
				font.drawStyledTextOffset(g, 0, values[i], marginX + screenWidth - 16, rowY,
						Renderer.anchorRight, new int[] { 16711680 }, false);
			}
		}
		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20, (byte) 22);
	}

	/**
	 * The loading image holds two halves side by side; the left half is drawn in full and the
	 * right half is revealed from the bottom as progress rises.
	 */
	public static void drawLoadingScreen(Graphics g, int percent) {
		Renderer.clearScreen();
		if (loadingImage == null) {
			loadingImage = Util.loadImage("/u_loading.png");
		}
		// The percent is bounded by Util.limit against 100 before it is used for the cut and the
		// label.
		int progress = Util.limit(percent, 100);
		int halfWidth = loadingImage.getWidth() / 2;
		int height = loadingImage.getHeight();
		int x = (176 - halfWidth) / 2;
		int y = (208 - height) / 2;
		font.drawRegion(loadingImage, 0, 0, halfWidth, height, 0, x, y, 0);
		// the coloured half is revealed from the bottom as loading advances
		int cut = height * (100 - progress) / 100;
		font.drawRegion(loadingImage, halfWidth, cut, halfWidth, height - cut, 0, x, y + cut, 0);
		g.setColor(16777215);
		// The tip and the percentage label are centred at x 88, the middle of the screen.
		font.drawText(g, Game.loadingTips[Game.loadingTipIndex], 88, 208 - 30, Renderer.anchorCenter);
		font.drawText(g, "\u8d44\u6e90\u52a0\u8f7d\u4e2d" + String.valueOf(progress) + "%", 88, 20,
				Renderer.anchorCenter);
	}

	/**
	 * A side of 0 gives a framed portrait box on the left, raises the portrait by 8 px more and
	 * leaves an 86 px text column; any other side leaves 52 px. The text column always ends 10 px
	 * from the right edge, so a framed dialog starts its text at x 80.
	 */
	public static void drawDialogBox(Graphics g, Sprite portrait, String text, int side, int animTime) {
		drawBackground(g);
		boolean framed = side == 0;
		int portraitY = 144 - (framed ? 10 : 2);
		drawPanelWithBorder(g, -870247424, 0, 64, 176, 80, false);
		font.fillRectGradient(g, 0, 64, 176, 80, false, panelColors);
		if (framed) {
			font.fillGradient(g, 4, 68, 70, 72, new int[] { 7954248, 0 }, true);
			drawCornerFrame(g, Util.loadImage("/u_7.png"), 4, 68, 70, 72, 1);
		}
		portrait.x = 40;
		portrait.y = portraitY;
		portrait.paint(g);
		int textWidth = 176 - (framed ? 90 : 124);
		int textX = 176 - textWidth - 10;
		drawTextInBox(g, animTime, text, textX, 74, textWidth, 60);
	}

	public static void drawEmpty(Graphics g, int unused) {
	}

	/**
	 * Fills the inside one pixel in from the edge, then draws the frame gradient as an outline
	 * only.
	 */
	public static void drawFrameBox(Graphics g, int x, int y, int w,
			int h) {
		font.drawRectColor(g, x + 1, y + 1, w - 2, h - 2, true, 2890240);
		font.fillGradient(g, x, y, w, h, frameColors, false);
	}

	/**
	 * Uses a dark panel with a gradient outline when the renderer is translucent and option 3 is
	 * above zero; otherwise the gradient is drawn filled.
	 */
	public static void drawTranslucentFrame(Graphics g, int x, int y, int w, int h,
			byte alphaValue) {
		if (Renderer.translucent && Resources.getOption(3) > 0) {
			drawPanelWithBorder(g, -870247424, x, y, w, h,
					false);
			font.fillGradient(g, x, y, w, h, frameColors, false);
		} else {
			font.fillGradient(g, x, y, w, h, frameColors, true);
		}
	}

	/**
	 * The tag is 28 px plus one character width per character, built from two mirrored halves of
	 * the same image. y counts up from the bottom of the screen: y = 10 places the 28 px tag at
	 * 208 - 28 - 10 + 2 = 172.
	 */
	public static void drawNameTag(Graphics g, String name, int y) {
		int length = name.length();
		int W = 28 + length * Renderer.charWidth;
		int H = 28;
		y = 208 - H - y + 2;
		Image panel = Util.loadImage("/u_5.png");
		int panel_h = panel.getHeight();

		font.drawRegion(panel, 0, 0, W / 2, panel_h, Renderer.getTransform(false, false), 0,
				y, 0);
		font.drawRegion(panel, 0, 0, W / 2, panel_h, Renderer.getTransform(true, false),
				W / 2, y, 0);
		font.drawColoredText(g, name, W / 2, y + 14,
				Renderer.anchorCenter, nameTagColors);
	}

	/**
	 * Wraps the text to the box width and hands it to drawTextList with one fixed colour.
	 */
	public static void drawTextInBox(Graphics g, int firstOffset,
			String text, int x, int y, int w, int h) {
		int[] color = { 16438181 };
		String[] lines = Util.wrapText(text, w);
		drawTextList(g, firstOffset, lines, x, y, w, h, color);
	}

	/**
	 * Draws the lines centred inside a clipped box. Once the text overflows and firstOffset has
	 * passed 14, the lines scroll up without end and wrap around. The final offset is (t + height
	 * - rowHeight / 2) % (totalHeight + height) - height. With 36 px inner height, 12 px rows and
	 * 5 lines, t = 0 gives -6, so the text starts 6 px low; t = 66 gives -36, where the text comes
	 * in again from the bottom.
	 */
	public static void drawTextList(Graphics g, int firstOffset,
			String[] lines, int x, int y, int width, int height,
			int[] color) {
		if (lines == null || lines.length <= 0) {
			return;
		}
		// Leaves a 2 px margin at the top and the bottom of the box.
		y += 2;
		height -= 4;

		int rowHeight = Renderer.lineHeight;
		int visibleRows = height / rowHeight;
		// scrolling starts after a short pause and only when the text overflows
		if (firstOffset >= 14 && lines.length > visibleRows) {
			firstOffset -= 14;
		} else {
			firstOffset = 0;
		}
		int maxOffset = height - rowHeight / 2;
		int totalHeight = rowHeight * lines.length;
		firstOffset = (firstOffset + maxOffset) % (totalHeight + height) - height;
		Renderer.setClip(g, x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			int lineOffset = i * rowHeight - firstOffset;
			// Lines more than half a row outside the box are skipped, and the clip trims the ones
			// that are partly inside.
			if (lineOffset > -rowHeight / 2
					&& lineOffset < height + rowHeight / 2) {
				font.drawColoredText(g, lines[i], x + width / 2, y
						- firstOffset + i * rowHeight, Renderer.anchorCenter,
						color);
			}
		}
		// Must follow the setClip above, or later drawing stays clipped to this box.
		Renderer.restoreClip(g);
	}

	/**
	 * Draws a one-pixel rectangle outline point by point with a cycle of gradient colours;
	 * shifting offset moves the pattern, so the border appears to march. An 18 by 18 slot with
	 * lineLength 4 has a 68-point path and 17 colours, and point i uses colors[(i + offset) % 68 %
	 * 17]. A negative offset draws nothing.
	 */
	private static void drawDashedLoop(Graphics g, int x, int y, int width,
			int height, int lineLength, int[] colorConfig, int offset) {
		if (offset < 0) {
			return;
		}

		// Width and height drop by one so the far edges land on the last pixel of the box.
		width--;
		height--;
		int dashSize = (width + height) * 2;

		int[] colors = Util.makeGradientLoop(dashSize / lineLength,
				colorConfig[0], colorConfig[1], true);
		for (int i = 0; i < dashSize; i++) {
			drawDot(g, x, y, width, height, i,
					colors[((i + offset) % dashSize) % colors.length]);
		}
	}

	/**
	 * Maps a point index to a position clockwise around the rectangle: along the top, down the
	 * right, back along the bottom, then up the left. With width and height 16 after the trim,
	 * index 20 is on the right edge at (x + 16, y + 4) and index 40 is on the bottom at (x + 8, y
	 * + 16).
	 */
	private static void drawDot(Graphics g, int x, int y, int width,
			int height, int dotIdx, int dotColor) {
		int rectW = width;
		int rectH = height;
		if (dotIdx < rectW) {
			x += dotIdx;
		} else if (dotIdx < rectW + rectH) {
			x += rectW;
			y += dotIdx - rectW;
		} else if (dotIdx < rectW + rectH + rectW) {
			x += rectW + rectW + rectH - dotIdx;
			y += rectH;
		} else {
			y += rectH + rectW + rectW + rectH - dotIdx;
		}

		g.setColor(dotColor);
		g.drawLine(x, y, x, y);
	}

	/**
	 * With the width fixed at 176 the first branch never runs, so the screen is always cleared.
	 * Then come the panel gradient, the title strip image, title icon 40 + titleIconOffset, and a
	 * body from y 44 to 208 that is filled with headerColors or outlined with panelColors.
	 */
	public static void drawTopPanel(Graphics g, byte titleIconOffset,
			boolean hasHeaderBar) {
		if (176 > 176) {
			drawBackground(g);
			drawPanelWithBorder(g, -870247424, marginX, 6, screenWidth,
					202, false);
		} else {
			Renderer.clearScreen();
		}

		font.fillRectGradient(g, marginX, 6, screenWidth, 202, false, panelColors);

		Image bar = Util.loadImage("/u_19.png");
		g.drawImage(bar, marginX, 0, 0);
		drawIcon(40 + titleIconOffset, marginX + 2, 10);

		int headerBarX = marginX + 0;
		int headerBarY = 44;
		int headerBarWidth = screenWidth - 0;
		int headerBarHeight = 164;

		if (hasHeaderBar) {
			font.fillGradient(g, headerBarX, headerBarY, headerBarWidth, headerBarHeight,
					headerColors, true);
		} else {
			font.fillGradient(g, headerBarX, headerBarY, headerBarWidth, headerBarHeight,
					panelColors, false);
		}
	}

	/**
	 * Puts the 88 by 28 banner together from two mirrored halves centred on the screen, then fills
	 * the body below it. A value of -2 or less for iconIndex skips both the title icon and the tab
	 * buttons; when they are drawn the buttons are always 20 and 22.
	 */
	public static void drawHeaderBar(Graphics g, byte iconIndex,
			byte leftButton, byte rightButton) {
		int bannerWidth = 88;
		int bannerHeight = 28;

		int bannerY = 0;
		int bannerCenterX = 176 / 2;
		Image bannerImg = Util.loadImage("/u_5.png");
		font.drawRegion(bannerImg, 0, 0, bannerWidth, bannerHeight, Renderer.getTransform(
				false, false), bannerCenterX - bannerWidth, bannerY, 0);
		font.drawRegion(bannerImg, 0, 0, bannerWidth, bannerHeight, Renderer.getTransform(
				true, false), bannerCenterX, bannerY, 0);

		font.fillGradient(g, marginX, bannerHeight, screenWidth, 180, headerColors, true);

		if (iconIndex > -2) {
			// Icon 50 + iconIndex comes from the column sheet u_32, centred at x (176 - 29) / 2 =
			// 73.
			drawIcon(50 + iconIndex, (176 - 29) / 2, bannerY + 2);
			drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20,
					(byte) 22);
		}
	}

	/**
	 * Stacks two full-width frames with a one-pixel gap, starting at y 48, and adds the chosen tab
	 * buttons.
	 */
	public static void drawSplitBar(Graphics g, int topHeight, int bottomHeight,
			byte leftButton, byte rightButton) {
		int padding = 4;
		int panelX = marginX + padding;
		int panelY = 48;
		int panelWidth = screenWidth - padding * 2;

		drawFrame(g, panelX, panelY, panelWidth, topHeight);
		drawFrame(g, panelX, panelY + topHeight + 1, panelWidth, bottomHeight);
		drawTabButtons(g, marginX, 0, screenWidth, 208, leftButton,
				rightButton);
	}

	/**
	 * Shows the skill grid with link lines, a ring sprite on the selected cell and icons for the
	 * filled slots, plus level pips, spare and required points, and a scrolling description of the
	 * new skill. When newSkill is set, selectedSlot[0] must be 0 or more, because the level pips
	 * read selectedSkill. The required cost turns to the red digit style when it exceeds the
	 * hero's skill points.
	 */
	public static void drawSkillSlots(Graphics g, Hero character,
			Item[][] skillSlots, int[] selectedSlot, Item newSkill,
			Item currentSkill, int slotIndex, int animTime, boolean[][] isActionedMove) {
		Item selectedSkill = null;
		if (selectedSlot[0] >= 0) {
			selectedSkill = skillSlots[selectedSlot[0]][selectedSlot[1]];
		}
		Item newSelectedSkill = newSkill;

		int statPanelX = marginX + 5;
		int statPanelY = 50;
		int statPanelWidth = 167;
		int statPanelHeight = 95;

		drawFrame(g, statPanelX, statPanelY, statPanelWidth,
				statPanelHeight);

		int col1X = statPanelX + 35;
		int statsY = 64;
		int col2X = statPanelX + 73;
		int modLabelY = 57;

		Image statModIcon = Util.loadImage("/u_28.png");
		if (newSelectedSkill != null) {
			drawSlotGridBorder(g, statPanelX + 7, modLabelY, 72);
			int iconX = col2X;
			font.drawStyledTextOffset(g, 0, newSelectedSkill.name, col1X, statsY,
					Renderer.anchorCenter, labelColors, false);
			// Each pip uses the left half of u_28 up to and including slotIndex and the right half
			// after it.
			for (int i = 0; i < selectedSkill.levels.length; i++) {
				int iconSxr = (i <= slotIndex ? 0
						: statModIcon.getWidth() / 2);
				font.drawRegion(statModIcon, iconSxr, 0,
						statModIcon.getWidth() / 2,
						statModIcon.getHeight(), 0, iconX, modLabelY, 0);
				iconX += statModIcon.getWidth() / 2 + 1;
			}
		}

		int moneyStatX = statPanelX + 127;
		int moneyStatY = 112;
		font.drawStyledText(g, "余：", moneyStatX, moneyStatY, 0, labelColors,
				true);
		drawNumberText(g, (byte) 5, 0, character.skillPoints,
				moneyStatX + 22, 116, (byte) 0);
		int costStatX = statPanelX + 127;
		int costStatY = 127;
		if (currentSkill != null) {
			// At the last level there is no further cost, so 0 is shown.
			short reqExp = (slotIndex == selectedSkill.levels.length - 1) ? (short) 0
					: currentSkill.value;
			font.drawStyledText(g, "需：", costStatX, costStatY, 0, labelColors,
					true);
			if (reqExp <= character.skillPoints) {
				drawNumberText(g, (byte) 5, 0, reqExp,
						costStatX + 22, 131,
						(byte) 0);
			} else {
				drawNumberText(g, (byte) 2, 0, reqExp,
						costStatX + 22, 131,
						(byte) 0);
			}
		}

		int slotX = statPanelX + 22;
		int slotY = 84;
		int slotWidth = 30;
		int slotHeight = 22;

		drawSkillLinks(g, slotX, slotY, slotWidth, slotHeight,
				skillSlots);

		if (selectedSlot[0] > -1) {
			// The ring's target cell is x = slotX - 2 + column * 30 and y = 97 + row * 22. While
			// the ring stays on that cell it plays up to frame 4 and holds there; moving to a new
			// cell restarts it at frame 0, so the ring animates once per change of selection.
			if (ringSprite.x == slotX - 2 + selectedSlot[1] * slotWidth
					&& ringSprite.y == 97 + selectedSlot[0] * slotHeight) {
				if (ringSprite.frame < 4) {
					ringSprite.nextFrame();
				}
				ringSprite.paintAt(g, 0, 0);
			} else {
				ringSprite.x = slotX - 2 + selectedSlot[1] * slotWidth;
				ringSprite.y = 97 + selectedSlot[0] * slotHeight;
				ringSprite.setFrame(0);
				ringSprite.paintAt(g, 0, 0);
			}
		}

		for (int i = 0; i < skillSlots.length; i++) {
			for (int j = 0; j < skillSlots[i].length; j++) {
				if (skillSlots[i][j] != null) {
					// Adding 200 sends drawIcon to the u_47 sheet for cells marked in
					// isActionedMove; anchor 2 | 1 centres the 19 px cell on the grid point.
					drawRoleSlot(g, skillSlots[i][j].iconId
							+ (!isActionedMove[i][j] ? 0 : 200),
							slotX + j * slotWidth, slotY + i * slotHeight, 2 | 1,
							false);
				}
			}
		}

		int descX = statPanelX;
		int descY = 147;
		int descWidth = 167;
		int descHeight = 42;
		font.fillGradient(g, descX, descY, descWidth, descHeight, panelGradient,
				true);
		StringBuffer sb = new StringBuffer();

		if (newSkill != null) {
			// A negative slotIndex adds a prefix and the skill name in front of its description.
			if (slotIndex < 0) {
				sb.append("领悟").append(newSkill.name)
						.append(" ");
			}
			sb.append(newSkill.description);

			// The next level's description is appended, after a '|' line break, only when the
			// grade changes.
			if (slotIndex != -1 && newSkill.grade != currentSkill.grade) {
				sb.append("|下级效果 ");
				sb.append(currentSkill.description);
			}
		} else {
			sb.append("确定键强化技能");
		}
		g.setColor(16438181);
		drawTextInBox(g, animTime, sb.toString(), descX, descY,
				descWidth, descHeight);
		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20,
				(byte) 22);
	}

	/**
	 * Draws fixed links leaving column 1 of rows 0 to 2 (falling, horizontal, rising), plus a
	 * horizontal link into columns 2 and 3 wherever that slot holds a skill. skillSlots must have
	 * at least 3 rows of 4 columns.
	 */
	private static void drawSkillLinks(Graphics g, int x, int y, int dx, int dy,
			Item[][] skillSlots) {
		drawCornerIcon(g, (byte) 3, x + dx, y);
		drawCornerIcon(g, (byte) 0, x + dx, y + dy);
		drawCornerIcon(g, (byte) 2, x + dx, y + dy * 2);

		for (int i = 0; i < 3; i++) {
			for (int j = 2; j < 4; j++) {
				if (skillSlots[i][j] != null) {
					drawCornerIcon(g, (byte) 0, x + j * dx, y + i * dy);
				}
			}
		}
	}

	// type 0: horizontal link, 2: link rising to the right, 3: link falling to the right
	private static void drawCornerIcon(Graphics g, byte corner, int drawX,
			int drawY) {
		// Each case lays three 7 by 7 tiles from u_29, stepping back left from drawX, and for the
		// diagonal links also up or down a tile at a time; case 2 flips the tiles vertically.
		Image tab = Util.loadImage("/u_29.png");
		switch (corner) {
		case 0:
			font.drawRegion(tab, 7, 0, 7, 7, 0, drawX - 8 - 7, drawY - 3, 0);
			font.drawRegion(tab, 14, 0, 7, 7, 0, drawX - 8 - 7 + 1 - 7, drawY - 3, 0);
			font.drawRegion(tab, 14, 0, 7, 7, 0, drawX - 8 - 14 + 1 - 7, drawY - 3, 0);
			break;
		case 2:
			font.drawRegion(tab, 28, 0, 7, 7, Renderer.getTransform(false, true),
					drawX - 7 - 7, drawY - 4 - 7, 0);
			font.drawRegion(tab, 35, 0, 7, 7, Renderer.getTransform(false, true),
					drawX - 7 - 14 + 1, drawY - 4 - 7 + 1 - 7, 0);
			font.drawRegion(tab, 35, 0, 7, 7, Renderer.getTransform(false, true),
					drawX - 7 - 21 + 2, drawY - 4 - 14 + 2 - 7, 0);
			break;
		case 3:
			font.drawRegion(tab, 28, 0, 7, 7, 0, drawX - 7 - 7, drawY + 5, 0);
			font.drawRegion(tab, 35, 0, 7, 7, 0, drawX - 7 - 7 + 1 - 7, drawY + 5 + 7 - 1, 0);
			font.drawRegion(tab, 35, 0, 7, 7, 0, drawX - 7 - 14 + 2 - 7, drawY + 5 + 14 - 2, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * The left column has one slot per equipment entry, with a bouncing pointer at browseMode.
	 * When that entry holds an item, the right side shows its name, level pips, a preview from
	 * selectorSprite, a proficiency bar and its owner. When it is empty, the right side shows five
	 * frames of selectorImg at fixed positions. The description box and tab buttons always follow.
	 * browseMode must index equipItems, Game.treasureLevels and badSkill.
	 */
	public static void drawEquipGrid(Graphics g, Item[] equipItems,
			Sprite selectorImg, boolean[] hasEquip, int[] badSkill, int browseMode,
			int animTime) {
		int equipX = marginX + 4;
		int equipY = 48;
		int equipWidth = 168;
		int equipHeight = 149;

		drawFrame(g, equipX, equipY, equipWidth, equipHeight);

		int slotX = equipX + 10;
		int slotY = 53;
		int slotSpacing = 20;

		Image selectArrow = Util.loadImage("/u_8.png");

		for (int i = 0; i < equipItems.length; i++) {

			drawRoleSlot(g, equipItems[i] == null ? -1 : (int) equipItems[i].iconId,
					slotX, slotY + i * slotSpacing, 0, i == browseMode);

			if (i == browseMode) {
				// The pointer moves diagonally by one pixel every three ticks.
				int bounce = animTime / 3 % 2;
				font.drawImage(selectArrow, 0, slotX - 10 + bounce,
						slotY + i * slotSpacing + 10 - bounce);
			}
		}

		int detailX = slotX + 19;
		int detailY = slotY;
		int detailWidth = 131;
		int detailHeight = 138;

		if (equipItems[browseMode] == null) {
			font.drawRectColor(g, detailX, detailY, detailWidth, detailHeight,
					true, 0);
		} else {
			drawColorRect(g, (byte) 0, detailX, detailY, detailWidth, detailHeight);
		}

		font.fillGradient(g, detailX, detailY, detailWidth, detailHeight,
				tripleGradient, false);

		int detailTitleX = detailX + 38;
		int detailTitleY = 57;

		Image statModIcon = Util.loadImage("/u_28.png");
		if (equipItems[browseMode] != null) {
			font.drawStyledTextOffset(g, 0, equipItems[browseMode].name, detailTitleX,
					detailTitleY, Renderer.anchorTop,
					labelColors, false);
			int iconX = detailTitleX + 44;
			int iconY = detailTitleY;
			// Pips up to and including the index Util.levelIndex returns for the item's grade use
			// icon 60, and the rest use 61.
			int maxLvl = Util.levelIndex(equipItems[browseMode].grade,
					Game.treasureLevels[browseMode]);
			for (int i = 0; i < Game.treasureLevels[browseMode].length; i++) {
				if (i <= maxLvl) {
					drawIcon(60, iconX, iconY);
				} else {
					drawIcon(61, iconX, iconY);
				}
				iconX += statModIcon.getWidth() / 2 + 1;
			}
		} else {
			// Each row gives x, y and the frame passed to drawFrame; only the first three values
			// are read.
			int[][] EMPTY_DETAIL_LAYOUT = { { 70, 99, 0 }, { 100, 140, 0 },
					{ 135, 110, 1 }, { 140, 132, 2, 0 }, { 60, 116, 2, 0 } };
			for (int i = 0; i < EMPTY_DETAIL_LAYOUT.length; i++) {
				selectorImg.animation.drawFrame(g, marginX
						+ EMPTY_DETAIL_LAYOUT[i][0], 0
						+ EMPTY_DETAIL_LAYOUT[i][1], false, false,
						EMPTY_DETAIL_LAYOUT[i][2]);
			}
		}
		int previewX = detailX + 2;
		int previewY = 119;
		if (equipItems[browseMode] != null) {
			selectorSprite.x = previewX;
			selectorSprite.y = previewY;
			// The preview action index is the item's icon id minus 128.
			selectorSprite.setAction(equipItems[browseMode].iconId - 128, false);
			selectorSprite.paint(g);
		}

		int barsX = previewX;
		if (equipItems[browseMode] != null) {
			font.drawStyledText(g, "熟练度", barsX + 3, 122, 0, labelColors,
					true);
			drawStringLabel(g, (byte) 5, 0,
					Game.treasureExp[equipItems[browseMode].grade]
							+ "/" + equipItems[browseMode].value,
					barsX + 82, 123, (byte) 2);
			// Filled to treasureExp[grade] / value of the 78 px bar; drawBar draws nothing when
			// value is 0.
			drawBar(g, Game.treasureExp[equipItems[browseMode].grade],
					equipItems[browseMode].value, barsX + 45, 130,
					78);
			String locStr = "行囊中";
			// A negative entry keeps the default location text; otherwise it indexes Game.heroes
			// for the owner's name.
			if (badSkill[browseMode] >= 0) {
				locStr = Game.heroes[badSkill[browseMode]].name;
			}
			font.drawStyledText(g, "当前所属：" + locStr, barsX + 3, 136, 0, labelColors,
					true);
		}

		int descX = previewX;
		int descY = 150;
		int descWidth = 127;
		int descHeight = 39;
		font.fillGradient(g, descX, descY, descWidth, descHeight, panelGradient,
				true);
		String info = "尚未得到此法宝";
		if (equipItems[browseMode] != null) {
			info = equipItems[browseMode].description;
		}

		g.setColor(16372389);
		drawTextInBox(g, animTime, info, descX, descY, descWidth, descHeight);
		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20,
				(byte) 22);
	}

	/**
	 * Lists up to six entries from startItem, with a slot border, the name (or a placeholder when
	 * stage is 0 or less), and icon 60 once stage reaches 100, else 61. The rows read t[startItem
	 * + i], so the caller must keep startItem + min(6, t.length) within t. The pointer is placed
	 * at selectedItem - startItem, so the selection is expected to be on the visible page.
	 */
	public static void drawInventoryPage(Graphics g, int doneCount, Item[] t,
			int startItem, int selectedItem, int ms) {
		drawTopPanel(g, (byte) 6, true);
		drawProgressBar(g, doneCount, t.length);

		int panelX = marginX + 8;
		int panelY = 50;
		int panelW = 160;
		int panelH = 142;
		drawFrame(g, panelX, panelY, panelW, panelH);

		int lineMargin = 6;
		int detailPanelX = panelX + 6;
		int detailPanelY = 56;
		int detailPanelWidth = 132;
		int detailPanelHeight = 22;

		int maxSlotsPerPage = 6;
		int iconWidth = 22;
		for (int i = 0; i < t.length && i < maxSlotsPerPage; i++) {

			drawSlotGridBorder(g, detailPanelX, detailPanelY + i
					* detailPanelHeight, detailPanelWidth);
			String frm = null;
			if (t[startItem + i].stage <= 0) {
				frm = "？？？";
			} else {
				frm = t[startItem + i].name;
			}
			font.drawColoredText(g, frm, detailPanelX + iconWidth, detailPanelY
					+ i * detailPanelHeight + lineMargin,
					Renderer.anchorLeft,
					(startItem + i == selectedItem ? selectedGradient
							: unselectedGradient));
			drawIcon(t[startItem + i].stage >= 100 ? 60 : 61,
					detailPanelX + 2, detailPanelY + detailPanelHeight * i);
		}

		if (selectedItem >= 0) {
			drawIcon(-2, detailPanelX + 2 - 10,
					detailPanelY + detailPanelHeight
							* (selectedItem - startItem) + lineMargin + 3);
		}

		int scrollX = detailPanelX + 137;
		int scrollY = detailPanelY;
		int scrollHeight = 129;
		if (t.length > 4) {
			drawScrollBar(g, selectedItem, t.length, scrollX, scrollY,
					scrollHeight);
		}

		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20,
				(byte) 22);
	}

	/**
	 * Draws the label and "val/max" in digit glyphs, then the bar: the top half of u_31 in full as
	 * the background and its bottom half cut to val * 100 / max px on top, so 3 of 8 gives 37 px.
	 * With max 0 only the text is drawn, which also avoids dividing by zero.
	 */
	private static void drawProgressBar(Graphics g, int val, int max) {
		font.drawStyledText(g, "完成度", marginX + 58, 14, 0, buttonGradient, true);
		drawDigitIcons(g, (byte) 4, 0, Resources.digitsOf(val + "/" + max),
				marginX + 105, 17, (byte) 0);

		int barX = marginX + 43;
		int barY = 29;
		int barVal = val;

		if (max == 0) {
			return;
		}

		int barRealW = 100;
		int barPer100 = barVal * barRealW / max;
		Image progressbar = Util.loadImage("/u_31.png");
		font.drawRegion(progressbar, 0, 0, progressbar.getWidth(),
				progressbar.getHeight() / 2, 0, barX, barY, 0);
		font.drawRegion(progressbar, 0, progressbar.getHeight() / 2, barPer100,
				progressbar.getHeight() / 2, 0, barX, barY,
				0);
	}

	/**
	 * The top frame is 108 px tall for entries with stage 100 or more and 70 px otherwise, and the
	 * reward frame takes the rest: 32 px at y 161, or 70 px at y 123. Finished entries show one
	 * message and only the right button. Otherwise money and experience rewards for the current
	 * stage are drawn, with experience moved half a width right when money is shown, followed by
	 * the item row and an optional tooltip.
	 */
	public static void drawTaskDetail(Graphics g, Item task,
			String desc, Item item, int textTime, int doneCount,
			int totalCount, boolean showTooltip) {
		drawTopPanel(g, (byte) 6, true);
		drawProgressBar(g, doneCount, totalCount);
		int padding = 8;
		int contentX = marginX + padding;
		int statW = screenWidth - padding - padding;
		int statY = 50;
		int statH = (task.stage >= 100) ? 108 : 70;
		int awardY = statY + statH + 3;
		int awardH = 184 - statH - 44;
		int headerH = 20;
		int inset = 4;

		drawFrame(g, contentX, statY, statW, statH);
		font.fillGradient(g, contentX + inset, 74, statW - 8, statH - headerH - 8,
				panelGradient, true);
		drawSlotGridBorder(g, contentX + 8, 57, statW - 16);
		String s = (task.mainQuest ? "主线:" : "支线:") + task.name;
		g.setColor(16372389);
		font.drawColoredText(g, s, contentX + statW / 2, 64, Renderer.anchorCenter,
				accentGradient);

		drawTextInBox(g, textTime, desc, contentX + inset, 74, statW - 8,
				statH - headerH - 8);

		drawFrame(g, contentX, awardY, statW, awardH);

		if (task.stage >= 100) {
			font.drawColoredText(g, "任务已经完成", contentX + statW / 2,
					awardY + awardH / 2, Renderer.anchorCenter,
					lightGradient);
			drawTabButtons(g, marginX, 0, screenWidth, 208,
					(byte) -1, (byte) 22);
			return;
		}
		drawLabelBox(g, contentX + inset, awardY + headerH + inset - 4, statW - 8,
				statH - headerH - 8);

		int hrdW = 80;
		drawSlotGridBorder(g, contentX + 8, awardY + 4, hrdW);
		font.drawShadowText(g, "任务奖励：", contentX + 8 + 40, awardY + 4 + 6,
				Renderer.anchorCenter, accentGradient);
		g.setColor(16372389);
		int rowY = awardY + 24;
		// Stage 1 reads the first reward entry; a step past the end of either array counts as no
		// reward.
		int step = task.stage - 1;
		short money = step < task.moneyRewards.length ? task.moneyRewards[step] : (short) 0;
		short expGain = step < task.expRewards.length ? task.expRewards[step] : (short) 0;
		int eachX = 0;

		if (money > 0) {
			font.drawString(g, "金钱：", contentX + 8, rowY, Renderer.anchorTopLeft);
			drawDigitIcons(g, (byte) 6, 0, Resources.digitsOfInt(money),
					contentX + 40, rowY + 2, (byte) 0);
			eachX = statW / 2;
		}
		if (expGain > 0) {
			font.drawString(g, "经验：", contentX + 8 + eachX, rowY, Renderer.anchorTopLeft);
			drawDigitIcons(g, (byte) 6, 0, Resources.digitsOfInt(expGain),
					contentX + 40 + eachX, rowY + 2, (byte) 0);
		}
		if (money > 0 || expGain > 0) {
			rowY += 13;
		}
		// The left button is offered only when there is an item and its tooltip is not open.
		if (item != null && !showTooltip) {
			drawTabButtons(g, marginX, 0, screenWidth, 208,
					(byte) 2, (byte) 22);
		} else {
			drawTabButtons(g, marginX, 0, screenWidth, 208,
					(byte) -1, (byte) 22);
			if (item == null) {
				return;
			}
		}
		rowY += 4;
		drawSlotIcon(g, contentX + 8, rowY, item, -1);
		g.setColor(16372389);
		// The name colour is picked by rarity from this four-entry table, so rarity must be 0 to 3
		// here.
		int[] c = { 16777215, 13103644, 1100305, 16716775 };
		g.setColor(c[item.rarity]);
		font.drawText(g, item.name, contentX + 8 + 20, rowY,
				Renderer.anchorTopLeft);
		font.drawText(g, item.level + "级", contentX + 8
				+ 100, rowY, Renderer.anchorTopLeft);
		if (showTooltip && item != null) {
			int tipX = marginX + 20;
			item.drawTooltip(g, tipX, rowY, Renderer.anchorPopup, textTime);
		}
	}

	/**
	 * Draws a 1 px frame and a dark 3 px trough, then fills (barRealW - 2) * val / max px with a 1
	 * px and a 2 px strip of the same colour. With val 30, max 120 and width 78 the fill is 76 *
	 * 30 / 120 = 19 px. A max of 0 draws nothing.
	 */
	private static void drawBar(Graphics g, int val, int max, int x, int y,
			int barRealW) {
		if (max == 0) {
			return;
		}
		int barH = 5;
		font.drawThickRect(g, x, y, barRealW, barH, 1, 5642496);
		font.drawRectColor(g, x + 1, y + 1, barRealW - 2, 3, true, 1837313);
		int barPer100 = (barRealW - 2) * val / max;
		font.drawRectColor(g, x + 1, y + 1, barPer100, 1, true, 16098129);
		font.drawRectColor(g, x + 1, y + 2, barPer100, 2, true, 16098129);
	}

	/**
	 * Builds seven role sprites on first use and draws a grid of cells 31 by 46, spaced 32 px
	 * across and 50 px down. Each cell's sprite is painted, then its action is set for the next
	 * frame. curStatus is {row, column}, where column 3 stands for the whole row and puts the
	 * marker at the end of that row. Each row's experience rate is 100 when its attacked flag is
	 * set and 70 otherwise.
	 */
	public static void drawFormation(Graphics g, Hero[][] monsters,
			int[] curStatus, boolean[] attacked, String tip, int animTime) {
		if (monsterSprites == null) {
			monsterSprites = new Sprite[7];
			for (int i = 0; i < monsterSprites.length; i++) {
				monsterSprites[i] = new Sprite("/a_role0" + (i + 1) + "r",
						0, true);
			}
		}

		int rectX = marginX + 4;
		int rectY = 48;
		int rectWidth = 168;
		int rectHeight = 107;

		drawFrame(g, rectX, rectY, rectWidth, rectHeight);

		font.drawStyledTextOffset(g, 0, "前阵", rectX + 6, 63,
				0, labelColors, true);
		font.drawStyledTextOffset(g, 0, "后阵", rectX + 6, 113,
				0, labelColors, true);

		int roleX = rectX + 24;
		int roleY = 54;
		int roleWidth = 31;
		int roleHeight = 46;
		int roleInterval = 32;
		int roleVInterval = 50;

		Image formationBg = Util.loadImage("/u_8.png");
		for (int i = 0; i < monsters.length; i++) {
			for (int j = 0; j < monsters[i].length; j++) {
				font.fillGradient(g, roleX + roleInterval * j,
						roleY + roleVInterval * i, roleWidth, roleHeight,
						slotGradient, true);
				if (monsters[i][j] != null) {
					// roleIndex must be 0 to 6, the sprites created above.
					Sprite mon = monsterSprites[monsters[i][j].roleIndex];
					mon.x = roleX + roleInterval * j + 15;
					mon.y = roleY + roleVInterval * i + roleHeight - 7;
					mon.paint(g);

					// The action index is capped at 5 and at the sprite's last action.
					int maxState = Math
							.min(mon.animation.actions.length - 1, 5);
					// The second setAction argument is false for every sprite in the selected row
					// when column 3 is chosen, and otherwise only for the selected cell.
					if (curStatus[1] == 3) {
						mon.setAction(maxState, curStatus[0] != i);
					} else {
						mon.setAction(maxState, i != curStatus[0]
								|| j != curStatus[1]);
					}
				}
				if (i == curStatus[0] && j == curStatus[1]) {
					font.drawImage(formationBg, 0, roleX + roleInterval
							* j - 9, roleY + roleVInterval * i + 24);
				}
			}
		}

		font.drawStyledTextOffset(g, 0, attacked[0] ? "参战"
				: "待命", rectX + 122, 63,
				0, attacked[0] ? activeLabelColors : orangeGradient, true);

		if (curStatus[0] == 0 && curStatus[1] == 3) {
			font.drawImage(formationBg, 0, roleX + 96 - 9, 78);
		}

		font.drawStyledTextOffset(g, 0, attacked[1] ? "参战"
				: "待命", rectX + 122, 113,
				0, attacked[1] ? activeLabelColors : orangeGradient, true);

		if (curStatus[0] == 1 && curStatus[1] == 3) {
			font.drawImage(formationBg, 0, roleX + 96 - 9, 128);
		}
		int ex = rectX + 138;
		int size = 26;

		font.drawStyledText(g, "经验", ex, 57, 0, labelColors, true);
		font.fillGradient(g, ex, 72, size, 17, slotGradient,
				true);
		int rate = attacked[0] && attacked[1] ? 100 : attacked[0] ? 100 : 70;
		drawStringLabel(g, (byte) 6, 0, rate + "%",
				ex + size / 2, 76, (byte) 2);

		font.drawStyledText(g, "经验", ex, 107, 0, labelColors, true);
		font.fillGradient(g, ex, 122, size, 17, slotGradient, true);

		rate = attacked[0] && attacked[1] ? 100 : attacked[1] ? 100 : 70;
		drawStringLabel(g, (byte) 6, 0, rate + "%",
				ex + size / 2, 126, (byte) 2);

		int statX = rectX;
		int statY = 157;
		int statWidth = 168;
		int statHeight = 30;
		font.fillGradient(g, statX, statY, statWidth, statHeight, panelGradient,
				true);
		g.setColor(16438181);
		drawTextInBox(g, animTime, tip, statX, statY, statWidth, statHeight);

		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20,
				(byte) 22);
	}

	/**
	 * Draws a 19 px slot from three layers: a background cell, the icon inset 2 px, and an overlay
	 * cell that differs when picked. -1 becomes icon 106 from the u_41 sheet, and any other
	 * negative id picks the alternate background cell.
	 */
	private static void drawRoleSlot(Graphics g, int roleId, int x, int y,
			int anchor, boolean picked) {
		if (roleId == -1) {
			roleId = 106;
		}
		// Converts the anchor point to the top-left corner stored in clipOffsetX and clipOffsetY,
		// which are copied straight away because other calls overwrite them.
		setDrawOffset(x, y, 19, 19, anchor);

		int tempX = clipOffsetX;
		int tempY = clipOffsetY;

		Image bg = Util.loadImage("/u_33.png");
		font.drawRegion(bg, 19 * 2 + (roleId < 0 ? 19 : 0), 0, 19,
				19, 0, tempX, tempY, 0);
		drawIcon(roleId, tempX + 2, tempY + 2);
		font.drawRegion(bg, (picked ? 0 : 19), 0, 19, 19, 0,
				tempX, tempY, 0);
	}

	/**
	 * A missing item or an icon id below 6 becomes 6, which drawIcon ignores, so the slot is drawn
	 * empty.
	 */
	private static void drawItemSlot(Graphics g, Item it,
			int x, int y, int anchor, boolean picked) {
		short id = it == null ? (short) -1 : it.iconId;
		if (id < 6) {
			id = 6;
		}
		drawRoleSlot(g, id, x, y, anchor, picked);
	}

	/**
	 * The flags follow the Graphics anchor constants: RIGHT (8) moves left by the full width,
	 * HCENTER (1) by half; BOTTOM (32) moves up by the full height, VCENTER (2) by half. Point
	 * (50, 40) with flags 3 and a 19 px box gives (41, 31), since 19 >> 1 is 9.
	 */
	public static void setDrawOffset(int targetX, int targetY, int dx, int dy,
			int vc) {
		int baseX = targetX;
		int baseY = targetY;
		if ((vc & 0x08) != 0) {
			baseX -= dx;
		} else if ((vc & 0x01) != 0) {
			baseX -= dx >> 1;
		}
		if ((vc & 0x20) != 0) {
			baseY -= dy;
		} else if ((vc & 0x02) != 0) {
			baseY -= dy >> 1;
		}
		clipOffsetX = baseX;
		clipOffsetY = baseY;
	}

	/**
	 * Draws a frame inset by offset on every side of the given box.
	 */
	public static void drawInsetBox(Graphics g, int x, int y, int w, int h,
			int offset) {
		drawFrame(g, x + offset, y + offset, w - offset * 2,
				h - offset * 2);
	}

	/**
	 * u_27 holds four equal cells side by side: corner, top edge, side edge and fill. The fill is
	 * tiled over the inside, the top edge along the top and flipped along the bottom, the side
	 * edge down the left and mirrored down the right, and the corner is mirrored into all four
	 * corners. If w or h is smaller than two cells, the tiled parts cover nothing and only the
	 * corners show.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		Image border = Util.loadImage("/u_27.png");
		int leftRightWidth = border.getWidth() / 4;
		int topBottomHeight = border.getHeight();
		drawTiledImage(g, border, x + leftRightWidth, y + topBottomHeight, w
				- leftRightWidth * 2, h - topBottomHeight * 2, Renderer.getTransform(
				false, false), leftRightWidth * 3, 0, leftRightWidth,
				topBottomHeight);
		drawTiledImage(g, border, x + leftRightWidth, y, w - leftRightWidth
				* 2, topBottomHeight, Renderer.getTransform(false, false), leftRightWidth,
				0, leftRightWidth, topBottomHeight);
		drawTiledImage(g, border, x + leftRightWidth, y + h - topBottomHeight, w
				- leftRightWidth * 2, topBottomHeight, Renderer.getTransform(
				false, true), leftRightWidth, 0, leftRightWidth,
				topBottomHeight);
		drawTiledImage(g, border, x, y + topBottomHeight, leftRightWidth, h
				- topBottomHeight * 2, Renderer.getTransform(false, false),
				leftRightWidth * 2, 0, leftRightWidth, topBottomHeight);
		drawTiledImage(g, border, x + w - leftRightWidth, y + topBottomHeight,
				leftRightWidth, h - topBottomHeight * 2, Renderer.getTransform(
						true, false), leftRightWidth * 2, 0,
				leftRightWidth, topBottomHeight);
		font.drawRegion(border, 0, 0, leftRightWidth, topBottomHeight,
				Renderer.getTransform(false, false), x, y, 0);
		font.drawRegion(border, 0, 0, leftRightWidth, topBottomHeight,
				Renderer.getTransform(true, false), x + w - leftRightWidth, y, 0);
		font.drawRegion(border, 0, 0, leftRightWidth, topBottomHeight,
				Renderer.getTransform(false, true), x, y + h - topBottomHeight, 0);
		font.drawRegion(border, 0, 0, leftRightWidth, topBottomHeight,
				Renderer.getTransform(true, true), x + w - leftRightWidth,
				y + h - topBottomHeight, 0);
	}

	/**
	 * Looks up each label's index in buttonLabels; a label with no match stays -1 and its button
	 * is not drawn.
	 */
	public static void drawTabHeader(Graphics g, int x, int y, int w, int h,
			String leftOption, String rightOption) {
		byte left = -1;
		byte right = -1;
		for (byte i = 0; i < buttonLabels.length; i++) {
			if (buttonLabels[i].equals(leftOption)) {
				left = i;
			}
			if (buttonLabels[i].equals(rightOption)) {
				right = i;
			}
		}
		drawTabButtons(g, x, y, w, h, left, right);
	}

	/**
	 * The left button sits at the bottom-left corner of the box, and the right one is aligned to
	 * the bottom-right corner.
	 */
	public static void drawTabButtons(Graphics g, int x, int y, int w, int h,
			byte leftOption, byte rightOption) {
		drawTabItem(g, true, x, y + h, leftOption);
		drawTabItem(g, false, x + w, y + h, rightOption);
	}

	/**
	 * Options below 20 are 32 by 16 gradient buttons showing buttonLabels[option], with option 6
	 * in red text; options 20 and above are 15 px cells taken from the column sheet u_21 at row
	 * option - 20. -1 draws nothing.
	 */
	private static void drawTabItem(Graphics g, boolean left, int tabX,
			int tabY, byte option) {
		if (option == -1) {
			return;
		}

		boolean isStandardBtn = (option < 20);
		int bentX = isStandardBtn ? 32 : 15;
		int bentY = isStandardBtn ? 16 : 15;

		int xOffset = left ? tabX : tabX - bentX;
		int yOffset = tabY - bentY;

		if (isStandardBtn) {
			font.fillRectGradient(g, xOffset, yOffset, bentX, bentY, true,
					cornerColors);
			if (option == 6) {
				font.drawStyledText(g, buttonLabels[option], xOffset + 2, yOffset + 1,
						Renderer.anchorTopLeft, new int[] { 16777215, 16711680 }, true);
			} else {
				font.drawStyledText(g, buttonLabels[option], xOffset + 2, yOffset + 1,
						Renderer.anchorTopLeft, buttonTextColors, true);
			}
		} else {
			Image tab_mid = Util.loadImage("/u_21.png");
			font.drawRegion(tab_mid, 0, bentY * (option - 20), bentX, bentY,
					Renderer.getTransform(false, false), xOffset,
					yOffset, 0);
		}
	}

	public static void drawNumberText(Graphics g, byte iconStyle, int spacing,
			int num, int x, int y, byte align) {
		drawDigitIcons(g, iconStyle, spacing, Resources.digitsOfInt(num), x, y, align);
	}

	/**
	 * Null or empty text draws nothing.
	 */
	public static void drawStringLabel(Graphics g, byte iconStyle, int spacing,
			String num, int x, int y, byte align) {
		if (num == null || num.length() <= 0) {
			return;
		}
		drawDigitIcons(g, iconStyle, spacing, Resources.digitsOf(num), x, y, align);
	}

	/**
	 * Computes the row width as count * (width + spacing) - spacing, then shifts x by all of it
	 * for align 1 (right) or half of it for align 2 (centre). Three style-5 digits with spacing -1
	 * are 16 px wide, so centring moves x left by 8. Each digit value d is cut from the strip at d
	 * * width, and any value whose cell lies past the strip is skipped.
	 */
	public static void drawDigitIcons(Graphics g, byte type, int colSpace, byte[] digits, int x, int y,
			byte align) {
		if (digits == null || digits.length == 0) {
			return;
		}
		byte iconWidth = charSpans[type][0];
		byte iconHeight = charSpans[type][1];
		switch (align) {
		case 1:
			x -= digits.length * (iconWidth + colSpace) - colSpace;
			break;
		case 2:
			x -= (digits.length * (iconWidth + colSpace) - colSpace) / 2;
			break;
		default:
			break;
		}
		Image source = Util.loadImage(iconPaths[type]);
		for (int i = 0; i < digits.length; i++) {
			if ((digits[i] * iconWidth) + iconWidth <= source.getWidth()) {
				font.drawRegion(source, digits[i] * iconWidth, 0, iconWidth, iconHeight, 0, x
						+ i * iconWidth + i * colSpace, y, 0);
			}
		}
	}

	/**
	 * The field is filled, then style-1 digits are centred in it; (hValue - 6) / 2 centres the 7
	 * px glyph height.
	 */
	public static void drawCenteredLabel(Graphics g, int xValue, int yValue,
			int cv, int hValue, String cText) {
		font.fillGradient(g, xValue, yValue, cv, hValue, fieldColors, true);
		drawDigitIcons(g, (byte) 1, -1, Resources.digitsOf(cText),
				xValue + cv / 2, yValue + (hValue - 7 + 1) / 2, (byte) 2);
	}

	/**
	 * With isDisp set, the base value is right-aligned to x + 21 and the change is drawn at half
	 * width + 4: style 3 when it is zero or more, style 2 when it is negative. The u_9 marker half
	 * is chosen by the change's sign and skipped when it is zero. Otherwise only the base value is
	 * drawn, centred.
	 */
	public static void drawNumberRow(Graphics g, int x, int y, int cv, int hValue,
			int dispVal, int modVal, boolean isDisp) {
		if (isDisp) {
			drawDigitIcons(g, (byte) 5, -1, Resources.digitsOfInt(dispVal),
					x + 21, y + (hValue - 6) / 2, (byte) 1);
			drawDigitIcons(g, modVal >= 0 ? (byte) 3 : (byte) 2, -1,
					Resources.digitsOfInt(Math.abs(modVal)),
					x + cv / 2 + 4, y + (hValue - 6) / 2, (byte) 0);

			if (modVal == 0) {
				return;
			}
			Image image = Util.loadImage("/u_9.png");
			font.drawRegion(image, (modVal > 0 ? 0 : 1) * image.getWidth() / 2, 0,
					image.getWidth() / 2, image.getHeight(), 0, x + 22, y + hValue / 2
							- image.getHeight() / 2, 0);
			return;
		}
		drawDigitIcons(g, (byte) 5, -1, Resources.digitsOfInt(dispVal),
				x + cv / 2, y + (hValue - 6) / 2, (byte) 2);
	}

	public static void drawOutlinedBox(Graphics g, int x, int y, int boxWidth,
			int boxHeight, int[] borderColorConfig, boolean hasOutline) {
		drawOutlinedBoxFill(g, x, y, boxWidth, boxHeight, borderColorConfig,
				hasOutline, true);
	}

	public static void drawOutlinedBoxFill(Graphics g, int x, int y, int boxWidth,
			int boxHeight, int[] borderColorConfig, boolean hasOutline,
			boolean drawFill) {
		font.fillGradient(g, x, y, boxWidth, boxHeight, borderColorConfig,
				drawFill);
	}

	/**
	 * Styles other than styleFlat get a filled gradient plus a one-pixel outline; styleFlat gets
	 * only the filled gradient from buttonStyles[2].
	 */
	private static void drawButtonBox(Graphics g, int x, int y, int boxWidth,
			int boxHeight, byte style) {
		int[] colors = buttonStyles[style];
		if (style != styleFlat) {
			drawOutlinedBox(g, x, y, boxWidth, boxHeight, colors, false);
			font.drawRectOutline(g, x, y, boxWidth, boxHeight, borderGradient[1]);
		} else {
			font.fillGradient(g, x, y, boxWidth, boxHeight, buttonStyles[2],
					true);
		}
	}

	/**
	 * The title colours are picked by style: styles 0 and 2 use the light gradient, styles 1 and 3
	 * the pink one. A null title leaves only the button.
	 */
	public static void drawTitledPanel(Graphics g, int x, int y, int panelWidth,
			int panelHeight, String title, byte optionType,
			boolean highlighted) {
		drawButtonBox(g, x, y, panelWidth, panelHeight, optionType);
		if (title == null) {
			return;
		}
		int[][] labelColorPairs = { lightGradient, pinkGradient, lightGradient,
				pinkGradient };

		font.drawStyledText(g, title, x + panelWidth / 2, y
				+ panelHeight / 2, Renderer.anchorCenter, labelColorPairs[optionType], highlighted);
	}

	/**
	 * Builds a flag set: bit 1 is always set; bit 2 (horizontal) or 8 (vertical) is added when
	 * current is above 0, and bit 4 or 16 when current is below max. Horizontal with current 0 and
	 * max 5 gives 1 | 4 = 5.
	 */
	public static void drawGradientPanelFrame(Graphics g, int boxX, int boxY,
			int boxWidth, int boxHeight, boolean isHoriz, int current, int max,
			int animTime) {
		byte corners = 1;
		if (current > 0) {
			corners |= isHoriz ? 2 : 8;
		}
		if (current < max) {
			corners |= isHoriz ? 4 : 16;
		}

		drawSlotGridBlank(g, boxX, boxY, boxWidth, boxHeight, corners,
				animTime);
	}

	private static void drawSlotGridBlank(Graphics g, int leftX, int topY,
			int boxWidth, int boxHeight, byte type, int animIndex) {
	}

	/**
	 * Repeats the whole image over the area from its top-left corner.
	 */
	public static void drawImageTiled(Graphics g, Image image, int x, int y,
			int drawWidth, int drawHeight) {
		drawTiledImage(g, image, x, y, drawWidth, drawHeight, Renderer.getTransform(
				false, false), 0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * The column and row counts round up so the area is fully covered, and the clip cuts the last
	 * tiles to size: a 50 px width with 16 px tiles needs 4 columns, the last one cut to 2 px.
	 */
	private static void drawTiledImage(Graphics g, Image image, int drawX, int drawY,
			int drawWidth, int drawHeight, int transform, int cx, int cy,
			int stepW, int stepH) {
		int cols = (drawWidth / stepW + (drawWidth % stepW == 0 ? 0 : 1));
		int rows = (drawHeight / stepH + (drawHeight % stepH == 0 ? 0 : 1));
		Renderer.setClip(g, drawX, drawY, drawWidth, drawHeight);

		for (int xi = 0; xi < cols; xi++) {
			for (int yi = 0; yi < rows; yi++) {
				font.drawRegion(image, cx, cy, stepW, stepH, transform,
						drawX + xi * stepW, drawY + yi * stepH, 0);
			}
		}
		Renderer.restoreClip(g);
	}

	/**
	 * A negative index draws nothing; otherwise the index picks one of the two slotColors.
	 */
	public static void drawColorRect(Graphics g, byte colorIndex, int x, int y,
			int colorWidth, int colorHeight) {
		if (colorIndex < 0) {
			return;
		}

		g.setColor(slotColors[colorIndex]);
		g.fillRect(x, y, colorWidth, colorHeight);
	}

	/**
	 * Fills the inside in the first slot colour and then outlines the box with the border
	 * gradient.
	 */
	public static void drawLabelBox(Graphics g, int x, int y, int panelWidth,
			int panelHeight) {
		drawColorRect(g, (byte) 0, x + 1, y + 1, panelWidth - 2,
				panelHeight - 2);
		font.drawGradientOutline(g, x, y, panelWidth, panelHeight, borderGradient);
	}

	/**
	 * Fills the inside one pixel in from the edge; an active panel also gets a 2 px border and an
	 * inner one-pixel outline.
	 */
	public static void drawPanelWithBorder(Graphics g, int boxType, int boxX,
			int boxY, int boxWidth, int boxHeight, boolean isActive) {
		font.drawRectColor(g, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2,
				true, 1247236);
		if (isActive) {
			font.drawThickRect(g, boxX, boxY, boxWidth, boxHeight, 2,
					borderGradient[1]);
			font.drawRectOutline(g, boxX + 1, boxY + 1, boxWidth - 2,
					boxHeight - 2, borderGradient[0]);
		}
	}

	/**
	 * With offset set, the text start moves right by half of the space left beside the text, which
	 * centres the text in boxWidth.
	 */
	public static void drawTitleText(Graphics g, int centerX, int boxY,
			int boxWidth, String title, boolean offset) {
		if (offset) {
			drawCenteredTextBox(g,
					centerX + (boxWidth - Util.textWidth(title)) / 2,
					boxY, boxWidth, title, false);
		} else {
			drawCenteredTextBox(g, centerX, boxY, boxWidth, title, false);
		}
	}

	public static void drawCenteredTextBox(Graphics g, int boxX, int boxY,
			int boxWidth, String title, boolean vertical) {
		drawTextWrapped(g, boxX, boxY, boxWidth, title, vertical, null);
	}

	// '|' breaks the line, '#RRGGBB' switches colour, '@' restores the default colour
	private static void drawTextWrapped(Graphics g, int startX, int startY,
			int maxWidth, String str, boolean vertical, int[] colors) {
		// Wraps character by character: a character that would pass maxWidth starts a new line and
		// is handled again (i--). Because px > 0 is required first, a character wider than the
		// limit is still drawn alone on its own line instead of looping for ever. vertical swaps
		// the axes, so the text runs down the screen and its lines step to the right.
		g.setColor(currentTextColor);
		int clipX = Renderer.clipWidth > 0 ? Renderer.clipX : 0;
		int clipY = Renderer.clipHeight > 0 ? Renderer.clipY : 0;
		int clipW = Renderer.clipWidth > 0 ? Renderer.clipWidth : 176;
		int clipH = Renderer.clipHeight > 0 ? Renderer.clipHeight : 208;

		int px = 0, py = 0;
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			if (chr == '|') {
				px = 0;
				py += Renderer.lineHeight;
			} else if (chr == '#') {
				// The six characters after '#' are read as a hexadecimal RGB value, so a '#' must
				// always be followed by six hex digits; i then skips past them.
				currentTextColor = Integer.parseInt(new String(str.substring(i + 1, i + 7)), 16);
				g.setColor(currentTextColor);
				i += 6;
			} else if (chr == '@') {
				currentTextColor = defaultTextColor;
				g.setColor(currentTextColor);
			} else {
				if (px > 0 && px + Renderer.systemFont.charWidth(chr) > maxWidth) {
					px = 0;
					py += Renderer.lineHeight;
					i--;
					continue;
				}

				int drawX;
				int drawY;
				if (vertical) {
					drawX = startX + py;
					drawY = startY + px;
				} else {
					drawX = startX + px;
					drawY = startY + py;
				}

				if (colors != null) {
					font.drawColoredText(g, "" + chr, drawX, drawY,
							Renderer.anchorLeft, colors);
				} else {
					font.drawChar(g, chr, drawX, drawY, Renderer.anchorLeft,
							false);
				}
				px += Renderer.systemFont.charWidth(chr);
			}
		}
	}

	/**
	 * Draws a 7 px gradient track with end caps from u_25 (the bottom cap flipped), then a 13 px
	 * wide thumb. The thumb sits at y + 4 + f * (length - 8 - thumbHeight) / (total - 1): with
	 * length 92, a 10 px thumb, 5 items and f 2, it sits at y + 4 + 2 * 74 / 4 = y + 41. One item
	 * or fewer leaves no thumb, and that check also avoids dividing by zero.
	 */
	private static void drawScrollBar(Graphics g, int fItem, int totalItems, int x,
			int y, int length) {
		Image sb = Util.loadImage("/u_25.png");
		int capHeight = sb.getHeight();

		int[] picColors = new int[] { 10701063, 16490825, 2694681 };
		font.fillRectGradient(g, x + 2, y + 2, 7, length - 4,
				true, picColors);
		font.drawRegion(sb, 13, 0, 11, capHeight, Renderer.getTransform(
				false, false), x, y, 0);
		font.drawRegion(sb, 13, 0, 11, capHeight, Renderer.getTransform(
				false, true), x, y + length - capHeight, 0);

		if (totalItems <= 1) {
			return;
		}
		// The clamp keeps the thumb inside the track even for a selection outside the list.
		fItem = Util.clamp(fItem, 0, totalItems - 1);

		int sliderHeight = sb.getHeight();
		int sliderX = x - 1;
		int sliderY = y + 4 + fItem
				* (length - 8 - sliderHeight) / (totalItems - 1);

		font.drawRegion(sb, 0, 0, 13, sliderHeight, Renderer.getTransform(
				false, false), sliderX, sliderY, 0);
	}

	/**
	 * Draws rows by cols slots with firstRow whole rows skipped. Positions past the list are drawn
	 * as empty slots, and cells default to 17 px when -1 is passed. In mode 1 unusable items get
	 * icon 32 on top, and counts are right-aligned at the cell's x + 16. The scroll bar covers
	 * max(rows, max(item count, rows * cols) / cols) rows, so 20 items in 4 columns give 5 rows.
	 * The tooltip and the bouncing pointer follow selected.
	 */
	private static void drawSlotRow(Graphics g, int x, int y,
			Item[] items, boolean showCount, int firstRow, int selected, boolean showScroll,
			int scrollGap, int rows, int cols, int cellWidth, int cellHeight, int animTime,
			boolean showTooltip, byte mode) {
		int slotNum = -1;
		int itemsPerPage = rows * cols;
		if (items != null) {
			slotNum = items.length;
			itemsPerPage = Math.max(slotNum, itemsPerPage);
		}
		if (cellWidth == -1) {
			cellWidth = 17;
		}
		if (cellHeight == -1) {
			cellHeight = 17;
		}

		for (int yi = 0; yi < rows; yi++) {
			for (int xi = 0; xi < cols; xi++) {
				int itemPos = yi * cols + xi + firstRow * cols;
				Item curItem;
				if (itemPos >= 0 && itemPos < slotNum && items != null && items[itemPos] != null) {
					curItem = items[itemPos];
				} else {
					curItem = null;
				}

				drawSlotIcon(g, x + xi * cellWidth, y + yi * cellHeight, curItem, -1);

				if (curItem != null) {
					if (mode == 1 && !curItem.usable) {
						drawIcon(32, x + xi * cellWidth + 4, y + yi
								* cellHeight + 4);
					}
					if (showCount) {
						drawDigitIcons(g, (byte) 4, -1,
								Resources.digitsOfInt(curItem.count),
								x + xi * cellWidth + 16, y + yi * cellHeight
										+ 9, (byte) 1);
					}
				}
			}
		}

		if (showScroll) {
			drawScrollBar(g, selected / cols, Math.max(
					rows, itemsPerPage / cols),
					x + cols * cellWidth + scrollGap, y + 1,
					rows * cellHeight - 2);
		}

		if (items != null && showTooltip && selected >= 0 && selected < items.length) {
			// The tooltip row always steps 18 px, whatever the cell height.
			int tipY = y + 18 * (selected / cols - firstRow) + 24;
			items[selected].drawTooltip(g, x, tipY,
					Renderer.anchorTopLeft, animTime);
		}

		if (selected >= 0) {
			int bounce = animTime % 6 < 3 ? 1 : 0;
			drawIcon(-2, x + (selected % cols * cellWidth - 10 + bounce), y
					+ ((selected / cols - firstRow) * cellHeight + 12 - bounce));
		}
	}

	/**
	 * Draws an 18 px slot with a gradient, the item icon inset 2 px, and an outline in
	 * rarityColors when the rarity is not 0. Category 0 kind 5 items use iconIndex + 100 from the
	 * u_41 sheet instead of iconId. A positive edgeStyle adds the marching dashed border, using
	 * edgeStyle as its offset.
	 */
	private static void drawSlotIcon(Graphics g, int x, int y, Item input,
			int edgeStyle) {
		int w = 18;
		int h = w;
		font.fillRectGradient(g, x + 1, y + 1, w - 2, h - 2, true, shadowColors);

		if (input != null) {
			if (input.category == 0 && input.kind == 5) {
				drawIcon(input.iconIndex + 100, x + 2, y + 2);
			} else {
				drawIcon(input.iconId, x + 2, y + 2);
			}

			if (input.rarity != 0) {
				font.drawRectColor(g, x + 1, y + 1, w - 2, h - 2, false, rarityColors[input.rarity]);
			}
		}

		if (edgeStyle > 0) {
			drawDashedLoop(g, x, y, w, h, 4, highlightColors, edgeStyle);
		}
	}

	/**
	 * Picks the sheet by id range: -2 is the whole u_8 image; 300 and up is u_41 loaded in mode 1;
	 * 200 to 299 is u_47; 100 to 199 is u_41; both use grids ten cells wide (14 px for u_47, 15 px
	 * for u_41). The 70s, 60s, 50s, 40s, 30s and 20s come from single-row or single-column sheets.
	 * Other ids below 20 draw nothing. Id 123, for example, is cell (3, 2) of u_41, taken from
	 * (45, 30).
	 */
	public static void drawIcon(int id, int dx, int dy) {
		int iconWidth;
		int iconHeight;
		int actIdx = id;
		boolean vertical = false;
		Image image;
		if (actIdx == -2) {
			image = Util.loadImage("/u_8.png");
			// -2 + 2 is 0, so the source offset is 0 and the whole image is drawn.
			actIdx = actIdx + 2;
			iconWidth = image.getWidth();
			iconHeight = image.getHeight();
		} else {
			if (actIdx >= 300) {
				Image sheet = Util.loadImageMode("/u_41.png", 1);
				actIdx = actIdx - 300;
				int size = 15;
				font.drawRegion(sheet, actIdx % 10 * size, actIdx / 10 * size, size, size, 0, dx, dy, 0);
				return;
			}
			if (actIdx >= 200) {
				Image sheet = Util.loadImage("/u_47.png");
				actIdx = actIdx - 200;
				if (actIdx > 100) {
					actIdx = actIdx - 100;
				}
				int size = 14;
				font.drawRegion(sheet, actIdx % 10 * size, actIdx / 10 * size, size, size, 0, dx, dy, 0);
				return;
			}
			if (actIdx >= 100) {
				Image sheet = Util.loadImage("/u_41.png");
				actIdx = actIdx - 100;
				int size = 15;
				font.drawRegion(sheet, actIdx % 10 * size, actIdx / 10 * size, size, size, 0, dx, dy, 0);
				return;
			}
			if (actIdx >= 70) {
				image = Util.loadImage("/u_icon2.png");
				actIdx = actIdx - 70;
				iconWidth = image.getWidth();
				iconHeight = image.getHeight() / 4;
				vertical = true;
			} else if (actIdx >= 60) {
				image = Util.loadImage("/u_28.png");
				actIdx = actIdx - 60;
				iconWidth = image.getWidth() / 2;
				iconHeight = image.getHeight();
				vertical = false;
			} else if (actIdx >= 50) {
				image = Util.loadImage("/u_32.png");
				actIdx = actIdx - 50;
				iconWidth = 35;
				iconHeight = 22;
				vertical = true;
			} else if (actIdx >= 40) {
				image = Util.loadImage("/u_1.png");
				actIdx = actIdx - 40;
				iconWidth = 26;
				iconHeight = 32;
			} else if (actIdx >= 30) {
				image = Util.loadImage("/u_2.png");
				actIdx = actIdx - 30;
				iconWidth = 29;
				iconHeight = 18;
				vertical = true;
			} else {
				if (actIdx < 20) {
					return;
				}
				image = Util.loadImage("/u_4.png");
				actIdx = actIdx - 20;
				iconWidth = 21;
				iconHeight = 20;
				vertical = false;
			}
		}

		// sheets are laid out either in a row or in a column of equal cells
		int srcX = vertical ? 0 : actIdx * iconWidth;
		int srcY = vertical ? actIdx * iconHeight : 0;
		font.drawRegion(image, srcX, srcY, iconWidth, iconHeight, 0, dx + 0, dy + 0, 0);
	}

	/**
	 * Lists one row per starValue entry, Game.rowHeight + 2 high with 10 px gaps. Rows flagged in
	 * noSkill show only their text, centred vertically; the others put the text at the top and
	 * starValue as digits 24 px lower. The pointer marks row fItem and moves one pixel every two
	 * ticks.
	 */
	public static void drawCardGrid(Graphics g, String menuNameBuffer, int fItem,
			boolean[] noSkill, Image[] starImages, String[] starValue,
			String[] mappedString, int timeMode) {
		int mbmpX = marginX + (screenWidth - 160) / 2;
		int mbmpY = 34;
		int titleX = mbmpX + 10;
		int titleY = 50;

		int titleW = 140;
		int titleH = Game.rowHeight + 2;
		int titleDistance = titleH + 10;
		drawHeaderBar(g, (byte) 2, (byte) 20, (byte) 22);
		drawFrame(g, mbmpX, mbmpY, 160, 154);

		for (int i = 0; i < starValue.length; i++) {
			int ty = titleY + i * titleDistance;
			font.fillGradient(g, titleX, ty, titleW, titleH, listGradient,
					true);
			if (noSkill[i]) {
				g.setColor(defaultTextColor);
				font.drawColoredText(g, mappedString[i],
						titleX + titleW / 2, ty + titleH / 2, Renderer.anchorCenter,
						lightGradient);
			} else {
				font.drawColoredText(g, mappedString[i],
						titleX + titleW / 2, ty + Renderer.lineHeight / 2, Renderer.anchorCenter,
						lightGradient);
				drawStringLabel(g, (byte) 1, 0, starValue[i],
						titleX + titleW / 2, ty + 24, (byte) 2);
			}
		}
		int markY = titleY + fItem * titleDistance;
		int markSpeed = timeMode % 4 / 2;
		drawIcon(-2, titleX - 6 + markSpeed, markY + 8 - markSpeed);
	}

	/**
	 * Draws the banner from two mirrored halves, then tab icons 20 + i, with the selected one
	 * drawn 1 px lower. Three tabs are 40 px apart and other counts 22 px; four tabs start 16 px
	 * in and others 10 px. dep 0 shows the right part of u_3 from x 42 above the selected tab;
	 * otherwise the left 42 px are drawn with icon 30 + selTab inside.
	 */
	public static void drawCoinBox(Graphics g, int centerX, int y, int selTab,
			int dep, int[] tabs) {
		Image bg = Util.loadImage("/u_5.png");

		int panel_w = 88;
		int panel_h = 28;

		font.drawRegion(bg, 0, 0, panel_w, panel_h, Renderer.getTransform(false,
				false), centerX - panel_w, y, 0);
		font.drawRegion(bg, 0, 0, panel_w, panel_h, Renderer.getTransform(true,
				false), centerX, y, 0);
		int startX = centerX - panel_w + (tabs.length == 4 ? 16 : 10);
		int spacing = tabs.length == 3 ? 40 : 22;
		for (int i = 0; i < tabs.length; i++) {
			drawIcon(i + 20, startX + i * spacing, selTab == i ? y + 4 : y + 3);
		}

		Image arrow = Util.loadImage("/u_3.png");
		int arrowX = startX + selTab * spacing;
		if (dep == 0) {
			font.drawRegion(arrow, 42, 0, arrow.getWidth() - 42,
					arrow.getHeight(), 0, arrowX, y - 16, 0);
		} else {
			font.drawRegion(arrow, 0, 0, 42, arrow.getHeight(), 0,
					arrowX - 10, y - 18, 0);
			drawIcon(30 + selTab, arrowX - 10 + 4, y - 16);
		}
	}

	/**
	 * Places one corner image in each corner, mirrored to fit, all inset by offsetFromBorder.
	 */
	private static void drawCornerFrame(Graphics g, Image frame, int x, int y,
			int panelW, int panelH, int offsetFromBorder) {
		font.drawImage(frame, Renderer.getTransform(false, false), x + offsetFromBorder,
				y + offsetFromBorder);
		font.drawImage(frame, Renderer.getTransform(true, false),
				x + panelW - frame.getWidth() - offsetFromBorder, y
						+ offsetFromBorder);
		font.drawImage(frame, Renderer.getTransform(false, true), x + offsetFromBorder, y + panelH
				- frame.getHeight() - offsetFromBorder);
		font.drawImage(frame, Renderer.getTransform(true, true),
				x + panelW - frame.getWidth() - offsetFromBorder, y + panelH
						- frame.getHeight() - offsetFromBorder);
	}

	public static void drawBattleGrid(Graphics g, int startIndex, int selCol,
			Hero[] allChars, int selStatus) {
		drawBattleGridWithBars(g, startIndex, selCol, allChars, selStatus, (int[][]) null, null);
	}

	/**
	 * Shows up to four heads from startIndex, with side arrows when more entries lie before or
	 * after selCol. Columns are (149 - 40) / 4 = 27 px wide. The dashed selection box shrinks for
	 * selStatus below 4: at 1 it is inset by 6 and 9 px, 15 by 17 px, growing to the full 27 by 35
	 * px from 4. selStatus is also the dash offset, so the border marches. With hitPoints ({hp,
	 * mp} per entry), bars are drawn for every entry when targetType is 2 and for the selected one
	 * otherwise, with fill widths (27 - 2) * value / maximum.
	 */
	public static void drawBattleGridWithBars(Graphics g, int startIndex, int selCol,
			Hero[] allChars, int selStatus, int[][] hitPoints, Item skill) {
		int panelX = marginX + 26;
		int panelY = 7;
		int panelW = screenWidth - 27;
		int panelH = 39;
		int paddLength = 20;
		int columns = 4;
		int paddingSpacing = (panelW - 40) / columns;
		int gridSize = 35;
		drawCornerFrame(g, Util.loadImage("/u_7.png"), panelX, panelY, panelW, panelH, 2);
		Image frame_insign = Util.loadImage("/u_22.png");
		int pageAreaY = 23;
		if (selCol > 0) {
			font.drawImage(frame_insign, Renderer.getTransform(false, false), panelX + 2,
					pageAreaY);
		}
		if (selCol < allChars.length - 1) {
			font.drawImage(frame_insign, Renderer.getTransform(true, false), panelX + panelW
					- frame_insign.getWidth() - 2, pageAreaY);
		}
		Image heads = Util.loadImage("/u_37.png");
		int headW = 21;
		for (int i = 0; i < Math.min(4, allChars.length); i++) {
			// startIndex + min(4, allChars.length) must stay within allChars.
			font.drawRegion(heads, allChars[i + startIndex].roleIndex
					* headW, 0, headW, heads.getHeight(), 0, panelX + paddLength
					+ i * paddingSpacing + 3, 13,
					0);
		}
		int paddingX = panelX + paddLength + (selCol - startIndex) * paddingSpacing;
		int paddingY = 9;
		if (selStatus != -1) {
			if (selStatus < 4) {
				drawDashedLoop(g, paddingX + (4 - selStatus) * 2,
						paddingY + (4 - selStatus) * 3, paddingSpacing
								- (4 - selStatus) * 4, gridSize
								- (4 - selStatus) * 6, 4,
						warmGradient, selStatus);
			} else {
				drawDashedLoop(g, paddingX, paddingY, paddingSpacing, gridSize,
						4, warmGradient, selStatus);
			}
		}
		if (hitPoints != null) {
			paddingY -= 8;
			if (skill.targetType == 2) {
				for (int i = 0; i < Math.min(4, allChars.length); i++) {
					int barX = panelX + paddLength + i * paddingSpacing;
					int in_hp = (paddingSpacing - 2) * hitPoints[i + startIndex][0]
							/ ((Fighter) allChars[i + startIndex]).maxHp;
					font.drawRectColor(g, barX + 1, paddingY + gridSize + 1,
							in_hp, 3, true, 14291731);
					font.drawRectColor(g, barX, paddingY + gridSize + 1,
							paddingSpacing, 3, false, 6490636);
					int in_mp = (paddingSpacing - 2) * hitPoints[i + startIndex][1]
							/ allChars[i + startIndex].maxMp;
					font.drawRectColor(g, barX + 1, paddingY + gridSize + 5,
							in_mp, 3, true, 642800);
					font.drawRectColor(g, barX, paddingY + gridSize + 5,
							paddingSpacing, 3, false, 90536);
				}
			} else {
				int in_hp = (paddingSpacing - 2) * hitPoints[selCol][0]
						/ ((Fighter) allChars[selCol]).maxHp;
				font.drawRectColor(g, paddingX + 1, paddingY + gridSize + 1, in_hp,
						3, true, 14291731);
				font.drawRectColor(g, paddingX, paddingY + gridSize + 1, paddingSpacing,
						3, false, 6490636);
				int in_mp = (paddingSpacing - 2) * hitPoints[selCol][1]
						/ allChars[selCol].maxMp;
				font.drawRectColor(g, paddingX + 1, paddingY + gridSize + 5, in_mp,
						3, true, 642800);
				font.drawRectColor(g, paddingX, paddingY + gridSize + 5, paddingSpacing,
						3, false, 90536);
			}
		}
		int namePosX = panelX + 50 + (selCol - startIndex) * paddingSpacing;
		int namePosY = 17;
		if (selStatus != -1) {
			font.drawShadowText(g, allChars[selCol].name, namePosX, namePosY, Renderer.anchorName,
					lightGradient);
			drawNumberText(g, (byte) 5, 0, allChars[selCol].level,
					namePosX + 12, namePosY - 10, (byte) 1);
			font.drawShadowText(g, "级", namePosX + 12, namePosY - 14, 0, lightGradient);
		}
	}

	/**
	 * Draws the circular equipment view and the stats list. rotateDir of ±3 restarts the pointer's
	 * action and flips it when positive, 0 resets it, and any other value moves it one frame on
	 * after painting. HP and MP come from newStats[2] and [3], with their maxima from oldStats or,
	 * in mode 1, from the hero; bar widths are 39 * hp / max and 41 * mp / max. The up or down
	 * marker compares that maximum with the hero's own. Modes below 2 show a description box and
	 * higher modes show the goods grid.
	 */
	public static void drawCharacterPage(Graphics g, Hero character, Item[] equips,
			int selected, Item[] goods, int rows, int cols, int firstRow,
			int selectedGood, int animTime, int rotateDir, int mode, int[] newStats,
			int[] oldStats, int slotCount) {

		int panelX = marginX + 10;
		int panelY = 54;
		int layX = 48;
		int[] shrinkAttColors = { 5642496, 8014110, 5642496 };
		for (int i = 0; i < shrinkAttColors.length; i++) {
			g.setColor(shrinkAttColors[i]);
			g.drawArc(panelX + i + 8, panelY + i + 8, layX - 2 * i, layX - 2 * i, 0, 360);
		}
		int picLayX = marginX + 44;
		int picLayY = 94;
		pointerSprite.playing = false;
		pointerSprite.x = picLayX;
		pointerSprite.y = picLayY;
		if (Math.abs(rotateDir) == 3) {
			pointerSprite.setAction(0, true);
			pointerSprite.flipped = rotateDir > 0;
			pointerSprite.playing = false;
		}
		if (rotateDir == 0) {
			pointerSprite.setAction(0, true);
		}
		pointerSprite.paintAt(g, 0, 0);
		if (rotateDir != 0) {
			pointerSprite.nextFrame();
		}
		// equipment icons are placed on a circle around the pointer
		int imgStartX = panelX + 24;
		int imgStartY = 78;
		// Slots are 72 / slotCount degrees apart and the selected slot always sits at 108 degrees,
		// shifted by 3 per step of rotateDir. With 6 slots and selection 2: layOff 12, baseAngle
		// 84, slot 2 at 108.
		int layOff = 72 / slotCount;
		int baseAngle = 108 - selected * layOff + 3 * rotateDir;
		int radius = 24;
		for (short i = 0; i < slotCount; i++) {
			// The trigonometry results are multiplied by the radius and divided by 256, so they
			// are scaled with 256 meaning 1.
			int iconX = Util.cos(layOff * i + baseAngle) * radius / 256 + imgStartX;
			int iconY = Util.sin(layOff * i + baseAngle) * radius / 256 + imgStartY;
			// An empty slot shows placeholder icon 100 + i from the u_41 sheet.
			drawRoleSlot(g, equips[i] == null ? 100 + i : (int) equips[i].iconId,
					iconX, iconY, 0, mode != 0 && i == selected);
		}
		int infoX = panelX;
		int infoY = 122;
		int hp = newStats[2];
		int mp = newStats[3];
		int hpMax = oldStats[2];
		int mpMax = oldStats[3];
		if (mode == 1) {
			hpMax = ((Fighter) character).maxHp;
			mpMax = character.maxMp;
		}
		drawStringLabel(g, (byte) 1, 0, hp + "/" + hpMax,
				infoX + 24, infoY, (byte) 2);
		drawStringLabel(g, (byte) 0, 0, mp + "/" + mpMax, infoX + 24,
				136, (byte) 2);
		Image expHpGrid = Util.loadImage("/u_16.png");
		font.drawRegion(expHpGrid, 0, 0, 46, 10, Renderer.getTransform(false,
				false), infoX, 129, 0);
		font.drawRegion(expHpGrid, 48, 0, 39 * hp / hpMax,
				10, 0, infoX + 2, 129, 0);
		font.drawRegion(expHpGrid, 0, 10, 46, 10,
				Renderer.getTransform(false, false), infoX, 139, 0);
		font.drawRegion(expHpGrid, 48, 10, 41 * mp / mpMax,
				10, 0, infoX + 2, 139, 0);
		int arrowX = infoX + 50;
		int rightArrowY = 124;
		Image arrowImg = Util.loadImage("/u_9.png");
		if (hpMax > ((Fighter) character).maxHp) {
			font.drawRegion(arrowImg, 0, 0, arrowImg.getWidth() / 2, arrowImg.getHeight(),
					0, arrowX, rightArrowY, 0);
		} else if (hpMax < ((Fighter) character).maxHp) {
			font.drawRegion(arrowImg, arrowImg.getWidth() / 2, 0,
					arrowImg.getWidth() / 2, arrowImg.getHeight(), 0, arrowX,
					rightArrowY, 0);
		}
		rightArrowY += 14;
		if (mpMax > character.maxMp) {
			font.drawRegion(arrowImg, 0, 0, arrowImg.getWidth() / 2, arrowImg.getHeight(),
					0, arrowX, rightArrowY, 0);
		} else if (mpMax < character.maxMp) {
			font.drawRegion(arrowImg, arrowImg.getWidth() / 2, 0,
					arrowImg.getWidth() / 2, arrowImg.getHeight(), 0, arrowX,
					rightArrowY, 0);
		}
		String[] statn = { "低攻", "高攻", "防御", "暴击", "闪避", "速度", "经验" };
		int labelX = marginX + screenWidth / 2 - 10;
		int statY = 52;
		int rowHeight = 14;
		int valueX = labelX + 32;
		// Stat rows 0 to 5 read newStats and oldStats at these indexes; indexes 2 and 3 hold HP
		// and MP above. The last row shows experience instead.
		int[] table_num = { 0, 1, 4, 5, 6, 7 };
		for (int i = 0; i < statn.length; i++) {
			font.drawShadowText(g, statn[i], labelX, statY + i * rowHeight, 0,
					lightGradient);
			drawSlotGridBorder(g, valueX, statY + i * rowHeight, 53);
			if (i < statn.length - 1) {
				drawNumberRow(g, valueX, statY + i * rowHeight - 1, 53,
						rowHeight, newStats[table_num[i]], oldStats[table_num[i]], mode > 1);
			} else {
				drawSlotGridBorder(g, valueX, statY + i * rowHeight + 5, 53);
				drawNumberText(g, (byte) 5, -1, character.exp * Game.expRate,
						valueX + 26, statY + i * rowHeight + 3,
						(byte) 1);
				drawStringLabel(g, (byte) 5, -1, "/"
						+ character.getNextLevelExp() * Game.expRate, valueX + 23,
						statY + i * rowHeight + 3 + 5,
						(byte) 0);
			}
		}

		int boxX = marginX + 4;
		int boxY = 160;
		int boxH = 34;
		if (mode < 2) {
			font.fillGradient(g, boxX, boxY, 168, boxH, panelGradient, true);
			g.setColor(16438181);
			String tip = ((Fighter) character).description;
			if (mode != 0) {
				if (equips[selected] == null) {
					tip = MenuText.labels[0][selected] + " 当前位置无装备";
				} else {
					tip = MenuText.labels[0][selected] + "：" + equips[selected].name
							+ "" + equips[selected].description;
				}
			}
			drawTextInBox(g, animTime, tip, boxX, boxY, 168, boxH);
		} else {
			String menuName = MenuText.labels[0][selected];
			font.drawStyledTextOffset(g, 0, menuName, marginX + 8, boxY, 0, accentGradient, true);
			drawSlotRow(g, marginX + 24, boxY, goods, true, firstRow, selectedGood, true, 4, rows, cols,
					18, 18, animTime, true, (byte) 0);
		}
	}

	/**
	 * Splits the image in two: the left half is the left cap, the mirrored left half is the right
	 * cap, and the right half is tiled between them when the width exceeds both caps.
	 */
	private static void drawSlotGridBorder(Graphics g, int x, int y, int itemW) {
		Image bg = Util.loadImage("/u_18.png");

		int halfWidth = bg.getWidth() / 2;
		int height = bg.getHeight();
		if (itemW > halfWidth * 2) {
			drawTiledImage(g, bg, x + halfWidth, y, itemW - halfWidth * 2, height, 0, halfWidth, 0,
					halfWidth, height);
		}
		font.drawRegion(bg, 0, 0, halfWidth, height, 0, x, y, 0);
		font.drawRegion(bg, 0, 0, halfWidth, height, Renderer.getTransform(true, false),
				x + itemW - halfWidth, y, 0);
	}

	/**
	 * Draws the category tabs on the left, a 105 px item grid, and a money row with icon 70 and
	 * the player's money.
	 */
	public static void drawEquipPanel(Graphics g, int rows, int cols, int tab,
			int firstRow, int selectedIndex, Item[] itemList, int animTime, boolean showEquipInfo,
			int[] tabs) {
		String[] menuNames = { "装备", "药品", "法宝", "其它" };

		drawFixedList(g, menuNames, tab, selectedIndex > -1, tabs);
		int panelX = marginX + 50 - 2;
		int panelY = 52;
		int panelW = 105;
		int panelH = 105;
		font.fillRectGradient(g, panelX, panelY, panelW, panelH, true, dialogGradient);

		int detailInfoIconY = 173;
		drawSlotGridBorder(g, panelX, detailInfoIconY, 80);
		drawIcon(70, panelX + 5 - 20, detailInfoIconY);
		drawNumberText(g, (byte) 5, 0, Game.player.getMoney(), panelX - 20
				+ 52, 176, (byte) 0);
		drawSlotRow(g, panelX + 1, 53, itemList, true, firstRow,
				selectedIndex, true, 6, rows, cols, -1, -1, animTime, showEquipInfo, (byte) 0);
	}

	public static void drawStrip(Graphics g, String str, int rectX, int rectY,
			int rectW, int rectH, int animTime) {
		// xOff is 4 px per tick. With rectW 80 and a 40 px string, the text is held for the first
		// 20 ticks and then loops over 120 px of travel.
		int xOff = animTime * 4;
		Renderer.setClip(g, rectX, rectY, rectW, rectH);
		int rx = rectX + rectW;
		// the text stays put until the offset exceeds the strip, then scrolls in from the right
		int textX = xOff < rectW
				? rectX
				: rx - xOff % (rectW + Renderer.systemFont.stringWidth(str));
		font.drawText(g, str, textX, rectY + rectH / 2, Renderer.anchorLeft);
		Renderer.restoreClip(g);
	}

	/**
	 * Lists up to five skills from firstOffset, 20 px apart, so firstOffset + min(5,
	 * skills.length) must stay within skills. Names are centred 72 px into each row, and the slot
	 * is anchored left and vertically centred (4 | 2).
	 */
	public static void drawSkillDetail(Graphics g, Hero character,
			Item[] skills, int firstOffset, int selectedSkill, String menuNameBuffer, int timeMode) {
		int listX = marginX + 4;
		int listY = 49;
		int listW = 168;
		int listH = 107;
		drawFrame(g, listX, listY, listW, listH);
		int titleX = listX;
		int titleY = 158;
		int titleW = 168;
		int titleH = 34;
		font.fillGradient(g, titleX, titleY, titleW, titleH, panelGradient, true);
		g.setColor(16438181);
		drawTextInBox(g, timeMode, menuNameBuffer, titleX, titleY, titleW, titleH);
		drawTabButtons(g, marginX, 0, screenWidth, 208, (byte) 20, (byte) 22);
		int listSlotMaxNum = 5;
		int slotX = listX + 18;
		int listSlotOffY = 56;
		int listSlotLay = 20;
		int slotWidth = 127;
		int maxDspNameChar = 72;

		for (int i = 0; i < skills.length && i < listSlotMaxNum; i++) {
			drawSlotGridBorder(g, slotX, listSlotOffY + listSlotLay
					* i, slotWidth);
			font.drawStyledTextOffset(g, 0, skills[firstOffset + i].name, slotX
					+ maxDspNameChar, listSlotOffY + listSlotLay * i + 6,
					Renderer.anchorCenter, (firstOffset + i == selectedSkill
							? selectedGradient
							: unselectedGradient), false);
			drawItemSlot(g, skills[firstOffset + i], slotX - 4,
					listSlotOffY + listSlotLay * i + 6, 4 | 2,
					firstOffset + i == selectedSkill);
		}
		if (selectedSkill >= 0) {
			drawIcon(-2, slotX - 4 - 10, listSlotOffY
					+ listSlotLay * (selectedSkill - firstOffset) + 6 + 3);
		}
		int maxScrollLen = 97;
		if (skills.length > 4) {
			drawScrollBar(g, selectedSkill, skills.length, slotX + slotWidth,
					listSlotOffY, maxScrollLen);
		}
	}

	/**
	 * category holds indexes into menu; the entry equal to selectedFirst is pulled 14 px left when
	 * isUse2 is set and 10 px otherwise.
	 */
	private static void drawFixedList(Graphics g, String[] menu, int selectedFirst,
			boolean isUse2, int[] category) {
		int listX = marginX + 24;
		int listLay = 23;
		for (int i = 0; i < category.length; i++) {
			int listY = 52 + i * listLay;
			if (category[i] == selectedFirst) {
				drawTabLabel(g, menu[category[i]], listX - (isUse2 ? 14 : 10), listY, 38,
						listLay, true);
			} else {
				drawTabLabel(g, menu[category[i]], listX, listY, 39, listLay,
						false);
			}
		}
	}

	/**
	 * Uses the left 38 px of u_5 as the tab; the text is centred at x + widthOff / 2 + 4.
	 */
	private static void drawTabLabel(Graphics g, String text, int x, int y,
			int widthOff, int h, boolean isSelected) {
		Image bgImg = Util.loadImage("/u_5.png");
		font.drawRegion(bgImg, 0, 0, 38, bgImg.getHeight(), 0, x, y, 0);
		font.drawStyledText(g, text, x + widthOff / 2 + 4, y + h / 2, Renderer.anchorCenter,
				isSelected ? accentGradient : lightGradient, true);
	}

	/**
	 * The panel is at least 100 px wide. Subtraction binds tighter than the shift, so 176 -
	 * PANEL_W >> 1 is (176 - PANEL_W) / 2: a 6-character title with 12 px characters needs 92, is
	 * widened to 100 and placed at x 38.
	 */
	public static void drawTitleBarSimple(Graphics g, String title, int val, int max,
			int price) {
		int PANEL_W = Math.max(100, Renderer.charWidth * title.length() + 20);
		int PANEL_H = 80;
		int PANEL_X = 176 - PANEL_W >> 1;
		int PANEL_Y = 64;
		font.drawGradientFrame(g, PANEL_X, PANEL_Y, PANEL_W, PANEL_H,
				borderGradient);
		drawFrame(g, PANEL_X + 2, PANEL_Y + 2, PANEL_W - 4, PANEL_H - 4);
		int SLOT_GRID_W = PANEL_W - 8;
		int SLOT_GRID_X = 176 - SLOT_GRID_W >> 1;
		int SLOT_GRID_Y = 76;
		int titleY = 82;
		drawSlotGridBorder(g, SLOT_GRID_X, SLOT_GRID_Y, SLOT_GRID_W);
		font.drawColoredText(g, title, SLOT_GRID_X + SLOT_GRID_W / 2, titleY,
				Renderer.anchorCenter, lightGradient);
		int slot1Y = 98;
		drawCenteredLabel(g, SLOT_GRID_X + SLOT_GRID_W / 3, slot1Y, SLOT_GRID_W
				/ 3, 13, "" + val + "/" + max);
		// The frame bits from val and max are passed on with zero height.
		drawGradientPanelFrame(g, SLOT_GRID_X + SLOT_GRID_W / 3 - 14, slot1Y,
				SLOT_GRID_W / 3 + 28, 0, true, val, max, 0);
		int slot2Y = 118;
		drawIcon(70, SLOT_GRID_X + 6, slot2Y);
		drawCenteredLabel(g, SLOT_GRID_X + 30, slot2Y, 50, 13, "" + price);
	}

	/**
	 * Shows three material slots and a result slot in fixed spots over the frozen scene. When
	 * taking is not allowed, animTime becomes -1, which turns off the marching borders and shows
	 * the pointer at cursor. cursor 0 to 3 marks a slot, 4 marks the button and -1 shows the
	 * in-progress label. At cursor 3 the result item's tooltip is shown, so result must not be
	 * null then.
	 */
	public static void drawDetailPanel(Graphics g, Scene s, Item icon1,
			Item icon2, Item icon3, Item result, int successRate, int animTime, int cursor,
			boolean isCanTake) {
		if (s != null) {
			drawSceneWithUpdate(g, s, false);
		}
		drawHeaderBar(g, (byte) 0, (byte) 5, (byte) 22);
		int panelW = 148;
		int panelH = 148;
		int panelX = marginX + (screenWidth - panelW) / 2;
		int panelY = 40;
		drawFrame(g, panelX, panelY, panelW, panelH);
		int bgXOff = 4;
		font.drawThickRect(g, panelX + bgXOff, 44, 140, 140, 2, 8082240);

		int[][] arrowXY = { { 64 + panelX, 52 }, { 15 + panelX, 121 }, { 113 + panelX, 121 },
				{ 64 + panelX, 101 } };
		Image arrow = Util.loadImage("/u_45.png");
		int arrowH = arrow.getHeight();
		font.drawRegion(arrow, 0, 0, 9, arrowH, 0, arrowXY[0][0] + 4,
				arrowXY[0][1] + 25, 0);
		font.drawRegion(arrow, 9, 0, 30, arrowH, 0, arrowXY[1][0] + 18,
				arrowXY[1][1] - 18, 0);
		font.drawRegion(arrow, 9, 0, 30, arrowH, Renderer.getTransform(true, false),
				arrowXY[3][0] + 19, arrowXY[1][1] - 18, 0);

		if (!isCanTake) {
			animTime = -1;
		}

		drawCraftSlot(g, "装备", arrowXY[0][0], arrowXY[0][1], icon1, animTime);
		drawCraftSlot(g, "晶石", arrowXY[1][0], arrowXY[1][1], icon2, animTime);
		drawCraftSlot(g, "仙元", arrowXY[2][0], arrowXY[2][1], icon3, animTime);
		drawCraftSlot(g, "", arrowXY[3][0], arrowXY[3][1], result, animTime);
		if (!isCanTake && cursor < arrowXY.length) {
			drawIcon(-2, arrowXY[cursor][0] - 10, arrowXY[cursor][1] + 10);
		}

		g.drawImage(Util.loadImage("/u_30.png"), panelX + 9, 49, 0);
		font.drawStyledTextOffset(g, 0, "材料", panelX + 9, 54, 0, accentGradient, true);

		byte buttonStyle = cursor == 4 ? styleSelected : styleNormal;
		int topPicW = 80;
		int topPicH = 19;
		int topPicX = panelX + 34;
		int topPicY = 158;
		if (cursor == -1) {
			drawTitledPanel(g, topPicX, topPicY, topPicW, topPicH, "正在锻造",
					styleNormal, true);
		} else {
			drawTitledPanel(g, topPicX, topPicY, topPicW, topPicH, "开始锻造",
					buttonStyle, true);
		}
		if (cursor == arrowXY.length) {
			drawIcon(-2, panelX + 30, topPicY);
		}
		font.drawStyledTextOffset(g, 0, "成功率：", topPicX + 5, 131, 0, lightGradient,
				false);
		drawNumberText(g, (byte) 5, 0, successRate, topPicX + 55, 133,
				(byte) 0);
		if (cursor == 3) {
			int iconX = arrowXY[3][0];
			int iconY = arrowXY[3][1];
			result.drawTooltip(g, iconX, iconY, Renderer.anchorCenter, animTime);
		}
	}

	/**
	 * animTime is passed on as the slot's edge style, so it animates the dashed border only when
	 * it is positive.
	 */
	private static void drawCraftSlot(Graphics g, String tip, int xValue, int yValue,
			Item icon, int animTime) {
		drawSlotIcon(g, xValue, yValue, icon, animTime);
		font.drawStyledText(g, tip, xValue + 9, yValue + 19, Renderer.anchorTop, lightGradient, true);
	}

	/**
	 * Loads the map image and, once, six portrait sprites: the first four flipped at (48, 238),
	 * the fifth at (40, 208), the sixth at (136, 208). drawPlayerStatus indexes these sprites
	 * directly, so this must run first.
	 */
	public static void loadSpriteSet() {
		mapImage = Util.loadImage("/b_map01.png");
		if (roleSprites == null) {
			roleSprites = new Sprite[6];
			for (int x = 0; x < roleSprites.length; x++) {
				roleSprites[x] = new Sprite("/a_rolehead0" + (x + 1), 0, true);
				if (x < 4) {
					roleSprites[x].configure(0, false, false, false, false, 48, 238);
					roleSprites[x].flipped = true;
				} else if (x == 4) {
					roleSprites[x].configure(0, false, false, false, false, 40, 208);
				} else {
					roleSprites[x].configure(0, false, false, false, false, 136, 208);
				}
			}
		}
	}

	/**
	 * Loops over roleSprites without a null check, so it must follow loadSpriteSet.
	 */
	public static void releaseSpriteSet() {
		mapImage = null;
		for (int x = 0; x < roleSprites.length; x++) {
			roleSprites[x].release();
		}
		roleSprites = null;
		Util.unloadImage("/f_debuff.png", false);
		Util.unloadImage("/a_rolehead05", false);
		Util.unloadImage("/a_rolehead06", false);
	}

	public static void drawWithFlashWrapper(Graphics g) {
		drawFrameWithShake(g, true);
	}

	/**
	 * Order each frame: background colour, map with shake offset, title bar, then the flash
	 * overlay, then the battle refresh when asked. While flashCounter is positive the map is
	 * skipped. From 4 the frames show flashColor, black, black, flashColor, and the map returns on
	 * the fifth frame.
	 */
	public static void drawFrameWithShake(Graphics g, boolean performUpdate) {
		if (suspendDrawing) {
			font.drawRectColor(g, 0, 0, 176, 208, true, 0);
		} else if (flashCounter <= 0) {
			font.drawRectColor(g, 0, 0, 176, 208, true, Battle.backgroundColor);

			int offsetX = 0;
			int offsetY = 0;
			// The decrement happens every frame; shakeOffset 5 gives four frames of ±2 px jitter,
			// and afterwards it keeps going below zero with no effect.
			if (--shakeOffset > 0) {
				if (shakeHorizontal) {
					offsetX += (shakeOffset & 1) == 0 ? 2 : -2;
				}
				if (shakeVertical) {
					offsetY += (shakeOffset & 1) == 0 ? 2 : -2;
				}
			}

			drawTiledMap(g, offsetX, offsetY);
			drawTitleBar(g);
		}

		if (flashCounter > 0) {
			flashCounter--;
			int color = ((flashCounter % 3) == 0 ? flashColor : 0);
			font.drawRectColor(g, 0, 0, 176, 208, true, color);
		}
		if (performUpdate) {
			Battle.instance.refresh();
		}
	}

	/**
	 * Repeats the map image across the camera window. The start tile is pushed one left for a
	 * negative camera and the end tile rounds up. With 100 px tiles and cameraX 150, tiles 1 to 3
	 * are drawn at x -50, 50 and 150.
	 */
	private static void drawTiledMap(Graphics g, int offsetX, int offsetY) {
		Image map = mapImage;
		if (map == null) {
			return;
		}
		int tileWidth = map.getWidth();
		int startTile = (Battle.cameraX / tileWidth
				- (Battle.cameraX < 0 ? 1 : 0));
		int endTile = ((Battle.cameraX + 176) / tileWidth
				+ ((Battle.cameraX + 176) % tileWidth == 0 ? 0 : 1));
		int vPict = offsetY + Battle.cameraY - 152;
		for (int i = startTile; i < endTile; i++) {
			g.drawImage(map, i * tileWidth - Battle.cameraX + offsetX, vPict, 0);
		}
	}

	public static void drawTurnBar(Graphics g) {
		int barWidth = 176 == 176 ? 140 : 196;
		Image image = Util.loadImage("/u_39.png");
		g.drawImage(image, 176 / 2, 180, Renderer.anchorTop);
		// timeline positions run from 0 to 180
		int firstX = 20 + (barWidth - 18) * ((Actor) Battle.instance.player).timeline / 180;
		int secondX = 20 + (barWidth - 18) * ((Actor) Battle.instance.enemy).timeline / 180;
		// With the width fixed at 176 this shift never applies.
		if (176 >= 320) {
			firstX += (176 - 240) / 2;
			secondX += (176 - 240) / 2;
		}
		drawIcon(73, firstX, 178);
		drawIcon(72, firstX, 168);
		drawIcon(73, secondX, 178);
		drawIcon(71, secondX, 168);
	}

	public static void drawTitleBar(Graphics g) {
		Image proIcons = Util.loadImage("/u_42.png");
		g.drawImage(proIcons, 88, 10 + proIcons.getHeight() / 2, Renderer.anchorCenter);

		// The battle message is drawn only when it is set and not empty.
		if (Battle.message != null && Battle.message.length() > 0) {
			g.setColor(16372389);
			font.drawText(g, Battle.message, marginX + 8, 24,
					Renderer.anchorLeft);
		}
	}

	public static void drawBottomBar(Graphics g) {
		Image ico = Util.loadImage("/u_38.png");
		drawImageTiled(g, ico, 0, 208 - ico.getHeight(), 176, ico.getHeight());
	}

	/**
	 * Status types 1 to 4 pick icons 111, 110, 112 and 110 inside the u_36 badge. The portrait
	 * sprite is chosen by roleIndex for heroes below 3, sprite 4 for other heroes and sprite 5 for
	 * monsters. Up to three effects are drawn 16 px apart from x 126 for heroes, mirrored to 216 -
	 * x for monsters.
	 */
	public static void drawPlayerStatus(Graphics g, Fighter account) {
		int statusX = 140;
		int statusY = 6;
		if (account.statusType > 0 && account.statusTime > 0) {
			int[] statusIcons = { -1, 111, 110, 112, 110 };
			int statusIcon = statusIcons[account.statusType];
			g.drawImage(Util.loadImage("/u_36.png"), statusX, statusY, 0);
			drawIcon(statusIcon, statusX + 8 + 1, 14);
		}

		drawBottomBar(g);
		int barX = account instanceof Monster ? 60 : 60;
		int barY = 168;
		if (account instanceof Hero) {
			if (account.roleIndex < 3) {
				roleSprites[account.roleIndex].paintAt(g, 0, 0);
			} else {
				roleSprites[4].paintAt(g, 0, 0);
			}
		} else if (account instanceof Monster) {
			roleSprites[5].paintAt(g, 0, 0);
		}

		if (account instanceof Monster) {
			// Monster bars start 50 px left of the hero position, and drawHpMpBars then moves them
			// 30 px right again, so they end up at x 40.
			drawHpMpBars(g, account, barX - 50, barY);
		} else {
			drawHpMpBars(g, account, barX, barY);
		}
		int effectX = barX + 66;
		for (int i = 0; i < 3; i++) {
			if (account.effectTurns[i] > 0) {
				// An effect counts as a gain when either its gain or its bonus value is positive.
				boolean gain = !(account.effectGain[i] <= 0 && account.effectBonus[i] <= 0);
				int kind = -1;
				if (i == 0) {
					kind = gain ? 117 : 118;
				} else if (i == 1) {
					kind = gain ? 119 : 120;
				} else if (i == 2) {
					kind = 115;
				}
				if (kind >= 0) {
					if (account instanceof Hero) {
						drawRoleSlot(g, kind, effectX, 184, 0, false);
					} else {
						drawRoleSlot(g, kind, 176 + 40 - effectX, 184, 0, false);
					}
					effectX += 16;
				}
			}
		}
	}

	/**
	 * u_35 holds a frame in the left half and bar fills starting at x 65, with HP in the top half
	 * and MP in the bottom half. The fill is 56 * value / maximum px, so 30 of 120 gives 14 px.
	 * Monsters are moved 30 px right and show HP only.
	 */
	public static void drawHpMpBars(Graphics g, Fighter character, int x, int y) {
		Image ico = Util.loadImage("/u_35.png");
		int mwt = ico.getWidth() / 2;
		int mht = ico.getHeight() / 2;
		int secondlay = 18;
		int maxWidth = 65;
		int row_lay_pic = 121 - maxWidth;

		if (character instanceof Monster) {
			x += 30;
		}

		drawStringLabel(g, (byte) 4, 0, character.hp + "/"
				+ character.maxHp, x + mwt / 2, y,
				(byte) 2);

		font.drawRegion(ico, 0, 0, mwt, mht, 0, x, y + 8, 0);

		if (character.maxHp > 0) {
			font.drawRegion(ico, maxWidth, 0, row_lay_pic * character.hp
					/ character.maxHp, mht, 0, x + 2, y + 8,
					0);
		}
		if (character instanceof Monster) {
			return;
		}
		int mpY = y + secondlay;
		drawStringLabel(g, (byte) 4, 0, character.mp + "/"
				+ character.maxMp, x + mwt / 2, mpY, (byte) 2);

		font.drawRegion(ico, 0, mht, mwt, mht, 0, x, mpY + 8, 0);
		font.drawRegion(ico, maxWidth, mht, row_lay_pic * character.mp
				/ character.maxMp, mht, 0, x + 2, mpY + 8,
				0);
	}

	/**
	 * The panel size comes from the grid: 4 columns and 3 rows of 17 px give 100 by 73 px, plus 20
	 * px with the money row. It is centred at x 38, or 30 px further left when not centred.
	 */
	public static void drawSlotPanel(Graphics g, int firstRow, int selected, Item[] goods,
			int rows, int cols, int animTime, boolean showCount, boolean showMoney,
			boolean centered) {
		int cellSize = 17;
		int panel_width = cols * cellSize + 2 + 20 + 10;
		int panel_height = rows * cellSize + 2 + 20 + (showMoney ? 20 : 0);
		int panel_x = marginX + (screenWidth - panel_width) / 2
				+ (centered ? 0 : -30);
		int panel_y = 36;
		drawLabelBox(g, panel_x, panel_y, panel_width, panel_height);
		drawInsetBox(g, panel_x, panel_y, panel_width, panel_height, 2);
		font.fillRectGradient(g, panel_x + 10 - 2, 44,
				cols * cellSize + 4,
				rows * cellSize + 4,
				true,
				dialogGradient);
		if (showMoney) {
			font.drawRectColor(g, panel_x + 3, panel_y + panel_height - 26,
					panel_width - 6, 20, true, listGradient[1]);
			drawIcon(70, panel_x + 12, panel_y + panel_height - 24);
			g.setColor(defaultTextColor);
			font.drawText(g, "" + Game.player.getMoney(),
					panel_x + panel_width * 3 / 5, panel_y + panel_height - 16,
					Renderer.anchorCenter);
		}
		drawSlotRow(g, panel_x + 10, 46, goods, showCount, firstRow, selected, true, 4,
				rows, cols, -1, -1, animTime, true, (byte) 0);
	}

	/**
	 * Below the frame and scroll bar, everything is drawn only for a valid selection. A cost type
	 * of 0 charges maxMp * mpPercent / 100 + mpBase, and other types charge the same way from
	 * energy; the remaining amount turns red when below the cost. Uses left is maxUses minus the
	 * hero's count for this skill, or "-" when maxUses is not positive, and "0" is shown in red.
	 * Rows with a false isError entry are greyed, which overrides the selection colour.
	 */
	public static void drawCardGridWithCost(Graphics g, Hero hero, Item[] skills,
			String str, int firstItem, int selected, int animTime,
			boolean[] isError) {
		int list_width = 160;
		int list_height = 160;
		int list_x = marginX + (screenWidth - list_width) / 2;
		int list_y = 34;
		drawLabelBox(g, list_x, list_y, list_width, list_height);
		drawInsetBox(g, list_x, list_y, list_width, list_height, 2);
		int goodslen = skills.length;
		int itemPerPage = Math.min(4, goodslen);
		int padding = 7;
		int textWidth = 136;
		int slotX = list_x + padding;
		int rowHeight = 22;
		drawScrollBar(g, selected, goodslen, slotX + textWidth, 41, 88);
		if (selected >= 0 && selected < goodslen) {
			int tipX = list_x + 2;
			int textY = 134;
			int textHeight = 40;
			font.fillGradient(g, tipX, textY, 156, textHeight, listGradient, true);
			drawTextInBox(g, animTime * 2, str, tipX, textY, 156,
					textHeight);
			Item skill = skills[selected];
			font.drawStyledText(g, skill.costType == 0 ? "精：" : "气：",
					tipX + 5, 182, Renderer.anchorLeft, textGradient,
					true);
			int cost = Math.abs(skill.costType == 0 ? hero.maxMp * skill.mpPercent
					/ 100 + skill.mpBase : ((Fighter) hero).maxEnergy * skill.energyPercent / 100
							+ skill.energyBase);
			int remaining = Math.abs(skill.costType == 0 ? ((Fighter) hero).mp
					: ((Fighter) hero).energy);
			drawStringLabel(g, (byte) 4, 0, cost + "/",
					tipX + 60, 180, (byte) 1);
			drawNumberText(g, remaining < cost ? (byte) 2
					: (byte) 4,
					0, remaining,
					tipX + 60,
					180, (byte) 0);
			font.drawStyledText(g, "余：", tipX + 80 + 10, 182, Renderer.anchorLeft, textGradient,
					true);
			String usesLeft = "-";
			if (skill.maxUses > 0) {
				usesLeft = "" + (skill.maxUses - hero.skillUses[skill.stage]);
			}
			drawStringLabel(g, usesLeft.equals("0") ? (byte) 2
					: (byte) 5,
					0, usesLeft, tipX + 120,
					180, (byte) 0);
			// Up to four rows from firstItem, so firstItem + 4 must stay within skills and isError
			// when four are shown.
			for (int i = 0; i < itemPerPage; i++) {
				drawSlotGridBorder(g, slotX, 46 + i * rowHeight, textWidth);
				if (firstItem + i == selected) {
					g.setColor(16711680);
				} else {
					g.setColor(16372389);
				}
				if (!isError[firstItem + i]) {
					g.setColor(6710886);
				}
				int rowY = 41 + rowHeight * i + 11;
				font.drawString(g, skills[firstItem + i].name,
						slotX + 22, rowY, Renderer.anchorLeft);
				drawItemSlot(g, skills[firstItem + i], slotX,
						rowY - 9, 0, firstItem + i == selected);
			}

			int markY = 41 + rowHeight * (selected - firstItem) + 11;
			int textOff = animTime % 4 / 2;
			drawIcon(-2, slotX - 10 - textOff,
					markY + 1 + textOff);
			return;
		}
	}

	/**
	 * Picks cg1 when yValue is 0 and cg2 otherwise, places it a quarter of the spare height down,
	 * and runs the falling leaves inside it; initLeaves must have created them first.
	 */
	public static void drawCoinSpeech(Graphics g, String txt, int xValue, int yValue) {
		Renderer.clearScreen();
		Image bg = Util.loadImage(yValue == 0 ? "/cg1.png" : "/cg2.png");
		int draw_y = (208 - bg.getHeight()) / 4;
		g.drawImage(bg, 176 / 2, draw_y, Renderer.anchorTop);
		updateLeaves(draw_y, bg.getHeight());
	}

	/**
	 * Loads the particle image and places every particle again, as resetParticle does.
	 */
	private static void createParticles() {
		particleImage = Util.loadImage("/u_lizi.png");
		particles = new short[particleCount][5];
		for (int i = 0; i < particles.length; i++) {
			resetParticle(i);
		}
	}

	private static void resetParticle(int i) {
		// x begins from the middle of the screen and runs up to particleRangeX further right, and
		// y starts above the top.
		particles[i][0] = (short) (Util.randomRange(0, particleRangeX) + 176 / 2);
		particles[i][1] = (short) Util.randomRange(-particleRangeY / 2, 0);
		particles[i][2] = (short) Util.random(skillIconRects.length - 1);
		particles[i][3] = (short) Util.randomRange(-1, 1);
		particles[i][4] = (short) Util.randomRange(1, 2);
	}

	/**
	 * Always sets the flag but creates the positions only once, so later calls keep the existing
	 * smoke.
	 */
	public static void initSmoke(boolean enable) {
		effectEnabled = enable;
		if (smokeParticles == null) {
			smokeParticles = new int[20][4];
			for (int i = 0; i < smokeParticles.length; i++) {
				resetSmoke(i);
			}
		}
	}

	public static void initDust(boolean enable) {
		dustEnabled = enable;
		if (dustParticles == null) {
			dustParticles = new int[120][5];
			for (int i = 0; i < dustParticles.length; i++) {
				resetDust(i);
			}
		}
	}

	/**
	 * Every enabling call creates and places the particles again; disabling only clears the flag.
	 */
	public static void initParticles(boolean enable) {
		if (enable) {
			createParticles();
		}
		leafEnabled = enable;
	}

	/**
	 * Each call reloads the particle image, while the sparkle positions are created only once.
	 */
	public static void initSparkles(boolean enable) {
		sparkEnabled = enable;
		particleImage = Util.loadImage("/u_lizi.png");
		if (sparkles == null) {
			sparkles = new int[10][5];
			for (int i = 0; i < sparkles.length; i++) {
				resetSparkle(i);
			}
		}
	}

	public static void resetSparkle(int idx) {
		sparkles[idx][4] = Util.randomRange(0, itemIconRects.length - 1);
		sparkles[idx][0] = Util.randomRange(0, 176);
		// Sparkles start one screen below the bottom and move up by 1 to 3 px per step.
		sparkles[idx][1] = Util.randomRange(0, 208) + 208;
		sparkles[idx][2] = Util.randomRange(-1, 1);
		sparkles[idx][3] = Util.randomRange(-1, -3);
	}

	/**
	 * Leaves are created once; pulling each up by 104 px after placing it makes some visible on
	 * the first frames.
	 */
	public static void initLeaves(boolean enable) {
		particleImage = Util.loadImage("/u_lizi.png");
		if (fallingLeaves == null) {
			fallingLeaves = new int[30][5];
			for (int i = 0; i < fallingLeaves.length; i++) {
				resetLeaf(i);
				fallingLeaves[i][1] -= 208 / 2;
			}
		}
	}

	private static void resetLeaf(int idx) {
		fallingLeaves[idx][4] = Util.randomRange(0, fallingIconRects.length - 1);
		fallingLeaves[idx][0] = Util.randomRange(0, 176);
		fallingLeaves[idx][1] = Util.randomRange(0, 208) + 208;
		fallingLeaves[idx][2] = Util.randomRange(-1, 1);
		fallingLeaves[idx][3] = Util.randomRange(-1, -3);
	}

	/**
	 * Moves every leaf by its velocity. A leaf that rises above startY is placed again below, and
	 * a leaf is drawn only once it is above startY + height - 16, so leaves appear only inside the
	 * image band.
	 */
	private static void updateLeaves(int startY, int height) {
		for (int i = 0; i < fallingLeaves.length; i++) {
			fallingLeaves[i][0] += fallingLeaves[i][2];
			fallingLeaves[i][1] += fallingLeaves[i][3];
			if (fallingLeaves[i][1] < startY) {
				resetLeaf(i);
			} else if (fallingLeaves[i][1] < startY + height - 16) {
				font.drawRegion(particleImage,
						fallingIconRects[fallingLeaves[i][4]][0],
						fallingIconRects[fallingLeaves[i][4]][1],
						fallingIconRects[fallingLeaves[i][4]][2],
						fallingIconRects[fallingLeaves[i][4]][3],
						Renderer.getTransform(false, false),
						fallingLeaves[i][0], fallingLeaves[i][1], 0);
			}
		}
	}

	/**
	 * Smoke starts above the screen with fixed velocity values -7 and 10.
	 */
	private static void resetSmoke(int idx) {
		smokeParticles[idx][1] = Util.randomRange(0, -208);
		smokeParticles[idx][0] = Util.randomRange(0, 176 + 208);
		smokeParticles[idx][2] = -7;
		smokeParticles[idx][3] = 10;
	}

	/**
	 * Dust x and y come from Util.random with 176 and -208, dx from -2 to 2, dy 1 to 2, and a
	 * fifth value of 1 or 2.
	 */
	private static void resetDust(int idx) {
		dustParticles[idx][1] = Util.random(-208);
		dustParticles[idx][0] = Util.random(176);
		dustParticles[idx][2] = Util.randomRange(-2, 2);
		dustParticles[idx][3] = Util.randomRange(1, 2);
		dustParticles[idx][4] = Util.random(2) + 1;
	}

	public static void drawConfirmButton(Graphics g) {
		font.drawShadowText(g, "确定", 10, 208 - 24, 0, new int[] { -1, 3355443, 0 });
	}

	/**
	 * The width is 90 or the longest name times charWidth plus 30, and the height is the larger of
	 * 40 and 20 px per item plus 40. Subtraction binds before the shift, so the list is centred.
	 * Names use rarityColors by rarity, a money row shows "+money", and a box image marks the
	 * bottom-right corner when both flags are set.
	 */
	public static void drawPopupList(Graphics g, Item[] items, int money,
			boolean hasButton, boolean isUse) {
		drawBackground(g);

		int rowHeight = 20;
		int len = 90;
		for (int i = 0; i < items.length; i++) {
			int length = items[i].name.length();
			len = Math.max(len, length * Renderer.charWidth + 30);
		}
		int list_height = Math.max(40, rowHeight * items.length + 40);
		int list_width = len;
		int list_x_center = 176 - list_width >> 1;
		int list_y_center = 208 - list_height >> 1;

		drawPanelWithBorder(g, -870247424, list_x_center, list_y_center, list_width,
				list_height, true);

		for (int i = 0; i < items.length; i++) {
			drawSlotIcon(g, list_x_center + 7, list_y_center + i * rowHeight + 7, items[i], 0);
			g.setColor(rarityColors[items[i].rarity]);
			font.drawText(g, items[i].name, list_x_center + 27 - 2,
					list_y_center + i * rowHeight + 17,
					Renderer.anchorLeft);
		}

		font.drawRectColor(g, list_x_center + 3, list_y_center + list_height - 28 - 2,
				list_width - 6, 20, true, 5916737);
		drawIcon(70, list_x_center + 13, list_y_center + list_height - 28);
		g.setColor(-1);
		font.drawText(g, "+" + money, list_x_center + list_width / 2,
				list_y_center + list_height - 28 - 2 + 10,
				Renderer.anchorCenter);

		if (hasButton && isUse) {
			Image bg = Util.loadImage("/u_box.png");
			g.drawImage(bg, list_x_center + list_width - 5, list_y_center
					+ list_height - 5, Renderer.anchorCenter);
		}
	}

	// points from the screen edge towards a target that is off screen
	public static void drawArrowPointer(Graphics g, Sprite p1, Sprite p2) {
		int p1x = p1.x;
		int p1y = p1.y;
		int p2x = p2.x;
		int p2y = p2.y;

		int dx = p1x - p2x;
		int dy = p1y - p2y;

		// Util.direction8 turns the angle into one of eight direction indexes that select the
		// frame, flips and bob direction below.
		int seq = Util.direction8(Util.angle(p1x, p1y, p2x, p2y));

		if (arrowImage == null) {
			arrowImage = Util.loadImage("/u_43.png");
		}

		int arrowW = arrowImage.getWidth() / 3;
		int arrowH = arrowImage.getHeight();

		int sx = 176;
		int sy = 208;

		// Nothing is drawn while the target is within 88 px across and 104 px down, which is half
		// a screen each way.
		if (Math.abs(dx) < 88 && Math.abs(dy) < 104) {
			return;
		}
		// The arrow sits three quarters of the way from p2 toward p1, in screen coordinates, held
		// one arrow size inside the edges.
		int x = Util.clamp(dx * 3 / 4 + p2.x - Game.scene.cameraX,
				arrowW,
				sx - arrowW);
		int y = Util.clamp(dy * 3 / 4 + p2.y - Game.scene.cameraY,
				arrowH,
				sy - arrowH);

		final int[] axisIndex = { 1, 2, 0, 2, 1, 2, 0, 2 };
		final boolean[][] transform = { { true, false },
				{ true, false }, { false, false }, { false, false }, { false, false }, { false, true },
				{ false, true }, { true, true } };
		final int[][] dirIndexes = { { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 },
				{ -1, 1 }, { 0, 1 }, { 1, 1 } };

		hintTick++;
		// Steps 0, -1, 0, 1 nudge the arrow one pixel back and forth along its direction, one step
		// per call.
		int[] stepArray = { 0, -1, 0, 1 };
		int step = stepArray[hintTick % 4];
		x += dirIndexes[seq][0] * step;
		y += dirIndexes[seq][1] * step;
		font.drawRegion(arrowImage, arrowW * axisIndex[seq], 0, arrowW, arrowH,
				Renderer.getTransform(transform[seq][0], transform[seq][1]),
				x - arrowW / 2, y - arrowH / 2, 0);
	}

	/**
	 * Two layouts for the experience boxes, depending on Battle.centeredResult. The reward list
	 * shows a heading at index 0, money at 1 and items from index 2, with scroll as the first
	 * visible index and rows of 80 / rows px. The scroll bar has items + 2 - rows + 1 positions: 4
	 * rows and 3 items give 2.
	 */
	public static void drawBattleResult(Graphics g, int[] experiences,
			int money, Item[] items, int selected, int scroll, int rows,
			int[] animExps) {
		int drawWidth = 164;
		int startX = marginX + (screenWidth - drawWidth) / 2;
		int startY = 13;
		drawFrame(g, startX, startY, drawWidth, 181);
		int[] gaugeColors = { 8148033, 2758407 };

		if (!Battle.centeredResult) {
			Image bmpEnd = Util.loadImage("/u_44.png");
			font.drawRegion(bmpEnd, 0, 0, bmpEnd.getWidth(), bmpEnd.getHeight(),
					0, startX + 2, 23, 0);
			font.drawShadowText(g, "前阵经验", startX + 75, 16, 0, accentGradient);
			font.drawGradientFrame(g, startX + 50, 30, 100, 18, gaugeColors);
			g.setColor(16372389);
			font.drawText(g, "" + experiences[0] * Game.expRate,
					startX + 100, 39, Renderer.anchorCenter);
			font.drawShadowText(g, "后阵经验", startX + 75, 50, 0, accentGradient);
			font.drawGradientFrame(g, startX + 50, 64, 100, 18, gaugeColors);
			g.setColor(16372389);
			font.drawText(g, "" + experiences[1] * Game.expRate,
					startX + 100, 73, Renderer.anchorCenter);
		} else {
			font.drawShadowText(g, "前阵经验", startX + 82, 16, Renderer.anchorTop, accentGradient);
			font.drawGradientFrame(g, startX + 30, 30, 104, 18, gaugeColors);
			g.setColor(16372389);
			font.drawText(g, "" + experiences[0] * Game.expRate, startX + 82, 39,
					Renderer.anchorCenter);
			font.drawShadowText(g, "后阵经验", startX + 82, 50, Renderer.anchorTop, accentGradient);
			font.drawGradientFrame(g, startX + 30, 64, 104, 18, gaugeColors);
			g.setColor(16372389);
			font.drawText(g, "" + experiences[1] * Game.expRate, startX + 82, 73,
					Renderer.anchorCenter);
		}
		g.setColor(gaugeColors[0]);
		font.drawLine(g, startX + 13, 89, startX + drawWidth - 13, 89);
		int[] colorPerLine = { 8148033, 12818810, 7364168 };
		font.drawGradientFrame(g, startX + 10, 96, 143, 82, colorPerLine);
		int row_shader = 80 / rows;
		for (int lay = 0; lay < rows; lay++) {
			int slotY = lay * row_shader + 13 + 83 + 13;
			int index = lay + scroll;
			if (index == 0) {
				font.drawShadowText(g, "战斗奖励：", startX + 20, slotY, Renderer.anchorLeft, lightGradient);
			} else if (index == 1) {
				font.drawShadowText(g, "金钱：", startX + 20, slotY, Renderer.anchorLeft, lightGradient);
				g.setColor(-1);
				font.drawText(g, "" + money, startX + 60, slotY + 0, Renderer.anchorLeft);
			} else if (index - 2 >= 0 && index - 2 < items.length) {
				drawSlotIcon(g, startX + 14, slotY - 7, items[index - 2], 0);
				drawDigitIcons(g, (byte) 4, -1, Resources.digitsOfInt(items[index - 2].count),
						startX + 14 + 16, slotY - 7 + 9, (byte) 1);
				g.setColor(rarityColors[items[index - 2].rarity]);
				font.drawText(g, items[index - 2].name,
						startX + 40 - 6, slotY + 1,
						Renderer.anchorLeft);
			}
		}

		if (items.length + 2 > rows) {
			drawScrollBar(g, scroll, items.length + 2 - rows + 1,
					startX + drawWidth - 30 + 4, 103,
					70);
		}
	}

	/**
	 * Blacks out the top 25 px and everything from y 170 down.
	 */
	public static void drawBlackBars(Graphics g) {
		g.setColor(0);
		int top = 25;
		int bottom = 170;
		g.fillRect(0, 0, 176, top);
		g.fillRect(0, bottom, 176, 208);
	}

	/**
	 * Draws lines rect_offy to rect_offy + pstop - 1 one character at a time and counts the
	 * characters against numChars. It returns false once that count passes numChars, and true when
	 * every visible line has been drawn.
	 */
	public static boolean drawCharsLimited(Graphics g, int numChars,
			String[] text, int x_padding, int y_padding, int width, int height,
			int rect_offy, int pstop) {
		int num = 0;
		g.setColor(-1);
		for (int i = rect_offy; i < text.length + rect_offy && i < text.length
				&& i < rect_offy + pstop; i++) {
			int offX = x_padding;

			for (int j = 0; j < text[i].length(); j++) {
				g.drawChar(text[i].charAt(j), offX, y_padding + (i - rect_offy)
						* Renderer.lineHeight, 0);
				offX += Renderer.systemFont.charWidth(text[i].charAt(j));
				num++;

				if (num > numChars) {
					return false;
				}
			}
		}
		return true;
	}
}
