import javax.microedition.midlet.MIDlet;

/** Vendor probe: 1 on the handset family the game was tuned for (GameUtils.getInfoText 3). */
public class PlatformInfo {
    public static int detect(MIDlet midlet) {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.startsWith(GameUtils.getInfoText((byte) 3)) ? 1 : 0;
    }
}
