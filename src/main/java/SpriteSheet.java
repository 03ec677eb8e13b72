import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵表: frame images cut from one PNG plus the animations that step through them.
 * Data resource "/" + name, image "/" + name + ".png" (name given with or without a leading "/").
 * Layout (big-endian, DataInputStream):
 * <pre>
 * short images
 * per image: short x, y, w, h, ox, oy     // rect in the PNG and draw offset from the actor position
 * short anims
 * per anim:  short left, top, right, bottom; byte steps; short step[steps]   // step = (ticks << 10) | image
 * </pre>
 */
public class SpriteSheet {

	public String path;                 //图片路径 "/" + name + ".png"
	public int imageType;               //图片类型(滤镜)
	public Image image;
	public short[][] frameTable;        //[动画][步] 低10位图片, 高位帧数
	public short[] leftOffsets;
	public short[] topOffsets;
	public short[] rightOffsets;
	public short[] bottomOffsets;
	public short[][] frameRects;        //[图片] x, y, w, h, ox, oy

	public SpriteSheet(String name, int imageType, boolean loadNow) throws IOException {
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		path = "/" + name + ".png";
		this.imageType = imageType;
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream("/" + name));
		int count = in.readShort();
		frameRects = new short[count][6];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 6; j++) {
				frameRects[i][j] = in.readShort();
			}
		}
		count = in.readShort();
		frameTable = new short[count][];
		leftOffsets = new short[count];
		topOffsets = new short[count];
		rightOffsets = new short[count];
		bottomOffsets = new short[count];
		for (int i = 0; i < count; i++) {
			leftOffsets[i] = in.readShort();
			topOffsets[i] = in.readShort();
			rightOffsets[i] = in.readShort();
			bottomOffsets[i] = in.readShort();
			frameTable[i] = new short[in.readByte()];
			for (int j = 0; j < frameTable[i].length; j++) {
				frameTable[i][j] = in.readShort();
			}
		}
		in.close();
		if (loadNow) {
			load();
		}
	}

	//关卡精灵: 低16位为编号, 16-23位为图片类型
	public static SpriteSheet[] loadAll(long[] ids) throws IOException {
		SpriteSheet[] sheets = new SpriteSheet[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sheets[i] = new SpriteSheet("sp" + (int) (ids[i] & 0xFFFF), (int) ((ids[i] >> 16) & 0xFF), false);
		}
		return sheets;
	}

	public void load() {
		image = GameUtils.getSceneTypedImage(path, imageType);
	}

	public void unload() {
		image = null;
		GameUtils.removeImage(path + imageType, false);
	}

	public void release() {
		unload();
		frameTable = null;
		frameRects = null;
	}

	public void dispose() {
		release();
	}

	//画出一帧图片, 镜像时以x为轴, 翻转时以y为轴
	public void drawFrame(Graphics g, int x, int y, boolean mirror, boolean flip, int frame) {
		if (image == null) {
			return;
		}
		short[] r = frameRects[frame];
		int dx = mirror ? x - r[4] - r[2] : x + r[4];
		int dy = flip ? y - r[5] - r[3] : y + r[5];
		g.drawRegion(image, r[0], r[1], r[2], r[3], Input.combineFlags(mirror, flip), dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public String toString() {
		return path;
	}
}
