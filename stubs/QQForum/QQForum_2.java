/*
 * Stand-in for the QQ forum SDK, which cannot be had here. It has no network: the forum and the
 * score view are a plain screen that any key closes, and the ranking is made of the scores
 * uploaded in this run.
 */
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 extends Canvas {
    private static final Vector scores = new Vector();
    private static String[] payInfo;
    private static String player = "";

    private final Display display;
    private final Canvas game;
    private String[] lines = new String[0];
    private boolean inForum;

    public QQForum_2(MIDlet midlet, Display display, Canvas game, String device, String version, int w, int h) {
        this.display = display;
        this.game = game;
        player = device == null ? "" : device;
        setFullScreenMode(true);
    }

    public static void setAgent(int appId, int channel, String agent) {
    }

    /** Opens the forum screen; a key press closes it and gives the screen back to the game. */
    public void initForum() {
        show(new String[] {"QQ forum", "(offline)"});
    }

    public boolean isInForumBBS() {
        return inForum;
    }

    /** Answers the ranking, best score first, as "score|name" entries joined by "|#|". */
    public void initTop(int appId, int channel, InfoListener listener) {
        StringBuffer top = new StringBuffer();
        Vector sorted = sortedScores();
        for (int i = 0; i < sorted.size(); i++) {
            top.append(i > 0 ? "|#|" : "").append(sorted.elementAt(i));
        }
        payInfo = new String[] {"0", top.toString()};
        listener.notifyInfo(true);
    }

    public String[] getPayInfo() {
        return payInfo;
    }

    /** Keeps an uploaded score for the ranking and reports success. */
    public static void uploadScoreGate(String score, String a, String b, String c, int appId, int channel,
            InfoListener listener) {
        scores.addElement(Integer.parseInt(score) + "|" + player);
        payInfo = new String[] {"0", "OK " + score};
        listener.notifyInfo(true);
    }

    /** Shows the kept scores on the forum screen. */
    public void viewScore(int appId, int channel) {
        Vector sorted = sortedScores();
        String[] text = new String[sorted.size() + 1];
        text[0] = "QQ score";
        for (int i = 0; i < sorted.size(); i++) {
            text[i + 1] = (String) sorted.elementAt(i);
        }
        show(text);
    }

    private static Vector sortedScores() {
        Vector sorted = new Vector();
        for (int i = 0; i < scores.size(); i++) {
            String entry = (String) scores.elementAt(i);
            int at = 0;
            while (at < sorted.size() && value((String) sorted.elementAt(at)) >= value(entry)) {
                at++;
            }
            sorted.insertElementAt(entry, at);
        }
        return sorted;
    }

    private static int value(String entry) {
        return Integer.parseInt(entry.substring(0, entry.indexOf('|')));
    }

    private void show(String[] text) {
        lines = text;
        inForum = true;
        display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        inForum = false;
        display.setCurrent(game);
    }
}
