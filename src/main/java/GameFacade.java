/*
 * Implements FacadeBase by passing each call straight to the static method of the same name on
 * Session, keeping no state of its own. zero() and zeroAlt() are the only members that answer
 * without Session, and both return 0. Callers that hold a FacadeBase reach Session through this
 * class, so any change in Session's behaviour shows up here unchanged.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 将调用转发给 Session
 */
public class GameFacade extends FacadeBase {

    public String getRoleName() {
        return Session.getRoleName();
    }

    public String getRoleTitle() {
        return Session.getRoleTitle();
    }

    public String getRoleText() {
        return Session.getRoleText();
    }

    public int getStateA() {
        return Session.getStateA();
    }

    public int getStateB() {
        return Session.getStateB();
    }

    public int getStateC() {
        return Session.getStateC();
    }

    /**
     * The text, separator character and column count are passed through unchanged; the splitting
     * itself happens in Session.
     */
    public String[] splitText(String s, char ch, int cols) {
        return Session.splitText(s, ch, cols);
    }

    public int getStateD() {
        return Session.getStateD();
    }

    public int getStateE() {
        return Session.getStateE();
    }

    public int getStateF() {
        return Session.getStateF();
    }

    public int getStateG() {
        return Session.getStateG();
    }

    public int getStateH() {
        return Session.getStateH();
    }

    public int getStateI() {
        return Session.getStateI();
    }

    /**
     * getCanvas and getGraphics are separate Session calls that each return a Graphics; which
     * object each yields is decided by Session.
     */
    public Graphics getCanvas() {
        return Session.getCanvas();
    }

    public Graphics getGraphics() {
        return Session.getGraphics();
    }

    /**
     * Forwards the screen flush with no drawing of its own.
     */
    public void flushScreen() {
        Session.flushScreen();
    }

    public int getStateJ() {
        return Session.getStateJ();
    }

    public boolean isStateA() {
        return Session.isStateA();
    }

    public boolean isStateB() {
        return Session.isStateB();
    }

    /**
     * The state code is passed to Session as is, with no range check here.
     */
    public boolean checkState(int state) {
        return Session.checkState(state);
    }

    public boolean isStateC() {
        return Session.isStateC();
    }

    public void setFlag(boolean flag) {
        Session.setFlag(flag);
    }

    public int getStateK() {
        return Session.getStateK();
    }

    public int getStateL() {
        return Session.getStateL();
    }

    public int getStateM() {
        return Session.getStateM();
    }

    public void resetState() {
        Session.resetState();
    }

    public void clearState() {
        Session.clearState();
    }

    public boolean isStateD() {
        return Session.isStateD();
    }

    public void applyState() {
        Session.applyState();
    }

    /**
     * Title, text and size go to Session unchanged.
     */
    public void showMessage(String title, String list, int cols, int rows) {
        Session.showMessage(title, list, cols, rows);
    }

    /**
     * Returns a fixed 0 without asking Session; zeroAlt below does the same.
     */
    public int zero() {
        return 0;
    }

    public int zeroAlt() {
        return 0;
    }

    /**
     * The id is forwarded as is; what it selects is up to Session.
     */
    public int getValue(int id) {
        return Session.getValue(id);
    }
}
