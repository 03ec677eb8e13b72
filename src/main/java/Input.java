/*
 * Full-screen MIDP canvas that owns a 240x320 off-screen back buffer, turns key and pointer events
 * into a bitmask of game keys, and draws text, frames and bitmap-font glyphs. Event callbacks OR
 * key bits into heldKeys; updateKeys then derives the keys newly pressed since the previous
 * update, and clearReleasedKeys applies releases that were deferred so a quick tap is still seen
 * once. Drawing helpers write to any Graphics, while redraw and redrawBackground reach the back
 * buffer through the static instance set by the constructor, and paint copies that buffer to the
 * screen. Glyph fonts come from /ui.x6f: loadFontFile reads font headers and chosen glyph bytes,
 * renderGlyph unpacks one character to ARGB pixels, and buildGlyphImage layers colours into an
 * Image cached per font. hideNotify sets paused, paint then shows a pause screen, and only the
 * right soft key clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas whose static fields hold key, touch, clip and font-metric state shared by every
 * caller, so only one live instance is expected.
 */
public class Input extends Canvas
{
    /**
     * Set by the constructor; redrawBackground dereferences it, so those helpers need the canvas
     * to have been built first.
     */
    public static Input instance;

    public static int screenTop = 0;

    // 屏幕高度
    public static int screenHeight = 0;

    // 通用行高
    public static int lineHeight;

    // 小字体
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 大字体
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // 内部图片缓冲对象
    private Image backBuffer;

    //内部画布对象
    private Graphics backGraphics;

    // 设备是否支持透明度
    public final static boolean alphaSupported = Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2;

    //震动计时器
    public static int shakeTimer = 0;

    //震动偏移量
    public static int shakeOffset = 0;


    // 是否正在连接网络
    public static boolean connecting = false;

    // 是否正在退出
    public static boolean exiting = false;
    int reserved = 0;

    long startTime = System.currentTimeMillis();
    // 裁剪边界

    public static int clipX;

    public static int clipY;

    public static int clipWidth;

    public static int clipHeight;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 公共变量定义
    // 暂停标记

    public static boolean paused = false;

    // 时钟

    private static int updateCount = 0;

    // 当前按键
    public static int heldKeys = 0;

    // 已按下的键
    private static int tappedKeys = 0;

    // 前一次按键
    private static int lastHeldKeys = 0;

    // 已抬起的键

    private static int releasedKeys = 0;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 触屏软键相关变量定义

    /**
     * 软键按钮宽度
     */
    int softKeyWidth = 50;

    /**
     * 软键按钮高度
     */
    int softKeyHeight = 30;

    /**
     * 左软键X坐标
     */
    int leftSoftKeyX = 0;

    /**
     * 右软键X坐标
     */
    int rightSoftKeyX = 240 - softKeyWidth;

    /**
     * 软键Y坐标
     */
    int softKeyY = 320 - softKeyHeight;

    // 字体相关变量

    // 前一次使用的字体类型
    private static int prevFontIndex = -1;

    // 前一次使用的字体模式
    private static int prevFontMode = -1;

    // 按键连发计数

    public static int repeatCount = 0;

    /**
     * Sized 14, the same as the number of distinct key bits mapKeyCode can return (1 through
     * 8192).
     */
    public static int[] slotCodes = new int[14];

    public static boolean[] slotEnabled = new boolean[14];

    public static int[] slotTimes = new int[14];

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 左上角对齐
    public static byte anchorTopLeft = 20;

    // 右上角对齐
    public static byte anchorTopRight = 24;

    // 左下角对齐
    public static byte anchorBottomLeft = 36;

    // 左侧垂直居中
    public static byte anchorLeftMiddle = 6;

    // 右下角对齐
    public static byte anchorBottomRight = 40;

    // 右侧垂直居中
    public static byte anchorRightMiddle = 10;

    // 中心对齐
    public static byte anchorCenter = 3;

    // 顶部水平居中
    public static byte anchorTopCenter = 17;

    // 底部水平居中
    public static byte anchorBottomCenter = 33;

    // 字体上方和下方字迹的Y坐标
    public static int fontTop = 0;
    /**
     * Defaults used until initFontMetrics measures a real font: glyph ink assumed to run from row
     * 0 to row 11.
     */
    public static int fontBottom = 11;
    /**
     * instance is still null during class initialisation, but fontBottom and fontTop are static,
     * so reading them through it never dereferences it; the defaults give 11 - 0 + 1 = 12, and
     * fontLineSpacing below becomes 14.
     */
    public static int fontHeight = instance.fontBottom - instance.fontTop + 1;
    /**
     * smallFont is declared earlier in the class, so it is already initialised when this width is
     * taken.
     */
    public static int fontCharWidth = instance.smallFont.charWidth('哈');
    public static int fontLineSpacing = instance.fontHeight + 2;

    //字体文件名称
    private String[] charSets;

    /**
     * Per-font cell width and height in pixels, indexed like charSets and filled by loadFontFile;
     * each call replaces these arrays.
     */
    public int[] charWidths;
    public int[] charHeights;
    /**
     * Packed 1-bit glyph bitmaps per font; a null or empty entry makes renderGlyph load that font
     * on demand.
     */
    private byte[][] glyphData;

    //字体缓存表
    private static Hashtable[] glyphCaches;
    /**
     * Font index whose cell size drawText and drawChar use and that drawFontText draws with.
     */
    public static int currentFont = 0;

    /**
     * The back buffer is fixed at 240x320, matching the hard-coded screen size used throughout the
     * drawing and soft-key code.
     */
    public Input() {
        setFullScreenMode(true);
        screenHeight = 320;
        lineHeight = smallFont.getHeight() + 2;
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(smallFont);
        instance = this;
        repaint();
    }

