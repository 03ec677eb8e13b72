import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startsToTheMainMenu() throws Exception {
        Emu emu = Emu.start(home.getRoot());
        emu.waitIn("GameMenus.runMainMenu");
        emu.screen("target/start.png");
        assertEquals(1, emu.getInt("Game", "gameState"));
    }

    @Test
    public void newGameEntersTheFirstMap() throws Exception {
        Emu emu = Emu.start(home.getRoot());
        emu.waitIn("GameMenus.runMainMenu");
        emu.key(Emu.FIRE);
        emu.waitIn("Painter2.runLevel");
        Thread.sleep(1500);
        emu.screen("target/newgame.png");
        assertEquals(1, emu.getInt("Game", "currentMap"));
        assertTrue(emu.get("Game", "currentScreen") != null);
    }
}
