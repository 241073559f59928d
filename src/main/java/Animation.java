/**
 * A scrolling message: it scrolls in, holds and scrolls out.
 */
public class Animation {
    public int elapsed;
    public int totalTime;
    public boolean waiting;
    /**
     * The message's text id; 201 is the not-enough-money message the design screen queues.
     */
    public int textId;
    public int textLength;
    public int scrollInEnd;
    public int holdTime;
    public int scrollOutTime;
    public int yPos;
    public int frameId;
}
