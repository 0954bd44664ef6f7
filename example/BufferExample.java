/*
 * Shows a memory buffer keyed by log file name. The builder gets a flush strategy that prints each
 * key's values and reports success. It is also given a name. main then puts lines, reads keys and
 * sizes, flushes one key and clears the rest. An urgent Line asks for its key to be flushed as
 * soon as it is put.
 */
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.memory.MemoryBuffer;
import cz.d1x.dxutils.buffer.memory.MemoryBufferBuilder;

/**
 * Buffers log lines per file and flushes them to standard output.
 */
public class BufferExample {

    static class Line implements Bufferable {
        final String text;
        final boolean urgent;

        Line(final String text, final boolean urgent) {
            this.text = text;
            this.urgent = urgent;
        }

        @Override
        public boolean invokesFlush() {
            // Per the Bufferable contract, true asks for this line's key to be flushed as soon as
            // the line is put.
            return urgent;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static void main(final String[] args) {
        // Returning true counts the flush as done, so the printed values leave the buffer; false
        // would keep them buffered.
        MemoryBuffer<String, Line> buffer = new MemoryBufferBuilder<String, Line>((key, values) -> {
            System.out.println("flushed " + key + ": " + values);
            return true;
        }).name("log-buffer").build();

        buffer.put("app.log", new Line("started", false), new Line("ready", false));
        // "disk full" is urgent, so error.log is flushed during this put with both of its lines.
        buffer.put("error.log", new Line("disk low", false), new Line("disk full", true));
        System.out.println("keys: " + buffer.keys());
        System.out.println("size: " + buffer.size());
        buffer.flush("app.log");
        buffer.put("app.log", new Line("stopping", false));
        buffer.clear();
        // The buffer's toString gives the name set on the builder, here "log-buffer".
        System.out.println("clear: " + buffer.isClear() + " (" + buffer + ")");
    }
}
