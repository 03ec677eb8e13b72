import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless host inside the test JVM, presses keys on
 * its canvas and reads the game's own state. The MIDlet's classes live in the emulator's class
 * loader, so they are reached by name.
 */
public class Emu {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    private static final java.util.Set<Thread> taken = new java.util.HashSet<Thread>();

    public final ClassLoader loader;
    private final Thread game;

    private Emu(ClassLoader loader, Thread game) {
        this.loader = loader;
        this.game = game;
    }

    /** Starts the MIDlet with the descriptor and record stores in the given folder. */
    public static Emu start(File rms) throws Exception {
        System.setProperty("user.home", rms.getAbsolutePath());
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "GameMIDlet",
                "--propertiesjad", new File("game.jad").getAbsolutePath()});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Thread game = null;
        // a game thread of an earlier start in this JVM is not this one
        while (game == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && running(t, "Game.run") && !taken.contains(t)) game = t;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("game thread did not start");
            Thread.sleep(50);
        }
        taken.add(game);
        return new Emu(loader, game);
    }

    private static boolean running(Thread t, String method) {
        for (StackTraceElement e : t.getStackTrace()) {
            if ((e.getClassName() + "." + e.getMethodName()).startsWith(method)) return true;
        }
        return false;
    }

    /** True while the game thread runs the named method (or a name it begins), e.g. "GameMenus.runMainMenu". */
    public boolean in(String method) {
        return running(game, method);
    }

    /** Waits until the game thread runs the named method. */
    public void waitIn(String method) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in " + method + ": " + stack());
            Thread.sleep(50);
        }
    }

    /** Starts a new game from the main menu and confirms the screens before the first map. */
    public void newGame() throws Exception {
        mainMenu();
        key(FIRE);
        onMap();
    }

    /** Confirms dialogues and screens until the player walks the map again. */
    public void onMap() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (int steady = 0, presses = 0; steady < 4; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not on the map: " + stack());
            if (in("GameMenus.renderFrame")) {
                // a loading bar takes no keys
                Thread.sleep(150);
            } else if (in("GameMenus.") || in("GameUtils.showError")) {
                // confirm; a screen that confirm only toggles is left with the right soft key
                key(++presses % 3 == 0 ? RIGHT_SOFT : FIRE);
                steady = 0;
            } else {
                steady = in("Painter2.runLevel") && !in("Painter2.on") && !in("Painter2.load") ? steady + 1 : 0;
                Thread.sleep(150);
            }
        }
    }

    /** Presses a key until the game thread runs the named method. */
    public void pressUntil(int code, String method) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in " + method + ": " + stack());
            key(code);
        }
    }

    /** Presses a key while the game thread runs the named method. */
    public void pressWhile(int code, String method) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (in(method)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still in " + method + ": " + stack());
            key(code);
        }
    }

    /** Touches the map enemy, picks the acting hero and waits for the command cross. */
    public void fightMapEnemy() throws Exception {
        moveLeader(240, 160);
        waitIn("PlayerTeam.pickUnit");
        key(FIRE);
        waitIn("GameMenus.chooseCommand");
    }

    /** Left soft key on the map, then the system menu's entry (counted from the top). */
    public void systemMenu(int entry) throws Exception {
        key(LEFT_SOFT);
        waitIn("GameMenus.runShop");
        for (int i = 0; i < entry; i++) key(DOWN);
        key(FIRE);
    }

    /** Right soft key on the map, then the tab of the character menu. */
    public void characterTab(int tab) throws Exception {
        key(RIGHT_SOFT);
        waitIn("GameMenus.runBattleMenu");
        for (int i = 0; i < tab; i++) key(RIGHT);
        key(FIRE);
    }

    /** Waits until the main menu takes keys. */
    public void mainMenu() throws Exception {
        waitIn("GameMenus.runMainMenu");
        Thread.sleep(800);
    }

    public String stack() {
        StringBuilder b = new StringBuilder();
        for (StackTraceElement e : game.getStackTrace()) b.append("\n  ").append(e);
        return b.toString();
    }

    /** Presses and releases a key (a raw key code of the phone), then lets a few frames pass. */
    public void key(int code) throws Exception {
        Object canvas = get("Input", "instance");
        call(canvas, "keyPressed", code);
        Thread.sleep(150);
        call(canvas, "keyReleased", code);
        Thread.sleep(350);
    }

    public void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    /** Holds a key down for the given time. */
    public void hold(int code, long millis) throws Exception {
        Object canvas = get("Input", "instance");
        call(canvas, "keyPressed", code);
        Thread.sleep(millis);
        call(canvas, "keyReleased", code);
        Thread.sleep(200);
    }

    public Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public Object get(String cls, String field) throws Exception {
        return field(cls(cls), field).get(null);
    }

    public Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    public int getInt(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    /** The actor the player controls on the running level. */
    public Object leader() throws Exception {
        return get(get("Game", "currentScreen"), "leader");
    }

    /** Names of the MIDlet's record stores. */
    public java.util.List<String> recordStores() throws Exception {
        String[] names = (String[]) call("javax.microedition.rms.RecordStore", "listRecordStores");
        return names == null ? new java.util.ArrayList<String>() : java.util.Arrays.asList(names);
    }

    /** Type of the hero in the given team slot. */
    public int heroType(int slot) throws Exception {
        return getInt(((Object[]) get(get("Game", "team"), "members"))[slot], "type");
    }

    /** Puts the leader at a place of the map, as a walk there would. */
    public void moveLeader(int x, int y) throws Exception {
        Object leader = leader();
        set(leader, "posX", x);
        set(leader, "posY", y);
        Thread.sleep(300);
    }

    public void set(String cls, String field, Object value) throws Exception {
        field(cls(cls), field).set(null, value);
    }

    public Object call(String cls, String method, Object... args) throws Exception {
        return invoke(cls(cls), null, method, args);
    }

    public Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the MIDlet as the host does when the player closes it. */
    public void stop() throws Exception {
        try {
            call(MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()), "destroyApp", true);
        } catch (Exception e) {
            // already gone
        }
        game.interrupt();
    }
}
