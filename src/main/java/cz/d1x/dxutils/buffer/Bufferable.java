package cz.d1x.dxutils.buffer;

/**
 * A value that can be held in a buffer.
 */
public interface Bufferable {

    /**
     * True when putting this value should flush its key at once.
     */
    boolean invokesFlush();
}
