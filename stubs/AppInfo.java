/**
 * Stand-in for the forum SDK's application descriptor: the id the forum, ranking and score calls
 * send with each request, read from the MIDlet's "App-ID" property.
 */
public class AppInfo {
    public static int getAppId() {
        String id = GameMIDlet.instance.getAppProperty("App-ID");
        return id == null ? 0 : Integer.parseInt(id.trim());
    }
}