    /**
     * 获取缓冲屏幕的画笔
     */
    public Graphics getBackGraphics() {
        return backGraphics;
    }

    /**
     * Normal frames copy the back buffer, shifted horizontally while shakeTimer counts down; each
     * paint uses one tick, so a timer of 4 gives offsets -3, +3, -3, +3 and then 0 on the next
     * paint.
     */
    public void paint(Graphics g) {
        if (!paused || Input.exiting) {
            if (Input.shakeTimer > 0) {
                Input.shakeTimer--;
                Input.shakeOffset = (Input.shakeTimer & 1) == 0 ? 3 : -3;
            } else {
                Input.shakeOffset = 0;
            }
            g.drawImage(backBuffer, Input.shakeOffset, 0, 0);
            return;
        }
        // Paused (and not exiting): the game frame is replaced by a black screen with a prompt,
        // and keyPressed resumes only on the right soft key.
        g.setFont(Input.smallFont);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        if (!Input.connecting) {
            g.drawString("按下右软键返回游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
            // anchorTopRight is 24, which is TOP|RIGHT, so the label's top-right corner sits at
            // (240,294).
            g.drawString("返回游戏", 240, 294, anchorTopRight);
        } else {
            //等待连接画面
            g.drawString("正在连接...", 120, 160, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 保存裁剪区域，并重设裁剪区域
     */
    public static void saveClip(Graphics g, int x, int y, int w, int h) {
        // Only one clip is stored, so nested saveClip calls overwrite each other and restoreClip
        // returns to the most recently saved clip.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // setClip followed by clipRect with the same rectangle leaves the clip equal to that
        // rectangle.
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    /**
     * 恢复裁剪区域
     */
    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * serviceRepaints blocks until the pending repaint has been painted, so the back buffer is on
     * screen when this returns.
     */
    public void flushScreen() {
        repaint();
        serviceRepaints();
    }


    /**
     * Edges are inclusive: a rectangle ending at x=10 and another starting at x=10 count as
     * overlapping.
     */
    public static boolean rectsOverlap(int aLeft, int aTop, int aRight, int aBottom,
                                       int bLeft, int bTop, int bRight, int bBottom) {
        return aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop;
    }



    /**
     * Packs two booleans into a 2-bit value, first as bit 1 and second as bit 0, e.g. (true,
     * false) gives 2.
     */
    public static int combineFlags(boolean firstFlag, boolean secondFlag) {
        if (firstFlag) return secondFlag ? 3 : 2;
        return secondFlag ? 1 : 0;
    }


    /**
     * 在缓冲屏幕上绘制UI图
     * 宽高如果超出图片边界则调整会不越界的值
     */
    public void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
        // 防止越界
        if (srcX + w > image.getWidth()) w = image.getWidth() - srcX;
        // Only the right and bottom edges are trimmed: an image 100 wide with srcX 80 and w 50 is
        // drawn 20 wide.
        if (srcY + h > image.getHeight()) h = image.getHeight() - srcY;
        backGraphics.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    public void drawImage(Image image, int transform, int x, int y) {
        // Anchor 0 is treated by MIDP as top-left, so x,y is the image's top-left corner on the
        // back buffer.
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }

    /**
     * 把屏幕的指定区域缩放后生成截图
     */
    public Image getScaledRegion(int x, int y,
                                 int w, int h, int scale) {
        // Copies the region of the back buffer; with scale 1 or less the copy is returned
        // unscaled, otherwise width and height are divided with integer division, e.g. 240x320 at
        // scale 3 becomes 80x106.
        Image img = Image.createImage(backBuffer, x, y, w, h, 0);
        // 缩放截图
        if (scale > 1)
            img = scaleImage(img, w / scale, h / scale);
        return img;
    }

    public Image scaleImage(Image src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if (srcWidth == width && srcHeight == height) return src;
        int[] srcBuf = new int[srcWidth];
        int[] dest = new int[width * height];
        // 16.16 fixed point nearest-neighbour scaling that samples at the centre of each step.
        // Example: 240 to 120 gives stepX = 2<<16 and a first sample at 1<<16, so source columns 1,
        // 3, 5 and so on are used. When the size is unchanged, src itself is returned.
        int stepY = (srcHeight << 16) / height;
        int stepX = (srcWidth << 16) / width;
        int sampleX = stepX / 2;
        int sampleY = stepY / 2;
        for (int destY = 0; destY < height; destY++) {
            // One source row is fetched per destination row, chosen by the integer part of
            // sampleY.
            src.getRGB(srcBuf, 0, srcWidth, 0, sampleY >> 16, srcWidth, 1);
            for (int destX = 0; destX < width; destX++) {
                int srcX = sampleX >> 16;
                // Guards against the rounding of the fixed-point step reaching past the row buffer
                // or the destination array.
                if (destX + destY * width >= 0 && destX + destY * width < dest.length && srcX < srcBuf.length)
                    dest[destX + destY * width] = srcBuf[srcX];
                sampleX += stepX;
            }
            sampleY += stepY;
            // The horizontal sampler restarts at half a step for every new destination row.
            sampleX = stepX / 2;
        }
        // processAlpha is false, so the scaled copy is opaque.
        return Image.createRGBImage(dest, width, height, false);
    }

    /**
     * Pauses only once; sound stops and the repaint switches paint to the pause screen, while
     * showNotify below does not unpause.
     */
    protected void hideNotify() {
        if (!paused) {
            paused = true;
            GameUtils.stopSound();
            repaint();
        }
    }

    protected void showNotify() {
        repaint();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 按键相关定义
    // 重置按键


    public static void resetKeys() {
        // Clears every key state and the repeat counter; both pause handling and pointer release
        // rely on this.
        updateCount = 0;
        heldKeys = 0;
        tappedKeys = 0;
        lastHeldKeys = 0;
        releasedKeys = 0;
        repeatCount = 0;
    }

    // 更新按键状态

    public static void updateKeys() {
        // tappedKeys holds bits held now but not at the previous update, so a key counts as
        // pressed for exactly one update.
        tappedKeys = heldKeys & (~lastHeldKeys);
        lastHeldKeys = heldKeys;
        updateCount++;
    }

    // 清除已抬起的按键

    public static void clearReleasedKeys() {
        // Applies releases that keyReleased deferred; calling this after updateKeys lets a press
        // and release between two updates still show up as one tap.
        heldKeys &= (~releasedKeys);
        releasedKeys = 0;
    }

    // 按键按下事件

    protected void keyPressed(int keyCode) {
        // mapKeyCode folds negative soft-key codes, so -7 and 7 both become the back bit 8192.
        int key = mapKeyCode(keyCode);

        // 当前处于暂停状态时 仅仅处理取消键
        if (paused && !connecting) {
            // While paused only the back bit (right soft key) resumes play and restarts the
            // current sound; every key while paused also wipes key state so nothing leaks into the
            // game.
            if (key == 8192) {
                paused = false;
                GameUtils.replayCurrentSound();
            }
            resetKeys();
            return;
        }
        // Held bits accumulate until a release clears them.
        heldKeys |= key;
    }

    // 按键抬起事件

    protected void keyReleased(int keyCode) {
        // If the key had been seen by the last updateKeys it is dropped at once and the repeat
        // counter resets; otherwise the release is queued so the press still yields a tap.
        int key = mapKeyCode(keyCode);
        // 同一帧内按下放开认为按键未抬起
        if ((lastHeldKeys & key) != 0) {
            heldKeys &= (~key);
            repeatCount = 0;
        } else
            releasedKeys |= key;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 复原软键
     */
    public void resetSoftKeyLayout() {
        // Traced through layoutSoftKeys: keys become 52x37, left at x=-11, right at x=199, both at
        // y=294, so the touch areas run past the screen edges.
        layoutSoftKeys(0, 0, 240, 320, 30, 15);
    }


    /**
     * 布置触屏软键
     */
    public void layoutSoftKeys(int x0, int y0, int w, int h, int baseKeyW, int baseKeyH) {
        // Grows the area by 10 pixels on every side and each key by 20, then by 2 more, before
        // placing the keys in the bottom corners.
        int expand = 10;
        int over = expand << 1;
        x0 -= expand;
        w += over;
        y0 -= expand;
        h += over;
        baseKeyW += over;
        baseKeyH += over;

        // The old layout is kept in the prev fields before it is overwritten.
        prevSoftLeftX = leftSoftKeyX;
        prevSoftRightX = rightSoftKeyX;
        prevSoftY = softKeyY;
        prevSoftWidth = softKeyWidth;
        prevSoftHeight = softKeyHeight;

        softKeyWidth = baseKeyW + 2; // 稍微放大
        softKeyHeight = baseKeyH + 2;
        // 放大后的软键
        leftSoftKeyX = x0 - 1;
        rightSoftKeyX = x0 + w - softKeyWidth + 1;
        // The vertical position uses the expanded base height, not softKeyHeight, so each key
        // reaches 2 pixels below the expanded area.
        softKeyY = y0 + h - baseKeyH - 1;
    }
    /**
     * Copy of the soft-key layout that was in force before the latest layoutSoftKeys call.
     */
    int prevSoftLeftX;
    int prevSoftRightX;
    int prevSoftY;
    int prevSoftWidth;
    int prevSoftHeight;

    // 最后一次触屏的位置
    static int touchX = -1;
    /**
     * Last pointer-press position, with -1 meaning no unread touch.
     */
    static int touchY = -1;

    // 最后一次触屏是否落在矩形内 (读过即清除)
    public static boolean isTouched(int x, int y, int w, int h) {
        // Reading a hit clears the stored touch, so only the first check that matches sees it.
        boolean inside = GameUtils.isPointInRect(touchX, touchY, x, y, x + w, y + h);
        if (inside) touchX = touchY = -1;
        return inside;
    }

    public static String getDeviceName() {
        // Standard MIDP system property; the result may be null on devices that do not set it.
        return System.getProperty("microedition.platform");
    }

    public static String getDeviceVersion() {
        return System.getProperty("microedition.profiles");
    }

    /**
     * Soft-key touches are turned into key codes 6 and 7, which mapKeyCode turns into bits 4096
     * and 8192; in the top 15 pixels the left and right 30-pixel corners act as keys 7 and 9.
     */
    protected void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        if (GameUtils.isPointInRect(x, y, leftSoftKeyX, softKeyY, leftSoftKeyX + softKeyWidth, softKeyY
                + softKeyHeight)) {
            keyPressed(6);
        } else if (GameUtils.isPointInRect(x, y, rightSoftKeyX, softKeyY, rightSoftKeyX + softKeyWidth,
                softKeyY + softKeyHeight)) {
            keyPressed(7);
        } else if (y < 15) {
            // 屏幕顶部左右两角
            if (x < 30) keyPressed(Canvas.KEY_NUM7);
            else if (x > 210) keyPressed(Canvas.KEY_NUM9);
        }
    }

    /**
     * 指针抬起事件
     */
    protected void pointerReleased(int x, int y) {
        // All keys are cleared before the release is handled, so a pointer lift drops every held
        // bit and the matched key then goes into the deferred release mask.
        resetKeys();
        if (GameUtils.isPointInRect(x, y, leftSoftKeyX, softKeyY, leftSoftKeyX + softKeyWidth, softKeyY
                + softKeyHeight)) {
            keyReleased(6);
        } else if (GameUtils.isPointInRect(x, y, rightSoftKeyX, softKeyY, rightSoftKeyX + softKeyWidth,
                softKeyY + softKeyHeight)) {
            keyReleased(7);
        } else if (y < 15) {
            // 屏幕顶部左右两角
            if (x < 30) keyReleased(Canvas.KEY_NUM7);
            else if (x > 210) keyReleased(Canvas.KEY_NUM9);
        }
    }

    // 按键检测


    public static boolean isKeyHeld(int key) {
        // True for as long as any bit of the mask is held.
        return (heldKeys & key) != 0;
    }

    public static boolean isKeyPressed(int key)

    {
        // True only during the update in which a bit of the mask became held.
        return (tappedKeys & key) != 0;
    }


    public static boolean isKeyRepeated(int key) {
        // repeatCount is shared by all keys: the first call with a held key returns true, the next
        // ten return false, and from the twelfth call on the result follows the held state every
        // call.
        if (repeatCount == 0) {
            if ((heldKeys & key) != 0) {
                repeatCount++;
                return true;
            }
            return false;
        } else if (repeatCount > 10) {
            return ((heldKeys & key) != 0);
        } else
            repeatCount++;
        return false;
    }

    // 检查当前是否按下任意键

    public static boolean isAnyKeyPressed() {
        // 16383 has the low 14 bits set, covering every bit mapKeyCode can produce.
        return isKeyPressed(16383);
    }

    // 按键映射

    private static int mapKeyCode(int keyCode) {
        // Negative codes are folded, so device soft-key codes -6 and -7 match the cases 6 and 7.
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            // Codes 6 and 7 are also what the touch soft keys send, so touch and hardware soft
            // keys share bits 4096 and 8192.
            case 6:
                return 4096;
            case 7:
                return 8192;
            // Codes 1 to 5 and their letter and digit alternatives share the direction and fire
            // bits, e.g. 1, 't', 'T' and '2' all give bit 1.
            case 1:
            case 't':
            case 'T':
            case '2':
                return 1;
            case 2:
            case 'b':
            case 'B':
            case '8':
                return 16;
            case 3:
            case 'f':
            case 'F':
            case '4':
                return 64;
            case 4:
            case 'h':
            case 'H':
            case '6':
                return 4;
            case 5:
            case 'g':
            case 'G':
            case '5':
                return 256;
            case '1':
            case 'r':
            case 'R':
                return 128;
            case '3':
            case 'y':
            case 'Y':
                return 2;
            case '7':
            case 'v':
            case 'V':
                return 32;
            case '9':
            case 'n':
            case 'N':
                return 8;
            case '0':
            case 'm':
            case 'M':
                return 1024;
            case '*':
                return 2048;
            case '#':
                return 512;
        }
        return 0;
    }


    public static boolean isBackPressed() {
        return isKeyPressed(8192);
    }


    public static boolean isActionPressed(boolean sureOnly) {
        int mask = 4096;
        // Without sureOnly the fire bit 256 (from '5' and code 5) also counts alongside the left
        // soft key bit 4096.
        if (!sureOnly) mask |= 0x100;
        return isKeyPressed(mask);
    }

    public static boolean isConfirmPressed() {
        return isActionPressed(false);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 字体处理相关方法

    // 测量字体字迹的上下边界


    public void initFontMetrics(Font font) {
        // Measures where ink really falls by drawing a sample string on a 50x30 scratch image and
        // finding the first and last rows whose pixels differ from the untouched background.
        int testWidth = 50;
        int testHeight = 30;
        int top = testHeight;
        int bottom = 0;

        int[] buf = new int[testWidth * testHeight];
        Image img = Image.createImage(testWidth, testHeight);

        img.getRGB(buf, 0, testWidth, 0, 0, testWidth, testHeight);
        // The blank colour is read before drawing, so the comparison does not depend on the
        // image's initial fill.
        int emptyColor = buf[0];

        Graphics g = img.getGraphics();
        g.setFont(font);
        g.setColor(0x00ff0000);
        g.drawString("王林", 0, 0, 0);
        img.getRGB(buf, 0, testWidth, 0, 0, testWidth, testHeight);
        for (int yy = 0; yy < testHeight; yy++) {
            for (int xx = 0; xx < testWidth; xx++) {
                int idx = yy * testWidth + xx;
                if (buf[idx] != emptyColor) {
                    if (yy < top)
                        top = yy;
                    if (yy > bottom)
                        bottom = yy;
                }
            }
        }

        // If nothing was found, top stays 30 and bottom 0, so metrics fall back to rows 0 to 17;
        // ink on rows 2 to 14 would instead give fontHeight 13 and line spacing 15.
        if (top >= bottom) {
            top = 0;
            bottom = 17;
        }

        fontTop = top;
        fontBottom = bottom;
        fontHeight = fontBottom - fontTop + 1;
        fontCharWidth = font.charWidth('高');
        fontLineSpacing = fontHeight + 2;
    }

    /**
     * 绘制文字
     * vertical：true=从上往下   false=从左往右
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor, boolean isX6, boolean vertical, int letterSpacing
    ) {
        // Every character gets the same cell width, so width is (cell + spacing) * count -
        // spacing; cell 12, spacing 1 and 4 characters give 51, and HCENTER moves x left by 25.
        int charW = isX6 ? charWidths[currentFont] : fontCharWidth;
        int directionX = vertical ? 0 : charW + letterSpacing;
        int directionY = vertical ? charW + letterSpacing : 0;
        int w = ((charW + letterSpacing) * text.length() - letterSpacing),
                h = isX6 ? charHeights[currentFont] : fontHeight;

        if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;

        if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;

        // With the device font, fontTop is subtracted so the top of the ink, not the font's empty
        // top margin, lands on y.
        if (isX6 == false)
            y -= fontTop;


        for (int i = 0; i < text.length(); i++) {
            drawChar(g, text.charAt(i), x + i * directionX, y + i * directionY, Graphics.TOP | Graphics.LEFT, isX6);
        }
    }


    /**
     * 绘制默认文字
     */

    public void drawTextDefault(Graphics g, String text, int x, int y, int anchor) {
        // Draws with the bitmap font, left to right, one pixel between characters.
        drawText(g, text, x, y, anchor, true, false, 1);
    }


    /**
     * 直接绘制无描边中文字符
     *
     * @param g      画布
     * @param text   文字
     * @param x      X坐标
     * @param y      Y坐标
     * @param anchor 图像对齐方式
     */


    public void drawPlainString(Graphics g, String text, int x, int y, int anchor) {
        // Width comes from the Graphics' current font, while height is the measured fontHeight, so
        // vertical anchoring follows ink rows rather than the font's full line height.
        int w = ((anchor & Graphics.RIGHT) != 0) ?
                g.getFont().stringWidth(text) : (((anchor & Graphics.HCENTER) != 0) ?
                g.getFont().stringWidth(text) >> 1 : 0), h = fontHeight;

        x = (x - w);
        y = (y - (((anchor & Graphics.BOTTOM) != 0) ? h :
                (((anchor & Graphics.VCENTER) != 0) ? (h >> 1) : 0)));

        y -= fontTop;

        // 使用左上角对齐绘制文字
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With isX6 the cell size comes from currentFont but the glyph is drawn through drawGlyph,
     * which reads font 0 in the current colour.
     */
    public void drawChar(Graphics g, char c, int x, int y, int anchor, boolean isX6) {
        int w = isX6 ? charWidths[currentFont] : g.getFont().charWidth(c),
                h = isX6 ? charHeights[currentFont] : fontHeight;

        x = (x - (((anchor & Graphics.RIGHT) != 0) ?
                w : (((anchor & Graphics.HCENTER) != 0) ? (w >> 1) : 0)));

        y = (y - (((anchor & Graphics.BOTTOM) != 0) ? h :
                (((anchor & Graphics.VCENTER) != 0) ? (h >> 1) : 0)));

        if (isX6 == false)
            y -= fontTop;

        if (isX6)
            drawGlyph(g, c, x, y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int colors[], boolean isX6
    ) {
        // Null or empty text draws nothing.
        if (text == null || text.length() > 0 == false)
            return;

        // Bitmap-font text is outlined by drawFontText's layered glyph images; the device-font
        // path below fakes outlines by redrawing the string at offsets.
        if (isX6) {
            drawFontText(g, text, x, y, anchor, colors);
        } else {
            // 绘制最外层描边
            if (colors.length >= 3) {
                g.setColor(colors[2]);
                // The outer ring repeats the string along the four sides of a 5x5 square around
                // the origin, 20 draws in all.
                for (int offset = -2; offset <= 2; offset++) {
                    drawPlainString(g, text, x + offset, y - 2, anchor);
                    drawPlainString(g, text, x + offset, y + 2, anchor);
                    drawPlainString(g, text, x - 2, y + offset, anchor);
                    drawPlainString(g, text, x + 2, y + offset, anchor);
                }
            }

            // 绘制次外层描边
            if (colors.length >= 2 && colors[0] != colors[1]) {
                // The inner ring covers all 8 neighbours and is skipped when it would match the
                // text colour; colors must hold at least one entry for the final draw.
                g.setColor(colors[1]);
                drawPlainString(g, text, x + 1, y, anchor);
                drawPlainString(g, text, x - 1, y, anchor);
                drawPlainString(g, text, x, y + 1, anchor);
                drawPlainString(g, text, x, y - 1, anchor);
                drawPlainString(g, text, x - 1, y - 1, anchor);
                drawPlainString(g, text, x + 1, y - 1, anchor);
                drawPlainString(g, text, x - 1, y + 1, anchor);
                drawPlainString(g, text, x + 1, y + 1, anchor);
            }

            // 绘制主要文本
            g.setColor(colors[0]);
            drawPlainString(g, text, x, y, anchor);
        }
    }


    public void drawOutlinedTextDefault(Graphics g, String text, int x, int y, int anchor, int colors[]) {
        drawOutlinedText(g, text, x, y, anchor, colors, false);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 屏幕边框绘制

    // 重绘主界面

    public static void redraw() {
        redrawBackground(0);
    }

    //重置背景

    public static void redrawBackground(int fillColorStart) {
        // Fills the whole back buffer with one colour through the static instance.
        instance.drawBox(instance.backGraphics, 0, 0, 240, 320, true, fillColorStart);
    }

    public void drawLineCurrentColor(Graphics g, int x1, int y1, int x2, int y2) {
        drawColoredLine(g, x1, y1, x2, y2, g.getColor());
    }

    // 画线

    public void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }


    public void drawBox(Graphics g, int x, int y, int w, int h, boolean filled, int color) {
        // The outline uses w-1 and h-1 so an outlined box covers the same w by h pixels as a
        // filled one.
        g.setColor(color);
        if (filled)
            g.fillRect(x, y, w, h);
        else
            g.drawRect(x, y, w - 1, h - 1);
    }

    public void drawNestedBoxes(Graphics g, int x, int y, int w, int h,
                                boolean fillLast, int colors[]) {
        // Each colour is drawn one pixel further in; only the innermost may be filled.
        for (int i = 0; i < colors.length; i++)
            drawBox(g, x + i, y + i, w - i * 2, h - i * 2, (i == (colors.length - 1)) ? fillLast
                    : false, colors[i]);
    }

    public void drawCornerFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // Edges stop one pixel short of each corner and a single pixel is set one step inside each
        // corner, giving a slightly rounded outline.
        int rw = w - 1, rh = h - 1;

        g.drawLine(x + 1, y, x + rw - 1, y);
        g.drawLine(x + rw, y + 1, x + rw, y + rh - 1);

        g.drawLine(x + rw - 1, y + rh, x + 1, y + rh);
        g.drawLine(x, y + rh - 1, x, y + 1);

        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);

        g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }


    public void drawLayeredFrame(Graphics g, int x, int y, int w, int h,
                                 int colors[], boolean fillLast) {
        // Layers are drawn innermost first; a colour value of 1 skips that layer.
        for (int i = colors.length - 1; i >= 0; i--) {
            if (colors[i] != 1) {
                drawCornerFrame(g, x + i, y + i, w - i * 2, h - i * 2, colors[i]);
            }
        }
        // The fill starts inside all layers and uses the last colour.
        if (fillLast)
            drawBox(g, x + colors.length, y + colors.length, w - colors.length * 2,
                    h - colors.length * 2, true, colors[colors.length - 1]);
    }

    public void drawRoundedFrame(Graphics g, int x, int y, int w, int h, int radius, int color
    ) {
        g.setColor(color);
        // Straight edges are shortened by radius at both ends: with w 10 and radius 2 the top edge
        // runs from x+2 to x+7.
        g.drawLine(x + radius, y, x + w - radius - 1, y);
        g.drawLine(x + radius, y + h - 1, x + w - radius - 1, y + h
                - 1);
        g.drawLine(x, y + radius, x, y + h - radius - 1);
        g.drawLine(x + w - 1, y + radius, x + w - 1, y + h
                - radius - 1);

        // Diagonal lines join the shortened edges, cutting each corner.
        if (radius > 0) {
            g.drawLine(x + radius, y, x, y + radius);
            g.drawLine(x + w - radius - 1, y, x + w - 1, y + radius);
            g.drawLine(x + radius, y + h - 1, x, y + h - radius
                    - 1);
            g.drawLine(x + w - radius - 1, y + h - 1, x + w - 1, y
                    + h - radius - 1);
        }
    }


    public void drawRoundedFrameStack(Graphics g, int x, int y, int w, int h, int radius,
                                      int colors[]) {
        for (int i = 0; i < colors.length; i++) {
            drawRoundedFrame(g, x + i, y + i, w - i * 2, h - i * 2, radius, colors[i]);
        }
    }


    public void drawLayeredRoundRect(Graphics g, int x, int y, int w, int h, int colors[]) {
        // The fill sits one pixel inside, then colour frames with corner radius 2 go over it.
        drawBox(g, x + 1, y + 1, w - 2, h - 2, true, colors[colors.length - 1]);
        drawRoundedFrameStack(g, x, y, w, h, 2, colors);
    }


    public void drawBeveledFrame(Graphics g, int x, int y, int w, int h, int colors[]) {
        // colors needs at least two entries; a third fills the inside.
        if (colors.length >= 3)
            drawBox(g, x + 1, y + 1, w - 2, h - 2, true, colors[2]);
        int bevel = 3;
        g.setColor(colors[1]);
        // The shade lines reach x+w and y+h, one pixel past the frame drawn below, so the shade
        // shows on the right and bottom.
        g.drawLine(x + w - bevel + 1, y, x + w, y + bevel - 1);
        g.drawLine(x + w - bevel, y + h, x + w, y + h - bevel);
        g.drawLine(x + w, y + bevel, x + w, y + h - bevel);
        g.drawLine(x, y + h - bevel + 1, x + bevel - 1, y + h);
        g.drawLine(x + bevel - 1, y + h, x + w - bevel, y + h);
        drawRoundedFrame(g, x, y, w, h, bevel - 1, colors[0]);
    }

    public void drawGlyphImage(Graphics g,
                               int fontIndex, char c, int[] colors, int fontMode, int x, int y, int anchor) {
        // Characters missing from the font yield no image and draw nothing.
        Image img = getGlyphImage(fontIndex, c, colors, fontMode);
        if (img != null) g.drawImage(img, x, y, anchor);
    }

    public void drawGlyph(Graphics g, char c, int x, int y, int anchor) {
        // Font 0, mode 0, in the Graphics' current colour.
        drawGlyphImage(g, 0, c, new int[]{g.getColor()}, 0, x, y, anchor);
    }


    public void drawFontText(Graphics g, String text,
                             int x, int y, int anchor, int[] colors) {
        drawX6Text(g, currentFont, text, x, y, anchor, colors, false);
    }

    public void drawX6Text(Graphics g, int fontIndex, String text,
                           int x, int y, int anchor, int[] colors, boolean vertical) {
        // The cell grows by 2 pixels per extra colour, matching the mode-2 image size: a 12-pixel
        // font with 3 colours gives 16.
        int charW = charWidths[fontIndex] + colors.length * 2 - 2;
        int charH = charHeights[fontIndex] + colors.length * 2 - 2;
        drawX6TextLayout(g, fontIndex, charW, charH, text, x, y, anchor, colors, vertical);
    }

    public void drawX6TextLayout(Graphics g, int fontIndex, int charW, int charH,
                                 String text, int x, int y, int anchor, int[] colors, boolean vertical) {
        int offsetX = 0;
        int offsetY = 0;

        if ((anchor & Graphics.HCENTER) != 0) {
            offsetX -= (text.length() * charW) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0)
            offsetX -= (text.length() * charW);

        if ((anchor & Graphics.VCENTER) != 0)
            offsetY -= charH >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            offsetY -= charH;

        for (int i = 0; i < text.length(); i++) {
            // Always mode 2 (outlined); a missing glyph still advances the position, leaving a
            // gap.
            Image img = getGlyphImage(fontIndex, text.charAt(i), colors, 2);
            if (img != null) {
                if (vertical)
                    g.drawImage(img, x + offsetX, y + offsetY + i * charH, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(img, x + offsetX + i * charW, y + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void loadFont(final int fontId) {
        // Wraps one font index so loadFontFile reads glyph bytes for that font only.
        loadFontFile(new int[]{fontId});
    }

    //从文件中读取资源
    private void loadFontFile(int[] fontIds) {
        try {
            // File layout: UTF version, int font count, then per font a UTF character set, int
            // width, int height, int byte length and that many glyph bytes.
            DataInputStream dis = new DataInputStream(
                    "".getClass().getResourceAsStream("/ui.x6f"));
            String version = dis.readUTF();
            int fontCount = dis.readInt();
            System.out.println("LoadX6Font " + version + " : " + fontCount);
            // These arrays are recreated on every call, so after it only the fonts in fontIds hold
            // glyph bytes and others will load again on demand.
            charSets = new String[fontCount];
            charWidths = new int[fontCount];
            charHeights = new int[fontCount];
            glyphData = new byte[fontCount][];
            // Glyph image caches are kept across reloads because they are only created when none
            // exist yet.
            if (glyphCaches == null)
                glyphCaches = new Hashtable[fontCount];
            for (int i = 0; i < fontCount; i++) {
                if (glyphCaches[i] == null) {
                    glyphCaches[i] = new Hashtable();
                }

                charSets[i] = dis.readUTF();
                charWidths[i] = dis.readInt();
                charHeights[i] = dis.readInt();

                int dataLength = dis.readInt();
                // Bytes of fonts not asked for are skipped so the stream stays positioned at the
                // next font header.
                if (glyphData[i] != null && glyphData.length != 0
                        || !GameUtils.containsInt(i, fontIds))
                    dis.skip(dataLength); // 跳过未用到的字体字模数据
                else {
                    glyphData[i] = new byte[dataLength];
                    dis.readFully(glyphData[i]);
                }
            }
            dis.close();
        } catch (IOException ie) {
            // A read error is reported and the method returns with whatever was read so far.
            GameUtils.showError("loadX6Font", ie);
        }
    }

    //重置某个X6字库的字图缓存

    public void clearGlyphCache(int fontIndex) {
        // Needs loadFontFile to have run, since the cache array is created there.
        glyphCaches[fontIndex].clear();
    }

    // 释放X6字体数据

    public void unloadFont(int fontIndex) {
        // Drops both the glyph bytes and every cached image built from them.
        glyphData[fontIndex] = null;
        clearGlyphCache(fontIndex);
        GameUtils.gcAndSleep(200);
    }

    public int[] renderGlyph(int fontIndex, char c, int color) {
        // Missing data triggers a reload of this font, which replaces the per-font arrays as
        // loadFontFile does.
        if (glyphData[fontIndex] == null || glyphData[fontIndex].length == 0) {
            loadFont(fontIndex);
        }

        int charW = charWidths[fontIndex];
        int charH = charHeights[fontIndex];
        // Rows are padded to whole bytes: 12 pixels wide gives 2 bytes per row, so a 12x12 glyph
        // takes 24 bytes and character index 5 starts at byte 120.
        int bytePerRow = (charW / 8) + ((charW % 8) == 0 ? 0 : 1);
        // charSets holds the font's character set and is searched by GameUtils.binarySearchChar,
        // so the order of characters in the file must suit that search.
        int charIndex = GameUtils.binarySearchChar(charSets[fontIndex], c);

        // 字不在集合里
        if (charIndex < 0) {
            System.out.println("X6字库中无此字符 [" + c + "]");
            return null;
        }

        // 生成像素矩阵
        byte[] bits = new byte[bytePerRow * charH];

        // The glyph's bytes are copied from a fixed-size slot found by the character's position in
        // the set.
        for (int i = 0; i < bits.length; i++)
            bits[i] = glyphData[fontIndex][charIndex * bytePerRow * charH + i];

        int[] pixels = new int[charW * charH];

        for (int y = 0; y < charH; y++) {
            for (int x = 0; x < charW; x++) {
                // Bit x%8 of each byte is column x, lowest bit leftmost; clear bits become 0, a
                // fully transparent pixel.
                pixels[y * charW + x] =
                        ((bits[y * bytePerRow + x / 8] & 1 << (x % 8)) == 0) ? 0 : color;
            }
        }

        return pixels;
    }

    public Image getGlyphImage(int fontIndex, char c, int colors[], int fontMode) {
        // Full opacity (100) is used for all glyphs drawn through this path.
        return buildGlyphImage(fontIndex, c, colors, fontMode, 100);
    }

    public Image buildGlyphImage(int fontIndex, char c, int colors[], int fontMode,
                                 int alpha) {
        if (fontIndex >= charSets.length) {
            System.out.println("无此字体 " + fontIndex);
            return null;
        }
        // The character set is checked before rendering; spaces return null silently, other
        // missing characters are logged.
        if (charSets[fontIndex].indexOf(c) < 0) {
            if (c != ' ') {
                System.out.println("缺少点阵字 " + c);
            }
            return null;
        }

        alpha = GameUtils.clampToMax(alpha, 100);

        // The cache key joins character, mode, alpha and every colour, so each style combination
        // gets its own image.
        StringBuffer keyBuffer = new StringBuffer();
        keyBuffer.append(c);
        keyBuffer.append(fontMode);
        keyBuffer.append(alpha);

        for (int i = 0; i < colors.length; i++) {
            // Colours whose top byte is 0 are made opaque in the caller's array, so the key and
            // pixels always use the alpha-filled value.
            if ((colors[i] >> 24) == 0) {
                colors[i] |= 0xff << 24;
            }
            keyBuffer.append(colors[i]);
        }

        String cacheKey = keyBuffer.toString();

        // A cached image is returned as-is; callers share it.
        if (glyphCaches[fontIndex].containsKey(cacheKey))
            return (Image) glyphCaches[fontIndex].get(cacheKey);

        int[] pixelData = null;
        int w = charWidths[fontIndex];
        int h = charHeights[fontIndex];

        switch (fontMode) {
            // 纯色字
            case 0:
                w = charWidths[fontIndex];
                h = charHeights[fontIndex];
                pixelData = renderGlyph(fontIndex, c, colors[0]);
                break;
            // 阴影字
            case 1: {
                // Shadow mode grows the image by one pixel per extra colour in each direction.
                w = charWidths[fontIndex] + colors.length - 1;
                h = charHeights[fontIndex] + colors.length - 1;
                pixelData = new int[w * h];

                int[][] shadowPixels = new int[colors.length][];
                for (int i = 0; i < shadowPixels.length; i++)
                    shadowPixels[i] = renderGlyph(fontIndex, c, colors[i]);

                // The last colour is placed at (0,0) and each earlier one one step further
                // down-right, so colors[0] ends on top at (n-1, n-1).
                for (int i = 0; i < shadowPixels.length; i++) // 在画布上绘制各阴影层
                    GameUtils.blitIntArray(pixelData, w, shadowPixels[shadowPixels.length - i - 1],
                            charWidths[fontIndex], i, i, true);

            }
            break;
            // 描边字
            case 2: {
                // Outline mode pads by (n-1)*2 pixels: 3 colours on a 12-pixel font give 16.
                w = charWidths[fontIndex] + (colors.length - 1) * 2;
                h = charHeights[fontIndex] + (colors.length - 1) * 2;
                pixelData = new int[w * h];

                int radius = 0;

                // Layer i is stamped over a (2i+1) square of offsets centred on (n-1, n-1), outer
                // colours first; with 3 colours, colors[2] is stamped 25 times, colors[1] 9 times
                // and colors[0] once in the centre.
                for (int i = colors.length - 1; i >= 0; i--) {
                    int[] data = renderGlyph(fontIndex, c, colors[i]);
                    radius = colors.length - i - 1;
                    for (int ry = 0; ry < i * 2 + 1; ry++) {
                        for (int rx = 0; rx < i * 2 + 1; rx++) {
                            GameUtils.blitIntArray(pixelData, w, data, charWidths[fontIndex], radius + rx,
                                    radius + ry, true);
                        }
                    }
                }
            }
            break;
            // 渐变字：3为水平渐变，4为垂直渐变
            case 3:
            case 4: {
                // The glyph is rendered in the last colour, which serves as the outline when there
                // are at least three colours.
                int[] charData = renderGlyph(fontIndex, c, colors[colors.length - 1]);

                int offset = 0;
                w = charWidths[fontIndex] + (colors.length >= 3 ? 2 : 0);
                h = charHeights[fontIndex] + (colors.length >= 3 ? 2 : 0);
                pixelData = new int[w * h];
                // A 3x3 stamp builds a one-pixel outline and shifts the gradient glyph to offset
                // 1.
                if (colors.length >= 3) {
                    for (int ry = 0; ry < 3; ry++) {
                        for (int rx = 0; rx < 3; rx++) {
                            GameUtils.blitIntArray(pixelData, w, charData, charWidths[fontIndex], rx, ry, true);
                        }
                    }
                    offset++;
                }

                // Only ink pixels are recoloured, using the column (mode 3) or row (mode 4)
                // against the glyph size with colors[0] and colors[1].
                for (int fx = 0; fx < charWidths[fontIndex]; fx++) {
                    for (int fy = 0; fy < charHeights[fontIndex]; fy++) {
                        int k = fx + fy * charWidths[fontIndex];
                        if (charData[k] != 0) {
                            if (fontMode == 3) {
                                charData[k] =
                                        GameUtils.interpolateColor(fx, charWidths[fontIndex], colors[0], colors[1]);
                            } else {
                                charData[k] =
                                        GameUtils.interpolateColor(fy, charHeights[fontIndex], colors[0], colors[1]);
                            }
                        }
                    }
                }

                GameUtils.blitIntArray(pixelData, w, charData, charWidths[fontIndex], offset, offset, true);
            }
            break;
            default:
                break;
        }

        Image img = Image.createRGBImage(pixelData, w, h, true);

        // Alpha was clamped to at most 100 above and is applied after the layers are composed.
        img = GameUtils.applyAlpha(img, alpha);

        // Entries stay until clearGlyphCache or unloadFont clears this font's table.
        glyphCaches[fontIndex].put(cacheKey, img);

        return img;
    }

}
