/*
 * Holds one map sprite's state and behaviour: it is read from a binary record, animated through
 * its SpriteSheet's frame table, moved each tick, tested for hit-box overlaps and drawn against
 * the camera. update() sends each non-leader actor to one handler chosen by its flag bits (enemy
 * AI, chest, dialog, door, pose, map event or blocker), while the leader only reads keys. move()
 * either applies velocity or, for actors with a parent, replays the parent's recent states from a
 * three-slot ring buffer. Before each stage.runTriggers call the code writes stage.lastGroup,
 * lastTypeId and lastFrame so trigger code can tell which actor fired. The static mode is shared
 * by all actors and is switched by handleAction.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor {
	
	/**
	 * Bit n of flags matches setFlag/getFlag index n: FLAG_PLAY is bit 6 and FLAG_SCREEN_RELATIVE
	 * is bit 7, and load() copies bits 0-3, 6 and 7 into the boolean fields below.
	 */
	public final static int FLAG_MIRRORED         =0x00000001;
	public final static int FLAG_FLIPPED        =0x00000002;
	public final static int FLAG_ALIVE        =0x00000004;
	public final static int FLAG_VISIBLE      =0x00000008;/** 是否启用*/
	public final static int FLAG_PLAY         =0x00000040;/** 播放完成后死亡*/
	public final static int FLAG_SCREEN_RELATIVE     =0x00000080;/**相对屏幕坐标*/
	
	/**
	 * FLAG_ENEMY is the same 0x0800 bit that initFromFlags and update test, and FLAG_INTERACT_POSE
	 * is the 0x10000 bit that sends update() to playPose.
	 */
	public final static int FLAG_ENEMY         = 0x00000800;/** 是否为敌人*/
	public final static int FLAG_INTERACT_POSE  = 0x00010000;/** 是否为动画*/
	
    public final static int MODE_FOLLOW  = 0;
    public final static int MODE_IDLE      = 1;
    public final static int MODE_HIDDEN   =2;  
    /**
     * Static, so one value governs every follower at once; updateMode and interactEvent read it
     * and handleAction writes it.
     */
    public static int      mode   = MODE_FOLLOW;
	
	public short typeId;              //类型
	public short group;               //组
	public SpriteSheet sprite;        //精灵
	public Painter2 stage;                  //舞台
	
	/**
	 * frameIndex selects a row of sprite.frameTable and frameStep an entry in that row. Each entry
	 * keeps the image number in bits 0-9 and the step length in ticks in bits 10-15, so entry
	 * 0x0C05 shows image 5 for 3 ticks.
	 */
	public int frameIndex;
	public int prevFrameIndex;
	public int frameStep;
	public int frameImage;
	public int frameTime;
	public boolean looping = true;
	public boolean finished;
	public int direction;
	 public int state;
	public int flags;
	public boolean mirrored;
	public boolean flipped;
	public boolean visible = true;
	public  boolean alive;
	public boolean stopOnEnd;
	public boolean onScreen = true;
	
	public boolean screenRelative = false;
	/**
	 * Boxes hold {left, top, right, bottom} offsets from posX/posY. They start as empty arrays so
	 * copyOf can copy their lengths before load() has run.
	 */
	public short hitBox[] = new short[0];
	public short attackBox[] = new short[0];
	public short params[] = new short[0];
	/**
	 * Sum of the step lengths in the current row, worked out by setFlag's sibling setFrame.
	 */
	private int duration = 0;       //总刷新次数
	
	public Actor parent = null;
	/**
	 * Three slots of {x, y, direction, state, frame row, looping as 1/0}. hi is the newest slot,
	 * historyTail the oldest and historyCount the number filled.
	 */
	public int[][] history = null;//只能从房主对象获取它的过去位置
	private int hi = 0; //历史记录循环队列头(新数据)
	private int historyTail = 0; //历史记录循环队列尾(旧数据)
	private int historyCount = 0; //历史记录循环队列个数
	
	
	public int posX;
	public int posY;
	/**
	 * Set by move() before velocity is applied; restorePosition returns to them and
	 * resolveTileCollision uses them to measure how far the actor really moved.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Only used while getFlag(1024) is true, when move() snaps the actor onto this point.
	 */
	public int  targetX;
	public int targetY;
	public int moveSpeed;
	public int velX;	   // 平移速度
	public int velY;     // 平移速度

	public int idleTicks=0;
	/**
	 * Patrol box set by setupPatrol; updateAi clamps an unalerted enemy inside it.
	 */
	private int patrolMinX;
	private int patrolMinY;
	private int patrolMaxX;
	private int patrolMaxY;
	public boolean alerted=true;
	private boolean patrolHorizontal=true;
	private int facing=0;
    /**
     * When true, touching an enemy starts no battle.
     */
    public static boolean dialogOpen=false;
	/**
	 * Static counter that hands each chest its bit in Game.chestFlags, in the order chests pass
	 * through initFromFlags.
	 */
	public static int chestCount =0;
    public static int targetFps=60;
    public static int mapLimit=50*50;
    public static int worldAreaCap=86*86;
    public static int halfScreenWidth=240/3;
    
	public Actor() {
		super();
	}

	/**
	 * Any exception from building the SpriteSheet is swallowed, so sprite may be null afterwards;
	 * the actor starts dead and hidden.
	 */
	public Actor(String spriteName, int imageType, boolean loadNow) {
        alive=false;
        visible=false;
		try {
			sprite = new SpriteSheet(spriteName,imageType,loadNow);
		} catch (Exception e) {
		}
	}

	/**
	 * Actors that can call setAlive, setEnabled, draw or any collision method need stage set,
	 * because those methods dereference it.
	 */
	public Actor(Painter2 stage) {
		super();
		this.stage = stage;
	}
    //获取精灵名
	public String toString() {
		return sprite != null ? sprite.toString() : "unknown type " + typeId;
	}
	
	//加载精灵
	public void load(DataInputStream input) throws IOException {
		// The length prefix counts a 28-byte fixed part (3 bytes, a 4-byte flags int, 1 skipped
		// byte, two position shorts and eight box shorts) plus params. Each remaining 2 bytes is
		// one param, so recordLength 36 gives 4 params. typeId is not read here.
		short recordLength = input.readShort();
		int length = (recordLength - 28) / 2;
		group = (short) input.readUnsignedByte();
		frameIndex =  input.readUnsignedByte();
		direction = input.readByte();
		// The full int is kept in flags so getFlag/setFlag on other bit indices still work after
		// load.
		flags =  input.readInt();
        mirrored = (flags & FLAG_MIRRORED) != 0;
        flipped = (flags & FLAG_FLIPPED) != 0;
        alive =  (flags & FLAG_ALIVE) != 0;
        visible =  (flags & FLAG_VISIBLE) != 0;
        stopOnEnd = (flags & FLAG_PLAY) != 0;
        screenRelative = (flags & FLAG_SCREEN_RELATIVE) != 0;
        
        input.skipBytes(1);
		posX =  input.readShort();
		posY =  input.readShort();
		
		//从左上角到右下角坐标
		hitBox = new short[4];
		// The record stores x, y, width and height; the right and bottom edges are worked out as
		// origin plus size. For example x -8 and width 15 give right 7.
		hitBox[0] = input.readShort();
		hitBox[1] =  input.readShort();
		hitBox[2] =  input.readShort();
		hitBox[2] = (short) (hitBox[0] + hitBox[2]);
		hitBox[3] =  input.readShort();
		hitBox[3] = (short) (hitBox[1] + hitBox[3]);
        //攻击位置
		attackBox = new short[4];
		attackBox[0] = input.readShort();
		attackBox[1] = input.readShort();
		attackBox[2] = input.readShort();
		attackBox[2] = (short) (attackBox[0] + attackBox[2]);
		attackBox[3] = input.readShort();
		attackBox[3] = (short) (attackBox[1] + attackBox[3]);
		// With no extra shorts, params keeps its earlier array, which for a new actor is the empty
		// default.
		if (length != 0) {
			params = new short[length];
			for (int i = 0; i < length; i++) {
				params[i] = input.readShort();
			}
		}
	}
	
	public Actor copy() {
		return copyOf(this);
	}

	//克隆指定精灵
	public Actor copyOf(Actor source) {
		// sprite and stage are shared by reference, while hitBox, attackBox and params get new
		// arrays, so changing a clone's boxes leaves the source alone. typeId, parent, history,
		// targets and duration are not copied and stay at their defaults.
		Actor obj = new Actor();
		obj.stage = source.stage;
		obj.group = source.group;
		obj.sprite = source.sprite;
		obj.frameIndex = source.frameIndex;
		obj.prevFrameIndex = source.prevFrameIndex;
		obj.frameStep = source.frameStep;
		obj.frameImage = source.frameImage;
		obj.frameTime = source.frameTime;
		obj.looping = source.looping;
		obj.finished = source.finished;
		obj.direction = source.direction;
		obj.state = source.state;
		obj.flags = source.flags;
		obj.mirrored = source.mirrored;
		obj.flipped = source.flipped;
		obj.visible =  source.visible;
		obj.alive = source.alive;
		obj.onScreen = source.onScreen;
		obj.stopOnEnd = source.stopOnEnd;
		obj.screenRelative = source.screenRelative;
		obj.posX = source.posX;
		obj.posY = source.posY;
		obj.velX = source.velX;
		obj.velY = source.velY;
		obj.moveSpeed = source.moveSpeed;
		obj.hitBox = new short[source.hitBox.length];
		System.arraycopy(source.hitBox, 0, obj.hitBox, 0, source.hitBox.length);
		obj.attackBox = new short[source.attackBox.length];
		System.arraycopy(source.attackBox, 0, obj.attackBox, 0,source.attackBox.length);
		obj.params = new short[source.params.length];
		System.arraycopy(source.params, 0, obj.params, 0, source.params.length);
		return obj;
	}
    //释放精灵
	public void release() {
		// Once the box and param arrays are null, move, collision, copyOf and the draw markers
		// would fail on this actor, so it must not take part in the scene any more.
		if (sprite != null) {
			sprite.dispose();
			sprite = null;
		}
		hitBox = null;
		attackBox = null;
		params = null;
	}
    //设置精灵状态
	public void setFlag(int index, boolean flag) {
		// Indices 2 and 3 go through setAlive and setEnabled, so clearing them runs the stage
		// bookkeeping. Indices 0, 1, 6 and 7 change only the booleans and leave the flags bits as
		// they are. Any other index sets or clears a bit, for example setFlag(5, true) ORs in
		// 0x20.
		if (index == 0) {
			mirrored = flag;
		} else if (index == 1) {
			flipped = flag;
		} else if (index == 2) {
			setAlive(flag);
		} else if (index == 3) {
			setEnabled(flag);
		} else if (index == 6) {
			stopOnEnd = flag;
		} else if (index == 7) {
			screenRelative = flag;
		} else if (flag) {
			flags |= 1 << index;
		} else {
			flags &= ~(1 << index);
		}
	}
    //获取精灵状态
	public boolean getFlag(int index) {
		// Uses the same index mapping as setFlag, so the booleans and not the flags bits answer
		// for 0-3, 6 and 7.
		if (index == 0) {
			return mirrored;
		} else if (index == 1) {
			return flipped;
		} else if (index == 2) {
			return alive;
		} else if (index == 3) {
			return visible;
		} else if (index == 6) {
			return stopOnEnd;
		} else if (index == 7) {
			return screenRelative;
		} else {
			return (flags & (1 << index)) != 0;
		}
	}

    //精灵启用？
	public void setEnabled(boolean flag) {
		// Hiding outside battle records this actor in stage.last* but runs no trigger, unlike
		// setAlive.
		visible = flag;
		if ((!flag) && BattleScene.instance ==null) {
			stage.lastGroup = group;
			stage.lastTypeId = typeId;
			stage.lastFrame  = frameIndex ;
		}
	}

    //精灵活动？
	public void setAlive(boolean flag) {
		// Killing the actor outside battle records it and runs stage trigger 11. Inside a battle
		// (BattleScene.instance set) only the boolean changes.
		alive  = flag;
		if ((!flag)&&BattleScene.instance==null ) {
			stage.lastGroup = group;
			stage.lastTypeId = typeId;
			stage.lastFrame = frameIndex;
			stage.runTriggers(11);
		}
	}

    //设置脚本参数
	public void setParam(int index, int value) {
		// A write past the end is ignored. The value is cut to a short, so 70000 is stored as
		// 4464.
		if (index >= params.length) {
			return;
		}
		params[index] = (short) value;
	}

    //获取脚本参数
	public short getParam(int index) {
		// -1 past the end cannot be told apart from a stored -1.
		if (index >= params.length) {
			return -1;
		}
		return params[index];
	}

    //设置动画帧
	public void setFrame(int frame, boolean restart) {
		// Passing restart false with the current frame only clears duration and keeps playback
		// position, so calling this every tick does not restart the animation.
		if ((!restart) && frameIndex == frame) {
			duration = 0;
			return;
		}//取得动画帧
		// prevFrameIndex keeps the row that was showing before this change.
		prevFrameIndex = frameIndex;
		frameIndex = frame;
		frameStep = 0;
		// A non-negative frame wraps modulo the row count, so frame 10 on an 8-row sheet becomes
		// row 2.
		if (frameIndex >= 0) {
		    frameIndex%=sprite.frameTable.length;
			frameImage = sprite.frameTable[frameIndex][0] & 0x03FF;
		}
		frameTime = 0;
		finished = false;
		int total = 0;
		// Adds the step lengths of the row. Entries 0x0C05 and 0x0805 give 3 + 2 = 5 ticks.
		for (int i=0;i<sprite.frameTable[frameIndex].length;i++) {
			total += (sprite.frameTable[frameIndex][i] & 0xFFFF) >> 10;
		}
		duration = total;
	}
	
	//跳到当前动画的指定帧
	public void seekFrame(int tick) {
		// Wraps tick into the current row, so tick 3 on a 2-step row shows step 1. frameTime is
		// reset so that step then runs for its full length.
		int step = tick % sprite.frameTable[frameIndex].length;
		frameStep = step;
		frameImage = sprite.frameTable[frameIndex][step] & 0x03FF;
		frameTime = 0;
	}
    //动画控制
	public void updateAnimation() {
		// Pose actors do not advance on their own; playPose picks their step with seekFrame.
		if((flags&FLAG_INTERACT_POSE)!=0)
			return;
		frameTime++;
		if (sprite == null || frameIndex >= sprite.frameTable.length|| frameStep >= sprite.frameTable[frameIndex].length) {
			return;
		}
		// A step of length 3 starts at frameTime 0 and advances on the third call, once frameTime
		// reaches 3. A step of length 0 advances on the next call.
		if (frameTime >= ((sprite.frameTable[frameIndex][frameStep] & 0xFFFF) >> 10)) {
			frameStep++;
			if (frameStep >= sprite.frameTable[frameIndex].length) {
				finished = true;
				// With bit 0x0100 set and no battle running, finishing the row fires stage trigger
				// 9.
				if ((flags & 0x0100) != 0 && BattleScene.instance==null) {
					stage.lastGroup = group;
		    	    stage.lastTypeId = typeId;
					stage.lastFrame = frameIndex;
					stage.runTriggers(9);
				}
				// Ends the actor through setAlive, which may also fire trigger 11.
				if (stopOnEnd && finished) {
					setAlive(false);
				}
				// A non-looping row stays on its last step, so this end branch runs again each
				// time that step's length passes, and triggers 9 and 11 can fire again.
				if (looping) {
					frameStep = 0;
				} else {
					frameStep--;
				}
			}
			frameImage = sprite.frameTable[frameIndex][frameStep] & 0x03FF;
			frameTime = 0;
		}
		
	}

	public int getTotalDuration() {
		return duration;
	}
    //取得精灵帧数
	public int getFrameCount() {
		return sprite.frameTable.length;
	}
     //取得精灵帧位置
	public int getFrameLeft(int frame) {
		return sprite.leftOffsets[frame];
	}
    //取得精灵帧位置
	public int getFrameRight(int frame) {
		return sprite.rightOffsets[frame];
	}
    //取得精灵帧位置
	public int getFrameTop(int frame) {
		return sprite.topOffsets[frame];
	}
    //取得精灵帧位置
	public int getFrameBottom(int frame) {
		return sprite.bottomOffsets[frame];
	}
    //取得精灵帧位置
	public int getLeft() {
		return sprite.leftOffsets[frameIndex];
	}
    //取得精灵帧位置
	public int getRight() {
		return sprite.rightOffsets[frameIndex];
	}
    //取得精灵帧位置
	public int getTop() {
		return sprite.topOffsets[frameIndex];
	}
    //取得精灵帧位置
	public int getBottom() {
		return sprite.bottomOffsets[frameIndex];
	}
    //取得精灵帧宽度
	public int getWidth() {
		// Width and height come from the current row's right-minus-left and bottom-minus-top
		// offsets.
		return getFrameRight(frameIndex) - getFrameLeft(frameIndex);
	}
    //取得精灵帧高度
	public int getHeight() {
		return getFrameBottom(frameIndex) - getFrameTop(frameIndex);
	}
    //画图
	public void draw(Graphics g, int x, int y) {
		// World coordinates are shifted by the camera (x, y) unless the actor is screen-relative.
		int drawX = posX;
		int drawY = posY;
		if (!screenRelative) {
			drawX = posX - x;
			drawY = posY - y;
		}
		sprite.drawFrame(g, drawX, drawY, mirrored, flipped, frameImage);//画出此精灵
		if(stage==null)
			return;
		// The marker actor is created on first use and then reused by both marker blocks below.
		if(stage.sighActor==null)
			stage.createSigh();
       
		// The enemy marker frame comes from the level of team params[1] minus the first party
		// member's level. More than 5 below gives frame 4, more than 5 above gives 6, otherwise 5.
		// For example 12 - 5 = 7 gives frame 6. It is drawn a third of the width to the right.
		if ((flags & FLAG_ENEMY) != 0 && params.length >= 2) {//是否是敌人
			int delta = -1;
			short teamId = params[1];
			delta = (Game.teamLevels[teamId]-Game.team.members[0].level);
			if(delta<-5){
				delta=4;
			}else if(delta>5){
				delta=6;
			}else{
				delta=5;
			}
			stage.sighActor.sprite.drawFrame(g, drawX + getWidth() / 3, drawY,mirrored, flipped,delta);
		}

		// params[1] is a variable id, and params[2] and params[3] are string indexes holding int
		// lists. If the variable is in the first list the marker uses frame 2, if it is in the
		// second list frame 3, and a non-zero params[4] adds 2. Nothing is drawn if the id is
		// negative, stage.trackDone is false, or the value is in neither list.
		if ((flags & 0x2000) != 0 && params.length >= 5) {  //事件
			if (params[1] < 0 || !stage.trackDone) {
				return;
			}
			int frame = -1;
			int plotValue = Game.getVar(params[1]);
			if (GameUtils.containsInt(plotValue,
					GameUtils.parseIntArray(stage.strings[params[2]]))) {
				frame = 2;
			} else if (GameUtils.containsInt(plotValue,
					GameUtils.parseIntArray(stage.strings[params[3]]))) {
				frame = 3;
			}
			if (frame < 0) {
				return;
			}
			Actor spr =stage.sighActor;
			if (params[4] != 0) {
				frame += 2;
			}
			spr.sprite.drawFrame(g, drawX, drawY - getHeight(), mirrored,flipped, frame);
		}
	}

	/**
	 * Redraws the tiles of the given layer under this actor's box so that tiles whose column of non-empty
	 * tiles extends below posY are drawn over the actor.
	 */
	public void drawTileLayer(int layer, Graphics g) {
		// Bit 8 of the current screen's flags turns off this overdraw.
		if ((Game.currentScreen.flags & 8) != 0){
			return;
		}
		// Uses the frame box from the sprite offsets, not hitBox, turned into a tile range clamped
		// to the map.
		int left_x = posX + getLeft();
		int right_x = posX + getRight();
		int top_y = posY + getTop();
		int bottom_y = posY + getBottom();    
		int x0 = left_x / stage.map.tileWidth;
		int y0 = top_y / stage.map.tileHeight;
		int x1 = right_x / stage.map.tileWidth;
		int y1 = bottom_y / stage.map.tileHeight;

		int start_x = GameUtils.clamp(x0, 0, stage.map.mapCols - 1);
		int final_x = GameUtils.clamp(x1, 0,  stage.map.mapCols - 1);
		int start_y = GameUtils.clamp(y0, 0,  stage.map.mapRows - 1);
		int final_y = GameUtils.clamp(y1, 0, stage.map.mapRows - 1);

		boolean end_find = false;
		for (int x = start_x; x <= final_x; x++) {
			for (int y = start_y; y <= final_y; y++) {
				int tileIndex = y*stage.map.mapCols + x;
				if(tileIndex > stage.map.layers[layer].tiles.length-1) {
					continue;
				}
				
				short tileId = stage.map.layers[layer].tiles[tileIndex];
				if (tileId == -1) {
					continue;
				}
				end_find = false;
				// Walks down the column while tiles are non-empty. frameRow ends at the first
				// empty row, or at mapRows. Tiles at rows 3 and 4 with row 5 empty give frameRow
				// 5.
				int frameRow = y;
				while (!end_find) {
					if (stage.map.layers[layer].tiles[tileIndex] == -1) {
						end_find = true;
					} else {
						frameRow++;
						if (frameRow >= stage.map.mapRows) {
							end_find = true;
						}
					}
					tileIndex +=  stage.map.mapCols;
				}
				// Only columns whose bottom reaches posY or lower are redrawn. With tileHeight 16
				// and frameRow 5 the bottom is 80, so an actor at posY 90 keeps this tile behind
				// it.
				if (frameRow * stage.map.tileHeight < posY) {
					continue;
				}
				// Tile coordinates are turned into screen coordinates by subtracting the map
				// scroll.
				stage.map.layers[layer].drawTile(g,
						x * stage.map.tileWidth - stage.map.scrollX, y
								* stage.map.tileHeight - stage.map.scrollY, tileId);

				// Image layers from layer upward that overlap this tile are redrawn so they stay on
				// top of the redrawn tile.
				for (int upper = layer; upper < stage.map.layerCount; upper++) {
					int layerX = stage.map.layers[upper].offsetX;
					int layerY = stage.map.layers[upper].offsetY;
					if (stage.map.layers[upper].image == null) {
						continue;
					}
					int layerW =  stage.map.layers[upper].image.getWidth();
					int layerH =  stage.map.layers[upper].image.getHeight();
					int tileX = x * stage.map.tileWidth;
					int tileY = y * stage.map.tileHeight;
					// Only layers of type 0 whose image rectangle overlaps this tile are drawn
					// again.
					if (stage.map.layers[upper].layerType == 0
							&& Input.rectsOverlap(tileX,
									tileY, tileX + stage.map.tileWidth, tileY
											+ stage.map.tileHeight, layerX, layerY,
									layerX + layerW, layerY + layerH)) {
						stage.map.drawLayer(g, upper);
						
					}
				}
			}
		}
	}

	/**
	 * Draws image layer `layer` over the actor, clipped to the actor's frame box, when the layer
	 * reaches below posY and overlaps that box. The layer must have an image.
	 */
	public void drawTileSprite(int layer, Graphics g) {
		if ((Game.currentScreen.flags & 8) != 0)
			return;
		int boxLeft = posX + getLeft();
		int boxRight = posX + getRight();
		int boxTop = posY + getTop();
		int boxBottom = posY + getBottom();
		int layerx = stage.map.layers[layer].offsetX;
		int layery = stage.map.layers[layer].offsetY;
		int width = stage.map.layers[layer].image.getWidth();
		int height = stage.map.layers[layer].image.getHeight();

		if (layery + height > posY) {
			if (Input.rectsOverlap(boxLeft, boxTop, boxRight, boxBottom, layerx, layery,
					layerx + width, layery + height)) {
				// The clip is in screen coordinates. setClip and then clipRect use the same
				// rectangle, so the clip is exactly the actor box.
				g.setClip(boxLeft - stage.map.scrollX, boxTop - stage.map.scrollY, boxRight - boxLeft, boxBottom - boxTop);
				g.clipRect(boxLeft - stage.map.scrollX, boxTop - stage.map.scrollY, boxRight - boxLeft, boxBottom - boxTop);
				stage.map.drawLayer(g, layer);
				// Afterwards a 240 by 320 rectangle at the origin is passed to Input.saveClip.
				Input.saveClip(g,0,0,240,320);
			}
		}

	}

	//画出此精灵并推进动画
	public void draw(Graphics g) {
		// The camera offset is 0, so a world-positioned actor is drawn at its raw coordinates. The
		// animation advances once for each call.
		draw(g, 0, 0);          //画出此精灵
		updateAnimation();
		
	}

    //设定父对象，(队长)
	public void setParent(Actor value) {
		// A null parent only unlinks and leaves history alone. A real parent seeds slot 0 with its
		// current state, snaps this actor onto it and counts one entry.
		parent = value;
		if (parent == null) {
			return;
		} else {
			history = new int[3][6];
			history[0][0] = parent.posX;
			history[0][1] = parent.posY;
			history[0][2] = parent.direction;
			history[0][3] = parent.state;
			history[0][4] = parent.frameIndex;
			looping = parent.looping;
			direction=parent.direction;
			state=parent.state;
			posX=parent.posX;
			posY=parent.posY;
			hi = 0;
			historyCount = 1;
			historyTail = 0;

		}
	}
	
	/**
	 * Called only from move() when parent is set. Coming back from hidden in follow mode resyncs
	 * through setParent and takes the parent's row modulo 8.
	 */
	private void updateMode() {
		switch (mode) {
		case MODE_FOLLOW:
			if (!visible) {
				visible = true;
				setParent(parent);
				this.setFrame(parent.frameIndex%8, true);
			}
			recordHistory();
			break;
		case MODE_IDLE:
			visible = true;
			recordHistory();
			break;
		case MODE_HIDDEN:
			// A hidden follower sits on the parent and records no history, so the buffer is
			// rebuilt by setParent when it shows again.
			posX = parent.posX;
			posY = parent.posY;
			if (visible) {
				visible = false;
				
			}
			break;
		default:
			break;
		}
	}

    //保存队列
	private void recordHistory() {
		// Fill phase: after setParent (count 1) two more calls fill slots 1 and 2. After that the
		// follower takes the oldest slot each call and lags three recorded moves behind. For
		// example, from parent states p0, p1 and p2, the next call puts the follower at p0, writes
		// the parent's current state into slot 0 and moves the tail to 1.
		if (historyCount < 3) {
			hi = (hi + 1) % 3;
			history[hi][0] = parent.posX;
			history[hi][1] = parent.posY;
			history[hi][2] = parent.direction;
			history[hi][3] = parent.state;
			history[hi][4] = parent.frameIndex%8;
			history[hi][5] = parent.looping ? 1 : 0;
			historyCount += 1;
		} else {
			posX = history[historyTail][0];
			posY = history[historyTail][1];
			direction = history[historyTail][2];
			state = history[historyTail][3];
			frameIndex = history[historyTail][4];
			looping = (history[historyTail][5] == 1);
			// restart false keeps the current animation running when the row is unchanged.
			setFrame(frameIndex, false);
			velX=parent.velX;
			velY=parent.velY;
			// A parent at rest leaves the buffer alone, so the follower stays on the same slot
			// instead of closing the gap.
			if (parent.velX == 0 && parent.velY == 0) {
				velX = 0;
				velY = 0;
				
			} else {
				hi = historyTail;
				history[hi][0] = parent.posX;
				history[hi][1] = parent.posY;
				history[hi][2] = parent.direction;
				history[hi][3] = parent.state;
				history[hi][4] = parent.frameIndex%8;
				history[hi][5] = parent.looping ? 1 : 0;
				
				historyTail = (historyTail + 1) % 3;
			}
		}
	}


    //图像移动
	public void move() {
		// Followers skip velocity, clamping and the visibility test and are always counted as on
		// screen.
		if(parent!=null) {
			updateMode();
			onScreen = true;
		}else{
			prevX = posX;
			prevY = posY;
			posX += velX;
			posY += velY;
		
		// Keeps the leader's hit box inside the map. With hitBox x from -8 to 7 and mapWidth 320,
		// posX stays in 8..313.
		if (this == stage.leader){
			posX = GameUtils.clamp(posX, 0 - hitBox[0], stage.mapWidth
					- hitBox[2]);
			posY = GameUtils.clamp(posY, 0 - hitBox[1], stage.mapHeight
					- hitBox[3]);
		}
		// Each axis snaps to the target once it is within one velocity step. Reaching both stops
		// the actor and clears the flag.
		if (getFlag(1024)) {
			if (Math.abs(posX - targetX) <= Math.abs(velX)) {
				posX = targetX;
			}
			if (Math.abs(posY - targetY) <= Math.abs(velY)) {
				posY = targetY;
			}
			if (posX == targetX && posY == targetY) {
				velY = 0;
				velX = 0;
				setFlag(1024, false);
			}
		}
		int rightVal = getRight();
		int leftVal = getLeft();
		int bottomVal = getBottom();
		int topVal = getTop();
		// onScreen is true when the frame box overlaps the screen, or overlaps the camera window
		// for world-positioned actors.
		if (screenRelative) {
			onScreen = posX + rightVal >= 0 && posX + leftVal <= stage.screenW
					&& posY + bottomVal >= 0 && posY + topVal <= stage.screenH;
		} else {
			onScreen = posX + rightVal >=  stage.camX
					&& posX + leftVal <=  stage.camX
							+ stage.screenW
					&& posY + bottomVal >= stage.camY
					&& posY + topVal <=stage.camY
							+ stage.screenH;
		}
     }
	}

	/**
	 * Undoes only the last velocity step taken in move().
	 */
	public void restorePosition() {
		posX = prevX;
		posY = prevY;
	}
    
    //碰撞，(同组)
	public boolean collidesWith(Actor actor, boolean anyGroup) {
		// Compares world-space hit boxes. With anyGroup false the two must also share a group; a
		// null actor never collides.
		if (actor == null) {
			return false;
		}
		boolean overlap = GameUtils.isRectOverlap(posX + hitBox[0],
				posY + hitBox[1], posX + hitBox[2], posY + hitBox[3],
				actor.posX + actor.hitBox[0], actor.posY + actor.hitBox[1],
				actor.posX + actor.hitBox[2], actor.posY + actor.hitBox[3]);
		if (anyGroup) {
			return overlap;
		} else {
			return (group == actor.group && overlap);
		}
	}
   
	//攻击碰撞，(同组)
	public boolean collidesWithAttack(Actor actor, boolean anyGroup) {
		if (actor == null) {
			return false;
		}
		// Tests this actor's attack box against the other actor's hit box, not against its attack
		// box.
		boolean overlap = GameUtils.isRectOverlap(
				(posX+attackBox[0])   ,
				(posY +attackBox[1])  ,
				(posX +attackBox[2])  ,
				(posY +attackBox[3])  ,
		 actor.posX + actor.hitBox[0], actor.posY + actor.hitBox[1],
				actor.posX + actor.hitBox[2], actor.posY + actor.hitBox[3]);
		if (anyGroup) {
			return overlap;
		} else {
			return (group == actor.group && overlap);
		}
		
	}
    
	/**
	 * Live actors get one move() first, and the tile code under them sets state. Then bit 0x20
	 * puts the actor in stage.party slot params[0] (if that slot exists) with a fixed hit box and
	 * speed 8. Bit 0x0800 makes an enemy with speed 2, a patrol and a ±32 attack box. Bits 0x1000
	 * and 0x4000 set up chests and the hint actor, and the enemy bit takes priority over both.
	 */
	public void initFromFlags() {
		if(alive){
			move();
		}
		applyTileEffect();
		
		if ((flags & 0x0020) != 0) {
			if (params[(0)] < stage.party.length) {
				stage.party[params[0]] = this;
			}
			moveSpeed = 8;//主角速度
			hitBox[0] = -8;
			hitBox[1] = -11;
			hitBox[2] = 7;
			hitBox[3] = 4;
		}
      
		if ((flags & 0x0800) != 0) {
			moveSpeed = 2;//怪物速度
			alerted = false;
			setupPatrol();
			attackBox[0] =  -32;
			attackBox[1] =  -32;
			attackBox[2] =  32;
			attackBox[3] = 32;
		}else if ((flags & 0x1000) != 0) {
			// The chest's bit in Game.chestFlags[currentMap] shows it was opened. The frame is 0
			// (params[5] zero) or 2, plus 1 when opened, so params[5] = 1 and opened gives frame
			// 3. hi is reused here to hold that bit index for interactChest.
			boolean opens = (Game.chestFlags[Game.currentMap] & (1 << chestCount)) != 0;
			frameIndex = (params[(5)] == 0 ? 0 : 2) + (opens ? 1 : 0);
			hi = chestCount;
			chestCount += 1;
		}else if ((flags & 0x4000) != 0) {
			stage.hintActor = this;
			stage.hintActor.direction = 2;
			stopOnEnd = true;
		}
	}
    
	/**
	 * The leader only handles input. Every other actor checks triggers and then runs the first
	 * handler whose bit is set, in this fixed order, so only one handler runs per tick.
	 */
	public void update() {
		if (this == stage.leader) {
			handleInput();
			return;
		}
		checkTriggers();
		if ((flags & 0x800) != 0) {
			updateAi();
		}
		else if ((flags & 0x1000) != 0) {
			interactChest();
		}
		else if ((flags & 0x2000) != 0) {
			interactDialog();
		}
		else if ((flags & 0x8000) != 0) {
			interactDoor();
		}
		else if ((flags & 0x10000) != 0) {
			playPose();
		}
		else if ((flags & 0x20000) != 0) {
			interactEvent();
		}
		else if ((flags & 0x40000) != 0) {
			interactNone();
		}
		else if ((flags & 0x80000) != 0) {
			blockParty();
		}
	}

	public void checkTriggers() {
		// Fires trigger 4 on hit-box contact with the leader and trigger 5 when this attack box
		// covers the leader. stage.last* is written first so the triggers can see this actor.
		if (collidesWith(stage.leader, true)) {
			stage.lastGroup = group;
    	    stage.lastTypeId = typeId;
			this.stage.lastFrame =frameIndex;
			stage.runTriggers(4);
		}
		if (collidesWithAttack(stage.leader, true)) {
			stage.lastGroup = group;
    	    stage.lastTypeId = typeId;
			stage.lastFrame =frameIndex;
			stage.runTriggers(5);
		}
		// Actors with bit 0x0100 test every other live 0x0100 actor and fire 6 and 7, also
		// recording the other actor in stage.lastOther*. Each pair is seen from both sides, once
		// in each actor's own update.
		if ((flags & 0x100) != 0) {
			for (int i= 0; i < stage.actorCount; i++) {
				if (stage.actors[i] == null || !stage.actors[i].alive) {
					continue;
				}
				if ((stage.actors[i].flags & 0x100) == 0) {
					continue;
				}
				if (stage.actors[i] == this) {
					continue;
				}
				if (collidesWith(stage.actors[i], true)) {
					stage.lastGroup = group;
		    	    stage.lastTypeId = typeId;
					stage.lastFrame =frameIndex;
					stage.lastOtherGroup= stage.actors[i].group;
					stage.lastOtherTypeId =stage.actors[i].typeId;
					stage.lastOtherFrame =stage.actors[i].frameIndex;
					stage.runTriggers(6);
				}
				if (collidesWithAttack(stage.actors[i],true)) {
					stage.lastGroup = group;
		    	    stage.lastTypeId = typeId;
					stage.lastFrame =frameIndex;
					stage.lastOtherGroup= stage.actors[i].group;
					stage.lastOtherTypeId =stage.actors[i].typeId;
					stage.lastOtherFrame =stage.actors[i].frameIndex;
					stage.runTriggers(7);
				}
			}
		}
	}
	
	public void updateAi() {
        // A hidden enemy stands still and counts ticks. When params[0] is 1 it reappears after 200
        // ticks with a new patrol around where it stands.
        if(!visible){
        velX = 0;
        velY = 0;
        idleTicks += 1;
        if (idleTicks >= 200&&params[(0)] == 1) {
        	visible = true;
            setupPatrol();
        }
        return;
        }
        if(!alerted){
        posX = GameUtils.clamp(posX, patrolMinX, patrolMaxX);
        posY = GameUtils.clamp(posY, patrolMinY, patrolMaxY);
        }
       resolveTileCollision();
	   
	   
	   // Same-group contact with the leader starts a battle against a random team id taken from
	   // params[1..length-1]. Result 2 shows a message and calls Game.enterMap(-1, -1, -1, -1);
	   // any other result fires trigger 13. Clearing BattleScene.instance afterwards lets the
	   // setAlive and setEnabled bookkeeping work again.
	   if (visible&&collidesWith(stage.leader, false)&&!dialogOpen&&params.length>=2) {
			idleTicks = 0;
			visible = false;
			short teamId = params[(GameUtils.randomBetween(1, params.length - 1))];
			
			Game.currentScreen.flashScreen(Game.gfx, 5, 0);
			Game.loadingTip = GameUtils.randomBetween(0, Game.loadingTips.length - 1);
			
			GameMenus.renderFrameDelayed(5);
			GameUtils.playBgmByScene(3);
			BattleScene battle = new BattleScene();
			GameMenus.renderFrameDelayed(6);
			if (battle.fight(teamId,1,0) == 2) {
				GameMenus.showMessage("胜败兵家事不期，卷土重来是大侠", -1);
				Game.enterMap(-1, -1, -1, -1);
			} else {
				stage.runTriggers(13);
			}
			battle = null;
			BattleScene.instance =null;
			return;
		} 
		// While the leader is in the attack box the enemy chases. The first time, the box grows by
		// half and speed goes to 6.
		if (collidesWithAttack(stage.leader, false)) {
			/* 自动接近
			 * 
			 * */
			if (!alerted) {
				alerted = true;
				enlargeAttackBox();
				moveSpeed=6;
			}
			setVelocityToward(posX - stage.leader.posX, posY
					- stage.leader.posY);
		} else {
			// Losing the leader shrinks the box back, returns to speed 2 and starts a new patrol
			// centred where the enemy now stands.
			if (alerted) {
				alerted = false;
				shrinkAttackBox();
				moveSpeed=2;
				setupPatrol();
			}
			if (patrolHorizontal) {
				// Turning around depends on posX landing exactly on a bound, which the clamp in
				// this method provides.
				if (posX == patrolMinX || posX == patrolMaxX) {
					velX = velX * -1;
				}
				if (velX > 0) {
					facing = 3;
				} else {
					facing = 2;
				}
			} else {
				if (posY == patrolMinY || posY == patrolMaxY) {
					velY = velY * -1;
				}
				if (velY < 0) {
					facing = 0;
				} else {
					facing = 1;
				}
			}
			// A 4-row sheet uses rows 0-3 and a sheet of 8 or more rows uses rows 4-7, picked by
			// facing. Sheets of 5-7 rows also start at 0.
			if (sprite.frameTable.length >= 4) {
				int start = 0;
				if (sprite.frameTable.length == 4) {
					start = 0;
				} else if (sprite.frameTable.length >= 8) {
					start = 4;
				}
				setFrame(start + facing, false);
			}
		}

	}
    /*
     * 生成随机移动
     * */ 
	public void setupPatrol() {
		// Chooses an axis at random, a half-span from randomBetween(16, 24) centred on the current
		// position, and a random sign times the current moveSpeed, so moveSpeed must be set before
		// this is called.
		patrolHorizontal = GameUtils.randomBetween(0, 1) == 0;
		int distance = GameUtils.randomBetween(16, 24);  
		if (patrolHorizontal) {
			patrolMinX = posX - distance;
			patrolMaxX = posX + distance;
			patrolMinY = posY;
			patrolMaxY = posY;
			velX = (GameUtils.randomBetween(0, 1) == 0 ? 1 : -1) * moveSpeed;
			velY = 0;
		} else {
			patrolMinY = posY - distance;
			patrolMaxY = posY + distance;
			patrolMinX = posX;
			patrolMaxX = posX;
			velY = (GameUtils.randomBetween(0, 1) == 0 ? 1 : -1) * moveSpeed;
			velX = 0;
		}
	}
    //速度转换
	private void setVelocityToward(int dx, int dy) {
		// dx and dy are this actor minus the target, so the signs are flipped to move toward the
		// target. Speed is split by axis share using integer division. For example dx 30, dy 10
		// and speed 6 give vx = 6*30/40 = 4 and vy = 2, so velocity is (-4, -2). A zero offset
		// gives (+speed, +speed).
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int vx = moveSpeed;
		int vy = moveSpeed;
		if (ax != 0 || ay != 0) {
			vx = moveSpeed * ax / (ax + ay);
			vy = moveSpeed - vx;
		}
		velX= (dx > 0 ? -1 : 1) * vx;
		velY=(dy > 0 ? -1 : 1) * vy;
		// The larger axis decides facing, and a tie goes to the vertical pair.
		if (Math.abs(velX) > Math.abs(velY)) {
			if (velX > 0) {
				facing=3;
			} else {
				facing=2;
			}
		} else {
			if (posY == patrolMinY) {
				
			} else
				
				  if (posY == patrolMaxY) {
					
				
			}
			if (velY < 0) {
				facing=0;
			} else {
				facing=1;
			}
			
		}
		if (sprite.frameTable.length >= 4) {
			int start = 0;
			if (sprite.frameTable.length == 4) {
				start = 0;
			} else if (sprite.frameTable.length >= 8) {
				start = 4;
			}
			setFrame(start + facing, false);
		}
	}

	private void enlargeAttackBox() {
       
			// Scales by 3/2 with integer division: -32 becomes -48. shrinkAttackBox undoes this
			// exactly for the default ±32 box, but odd values drift, for example 33 → 49 → 32.
			attackBox[0] *=3;
			attackBox[1] *=3;
			attackBox[2] *=3;
			attackBox[3] *=3;
		attackBox[0] /=2;
		attackBox[1] /=2;
		attackBox[2] /=2;
		attackBox[3] /=2;
	}

	private void shrinkAttackBox() {
			// Scales by 2/3, the inverse of enlargeAttackBox, truncating toward zero.
			attackBox[0] *=2;
			attackBox[1] *=2;
			attackBox[2] *=2;
			attackBox[3] *=2;
		attackBox[0] /=3;
		attackBox[1]/=3;
		attackBox[2]/=3;
		attackBox[3] /=3;
	}
    //触发箱子事件
	public void interactChest() {
		final int dropGold = 5;
		// Contact shows the hint actor, and key code 256 tries to open. Frames 1 and 3 mean
		// already opened.
		if (collidesWith(stage.leader, true)) {
			stage.leader.activateCompanion(0);
			if (Input.isKeyPressed(256)) {
				if (this.frameIndex != 0 && this.frameIndex != 2) {
					GameMenus.showMessage("箱子空空如也", 15);
					return;
				}
				
				// The fifth reward value is raised to at least 2 before it is handed out.
				this.params[4] = (short) Math.max(2, this.params[(4)]);
				// A non-zero params[5] means a lock that only Game.flagF gets past; otherwise
				// stage.canUseItem is called.
				if (this.params[(5)] != 0 && !Game.flagF) {
					GameMenus.showMessage("箱子是锁着的", 15);
					stage.canUseItem();
				} else {
					 GameMenus.giveRewardPair(Game.gfx, this.params[0], this.params[1],
										this.params[2], this.params[3], this.params[4], true,true);
				
				// After the reward the chest switches to its opened frame and its bit (kept in hi)
				// is set, so initFromFlags shows it opened next time.
				this.setFrame((this.params[5] == 0 ? 0 : 2) + 1, false);
				Game.chestFlags[Game.currentMap] |= (1 << hi);
				Game.openedChests += 1;
				}
			}
		}
	}
    /**
     * 触发对话事件
     * */ 
	public void interactDialog() {
		// Needs the actor both visible and alive. Contact records params[0] as the last
		// interaction only when that string is non-empty.
		if(!visible)
			return;
		if(!alive)
			return;
		if (collidesWith(stage.leader, true)) {
			activateCompanion(0);
			if (params.length>0&&stage.strings[params[0]].length()>0) {
				Painter2.lastInteraction=  params[0];
			}
		}
	}
    //门
	public void interactDoor() {
		// Needs same-group contact, so a door in another group ignores the leader.
		if (collidesWith(stage.leader,false ) ) {
			activateCompanion(0);
			if (Input.isActionPressed(false)) {
				Game.openMenu(1);
			}
		}
	}
    //触发动画事件
	public void playPose() {
		// Shows step 1 while touched and step 0 otherwise. seekFrame resets frameTime on every
		// call.
		if (collidesWith(stage.leader, true)) {
			seekFrame(1);
		} else {
			seekFrame(0);
		}
	}
   // 触发地图事件
	public void interactEvent() {
		if (collidesWith(stage.leader, true)) {
			// On map 17 the leader must also press key code 256.
			if (Game.currentMap == 17 && !Input.isKeyPressed(256)) {
				return;
			}
			// Reads params[0..3] before checking the length, so an event actor needs at least four
			// params. Four params always teleport. Ten params teleport only when variable 0 is in
			// range params[4]..params[5]. Other lengths do nothing.
			short map = params[0];
			short x = params[1];
			short y = params[(2)];
			short entryDir = params[3];
			if (params.length == 4) {
				Game.enterMap(map, x, y, entryDir);
			} else if (params.length == 10) {
				short from = params[(4)];
				short to = params[5];
				if (GameUtils.isInRange(Game.getVar(0), from, to)) {
					Game.enterMap(map, x, y, entryDir);
				} else {
					if (params.length != 10) {
						return;
					}
					// With ten params pos = 10 - 9 + 5 = 6, so params[6] is the message string,
					// params[7] the event, params[8] the flag and params[9] the direction.
					int pos = params.length - 9 + 5;
					String message = stage.strings[this.params[pos]];
					short eventNo = params[pos + 1];
					short flag = params[pos + 2];
					
					boolean hidden =(mode==MODE_HIDDEN);
					int dir = params[pos + 3];
					// In hidden mode directions below 8 are moved up by 8.
					if (hidden && dir < 8) {
						dir += 8;
					}
					stage.applyEvent(stage.leader,dir,eventNo,flag);
					GameMenus.showMessage(message);
				}
			}
		}
	}

	public void interactNone() {

	}
	
     // 阻挡主角及其队员
	public void blockParty() {
		// Uses attack boxes. The leader is pushed back whatever its group, but its parent and
		// grandparent only when they share this actor's group.
		if (collidesWithAttack(stage.leader, true)) {
			stage.leader.restorePosition();
		}
		if (stage.leader.parent != null) {
			if (collidesWithAttack(stage.leader.parent, false)) {
				stage.leader.parent.restorePosition();
			}
			if (stage.leader.parent.parent != null) {
				if (collidesWithAttack(stage.leader.parent.parent, false)) {
					stage.leader.parent.parent.restorePosition();
				}
			}
		}
	}
    //检测路标
	public boolean checkRouteCondition() {
		// The condition string must start with '(' and contain ')'. The group inside the
		// parentheses is tested first, then each bracketed segment is tested as a range.
		if (params[1] < 0) {
			return false;
		}
		int plotValue = Game.getVar(params[1]);
		String condition = stage.strings[params[0]].trim();
		if (!condition.startsWith("(")) {
			return false;
		}
		System.out.println("检测路标 " + condition);
		String group = new String(condition.substring(1, condition.indexOf(")")));
		System.out.println("剧情值" + "=" + plotValue + ",检测数组 " + group);
		if (GameUtils.containsInt(plotValue, GameUtils.parseIntArray(group))) {
			System.out.println("目标在指定的数组里");
			return true;
		} else {
			System.out.println("在指定的数组里找不到目标");
		}
		// For "(1,2)[5,9][12,15]" the group is "1,2", so cursor = 3 + 3 = 6 lands just after the
		// first '['. The segment runs up to ']' at 9 and gives "5,9". Then cursor = 6 + 3 + 2 = 11
		// skips "][" and starts the next segment.
		int cursor = group.length() + 3;
		int endpos = 0;
		while (cursor < condition.length()) {
			for (int j = cursor; j < condition.length(); j++) {
				if (condition.charAt(j) == ']') {
					endpos = j;
					break;
				}
			}
			String segment = new String(condition.substring(cursor, endpos));
			System.out.println("检测区段: " + segment);
			int[] range = GameUtils.parseIntArray(segment);
			if (range.length > 1
					&& GameUtils.isInRange(plotValue, range[0], range[1])) {
				return true;
			}
			cursor = cursor + segment.length() + 2;
		}
		return false;
	}
    //在当前精灵上方显示提示精灵
	public void activateCompanion(int frame) {
		// Only a hint actor that exists and is not already alive is restarted, 25 pixels above
		// this actor.
		if (stage.hintActor != null && !stage.hintActor.alive) {
			stage.hintActor.setFrame(frame, true);
			stage.hintActor.alive = true;
			stage.hintActor.visible = true;
			stage.hintActor.looping = true;
			stage.hintActor.posX = posX;
			stage.hintActor.posY = posY - 25;
		}
	}
    //队长基本操作
	public void handleInput() {
		// Collision is resolved first and velocity then cleared, so a tick with no key leaves the
		// leader standing. Key codes 1, 16, 64 and 4 are checked in that order and only the first
		// counts. Walking rows are 4-7, or 12-15 when state is 8.
		resolveTileCollision();
		velX = 0;
		velY = 0;
		if (Input.isKeyPressed(1)
				|| Input.isKeyHeld(1)) {
			velX = 0;
			velY = -moveSpeed;
			looping = true;
			if (state == 8) {
				setFrame(12, false);
			} else {
				setFrame(4, false);
			}
		} else if (Input.isKeyPressed(16)
				|| Input.isKeyHeld(16)) {
			velX = 0;
			velY = moveSpeed;
			looping = true;
			if (state == 8) {
				setFrame(13, false);
			} else {
				setFrame(5, false);
			}
		} else if (Input.isKeyPressed(64)
				|| Input.isKeyHeld(64)) {
			velY = 0;
			velX = -moveSpeed;
			looping = true;
			if (state == 8) {
				setFrame(14, false);
			} else {
				setFrame(6, false);
			}
		} else if (Input.isKeyPressed(4)
				|| Input.isKeyHeld(4)) {
			velY = 0;
			velX = moveSpeed;
			looping = true;
			if (state == 8) {
				setFrame(15, false);
			} else {
				setFrame(7, false);
			}
		} else {
			// Drops to the standing row: row 6 gives 0 + 2 = 2 and row 14 gives 8 + 2 = 10.
			setFrame(frameIndex / 8 * 8 + (frameIndex % 4), false);
			if (Input.isKeyPressed(8)) {
				handleAction();
			} else if (Input.isKeyPressed(32)) {
				if (Game.hintText.length() > 0) {
					// The default colour is swapped only for this message and then set back to a
					// fixed value.
					Painter.colorDefault = 0xffff;
					stage.showMessage(-1,Game.hintIcon,"系统","#FF0000提示：@"+Game.hintText);
					Painter.colorDefault=0xFAD7A5;
					Input.resetKeys();
				}
			}
		}
	}
    /**
     * 同步队长状态
     * */ 
	public void handleAction() {
		// In follow mode, a true stage.checkFootstep switches everyone to hidden with state 8 and
		// moves party[0] 8 rows forward.
		if (mode == MODE_FOLLOW) {
			if (stage.checkFootstep()) {
				mode = MODE_HIDDEN;
				state = 8;
				direction = 2;
				this.stage.party[0].setFrame(frameIndex+8, false);
			}		
		} else {
			// Leaving hidden or idle mode is refused while the leader touches any 0x80000 blocker
			// actor. Otherwise a tile code from applyTileEffect switches back to follow and moves
			// party[0] 8 rows back, wrapped: with 16 rows, row 13 becomes (13 - 8 + 16) % 16 = 5.
			Actor[] interactActors = Game.currentScreen.actors;
			if(interactActors!=null){
			for (int i = 0; i < interactActors.length; i++) {
				 Actor actor=interactActors[i];
		         if (actor == null) {
					continue;
				 }
		         if ((actor.flags & 0x80000) == 0) {
						continue;
					}
		         if (collidesWith(actor, true)) {
				   return;
		         }
			}
			}
			if ( applyTileEffect()) {
				mode= MODE_FOLLOW;
				direction = 1;
				
				this.stage.party[0].setFrame(
						(frameIndex - 8 + sprite.frameTable.length)
								% sprite.frameTable.length, false);
				this.stage.rebuildParty();
			}
		}
	}
    /**
     * 取得碰撞盒所在地块的碰撞码
     * */ 
	private int sampleTileAt() {
		// With no map or no collision layer it returns 8. Otherwise a 0 anywhere under the hit box
		// wins at once, and if there is none the code of the last tile scanned (the clamped
		// bottom-right) is returned.
		if (stage.map == null) {
			return 8;
		}
		if (stage.map.collisionLayer == null) {
			return 8;
		}
		int left = posX + hitBox[0];
		int right =(posX + hitBox[2]);
		int top = posY+ hitBox[1];   
		int bottom = (posY + hitBox[3]);
		int x1 = (left / stage.map.tileWidth);
		int y1 = top / stage.map.tileHeight;
		int x2 = right / stage.map.tileWidth;
		int y2 = bottom / stage.map.tileHeight;
		byte code = -1;
		int start_x = GameUtils.clamp(x1, 0, stage.map.mapCols - 1);
		int final_x = GameUtils.clamp(x2, 0, stage.map.mapCols - 1);
		int start_y = GameUtils.clamp(y1, 0, stage.map.mapRows - 1);
		int final_y = GameUtils.clamp(y2, 0, stage.map.mapRows - 1);
		for (int x = start_x; x <= final_x; x++) {
			for (int y = start_y; y <= final_y; y++) {
				code = stage.map.collisionLayer.collisionData[(y * stage.map.mapCols + x)];
				if (code == 0) {
					return code;
				}
			}
		}
		return code;
	}
    /**
     * 根据地块碰撞码设置状态
     * */ 
	public boolean applyTileEffect() {
		// Direction 0 skips the check. Codes of 8 and above give state (code - 8) * 2 and codes
		// 4-7 give (code - 4) * 2, so 9 and 5 both give state 2. A missing map gives 8, which
		// means state 0 and true.
		if(direction==0)
			return false;
		int code = sampleTileAt();
		if (code >= 8) {
			state = (code - 8) * 2;  
			return true;
		}else  if (code >= 4) {
			state = (code - 4) * 2;
			return true;
		}
		return false;
	}
    
    // 获取碰撞值 ，停止
	public void resolveTileCollision() {
		// State 8 skips tile collision completely.
		if(state==8) {
			return; 
		}
		int left = posX + hitBox[0];
		int right = posX + hitBox[2];
		int top = posY + hitBox[1];      
		int bottom = posY + hitBox[3];
		int x1 = (left / stage.map.tileWidth); 
		int y1 = top / stage.map.tileHeight;
		int x2 = right / stage.map.tileWidth;  
		int y2 = bottom / stage.map.tileHeight;

		int start_x = GameUtils.clamp(x1, 0, stage.map.mapCols - 1);
		int final_x = GameUtils.clamp(x2, 0, stage.map.mapCols - 1);
		int start_y = GameUtils.clamp(y1, 0, stage.map.mapRows - 1);
		int final_y = GameUtils.clamp(y2, 0,stage. map.mapRows - 1);

		// The first tile coded 4-7 under the hit box sets the state, for example code 6 gives
		// state 4, so later blocking tests use the new state.
		boolean stateSet = false;
		for (int x = start_x; x <= final_x; x++) {
			for (int y = start_y; y <= final_y; y++) {
				byte tileCode =stage.map.collisionLayer.collisionData[(y*stage. map.mapCols + x)];
				if (tileCode >= 4 && tileCode < 8) {
					state = (tileCode - 4) << 1;
					stateSet = true;
					break;
				}
			}
			if (stateSet == true) {
				break;
			}
		}

		int posFlag = 0;
		for (int x = start_x; x <= final_x; x++){
			for (int y = start_y; y <= final_y; y++) {
				byte tileCode = stage.map.collisionLayer.collisionData[(y *stage. map.mapCols + x)];
				// Code 0 always blocks, 9 blocks in state 0 and 8 blocks in state 2. A blocked box
				// edge on the side it is moving toward is pushed to the tile boundary. With
				// tileWidth 16, tile 3 and hitBox[0] -8, moving left gives posX = 64 + 8 = 72.
				// posFlag records 4 for left, 8 for right, 1 for top and 2 for bottom.
				if (tileCode==0 || (state == 0 && tileCode == 9)
						|| (state == 2 && tileCode == 8)) {
					if (x == start_x && velX < 0) {
						posX = (x + 1) * stage.map.tileWidth - hitBox[0];
						posFlag |= 4;
					}
					if (x == final_x && velX > 0) {
						posX = x * stage.map.tileWidth - hitBox[2] - 1;
						posFlag |= 8;
					}
					if (y == start_y && velY < 0) {
						posY = (y + 1) * stage.map.tileHeight - hitBox[1];
						posFlag |= 1;
					}
					if (y == final_y && velY > 0) {
						posY = y * stage.map.tileHeight - hitBox[3] - 1;
						posFlag |= 2;
					}
				}
			}
		}
		byte code = -1;
		// Corner sliding: if the corner tile on the blocked side is empty (-1) or passable in this
		// state, the actor is nudged along the other axis by moveSpeed minus the distance it
		// really moved, then clamped. Enemies (0x0800) also turn around. Only the first slide that
		// applies is done.
		if ((posFlag & 4) != 0) {
			code =stage.map.collisionLayer.collisionData[(start_y *stage. map.mapCols+ start_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				// For example moveSpeed 8 and an actual x move of 2 lift posY by 6.
				posY -= moveSpeed - Math.abs(posX - prevX);
				posY = Math.max((start_y + 1) * stage.map.tileHeight - hitBox[3]
						- 1, posY);if ((flags & 0x0800) != 0) {
							velX=-velX;							
						}
				return;
			}
			code = stage.map.collisionLayer.collisionData[(final_y * stage.map.mapCols+ start_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posY += moveSpeed - Math.abs(posX - prevX);
				posY = Math.min(final_y * stage.map.tileHeight - hitBox[1] + 1, posY);
				if ((flags & 0x0800) != 0) {
					velX=-velX;							
				}
				return;
			}
		}
		if ((posFlag & 8) != 0) {
			code = stage.map.collisionLayer.collisionData[(start_y *stage. map.mapCols+ final_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posY -= (moveSpeed - Math.abs(posX - prevX));
				posY = Math.max((start_y + 1) * stage.map.tileHeight - hitBox[3]
						- 1, posY);
				if ((flags & 0x0800) != 0) {
					velX=-velX;							
				}
				return;
			}
			code = stage.map.collisionLayer.collisionData[(final_y * stage.map.mapCols + final_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posY += (moveSpeed - Math.abs(posX - prevX));
				posY = Math.min(final_y * stage.map.tileHeight - hitBox[1] + 1, posY);
				if ((flags & 0x0800) != 0) {
					velX=-velX;							
				}
				return;
			}
		}
		if ((posFlag & 1) != 0) {
			code = stage.map.collisionLayer.collisionData[(start_y *stage. map.mapCols+ start_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				// The same sliding for vertical blocks uses the y distance moved, so a leader
				// moving 8 with no y change slides 8 along x.
				posX -= (moveSpeed - Math.abs(posY - prevY));
				posX = Math.max(posX, (start_x + 1) * stage.map.tileWidth - hitBox[2]
						- 1);
				if ((flags & 0x0800) != 0) {
					velY=-velY;							
				}
				return;
			}
			code = stage.map.collisionLayer.collisionData[(start_y * stage.map.mapCols+ final_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posX += (moveSpeed - Math.abs(posY - prevY));
				posX = Math
						.min(posX, final_x * stage.map.tileWidth - hitBox[0] + 1);
				if ((flags & 0x0800) != 0) {
					velY=-velY;							
				}
				return;
			}
		}	    
		if ((posFlag & 2) != 0) {
			code = stage.map.collisionLayer.collisionData[(final_y *stage. map.mapCols+ start_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posX -= (moveSpeed - Math.abs(posY - prevY));
				posX = Math.max(posX, (start_x + 1) * stage.map.tileWidth - hitBox[2]
						- 1);
				if ((flags & 0x0800) != 0) {
					velY=-velY;							
				}
				return;
			}
			code = stage.map.collisionLayer.collisionData[(final_y * stage.map.mapCols+ final_x)];
			if (code == -1 || (state == 0 && code == 8)
					|| (state == 2 && code == 9)) {
				posX += (moveSpeed - Math.abs(posY - prevY));
				posX = Math
						.min(posX, final_x * stage.map.tileWidth - hitBox[0] + 1);
				if ((flags & 0x0800) != 0) {
					velY=-velY;							
				}
				return;
			}
		}
	}

	public void reset(int frame, boolean instant, boolean stopOnEnd,
			boolean looping, boolean pivotFlag, int posX, int posY) {
		// instant is passed as setFrame's restart flag. alive and visible are set directly, so no
		// trigger bookkeeping runs.
		setFrame(frame, instant);
		this.stopOnEnd = stopOnEnd;
		this.looping = looping;
		this.posX = posX;
		this.posY = posY;
		this.alive = true;
		this.visible = true;
	}
}
/*
 * 标志位处理
 * 帧动画
 * ai
 * 碰撞
 * 地图事件*/
