import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the canvas current and runs the game in one thread of its own. Every screen
 * of the game is a blocking loop in that thread; keys reach Input on the UI thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    // Read by the static initialisers of Input and GameUtils: set before either is loaded.
    public static GameMIDlet instance;

    public static Display display;

    private Thread thread;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (thread == null) {
            display = Display.getDisplay(this);
            display.setCurrent(new Input());
            thread = new Thread(this);
            thread.start();
        } else {
            display.setCurrent(Input.instance);
            Input.instance.repaint();
        }
    }

    protected void pauseApp() {
        Input.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (!Input.exiting) {
            Input.exiting = true;
            GameUtils.stopSound();
        }
    }

    public void run() {
        Game.run();
    }

    // Opens a web page through the phone's browser.
    public static void openPage(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
