/*
 * Abstract base that gives subclasses a slot array plus head and count fields.
 */
package flow.internal;

public abstract class BufferBase {
    public W1.s_2[] slots;
    public int head;
    public int count;
}
