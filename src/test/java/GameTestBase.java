import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test runs its own MIDlet, with its record stores in a folder of its own. */
public abstract class GameTestBase {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    protected Emu emu;

    @After
    public void stop() throws Exception {
        emu.stop();
    }
}
