import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a LevelMap (see LevelMap for the file layout). A tile layer (kind 2 or 3) holds its
 * tile numbers and the tileset as image; an image layer (kind 0) holds one picture placed at
 * offsetX, offsetY. The collision layer only holds collisionData.
 */
public class MapLayer {

    public int layerType;
    public short[] tiles;
    public String path;
    public Image image;
    public int offsetX;
    public int offsetY;
    public int tileWidth;
    public int tileHeight;
    public byte[] collisionData;

    /** Draws tile number tile of the tileset with its top left corner at x, y on screen. */
    public void drawTile(Graphics g, int x, int y, int tile) {
        int perRow = image.getWidth() / tileWidth;
        g.drawRegion(image, (tile % perRow) * tileWidth, (tile / perRow) * tileHeight, tileWidth, tileHeight, 0,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
