import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of a level, read from resource "/m" + mapId (big-endian, DataInputStream):
 *
 * <pre>
 * short cols, rows, tileW, tileH   map size in tiles, tile size in pixels
 * UTF   tileset                    image path of the tileset, tiles numbered row by row
 * byte  layers                     map layers, bottom first
 * per layer:
 *   byte kind                      0 image layer, 2 tile layer redrawn over actors, 3 ground
 *   kind 2 or 3: short tiles[cols * rows]   tile numbers row by row, -1 empty
 *   kind 0:      UTF image; short ox, oy    picture drawn at (ox, oy) in map pixels
 *   other kinds: nothing
 * byte  collision[cols * rows]     -1 free, 0 solid, 4..7 set walk state, 8/9 block by state
 * </pre>
 *
 * The last map read stays in current, so entering the same map again does not read it again.
 */
public class LevelMap {

    public static LevelMap current;
    public int mapId = -1;
    public String tileset;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int layerCount;
    public int screenW;
    public int screenH;
    public int scrollX;
    public int scrollY;
    public MapLayer[] layers;
    public MapLayer collisionLayer;
    /** Set by Painter2 when the actors draw over all map layers and redraw the upper tiles themselves. */
    public boolean interleaved;
    /** Set by a cutscene track whose next key is at most one tick away, cleared by update. */
    public boolean reachedEnd;

    public static LevelMap load(int mapId, int screenW, int screenH) throws IOException {
        if (current == null || current.mapId != mapId) {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/m" + mapId));
            LevelMap map = new LevelMap();
            map.mapId = mapId;
            map.readData(dis);
            dis.close();
            current = map;
        }
        current.screenW = screenW;
        current.screenH = screenH;
        current.interleaved = false;
        current.reachedEnd = false;
        return current;
    }

    public void readData(DataInputStream dis) throws IOException {
        mapCols = dis.readShort();
        mapRows = dis.readShort();
        tileWidth = dis.readShort();
        tileHeight = dis.readShort();
        tileset = dis.readUTF();
        layerCount = dis.readByte();
        layers = new MapLayer[layerCount];
        for (int i = 0; i < layerCount; i++) {
            MapLayer layer = new MapLayer();
            layer.layerType = dis.readByte();
            layer.tileWidth = tileWidth;
            layer.tileHeight = tileHeight;
            if (layer.layerType == 2 || layer.layerType == 3) {
                layer.path = tileset;
                layer.tiles = new short[mapCols * mapRows];
                for (int k = 0; k < layer.tiles.length; k++) {
                    layer.tiles[k] = dis.readShort();
                }
            } else if (layer.layerType == 0) {
                layer.path = dis.readUTF();
                layer.offsetX = dis.readShort();
                layer.offsetY = dis.readShort();
            }
            layers[i] = layer;
        }
        collisionLayer = new MapLayer();
        collisionLayer.collisionData = new byte[mapCols * mapRows];
        dis.readFully(collisionLayer.collisionData);
    }

    public void loadTiles() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].path != null) {
                layers[i].image = GameUtils.getSceneImage(layers[i].path);
            }
        }
    }

    public void unloadTiles() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].image != null) {
                layers[i].image = null;
                GameUtils.removeImage(layers[i].path);
            }
        }
    }

    /** Only the images go; the tiles stay with current for the next visit. */
    public void dispose() {
        unloadTiles();
    }

    public void update() {
        reachedEnd = false;
    }

    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void drawRange(Graphics g, int from, int to) {
        for (int i = from; i <= to; i++) {
            drawLayer(g, i);
        }
    }

    /** Draws the part of layer index that lies on screen, scrolled by scrollX and scrollY. */
    public void drawLayer(Graphics g, int index) {
        MapLayer layer = layers[index];
        if (layer.image == null) {
            return;
        }
        if (layer.layerType == 0) {
            g.drawImage(layer.image, layer.offsetX - scrollX, layer.offsetY - scrollY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int startX = Math.max(0, scrollX / tileWidth);
        int startY = Math.max(0, scrollY / tileHeight);
        int endX = Math.min(mapCols - 1, (scrollX + screenW - 1) / tileWidth);
        int endY = Math.min(mapRows - 1, (scrollY + screenH - 1) / tileHeight);
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                short tile = layer.tiles[y * mapCols + x];
                if (tile >= 0) {
                    layer.drawTile(g, x * tileWidth - scrollX, y * tileHeight - scrollY, tile);
                }
            }
        }
    }

    /** Blacks out the screen beyond the right and bottom edges of a map smaller than the screen. */
    public void drawForeground(Graphics g) {
        int right = mapCols * tileWidth - scrollX;
        int bottom = mapRows * tileHeight - scrollY;
        g.setColor(0x0);
        if (right < screenW) {
            g.fillRect(right, 0, screenW - right, screenH);
        }
        if (bottom < screenH) {
            g.fillRect(0, bottom, screenW, screenH - bottom);
        }
    }
}
