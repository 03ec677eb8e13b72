/*
 * Runs the game's modal screens: the main menu, the shop, settings, message, dialog and confirm
 * boxes, the party menus, forging, the battle pickers and the online ranking and score screens.
 * Most screens are blocking loops. Each pass calls Input.updateKeys, reacts to key masks, calls
 * Input.clearReleasedKeys, paints through Painter into screenGraphics and ends with refreshScreen,
 * so a nested call such as choose or showMessage takes over the screen until it returns. Shared
 * state is static: settingValues, the menuActions and shopActions tables, payResult, rankings and
 * the forum object. initTables and initSettings must run before the menus that index those arrays,
 * and network results arrive through notifyInfo while loadRanking polls.
 */
import QQForum.InfoListener;
import QQForum.QQForum_2;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all members are static. Instances are created only as listeners handed to the forum calls
 * in loadRanking and uploadScore, and each instance carries its own payStatus.
 */
public class GameMenus implements InfoListener {
  /**
   * Both fields are set when the class is first initialized. Input.instance must therefore already
   * exist before GameMenus is first touched, or getBackGraphics is called on null.
   */
  private static Input input = Input.instance;
  /**
   * The back-buffer graphics that every loop here paints into. input.flushScreen, usually through
   * refreshScreen, puts it on the display.
   */
  public static Graphics screenGraphics = GameMenus.input.getBackGraphics();

  /**
   * Each row holds a label, its options joined by '|', and a hint. The row index is also the index
   * into settingValues. The option count sets the range of a value, so row 0 with eleven options
   * allows volume 0 to 10 and the 'X|V' rows allow 0 or 1.
   */
  private static final String[][] settingsTable = {
      { "\u97f3\u91cf\u5927\u5c0f", "0|1|2|3|4|5|6|7|8|9|10",
          "\u8bbe\u7f6e\u6e38\u620f\u97f3\u91cf\u5927\u5c0f" },
      { "\u624b\u673a\u632f\u52a8", "X|V",
          "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u624b\u673a\u632f\u52a8\u6548\u679c,\u90e8\u5206\u624b\u673a\u4e0d\u652f\u6301" },
      { "\u6218\u6597\u95ea\u5c4f", "X|V",
          "\u662f\u5426\u5141\u8bb8\u6e38\u620f\u4e2d\u4f7f\u7528\u5c4f\u5e55\u95ea\u70c1\u6548\u679c" },
      { "\u534a\u900f\u660e\u8272", "X|V",
          "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u534a\u900f\u660e\u8272,\u5982\u679c\u6e38\u620f\u65e0\u6cd5\u6b63\u5e38\u8fdb\u884c,\u8bf7\u5173\u95ed\u6b64\u9879,\u90e8\u5206\u624b\u673a\u4e0d\u652f\u6301" },
      { "\u5bf9\u8bdd\u663e\u793a", "\u666e\u901a|\u6eda\u52a8",
          "\u5bf9\u8bdd\u663e\u793a\u7684\u65b9\u5f0f,\u666e\u901a\u65b9\u5f0f\u901f\u5ea6\u8f83\u5feb" } };

  /**
   * Current value of each settingsTable row. initSettings creates it with five entries, getSetting
   * and setSetting read and write it, and flashScreen reads entry 2.
   */
  public static int[] settingValues;
  /**
   * Set once by initSettings from Display.vibrate(0). When false, settingsMenu leaves row 1 out of
   * its list.
   */
  public static boolean vibrateSupported = false;

