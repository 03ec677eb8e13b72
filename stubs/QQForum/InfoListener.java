/*
 * Stand-in for the QQ forum SDK, which cannot be had here: no network. See QQForum_2.
 */
package QQForum;

/** Told when a forum request has finished; the result is then read with QQForum_2.getPayInfo. */
public interface InfoListener {
    void notifyInfo(boolean ok);
}
