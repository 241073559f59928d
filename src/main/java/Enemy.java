/**
 * A queued key binding: the event code, the node it goes to, what to do and when it is due.
 */
public class Enemy {
    public int keyCode;
    public int nodeId;
    // 0 = run the node's command, 1 = centre on the node and send it event 64
    public int action;
    /**
     * When the binding falls due and its action runs.
     */
    public int time;
}