  /**
   * Twelve labels. drawStartScene receives them together with menuActions, whose entries are codes
   * from 0 to 11.
   */
  public static final String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
      "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f",
      "\uff31\uff31\u6e38\u620f\u4e2d\u5fc3", "\uff38\uff16\u4ff1\u4e50\u90e8", "\u66f4\u591a\u6e38\u620f",
      "\u7cbe\u5f69\u6e38\u620f", "\uff31\uff31\u8054\u7f51\u793e\u533a", "\u79ef\u5206\u699c\u5355" };
  /**
   * Main-menu entries in display order, each holding an action code that executeMenuAction
   * switches on. Stays null until initMenuActions runs.
   */
  public static byte[] menuActions;

  /**
   * Shop entries in display order, each a code that executeShopAction switches on and that
   * drawPopupList pairs with moreMenuItems. Null until initShopActions runs.
   */
  public static byte[] shopActions;

  /**
   * Twelve labels for the shop action codes 0 to 11, passed to drawPopupList together with
   * shopActions.
   */
  public static final String[] moreMenuItems = { "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7",
      "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8bb0\u5f55", "\u8bfb\u53d6\u8bb0\u5f55",
      "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f", "\u6210\u5c31\u67e5\u770b",
      "\u8d2d\u4e70\u7269\u54c1", "\u5fa1\u5251\u98de\u884c", "\u91cd\u7f6e\u7ecf\u8109",
      "\uff31\uff31\u79ef\u5206\u4e0a\u4f20" };

  /**
   * Created lazily by initForum and then reused by openForum, loadRanking, uploadScore and
   * showRanking.
   */
  public static QQForum_2 forum;

  /**
   * Read once at class initialization. Each forum call pairs it with the constant 53.
   */
  public static final int appId = AppInfo.getAppId();
  /**
   * volatile because notifyInfo writes it from the forum's callback while loadRanking waits for it
   * in a sleep loop. runShop and uploadScore also show it as a message and then set it back to
   * null.
   */
  public static volatile String payResult;
  /**
   * Filled by loadRanking from payResult and read by showRanking. Each entry holds a score and a
   * name separated by '|'.
   */
  public static String[] rankings;
  /**
   * Options of the score menu in uploadScore. Index 0 leads to the upload and index 1 to the score
   * view.
   */
  public static String[] scoreMenuItems = { "\u79ef\u5206\u4e0a\u4f20", "\u67e5\u8be2\u79ef\u5206" };

  /**
   * Stays -1 until notifyInfo sets it to 1 for an OK callback or 0 for a failed one. Because it
   * belongs to the instance, each new listener starts a fresh wait.
   */
  private volatile int payStatus = -1;

  /**
   * Must be called before runMainMenu, runShop or uploadScore. Those index menuActions and
   * shopActions, which are null until this call.
   */
  public static void initTables() {
    initMenuActions();
    initShopActions();
  }

  // Key masks: 1 up, 16 down, 64 left, 4 right
  public static boolean scrollPage(int[] scroll, int maxShow, int perRow,
      int itemCount) {
    // scroll[0] is the first visible row and scroll[1] the cursor's cell index. perRow is cells per
    // row and itemCount is the item count. Counting at least maxShow full rows lets the cursor move
    // over the empty cells of a short first page.
    int cellCount = Math.max(itemCount, maxShow * perRow);

    // Ceiling division. For example, 15 items at 7 per row with maxShow 2 give cellCount 15 and 3
    // rows.
    int rowCount = cellCount / perRow + (cellCount % perRow == 0 ? 0 : 1);

    // Up moves a whole row and only when the cursor is below row 0. The view follows when the
    // cursor row goes above the first visible row. For example, with 7 per row, cursor 9 on row 1
    // and first row 1, the cursor becomes 2 and the first row becomes 0.
    if (Input.isKeyRepeated(1)) {
      if (scroll[1] / perRow > 0) {
        scroll[1] -= perRow;

        if (scroll[0] > scroll[1] / perRow) {
          scroll[0]--;
        }
      }
    } else if (Input.isKeyRepeated(16)) {

      // Down needs a further row. The view moves only when the cursor passes the last visible row
      // and more rows remain. With 3 rows, maxShow 2 and scroll {0, 10}, the cursor becomes 17 on
      // row 2, which is past row 1, and 0 + 2 < 3, so the first row becomes 1.
      if (scroll[1] / perRow + 1 < rowCount) {
        scroll[1] += perRow;

        if (scroll[1] / perRow > scroll[0] + maxShow - 1
            && scroll[0] + maxShow < rowCount) {
          scroll[0]++;
        }
      }
    } else if (Input.isKeyRepeated(64)) {
      // Left steps one cell and may cross into the previous row. Cell 7 with 7 per row becomes
      // cell 6 on row 0, and the view follows if that row was hidden.
      if (scroll[1] > 0) {
        scroll[1]--;

        if (scroll[0] > scroll[1] / perRow) {
          scroll[0]--;
        }
      }
    } else if (Input.isKeyRepeated(4)) {
      // Right may reach cells past the last item, up to rowCount * perRow. Callers read
      // through selectedItem, which gives null there.
      if (scroll[1] + 1 < rowCount * perRow) {
        scroll[1]++;

        if (scroll[1] / perRow > scroll[0] + maxShow - 1
            && scroll[0] + maxShow < rowCount) {
          scroll[0]++;
        }
      }
    } else {
      // Returns false only when no direction key repeated. Callers then test confirm and back in
      // the same pass, so a single pass never both moves and selects.
      return false;
    }

    return true;
  }

  /**
   * Mask 65 combines up (1) and left (64), and mask 20 combines down (16) and right (4), so either
   * key of a pair steps the index. forceVisible chooses GameUtils.wrapValue over GameUtils.clamp.
   * Both are given the bounds 0 and itemCount - 1, and the index is returned with only those
   * bounds applied when no key is pressed.
   */
  public static int stepIndex(int index, int itemCount, boolean forceVisible) {

    if (Input.isKeyPressed(65)) {
      index--;
    } else if (Input.isKeyPressed(20)) {
      index++;
    }

    if (forceVisible) {
      return GameUtils.wrapValue(index, 0, itemCount - 1);
    } else {
      return GameUtils.clamp(index, 0, itemCount - 1);
    }
  }

  /**
   * offset[0] is the first visible item and offset[1] the cursor. maxShow is cut to itemCount, so
   * 3 items with maxShow 5 use a window of 3. vertical picks the up and down masks instead of left
   * and right. With autoPush, moving past either end jumps to the other end.
   */
  public static boolean scrollList(int[] offset, int maxShow, int itemCount,
      boolean vertical, boolean autoPush) {
    if (maxShow > itemCount) {
      maxShow = itemCount;
    }

    if (Input.isKeyRepeated(vertical ? 1 : 64)) {
      if (offset[1] > 0) {
        offset[1]--;

        if (offset[0] > offset[1]) {
          offset[0]--;
        }
      } else if (autoPush) {
        // Jumps to the last item and shows the last full window. With 8 items and maxShow 5 the
        // offsets become {3, 7}.
        offset[1] = itemCount - 1;
        offset[0] = itemCount - maxShow;
      }
    } else if (Input.isKeyRepeated(vertical ? 16 : 4)) {
      if (offset[1] < itemCount - 1) {
        offset[1]++;

        // The window slides once the cursor reaches its end. With first 0 and maxShow 5, moving
        // the cursor to 5 gives 0 + 5 <= 5, so the first visible item becomes 1.
        if (offset[0] + maxShow <= offset[1]) {
          offset[0]++;
        }
      } else if (autoPush) {
        // Wrapping forward resets both the cursor and the window to the top.
        offset[1] = offset[0] = 0;
      }
    } else {
      // false means no direction key repeated, which lets callers fall through to their confirm
      // and back checks.
      return false;
    }
    return true;
  }

  /**
   * The common form: vertical keys, with wrapping at both ends.
   */
  public static boolean scrollList(int[] offset, int maxShow, int itemCount) {
    return scrollList(offset, maxShow, itemCount, true, true);
  }

  /**
   * Gives null for a cursor of -1, which the menus use for 'no cursor', and for cells past the
   * last item that scrollPage lets the cursor reach. Callers that dereference the result check for
   * null first or know the index is valid.
   */
  private static Monster selectedItem(Monster[] items, int[] scroll) {
    Monster item = null;
    if (scroll[1] >= 0 && scroll[1] < items.length) {
      item = items[scroll[1]];
    }
    return item;
  }

  /**
   * Digits pass through the default branch of encodeText, so 305 gives {4, 1, 6}.
   */
  public static byte[] encodeNumber(int number) {
    return encodeText(String.valueOf(number));
  }

  /**
   * A leading '+' is added only when mark is set and the number is not negative. With mark set, 0
   * gives "+0", which encodes to {12, 1}.
   */
  public static byte[] encodeSigned(int number, boolean mark) {
    if (!mark || number < 0) {
      return encodeNumber(number);
    } else {
      return encodeText("+" + number);
    }
  }

  /**
   * Turns each character into one byte code for drawDigits. Digits and the listed symbols have
   * fixed codes, and some codes are shared by two characters, for example 15 for '%' and 'H' and
   * 14 for ':' and 'S'.
   */
  public static byte[] encodeText(String text) {
    byte[] codes = new byte[text.length()];

    for (int i = 0; i < codes.length; i++) {
      char c = text.charAt(i);
      switch (c) {
      case ' ':
        codes[i] = 0;
        break;
      case '%':
        codes[i] = 15;
        break;
      case '+':
        codes[i] = 12;
        break;
      case '-':
        codes[i] = 13;
        break;
      case '/':
        codes[i] = 11;
        break;
      case ':':
        codes[i] = 14;
        break;
      case 'B':
        codes[i] = 16;
        break;
      case 'H':
        codes[i] = 15;
        break;
      case 'S':
        codes[i] = 14;
        break;
      case '\u4e4b':
        codes[i] = 13;
        break;
      case '\u62b1':
        codes[i] = 12;
        break;
      case '\u66b4':
        codes[i] = 11;
        break;
      case '\u907f':
        codes[i] = 12;
        break;
      case '\u95ea':
        codes[i] = 11;
        break;
      default:
        // '7' gives 7 - 0 + 1 = 8. Any character not listed above also goes through this
        // arithmetic and is then cast to a byte without a range check.
        codes[i] = (byte) (c - '0' + 1);
        break;
      }
    }

    return codes;
  }

  // Replays the '#rrggbb' and '@' color markers of the lines before the given one
  public static void drawColoredLines(Graphics g, String[] lines, int length) {
    // Always starts from the default color, so the result does not depend on what was drawn
    // before. After the loop, g and Painter.colorCurrent hold the color in effect at the start of
    // line length. showDialog relies on this so a later page keeps a color set on an earlier one.
    g.setColor(Painter.colorDefault);
    Painter.colorCurrent = Painter.colorDefault;

    for (int i = 0; (i < length && i < lines.length); i++) {
      String line = lines[i];
      for (int j = 0; j < line.length(); j++) {
        char c = line.charAt(j);
        if (c == '#') {
          // A '#' must be followed by at least six hex digits on the same line. substring(j + 1, j
          // + 7) takes them, and j += 6 skips them so they are not scanned again. "#00ff00" sets
          // 0x00ff00. A shorter tail throws StringIndexOutOfBoundsException and a non-hex tail
          // throws NumberFormatException.
          Painter.colorCurrent = Integer.parseInt(new String(line.substring(j + 1, j + 7)), 16);
          g.setColor(Painter.colorCurrent);
          j += 6;
        } else if (c == '@') {
          Painter.colorCurrent = Painter.colorDefault;
          g.setColor(Painter.colorCurrent);
        }
      }
    }
  }

  /**
   * Shows the drawn frame, then calls Game.sleepFrame. Most loops here call it once per pass.
   */
  public static void refreshScreen() {
    // The flush comes first, so the finished frame stays on screen during the wait.
    input.flushScreen();
    Game.sleepFrame();
  }

  /**
   * Draws the loading bar at percent, shows it at once and then waits a fixed 50 ms instead of one
   * game frame.
   */
  public static void renderFrameDelayed(int percent) {
    Painter.drawLoadingBar(screenGraphics, percent);
    input.flushScreen();
    Game.sleep(50L);
  }

  /**
   * Returns the highlighted index on confirm and -1 on back. The index starts at selectedIndex and
   * up and down move it through GameUtils.clampToMax with emptySlots.length - 1. count goes to
   * drawSaveSlots as an animation frame.
   */
  public static int selectFromList(String titleText, int selectedIndex,
      boolean[] emptySlots, Image[] portraits, String[] labels, String[] descriptions) {
    int index = selectedIndex;
    int selection = -1;
    boolean choosing = true;

    int count = 0;

    while (choosing) {
      Input.updateKeys();
      if (Input.isKeyRepeated(1)) {
        index = GameUtils.clampToMax(index - 1, emptySlots.length - 1);
      } else if (Input.isKeyRepeated(16)) {
        index = GameUtils.clampToMax(index + 1, emptySlots.length - 1);
      } else if (Input.isActionPressed(false)) {
        choosing = false;
        selection = index;
      } else if (Input.isBackPressed()) {
        choosing = false;
        selection = -1;
      }
      Input.clearReleasedKeys();
      count++;

      // Drawing happens after the key tests, so one more frame with the final choice is shown
      // before the method returns.
      Painter.drawSaveSlots(screenGraphics, titleText, index, emptySlots, portraits, labels, descriptions, count);
      refreshScreen();
    }

    return selection;
  }

  /**
   * Keeps asking until the choice fits the mode and returns the slot, or -1 on back. Each new
   * prompt starts at currentSave, and the title depends on loading.
   */
  public static int chooseSaveSlot(boolean loading, int currentSave,
      Image[] infoImages, boolean[] emptySlots, String[] labels, String[] infoTexts) {
    String[] infos = new String[labels.length];
    for (int i = 0; i < labels.length; i++) {
      infos[i] = infoTexts[i];
    }

    int selected = Game.currentSlot;

    while (true) {
      selected = selectFromList(loading ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", currentSave,
          emptySlots, infoImages, labels, infoTexts);

      if (selected < 0) {
        break;
      }
      // Cases: loading an empty slot shows a message and asks again. Saving to an empty slot is
      // accepted. Saving over a used slot needs a confirm, and a refusal asks again. Loading a
      // used slot is accepted.
      if (emptySlots[selected]) {
        if (loading) {
          showMessage("\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a", 0);
          continue;
        }
      } else if (!loading && !confirm("\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f")) {
        continue;
      }
      break;
    }

    return selected;
  }

  public static void showMessage(String text) {
    // -1 frames makes the box wait for a key.
    showMessage(text, -1);
  }

  public static void showMessage(String text, int frames) {
    showMessage(text, frames, null);
  }

  /**
   * Shows pages of two lines each. frames counts frames, not milliseconds. Below 20 the box
   * waits for a key instead of advancing by itself. Null or empty text shows nothing.
   */
  public static void showMessage(String text, int frames, final Painter2 back) {
    if (text == null || text.length() <= 0) {
      return;
    }

    // Removes one trailing ideographic full stop or full-width comma. Text made only of that
    // character becomes empty and returns at the next check.
    if (text.endsWith("\u3002") || text.endsWith("\uff0c")) {
      text = text.substring(0, text.length() - 1);
    }

    if (text.length() <= 0) {
      return;
    }

    ignoreText("-->" + text);

    // In debug mode the message is only printed and nothing is drawn.
    if (GameUtils.debugMode) {
      System.out.println("-->" + text);
      if (GameUtils.debugMode) {
        return;
      }
    }
    int boxX = Painter.panelX;
    int boxWidth = Painter.panelWidth;
    int x = boxX + 10;
    int maxWidth = boxWidth - 20;

    // Any timeout below 20 frames, 0 included, turns into waiting for a key.
    if (frames < 20) {
      frames = -1;
    }

    // Splits at '|' and wraps the text to fit maxWidth, which is the panel width less 20.
    String[] lines = GameUtils.wrapText(text, '|', maxWidth, true);

    Input.resetKeys();

    int i = 0;
    // color carries the marker color from page to page. It is written to Painter.colorCurrent
    // before each page and read back after a page turn, so a '#' marker on page one still colors
    // page two.
    int color = Painter.colorDefault;
    int timer = 0;

    while (i < lines.length) {
      Painter.colorCurrent = color;

      if (back != null) {
        Painter.drawCurrentScreen(screenGraphics);
      }

      // A last odd line gets a 32-pixel panel at y 126. Otherwise a 48-pixel panel at y 120 holds
      // two lines, at y 134 and 154.
      if (i + 1 >= lines.length) {
        Painter.drawRoundedPanel(screenGraphics, boxX, 126, boxWidth, 32);
        Painter.drawRichTextCentered(screenGraphics, x, 142, maxWidth, lines[i], true);
      } else {
        Painter.drawRoundedPanel(screenGraphics, boxX, 120, boxWidth, 48);
        Painter.drawRichTextCentered(screenGraphics, x, 134, maxWidth, lines[i], true);
        Painter.drawRichTextCentered(screenGraphics, x, 154, maxWidth, lines[i + 1], true);
      }

      timer++;
      input.flushScreen();
      Game.sleepFrame();
      Input.updateKeys();

      // Without a timeout, any key turns the page. With one, the page also turns after that
      // many frames.
      if (frames <= 0 || timer <= frames) {
        if (timer > 0 && Input.isAnyKeyPressed()) {
          timer = 0;
          i += 2;
          color = Painter.colorCurrent;
        }
      } else {
        // Timeout reached: with frames 60 the page turns on the pass where timer reaches 61,
        // whether or not a key was pressed.
        timer = 0;
        i += 2;
        color = Painter.colorCurrent;
      }
      Input.clearReleasedKeys();
    }

    // Restored so whatever is drawn next starts in the default color.
    Painter.colorCurrent = Painter.colorDefault;
  }

  /**
   * Shows text two lines at a time under a name tag; only confirm turns the page. When speaker is
   * given with frame >= 0, it is shown beside the box for the duration and moved off screen
   * afterwards.
   */
  public static void showDialog(String name, String text, Painter2 back,
      Actor speaker, int frame) {
    ignoreText(name + ":" + text);

    if (GameUtils.debugMode) {
      System.out.println(name + ":" + text);
    }

    // Returns before anything is drawn in debug mode, or when text is null or empty. Otherwise
    // name must not be null, since trim is called on it.
    if (GameUtils.debugMode || text == null || text.length() == 0) {
      return;
    }

    String title = name.trim();

    // Places the text box along the bottom edge. boxY is 320 - 50 = 270, the text base y is 274
    // and the two lines sit at 284 and 305.
    int titleHeight = 50;
    int boxWidth = 240;
    int boxY = 320 - titleHeight;

    int textBoxWidth = boxWidth - 20;
    int y = boxY + 4;
    int lineGap = 42;

    // The speaker is drawn at (170, 270), beside the box. frame picks its starting animation
    // frame.
    if (speaker != null && frame >= 0) {
      speaker.visible = true;
      speaker.posX = 170;
      speaker.posY = boxY;

      if (240 == 176) {
        speaker.posX += 20;
        speaker.posY += 30;
      }

      speaker.setFrame(frame, false);
    }

    String[] lines = GameUtils.wrapText(text, '|', textBoxWidth, true);
    Input.resetKeys();
    int i = 0;
    while (i < lines.length) {
      Painter.drawScreen(screenGraphics, back);

      if (speaker != null && frame >= 0) {
        // A looping speaker at frame 0 jumps to its last frame at random intervals. From the last
        // frame it falls back to 0.
        if (speaker.looping && frame == 0) {
          if (GameUtils.randomUpTo(30) == 0) {
            frame = speaker.getFrameCount() - 1;
            speaker.setFrame(frame, false);
          }
        } else if (speaker.looping && frame == speaker.getFrameCount() - 1) {
          frame = 0;
          speaker.setFrame(frame, false);
        }

        speaker.draw(screenGraphics);
      }

      Painter.drawTitleBanner(screenGraphics, title, titleHeight);

      Painter.drawColoredBox(screenGraphics, 0, boxY, boxWidth, titleHeight, (byte) 0);

      // Replays the color markers of the lines before line i, so a page that starts mid-text opens
      // in the color set earlier.
      drawColoredLines(screenGraphics, lines, i);

      // lineGap / 2 is 21, so line j is drawn at y + 10 + 21 * j.
      for (int j = 0; j < 2; j++) {
        if (i + j < lines.length) {
          Painter.drawRichTextCentered(screenGraphics, 10, y + 10 + j * lineGap / 2, boxWidth, lines[i + j], false);
        }
      }

      refreshScreen();
      Input.updateKeys();
      // Only confirm turns the page. Back is read but does nothing here.
      if (Input.isActionPressed(false)) {
        i += 2;
      }
      Input.clearReleasedKeys();
    }

    // Position 1000, 1000 is far outside the 240 by 320 screen, so the speaker is both hidden and
    // out of the way.
    if (speaker != null && frame >= 0) {
      speaker.visible = false;
      speaker.posX = 1000;
      speaker.posY = 1000;
    }
  }

  public static boolean confirm(String text) {
    // Centered text with nothing painted behind the box.
    return confirm(text, true);
  }

  public static boolean confirm(String text, boolean centered) {
    return confirm(text, centered, null);
  }

  /**
   * Returns true on confirm and false on back. The 150 by 140 box is centered in the panel at y
   * 90, the text wraps at 130 and is placed within a 120-pixel band. With lineHeight 20 and 2
   * lines, y = 100 + (120 - 40) * 2 / 5 = 132.
   */
  public static boolean confirm(String text, boolean centered,
      final Painter2 back) {
    int lineHeight = Input.lineHeight;

    int boxX = Painter.panelX + (Painter.panelWidth - 150) / 2;
    int x = boxX + 10;

    String[] lines = GameUtils.splitByBar(text, 130);
    int y = 100 + (120 - lines.length * lineHeight) * 2 / 5;

    Input.resetKeys();

    boolean drawn = false;
    boolean confirm = false;
    boolean alive = true;

    while (alive) {
      Input.updateKeys();
      if (Input.isActionPressed(false)) {
        confirm = true;
        alive = false;
      } else if (Input.isBackPressed()) {
        alive = false;
      }
      Input.clearReleasedKeys();

      // Redrawn only once unless a scene has to be painted behind the box
      if (!drawn || back != null) {
        Painter.drawScreen(screenGraphics, back);

        input.drawLayeredRoundRect(screenGraphics, boxX, 90, 150, 140, Painter.tealColors);
        Painter.colorCurrent = Painter.colorDefault;

        for (int i = 0; i < lines.length; i++) {
          Painter.drawRichTextCentered(screenGraphics, x, y + lineHeight * i + lineHeight / 2, 130, lines[i], centered);
        }

        Painter.drawBottomBar(screenGraphics, boxX, 90, 150, 140, (byte) 20, (byte) 22);
        drawn = true;

        input.flushScreen();
      }

      // The frame wait runs on every pass, even when nothing is redrawn, so keys are polled at the
      // usual rate.
      Game.sleepFrame();
    }

    return confirm;
  }

  public static int choose(String text, String options) {
    // Type 0, cancelable and with nothing drawn behind, so back returns -1.
    return choose(0, text, options, true, null);
  }

  public static int choose(int type, String title, String options, boolean cancelable, Painter2 back) {
    // The options string is split at '|' into one entry per option.
    return choose(type, title, GameUtils.splitByBar(options, -1), cancelable, back);
  }

  public static int choose(int type, String title, String[] options,
      boolean cancelable) {
    return choose(type, title, options, cancelable, null);
  }

  /**
   * Returns the cursor index on confirm, or -1 on back when cancelable. Five rows are visible and
   * scrolling wraps. Scrolling is checked first, so a pass that moves the cursor never confirms.
   */
  public static int choose(int type, String title, String[] options, boolean cancelable, Painter2 back) {
    Input.resetKeys();

    int[] scroll = { 0, 0 };
    int pageSize = 5;

    boolean alive = true;
    while (alive) {
      Input.updateKeys();
      if (!scrollList(scroll, pageSize, options.length)) {
        if (Input.isActionPressed(false)) {
          alive = false;
        } else if (cancelable && Input.isBackPressed()) {
          // -1 is the cancel result that callers test, for example the answers in equipItem and
          // runFormationMenu.
          scroll[1] = -1;
          alive = false;
        }
      }
      Input.clearReleasedKeys();
      Painter.drawChoiceDialog(screenGraphics, scroll[0], scroll[1], title, options, back, pageSize);
      refreshScreen();
    }

    Input.resetKeys();
    return scroll[1];
  }

  /**
   * Returns the chosen index. Back is never read, so only confirm leaves. The items are split at
   * '|' and two are visible at a time.
   */
  public static int chooseWithHeader(String header, String items, Painter2 back) {
    Input.resetKeys();

    int[] scroll = { 0, 0 };

    String[] lines = GameUtils.splitByBar(items);

    int pageSize = 2;

    boolean alive = true;
    while (alive) {
      Input.updateKeys();

      if (!scrollList(scroll, pageSize, lines.length) && Input.isActionPressed(false)) {
        alive = false;
      }
      Input.clearReleasedKeys();

      Painter.drawWrappedChoiceDialog(screenGraphics, scroll[0], scroll[1], header, lines, back, pageSize);
      refreshScreen();
    }

    Input.resetKeys();
    return scroll[1];
  }

  /**
   * Reveals text line by line inside a centered block. With rightAlign, lines are vertical columns
   * placed from right to left, with characters running downward. Otherwise they are horizontal
   * rows from the top. charsPerLine is characters per line and linesPerPage is lines per page.
   */
  public static void drawTextBlock(Painter2 back, String text, int width, int height, boolean rightAlign,
      int[] visitedLines) {
    int[] faceColors = { 16777215 };
    int charsPerLine;
    int linesPerPage;

    int linePitch;
    int charPitch;

    if (rightAlign) {
      // In column mode both pitches use the character width, plus spacing entries 0 and 2. The
      // character count fits the height and the column count fits the width. With character width
      // 12 and spacing 2, a pitch of 14 in a height of 280 holds 20 characters.
      linePitch = Input.fontCharWidth + Game.textSpacing[0];
      charPitch = Input.fontCharWidth + Game.textSpacing[2];

      charsPerLine = height / charPitch;
      linesPerPage = width / linePitch;
    } else {
      linePitch = Input.fontHeight + Game.textSpacing[1];
      charPitch = Input.fontCharWidth + Game.textSpacing[3];

      charsPerLine = width / charPitch;
      linesPerPage = height / linePitch;
    }

    // Splits at '|' and at charsPerLine characters. The loop below widens charsPerLine if a
    // returned line is longer, which keeps the centered block wide enough.
    String[] lines = GameUtils.splitText(text, '|', charsPerLine);
    // Widen the column to the longest line
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].length() > charsPerLine) {
        charsPerLine = lines[i].length();
      }
    }
    // Ceiling division: 7 lines at 3 per page make 3 pages.
    int pageCount = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);

    int x;
    int y;

    // Centers the block on the 240 by 320 screen. In column mode it uses the given width and the
    // column height. In row mode it uses the row length and the given height.
    if (rightAlign) {
      x = (240 - width) / 2;
      y = (320 - charsPerLine * charPitch) / 2;
    } else {
      x = (240 - charsPerLine * charPitch) / 2;
      y = (320 - height) / 2;
    }

    int revealSteps = 20;

    for (int page = 0; page < pageCount; page++) {
      // skip is cleared per page. Once a key sets it, the remaining lines of the page appear at
      // once.
      int skip = 0;

      if (back == null) {
        Input.redraw();
      } else {
        Painter.drawScreenLayout(screenGraphics, back, false);
      }

      for (int i = 0; i < linesPerPage; i++) {
        int lineIndex = linesPerPage * page + i;

        if (lineIndex >= lines.length) {
          break;
        }

        String line = lines[lineIndex];

        int tx;
        int ty;

        if (rightAlign) {
          // Column i is placed i pitches left of the right edge, so the first line read is the
          // rightmost column.
          tx = x + width - i * linePitch - charPitch;
          ty = y + Input.fontHeight / 2;
        } else {
          tx = x;
          ty = y + Input.fontHeight / 2 + i * linePitch;
        }

        // Each line is revealed over 20 frames by widening the clip. Step j shows (j + 1) / 20 of
        // it, so a 10-character line with a pitch of 14 shows 70 pixels at j = 9. A key press
        // jumps j to the last step.
        for (int j = 0; j < revealSteps; j++) {
          Input.updateKeys();
          if (Input.isAnyKeyPressed()) {
            skip = 1;
          }
          Input.clearReleasedKeys();

          if (skip != 0) {
            j = revealSteps - 1;
          }

          if (rightAlign) {
            Input.saveClip(screenGraphics, tx, y, charPitch,
                line.length() * charPitch * (j + 1) / revealSteps);
          } else {
            Input.saveClip(screenGraphics, x, y + i * linePitch,
                line.length() * charPitch * (j + 1) / revealSteps, linePitch);
          }

          for (int charIndex = 0; charIndex < line.length(); charIndex++) {
            if (rightAlign) {
              input.drawOutlinedTextDefault(screenGraphics, "" + line.charAt(charIndex), tx, ty + charIndex * charPitch,
                  Input.anchorLeftMiddle, faceColors);
            } else {
              input.drawOutlinedTextDefault(screenGraphics, "" + line.charAt(charIndex), tx + charIndex * charPitch, ty,
                  Input.anchorLeftMiddle, faceColors);
            }
          }

          Input.restoreClip(screenGraphics);

          Painter.drawConfirmKey(screenGraphics);

          refreshScreen();
        }
      }
      Painter.drawConfirmKey(screenGraphics);

      input.flushScreen();
      // The finished page stays until Game.pause returns, and then the next page is drawn.
      Game.pause();
    }
  }

  public static void showChapterText(String text, int millis) {
    boolean running = true;
    int time = 0;
    int start = 0;

    int width = GameUtils.clampToMax(240, 240) - 20;
    int startY = 240 == 176 ? 25 : 205;
    int startX = (240 - width) / 2;
    int height;
    if (240 == 176) {
      height = 170;
    } else {
      height = 320 - startY - 20;
    }

    // Lines are split at '|' to fit the computed width. size lines are typed per page.
    String[] lines = GameUtils.splitByChar(text, '|', width);

    int size = 240 == 320 ? 3 : 4;

    while (running) {
      Painter.drawScreenLayout(screenGraphics, Game.currentScreen, false);
      Painter.drawLetterbox(screenGraphics);

      boolean end;

      if (240 == 320) {
        end = Painter.drawTypewriter(screenGraphics, time++, lines, startX, startY - 30, width,
            height, start, size);
      } else {
        end = Painter.drawTypewriter(screenGraphics, time++, lines, startX, startY, width,
            height, start, size);
      }

      // drawTypewriter reports true when the page is fully typed. Each finished page advances
      // start by size and restarts time. With 10 lines and size 4, pages start at 0, 4 and 8, and
      // the loop ends after the page at 8 because 12 > 10.
      if (end) {
        if (start + size > lines.length) {
          running = false;
        }
        start += size;
        time = 0;
      }

      input.flushScreen();
      // Paced by a fixed 40 ms sleep instead of Game.sleepFrame.
      Game.sleep(40L);
    }
  }

  public static void showTextList(Graphics graphics, String text, int textColor, boolean alignCenter, boolean skip) {
    int height = 24;

    String[] lines = GameUtils.splitByChar(text, '|', 240 - 40);

    int y = (320 - lines.length * height) / 2;

    int fadeSteps = 20;

    // Twenty colors from 0 to textColor. Fade in reads them forward, timer 0 to 19. Fade out reads
    // them backward, 59 - timer giving 19 down to 0 for timer 40 to 59. With skip, the full color
    // holds to the end.
    int[] fadeColors = GameUtils.getLinearGradient(fadeSteps, 0, textColor);

    // Fade in for 20 frames, hold for 20, fade out for 20 unless skipped
    for (int timer = 0; timer < 60; timer++) {
      graphics.setColor(0);

      graphics.fillRect(0, 0, 240, 320);

      int color;
      if (timer < fadeSteps) {
        color = fadeColors[timer];
      } else if (!skip && timer >= 40) {
        color = fadeColors[59 - timer];
      } else {
        color = fadeColors[19];
      }

      graphics.setColor(color);
      for (int i = 0; i < lines.length; i++) {
        if (alignCenter) {
          input.drawPlainString(graphics, lines[i], 240 / 2, y + height * i, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          input.drawPlainString(graphics, lines[i], (240 - 100) / 2, y + height * i, Graphics.VCENTER | Graphics.LEFT);
        }
      }

      refreshScreen();
    }
  }

  /**
   * Scrolls the text across the clipped area. speed pixels are added each frame, plus 2 * speed
   * more while key mask 0x100 | 0x1000 is held. scrolled starts at -linePitch, so the first line
   * begins just beyond the far edge of the area.
   */
  public static void drawScrollTable(Painter2 back, String msg, int x, int y, int width, int height,
      boolean rightAlign, int speed, int fontIndex, int cellWidth, int cellHeight) {

    int linePitch = rightAlign ? cellWidth : cellHeight;
    int charPitch = rightAlign ? cellHeight : cellWidth;
    int areaLength = rightAlign ? width : height;

    String[] lines = GameUtils.splitText(msg, '|', areaLength / charPitch);

    int scrolled = -linePitch;

    int[] textColors = { 13421772, 3351057, 5656904, 13547407 };

    int timer = 0;
    boolean running = true;
    while (running) {
      Input.updateKeys();

      if (Input.isKeyHeld(0x100 | 0x1000)) {
        scrolled += 2 * speed;
      }

      Input.clearReleasedKeys();

      scrolled += speed;

      // Ends once the scroll passes the area plus every line. For example, 5 lines of 20 pixels in
      // a 200-pixel area end when scrolled exceeds 300.
      if (scrolled - areaLength > lines.length * linePitch) {
        running = false;
      }

      if (back == null) {
        Painter.drawStartScene(screenGraphics, null, null, null, 0, timer);
      } else {
        Painter.drawScreenLayout(screenGraphics, back, false);
      }
      timer++;

      Input.saveClip(screenGraphics, x, y, width, height);

      for (int i = 0; i < lines.length; i++) {
        int lineX;
        int lineY;
        if (rightAlign) {
          // Column mode: line i starts areaLength + i * linePitch to the right of x and moves left
          // as scrolled grows.
          lineX = x - scrolled + i * linePitch + areaLength;
          lineY = y;
        } else {
          lineX = x;
          // Row mode: line i starts below the area and rises as scrolled grows.
          lineY = y + areaLength + i * linePitch - scrolled;
        }

        input.drawX6TextLayout(screenGraphics, fontIndex, cellWidth, cellHeight, lines[i], lineX, lineY, 0, textColors, rightAlign);
      }

      Input.restoreClip(screenGraphics);
      Painter.drawConfirmKey(screenGraphics);

      refreshScreen();
    }
    // The font is unloaded when the scroll ends, so a later call must load fontIndex again.
    input.unloadFont(fontIndex);
  }

  /**
   * Confirm is ignored for the first 10 frames, and the confirm-key hint appears only after them.
   * When ori is 1 the panel is flipped during the loop. On exit posX is 20 greater than on entry
   * and flipped is cleared.
   */
  public static void showPanel(Actor panel, String msg, int ori) {

    boolean running = true;

    int frame = 0;

    int x = panel.posX;
    int y = panel.posY;

    if (ori == 1) {
      x += 20;
      panel.flipped = true;
    }

    while (running) {
      Input.updateKeys();
      if (frame > 10 && Input.isActionPressed(false)) {
        running = false;
      }
      Input.clearReleasedKeys();
      Painter.drawSpeakerDialog(screenGraphics, panel, msg, ori, frame++);
      if (frame > 10) {
        Painter.drawConfirmKey(screenGraphics);
      }
      refreshScreen();
    }
    panel.posX = x;
    panel.posY = y;

    panel.flipped = false;
  }

  /**
   * Two images slide in from opposite sides over colored bands. Texts then alternate between the
   * top panel (topText entries) and the bottom one (bottomText entries), and finally the images slide
   * out. Leading slashes are added to form resource paths.
   */
  public static void showStory(String topImagePath, String bottomImagePath, String topText,
      String bottomText) {

    if (!topImagePath.startsWith("/")) {
      topImagePath = "/" + topImagePath;
    }
    if (!bottomImagePath.startsWith("/")) {
      bottomImagePath = "/" + bottomImagePath;
    }

    Image topImage = GameUtils.loadImage(topImagePath);
    Image bottomImage = GameUtils.loadImage(bottomImagePath);

    int[] bandColors = { 5774080, 11366202, 0 };
    // Each strip is the image height plus two pixels for each of the three band colors.
    int h = topImage.getHeight() + bandColors.length * 2;

    // Two strips of height h with a 10-pixel gap are centered. An 80-pixel image gives h 86, topY
    // (320 - 172 - 10) / 2 = 69 and bottomY 165.
    int topY = (320 - h * 2 - 10) / 2;
    int bottomY = topY + h + 10;

    int stopX = 240 == 176 ? 72 : topImage.getWidth();

    int w = 240 - stopX - 10;

    int leaving = 0;
    int band = 0;
    int dx = 0;
    // Starting at -10 delays the first text by 10 frames after the images stop.
    int typeTime = -10;

    String[] topTexts = GameUtils.splitByBar(topText);
    String[] bottomTexts = GameUtils.splitByBar(bottomText);
    String[] lines = null;

    int textIndex = -1;

    boolean running = true;

    int pageLines = (h - 10) / Input.lineHeight;

    int start = 0;

    // Phases in order: the bands grow 8 pixels per frame up to h, the images slide in, texts are
    // typed one after another, then leaving slides the images out and ends the loop.
    while (running) {
      Input.updateKeys();

      boolean tapped = Input.isActionPressed(false);

      Input.clearReleasedKeys();

      if (leaving > 0) {
        Painter.drawScreenLayout(screenGraphics, Game.currentScreen, false);
      }

      input.drawNestedBoxes(screenGraphics, -10, topY + h / 2 - band / 2, 240 + 20, band, true, bandColors);
      input.drawNestedBoxes(screenGraphics, -10, bottomY + h / 2 - band / 2, 240 + 20, band, true, bandColors);

      screenGraphics.drawImage(topImage, dx, topY + h / 2, Input.anchorRightMiddle);
      screenGraphics.drawImage(bottomImage, 240 - dx, bottomY + h / 2, Input.anchorLeftMiddle);

      if (lines != null) {
        boolean end;

        if (textIndex % 2 == 0) {
          end = Painter.drawTypewriter(screenGraphics, typeTime, lines, stopX + 5, topY + 5, w,
              h - 10, start, pageLines);
        } else {
          end = Painter.drawTypewriter(screenGraphics, typeTime, lines, 5, bottomY + 5, w, h - 10,
              start, pageLines);
        }

        // A tap on a page that is not fully typed is consumed. On a finished page with more lines
        // it turns to the next page and is consumed. On the last page the tap survives and moves
        // on to the next text below.
        if (tapped) {
          if (!end) {
            tapped = false;
          } else if (start + pageLines <= lines.length) {
            start += pageLines;
            if (start < lines.length) {
              tapped = false;
            }
          }
        }
      }

      if (leaving > 0) {
        // Leaving moves the images 4 pixels per frame until dx reaches (240 + 3/4 of the image
        // width) / 2. An 80-pixel image stops at 150.
        if (dx < (240 + topImage.getWidth() * 3 / 4) / 2) {
          dx += 4;
        } else {
          running = false;
        }
      } else if (band < h) {
        band = Math.min(h, band + 8);
      } else if (dx < stopX) {
        // Adding 400 and then capping at stopX puts the images in place in a single frame.
        dx += 400;
        dx = Math.min(stopX, dx);
      } else if (++typeTime == 0 || tapped) {
        textIndex++;
        // Even indices read topText and odd ones bottomText, both at textIndex / 2. So topText must have as
        // many entries as bottomText, or one more.
        String[] texts = textIndex % 2 == 0 ? topTexts : bottomTexts;
        if (textIndex < topTexts.length + bottomTexts.length) {
          lines = GameUtils.splitByChar(texts[textIndex / 2], '$', w - 10);
          start = 0;
          typeTime = 0;
        } else {
          // After the last text, lines is cleared and leaving starts. From then on the background
          // is redrawn each frame, so the images slide over the scene.
          lines = null;
          leaving++;
        }
      }

      refreshScreen();
    }
  }

  public static void showChapterCard(int chapter, String text) {
    // Wraps playChapterCard.
    playChapterCard(chapter, text);
  }

  /**
   * Darkens the screen, fades the card in, waits for confirm or cancel (ignored for the first 10
   * frames), fades out, then fades the background back. It then hands "/cg1.png" to
   * GameUtils.removeImage for chapter 0 and "/cg2.png" otherwise. Each fade step waits 150, so a fade
   * takes 600.
   */
  private static void playChapterCard(int chapter, String text) {
    int time = 0;

    Painter.initSmoke(true);

    int stepDelay = 150;
    int steps = 4;
    // The same shade value is drawn as a layer in every fade step.
    int shade = -1728053248;

    // Fade to dark
    for (int i = 0; i < steps; i++) {
      Painter.drawInsetBoxPanel(screenGraphics, shade, 0, 0, 240, 320, false);
      input.flushScreen();
      Game.sleep(stepDelay);
    }

    // Fade the chapter card in
    for (int i = 0; i < steps; i++) {
      Painter.drawCgScene(screenGraphics, (String) null, 0, chapter);
      // The number of shade layers over the card drops as 4, 3, 2, 1 from step to step.
      for (int j = 0; j < steps - i; j++) {
        Painter.drawInsetBoxPanel(screenGraphics, shade, 0, 0, 240, 320, false);
      }
      input.flushScreen();
      Game.sleep(stepDelay);
    }

    boolean running = true;
    while (running) {
      Input.updateKeys();

      if (time > 10) {
        // Both confirm and cancel close the card once time passes 10.
        if (Input.isActionPressed(false) || Input.isBackPressed()) {
          running = false;
        }
      }
      Input.clearReleasedKeys();

      Painter.drawCgScene(screenGraphics, text, time++, chapter);

      if (time > 10) {
        Painter.drawConfirmKey(screenGraphics);
      }

      refreshScreen();
    }

    for (int i = 0; i < steps; i++) {
      Painter.drawInsetBoxPanel(screenGraphics, shade, 0, 0, 240, 320, false);
      input.flushScreen();
      Game.sleep(stepDelay);
    }

    for (int i = 0; i < steps; i++) {
      Painter.drawCurrentScreen(screenGraphics);
      for (int j = 0; j < steps - i; j++) {
        Painter.drawInsetBoxPanel(screenGraphics, shade, 0, 0, 240, 320, false);
      }
      input.flushScreen();
      Game.sleep(stepDelay);
    }
    // The cache mode is switched to 2 only around the image removal and then restored.
    GameUtils.setCacheMode(2);
    GameUtils.removeImage(chapter == 0 ? "/cg1.png" : "/cg2.png");
    GameUtils.restorePreviousMode();
  }

  public static int getSetting(int index) {
    // No range check. index runs 0 to 4, matching the settingsTable rows.
    return settingValues[index];
  }

  /**
   * Stores the value first. Only index 0 has an immediate effect: volume is value * 10, so 7
   * becomes 70, and 0 stops the sound while any other value replays it. Other indices are only
   * stored.
   */
  public static boolean setSetting(int index, int value) {
    settingValues[index] = value;

    boolean applied = false;

    switch (index) {
    case 0: {
      GameUtils.setVolume(value * 10);

      if (value <= 0) {
        GameUtils.stopSound();
      } else {
        GameUtils.replayCurrentSound();
      }
      break;
    }

    default: {
      break;
    }
    }

    return applied;
  }

  /**
   * settings holds setting indices and values their values, paired by position. The loop runs over
   * values, so settings must be at least as long.
   */
  public static boolean applySettings(int[] settings, int[] values) {
    boolean applied = false;
    for (int i = 0; i < values.length; i++) {
      if (setSetting(settings[i], values[i])) {
        applied = true;
      }
    }
    return applied;
  }

  public static void initSettings() {
    // Defaults in row order: volume 5, row 1 off, rows 2 and 3 on, row 4 at its first option.
    settingValues = new int[] { 5, 0, 1, 1, 0 };

    // In MIDP, Display.vibrate returns false when the device cannot vibrate, so a zero-length call
    // tests for support without vibrating. GameMIDlet.instance must be set before this call.
    vibrateSupported = Display.getDisplay(GameMIDlet.instance).vibrate(0);
  }

  /**
   * table maps visible rows to settingsTable rows, leaving out row 1 without vibration support and
   * row 3 without alpha support. settings is the working copy and settingsToSave the original,
   * restored on back.
   */
  public static void settingsMenu(int menu) {
    int[] table;

    if (Input.alphaSupported) {
      if (vibrateSupported) {
        table = new int[] { 0, 1, 2, 3 };
      } else {
        table = new int[] { 0, 2, 3 };
      }
    } else {
      table = new int[] { 0, 1, 2 };
    }

    int length = table.length;

    String[] labels = new String[length];
    String[][] hints = new String[length][];
    String[][] options = new String[length][];
    int[] settings = new int[length];

    for (int i = 0; i < length; i++) {
      int index = table[i];

      labels[i] = settingsTable[index][0];
      options[i] = GameUtils.splitByBar(settingsTable[index][1]);
      hints[i] = GameUtils.splitByBar(settingsTable[index][2], 130);
      settings[i] = settingValues[index];
    }

    int[] settingsToSave = GameUtils.copyIntArray(settings);

    int[] scroll = { 0, 0 };

    int count = 0;

    Input.resetKeys();

    boolean alive = true;
    while (alive) {
      Input.updateKeys();

      if (Input.isKeyRepeated(64)) {
        // Adding length - 1 and then taking the remainder steps back with wrap: volume 0 with 11
        // options becomes 10. setSetting applies it at once, so a volume change is heard while the
        // menu is open.
        settings[scroll[1]] += options[scroll[1]].length - 1;
        settings[scroll[1]] %= options[scroll[1]].length;

        setSetting(table[scroll[1]], settings[scroll[1]]);
      } else if (Input.isKeyRepeated(4 | 0x100)) {
        settings[scroll[1]]++;
        settings[scroll[1]] %= options[scroll[1]].length;

        setSetting(table[scroll[1]], settings[scroll[1]]);
      } else if (scrollList(scroll, 4, length)) {
        count = 0;
      } else if (Input.isKeyPressed(4096)) {
        Game.save(2);

        boolean applied = applySettings(table, settings);

        showMessage("\u8bbe\u7f6e\u6210\u529f!");

        if (menu == 1 && applied) {
          showMessage("\u90e8\u5206\u8bbe\u7f6e\u9700\u91cd\u65b0\u6e38\u620f\u751f\u6548!");
        }

        alive = false;
      } else if (Input.isBackPressed()) {
        showMessage("\u53d6\u6d88\u8bbe\u7f6e!");
        // The original values are written back through setSetting, so any volume change made while
        // browsing is undone.
        applySettings(table, settingsToSave);
        alive = false;
      }

      Input.clearReleasedKeys();

      count++;

      Painter.drawCurrentScreen(screenGraphics);
      Painter.drawOptionDialog(screenGraphics, scroll[0], scroll[1], settings, labels, options,
          hints, count);
      refreshScreen();
    }
  }

  /**
   * Returns true on confirm and false on back, or false at once when the split gives no lines. At
   * most 5 lines of 22 pixels are visible at a time. A title adds 20 to the top margin.
   */
  public static boolean showScrollBox(String title, String text, boolean centered) {
    String[] lines = GameUtils.splitByChar(text, '|', 150);
    if (lines.length <= 0) {
      return false;
    }

    boolean hasText = title != null && title.length() > 0;

    int lineHeight = 22;
    int top = hasText ? 30 : 10;

    int visibleLines = Math.min(5, lines.length);

    int boxHeight = visibleLines * lineHeight + top + 10;

    // Shift binds looser than minus, so this is (320 - boxHeight) / 2. For example, 5 lines with a
    // title give boxHeight 150 and boxY 85.
    int boxY = 320 - boxHeight >> 1;

    int scroll = 0;
    int frame = 0;

    boolean running = true;
    boolean confirmed = false;
    while (running) {
      Input.updateKeys();

      if (Input.isKeyRepeated(1)) {
        if (scroll > 0) {
          scroll--;
        }
      } else if (Input.isKeyRepeated(16)) {
        if (scroll + visibleLines < lines.length) {
          scroll++;
        }
      } else if (Input.isActionPressed(false)) {
        running = false;
        confirmed = true;
      } else if (Input.isBackPressed()) {
        running = false;
        confirmed = false;
      }

      Input.clearReleasedKeys();

      frame++;
      Painter.drawWindowFrame(screenGraphics, 35, boxY, 170, boxHeight);

      if (hasText) {
        input.drawOutlinedTextDefault(screenGraphics, title, 120, boxY + top / 2, Input.anchorCenter,
            Painter.normalTextColors);
      }

      screenGraphics.setColor(16686112);

      for (int i = 0; i < visibleLines; i++) {
        // Visible line i is drawn at boxY + top + 22 * i + 11, taken from lines[scroll + i].
        Painter.drawRichTextCentered(screenGraphics, 45, boxY + top + lineHeight * i + 11, 150, lines[scroll + i], centered);
      }

      // The arrows get the current offset and the largest one, lines.length - visibleLines.
      Painter.drawScrollArrows(screenGraphics, 45, boxY + top - 10, 150, visibleLines * lineHeight + 20, true, scroll,
          lines.length - visibleLines, frame);

      refreshScreen();
    }

    input.resetSoftKeyLayout();

    return confirmed;
  }

  /**
   * Lists only the stats whose change is non-zero. With none, it returns false and shows a message
   * only when interactive is set. With interactive the box waits for confirm or cancel; without it, the
   * box closes by itself.
   */
  public static boolean showStatChanges(Hero hero, int[] changes, boolean signed, boolean interactive) {
    Vector changedIndices = new Vector();

    for (int i = 0; i < changes.length; i++) {
      if (changes[i] != 0) {
        // CLDC's Vector holds objects only, so indices are boxed as Integer.
        changedIndices.addElement(new Integer(i));
      }
    }

    if (changedIndices.size() <= 0) {
      if (interactive) {
        showMessage("\u65e0\u4efb\u4f55\u53d8\u5316");
      }
      return false;
    }

    int[] shownStats = new int[changedIndices.size()];
    for (int i = 0; i < shownStats.length; i++) {
      shownStats[i] = ((Integer) changedIndices.elementAt(i)).intValue();
    }

    String[] labels = UnitDataTable.statNames;
    int rowHeight = 14;
    int boxWidth = 120;

    // For example, 3 changed stats with interactive give 42 + 40 + 6 = 88 pixels.
    int boxHeight = shownStats.length * rowHeight + 40 + (interactive ? 6 : 0);
    int boxX = (240 - boxWidth) / 2;
    // The box sits two fifths of the way down the free space: 88 pixels high gives (320 - 88) * 2
    // / 5 = 92.
    int boxY = (320 - boxHeight) * 2 / 5;

    Input.resetKeys();

    boolean confirm = false;
    boolean running = true;
    int frame = 0;

    while (running) {
      Input.updateKeys();

      if (Input.isActionPressed(false)) {
        confirm = true;
        frame += 1000;
        running = false;
      } else if (Input.isBackPressed()) {
        confirm = false;
        frame += 1000;
        running = false;
      }

      Input.clearReleasedKeys();

      frame++;

      // Without a prompt the box closes by itself after a few frames
      if (!interactive && frame > 10) {
        running = false;
      }

      Painter.drawFramedPanel(screenGraphics, boxX, boxY, boxWidth, boxHeight, 4);

      if (interactive) {
        Painter.drawBottomBar(screenGraphics, boxX, boxY, boxWidth, boxHeight, (byte) 20, (byte) 22);
      }

      input.drawFontText(screenGraphics, hero.name, boxX + 60, boxY + 18, Input.anchorCenter,
          Painter.emptyColors);

      // Rows are 14 pixels apart starting at boxY + 28. The stat label is drawn at the left and
      // the change, encoded by encodeSigned, at boxX + 110.
      for (int i = 0; i < shownStats.length; i++) {
        int rowY = boxY + rowHeight * i + 28;

        input.drawFontText(screenGraphics, labels[shownStats[i]], boxX + 10, rowY, 0, Painter.normalTextColors);

        Painter.drawDigits(screenGraphics, (byte) 5, 0, encodeSigned(changes[shownStats[i]], signed),
            boxX + boxWidth - 10, rowY + 3, (byte) 1);
      }

      input.flushScreen();
      refreshScreen();
    }

    return confirm;
  }

  public static void initMenuActions() {
    // Nine entries in main-menu order. Each value is an action code handled by executeMenuAction,
    // for example 0 starts a new game and 1 loads one.
    menuActions = new byte[] { 0, 1, 4, 10, 11, 6, 3, 2, 5 };
  }

  /**
   * Shows info text 22 once, and only when a notice is pending and GameUtils.noticeCount is above
   * zero. The flag is then cleared.
   */
  public static void checkNotice() {
    GameUtils.switchAndClearCache(2);

    if (Game.noticePending && GameUtils.noticeCount() > 0) {
      showMessage(GameUtils.getInfoText((byte) 22));
      Game.noticePending = false;
    }
  }

  /**
   * The menu stays open until executeMenuAction returns true. Masks 65 and 20 move the choice with
   * wrap: from 0, the previous step goes to the last entry, index 8 for the nine entries.
   */
  public static void runMainMenu() {
    GameUtils.playBgmByScene(1);

    boolean running = true;

    // The sprite lives only while this menu is shown and is released after the loop.
    Actor sprite = new Actor("/a_fei", 0, true);
    sprite.reset(0, true, false, true, false, 0, 0);

    int menu = 0;
    int frame = 0;

    while (running) {
      Input.updateKeys();
      if (Input.isActionPressed(false)) {
        if (executeMenuAction(screenGraphics, menu)) {
          running = false;
        }
      } else if (Input.isKeyPressed(65)) {
        menu = (menu > 0 ? menu : menuActions.length) - 1;
      } else if (Input.isKeyPressed(20)) {
        menu = (menu < (menuActions.length - 1) ? menu + 1 : 0);
      }
      Input.clearReleasedKeys();

      Painter.drawStartScene(screenGraphics, sprite, menuActions, mainMenuItems, menu, frame++);
      refreshScreen();
    }

    // Runs after the menu closes, before checkNotice.
    Game.leaveMenu(0);

    if (sprite != null) {
      sprite.release();
    }

    checkNotice();
  }

  /**
   * Returns true when the main menu should close: after a new game, after a successful load, and
   * for codes 5 and 7, which call Game.exitGame. Codes 2 and 3 show info texts 1 and 0, centered
   * and left-aligned.
   */
  private static boolean executeMenuAction(Graphics g, int index) {
    boolean quit = false;
    switch (menuActions[index]) {

    case 0: {
      Game.newGame();
      quit = true;
      break;
    }

    case 1: {
      if (Game.loadGame()) {
        quit = true;
      }
      break;
    }

    case 2: {
      showCredits(GameUtils.getInfoText((byte) 1), true);
      break;
    }

    case 3: {
      showCredits(GameUtils.getInfoText((byte) 0), false);
      break;
    }

    case 4: {
      settingsMenu(0);
      break;
    }

    case 5: {
      if (240 == 320 || 240 == 360) {
        String[] urlKeys = { "Tj1Url", "Tj2Url", "Tj3Url" };

        int link = showTitleScreen(g);

        if (link >= 0) {
          GameUtils.openUrl(((MIDlet) GameMIDlet.instance).getAppProperty(urlKeys[link]), true);
        }
      }
      quit = true;
      Game.exitGame();
      break;
    }

    case 6: {
      GameMIDlet.openPage(GameUtils.getInfoText((byte) 20));
      quit = false;
      break;
    }

    case 7: {
      GameUtils.openUrl(GameUtils.getInfoText((byte) 21), true);
      Game.exitGame();
      quit = true;
      break;
    }

    case 10: {
      // connecting is true only while the network screen is open.
      Input.connecting = true;
      openForum();
      Input.connecting = false;
      break;
    }

    case 11: {
      Input.connecting = true;
      loadRanking();
      Input.connecting = false;
      break;
    }

    default:
      break;
    }

    return quit;
  }

  /**
   * Scrolls with up and down and closes only on cancel. pageLines is how many lines fit in 300 pixels.
   */
  public static void showCredits(String msg, boolean center) {

    Graphics g = screenGraphics;

    // The small font is set on the same graphics that the lines are drawn with.
    g.setFont(Input.smallFont);

    String[] lines = GameUtils.wrapText(msg, '|', 215, true);
    int pageLines = 300 / Input.lineHeight;
    int firstLine = 0;
    boolean end = false;

    while (!end) {
      Input.updateKeys();
      input.drawLayeredRoundRect(g, 0, 0, 240, 320, Painter.panelColors);
      Painter.drawBottomBar(screenGraphics, 0, 0, 240, 320, (byte) -1, (byte) 22);
      screenGraphics.setColor(16765952);

      for (int i = 0; i < pageLines && firstLine + i < lines.length; i++) {
        if (center) {
          input.drawPlainString(g, lines[firstLine + i], 240 / 2, 10 + i * Input.lineHeight, 1);
        } else {
          input.drawPlainString(g, lines[firstLine + i], 10, 10 + i * Input.lineHeight, 0);
        }
      }

      // Up is tested on its own, while back is tested only when down is not repeating, so a pass
      // with down held never closes the screen.
      if (Input.isKeyRepeated(1) && firstLine > 0) {
        firstLine--;
      }

      if (Input.isKeyRepeated(16)) {
        if (firstLine + pageLines < lines.length) {
          firstLine++;
        }
      } else if (Input.isBackPressed()) {
        end = true;
      }

      Input.clearReleasedKeys();

      refreshScreen();
    }
  }

  private static void initShopActions() {
    // Eleven shop entries in display order, each a code handled by executeShopAction.
    shopActions = new byte[] { 8, 0, 1, 9, 3, 4, 10, 7, 11, 5, 6 };
  }

  /**
   * Up and down wrap through shopActions. The loop ends on back or when executeShopAction returns
   * true. payResult is checked every pass, so a result stored by notifyInfo appears here as a
   * message and is then cleared.
   */
  public static void runShop() {
    Input.resetKeys();

    int index = 0;
    int frame = 0;

    boolean running = true;

    while (running) {
      Input.updateKeys();

      if (Input.isKeyRepeated(1)) {
        index = GameUtils.wrapValue(index - 1, 0, shopActions.length - 1);
      } else if (Input.isKeyRepeated(16)) {
        index = GameUtils.wrapValue(index + 1, 0, shopActions.length - 1);
      } else if (Input.isBackPressed()) {
        running = false;
      } else if (Input.isActionPressed(false)) {
        running = !executeShopAction(shopActions[index]);
      }

      if (payResult != null) {
        showMessage(payResult);
        payResult = null;
      }

      Input.clearReleasedKeys();

      Painter.drawPopupList(screenGraphics, shopActions, moreMenuItems, index, frame++);
      refreshScreen();
    }

    // On exit the glyph cache 0 is cleared and the image cache is switched to mode 2.
    input.clearGlyphCache(0);
    GameUtils.switchAndClearCache(2);
  }

  /**
   * Returns true when the shop should close: code 2, a successful load, or a confirmed return to
   * the main menu. Codes 0, 1, 9 and 10 buy through Game.purchase with 2, 5, 3 and 8. Code 0 is
   * refused when expRate is above 1, code 1 when every active hero is at level 99 or more, and
   * code 9 when flying is already enabled.
   */
  private static boolean executeShopAction(int action) {
    boolean quit = false;
    switch (action) {
    case 0: {
      if (Game.expRate > 1) {
        showMessage("\u5f53\u524d\u7ecf\u9a8c\u4e3a\u53cc\u500d|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70", 10);
        break;
      }

      Game.purchase(2);
      break;
    }

    case 1: {
      Hero[] heroes = Game.team.getActiveMembers();
      boolean can = false;

      for (int i = 0; i < heroes.length; i++) {
        if (heroes[i].level < 99) {
          can = true;
          break;
        }
      }

      if (!can) {
        showMessage("\u89d2\u8272\u5747\u5347\u7ea7\u5c01\u9876|\u4e0d\u5fc5\u8d2d\u4e70", 10);
        break;
      }

      boolean needCompact = false;

      for (int i = 0; i < heroes.length; i++) {
        if (heroes[i].level >= Game.maxLevel - 3) {
          needCompact = true;
          break;
        }
      }

      Game.purchase(5);

      showMessage("\u8bf7\u6ce8\u610f\u5373\u65f6\u5b58\u6863");
      break;
    }

    case 2: {
      quit = true;
      break;
    }

    case 3: {
      Game.save(1);
      break;
    }

    case 4: {
      if (Game.loadGame()) {
        Game.afterLoad();
        quit = true;
      }
      break;
    }

    case 5: {
      settingsMenu(1);
      break;
    }

    case 6: {
      if (confirm("\u662f\u5426\u786e\u5b9a\u9000\u56de\u4e3b\u83dc\u5355?")) {
        // All -1 arguments are passed to enterMap before the shop closes.
        Game.enterMap(-1, -1, -1, -1);
        quit = true;
      }
      break;
    }

    case 7: {
      showRankInfo();
      break;
    }

    case 8: {
      runItemShop(5, Game.currentScreen);
      break;
    }

    case 9: {
      if (Game.canFly) {
        showMessage("\u53ef\u4ee5\u63099\u952e\u5207\u6362\u98de\u884c\u72b6\u6001");
        break;
      }
      Game.purchase(3);
      break;
    }

    case 10: {
      Game.purchase(8);
      break;
    }

    case 11: {
      Input.connecting = true;
      uploadScore();
      Input.connecting = false;
      break;
    }

    default:
      break;
    }
    return quit;
  }

  private static void showRankInfo() {

    // Eight labels, paired by position with the strings from Game.getAchievements in
    // drawTwoColumnMenu.
    String[] infos = { "\u9876\u7ea7\u6cd5\u5b9d", "\u9876\u7ea7\u6b66\u5668", "\u5267\u60c5\u5b8c\u6210",
        "\u6700\u9ad8\u653b\u51fb", "\u6700\u591a\u91d1\u5e01", "\u5957\u88c5\u6536\u96c6",
        "\u51fb\u6740\u960e\u7f57\u738b", "\u5b8c\u80dc\u9ad8\u8001\u5927" };

    String[] descriptions = new String[infos.length];

    String[] values = Game.getAchievements();

    int frame = 0;

    boolean running = true;

    // Ends on confirm or cancel, and adds a Game.sleep(200) per pass.
    while (running) {
      Input.updateKeys();

      if (Input.isActionPressed(false) || Input.isBackPressed()) {
        running = false;
      }

      Input.clearReleasedKeys();

      frame++;

      Painter.drawTwoColumnMenu(screenGraphics, infos, values, frame);

      refreshScreen();

      Game.sleep(200L);
    }
  }

  /**
   * Renders the in-game menu, starting at the given entry.
   */
  public static int runBattleMenu(int index) {
    Painter.reloadRoleHeads();

    // Seven tabs. table maps the tab position to a submenu, and left and right wrap through it.
    // Apart from back, the loop ends only when runSkillUse returns true.
    int[] table = { 0, 1, 2, 3, 4, 5, 6 };
    boolean running = true;
    int frame = 0;

    while (running) {
      Input.updateKeys();
      if (Input.isActionPressed(false)) {
        switch (table[index]) {
        case 0:
          runEquipmentMenu();
          break;
        case 1:
          runItemMenu();
          break;
        case 2:
          runLevelUp();
          break;
        case 3:
          runUpgradeMenu();
          break;
        case 4:
          if (runSkillUse()) {
            running = false;
          }
          break;
        case 5:
          runFormationMenu();
          break;
        case 6:
          runEquipView();
          break;
        default:
          break;
        }
      } else if (Input.isBackPressed()) {
        running = false;
      } else if (Input.isKeyRepeated(64)) {
        index = GameUtils.wrapValue(index - 1, 0, table.length - 1);
        frame = 0;
      } else if (Input.isKeyRepeated(4)) {
        index = GameUtils.wrapValue(index + 1, 0, table.length - 1);
        frame = 0;
      }
      Input.clearReleasedKeys();

      Painter.drawCurrentScreen(screenGraphics);
      Painter.drawTabBar(screenGraphics, 240 / 2, 320 - 30, index, frame, table);

      refreshScreen();
      frame++;
    }

    // The sprites are released when the menu closes. Painter.reloadRoleHeads runs on each entry.
    Painter.releaseSprites();

    return 0;
  }

  /**
   * Three states. State 0 picks a hero along the party bar, state 1 picks one of 6 slots with left
   * and right, and state 2 picks from a grid 7 cells wide with 2 rows visible. itemScroll[1] of -1
   * means the grid has no cursor.
   */
  private static void runEquipmentMenu() {
    int frame = 0;
    int heroFrame = 0;

    int[] scroll = { 0, 0 };
    int[] itemScroll = { 0, -1 };

    int part = 0;

    Hero[] heroes = Game.team.getActiveMembers();

    Monster[] items = null;

    Hero cHero = heroes[scroll[1]];
    Monster[] equips = cHero.getEquipment();

    int state = 0;
    boolean running = true;
    int slide = 0;

    while (running) {
      Input.updateKeys();

      if (state == 0) {
        heroFrame++;
        if (scrollList(scroll, 4, heroes.length, false, true)) {
          cHero = heroes[scroll[1]];
          equips = cHero.getEquipment();
          heroFrame = 0;
          frame = 0;
        } else if (Input.isActionPressed(false)) {
          state = 1;
        } else if (Input.isBackPressed()) {
          running = false;
        }
      } else if (state == 1) {
        // Mask 68 is left (64) plus right (4). slide starts at -3 or 3 with the direction and
        // eases back to 0 one step per frame below.
        if (Input.isKeyPressed(68)) {
          part = stepIndex(part, 6, true);
          if (Input.isKeyPressed(64)) {
            slide = -3;
          } else {
            slide = 3;
          }
        } else if (Input.isActionPressed(false)) {
          items = cHero.getEquippable(part);
          itemScroll[1] = 0;
          itemScroll[0] = 0;
          state = 2;
        } else if (Input.isBackPressed()) {
          state = 0;
        }
      } else if (state == 2) {
        if (scrollPage(itemScroll, 2, 7, items.length)) {
          frame = 0;
        } else if (Input.isActionPressed(false)) {
          // An empty grid cell passes null, which equipItem treats as removing the current item.
          equipItem(cHero, equips, part, selectedItem(items, itemScroll));
          itemScroll[1] = -1;
          state = 1;
        } else if (Input.isBackPressed()) {
          itemScroll[1] = -1;
          state = 1;
        }
      }
      Input.clearReleasedKeys();

      int[] heroStats = cHero.getStats(true);
      int[] itemStats;

      // While browsing, the panel shows current HP and MP adjusted by calcRatio for swapping equip
      // for candidate, and the stat difference plus max HP and MP. Otherwise it shows the stats of
      // the equipped item.
      if (state == 2) {
        Monster equip = equips[part];
        Monster candidate = selectedItem(items, itemScroll);
        heroStats[2] = ((Combatant) cHero).hp + cHero.calcRatio(0, part, equip, candidate, true);
        heroStats[3] = ((Combatant) cHero).mp + cHero.calcRatio(1, part, equip, candidate, true);

        itemStats = UnitDataTable.diffStats(equip, candidate);
        itemStats[2] += ((Combatant) cHero).maxHp;
        itemStats[3] += cHero.maxMp;
      } else {
        itemStats = UnitDataTable.getStats(equips[part], true);
        heroStats[2] = ((Combatant) cHero).hp;
        heroStats[3] = ((Combatant) cHero).mp;
        itemStats[2] = ((Combatant) cHero).maxHp;
        itemStats[3] = cHero.maxMp;
      }

      // Ease the slide offset back to zero
      if (slide > 0) {
        slide--;
      }
      if (slide < 0) {
        slide++;
      }

      frame++;
      Painter.drawMainFrame(screenGraphics, (byte) 0, true);
      Painter.drawInfoPanel(screenGraphics, 110, 40, (byte) 20, (byte) 22);
      Painter.drawPartyBar(screenGraphics, scroll[0], scroll[1], heroes, heroFrame);
      Painter.drawHeroStatus(screenGraphics, cHero, equips, part, items, 2, 7,
          itemScroll[0], itemScroll[1], frame, slide, state, heroStats, itemStats, 6);
      Painter.drawBottomBar(screenGraphics, Painter.panelX, 56, Painter.panelWidth, 208, (byte) 20, (byte) 22);

      refreshScreen();
    }
  }

  /**
   * Answers are normalized so 0 means equip or replace, 1 remove and 2 cancel. With item and slot
   * both filled, the three options map directly. With only the slot filled, remove and cancel are
   * shifted up by one. With only an item, cancel 1 becomes 2. With neither, it returns false
   * without asking. Back leaves -1, which changes nothing.
   */
  private static boolean equipItem(Hero hero, Monster[] equips, int slot, Monster item) {
    int answer;
    if (item != null && equips[slot] != null) {
      answer = choose(null, "\u66ff\u6362|\u5378\u4e0b|\u53d6\u6d88");
    } else if (item == null && equips[slot] != null) {
      answer = choose(null, "\u5378\u4e0b|\u53d6\u6d88");
      if (answer >= 0) {
        answer++;
      }
    } else {
      if (item == null || equips[slot] != null) {
        return false;
      }
      answer = choose(null, "\u88c5\u5907|\u53d6\u6d88");

      if (answer == 1) {
        answer++;
      }
    }

    if (answer == 0 || answer == 1) {
      if (answer == 1) {
        item = null;
      }

      // Equipping first passes checkSkillCost. A failure shows the hero's lastFailReason and
      // leaves the slot as it was.
      if (item != null && !hero.checkSkillCost(item)) {
        showMessage(hero.lastFailReason, -1);
      } else {
        hero.equipToSlot(slot, item, true);
        equips[slot] = item;
      }
    }

    return true;
  }

  /**
   * States: 0 picks one of four pages with mask 17 (up or down), 1 browses a 6 by 6 grid, 2
   * carries out the chosen action, and 3 animates the party bars. The page number selects the list
   * from getItemList.
   */
  private static boolean runItemMenu() {
    int frame = 0;
    int page = 0;

    int[] tabs = { 0, 1, 2, 3 };
    int tabCount = tabs.length;

    Hero[] team = Game.team.getActiveMembers();

    int action = -1;
    int[] scroll = { 0, 0 };

    Monster[] items = getItemList(page);
    Monster item = null;

    int[] itemScroll = { 0, -1 };
    int state = 0;

    int[][] oldBars = null;
    int[][] newBars = null;
    int[][] bars = null;

    int animStep = 0;
    boolean running = true;
    int heroFrame = -1;

    while (running) {
      Input.updateKeys();

      if (state == 0) {
        if (Input.isKeyPressed(17)) {
          if (tabs.length == 3) {
            page = stepIndex(Math.min(page, 2), tabCount, true);
            if (page == 2) {
              page = 3;
            }
          } else {
            page = stepIndex(page, tabCount, true);
          }

          items = getItemList(page);
          frame = 0;
        } else if (!Input.isKeyPressed(4) && !Input.isActionPressed(false)) {
          if (Input.isBackPressed()) {
            running = false;
          }
        } else {
          itemScroll[1] = 0;
          itemScroll[0] = 0;
          frame = 0;
          state++;
        }
      } else if (state == 1) {
        if (items != null && scrollPage(itemScroll, 6, 6, items.length)) {
          frame = 0;
        } else if (Input.isActionPressed(false)) {
          if (selectedItem(items, itemScroll) == null) {
            // continue skips the rest of the pass, including the redraw, when the cell is empty.
            continue;
          }

          // The choose results are mapped so 0 is equip or use, 1 forge and 2 sell, whatever
          // options were shown. On page 0 without a recipe the options are equip and sell, and
          // sell at index 1 becomes 2.
          action = -1;
          switch (page) {
          case 0:
          case 2:
            if (findForgeIndex(selectedItem(items, itemScroll)) >= 0) {
              action = choose("", "\u88c5\u5907|\u953b\u9020|\u51fa\u552e");
              break;
            }
            action = choose("", "\u88c5\u5907|\u51fa\u552e");
            if (action == 1) {
              action = 2;
            }
            break;

          case 1: {
            Monster selected = selectedItem(items, itemScroll);

            // On page 1, items with bossFlag clear and all four base values at or below zero offer
            // only selling.
            if (!selected.bossFlag && selected.dodgeBase <= 0 && selected.resistBase <= 0 && selected.baseAtk <= 0 && selected.baseDef <= 0) {
              action = choose("", "\u51fa\u552e");
              if (action == 0) {
                action = 2;
              }
              break;
            }
            action = choose("", "\u4f7f\u7528|\u51fa\u552e");
            if (action == 1) {
              action = 2;
            }
            break;
          }

          case 3:
            action = choose("", "\u51fa\u552e");
            if (action == 0) {
              action = 2;
            }
            break;

          default:
            break;
          }

          if (action >= 0) {
            state++;
          }
        } else if (Input.isBackPressed()) {
          state--;
          itemScroll[1] = -1;
          frame = 0;
        }
      } else if (state == 2) {
        item = selectedItem(items, itemScroll);

        // The grid is reloaded only after a forge or trade that reports a change. Either way the
        // menu returns to the grid.
        if (action == 1) {
          if (-1 != runForge(null, item)) {
            items = getItemList(page);
          }
          state--;
        } else if (action == 2) {
          if (tradeItem(item, true)) {
            items = getItemList(page);
          }
          state--;
        } else if (page == 1 && item.growAtk == 2) {
          oldBars = Game.team.getMemberHpMp();
          newBars = Game.team.applyItemTo(null, item);
          state++;
        } else {
          // Snapshot of party HP and MP, taken once per visit so the party bar has values to draw.
          if (bars == null && page == 1) {
            bars = Game.team.getMemberHpMp();
          }

          if (scrollList(scroll, 4, team.length, false, true)) {
            Hero cHero = team[scroll[1]];
            heroFrame = 0;
          } else if (Input.isActionPressed(false)) {
            Hero cHero = team[scroll[1]];

            if (cHero == null) {
              state--;
            } else {
              switch (page) {
              case 0:
              case 2: {
                // previewEquip gives the stat changes, or null with lastFailReason set. Page 0
                // equips only after showStatChanges is confirmed, and page 2 equips without
                // asking.
                int[] heroChanges = cHero.previewEquip(item);

                if (heroChanges == null) {
                  showMessage(cHero.lastFailReason);
                } else if (page == 0 && showStatChanges(cHero, heroChanges, true, true)) {
                  cHero.previewEquipItem(item);
                } else if (page == 2) {
                  cHero.previewEquipItem(item);
                }

                state--;
                break;
              }

              case 1: {
                oldBars = Game.team.getMemberHpMp();
                Game.team.applyItemTo(cHero, item);
                newBars = Game.team.getMemberHpMp();
                state++;
                break;
              }

              case 3:
                System.out.println("\u5176\u4ed6\u7269\u54c1\u672a\u5b9e\u73b0");
                break;

              default:
                break;
              }
            }

            // -2 plus the increment below leaves heroFrame at -1 after this pass.
            heroFrame = -2;
            items = getItemList(page);
          } else if (Input.isBackPressed()) {
            state--;
            heroFrame = -2;
          }

          frame = 0;
          heroFrame++;
        }
      } else if (state == 3) {
        // Animate the party stats from the old values to the new ones
        if (animStep >= 15) {
          state = 1;
          animStep = 0;
          bars = null;
        } else {
          if (bars == null) {
            bars = new int[oldBars.length][2];
          }

          animStep++;

          for (int i = 0; i < oldBars.length; i++) {
            for (int j = 0; j < oldBars[0].length; j++) {
              // Linear steps: animStep is capped at 10, so the bars reach the new values at step
              // 10 and hold until step 15. From 100 to 160 at step 5: 100 + 60 * 5 / 10 = 130.
              bars[i][j] = oldBars[i][j]
                  + (newBars[i][j] - oldBars[i][j]) * GameUtils.clampToMax(animStep, 10) / 10;
            }
          }
        }

        frame = 0;
      }

      Input.clearReleasedKeys();
      frame++;

      Painter.drawMainFrame(screenGraphics, (byte) 1, true);
      Painter.drawInfoPanel(screenGraphics, 114, 31, (byte) 20, (byte) 22);
      Painter.drawPartyBarWithStatus(screenGraphics, scroll[0], scroll[1], team, heroFrame, bars, item);
      Painter.drawBagPanel(screenGraphics, 6, 6, page, itemScroll[0], itemScroll[1], items, frame,
          state == 1, tabs);

      refreshScreen();
    }

    Monster.reset();

    return false;
  }

  /**
   * Each page reads the team through fixed category arrays. Any other page returns null, which is
   * why state 1 checks for null before scrolling.
   */
  private static Monster[] getItemList(int page) {
    PlayerTeam team = Game.team;

    Monster[] list = null;

    switch (page) {
    case 0: {
      list = team.getEquipItems(new int[] { 2, 1, 0, 3, 4 });
      break;
    }

    case 1: {
      list = team.getItems(new int[] { 0, 2 }, true);
      break;
    }

    case 2: {
      list = team.getEquipItems(new int[] { 5 });
      break;
    }

    case 3: {
      list = team.getItems(new int[] { 1, 4, 5, 3 }, true);
      break;
    }

    default:
      break;
    }

    return list;
  }

  /**
   * Returns true only when the special skill is confirmed, after storing its id in
   * Painter2.lastInteraction.
   */
  private static boolean runSkillUse() {
    int frame = -1;
    int animTime = -1;

    Hero[] team = Game.team.getActiveMembers();

    // Starts on the first hero, and skillScroll[1] of -1 keeps the list without a cursor until
    // state 1.
    Hero cHero = team[0];
    Monster[] skills = cHero.getSkills();

    int[] skillScroll = { 0, -1 };
    int[] scroll = { 0, 0 };

    int state = 0;

    String description = skills.length > 0 ? skills[0].describe() : "";

    boolean running = true;
    while (running) {
      Input.updateKeys();
      if (state == 0) {
        frame++;

        if (scrollList(scroll, 4, team.length, false, true)) {
          cHero = team[scroll[1]];
          skills = cHero.getSkills();
          skillScroll = new int[] { 0, -1 };
          frame = 0;
          animTime = -1;
        } else if (Input.isActionPressed(false)) {
          state = 1;

          skillScroll[0] = 0;
          skillScroll[1] = 0;

          Monster skill = selectedItem(skills, skillScroll);
          if (skill != null) {
            description = skill.describe();
          } else {
            description = "";
          }
          animTime = -1;
        } else if (Input.isBackPressed()) {
          running = false;
        }
      } else if (state == 1) {
        if (skills.length > 0 && scrollList(skillScroll, 5, skills.length)) {
          animTime = -1;
          description = selectedItem(skills, skillScroll).describe();
        } else if (skills.length > 0 && Input.isActionPressed(false)) {
          Monster skill = selectedItem(skills, skillScroll);
          // The special skill is recognized by the prefix and suffix of its name. Its hpBase
          // becomes Painter2.lastInteraction. Other skills only show a message: skills with level
          // 2 one text, the rest another.
          if (skill.name.startsWith("\u610f\u5ff5") && skill.name.endsWith("\u6ce2")) {
            if (confirm("\u8981\u4f7f\u7528\u610f\u5ff5\u795e\u6ce2\u5417?")) {
              Painter2.lastInteraction = skill.hpBase;
              return true;
            }
          } else if (skill.level == 2) {
            showMessage("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528");
          } else {
            showMessage("\u53ea\u53ef\u5728\u6218\u6597\u4e2d\u4f7f\u7528");
          }
        } else if (Input.isBackPressed()) {
          state = 0;
          skillScroll[0] = 0;
          skillScroll[1] = -1;
        }
      }

      animTime++;
      Input.clearReleasedKeys();

      Painter.drawMainFrame(screenGraphics, (byte) 4, true);
      Painter.drawPartyBar(screenGraphics, scroll[0], scroll[1], team, frame);
      Painter.drawSkillList(screenGraphics, cHero, skills, skillScroll[0], skillScroll[1],
          state == 0 ? ((Combatant) cHero).description : description, animTime);

      refreshScreen();
    }
    return false;
  }

  /**
   * The grid is 3 rows by 4 columns and the cursor starts at {1, 0} in state 1. Up and down are
   * refused from {1, 0}, left is refused from {0, 1} and {2, 1}, and up, down and right need a
   * non-null target cell.
   */
  private static boolean runLevelUp() {
    int cursorTime = 0;
    int heroFrame = 0;

    boolean[][] locked = new boolean[3][4];

    Hero[] team = Game.team.getActiveMembers();

    Hero cHero = team[0];

    int[] scroll = { 0, 0 };

    Monster[][] skillGrid = cHero.getSkillGrid();
    int[] pos = { -1, -1 };

    Monster knownSkill = null;
    Monster skill = null;
    int knownGrade = -1;

    int state = 0;

    boolean refresh = true;
    boolean running = true;
    boolean changed = true;

    while (running) {
      Input.updateKeys();

      if (state == 0) {
        heroFrame++;
        if (scrollList(scroll, 4, team.length, false, true)) {
          refresh = true;
          cHero = team[scroll[1]];
          skillGrid = cHero.getSkillGrid();
          cursorTime = 0;
        } else if (Input.isActionPressed(false)) {
          cHero = team[scroll[1]];
          skillGrid = cHero.getSkillGrid();
          pos = new int[] { 1, 0 };
          knownSkill = cHero.findOwnedSkill(skillGrid[pos[0]][pos[1]]);
          knownGrade = cHero.findOwnedSkillIndex(skillGrid[pos[0]][pos[1]]);
          skill = cHero.findNextSkill(skillGrid[pos[0]][pos[1]]);
          state = 1;
        } else if (Input.isBackPressed()) {
          running = false;
        }
      } else if (state == 1) {
        cursorTime++;
        if (Input.isKeyRepeated(1) && (pos[0] != 1 || pos[1] != 0) && pos[0] > 0
            && skillGrid[pos[0] - 1][pos[1]] != null) {
          pos[0]--;
          changed = true;
          cursorTime = -1;
        }

        if (Input.isKeyRepeated(16)) {
          refresh = true;
          if ((pos[0] != 1 || pos[1] != 0) && pos[0] < 2 && skillGrid[pos[0] + 1][pos[1]] != null) {
            pos[0]++;
            pos[0] = GameUtils.clamp(pos[0], 0, 2);
            cursorTime = -1;
            changed = true;
          }
        } else if (Input.isKeyPressed(64)) {
          if ((pos[0] != 0 || pos[1] != 1) && (pos[0] != 2 || pos[1] != 1)) {
            pos[1]--;
            pos[1] = GameUtils.clamp(pos[1], 0, 3);
            cursorTime = -1;
            changed = true;
          }
        } else if (Input.isKeyPressed(4)) {
          if (pos[1] < 3 && skillGrid[pos[0]][pos[1] + 1] != null) {
            pos[1]++;
            cursorTime = -1;
            changed = true;
          }
        } else if (Input.isActionPressed(false)) {
          if (skillGrid[pos[0]][pos[1]] != null) {
            boolean ok = true;

            // For a skill that is not yet owned, soundIds lists prerequisite skill ids and
            // effectIds the grade each needs. Owned index plus one must reach it: index 1 gives
            // grade 2, which is less than 3, so a grade-3 requirement blocks.
            if (knownGrade == -1 && knownSkill.soundIds != null) {
              for (int i = 0; i < knownSkill.soundIds.length; i++) {
                Monster prerequisite = UnitDataTable.getUnit(2, knownSkill.soundIds[i]);

                if (cHero.findOwnedSkillIndex(prerequisite) + 1 < knownSkill.effectIds[i]) {
                  ok = false;
                  showMessage("\u9886\u609f" + knownSkill.name + "\u9700\u8981\u4e60\u5f97\u7b49\u7ea7"
                      + knownSkill.effectIds[i] + "\u7684" + prerequisite.name);
                  break;
                }
              }
            }

            if (ok) {
              if (knownGrade > 0 && knownSkill.hpBase == skill.hpBase
                  || skillGrid[pos[0]][pos[1]].animIds.length == 1 && knownSkill.hpBase == skill.hpBase
                      && GameUtils.containsShort(skillGrid[pos[0]][pos[1]].hpBase, cHero.skillIds)) {
                showMessage(knownSkill.name + "\u5df2\u7ecf\u63d0\u5347\u5230\u6700\u9ad8\u7ea7");
              } else if (choose(null, "\u63d0\u5347|\u8fd4\u56de") == 0) {
                // A skill costs atkNow points. With too few, Game.purchase(7) runs. When
                // learnSkill returns true, lastFailReason is shown and the points are deducted.
                if (cHero.unusedPoints < skill.atkNow) {
                  Game.purchase(7);
                } else if (cHero.learnSkill(skill.hpBase)) {
                  showMessage(cHero.lastFailReason);
                  cHero.unusedPoints -= skill.atkNow;
                }
              }
            }
          }
          changed = true;
          refresh = true;
        } else if (Input.isBackPressed()) {
          pos = new int[] { -1, -1 };
          knownSkill = null;
          skill = null;
          knownGrade = -1;
          state = 0;
          changed = false;
        }

        // Refreshes the owned skill, its grade and the next skill for the cell under the cursor.
        if (changed) {
          knownSkill = cHero.findOwnedSkill(skillGrid[pos[0]][pos[1]]);
          knownGrade = cHero.findOwnedSkillIndex(skillGrid[pos[0]][pos[1]]);
          skill = cHero.findNextSkill(skillGrid[pos[0]][pos[1]]);
          changed = false;
        }
      }

      // Recompute which skills are still locked
      if (refresh) {
        for (int i = 0; i < skillGrid.length; i++) {
          for (int j = 0; j < skillGrid[i].length; j++) {
            locked[i][j] = true;
            if (skillGrid[i][j] != null) {
              // Column 0 is unlocked whenever its cell is filled, and owned skills are unlocked.
              // For the rest, the loop runs only while each prerequisite is met and clears the
              // lock at the last one. With two prerequisites both met, k 0 sets true and k 1 sets
              // false. If the first fails, the loop never runs and the cell stays locked.
              if (j == 0) {
                locked[i][j] = false;
              } else {
                Monster ownedSkill = cHero.findOwnedSkill(skillGrid[i][j]);
                int ownedGrade = cHero.findOwnedSkillIndex(skillGrid[i][j]);

                if (ownedGrade >= 0) {
                  locked[i][j] = false;
                } else if (ownedGrade == -1 && ownedSkill != null && ownedSkill.soundIds != null) {
                  for (int k = 0; k < ownedSkill.soundIds.length
                      && cHero.findOwnedSkillIndex(UnitDataTable.getUnit(2, ownedSkill.soundIds[k])) + 1 >= ownedSkill.effectIds[k]; k++) {
                    // Stays locked until the last prerequisite is met
                    locked[i][j] = k < ownedSkill.soundIds.length - 1;
                  }
                }
              }
            }
          }
          refresh = false;
        }
      }

      Input.clearReleasedKeys();

      Painter.drawMainFrame(screenGraphics, (byte) 2, true);
      Painter.drawPartyBar(screenGraphics, scroll[0], scroll[1], team, heroFrame);
      Painter.drawSkillTree(screenGraphics, cHero, skillGrid, pos, knownSkill, skill, knownGrade, cursorTime, locked);

      refreshScreen();
    }

    return false;
  }

  /**
   * Starts in state 1 on a list of 7 slots (loc 0 to 6). State 0 picks the hero who receives the
   * chosen item. findRevivable fills uncastable and achs per slot, and achs holds the index of the
   * hero carrying that item.
   */
  private static boolean runUpgradeMenu() {
    if (Painter.effectSprite == null) {
      Painter.effectSprite = new Actor("/a_fabao", 0, true);
    }

    int heroTime = -1;
    int upTime = -1;

    Hero[] team = Game.team.getActiveMembers();

    Combatant cHero = team[0];

    int loc = 0;

    boolean[] uncastable = new boolean[Game.treasureChains.length];
    int[] achs = new int[Game.treasureChains.length];

    int[] pos = { 0, 0 };

    Actor luckMenu = new Actor("/a_xingyun", 0, true);

    Monster[] items = Game.team.findRevivable(uncastable, achs);

    int state = 1;
    boolean running = true;

    String itemOptions = "\u88c5\u5907|\u5347\u7ea7|\u8fd4\u56de";

    while (running) {
      Input.updateKeys();

      if (state == 0) {
        heroTime++;
        if (scrollList(pos, 4, team.length, false, true)) {
          cHero = team[pos[1]];
          heroTime = 0;
        } else if (Input.isActionPressed(false)) {
          // Equips the slot's item to the chosen hero and rebuilds the list with its flags.
          Game.team.equipItem(items[loc], cHero.type);
          items = Game.team.findRevivable(uncastable, achs);
          state = 1;
          heroTime = -1;
        } else if (Input.isBackPressed()) {
          state = 1;
          heroTime = -1;
        }
      } else if (state == 1) {
        if (Input.isKeyRepeated(1)) {
          loc--;
          loc = GameUtils.clamp(loc, 0, 6);
          upTime = -1;
        } else if (Input.isKeyRepeated(16)) {
          loc++;
          loc = GameUtils.clamp(loc, 0, 6);
          upTime = -1;
        } else if (Input.isActionPressed(false)) {
          if (items[loc] != null) {
            int choose = choose(null, itemOptions);

            if (choose == 0) {
              if (!uncastable[loc]) {
                showMessage(items[loc].name + "\u5728#ffff00"
                    + Game.heroes[achs[loc]].name + "@\u8eab\u4e0a");
              } else {
                state = 0;
              }
            } else if (choose == 1) {
              // The item's position in its treasure chain gives the next grade. At the end of the
              // chain a message is shown instead, and continue skips the redraw for that pass.
              int select = GameUtils.indexOfInt(items[loc].hpBase, Game.treasureChains[loc]);

              if (select + 1 >= Game.treasureChains[loc].length) {
                showMessage(items[loc].name + "\u5df2\u7ecf\u63d0\u5347\u5230\u6700\u9ad8\u7ea7\u522b");
                continue;
              }

              // After a successful purchase the next unit in the chain goes to the carrying hero,
              // or into the bag when no hero carries it. The old item is then removed and the list
              // rebuilt.
              if (Game.purchase(9)) {
                Monster comp = UnitDataTable.getUnit(0, Game.treasureChains[loc][select + 1]);

                if (achs[loc] >= 0) {
                  Game.heroes[achs[loc]].previewEquipItem(comp);
                } else {
                  Game.team.addEquip(comp.hpBase, 1);
                }

                Game.team.removeEquip(items[loc].hpBase, 1);

                showMessage(items[loc].name
                    + "\u5df2\u7ecf\u63d0\u5347\u7b49\u7ea7,\u8bf7\u53ca\u65f6\u5b58\u6863");

                items = Game.team.findRevivable(uncastable, achs);
              }
            }
          }
        } else if (Input.isBackPressed()) {
          running = false;
        }

        upTime++;
      }

      Input.clearReleasedKeys();

      Painter.drawMainFrame(screenGraphics, (byte) 3, true);
      Painter.drawPartyBar(screenGraphics, pos[0], pos[1], team, heroTime);
      Painter.drawTreasurePanel(screenGraphics, items, luckMenu, uncastable, achs, loc, upTime);

      refreshScreen();
    }

    return false;
  }

  /**
   * The formation has two rows (0 and 1) of four columns, and rowsFighting flags which rows fight. At least
   * one row must keep fighting, and a fighting row may not be empty. State 1 moves on the grid;
   * state 0 picks a hero for the chosen slot. Always returns false.
   */
  private static boolean runFormationMenu() {
    int heroFrame = -1;
    int cursorTime = 0;

    Hero[] team = Game.team.getActiveMembers();

    boolean[] rowsFighting = Game.team.sideEnabled;

    Hero cHero = team[0];

    int[] pos = { 0, 0 };

    Hero[][] formation = Game.team.getActiveRows();

    int[] heroScroll = { 0, 0 };

    int state = 1;
    boolean running = true;

    final String slotOptions = "\u66ff\u6362|\u4f11\u606f|\u8fd4\u56de";
    final String emptySlotOptions = "\u9009\u4eba|\u8fd4\u56de";
    final String standbyOptions = "\u5f85\u547d|\u8fd4\u56de";
    final String fightOptions = "\u53c2\u6218|\u8fd4\u56de";

    int row = 0;
    int otherRow = 1 - row;

    Hero slotHero = null;

    while (running) {
      Input.updateKeys();

      if (state == 0) {
        heroFrame++;
        if (scrollList(heroScroll, 4, team.length, false, true)) {
          cHero = team[heroScroll[1]];
          heroFrame = 0;
          cursorTime = 0;
        } else if (Input.isActionPressed(false)) {
          // Empty slot: an idle hero joins this row. A hero already in it gets a message. Moving
          // the last member out of a fighting row into a standby one is refused. Otherwise the
          // hero moves, and the other row goes to standby if it is left empty.
          if (slotHero == null) {
            if (!cHero.enlisted) {
              cHero.enlisted = true;
              cHero.side = (byte) row;
            } else if (cHero.side == row) {
              showMessage(cHero.name + "\u5df2\u7ecf\u5728"
                  + (row == 0 ? "\u524d\u9635" : "\u540e\u9635"));
            } else if (!rowsFighting[row] && rowsFighting[otherRow] && Game.team.countSide((byte) otherRow) == 1) {
              showMessage("\u53c2\u6218\u7684\u961f\u4f0d\u4e0d\u80fd\u4e3a\u7a7a");
            } else {
              cHero.enlisted = true;
              cHero.side = (byte) row;

              if (Game.team.countSide((byte) otherRow) == 0) {
                rowsFighting[otherRow] = false;
              }
            }
          } else if (cHero.enlisted && cHero.side == slotHero.side) {
            showMessage(cHero.name + "\u5df2\u7ecf\u5728"
                + (row == 0 ? "\u524d\u9635" : "\u540e\u9635"));
          } else {
            // Filled slot: the two heroes swap both their enlisted flags and their rows.
            boolean tempFighting = cHero.enlisted;
            cHero.enlisted = slotHero.enlisted;
            slotHero.enlisted = tempFighting;

            byte tempRow = cHero.side;
            cHero.side = slotHero.side;
            slotHero.side = tempRow;
          }

          state = 1;
          heroFrame = -1;

          formation = Game.team.getActiveRows();
        } else if (Input.isBackPressed()) {
          state = 1;
          heroFrame = -1;
        }
      } else if (state == 1) {
        if (Input.isKeyRepeated(1)) {
          pos[0]--;
          pos[0] = GameUtils.clamp(pos[0], 0, 1);
          cursorTime = 0;
        } else if (Input.isKeyRepeated(16)) {
          pos[0]++;
          pos[0] = GameUtils.clamp(pos[0], 0, 1);
          cursorTime = 0;
        } else if (Input.isKeyRepeated(64)) {
          pos[1]--;
          pos[1] = GameUtils.clamp(pos[1], 0, 3);
          cursorTime = 0;
        } else if (Input.isKeyRepeated(4)) {
          pos[1]++;
          pos[1] = GameUtils.clamp(pos[1], 0, 3);
          cursorTime = 0;
        } else if (Input.isActionPressed(false)) {
          row = pos[0];
          otherRow = 1 - row;

          // The last column toggles the whole row between fighting and standby
          if (pos[1] == 3) {
            if (choose(null, rowsFighting[row] ? standbyOptions : fightOptions) == 0) {
              if (rowsFighting[row]) {
                if (!rowsFighting[otherRow]) {
                  showMessage("\u81f3\u5c11\u6709\u4e00\u961f\u4eba\u53c2\u52a0\u6218\u6597");
                } else {
                  rowsFighting[row] = false;
                }
              } else if (Game.team.countSide((byte) row) == 0) {
                showMessage((row == 0 ? "\u524d\u9635" : "\u540e\u9635")
                    + "\u4e3a\u7a7a\uff0c\u4e0d\u80fd\u53c2\u6218");
              } else {
                rowsFighting[row] = true;
              }
            }
          } else {
            slotHero = formation[pos[0]][pos[1]];

            if (slotHero == null) {
              if (choose(null, emptySlotOptions) == 0) {
                state = 0;
              }
            } else {
              int answer = choose(null, slotOptions);

              if (answer == 0) {
                state = 0;
              } else if (answer == 1) {
                // The only member of a row may rest only while the other row fights, and the row
                // itself then goes to standby.
                if (Game.team.countSide((byte) row) == 1) {
                  if (!rowsFighting[otherRow]) {
                    showMessage("\u53c2\u6218\u961f\u4f0d\u4e0d\u80fd\u4e3a\u7a7a");
                  } else if (rowsFighting[otherRow]) {
                    rowsFighting[row] = false;
                    slotHero.enlisted = false;
                  }
                } else {
                  slotHero.enlisted = false;
                }
              }
            }

            formation = Game.team.getActiveRows();
          }
        } else if (Input.isBackPressed()) {
          running = false;
        }
      }

      Input.clearReleasedKeys();

      // The hint is rebuilt every pass from the state and the cursor cell.
      StringBuffer hint = new StringBuffer();

      if (state == 0) {
        hint.append(cHero.name);
        if (!cHero.enlisted) {
          hint.append(" \u4f11\u606f\u4e2d|");
        } else {
          hint.append(cHero.side == 0 ? "  \u524d\u9635|" : " \u540e\u9635|");
        }
        hint.append(((Combatant) cHero).description);
      } else if (pos[1] == 3) {
        hint.append("\u53c2\u6218\u961f\u4f0d\u83b7\u5f97100%\u7ecf\u9a8c\uff0c\u5f85\u547d\u961f\u4f0d\u53ea\u80fd\u83b7\u5f9770%\u7ecf\u9a8c\uff0c\u9664\u975e\u7279\u6b8a\u9700\u6c42\u6218\u6597\uff0c\u524d\u540e\u961f\u90fd\u8c03\u6574\u4e3a\u53c2\u5c55\u76f8\u5bf9\u7ecf\u9a8c\u66f4\u591a");
      } else if (formation[pos[0]][pos[1]] != null) {
        hint.append(formation[pos[0]][pos[1]].name + " " + ((Combatant) formation[pos[0]][pos[1]]).description);
      }

      cursorTime++;

      Painter.drawMainFrame(screenGraphics, (byte) 5, true);
      Painter.drawPartyBar(screenGraphics, heroScroll[0], heroScroll[1], team, heroFrame);
      Painter.drawFormationPanel(screenGraphics, formation, pos, rowsFighting, hint.toString(), cursorTime);

      refreshScreen();
    }

    // The party is rebuilt once the formation screen closes.
    Game.currentScreen.rebuildParty();
    return false;
  }

  /**
   * Five tasks are visible at a time with wrapping. Confirm opens details only for tasks with
   * turnCount above 0. doneCount is counted once, on entry.
   */
  private static boolean runEquipView() {

    int frame = 0;

    Monster[] tasks = UnitDataTable.getTaskList();
    int[] scroll = { 0, 0 };
    int doneCount = countCollected(tasks);
    int pageSize = 6;
    boolean running = true;

    while (running) {
      Input.updateKeys();

      if (!scrollList(scroll, pageSize, tasks.length)) {
        if (Input.isActionPressed(false)) {
          if (scroll[1] < tasks.length
              && scroll[1] > -1
              && tasks[scroll[1]].turnCount > 0) {

            showItemDetail(tasks[scroll[1]], tasks);

            Input.clearReleasedKeys();
            // Skips the redraw for this pass, after showItemDetail returns.
            continue;
          }
        } else if (Input.isBackPressed()) {
          running = false;
        }
      }

      Input.clearReleasedKeys();

      frame++;

      Painter.drawTaskList(screenGraphics, doneCount, tasks, scroll[0], scroll[1], frame);

      refreshScreen();
    }

    return false;
  }

  private static int countCollected(Monster[] tasks) {
    int count = 0;
    for (int i = 0; i < tasks.length; i++) {
      // A task counts as collected once turnCount reaches 100.
      if (tasks[i].turnCount >= 100) {
        count++;
      }
    }
    return count;
  }

  public static void showItemDetail(Monster task, Monster[] tasks) {
    String[] texts = GameUtils.wrapText(task.skillText, '$', 0, true);

    int indx = Game.taskProgress[task.hpBase] - 1;
    if (Game.taskProgress[task.hpBase] >= 100) {
      indx = task.skillRates.length - 1;
    }

    String description = texts[GameUtils.clampToMax(0, texts.length)];
    Monster reward = UnitDataTable.findTaskReward(task);

    int doneCount = countCollected(tasks);
    int time = 0;

    boolean showReward = false;
    boolean running = true;

    while (running) {
      Input.updateKeys();

      // Confirm toggles the reward view only when there is a reward. Back closes the reward view
      // first and leaves on the next press.
      if (Input.isActionPressed(false)) {
        if (reward != null) {
          showReward = !showReward;
        }
      } else if (Input.isBackPressed()) {
        if (showReward) {
          showReward = false;
        } else {
          running = false;
        }
      }

      Input.clearReleasedKeys();

      time++;
      Painter.drawTaskDetail(screenGraphics, task, description, reward, time, doneCount, tasks.length, showReward);

      refreshScreen();
    }

    Monster.reset();
  }

  /**
   * Lists the items of shop table shopIndex. Confirm buys the highlighted item only when it is for sale.
   */
  public static void runItemShop(int shopIndex, Painter2 back) {
    // The list must not be empty, since item starts as items[0].
    Monster[] items = UnitDataTable.getUnits(Game.shopTables[shopIndex][0][0], Game.shopTables[shopIndex][1]);

    int maxRows = 6;
    int maxCols = 6;

    Monster item = items[0];

    int[] scroll = { 0, 0 };

    int frame = 0;

    boolean running = true;
    while (running) {
      Input.updateKeys();

      if (scrollPage(scroll, maxRows, maxCols, items.length)) {
        item = selectedItem(items, scroll);
        frame = 0;
      } else if (Input.isActionPressed(false) && item != null && item.enabled) {
        tradeItem(item, false);
      } else if (Input.isBackPressed()) {
        running = false;
      }

      Input.clearReleasedKeys();

      frame++;

      Painter.drawScreenLayout(screenGraphics, back, false);
      Painter.drawHeaderTab(screenGraphics, (byte) 1, (byte) 20, (byte) 22);

      Painter.drawItemGridDialog(screenGraphics, scroll[0], scroll[1], items, maxRows, maxCols, frame, false, true, true);

      refreshScreen();
    }

    Monster.reset();
  }

  /**
   * Returns true only when the trade was confirmed. Masks 65 and 20 move the quantity between 1
   * and limit. A purchase with limit 0 shows a message and returns false without opening the
   * dialog.
   */
  public static boolean tradeItem(Monster item, boolean sell) {
    PlayerTeam team = Game.team;

    byte category = item.quality;

    // Buying prices are divided by buyDivisor. For example, 300 with a divisor of 2 costs 150
    // each, so 3 items show as 450.
    int price = sell ? item.critBase : item.speedBase / Game.buyDivisor;

    int limit = team.getTradeLimit(item.hpBase, category, sell);

    if (sell || limit > 0) {

      String title = (sell ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;

      int number = 1;
      boolean done = false;
      boolean running = true;
      while (running) {

        Input.updateKeys();

        if (Input.isKeyRepeated(65)) {
          if (number > 1) {
            number--;
          }
        } else if (Input.isKeyRepeated(20)) {
          if (number < limit) {
            number++;
          }
        } else if (Input.isActionPressed(false)) {
          team.tradeItem(item, sell, number);
          done = true;
          running = false;
        } else if (Input.isBackPressed()) {
          done = false;
          running = false;
        }

        Input.clearReleasedKeys();

        // Drawn only while running, so no frame is drawn after the trade.
        if (running) {
          Painter.drawQuantityDialog(screenGraphics, title, number, limit, price * number);
          refreshScreen();
        }
      }

      return done;
    }

    showMessage("\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6570\u91cf", 10);
    return false;
  }

  /**
   * craftRecipes rows hold the source item id, material id, success rate and result id. Only
   * category 0 items are looked up; anything else gives -1.
   */
  private static int findForgeIndex(Monster item) {
    int index = -1;
    if (item != null && item.quality == 0) {
      for (int i = 0; i < Game.craftRecipes.length; i++) {
        if (Game.craftRecipes[i][0] == item.hpBase) {
          index = i;
          break;
        }
      }
      // Prints the item id and the index found.
      System.out.println("ForgeArm " + item.hpBase + "   ForgeIndex " + index);
      return index;
    }
    return index;
  }

  private static Monster getForgeMaterial(int index) {
    int material = Game.craftRecipes[index][1];
    // The material must be in Game.team.itemIds. Otherwise null is returned, and forging later
    // stops at the missing-material message.
    if (!GameUtils.containsShort(material, Game.team.itemIds)) {
      return null;
    }
    return UnitDataTable.getUnit(1, material);
  }

  /**
   * Returns -1 when the item has no recipe, otherwise 0 when closed. Cursor layout from the moves:
   * 0 top, 1 left, 2 right, 3 middle, 4 bottom. Confirm on 0 picks another item, on 2 toggles the
   * charm, which sets the rate to 100, and on 4 forges. Confirm on 1 or 3 does nothing.
   */
  public static int runForge(Painter2 back, Monster item) {
    int index = findForgeIndex(item);
    if (index < 0) {
      showMessage("\u6b64\u88c5\u5907\u65e0\u6cd5\u953b\u9020");
      return -1;
    }

    int rate = Game.craftRecipes[index][2];
    int frame = 0;
    Monster material = getForgeMaterial(index);
    Monster charm = null;
    Monster result = UnitDataTable.getUnit(0, Game.craftRecipes[index][3]);
    int cursor = 0;

    boolean running = true;
    while (running) {
      Input.updateKeys();
      if (Input.isKeyPressed(1)) {
        if (cursor == 4) {
          cursor = 3;
        } else {
          cursor = 0;
        }
      } else if (Input.isKeyPressed(64)) {
        if (cursor == 2) {
          cursor = 3;
        } else {
          cursor = 1;
        }
      } else if (Input.isKeyPressed(4)) {
        if (cursor == 1) {
          cursor = 3;
        } else {
          cursor = 2;
        }
      } else if (Input.isKeyPressed(16)) {
        if (cursor == 0) {
          cursor = 3;
        } else {
          cursor = 4;
        }
      } else if (Input.isActionPressed(false)) {
        if (cursor == 0) {
          Monster picked = pickItem(Game.team.getCraftableItems(), 3, 4, false);
          if (picked != null) {
            item = picked;
            index = findForgeIndex(item);
            result = UnitDataTable.getUnit(0, Game.craftRecipes[index][3]);
            material = getForgeMaterial(index);
            rate = Game.craftRecipes[index][2];
            if (charm != null) {
              rate = 100;
            }
          }
        } else if (cursor == 2) {
          if (charm == null) {
            if (Game.team.getItem(Game.forgeCharmId) == null) {
              Game.purchase(10);
            }
            charm = Game.team.getItem(Game.forgeCharmId);
          } else {
            charm = null;
          }
          if (charm != null) {
            rate = 100;
          } else {
            rate = Game.craftRecipes[index][2];
          }
        } else if (cursor == 4) {
          if (item == null || material == null) {
            showMessage("\u7f3a\u5c11\u953b\u9020\u6750\u6599");
            continue;
          }
          // A rate below 50 offers to move the cursor to the charm before forging.
          if (rate < 50
              && confirm("\u953b\u9020\u6210\u529f\u7387\u592a\u4f4e,\u662f\u5426\u4ed8\u8d39\u63d0\u9ad8\u6210\u529f\u7387?")) {
            cursor = 2;
            continue;
          }
          // Forging animation; success is rolled near its end
          for (int i = 0; i < 40; i++) {
            frame += 4;
            // Success is rolled once, on frame 35 of 40: a rate of 30 needs
            // GameUtils.randomUpTo(100) to come out below 30.
            if (i == 35 && GameUtils.randomUpTo(100) >= rate) {
              result = null;
            }
            Painter.drawForgePanel(screenGraphics, null, item, material, charm, result, rate, frame, -1, true);
            refreshScreen();
          }
          if (result == null) {
            showMessage("\u953b\u9020\u5931\u8d25!");
          } else {
            showMessage("\u606d\u559c\u4f60\u83b7\u5f97 " + result.name);
            Game.team.removeEquip(item.hpBase, 1);
            Game.team.addEquip(result.hpBase, 1);
            if (charm != null) {
              Game.team.removeItem(charm.hpBase, 1);
            }
          }
          // The material is used up on either outcome, while the item and the charm are consumed
          // only on success. All slots are then cleared and the cursor moves to 1.
          Game.team.removeItem(material.hpBase, 1);
          item = null;
          charm = null;
          material = null;
          cursor = 1;
        }
      } else if (Input.isBackPressed()) {
        running = false;
      }
      Input.clearReleasedKeys();
      frame++;
      Painter.drawForgePanel(screenGraphics, back, item, material, charm, result, rate, frame, cursor, false);
      refreshScreen();
    }
    return 0;
  }

  public static Monster pickItem(Monster[] items, int maxRows, int maxCols, boolean inBattle) {
    Monster picked = null;
    int[] scroll = { 0, 0 };
    int frame = 0;

    boolean running = true;
    while (running) {
      Input.updateKeys();
      if (scrollPage(scroll, maxRows, maxCols, items.length)) {
        frame = 0;
      } else if (Input.isActionPressed(false)) {
        // Confirm on a cell past the last item is ignored. Back returns null.
        if (scroll[1] < items.length) {
          picked = items[scroll[1]];
          running = false;
        }
      } else if (Input.isBackPressed()) {
        picked = null;
        running = false;
      }
      Input.clearReleasedKeys();
      frame++;
      if (inBattle) {
        Painter.drawBattleBackground(screenGraphics);
      } else {
        Painter.drawForgePanel(screenGraphics, null, null, null, null, null, 0, 0, 0, true);
      }
      Painter.drawItemGridDialog(screenGraphics, scroll[0], scroll[1], items, maxRows, maxCols, frame, true, false, false);
      refreshScreen();
    }
    return picked;
  }

  public static void setEffectEnabled(boolean enabled) {
    Painter.fadeOut = enabled;
  }

  /**
   * Mode 1 shakes vertically, 2 horizontally and 3 both. Any other mode returns before the 500 ms
   * vibration.
   */
  public static void startShake(int duration, byte mode) {
    boolean shakeX = false;
    boolean shakeY = false;
    if (mode == 1) {
      shakeY = true;
    } else if (mode == 2) {
      shakeX = true;
    } else {
      if (mode != 3) {
        return;
      }
      shakeX = true;
      shakeY = true;
    }
    GameUtils.vibrate(500);
    Painter.shakeCounter = duration;
    Painter.shakeHorizontal = shakeX;
    Painter.shakeVertical = shakeY;
  }

  /**
   * Mode 0 returns, while modes 1 and 2 each set their own color. Any other mode flashes with
   * color 0.
   */
  public static void startFlash(int duration, byte mode) {
    int color = 0;
    if (mode == 0) {
      return;
    }
    if (mode == 1) {
      color = 16711680;
    } else if (mode == 2) {
      color = 16777215;
    }
    flashScreen(duration, color);
  }

  public static void flashScreen(int duration, int color) {
    // Setting 2 is the battle flash option
    if (getSetting(2) > 0) {
      Painter.flashColor = color;
      // Lasts twice the given duration, so 5 gives 10 flash frames.
      Painter.flashFrames = duration * 2;
    }
  }

  public static void resetEffects() {
    // Stops both the flash and the shake at once and turns off the Painter.fadeOut flag.
    Painter.flashFrames = 0;
    Painter.shakeCounter = 0;
    setEffectEnabled(false);
  }

  public static void waitFrames(int count) {
    for (int i = 0; i < count; i++) {
      Painter.drawBattleBackground(screenGraphics);
      refreshScreen();
    }
  }

  /**
   * Returns the targets selected when confirm is pressed, null on cancel, or an empty array when
   * there are no targets or count is 0. The array is sorted in place by slot. For enemies with an
   * actor, focus starts on the unit in the remembered focus slot, and that slot is stored again on
   * confirm.
   */
  public static Combatant[] selectTargets(Combatant actor, Combatant[] targets, int count, boolean cancelable) {
    if (targets.length != 0 && count != 0) {
      int focus = 0;
      // Sort by order and remember where the last chosen monster ended up
      for (int i = 0; i < targets.length - 1; i++) {
        for (int j = i + 1; j < targets.length; j++) {
          if (targets[i].slot > targets[j].slot) {
            Combatant temp = targets[i];
            targets[i] = targets[j];
            targets[j] = temp;
            if (targets[0] instanceof EnemyUnit && actor != null
                && targets[i].slot == BattleScene.instance.focusSlot) {
              focus = i;
            }
          }
        }
      }
      int min = Math.min(count, targets.length);
      Vector chosen = new Vector();
      BattleScene.showCaption(targets[focus].name);
      BattleScene.focusUnit(targets[focus], 32);
      Input.resetKeys();
      boolean done = false;
      while (!done) {
        Input.updateKeys();
        if (Input.isKeyRepeated(1)) {
          focus = GameUtils.wrapValue(focus - 1, 0, targets.length - 1);
          BattleScene.showCaption(targets[focus].name);
        } else if (Input.isKeyRepeated(16)) {
          focus = GameUtils.wrapValue(focus + 1, 0, targets.length - 1);
          BattleScene.showCaption(targets[focus].name);
        } else if (Input.isActionPressed(false)) {
          for (int i = 0; i < targets.length; i++) {
            if (targets[i].selected) {
              chosen.addElement(targets[i]);
            }
          }
          done = true;
        } else if (cancelable && Input.isBackPressed()) {
          for (int i = 0; i < targets.length; i++) {
            targets[i].selected = false;
          }
          Input.clearReleasedKeys();
          return null;
        }
        Input.clearReleasedKeys();
        for (int i = 0; i < targets.length; i++) {
          // count consecutive targets starting at focus are selected, wrapping to the front. With
          // 5 targets, focus 3 and min 3: i = 3 and 4, plus i < 3 - 2 = 1, which is index 0.
          targets[i].selected = i < min - (targets.length - focus) || i >= focus && i < focus + min;
        }
        Painter.drawBattleBackground(screenGraphics);
        Painter.drawUnitHud(screenGraphics, targets[focus]);
        refreshScreen();
      }
      if (targets[0] instanceof EnemyUnit && actor != null) {
        BattleScene.instance.focusSlot = targets[focus].slot;
      }
      for (int i = 0; i < targets.length; i++) {
        targets[i].selected = false;
      }
      Combatant[] result = new Combatant[chosen.size()];
      chosen.copyInto(result);
      return result;
    }
    return new Combatant[0];
  }

  /**
   * Returns the command, or 0 on back. Mask 85 is any of the four directions. From the moves, 1 is
   * the center, 2 right, 3 down, 4 left and 5 up, and 5 is reachable only when escape is enabled.
   * A start of 0, a negative value or 5 becomes 1.
   */
  public static int chooseCommand(Hero hero, int command) {
    boolean escape = Game.escapeEnabled > 0;
    if (command <= 0 || command == 5) {
      command = 1;
    }
    Actor commands = BattleScene.instance.commandMenu;
    commands.reset(command - 1, true, false, false, false, 120, 213);
    Actor extra = BattleScene.instance.commandMenu.copy();
    extra.reset(escape ? 5 : 6, true, false, true, false, 120, 213);
    Combatant[] shown = { hero };
    int frame = 0;
    boolean running = true;
    while (running) {
      Input.updateKeys();
      if (Input.isKeyPressed(85)) {
        if (Input.isKeyPressed(1)) {
          if (command == 3) {
            command = 1;
          } else if (escape) {
            command = 5;
          }
        } else if (Input.isKeyPressed(16)) {
          if (command == 5) {
            command = 1;
          } else {
            command = 3;
          }
        } else if (Input.isKeyPressed(64)) {
          command = command == 2 ? 1 : 4;
        } else if (Input.isKeyPressed(4)) {
          command = command == 4 ? 1 : 2;
        }
        commands.setFrame(command - 1, true);
      } else if (Input.isActionPressed(false)) {
        running = false;
      } else if (Input.isBackPressed()) {
        command = 0;
        running = false;
      }
      frame++;
      Painter.drawBattleBackground(screenGraphics);
      Painter.drawUnitHud(screenGraphics, shown[0]);
      commands.draw(screenGraphics, 0, 0);
      // Without escape the extra sprite always shows. With escape it shows only while command 5 is
      // selected.
      if (!escape) {
        extra.draw(screenGraphics, 0, 0);
      } else if (command == 5) {
        extra.draw(screenGraphics, 0, 0);
      }
      commands.updateAnimation();
      extra.updateAnimation();
      refreshScreen();
    }
    return command;
  }

  /**
   * items must not be empty, since items[0] is read before the loop. usable is worked out once,
   * for drawing. Four rows are visible: the view scrolls once the cursor is more than 3 past the
   * first row. A pick that fails checkSkillCost shows the reason and keeps the list open.
   */
  public static Monster pickUsableItem(Monster[] items, Hero hero) {
    int[] scroll = { 0, 0 };

    boolean[] usable = new boolean[items.length];
    for (int i = 0; i < usable.length; i++) {
      if (hero.checkSkillCost(items[i])) {
        usable[i] = true;
      }
    }

    String description = items[scroll[1]].skillText;
    Monster picked = null;

    boolean running = true;
    int frame = 0;
    boolean redraw = true;

    while (running) {
      Input.updateKeys();

      if (Input.isKeyRepeated(1)) {
        if (scroll[1] > 0) {
          scroll[1]--;

          if (scroll[0] > scroll[1]) {
            scroll[0]--;
          }

          redraw = true;
        }
      } else if (Input.isKeyRepeated(16)) {
        if (scroll[1] + 1 < items.length) {
          scroll[1]++;

          if (scroll[0] + 3 < scroll[1]) {
            scroll[0]++;
            frame = 0;
          }

          redraw = true;
        }
      } else if (Input.isActionPressed(false)) {
        if (scroll[1] < items.length) {
          picked = items[scroll[1]];
        }

        if (!hero.checkSkillCost(picked)) {
          showMessage(hero.lastFailReason);
        } else {
          running = false;
        }
      } else if (Input.isBackPressed()) {
        picked = null;
        running = false;
      }
      Input.clearReleasedKeys();

      if (redraw) {
        redraw = false;
        frame = 0;
        description = null;
        if (scroll[1] >= 0 && scroll[1] < items.length) {
          description = items[scroll[1]].skillText;
        }
      }

      Painter.drawBattleBackground(screenGraphics);
      Painter.drawSkillSelect(screenGraphics, hero, items, description, scroll[0], scroll[1], frame++, usable);
      refreshScreen();
    }

    return picked;
  }

  /**
   * hero is not read; the list is 6 rows by 4 columns.
   */
  public static Monster pickBattleItem(Monster[] items, Hero hero) {
    return pickItem(items, 6, 4, true);
  }

  /**
   * Buy-only grid of 6 rows by 4 columns over the battle background. A cell past the last item is
   * ignored.
   */
  public static void runBattleShop(Hero hero, Monster[] items) {
    int frame = 0;

    int[] scroll = { 0, 0 };

    int maxRows = 6;
    int maxCols = 4;

    boolean running = true;

    while (running) {
      Input.updateKeys();

      if (scrollPage(scroll, maxRows, maxCols, items.length)) {
        frame = 0;
      } else if (Input.isActionPressed(false)) {
        if (scroll[1] < items.length) {
          tradeItem(items[scroll[1]], false);
        }
      } else if (Input.isBackPressed()) {
        running = false;
      }

      Input.clearReleasedKeys();
      frame++;

      Painter.drawBattleBackground(screenGraphics);

      Painter.drawItemGridDialog(screenGraphics, scroll[0], scroll[1], items, maxRows, maxCols, frame, false, true, false);
      refreshScreen();
    }
  }

  public static void giveRewardPair(Graphics g, int type1, int id1, int type2, int id2, int money, boolean across,
      boolean needButton) {
    // Wraps two rewards into the arrays that giveRewards takes.
    giveRewards(new int[] { type1, type2 }, new int[] { id1, id2 }, money, across, needButton);
  }

  /**
   * Only types 0 and 1 give units, and each is added once. Any other type is skipped, and unknown
   * ids give no entry. Money is added in every case. The dialog ignores keys for its first 8
   * frames, then any key closes it.
   */
  public static void giveRewards(int[] types, int[] ids, int money, boolean across, boolean needButton) {
    Vector loot = new Vector();

    for (int i = 0; i < types.length; i++) {
      if (types[i] < 2) {
        Monster item = UnitDataTable.getUnit(types[i], ids[i]);
        if (item != null) {
          loot.addElement(item);

          Game.team.addReward(types[i], ids[i], 1);
        }
      }
    }

    Game.team.addMoney(money);

    Monster[] lootItems = UnitDataTable.toArray(loot);

    int frame = 0;
    boolean running = true;

    while (running) {
      Input.updateKeys();

      if (frame > 7) {
        if (Input.isAnyKeyPressed()) {
          running = false;
        }
      }

      Input.clearReleasedKeys();

      frame++;

      Painter.drawRewardDialog(screenGraphics, lootItems, money, across, needButton);

      refreshScreen();
    }
  }

  /**
   * start runs from 0 to items.length + 2 - visibleRows. For example, 4 entries with 3 rows shown
   * give 0 to 3. With no entries only 2 rows show and start stays 0.
   */
  public static void runPagedList(int[] exp, int money, Monster[] items) {
    int frame = 0;
    int visibleRows = items.length == 0 ? 2 : 3;
    int start = 0;
    int[] tis = { 10, 20, 30, 40, 50, 60 };

    Input.resetKeys();

    boolean running = true;

    while (running) {
      Input.updateKeys();

      if (Input.isKeyPressed(1)) {
        if (--start < 0) {
          start = 0;
        }
      } else if (Input.isKeyPressed(16)) {
        start++;

        if (start > items.length + 2 - visibleRows) {
          start = items.length + 2 - visibleRows;
        }
      } else if (Input.isActionPressed(false) || Input.isBackPressed()) {
        running = false;
      }
      Input.clearReleasedKeys();

      frame++;

      Painter.drawBattleResult(screenGraphics, exp, money, items, frame, start, visibleRows, tis);
      refreshScreen();
    }
  }

  public static void ignoreNumber(int msg) {
  }

  public static void ignoreText(String text) {
  }

  /**
   * The forum object is created once, for a 240 by 320 screen. setAgent runs again on every call.
   */
  private static void initForum() {
    if (forum == null) {
      forum = new QQForum_2(GameMIDlet.instance, GameMIDlet.display, Input.instance,
          Input.getDeviceName(), Input.getDeviceVersion(), 240, 320);
    }
    QQForum_2.setAgent(appId, 53, "");
  }

  /**
   * Blocks, checking every 200 ms, until the forum screen closes. Any Throwable is shown as an
   * error instead of escaping.
   */
  public static void openForum() {
    try {
      initForum();
      forum.initForum();
      while (forum.isInForumBBS()) {
        Thread.sleep(200L);
      }
    } catch (Throwable ignore) {
      GameUtils.showError("\u8fdb\u5165QQ\u8bba\u575b\u53d1\u751f\u4e86\u9519\u8bef\u3002\u8bf7\u91cd\u8bd5\u3002", ignore);
    }
  }

  /**
   * Waits for notifyInfo to fill payResult or report a failure, checking every 500 ms for up to
   * 80000 checks. Each entry of the result is read as score, then name, separated by '|'.
   */
  public static void loadRanking() {
    Input.redraw();
    payResult = null;

    Graphics g = input.getBackGraphics();
    g.setColor(16777215);
    input.drawPlainString(g, "\u6b63\u5728\u8fde\u63a5...", 240 / 2, 320 / 3, Input.anchorCenter);
    refreshScreen();

    initForum();
    // A fresh listener, so payStatus starts at -1 for this request.
    GameMenus listener = new GameMenus();
    forum.initTop(appId, 53, listener);
    int counter = 0;
    // notifyInfo delivers the result asynchronously
    while (payResult == null && listener.payStatus == -1 && counter < 80000) {
      counter++;
      try {
        Thread.sleep(500L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    // Any outcome without payResult, a failed callback or a timeout alike, shows the failure
    // message. With 500 ms per check, 80000 checks allow up to 40000 seconds.
    if (payResult != null) {
      rankings = GameUtils.splitBy(payResult, "|#|", 10);
      showRanking();
      payResult = null;
    } else {
      showMessage("\u83b7\u53d6\u699c\u5355\u5931\u8d25");
    }
  }

  /**
   * Row 0 of every column is its header. Up to 10 ranks are shown at a time, and firstRank is the first one
   * shown. Confirm opens the forum.
   */
  public static void showRanking() {
    Input.resetKeys();

    boolean running = true;

    // Three columns of rankings.length + 1 entries, each with its header at index 0. Ranks are the
    // numbers 1 to n. Field 0 of each entry is the score and field 1 the name.
    String[] ranks = new String[rankings.length + 1];
    ranks[0] = "\u6392\u540d";
    for (int i = 1; i < ranks.length; i++) {
      ranks[i] = String.valueOf(i);
    }
    String[] scores = new String[rankings.length + 1];
    scores[0] = "\u79ef\u5206";
    for (int i = 1; i < scores.length; i++) {
      String[] fields = GameUtils.splitByChar(rankings[i - 1], '|', 5555);
      if (fields != null) {
        scores[i] = fields[0];
      }
    }
    String[] names = new String[rankings.length + 1];
    names[0] = "\u6635\u79f0";
    for (int i = 1; i < names.length; i++) {
      String[] fields = GameUtils.splitByChar(rankings[i - 1], '|', 5555);
      if (fields != null) {
        names[i] = fields[1];
      }
    }

    int shownCount = Math.min(10, rankings.length);
    int firstRank = 0;
    String[] shownRanks = new String[shownCount + 1];
    shownRanks[0] = ranks[0];
    String[] shownScores = new String[shownCount + 1];
    shownScores[0] = scores[0];
    String[] shownNames = new String[shownCount + 1];
    shownNames[0] = names[0];

    GameUtils.copyArray(ranks, firstRank + 1, shownRanks, 1, shownCount);
    GameUtils.copyArray(scores, firstRank + 1, shownScores, 1, shownCount);
    GameUtils.copyArray(names, firstRank + 1, shownNames, 1, shownCount);

    int frame = 0;

    while (running) {
      Input.updateKeys();

      frame++;
      drawRankTable("QQ\u79ef\u5206\u699c\u5355", shownRanks, shownScores, shownNames);

      if (Input.isKeyPressed(1)) {
        firstRank--;
      } else if (Input.isKeyPressed(16)) {
        firstRank++;
      } else if (Input.isBackPressed()) {
        running = false;
      } else if (Input.isActionPressed(false) && forum != null) {
        forum.initForum();
      }
      Input.clearReleasedKeys();

      // Touch arrows at the top and bottom of the table
      if (Input.isTouched(105, 15, 20, 20)) {
        firstRank--;
      } else if (Input.isTouched(105, 295, 20, 20)) {
        firstRank++;
      }

      // firstRank is kept between 0 and rankings.length - shownCount, and the visible window is
      // copied again. With 25 entries it runs from 0 to 15.
      firstRank = GameUtils.clamp(firstRank, 0, rankings.length - shownCount);
      GameUtils.copyArray(ranks, firstRank + 1, shownRanks, 1, shownCount);
      GameUtils.copyArray(scores, firstRank + 1, shownScores, 1, shownCount);
      GameUtils.copyArray(names, firstRank + 1, shownNames, 1, shownCount);

      refreshScreen();
    }
  }

  /**
   * The background image is loaded on every call, then tiled and drawn again centered. Columns
   * start at x 16, 71 and 126, rows are fontHeight + 2 apart, and rows with a null score are
   * skipped.
   */
  private static void drawRankTable(String title, String[] ranks, String[] scores, String[] names) {
    Graphics g = input.getBackGraphics();

    Image background = GameUtils.loadImage("/QQForum/background.png");
    Painter.drawTiledImage(g, background, 0, 0, 240, 320);
    g.drawImage(background, 240 / 2, 320 / 2, Input.anchorCenter);

    int top = 25;
    input.drawOutlinedTextDefault(g, title, 240 / 2, top / 2, Input.anchorCenter, Painter.normalTextColors);

    int rankX = 16;
    int rankWidth = 70 * 240 / 240;
    int scoreX = rankX + rankWidth - 15;
    int scoreWidth = 50 * 240 / 240;
    int nameX = scoreX + scoreWidth + 5;
    int rowHeight = Input.fontHeight + 1 + 1;

    g.setColor(16777215);

    for (int i = 0; i < scores.length; i++) {
      if (scores[i] != null) {
        input.drawPlainString(g, ranks[i], rankX, top + i * rowHeight + rowHeight / 2, Input.anchorLeftMiddle);
        input.drawPlainString(g, scores[i], scoreX, top + i * rowHeight + rowHeight / 2, Input.anchorLeftMiddle);
        input.drawPlainString(g, names[i], nameX, top + i * rowHeight + rowHeight / 2, Input.anchorLeftMiddle);
      }
    }

    Painter.drawBottomBar(g, 0, 0, 240, 320, (byte) 7, (byte) 22);
  }

  /**
   * Shows the score, repaints the shop list under the prompt, then asks. 0 uploads, but only when
   * the score is above 0, and 1 opens the score view. Both wait for the forum screen to close.
   * Back returns without a request, and any Throwable is shown as an error.
   */
  public static void uploadScore() {
    try {
      String score = String.valueOf(getScore());

      showMessage("\u5f53\u524d\u79ef\u5206\uff1a" + score);
      Painter.drawHeaderTab(Game.gfx, (byte) 2, (byte) 20, (byte) 22);
      Painter.drawPopupList(Game.gfx, shopActions, moreMenuItems, 0, 0);

      if (payResult != null) {
        showMessage(payResult);
        payResult = null;
      }
      refreshScreen();

      int choice = choose(0, "QQ\u79ef\u5206", scoreMenuItems, true);

      if (choice == -1) {
        return;
      }
      if (choice == 0) {
        if (getScore() <= 0) {
          showMessage("\u79ef\u5206\u4e3a0,\u65e0\u6cd5\u4e0a\u4f20");
          return;
        }
        initForum();
        GameMenus callback = new GameMenus();
        payResult = null;
        QQForum_2.uploadScoreGate(new StringBuffer().append("").append(score)
            .toString(), "", "", "", appId, 53, callback);
        while (forum.isInForumBBS()) {
          Thread.sleep(200L);
        }
      } else if (choice == 1) {
        initForum();
        forum.viewScore(appId, 53);

        while (forum.isInForumBBS()) {
          Thread.sleep(200L);
        }
      }
    } catch (Throwable ignore) {
      GameUtils.showError("QQ\u79ef\u5206\u64cd\u4f5c\u53d1\u751f\u4e86\u9519\u8bef\u3002\u8bf7\u91cd\u8bd5\u3002", ignore);
    }
  }

  private static int getScore() {
    return Game.getScore();
  }

  /**
   * Called back by the forum library. An OK result whose code is "0" stores the text in payResult
   * for loadRanking or runShop to pick up. payStatus becomes 1 for OK and 0 otherwise, which ends
   * the wait in loadRanking.
   */
  public void notifyInfo(boolean OK) {
    if (OK) {

      String[] result = forum.getPayInfo();

      if (result != null && result.length > 1 && result[0] != null
          && result[1] != null) {
        System.out.println(new StringBuffer().append("result[0] = ")
            .append(result[0]).toString());
        System.out.println(new StringBuffer().append("result[1] = ")
            .append(result[1]).toString());
        if (result[0].equals("0")) {
          payResult = result[1];
        } else if (result[0].equals("-1") || result[0].equals("")) {
        }
      }
      this.payStatus = 1;
    } else {
      this.payStatus = 0;
    }
  }

  /**
   * Returns 0 on confirm and -1 on back. The caller uses a non-negative result as an index into
   * its URL property keys. The banner sits a quarter of the way down the free space, with the text
   * 10 pixels below it.
   */
  public static int showTitleScreen(Graphics g) {
    int pick = 0;

    boolean running = true;
    Image banner = GameUtils.loadImage("/h1.png");
    String text = "\u300a\u4e5d\u5929\u7f25\u7f08\u5f552\u5929\u4e0b\u65e0\u53cc\u300b\u7537\u751f\u4e0a\u763e\u5973\u751f\u773c\u7ea2\uff01\u611f\u53d7\u4e0d\u4e00\u6837\u7684\u624b\u673a\u6b66\u4fa0";

    int y = (320 - banner.getHeight()) / 4;
    int textY = y + banner.getHeight() + 10;

    int frame = 0;

    while (running) {
      Input.updateKeys();

      if (Input.isActionPressed(false)) {
        pick = 0;
        running = false;
      } else if (Input.isBackPressed()) {
        pick = -1;
        running = false;
      }
      Input.clearReleasedKeys();

      frame++;
      Input.redraw();
      g.drawImage(banner, 240 / 2, y, Input.anchorTopCenter);

      Painter.drawTextInBoxWithColors(g, frame, text, 20, textY, 240 - 40, 320 - textY - Input.lineHeight - 6);

      g.setColor(-1);

      g.drawString("\u514d\u8d39\u8bd5\u73a9", 0, 294, Input.anchorTopLeft);
      g.drawString("\u9000\u51fa\u6e38\u620f", 240, 294, Input.anchorTopRight);

      refreshScreen();
    }

    return pick;
  }
}
