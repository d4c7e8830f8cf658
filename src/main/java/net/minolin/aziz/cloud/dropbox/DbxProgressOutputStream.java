/*
 * Wraps an output stream and reports the cumulative byte count to a listener after every write,
 * together with a fixed total size given at construction. Each write goes to the underlying stream
 * first and then to track, so a write that throws reports nothing.
 */
package net.minolin.aziz.cloud.dropbox;

import java.io.IOException;
import java.io.OutputStream;

public class DbxProgressOutputStream extends OutputStream
{
    private OutputStream underlying;
    private int completed;
    private long totalSize;
    private Listener listener;

    public DbxProgressOutputStream(long totalSize, OutputStream underlying, Listener listener)
    {
        this.underlying = underlying;
        this.listener = listener;
        completed = 0;
        this.totalSize = totalSize;
    }

    public void write(byte[] data, int off, int len) throws IOException {
        underlying.write(data, off, len);
        track(len);
    }

    public void write(byte[] data) throws IOException {
        underlying.write(data);
        track(data.length);
    }

    public void write(int c) throws IOException {
        underlying.write(c);
        track(1);
    }

    /**
     * For example, writes of 4096 and then 100 bytes report 4096 and then 4196 against the same
     * total.
     */
    private void track(int len)
    {
        this.completed += len;
        this.listener.progress(completed, totalSize);
    }

    public interface Listener
    {
        public void progress(long completed, long totalSize);
    }
}
