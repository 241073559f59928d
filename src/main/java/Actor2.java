/**
 * A node of the UI tree: the pool of 250 nodes that GameScreen allocates, lays out, steers and paints.
 */
public class Actor2 {
    // true while the slot is unused
    public boolean free;
    public int id;
    // parent node id, -1 for the root
    public int parent;
    // [0] command code, [1] frame, [2] image ...; typeCount entries used
    public int[] typeIds;
    public int typeCount;
    // option index, checked/min, max, value, vertical, step; payloadSize entries used
    public int[] payload;
    public int payloadSize;
    // widget kind: 0 plain, 1 slider, 3 checkbox ...
    public int kind;
    public Object content;
    public int zOrder;
    // position relative to the parent
    public int x;
    public int y;
    public int width;
    public int height;
    public int measuredWidth;
    public int measuredHeight;
    public String text;
    public int flags;
    public int eventMask;
    // 8.8 fixed-point physics and layout block (36 entries)
    public int[] data;
    public int styleId;
    /**
     * Child node ids, kept the same way as typeIds.
     */
    public int[] children;
    /**
     * Only the first childCount entries of children are in use, as with typeCount and payloadSize.
     */
    public int childCount;
    // time of the last event per event bit
    public int[] props;
    public int linkedNode;
    public int mode;
    // expiry: -1 never, -2 now, else the start time of delay
    public int timer;
    /**
     * With timer set to a start time, the node expires once delay has passed since then.
     */
    public int delay;
    public int stateFlags;
}
