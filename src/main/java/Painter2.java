/*
 * Loads one level record from a numbered resource file and then runs it: a fixed-rate loop that
 * updates actors, sorts them by Y and draws map layers interleaved with actor layers, plus an
 * interpreter for short-word scripts used by triggers and cutscenes. loadLevel reads the record
 * through readData, binds the map, sprite sheets and actors in loadDependencies, and runLevel then
 * calls onEnter and onStart before looping and onExit and clearLevel after it. Every script shares
 * script and scriptPos; operand readers advance scriptPos, and nested runs save and restore it
 * through an eight-slot stack. Camera fields, flags and barHeight are written by the update and
 * script paths and read by the draw path each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Fields are public and the instance is handed to each Actor and to the GameMenus helpers, so
 * level state here is read and written outside this class.
 */
public class Painter2 {

    public String title;
    /**
     * One id per sprite sheet, in file order; SpriteSheet.loadAll turns them into sprites, and an
     * actor's group indexes that array.
     */
    public long[] spriteIds;
    /**
     * One entry per actor layer: the map layer after which that actor layer is drawn. An actor's
     * direction picks its entry, and loadLevel forces the last entry to the top map layer.
     */
    public byte[] layerMarks;
    /**
     * Level string table; script operands hold indexes into it for dialog text, speakers, colors
     * and menu items.
     */
    public String[] strings;
    public SpriteSheet[] sprites;
    /**
     * Read as a signed short; a negative value leaves map null and skips all map setup in
     * loadDependencies.
     */
    public int mapId;
    /**
     * Stays at Integer.MAX_VALUE until a map is loaded, then holds the map's width in pixels
     * (columns times tile width).
     */
    public int mapWidth = Integer.MAX_VALUE;
    public int mapHeight = Integer.MAX_VALUE;
    public LevelMap map;
    /**
     * Number of used slots in actors; the arrays start 10 longer than the loaded count so
     * spawnActor can append without growing at first.
     */
    public int actorCount;
    public Actor[] actors;
    /**
     * sortActors rebuilds sortedActors and drawOrder from scratch each frame, so these counts are
     * only valid after the latest sort.
     */
    public int visibleCount;
    public Actor[] sortedActors;
    public int drawCount;
    public Actor[] drawOrder;
    /**
     * Counts passes of the runLevel loop; scripts read it as built-in variable 0.
     */
    public int frameCount = 0;
    public boolean running = true;
    /**
     * Height in pixels of each black bar at top and bottom; 0 draws no bars.
     */
    public int barHeight = 0;
    public int popupCount = 0;
    public boolean titleShown = false;
    public static int sceneIndex = -1;
    public boolean fadeActive = false;
    /**
     * markerScene and markerId are set together by opcode 0x57; findTargetMarker compares
     * markerScene with Game.currentMap to choose markerIndex.
     */
    public int markerScene = -1;
    public int markerId = -1;
    public int markerIndex = -1;
    /**
     * Screen effect bits. Bit 0 blacks out the map and hides the HUD, bits 1, 2 and 4 are mirrored
     * into Painter by setFlag, 0x20 and 0x40 tint the screen and 0x100 draws Painter's letterbox.
     */
    public int flags = 0;
    public int camX;
    public int camY;
    public int screenW;
    public int screenH;
    /**
     * Where the camera is heading; updateCamera moves camX and camY toward it by at most camSpeed
     * pixels per axis each frame.
     */
    public int targetCamX;
    public int targetCamY;
    public int camSpeed = 8;
    public int camMinX = 0;
    /**
     * camMaxX and camMaxY keep their maximum value until a map sets them to map size minus screen
     * size.
     */
    public int camMaxX = Integer.MAX_VALUE;
    public int camMinY = 0;
    public int camMaxY = Integer.MAX_VALUE;
    /**
     * True until the first updateCamera, which then jumps straight to the target instead of
     * easing.
     */
    public boolean camInit = true;
    /**
     * When false, updateCamera snaps to the target every frame and camSpeed has no effect.
     */
    public boolean camFollow = false;
    public Actor cameraTarget;
    /**
     * Saved by setCameraTarget so playCutscene can hand the camera back when it ends.
     */
    public Actor prevCameraTarget;
    /**
     * Indexed by cutscene id, then by track. Word 0 of a track is an actor index with bit 15 as a
     * disable bit; the rest are five-word keys: tick, x, y, key flags with frame, script switch.
     */
    public short[][][] trackSets;
    public short[][] cutsceneTracks;
    /**
     * One opcode list per track set, run step by step from runTrack while its cutscene plays.
     */
    public short[][] cutsceneScripts;
    public int trackTick = -1;
    public boolean trackDone = true;
    /**
     * triggerIds[i] lists every event id that starts triggerScripts[i]; one trigger can answer
     * several ids.
     */
    public byte[][] triggerIds;
    public short[][] triggerScripts;
    public short[] script;
    public int scriptPos;
    /**
     * While true, runConditionalBlock stops before its next step; opcode 0x25 sets it and
     * runTriggers clears it before each trigger.
     */
    public boolean haltFlag = true;
    /**
     * Saved script and position per nesting level; pushScriptState and popScriptState use
     * stackDepth as the shared index.
     */
    public short[][] scriptStack = new short[8][];
    public int[] savedPos = new int[8];
    public byte stackDepth = 0;
    /**
     * lastGroup through valueJ are returned by readVariable codes 1 to 9; no code in this class
     * writes them.
     */
    public int lastGroup = -1;
    public int lastTypeId = -1;
    public int lastFrame = -1;
    public int lastOtherGroup = -1;
    public int lastOtherTypeId = -1;
    public int lastOtherFrame = -1;
    public int valueH = -1;
    public int valueI = -1;
    public int valueJ = -1;
    /**
     * Reset to -1 at the start of each handleInput; scripts read it as variable 41.
     */
    public static int lastInteraction = -1;
    public Actor leader;
    /**
     * Indexed by hero type, not by team order; rebuildParty links the entries for active members
     * into a follow chain.
     */
    public Actor[] party = new Actor[7];
    public Actor hintActor;
    public Actor sighActor;
    public boolean needsRedraw = false;

    /**
     * levelId picks a file and an entry: file "/s" + levelId / 10 and entry levelId % 10 - 1. For
     * level 23 that is file "/s2", entry 2. Any exception is printed and the partly filled
     * instance is still returned.
     */
    public static Painter2 loadLevel(int levelId, int width, int height) {
        // The rising values passed to renderFrameDelayed during loading mark how far the load has
        // gone.
        GameMenus.renderFrameDelayed(10);
        Painter2 screen = new Painter2();
        GameMenus.renderFrameDelayed(24);
        try {
            String prefix = "/s";
            int fileNum = levelId / 10;
            // prefix.getClass() is String, so the absolute resource path is resolved from the
            // classpath root.
            DataInputStream dis = new DataInputStream(
                    prefix.getClass().getResourceAsStream(prefix + fileNum));
            int offsetCount = dis.readUnsignedShort();
            int levelOffset = 0;

            // All offsets are read even after the wanted one is found, so the stream ends up just
            // past the table. An entry number that matches no index, as with levelId % 10 == 0,
            // leaves the offset at 0.
            for (int j = 0; j < offsetCount; j++) {
                int pos = dis.readInt();
                if (j == (levelId % 10) - 1) {
                    levelOffset = pos;
                }
            }

            // The offset is counted from the end of the offset table, since the whole table has
            // already been consumed.
            dis.skipBytes(levelOffset);
            GameMenus.renderFrameDelayed(30);
            screen.readData(dis);
            // Screen size is set after readData and before loadDependencies, which needs it for
            // the map and camera bounds.
            screen.screenW = width;
            screen.screenH = height;
            dis.close();

            screen.loadDependencies();

            // Makes the last actor layer draw after the top map layer whatever the file said. It
            // needs at least one mark and a loaded map; without them the exception goes to the
            // catch below.
            screen.layerMarks[screen.layerMarks.length - 1] = (byte) (screen.map.layerCount - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screen;
    }

    /**
     * Reads the record sections in fixed order: title, map id, sprite ids, layer marks, strings,
     * actors, track sets, one cutscene script per track set, then triggers. Counts read with
     * readByte are signed, so those sections hold at most 127 entries.
     */
    public void readData(DataInputStream dis) throws IOException {
        title = dis.readUTF();
        mapId = dis.readShort();

        byte spriteCount = dis.readByte();
        spriteIds = new long[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            spriteIds[i] = dis.readLong();
        }
        GameMenus.renderFrameDelayed(35);
        byte markCount = dis.readByte();
        layerMarks = new byte[markCount];
        for (int i = 0; i < markCount; i++) {
            layerMarks[i] = dis.readByte();
        }

        short stringCount = dis.readShort();
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = dis.readUTF();
        }

        GameMenus.renderFrameDelayed(45);
        short count = dis.readShort();
        actorCount = count;
        // Ten spare slots let spawnActor append copies before it has to reallocate.
        actors = new Actor[count + 10];
        sortedActors = new Actor[count + 10];
        drawOrder = new Actor[count + 10];
        for (int i = 0; i < count; i++) {
            actors[i] = new Actor(this);
            actors[i].load(dis);
            // An actor's typeId is its index in actors, so scripts can address it by that number.
            actors[i].typeId = (short) i;
        }

        // The sigh actor is separate from actors and is not counted in actorCount.
        createSigh();

        GameMenus.renderFrameDelayed(55);

        short trackSetCount = dis.readShort();
        trackSets = new short[trackSetCount][][];
        for (int i = 0; i < trackSetCount; i++) {
            byte trackCount = dis.readByte();
            trackSets[i] = new short[trackCount][];
            for (int j = 0; j < trackCount; j++) {
                // Length words count bytes, so halving gives the number of shorts: a length of 10
                // reads 5 words.
                int len = dis.readShort() >> 1;
                trackSets[i][j] = new short[len];
                for (int k = 0; k < len; k++) {
                    trackSets[i][j][k] = dis.readShort();
                }
            }
        }
        GameMenus.renderFrameDelayed(60);

        // There is exactly one cutscene script per track set, so the cutscene id indexes both
        // arrays.
        cutsceneScripts = new short[trackSetCount][];
        for (int i = 0; i < trackSetCount; i++) {
            int len = dis.readShort() >> 1;
            cutsceneScripts[i] = new short[len];
            for (int k = 0; k < len; k++) {
                cutsceneScripts[i][k] = dis.readShort();
            }
        }

        GameMenus.renderFrameDelayed(65);

        // Each trigger is a byte count of ids, the ids, then a byte-length word and the script
        // words.
        short triggerCount = dis.readShort();
        triggerIds = new byte[triggerCount][];
        triggerScripts = new short[triggerCount][];
        for (int i = 0; i < triggerCount; i++) {
            byte idCount = dis.readByte();
            triggerIds[i] = new byte[idCount];
            for (int j = 0; j < idCount; j++) {
                triggerIds[i][j] = dis.readByte();
            }
            int len = dis.readShort() >> 1;
            triggerScripts[i] = new short[len];
            for (int k = 0; k < len; k++) {
                triggerScripts[i][k] = dis.readShort();
            }
        }
        GameMenus.renderFrameDelayed(70);
    }

    /**
     * Needs readData and the screen size first. Builds the map and camera bounds, decides whether
     * the map can be drawn in interleaved mode, loads sprite sheets, binds each actor to its sheet
     * and builds the party. Any Throwable is reported through GameUtils.showError and printed.
     */
    public void loadDependencies() {
        Game.loadingTip = GameUtils.randomBetween(0, Game.loadingTips.length - 1);

        try {
            if (mapId >= 0) {
                GameMenus.renderFrameDelayed(70);
                map = LevelMap.load(mapId, screenW, screenH);
                GameMenus.renderFrameDelayed(75);
                // Example: 40 columns of 16-pixel tiles give mapWidth 640, and with screenW 240
                // camMaxX is 400. A map narrower than the screen gives camMaxX 0.
                mapWidth = map.mapCols * map.tileWidth;
                mapHeight = map.mapRows * map.tileHeight;
                camMaxX = Math.max(0, mapWidth - screenW);
                camMaxY = Math.max(0, mapHeight - screenH);

                // Interleaved mode is chosen only when every map layer up to the first mark (or
                // every layer when there are no marks) is null or of type 2 or 3; drawTiles then
                // draws all map layers at once and redraws upper layers over each actor.
                boolean interleaved = true;
                int lastChecked;
                if (layerMarks.length > 0)
                    lastChecked = layerMarks[0];
                else
                    lastChecked = map.layerCount - 1;
                GameMenus.renderFrameDelayed(77);
                if (map.layers != null) {
                    for (int i = 0; i <= lastChecked; i++)
                        if (map.layers[i] != null && map.layers[i].layerType != 2 && map.layers[i].layerType != 3) {
                            interleaved = false;
                            break;
                        }
                    GameMenus.renderFrameDelayed(78);
                    map.interleaved = interleaved;
                }
            }
            GameMenus.renderFrameDelayed(80);
            sprites = SpriteSheet.loadAll(spriteIds);

            // Reset before actors initialize, so the count covers only this level's actors.
            Actor.chestCount = 0;

            GameMenus.renderFrameDelayed(85);

            for (int i = 0; i < actorCount; i++) {
                // group must be a valid index into sprites, which has one sheet per entry of
                // spriteIds.
                actors[i].sprite = sprites[actors[i].group];
                actors[i].initFromFlags();
                // Sets each actor's stored frame again so its image is built from the sheet just
                // bound.
                actors[i].setFrame(actors[i].frameIndex, true);
            }

            rebuildParty();
            GameMenus.renderFrameDelayed(90);
        } catch (Throwable throwable) {
            GameUtils.showError("loadDepend ", throwable);
            throwable.printStackTrace();
        }
    }

    // 加载资源
    public void loadAssets(boolean showProgress) {
        if (map != null) {
            if (showProgress) {
                GameMenus.renderFrameDelayed(96);
            }
            map.loadTiles();
        }

        try {
            // sprites is null only when loadDependencies failed before loading them; the sheets
            // are then created again here.
            if (sprites == null) {
                if (showProgress) {
                    GameMenus.renderFrameDelayed(97);
                }
                sprites = SpriteSheet.loadAll(spriteIds);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (showProgress) {
            GameMenus.renderFrameDelayed(98);
        }

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].image == null) {
                sprites[i].load();
            }
        }

        if (showProgress) {
            GameMenus.renderFrameDelayed(99);
        }
    }

