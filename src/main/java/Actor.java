/**
 * An entry of the ring of notices and dialogs that GameScreen shows one at a time.
 */
public class Actor {
    /**
     * variant holds the notice id: the tests read it as the notice in front of the ring.
     */
    public int kind;
    public int variant;
    // soft-key commands, -1 = none
    public int primaryCommand;
    public int secondaryCommand;
    public int argument;
    public int extra;
    // the box
    public int x;
    public int y;
    public int width;
    public int height;
    public int tag;
    // 1 opening, 2 shown, 3 closing; timer counts ms in the phase
    public int phase;
    public int timer;
    public int openDuration;
    public int closeDuration;
    public boolean wobble;
    public boolean secondFlag;
    public boolean thirdFlag;
}
