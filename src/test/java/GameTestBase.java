import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test runs its own MIDlet, with its record stores in a folder of its own. */
public abstract class GameTestBase {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    protected Emu emu;
    protected Object team;
    protected Object hero;

    /** Starts the MIDlet and a new game; team is the party, hero its leader. */
    protected void startNewGame() throws Exception {
        emu = Emu.start(home.getRoot());
        emu.newGame();
        team = emu.get("Game", "team");
        hero = ((Object[]) emu.get("Game", "heroes"))[0];
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }
}