    // 释放资源
    public void releaseAssets() {
        if (map != null) {
            map.unloadTiles();
        }

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].unload();
            }
        }
    }

    // 清理
    public void clearLevel() {
        if (map != null) {
            map.dispose();
            map = null;
        }

        spriteIds = null;
        layerMarks = null;
        strings = null;

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
        }

        sprites = null;
        actors = null;
        destroySigh();
        sortedActors = null;
        drawOrder = null;
        trackSets = null;
        cutsceneTracks = null;
        cutsceneScripts = null;
        triggerIds = null;
        triggerScripts = null;
        script = null;
        scriptStack = null;
        savedPos = null;
        leader = null;
        party = null;
    }

    /**
     * Paces each pass to at least 80 ms: start is set 80 ms ahead and the thread yields until the
     * clock passes it. Within a pass, keys are read first and released keys cleared only after
     * drawing, so triggers and draws in that pass all see the same key state.
     */
    public void runLevel() {
        GameUtils.playBgmByScene(0);
        onEnter();
        onStart();

        Input input = Game.input;
        Graphics graphics = input.getBackGraphics();

        while (running) {
            long start = System.currentTimeMillis() + 80L;
            Input.updateKeys();
            updateActors();
            drawFrame(graphics);
            drawOverlay(graphics);
            Input.clearReleasedKeys();
            input.flushScreen();

            while (start > System.currentTimeMillis()) {
                Thread.yield();
            }

            // Counted after the frame is shown, so scripts in pass n read n.
            frameCount++;
        }

        // Exit trigger 2 runs before clearLevel, while actors and strings still exist.
        onExit();
        GameMenus.renderFrameDelayed(5);
        clearLevel();
        GameMenus.renderFrameDelayed(7);

        // With Game.gameState 1 the shared LevelMap.current is also dropped.
        if (Game.gameState == 1) {
            LevelMap.current = null;
        }

        GameMenus.renderFrameDelayed(9);
    }

    /**
     * Order matters: the camera moves before sorting and drawing, so actors and map use the same
     * scroll. Effects come after the tiles so a black fill covers them, and the HUD is drawn last.
     */
    public void drawFrame(Graphics graphics) {
        if (!running) {
            return;
        }

        updateCamera();
        sortActors();
        drawTiles(graphics);
        drawEffects(graphics);
        drawLetterbox(graphics);
        drawHud(graphics);
    }

    private void drawOverlay(Graphics graphics) {
    }

    /**
     * Two paths. Interleaved: every map layer is drawn first, then each actor layer, with
     * drawLayer redrawing upper layers over each actor. Otherwise map layer i is drawn, then every
     * actor layer whose mark equals i, so a mark of 2 puts that actor layer between map layers 2
     * and 3.
     */
    public void drawTiles(Graphics graphics) {
        if (map.interleaved) {
            map.drawRange(graphics, 0, map.layerCount - 1);
            // With no marks, every actor is treated as layer 0 and drawn once.
            if (layerMarks.length == 0) {
                drawLayer(graphics, 0);
            }

            for (int i = 0; i < layerMarks.length; i++) {
                drawLayer(graphics, i);
            }
        } else {
            for (int i = 0; i < map.layerCount; i++) {
                map.drawLayer(graphics, i);

                for (int j = 0; j < layerMarks.length; j++) {
                    if (layerMarks[j] == i) {
                        drawLayer(graphics, j);
                    }
                }
            }

            if (layerMarks.length == 0) {
                drawLayer(graphics, 0);
            }
        }

        // The foreground goes over everything drawn above.
        map.drawForeground(graphics);

        // The clip is saved as a fixed 240 by 320 rectangle, independent of screenW and screenH.
        Game.input.saveClip(graphics, 0, 0, 240, 320);
    }

    /**
     * layer is an actor layer number matched against actor.direction; drawOrder is already sorted
     * by posY, so actors lower on the screen are drawn last, over higher ones.
     */
    public void drawLayer(Graphics graphics, int layer) {

        for (int i = 0; i < drawCount; i++) {
            Actor actor = drawOrder[i];

            if (actor == null || actor.direction != layer) {
                continue;
            }

            actor.draw(graphics, camX, camY);

            // In interleaved mode the map layers above the actor's mark are redrawn over it: kind
            // 2 as tiles, kind 0 as tile sprites. actor.direction must then index layerMarks.
            if (map.interleaved && layerMarks.length != 0) {
                for (int j = layerMarks[actor.direction] + 1; j < map.layerCount; j++) {
                    if (map.layers[j].layerType == 2) {
                        actor.drawTileLayer(j, graphics);
                    } else if (map.layers[j].layerType == 0) {
                        actor.drawTileSprite(j, graphics);
                    }
                }
            }
        }
    }

    /**
     * Draws equal black bars at top and bottom. openBars and closeBars animate barHeight; with
     * screenH 320 the bars reach 53 pixels each.
     */
    public void drawLetterbox(Graphics graphics) {
        if (barHeight <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, barHeight);
        graphics.fillRect(0, screenH - barHeight, screenW, barHeight);
    }

    /**
     * Picks what the HUD arrow points at: the actor set by opcode 0x57 when it was set in the
     * current map, otherwise the first actor flagged 0x40000 whose route condition holds,
     * otherwise none (-1).
     */
    public void findTargetMarker() {
        if (markerScene == Game.currentMap) {
            System.out.println("目标就在当前场景里" + markerId);
            markerIndex = markerId;
            return;
        }

        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor != null && (actor.flags & 0x40000) != 0 && actor.checkRouteCondition()) {
                System.out.println("目标不在当前场景,指向路标 " + actor.sprite.imageType + " id=" + actor.typeId);
                markerIndex = i;
                return;
            }
        }

        markerIndex = -1;
    }

    /**
     * Skipped while the screen is blacked out by flag bit 0 or while a cutscene track is running
     * (trackDone false).
     */
    private void drawHud(Graphics graphics) {
        if ((flags & 1) != 0) {
            return;
        }

        if (!trackDone) {
            return;
        }
        // 画地图名称
        if (titleShown) {
            Game.input.drawOutlinedTextDefault(graphics, title, 10, 20, 0, new int[] { 0xffffff, 0x933305 });
        }

        // The arrow needs a valid marker index and a leader; either one missing skips it.
        if (markerIndex >= 0 && markerIndex < actors.length && leader != null) {
            Painter.drawTargetArrow(graphics, actors[markerIndex], leader);
        }

        if (fadeActive) {
            Painter.drawEmpty(graphics, 100);
        }
    }

    /**
     * bit is a bit position, so setFlag(4, true) sets 0x10 and turns the HUD light on. The HUD copies
     * are refreshed on every call.
     */
    public void setFlag(int bit, boolean on) {
        if (on) {
            flags |= 1 << bit;
        } else {
            flags &= ~(1 << bit);
        }
        Painter.setStreakOn((flags & 2) != 0);
        Painter.setSnowOn((flags & 4) != 0);
        Painter.setLightOn((flags & 0x10) != 0);
    }

    /**
     * The black fill for flag bit 0 is drawn after the tiles and before the HUD. The tint needs
     * alpha support and a positive setting 3, and flag 0x40 picks the 0xccffff00 color over the
     * black one even when 0x20 is also set.
     */
    public void drawEffects(Graphics graphics) {
        if ((flags & 1) != 0) {
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, screenW, screenH);
        }

        if ((flags & 0x100) != 0) {
            Painter.drawLetterbox(graphics);
        }

        Painter.drawWeather(graphics);

        if (((flags & 0x20) != 0 || (flags & 0x40) != 0) && Input.alphaSupported
                && GameMenus.getSetting(3) > 0) {
            Painter.drawInsetBoxPanel(graphics, (flags & 0x40) != 0 ? 0xccffff00 : 0xcc000000, 0, 0, screenW, screenH,
                    false);
        }
    }

    /**
     * Eases the camera toward targetCamX and targetCamY, which center the camera target on screen.
     * Example: camX 0, target 20, camSpeed 8 gives 8, 16, then 20, since overshoot is clamped. The
     * target is not clamped; setCameraPosition clamps only the result to the map bounds.
     */
    public void updateCamera() {
        if (cameraTarget != null) {
            targetCamX = cameraTarget.posX - (screenW >> 1);
            targetCamY = cameraTarget.posY - (screenH >> 1);
        }
        if (camX < targetCamX) {
            camX += camSpeed;
            if (camX > targetCamX) {
                camX = targetCamX;
            }
        }
        if (camX > targetCamX) {
            camX -= camSpeed;
            if (camX < targetCamX) {
                camX = targetCamX;
            }
        }
        if (camY < targetCamY) {
            camY += camSpeed;
            if (camY > targetCamY) {
                camY = targetCamY;
            }
        }
        if (camY > targetCamY) {
            camY -= camSpeed;
            if (camY < targetCamY) {
                camY = targetCamY;
            }
        }
        // The first call and any call with camFollow false jump straight to the target, overriding
        // the easing above.
        if (camInit || (!camFollow)) {
            camX = targetCamX;
            camY = targetCamY;
            camInit = false;
        }
        setCameraPosition(camX, camY);
    }

    /**
     * One game tick: map animation, input handling (which can run trigger 8 and open menus), the
     * tick trigger 3, then every alive actor from the highest index down.
     */
    public void updateActors() {

        if (map != null) {
            map.update();
        }
        handleInput();
        onTick();
        // Actors run from the highest index down. When Game.currentScreen is null the rest of this pass
        // and the whole second pass are skipped.
        for (int i = actorCount - 1; i >= 0; i--) {

            if (Game.currentScreen == null) {
                return;
            }
            Actor actor = actors[i];
            if (actor.alive) {
                actor.move();
                actor.update();
                actor.updateAnimation();
            }
        }

        // Actors with flag 0x80000 move a second time and push the leader and its parents back
        // after everyone else has updated.
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor actor = actors[i];
            if ((actor.flags & 0x80000) != 0 && actor.alive) {
                actor.move();
                actor.blockParty();
            }
        }
    }

    /**
     * Animates the map and alive actors without moving them or running triggers; the blocking wait
     * loops use it so the scene keeps animating while a script waits.
     */
    public void refreshActors() {

        if (map != null) {
            map.update();
        }
        for (int i = actorCount - 1; i >= 0; i--) {

            Actor actor = actors[i];
            if (actor.alive) {
                actor.updateAnimation();
            }
        }
    }

    /**
     * First collects alive actors in index order, then insertion-sorts the on-screen visible ones
     * into drawOrder by ascending posY. Example: posY 30, 10, 20 give draw order 10, 20, 30. An
     * actor with the same posY as one already placed goes before it.
     */
    public void sortActors() {

        visibleCount = 0;

        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];

            if (actor == null) {
                continue;
            }

            if (actor.alive) {
                sortedActors[visibleCount++] = actor;
            } else if (actor.onScreen && actor.alive) {
                sortedActors[visibleCount++] = actor;
            }
        }

        drawCount = 0;

        for (int i = 0; i < visibleCount; i++) {
            Actor actor = sortedActors[i];

            if (!actor.onScreen) {
                continue;
            }

            if (!actor.visible) {
                continue;
            }

            int pos;

            // Stops at the first entry whose posY is not smaller than the new actor's; that entry
            // and the rest shift one place right.
            for (pos = 0; pos < drawCount && drawOrder[pos].posY < actor.posY; pos++)
                ;

            for (int j = drawCount; j > pos; j--) {
                drawOrder[j] = drawOrder[j - 1];
            }

            drawOrder[pos] = actor;
            drawCount++;
        }

    }

    /**
     * Saves the previous target only one level deep; a second call before a restore loses the
     * first target.
     */
    public void setCameraTarget(Actor actor) {
        prevCameraTarget = cameraTarget;
        cameraTarget = actor;
    }

    /**
     * Clamps to camMinX..camMaxX and camMinY..camMaxY; before a map is loaded the maxima are
     * Integer.MAX_VALUE, so only the minimum of 0 applies.
     */
    public void setCameraPosition(int x, int y) {
        camX = GameUtils.clamp(x, camMinX, camMaxX);
        camY = GameUtils.clamp(y, camMinY, camMaxY);
        if (map != null) {
            map.setScroll(camX, camY);
        }
    }

    /**
     * Searches from the highest index down and returns the first actor of the group. With
     * excludeAlive true only dead actors match, which spawnActor and opcodes 0x17 and 0x18 use to
     * find a slot to reuse; returns null when none match.
     */
    public Actor findActor(int group, boolean excludeAlive) {
        Actor actor = null;
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            if (actors[idx] != null) {
                if ((actors[idx].group == group)
                        && (!excludeAlive || !actors[idx].alive)) {
                    actor = actors[idx];
                    break;
                }
            }
        }

        return actor;
    }

    /**
     * Revives and shows the actor at (x, y), saving the old position in prevX and prevY. A null
     * actor is ignored.
     */
    public void placeActor(Actor actor, int frame, int x, int y) {
        if (actor == null) {
            return;
        }

        actor.alive = true;
        actor.visible = true;
        actor.onScreen = true;
        actor.setFrame(frame, true);

        actor.prevX = actor.posX;
        actor.prevY = actor.posY;
        actor.posX = x;
        actor.posY = y;

        // Only frames below 8 reset the leader's mode, direction and party chain; playCutscene
        // likewise folds the leader's frame into 0..7.
        if (actor == leader && frame < 8) {
            actor.applyTileEffect();
            Actor.mode = 0;
            actor.direction = 1;
            rebuildParty();
        }

        // Actors flagged 0x800 restart their patrol at speed 2, unalerted, with an attack box from
        // -32 to 32 on both axes, a 64 by 64 square around the actor.
        if ((actor.flags & 0x800) != 0) {
            actor.moveSpeed = 2;
            actor.alerted = false;
            actor.setupPatrol();
            actor.attackBox[0] = -32;
            actor.attackBox[1] = -32;
            actor.attackBox[2] = 32;
            actor.attackBox[3] = 32;
        }

    }

    public Actor spawnActor(Actor source, int frame, int x,
            int y) {
        // A dead actor of the same group is reused with its old typeId. Otherwise a copy is
        // appended, growing actors and the sort arrays by 10 when full, and its typeId is its new
        // index.
        Actor actor = findActor(source.group, true);
        if (actor == null) {
            actor = source.copy();
            // Growth example: 12 used slots in a 12-slot array become 22 slots. sortedActors and
            // drawOrder are reallocated empty, which is enough because sortActors refills them
            // every frame.
            if (actors.length == actorCount) {
                Actor[] newActors = new Actor[actorCount + 10];
                System.arraycopy(actors, 0, newActors, 0, actors.length);
                actors = null;
                actors = newActors;
                sortedActors = new Actor[actors.length];
                drawOrder = new Actor[actors.length];
            }
            actor.typeId = (short) actorCount;
            actors[actorCount] = actor;
            actorCount++;
        }

        placeActor(actor, frame, x, y);
        return actor;
    }

    /**
     * Plays a cutscene as a blocking loop with its own 80 ms pacing. Actors flagged 0x800 are
     * hidden, the first track's actor takes the camera, and the cutscene's opcode list runs key by
     * key from runTrack until the first track passes its last key.
     */
    public void playCutscene(boolean withBars, int cutsceneId) {
        Input input = Game.input;
        Graphics graphics = input.getBackGraphics();

        Actor.mode = 0;

        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x800) != 0) {
                actors[i].visible = false;
            }
        }

        if (leader != null) {
            leader.applyTileEffect();
            leader.frameIndex %= 8;
            leader.direction = 1;
        }

        cutsceneTracks = trackSets[cutsceneId];
        trackTick = 0;
        trackDone = false;
        prepareTracks(cutsceneTracks);
        // The calling script is saved so the cutscene's own opcode list can take over script.
        // Starting at 1 leaves word 0 unread, and each key step then skips a length word and reads
        // the opcode after it.
        pushScriptState();
        script = cutsceneScripts[cutsceneId];
        scriptPos = 1;

        if (withBars) {
            openBars(graphics);
        }

        // Only runTracks and drawing run here: no input, no actor update and no tick trigger until
        // trackDone is set by the first track.
        while (!trackDone) {
            long start = System.currentTimeMillis() + 80L;
            runTracks(cutsceneTracks, trackTick++);
            drawFrame(graphics);
            input.flushScreen();

            while (start > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // When Game.gameState is 1 after the loop, closing the bars, popping the script state,
        // restoring the party and camera and clearing keys are all skipped.
        if (Game.gameState == 1) {
            return;
        }

        if (withBars) {
            closeBars(graphics);
        }

        // Patrol actors hidden at the start get a new random idle time of 30 plus randomUpTo(150).
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x800) != 0) {
                actors[i].idleTicks = GameUtils.randomUpTo(150) + 30;
            }
        }

        popScriptState();
        rebuildParty();
        setCameraTarget(prevCameraTarget);
        Input.clearReleasedKeys();
    }

    /**
     * Clears the disable bit on every track so all of them run, and points the camera at the first
     * track's actor; runTrack treats that track as the primary one.
     */
    public void prepareTracks(short[][] tracks) {
        for (int i = 0; i < tracks.length; i++) {
            tracks[i][0] &= 0x7fff;
            Actor actor = actors[tracks[i][0]];

            if (i == 0) {
                setCameraTarget(actor);
            }
        }
    }

    /**
     * Grows both bars by 2 pixels per 80 ms frame up to screenH / 6, redrawing the scene each
     * step. With screenH 320 the limit is 53, reached after 27 steps, the last clamped from 54.
     * When the screen is blacked out the bars are set at once.
     */
    public void openBars(Graphics g) {
        barHeight = 0;
        if ((flags & 1) != 0) {
            barHeight = screenH / 6;
            return;
        }

        while (barHeight < screenH / 6) {
            barHeight += 2;

            if (barHeight > screenH / 6) {
                barHeight = screenH / 6;
            }
            drawFrame(g);
            Game.input.flushScreen();
            Game.sleep(80L);
        }

    }

    /**
     * Shrinks the bars by 2 per frame until 0; from 53 the last step goes to -1 and is clamped to
     * 0.
     */
    public void closeBars(Graphics g) {
        if ((flags & 1) != 0) {
            barHeight = 0;
            return;
        }

        while (barHeight > 0) {
            barHeight -= 2;

            if (barHeight < 0) {
                barHeight = 0;
            }
            drawFrame(g);
            Game.input.flushScreen();
            Game.sleep(80L);
        }

    }

    /**
     * Advances the map animation once, then every track at the same tick; only index 0 is primary.
     */
    public void runTracks(short[][] tracks, int tick) {
        if (map != null) {
            map.update();
        }
        for (int i = 0; i < tracks.length; i++) {
            runTrack(tracks[i], tick, i == 0 ? true : false);

        }
    }

    /**
     * Finds the last key at or before tick (prevIndex) and the first key after it (nextIndex),
     * then sets the actor's flags, frame and position from them. It assumes the first key's tick
     * is not later than tick.
     */
    public void runTrack(short[] track, int tick, boolean primary) {
        if ((track[0] & 0x8000) != 0) {
            return;
        }

        Actor actor = actors[track[0]];
        int prevIndex = -1;
        int nextIndex = -1;

        for (int i = 1; i < track.length; i += 5) {
            if (tick < track[i + 0]) {
                nextIndex = i;
                break;
            }

            prevIndex = i;
        }

        // Key flag bits: 0x4000 kills the actor, 0x8000 hides it (otherwise it is shown and marked
        // on screen), 0x2000 mirrors, 0x1000 flips, and the low byte is the frame.
        short keyFlags = track[prevIndex + 3];
        if ((keyFlags & 0x4000) != 0) {
            actor.alive = false;
        }

        if ((keyFlags & 0x8000) != 0) {
            actor.visible = false;
        } else {
            actor.visible = true;
            actor.onScreen = true;
        }

        if ((keyFlags & 0x2000) != 0) {
            actor.mirrored = true;
        } else {
            actor.mirrored = false;
        }

        if ((keyFlags & 0x1000) != 0) {
            actor.flipped = true;
        } else {
            actor.flipped = false;
        }

        int newX = actor.posX;
        int newY = actor.posY;

        // Moves a fraction of the remaining distance each tick so the actor lands on the next
        // key's point when it arrives. Example: x 100, next key x 140 at tick 10, current tick 6
        // gives 100 + 40 / 4 = 110. Integer division drops remainders until the last tick, where
        // the divisor is 1.
        if (nextIndex > 0) {
            newX += (track[nextIndex + 1] - newX) / (track[nextIndex + 0] - tick);
            newY += (track[nextIndex + 2] - newY) / (track[nextIndex + 0] - tick);
        }

        int keyFrame = track[prevIndex + 3] & 0xff;
        int frames = tick - track[prevIndex + 0];

        // The frame is reset and the animation stepped once per tick since the key, so the frame
        // shown matches continuous playback from the key's tick.
        actor.setFrame(keyFrame, true);
        for (int k = 0; k < frames; k++) {
            actor.updateAnimation();
        }
        actor.posX = newX;
        actor.posY = newY;

        // A key whose fifth word is not negative runs the next opcode of script on its own tick.
        // The value only switches this on: opcodes are taken in order, shared by all tracks of the
        // set.
        if (track[prevIndex + 4] > -1 && tick == track[prevIndex + 0]) {
            scriptPos++;
            executeOpcode(script[scriptPos++]);
        }

        // Only the primary track ends the cutscene, when it has no later key. Keys one tick apart
        // or less set map.reachedEnd.
        if (primary) {
            if (nextIndex < 0) {
                trackDone = true;
            } else if (track[nextIndex + 0] - track[prevIndex + 0] <= 1) {
                map.reachedEnd = true;
            }
        }

    }

    /**
     * Runs every trigger whose id list contains id, once per matching entry, so an id listed twice
     * runs the trigger twice. Each run saves the caller's script and position, so triggers can
     * fire from inside another script, as the battle opcode does with trigger 13.
     */
    public void runTriggers(int id) {
        if (triggerIds == null) {
            return;
        }

        for (int i = 0; i < triggerIds.length; i++) {
            for (int j = 0; j < triggerIds[i].length; j++) {
                if (id == triggerIds[i][j]) {
                    pushScriptState();
                    script = triggerScripts[i];
                    // A trigger script starts with its condition at word 0, unlike a cutscene
                    // script, which starts at 1.
                    scriptPos = 0;
                    haltFlag = false;
                    runConditionalBlock();
                    popScriptState();
                }
            }
        }

    }

    /**
     * Holds at most eight saved states; nesting deeper than that indexes past the arrays. Every
     * push must be matched by one popScriptState.
     */
    public void pushScriptState() {
        scriptStack[stackDepth] = script;
        savedPos[stackDepth] = scriptPos;
        stackDepth++;
    }

    public void popScriptState() {
        stackDepth--;
        script = scriptStack[stackDepth];
        scriptPos = savedPos[stackDepth];
    }

    /**
     * Layout: a condition, a step count, then each step as a length word (skipped) followed by the
     * opcode and its operands. A false condition returns right after the condition, so the step
     * count is never read.
     */
    public void runConditionalBlock() {
        if (!evalCondition()) {
            return;
        }

        int stepCount = readOpcodeArg();

        for (int i = 0; i < stepCount; i++) {
            if (haltFlag) {
                break;
            }
            scriptPos++;
            executeOpcode(script[scriptPos++]);
        }
    }

    /**
     * Mode 0 compares two operands. Example words 0, 2, 5, 2, 0, 10 read mode 0, Game variable 5,
     * operator 2 (<) and literal 10. Modes 1 and 2 or higher read a count and that many nested
     * conditions, combined with AND or OR.
     */
    public boolean evalCondition() {
        boolean result = false;
        int mode = readOpcodeArg();

        if (mode == 0) {
            int a = readIntArg();
            int op = readOpcodeArg();
            int b = readIntArg();

            switch (op) {
                case 0: // ==
                    result = (a == b) ? true : false;
                    break;
                case 1: // !=
                    result = (a != b) ? true : false;
                    break;
                case 2: // <
                    result = (a < b) ? true : false;
                    break;
                case 3: // >
                    result = (a > b) ? true : false;
                    break;
                case 4: // <=
                    result = (a <= b) ? true : false;
                    break;
                case 5: // >=
                    result = (a >= b) ? true : false;
                    break;
                default:
                    result = false;
            }
        } else if (mode == 1) {
            // &&
            result = true;
            int count = readOpcodeArg();
            // Every subcondition is evaluated even once the result is settled, because each
            // consumes its own words; stopping early would leave scriptPos inside the remaining
            // operands.
            for (int i = 0; i < count; i++) {
                if (!evalCondition()) {
                    result = false;
                }
            }
        } else {
            // ||
            result = false;
            int count = readOpcodeArg();
            // As with AND, every subcondition is read even after one is true, so scriptPos ends
            // past all of them.
            for (int i = 0; i < count; i++) {
                if (evalCondition()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Every operand reader goes through here, so each word read moves scriptPos by one.
     */
    public int readOpcodeArg() {
        return script[scriptPos++];
    }

    public boolean readBoolArg() {
        return readIntArg() == 1;
    }

    /**
     * kind 1 reads a built-in variable, kind 2 a Game variable, and any other kind returns code as
     * a literal. Example: kind 0 with code 7 gives 7.
     */
    public int readValue(int kind, int code) {

        switch (kind) {
            case 1:
                return readVariable(code);
            case 2:
                return Game.getVar(code);
            default:
                break;
        }
        return code;
    }

    /**
     * An operand is always two words, kind then code.
     */
    public int readIntArg() {
        return readValue(readOpcodeArg(), readOpcodeArg());
    }

    /**
     * Reads an operand's kind and returns its code unresolved, used where the code names the
     * variable to write.
     */
    public int skipArgs() {
        readOpcodeArg();
        return readOpcodeArg();
    }

    public String readString() {
        return strings[readIntArg()];
    }

    /**
     * Indexes outside actors give null instead of an exception.
     */
    public Actor readTargetActor() {
        int index = readIntArg();
        return index < 0 || index >= actors.length ? null : actors[index];
    }

    /**
     * Consumes a kind word and writes value to the Game variable named by the next word.
     */
    public void storeResult(int value) {
        readOpcodeArg();
        int resultVar = readOpcodeArg();
        Game.setVar(resultVar, value);
    }

    /**
     * Built-in variables. Codes not listed, such as 30, return the code itself, matching the
     * literal case of readValue.
     */
    public int readVariable(int code) {

        switch (code) {
            case 0:
                return frameCount;
            case 1:
                return lastGroup;
            case 2:
                return lastTypeId;
            case 3:
                return lastFrame;
            case 4:
                return lastOtherGroup;
            case 5:
                return lastOtherTypeId;
            case 6:
                return lastOtherFrame;
            case 7:
                return valueH;
            case 8:
                return valueI;
            case 9:
                return valueJ;
            case 10: // 10-23: key states
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Code 10 tests key mask 1, code 12 mask 4, and code 22 mask 4096, the mask
                // handleInput uses for the shop.
                if (Input.isKeyPressed(1 << (code - 10))) {
                    return 0x1;
                } else {
                    return 0;
                }
            case 24: // 屏幕宽
                return 240;
            case 25: // 屏幕高
                return 320;
            case 26:
                return 0;
            case 27:
                return 0;
            case 28:
                return 0;
            case 29:
                return 50;
            case 31:
                return Game.battleCount;
            case 32:
                return Game.wins;
            case 33:
                return Game.team.getMoney();
            case 34:
                // Losses are derived as battles fought minus wins.
                return Game.battleCount - Game.wins;
            case 35:
                return Game.lastBattleTurns;
            case 36:
                return Game.flawlessWins;
            case 37:
                return Game.flees;
            case 38:
                return Game.getScore();
            case 39:
                return Game.canFly ? 1 : 0;
            case 40:
                return Game.flagF ? 1 : 0;
            case 41:
                return lastInteraction;
            default:
                break;
        }
        return code;
    }

    public void skipScriptWords(int size) {
        scriptPos += size;
    }

    /**
     * Skips a block without running it: a kind word, a count, then per entry a byte-length word
     * and that many bytes. An entry length of 6 skips 3 words after its length word.
     */
    public void skipTable() {
        readOpcodeArg();
        int count = readOpcodeArg();

        for (int idx = 0; idx < count; idx++) {
            int size = readOpcodeArg() >> 1;
            skipScriptWords(size);
        }
    }

    /**
     * Reads the opcode's operands from script in a fixed order for each code; any opcode that
     * reads the wrong count leaves every later opcode misaligned. Codes above 0x35 are passed on,
     * and codes with no case read nothing.
     */
    public void executeOpcode(int code) {
        if (code > 0x35) {
            executeExtendedOpcode(code);
            return;
        }

        switch (code) {
            case 0x00: // DelayFrame
                int delayFrame = readIntArg();
                if (delayFrame == 0) {
                    break;
                }
                Game.sleep(delayFrame);
                break;
            case 0x01: // SetInt
                int setKind = readOpcodeArg();
                int setTarget = readOpcodeArg();
                // Only Game variables (kind 2) can be written; other kinds skip the value
                // operand's two words so the stream stays aligned.
                if (setKind == 2) {
                    Game.setVar(setTarget, readIntArg());
                } else {
                    skipScriptWords(2);
                }
                break;
            case 0x02: // SetRandom
                int randomKind = readOpcodeArg();
                int randomTarget = readOpcodeArg();
                if (randomKind == 2) {
                    int randomMin = readIntArg();
                    int randomMax = readIntArg();
                    Game.setVar(randomTarget, GameUtils.randomBetween(randomMin, randomMax));
                } else {
                    // Four words cover the min and max operands.
                    skipScriptWords(4);
                }
                break;
            case 0x03: // Arithmetic
                int arithKind = readOpcodeArg();
                int arithTarget = readOpcodeArg();
                if (arithKind == 2) {
                    int leftOperand = readIntArg();
                    int op = readIntArg();
                    int rightOperand = readIntArg();
                    Game.setVar(arithTarget, computeArith(leftOperand, op, rightOperand));
                } else {
                    // Six words cover the left operand, operator and right operand.
                    skipScriptWords(6);
                }
                break;

            // Layout: one ignored word, a condition, the then-block and the else-block, each block
            // being a kind word, a step count and steps of a length word plus opcode. The false
            // path skips the then-block with skipTable and runs the else-block; the true path runs
            // the then-block and skips the else-block.
            case 0x04: // IfElse
                readOpcodeArg();

                if (!evalCondition()) {
                    skipTable();
                    readOpcodeArg();
                    int elseBlockCount = readOpcodeArg();
                    for (int k = 0; k < elseBlockCount; k++) {
                        readOpcodeArg();
                        executeOpcode(readOpcodeArg());
                    }
                    break;
                } else {
                    readOpcodeArg();
                    int thenBlockCount = readOpcodeArg();
                    for (int k = 0; k < thenBlockCount; k++) {
                        readOpcodeArg();
                        executeOpcode(readOpcodeArg());
                    }
                }
                skipTable();

                break;

            case 0x06: // CamSetTarget
                int cameraIndex = readIntArg();
                setCameraTarget(actors[cameraIndex]);
                break;
            case 0x07: // ControlActor
                int leaderIndex = readIntArg();
                // Control moves to the actor and the camera follows it; rebuildParty may later put
                // the first team member back.
                leader = actors[leaderIndex];
                setCameraTarget(leader);
                break;
            case 0x08: // ActorSetPos
                int placedIndex = readIntArg();
                int placedFrame = readIntArg();
                int placedX = readIntArg();
                int placedY = readIntArg();
                placeActor(actors[placedIndex], placedFrame, placedX, placedY);
                break;
            case 0x09: // ActorShow
                int shownIndex = readIntArg();
                actors[shownIndex].alive = true;
                actors[shownIndex].visible = true;
                int shownFrame = readIntArg();
                // Unlike ActorSetPos, this passes false to setFrame and leaves position and
                // onScreen as they are.
                actors[shownIndex].setFrame(shownFrame, false);
                break;
            case 0x0a: // GetActorFrame
                readOpcodeArg();
                int frameVar = readOpcodeArg();
                int frameSourceIndex = readIntArg();
                Game.setVar(frameVar, actors[frameSourceIndex].frameIndex);
                break;
            case 0x0b: // ActorSetTargetPos
                int relocatedIndex = readIntArg();
                // Only the position changes; frame, visibility and patrol state are left alone,
                // unlike placeActor.
                actors[relocatedIndex].prevX = actors[relocatedIndex].posX;
                actors[relocatedIndex].prevY = actors[relocatedIndex].posY;
                int newX = readIntArg();
                actors[relocatedIndex].posX = newX;
                int newY = readIntArg();
                actors[relocatedIndex].posY = newY;
                break;
            case 0x0c: // ActorGetPos
                readOpcodeArg();
                int xVar = readOpcodeArg();
                readOpcodeArg();
                int yVar = readOpcodeArg();
                int posSourceIndex = readIntArg();
                // Either destination being variable 0 prints a diagnostic, but both values are
                // still written.
                if (xVar == 0 || yVar == 0) {
                    System.out.println("这里好像写错了,GetActorPosition " + xVar + " " + yVar + "  " + posSourceIndex);
                }
                Game.setVar(xVar, actors[posSourceIndex].posX);
                Game.setVar(yVar, actors[posSourceIndex].posY);
                break;
            case 0x0d: // SetActorFlag
                int flagTargetIndex = readIntArg();
                int flagIndex = readIntArg();
                int flagOn = readIntArg();
                actors[flagTargetIndex].setFlag(flagIndex, flagOn != 0);
                break;
            case 0x0e: // GetActorFlag
                readOpcodeArg();
                int flagVar = readOpcodeArg();
                int flagSourceIndex = readIntArg();
                Game.setVar(flagVar, actors[flagSourceIndex].getFlag(readIntArg()) ? 1 : 0);
                break;
            case 0x0f: // SetActorParam
                int paramTargetIndex = readIntArg();
                int paramIndex = readIntArg();
                int paramValue = readIntArg();

                actors[paramTargetIndex].setParam(paramIndex, paramValue);
                break;
            case 0x10: // GetActorParam
                readOpcodeArg();
                int paramVar = readOpcodeArg();
                int paramSourceIndex = readIntArg();
                int sourceParamIndex = readIntArg();
                Game.setVar(paramVar, actors[paramSourceIndex].getParam(sourceParamIndex));
                break;
            case 0x11: // ActorMoveTo
                int moverIndex = readIntArg();
                // The velocity on each axis points toward the target at moveSpeed; an axis already
                // at the target gets the negative sign.
                actors[moverIndex].setFlag(0x400, true);
                actors[moverIndex].targetX = readIntArg();
                actors[moverIndex].targetY = readIntArg();

                actors[moverIndex].moveSpeed = readIntArg();
                if (actors[moverIndex].posX < actors[moverIndex].targetX) {
                    actors[moverIndex].velX = Math.abs(actors[moverIndex].moveSpeed);
                } else {
                    actors[moverIndex].velX = -Math.abs(actors[moverIndex].moveSpeed);
                }

                if (actors[moverIndex].posY < actors[moverIndex].targetY) {
                    actors[moverIndex].velY = Math.abs(actors[moverIndex].moveSpeed);
                } else {
                    actors[moverIndex].velY = -Math.abs(actors[moverIndex].moveSpeed);
                }
                break;
            case 0x12: // ActorMoveTo, then wait until it arrives
                int awaitedMoverIndex = readIntArg();
                actors[awaitedMoverIndex].setFlag(0x400, true);
                actors[awaitedMoverIndex].targetX = readIntArg();
                actors[awaitedMoverIndex].targetY = readIntArg();
                actors[awaitedMoverIndex].moveSpeed = readIntArg();

                if (actors[awaitedMoverIndex].posX < actors[awaitedMoverIndex].targetX) {
                    actors[awaitedMoverIndex].velX = Math.abs(actors[awaitedMoverIndex].moveSpeed);
                } else {
                    actors[awaitedMoverIndex].velX = -Math.abs(actors[awaitedMoverIndex].moveSpeed);
                }

                if (actors[awaitedMoverIndex].posY < actors[awaitedMoverIndex].targetY) {
                    actors[awaitedMoverIndex].velY = Math.abs(actors[awaitedMoverIndex].moveSpeed);
                } else {
                    actors[awaitedMoverIndex].velY = -Math.abs(actors[awaitedMoverIndex].moveSpeed);
                }

                // Blocks the script and the scene update until the actor reports getFlag(1024)
                // false; 1024 is the same value passed to setFlag above.
                waitWhileMoving(actors[awaitedMoverIndex]);
                break;
            case 0x13: // ActorPlayAndWait
                int playedIndex = readIntArg();
                actors[playedIndex].alive = true;
                actors[playedIndex].visible = true;
                int playedFrame = readIntArg();
                actors[playedIndex].setFrame(playedFrame, true);
                // Blocks until the actor's animation sets finished, keeping other actors animated
                // through refreshActors.
                waitUntilDone(actors[playedIndex]);
                break;
            // Opcodes 0x14 and 0x15 read the same operands and both spawn a copy or reuse a dead
            // actor of the source's group.
            case 0x14: // ActorCopy
                Actor copySource = actors[readIntArg()];
                int copyFrame = readIntArg();
                int copyX = readIntArg();
                int copyY = readIntArg();

                spawnActor(copySource, copyFrame, copyX, copyY);
                break;
            case 0x15: // ActorCopy
                Actor actor = actors[readIntArg()];
                int spawnFrame = readIntArg();
                int spawnX = readIntArg();
                int spawnY = readIntArg();
                spawnActor(actor, spawnFrame, spawnX, spawnY);
                break;
            case 0x16: // ActorRemove
                int removedIndex = readIntArg();
                actors[removedIndex].setAlive(false);
                break;
            case 0x17: // FindActorIndex // 查找角色的索引
                readOpcodeArg();
                int freeIndexVar = readOpcodeArg();
                int groupMemberIndex = readIntArg();
                // Stores the typeId of a dead actor in the same group as the given one, or -1 when
                // every one is alive.
                Actor result = findActor(actors[groupMemberIndex].group, true);
                Game.setVar(freeIndexVar, result == null ? -1 : result.typeId);
                break;
            case 0x18: // FindActorIndex2
                readOpcodeArg();
                int groupIndexVar = readOpcodeArg();
                int searchGroup = readIntArg();
                Actor groupActor = findActor(searchGroup, true);

                Game.setVar(groupIndexVar, groupActor == null ? -1 : groupActor.typeId);
                break;
            case 0x19: // PlayCutscene
                boolean cutsceneBars = readIntArg() == 1;
                int cutsceneId = readIntArg();
                playCutscene(cutsceneBars, cutsceneId);
                break;
            case 0x1a: // SetViewport
                int targetMap = readIntArg();
                int targetX = readIntArg();
                int targetY = readIntArg();
                int targetDir = readIntArg();
                Game.enterMap(targetMap, targetX, targetY, targetDir);
                break;
            // The scene is drawn first so the dialog appears over the current frame.
            case 0x1b: // Dialog
                drawFrame(Game.gfx);
                int portraitIndex = readIntArg();
                // The first string goes to showMessage as the message and the second as the
                // speaker. A portraitIndex of 0 or more shows actors[portraitIndex] with the dialog.
                String dialogText = strings[readIntArg()];
                String speaker = strings[readIntArg()];
                int portraitFrame = readIntArg();

                showMessage(portraitIndex, portraitFrame, speaker, dialogText);
                break;
            case 0x1c: // TextBox
                drawFrame(Game.gfx);
                int boxDuration = readIntArg();
                String boxText = this.strings[readIntArg()];
                GameMenus.showMessage(boxText, boxDuration, this);
                break;
            case 0x1d: // ShowGrid
                drawFrame(Game.gfx);
                boolean vertical = readIntArg() == 1;
                String gridText = strings[readIntArg()];
                // Both dimensions are 150, the smaller of 150 and 240.
                int gridSize = Math.min(150, 240);
                String colorHexA = readString();
                // A value starting with '#' loses its first and last character before parsing, so
                // it needs one trailing character after the digits; a value without '#' is parsed
                // whole as hex. Text that is not hex throws NumberFormatException out of this
                // method.
                if (colorHexA.startsWith("#")) {
                    colorHexA = colorHexA.substring(1,
                            colorHexA.length() - 1);
                }
                int colorA = Integer.parseInt(colorHexA, 16);
                String colorHexB = readString();
                if (colorHexB.startsWith("#")) {
                    colorHexB = colorHexB.substring(1,
                            colorHexB.length() - 1);
                }

                int colorB = Integer.parseInt(colorHexB, 16);
                GameMenus.drawTextBlock(this, gridText, gridSize, gridSize, vertical, new int[] { colorA, colorB });
                break;
            // Nine operands follow, passed in order: actor, frame, bar height, speed,
            // acceleration, top speed, pause point in percent, pause frames and whether the actor
            // comes from the right.
            case 0x1e: // actor slide-in sequence
                int hitIndex = readIntArg();
                int hitFrame = readIntArg();
                int barSize = readIntArg();
                int hitSpeed = readIntArg();
                int hitAccel = readIntArg();
                int hitMaxSpeed = readIntArg();
                int pausePercent = readIntArg();
                int pauseFrames = readIntArg();
                boolean fromRight = readBoolArg();
                animateHitSequence(hitIndex, hitFrame, barSize, hitSpeed, hitAccel, hitMaxSpeed, pausePercent,
                        pauseFrames, fromRight);
                break;
            case 0x1F: // FadeOutIn
                int fadeIndex = readIntArg();
                int fadeColor = readIntArg();
                fadeOutIn(fadeIndex, fadeColor);
                break;
            case 0x20: // WipeTransition
            case 0x21:
                int wipeVariant = readIntArg();
                // 0x20 runs the sweep in reverse, revealing the scene; 0x21 covers it and leaves
                // the screen blacked out through flag bit 0.
                wipeTransition((code == 0x20), wipeVariant);
                break;
            case 0x22: // 相机摇晃
                int shakeSize = readIntArg();
                // The operand goes straight into Input.shakeTimer, while vibration is always 500.
                Input.shakeTimer = shakeSize;
                GameUtils.vibrate(500);
                break;
            case 0x23: // SetFlag
            case 0x24: // ClearFlag
                int flagBit = readIntArg();
                // The operand is a bit position, not a mask: 4 reaches 0x10.
                setFlag(flagBit, code == 0x23);
                break;
            case 0x25:
                readIntArg();
                // The operand is consumed, and the flag stops the remaining steps of the running
                // conditional block.
                haltFlag = true;
                break;
            case 0x26: // 进行选择
                // Destination variable, header and items strings, then two more operands read only
                // to keep position; the chosen result is stored.
                int choiceVar = skipArgs();
                String choiceHeader = readString();
                String choiceItems = readString();
                readIntArg();
                readIntArg();

                drawFrame(Game.gfx);
                Game.setVar(choiceVar, GameMenus.chooseWithHeader(choiceHeader, choiceItems, this));
                break;
            case 0x27: // confirm dialog
                int confirmKind = readOpcodeArg();
                int confirmVar = readOpcodeArg();
                if (confirmKind == 2) {
                    String question = this.strings[readIntArg()];
                    Game.setVar(confirmVar, GameMenus.confirm(question, true, this) ? 1 : 0);
                } else {
                    skipScriptWords(2);
                }
                break;
            case 0x28: // saveGame
                Game.saveGame();
                break;
            case 0x29: // playSound
                int soundId = readIntArg();
                // A second argument of 0 loops the sound and records it in Game.fieldMusic.
                boolean loop = readIntArg() == 0;
                if (loop) {
                    Game.fieldMusic = soundId;
                }

                GameUtils.playSound(soundId, loop);
                break;
            case 0x2a: // ShowIntro
                int cardChapter = readIntArg();
                String cardText = this.strings[readIntArg()];
                GameMenus.showChapterCard(cardChapter, cardText);
                break;
            case 0x2b:
                // The variable becomes 1 when Game.bonusCount is positive or unlock 6 is held,
                // else 0; the two middle operands are read only to keep position.
                int to_0 = skipArgs();
                int subject22 = readIntArg();
                int param22 = readIntArg();
                Game.setVar(to_0, 0);

                if (Game.bonusCount > 0) {

                    Game.setVar(to_0, 1);
                } else {
                    if (Game.hasUnlock(6)) {
                        Game.setVar(to_0, 1);
                    }
                }

                break;
            case 0x2c:
                // The string must hold a decimal number; the call gets that number minus one.
                int textID = Integer.parseInt(this.strings[readIntArg()]) - 1;
                GameUtils.reserved(textID);
                break;
            case 0x33:
                Game.refreshHud();
                break;
            case 0x34:
                Game.flushState();
                break;
            case 0x35:
                // Shows the text in red, centered, and then calls Game.enterMap with all -1
                // arguments.
                String listText = this.strings[readIntArg()];
                int listColor = 0xff0000;
                boolean listCentered = true;
                boolean listNoFadeOut = false;

                GameMenus.showTextList(Game.gfx, listText, listColor, listCentered, listNoFadeOut);
                Game.enterMap(-1, -1, -1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Opcodes 0x36 and up. Several cases only read their operands and print a message, which keeps
     * scriptPos aligned for the next opcode.
     */
    public void executeExtendedOpcode(int code) {

        int statValue = -1;

        switch (code) {
            case 0x36:
                skipArgs();
                break;
            case 0x37:
                readIntArg();

                System.out.println("未实现");
                break;
            case 0x38:
                int shopId = readIntArg();
                openShop(shopId);
                break;
            case 0x3a:
                readIntArg();
                System.out.println("未实现");
                break;
            case 0x3b:
                readIntArg();
                GameUtils.clamp(readIntArg(), 0, 127);
                GameUtils.clamp(readIntArg(), 0, 127);
                readIntArg();
                readIntArg();

                System.out.println("未实现");
                break;
            case 0x3c:
                int panelVertical = readIntArg();
                String panelText = readString();
                // Width and height are percents of a 240 by 320 screen: 50 and 50 give a 120 by
                // 160 panel, centered using screenW and screenH.
                int panelW = (readIntArg() * 240) / 100;
                int panelH = (readIntArg() * 320) / 100;
                int panelStyle = readIntArg();
                Integer.parseInt(readString(), 16);
                Integer.parseInt(readString(), 16);
                GameMenus.drawScrollTable(this, panelText, (screenW - panelW) / 2, (screenH - panelH) / 2, panelW,
                        panelH, panelVertical == 1, panelStyle, 1, 20, 25);
                break;
            case 0x3d:
                readString();
                readString();
                readIntArg();

                System.out.println("未实现");
                break;
            case 0x3e: // 显示消息框
                readIntArg();
                Game.hintIcon = readIntArg();
                Game.hintText = readString();
                // The hint icon is also the portrait frame, and -1 means no portrait actor. The
                // marker is then searched again, since the hint may point somewhere new.
                showMessage(-1, Game.hintIcon, "系统", "提示：" + Game.hintText);
                findTargetMarker();
                break;
            case 0x3f:
                // 当前金钱
                storeResult(Game.team.getMoney());
                break;
            case 0x40:
                int moneyToAdd = readIntArg();
                Game.team.addMoney(moneyToAdd);
                break;
            case 0x41:
                // Modes 0 and 1 enable or disable every actor flagged 0x800, modes 2 and 3 revive
                // or remove them, and other values do nothing.
                int patrolMode = readIntArg();
                for (int i = 0; i < actorCount; ++i) {
                    Actor currentActor = actors[i];
                    if ((currentActor.flags & 2048) != 0) {
                        switch (patrolMode) {
                            case 0:
                                currentActor.setEnabled(true);
                                break;
                            case 1:
                                currentActor.setEnabled(false);
                                break;
                            case 2:
                                currentActor.setAlive(true);
                                break;
                            case 3:
                                currentActor.setAlive(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 0x42:
                int countVar = skipArgs();
                int countKind = readIntArg();
                int countId = readIntArg();

                Game.setVar(countVar, Game.team.getCount(countKind, countId));
                break;
            case 0x43:
                int op = readIntArg();
                int goodsId = readIntArg();
                int goodsAmount = readIntArg();
                switch (op) {
                    case 0: // 装备
                        // A negative amount removes that many and a zero or positive one adds; op
                        // 0 works on equipment, op 1 on items, others are ignored.
                        if (goodsAmount < 0) {
                            Game.team.removeEquip((short) goodsId, -goodsAmount);
                        } else {
                            Game.team.addEquip(goodsId, goodsAmount);
                        }
                        break;
                    case 1: // 物品
                        if (goodsAmount < 0) {
                            Game.team.removeItem(goodsId, -goodsAmount);
                        } else {
                            Game.team.addItem(goodsId, goodsAmount);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0x44:
                Game.team.endRound();
                break;
            case 0x45: // PartyAdd
                int joinId = readIntArg();
                // When the leader's tile effect applies, its mode and direction are reset before
                // the party changes.
                if (leader.applyTileEffect()) {
                    Actor.mode = 0;
                    leader.direction = 1;
                }
                Game.team.recruitMember(joinId);
                rebuildParty();
                break;
            case 0x46: // PartyRemove
                int leaveId = readIntArg();
                Game.team.removeMember(leaveId);
                rebuildParty();
                break;
            case 0x47: // is index within party size
                int inPartyVar = skipArgs();
                int memberIndex = readIntArg();
                // Stores 1 when the index is below the team's member count, else 0.
                Game.setVar(inPartyVar, memberIndex < Game.team.memberCount ? 1 : 0);
                break;
            case 0x48: // GetStats
                int statVar = skipArgs();
                int heroIndex = readIntArg();
                int statIndex = readIntArg();
                Hero hero = Game.heroes[heroIndex];
                // Unknown stat indexes store -1, the initial statValue.
                switch (statIndex) {
                    case 0:
                        statValue = hero.baseMinAttack;
                        break;
                    case 1:
                        statValue = hero.baseMaxAttack;
                        break;
                    case 2:
                        statValue = hero.baseHp;
                        break;
                    case 3:
                        statValue = hero.baseMp;
                        break;
                    case 4:
                        statValue = hero.baseRage;
                        break;
                    case 5:
                        statValue = hero.baseDefense;
                        break;
                    case 6:
                        statValue = hero.baseCrit;
                        break;
                    case 7:
                        statValue = hero.baseDodge;
                        break;
                    case 8:
                        statValue = hero.baseSpeed;
                        break;
                    case 9:
                        statValue = hero.level;
                        break;
                    case 10:
                        statValue = hero.exp;
                        break;
                    default:
                        break;
                }

                Game.setVar(statVar, statValue);
                break;
            case 0x49: // AddStats
                int boostedIndex = readIntArg();
                int boostedStat = readIntArg();
                int boostAmount = readIntArg();

                Hero boostedHero = Game.heroes[boostedIndex];

                // The index order is the same as GetStats. Stats are refreshed after any index, even
                // an unknown one.
                switch (boostedStat) {
                    case 0:
                        boostedHero.bonusMinAttack += boostAmount;
                        break;
                    case 1:
                        boostedHero.bonusMaxAttack += boostAmount;
                        break;
                    case 2:
                        boostedHero.bonusHp += boostAmount;
                        break;
                    case 3:
                        boostedHero.bonusMp += boostAmount;
                        break;
                    case 4:
                        boostedHero.bonusRage += boostAmount;
                        break;
                    case 5:
                        boostedHero.bonusDefense += boostAmount;
                        break;
                    case 6:
                        boostedHero.bonusCrit += boostAmount;
                        break;
                    case 7:
                        boostedHero.bonusDodge += boostAmount;
                        break;
                    case 8:
                        boostedHero.bonusSpeed += boostAmount;
                        break;
                    case 9:
                        boostedHero.advanceLevel(boostAmount);
                        break;
                    case 10:
                        boostedHero.exp += boostAmount;
                        break;
                    default:
                        break;
                }

                boostedHero.refreshStats();
                break;
            case 0x4a: // getEquip
                int equipVar = skipArgs();
                int equipHero = readIntArg();
                int equipSlot = readIntArg();
                // Stores the hpBase field of whatever the slot's getEquipped returns.
                Game.setVar(equipVar, Game.heroes[equipHero].getEquipped(equipSlot).hpBase);
                break;
            case 0x4b: // setEquip
                int slotHero = readIntArg();
                int slot = readIntArg();
                int equipId = readIntArg();

                boolean equipOn = readBoolArg();

                // A false switch empties the slot by passing null; equipId is then not used.
                if (equipOn) {
                    Game.heroes[slotHero].equipById(slot, equipId, false);
                } else {
                    Game.heroes[slotHero].equipToSlot(slot, null, false);
                }

                break;
            case 0x4c: // getSkill
                int skillSlotVar = skipArgs();
                int queriedHero = readIntArg();
                int queriedSkill = readIntArg();
                // Stores the position of the skill id in the hero's skillIds as found by
                // GameUtils.indexOfShort.
                Game.setVar(skillSlotVar, GameUtils.indexOfShort(queriedSkill, Game.heroes[queriedHero].skillIds));
                break;
            case 0x4d: // learnSkill
                int skillHero = readIntArg();
                int skillId = readIntArg();
                Game.heroes[skillHero].learnSkill(skillId);
                break;
            case 0x4e: // forgetSkill
                int forgetHero = readIntArg();
                int forgetId = readIntArg();
                Game.heroes[forgetHero].forgetSkill(forgetId);
                break;
            case 0x4f: // setRank
                int rankHero = readIntArg();
                int rankValue = readIntArg();
                // The script value is zero-based and the stored rank one-based: 0 becomes 1.
                Game.heroes[rankHero].rank = 1 + rankValue;
                break;
            case 0x50: // SetMastered
                int masteredHero = readIntArg();
                final boolean masteredValue = readBoolArg();
                Game.heroes[masteredHero].enlisted = masteredValue;
                break;
            case 0x51: // battle
                // Operands in order: result variable, enemy team, intro speaker and text strings,
                // grade, rank, music, then eleven switches.
                int battleResultVar = skipArgs();
                int enemyTeamId = readIntArg();
                String introSpeaker = strings[readIntArg()];
                String introText = strings[readIntArg()];
                int battleGrade = readIntArg();
                int battleRank = readIntArg();
                int musicId = readIntArg();
                boolean autoAllies = readBoolArg();
                boolean noRevive = readBoolArg();
                boolean noFlee = readBoolArg();
                boolean capEnemyTurns = readBoolArg();
                boolean capAllyTurns = readBoolArg();
                boolean invincibleEnemy = readBoolArg();
                boolean winAtTurnLimit = readBoolArg();
                boolean flagBit8 = readBoolArg();
                boolean flagBit9 = readBoolArg();
                boolean restoreParty = readBoolArg();
                boolean lossGoesOn = readBoolArg();
                // The eleven switches map to 0x2, 0x8, 0x4, then 0x10 up to 0x800 in order. Bit
                // 0x8 of the static BattleScene.flags also forces 0x800.
                int battleFlags = 0;
                if (autoAllies) {
                    battleFlags |= 0x2;
                }
                if (noRevive) {
                    battleFlags |= 0x8;
                }
                if (noFlee) {
                    battleFlags |= 0x4;
                }
                if (capEnemyTurns) {
                    battleFlags |= 0x10;
                }
                if (capAllyTurns) {
                    battleFlags |= 0x20;
                }
                if (invincibleEnemy) {
                    battleFlags |= 0x40;
                }
                if (winAtTurnLimit) {
                    battleFlags |= 0x80;
                }
                if (flagBit8) {
                    battleFlags |= 0x100;
                }
                if (flagBit9) {
                    battleFlags |= 0x200;
                }
                if (restoreParty) {
                    battleFlags |= 0x400;
                }
                if (lossGoesOn) {
                    battleFlags |= 0x800;
                }
                if ((BattleScene.flags & 0x8) != 0) {
                    battleFlags |= 0x800;
                }
                // Music 0 uses the scene music for index 3; any other id is played looping.
                Game.currentScreen.flashScreen(Game.gfx, 5, 0);
                GameMenus.renderFrameDelayed(5);
                if (musicId == 0) {
                    GameUtils.playBgmByScene(3);
                } else {
                    GameUtils.playSound(musicId, true);
                }
                BattleScene battleScene = new BattleScene();
                int battleResult = battleScene.startBattle(enemyTeamId, battleFlags, musicId, introSpeaker, battleGrade,
                        battleRank, introText, false);
                // The result is stored before the loss check, so scripts read it in either case.
                Game.setVar(battleResultVar, battleResult);
                battleScene = null;
                BattleScene.instance = null;
                Game.team.endRound();
                // A result of 2 without 0x800 in the static BattleScene.flags shows the
                // defeat line and skips trigger 13; any other outcome runs trigger 13.
                if (battleResult == 2 && (BattleScene.flags & 0x800) == 0) {
                    GameMenus.showMessage("胜败兵家事不期，卷土重来是大侠", -1);
                    Game.enterMap(-1, -1, -1, -1);
                    break;
                }

                runTriggers(13);
                break;
            case 0x52: // 任务：设置进度
                int taskId = readIntArg();
                int taskState = readIntArg();
                // setTask takes state first and taskId second, the reverse of the operand order.
                setTask(taskState, taskId);
                break;
            case 0x53: // 任务：取进度
                int progressVar = skipArgs();
                int progressTaskId = readIntArg();
                Game.setVar(progressVar, Game.taskProgress[progressTaskId]);
                break;

            // Splits the text at each '$' and shows one piece picked at random.
            case 0x55: // random line of a '$'-separated text
                String speaker = readString();
                String talk = readString();
                String[] splits = GameUtils.wrapText(talk, '$', -1, true);
                GameMenus.showDialog(speaker, splits[GameUtils.randomUpTo(splits.length - 1)], this, null, 0);
                break;
            case 0x56:
                Game.flagD = readBoolArg();
                readIntArg();
                break;
            case 0x57: // 目标指向
                markerScene = Game.currentMap;
                // Points the HUD arrow at actor markerId while in this map; findTargetMarker uses
                // markerScene to tell whether the player has left.
                markerIndex = markerId = readIntArg();
                break;
            case 0x58: // 计算坐标距离
                int distanceVar = skipArgs();
                Actor target = readTargetActor();
                // Euclidean distance from the leader: dx 30 and dy 40 give the square root of
                // 2500, 50. It needs a leader and a valid actor index.
                Game.setVar(distanceVar, GameUtils.sqrt((leader.posX - target.posX) * (leader.posX - target.posX)
                        + (leader.posY - target.posY) * (leader.posY - target.posY)));
                break;
            case 0x59:
                Actor animActor = readTargetActor();
                animActor.setFrame(readIntArg(), true);
                GameMenus.showPanel(animActor, readString(), readIntArg());
                break;
            case 0x5a:
                String chapterText = readString();
                GameMenus.showChapterText(chapterText, readIntArg());
                break;
            case 0x5b:
                String storyTopImage = readString();
                String storyBottomImage = readString();
                String storyTopText = readString();
                String storyBottomText = readString();

                GameMenus.showStory(storyTopImage, storyBottomImage, storyTopText, storyBottomText);
                break;
            case 0x5c:
                int menuEntry = readIntArg();
                GameMenus.runBattleMenu(menuEntry);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the task state, gives the reward for stage state - 2 when state is above 1, and shows
     * the task details for states 1 to 99. Example: state 3 pays stage 1; 100 or more pays the
     * last stage.
     */
    private void setTask(int state, int taskId) {
        System.out.println("setTask " + state + "  " + taskId);
        Game.taskProgress[taskId] = state;
        if (state > 1) {
            Monster task = UnitDataTable.getUnit(1, taskId);
            int silver = 0;
            int exp = 0;
            int itemId = -1;
            int equipId = -1;
            int stage = state - 2;
            if (state >= 100) {
                stage = task.skillIds.length - 1;
            }
            // The task's unit record supplies the reward per stage: silver from skillIds,
            // experience from skillLevels, equipment from skillRanges and item from skillCosts.
            // Missing entries fall back to 0 or -1.
            if (stage >= 0) {
                silver = GameUtils.getShortOrDefault(0, task.skillIds, stage);
                exp = GameUtils.getShortOrDefault(0, task.skillLevels, stage);
                equipId = GameUtils.getShortOrDefault(-1, task.skillRanges, stage);
                itemId = GameUtils.getShortOrDefault(-1, task.skillCosts, stage);
            }
            // Equipment alone, item alone and both go through giveRewardPair with the silver;
            // silver alone is added directly with a message.
            if (equipId >= 0 && itemId < 0) {
                GameMenus.giveRewardPair(Game.gfx, 0, equipId, 2, -1, silver, true, false);
            } else if (equipId < 0 && itemId >= 0) {
                GameMenus.giveRewardPair(Game.gfx, 1, itemId, 2, -1, silver, true, false);
            } else if (equipId >= 0 && itemId >= 0) {
                GameMenus.giveRewardPair(Game.gfx, 0, equipId, 1, itemId, silver, true, false);
            } else if (silver > 0) {
                Game.team.addMoney(silver);
                GameMenus.showMessage("获得" + silver + "两银子");
            }
            Hero[] members = Game.team.getActiveMembers();
            // experience is shared evenly among the active members
            if (exp / members.length > 0) {
                for (int i = 0; i < members.length; i++) {
                    members[i].exp += exp / members.length;
                    System.out.println(members[i] + "  获得经验 " + exp / members.length);
                }
                GameMenus.showMessage("获得" + exp + "经验");
            }
            drawFrame(Game.gfx);
            Input.instance.flushScreen();
        }
        if (state >= 1 && state < 100) {
            GameMenus.showItemDetail(UnitDataTable.getUnit(1, taskId), UnitDataTable.getTaskList());
        }
    }

    /**
     * op 0 adds, 1 subtracts, 2 multiplies, 3 divides with integer truncation; any other op adds.
     * Division by zero throws ArithmeticException.
     */
    public int computeArith(int a, int op, int b) {

        switch (op) {
            case 0:
                return a + b;
            case 1:
                return a - b;
            case 2:
                return a * b;
            case 3:
                return a / b;
        }

        return a + b;
    }

    /**
     * Each 80 ms step moves only this actor, then animates everyone without moving them, so other
     * actors stay in place while the script waits.
     */
    public void waitWhileMoving(Actor actor) {
        while (actor.getFlag(1024)) {
            actor.move();
            refreshActors();
            drawFrame(Game.gfx);
            Game.input.flushScreen();
            Game.sleep(80L);
        }

    }

    public void waitUntilDone(Actor actor) {
        while (!actor.finished) {
            refreshActors();
            drawFrame(Game.gfx);
            Game.input.flushScreen();
            Game.sleep(80L);
        }

    }

    public void showMessage(int portraitIndex, int portraitFrame, String speaker,
            String message) {

        GameMenus.showDialog(speaker, message, this, portraitIndex >= 0 ? actors[portraitIndex] : null, portraitFrame);
    }

    /**
     * Draws a band of random red stripes across the middle of the screen and slides the actor
     * across it, accelerating by accel per frame up to maxSpeed. At pausePercent of the travel it
     * holds for pauseFrames frames: with maxX 200 and 50 percent it holds at 100. Input's screen
     * bounds are narrowed to the band and set back to 0 and 320 at the end.
     */
    private void animateHitSequence(int index, int frame, int barSize, int speed, int accel, int maxSpeed,
            int pausePercent, int pauseFrames, boolean fromRight) {

        Actor actor = actors[index];
        actor.setFrame(frame, true);
        int posX = 0;
        int maxX = 240 - actor.hitBox[2];
        int posY = screenH / 2 + (actors[index].hitBox[3] - actors[index].hitBox[1]) / 2;
        Input input = Game.input;
        Graphics graphics = Game.gfx;
        Input.screenTop = (screenH - barSize) / 2;
        Input.screenHeight = Input.screenTop + barSize;
        boolean flag = false;

        // flag never changes here, so the slide ends only when posX reaches 240.
        while (!flag && posX < 240) {
            if (posX >= maxX * pausePercent / 100 && pauseFrames > 0) {
                posX = maxX * pausePercent / 100;
                pauseFrames--;
            } else {
                posX += speed;
                speed = Math.min(speed + accel, maxSpeed);
            }

            drawWipeBars(barSize, graphics);

            if (!fromRight) {
                actors[index].sprite.drawFrame(Game.gfx, posX, posY, actors[index].mirrored,
                        actors[index].flipped, actors[index].frameImage);
            } else {
                // From the right the position is mirrored as maxX - posX, so the actor moves right
                // to left.
                actors[index].sprite.drawFrame(Game.gfx, maxX - posX, posY, actors[index].mirrored,
                        actors[index].flipped, actors[index].frameImage);
            }

            actors[index].updateAnimation();
            input.flushScreen();
            Game.sleepFrame();
        }

        Input.screenTop = 0;
        Input.screenHeight = 320;
    }

    /**
     * Fills the band with stripes 1 to 5 pixels tall, each a random red shade; the last stripe is
     * cut to end exactly at the band's bottom edge.
     */
    private void drawWipeBars(int height, Graphics graphics) {
        int y = (screenH - height) / 2;
        int minHeight = 1;
        int green = 0;
        int blue = 0;

        for (int remaining = height; remaining > 0;) {
            graphics.setColor(GameUtils.randomBetween(100, 255), green, blue);
            int stripeHeight = GameUtils.randomBetween(minHeight, 5);

            if (y + stripeHeight > (screenH - height) / 2 + height) {
                stripeHeight = (screenH - height) / 2 + height - y;
            }

            graphics.fillRect(0, y, screenW, stripeHeight);
            y += stripeHeight;
            remaining -= stripeHeight;
        }
    }

    /**
     * Skipped when setting 2 is 0 or less. Plays the actor's current animation centered on a black
     * screen until it finishes, then flashes seven times with the chosen color.
     */
    public void fadeOutIn(int actorIndex, int colorIndex) {
        if (GameMenus.getSetting(2) <= 0) {
            return;
        }

        Graphics g = Game.input.getBackGraphics();
        int x = screenW / 2;
        int y = screenH / 2;
        actors[actorIndex].setFrame(actors[actorIndex].frameIndex, true);
        while (!actors[actorIndex].finished) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenW, screenH);
            actors[actorIndex].sprite.drawFrame(Game.gfx, x, y, actors[actorIndex].mirrored, actors[actorIndex].flipped,
                    actors[actorIndex].frameImage);
            actors[actorIndex].updateAnimation();
            Game.input.flushScreen();
            Game.sleep(60L);
        }

        flashScreen(g, 7, colorIndex);
    }

    public void flashScreen(Graphics g, int times, int colorIndex) {
        if (GameMenus.getSetting(2) <= 0) {
            return;
        }

        // Even steps are black and odd steps colored: 7 flashes give black, color, black, color,
        // black, color, black, 60 ms each.
        for (int idx = 0; idx < times; idx++) {
            int color = (idx & 1) == 0 ? 0x0 : colorForIndex(colorIndex);
            g.setColor(color);
            g.fillRect(0, 0, screenW, screenH);
            drawLetterbox(g);
            Game.input.flushScreen();
            Game.sleep(60L);
        }
    }

    /**
     * With effect 0 a black edge sweeps 13 pixels per 60 ms frame. Covering goes from 0 up to
     * screenW + 13, which for 240 takes 20 frames; revealing first clears flag bit 0 so the map
     * draws, then runs from screenW + 13 down past -13.
     */
    public void wipeTransition(boolean reverse, int effectVariant) {
        Graphics g = Game.gfx;
        int effect = 0;
        if (reverse) {
            flags &= ~1;
        }

        if (effect == 0) {
            int x = 0;
            int maxX = screenW + 13;
            if (reverse) {
                x = maxX;
            }

            while (x >= -13 && x <= maxX) {
                drawFrame(g);
                g.setColor(0x0);
                // Fixed height 320; besides the solid part, two thinner stripes are drawn just
                // past the edge.
                g.fillRect(0, 0, x, 320);
                g.fillRect(x + 3, 0, 9, 320);
                g.fillRect(x + 3 + 9 + 7, 0, 4, 320);
                if (reverse) {
                    x -= 13;
                } else {
                    x += 13;
                }
                drawLetterbox(g);
                Game.input.flushScreen();
                Game.sleep(60L);
            }
        } else if (effect == 1) {
            int effectFlag = reverse ? 5 : 6;
            int count = 0;
            int startX = 0;
            int startY = 0;

            while (count++ < 28) {
                if (reverse) {
                    drawFrame(g);
                }

                g.setColor(0x0);

                for (int row = 0; row < 17; row++) {
                    int colOffset = 0;
                    int rowOffset = 0;
                    if (effectFlag != 1 && effectFlag != 5 && effectFlag != 6) {
                        if (effectFlag == 2 || effectFlag == 7 || effectFlag == 8) {
                            rowOffset = row;
                        }
                    } else {
                        rowOffset = -row;
                    }

                    for (int col = 0; col < 13; col++) {
                        if (effectFlag != 3 && effectFlag != 5 && effectFlag != 7) {
                            if (effectFlag == 4 || effectFlag == 6 || effectFlag == 8) {
                                colOffset = col;
                            }
                        } else {
                            colOffset = -col;
                        }

                        int offset = colOffset + rowOffset;
                        int inset = reverse ? count : 14 - count;
                        g.fillRect(startX + col * 20 + inset + offset, startY + row * 20 + inset + offset,
                                20 - (inset + offset) * 2, 20 - (inset + offset) * 2);
                    }
                }

                drawLetterbox(g);
                Game.input.flushScreen();
                Game.sleep(60L);
            }
        }

        // After covering, flag bit 0 keeps the screen black and the bars are dropped until a
        // reverse wipe clears it.
        if (!reverse) {
            flags |= 1;
            barHeight = 0;
        }
    }

    /**
     * True when Game.flagF is set or unlock 13 is held.
     */
    public boolean canUseItem() {
        if (Game.flagF) {
            return true;
        }

        return Game.hasUnlock(13);
    }

    /**
     * Returns true when the player can fly or holds unlock 3; otherwise shows a message and
     * returns false.
     */
    public boolean checkFootstep() {
        if (Game.canFly) {
            return true;
        }

        if (Game.hasUnlock(3)) {
            return true;
        }

        GameMenus.showMessage("脚踏实地也很好", 20, this);
        return false;
    }

    /**
     * A blocked exit turns the player to frame and puts it back, then runs trigger eventNo and
     * sets game variable flag to 1; a negative eventNo or flag is skipped.
     */
    public void applyEvent(Actor player, int frame, short eventNo, short flag) {
        player.setFrame(frame, true);
        player.restorePosition();
        if (eventNo >= 0) {
            runTriggers(eventNo);
        }
        if (flag >= 0) {
            Game.setVar(flag, 1);
        }
    }

    public void openShop(int shopId) {
        GameMenus.runItemShop(shopId, this);
    }

    /**
     * 0 is white, 1 red, and any other index black.
     */
    public int colorForIndex(int index) {
        if (index == 0) {
            return 0xffffff;
        } else if (index == 1) {
            return 0xff0000;
        } else if (index == 2) {
            return 0x0;
        } else {
            return 0x0;
        }
    }

    /**
     * Assets load after the loading screen, then enter trigger 0 runs, and the marker is chosen
     * once those scripts have had a chance to set it.
     */
    public void onEnter() {
        GameMenus.renderFrameDelayed(95);
        loadAssets(true);
        GameMenus.renderFrameDelayed(100);
        runTriggers(0);
        findTargetMarker();
    }

    /**
     * The first frame is shown before start trigger 1 so its dialogs appear over the scene; the
     * map title is shown only after that trigger and the rewards.
     */
    public void onStart() {
        Input input = Game.input;
        Graphics graphics = input.getBackGraphics();
        drawFrame(graphics);
        input.flushScreen();
        GameUtils.replayCurrentSound();
        runTriggers(1);
        grantRewards(graphics);
        titleShown = true;
    }

    /**
     * Each reward in state 1 is added as one piece of equipment, announced, set to state 2 and
     * saved right away, so it is given only once.
     */
    private void grantRewards(Graphics graphics) {
        for (int index = 0; index < Game.rewardStates.length; index++) {
            if (Game.rewardStates[index] == 1) {
                int itemId = Game.rewardIds[index];
                Game.team.addEquip(Game.rewardIds[index], 1);
                GameMenus.showMessage("恭喜您获得#ff0000" + UnitDataTable.getLabel(0, itemId, false));
                Game.rewardStates[index] = 2;
                Game.flushState();
            }
        }
    }

    public void onExit() {
        runTriggers(2);
    }

    /**
     * Key mask 4096 opens the shop and 8192 the battle menu, checked in that order; after either,
     * soft keys and key state are reset. Any key press still down then runs trigger 8.
     */
    public void handleInput() {

        // lastInteraction is reset each tick; readVariable code 41 reads it.
        lastInteraction = -1;

        if (Input.isKeyPressed(4096)) {
            GameMenus.runShop();
            Game.input.resetSoftKeyLayout();
            Input.resetKeys();
        } else if (Input.isKeyPressed(8192)) {
            GameMenus.runBattleMenu(0);
            Game.input.resetSoftKeyLayout();
            Input.resetKeys();
        }

        if (Input.isAnyKeyPressed()) {
            runTriggers(8);
        }

    }

    public void onTick() {
        runTriggers(3);
    }

    /**
     * Detaches and kills every party actor, then walks the active team in order. The first
     * member's actor becomes leader and camera target. Later members join only while fewer than
     * three are linked, and only with side 0 and enlisted, each parented to the previous one and
     * revived. Members with no actor in party are skipped.
     */
    public void rebuildParty() {
        Actor tail = null;
        short[] memberTypes = new short[Game.team.memberCount];
        Hero[] members = Game.team.getActiveMembers();

        for (int idx = 0; idx < memberTypes.length; idx++) {
            memberTypes[idx] = members[idx].type;
        }

        for (int slot = 0; slot < party.length; slot++) {
            if (party[slot] != null) {
                party[slot].setParent(null);
                party[slot].alive = false;
            }
        }

        int assigned = 0;

        for (int idx = 0; idx < memberTypes.length; idx++) {
            if (party[memberTypes[idx]] == null) {
                continue;
            }

            // The first active member leads and becomes the camera target. Up to two more with
            // side 0 and enlisted follow, each parented to the previous one.
            if (idx == 0) {
                leader = party[memberTypes[idx]];
                leader.parent = null;
                cameraTarget = leader;
                tail = leader;
                assigned = 1;
            } else if (assigned < 3) {
                Hero hero = Game.heroes[memberTypes[idx]];

                if (hero.side != 0) {
                    continue;
                }

                if (!hero.enlisted) {
                    continue;
                }

                party[memberTypes[idx]].setParent(tail);
                tail = party[memberTypes[idx]];
                assigned++;
            }

            // Runs for every member that has an actor, so a member skipped for its side or
            // enlistment never reaches it and stays dead.
            tail.alive = true;
        }

    }

    // 设置叹气
    public void createSigh() {
        // Built from a named sheet rather than a level sprite; direction, which drawLayer reads as
        // an actor's layer, is set to 2.
        sighActor = new Actor("a_sigh", 0, true);
        sighActor.direction = 2;
    }

    // 删除叹气
    public void destroySigh() {
        // Returns early when there is no sigh actor, so a second call releases nothing.
        if (sighActor == null) {
            return;
        }

        sighActor.release();
        sighActor = null;
    }
}
