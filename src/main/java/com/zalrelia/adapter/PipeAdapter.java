package com.zalrelia.adapter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * <p>Title: PipeAdapter</p>
 * <p>Description: 进程内命名管道的一端: two ends made together by pair() are joined by two
 * java.io pipes, so what one end writes the other reads. Closing either end ends the link for
 * both.</p>
 */
public final class PipeAdapter extends Adapter
{
    /** bytes each pipe holds before a writer waits */
    private static final int PIPE_SIZE = 65536;

    /** isReadable waits this long (ms) for data before answering false */
    private static final int PEEK_TIMEOUT = 10;

    private final String name;
    private final PipedInputStream input;
    private final PipedOutputStream output;
    private PipeAdapter peer;
    private volatile boolean closed;

    private PipeAdapter(String name, PipedInputStream input, PipedOutputStream output)
    {
        this.name = name;
        this.input = input;
        this.output = output;
    }

    /**
     * 创建一对相连的管道端
     * @param name 管道名称
     * @return two joined ends
     */
    public static PipeAdapter[] pair(String name) throws IOException
    {
        PipedInputStream firstInput = new PipedInputStream(PIPE_SIZE);
        PipedInputStream secondInput = new PipedInputStream(PIPE_SIZE);
        PipeAdapter first = new PipeAdapter(name, firstInput, new PipedOutputStream(secondInput));
        PipeAdapter second = new PipeAdapter(name, secondInput, new PipedOutputStream(firstInput));
        first.peer = second;
        second.peer = first;
        return new PipeAdapter[] { first, second };
    }

    /**
     * GET管道名称
     */
    public String getRemote()
    {
        return this.name;
    }

    public String getProtocol()
    {
        return "pipe";
    }

    public InputStream getInputStream()
    {
        return this.input;
    }

    public OutputStream getOutputStream()
    {
        return this.output;
    }

    /**
     * 是否有数据可读: waits at most PEEK_TIMEOUT ms for data, without consuming it.
     * @exception EOFException the other end was closed and everything it wrote has been read
     */
    public boolean isReadable() throws IOException
    {
        if (this.input.available() <= 0 && !this.closed && !this.peer.closed)
        {
            try
            {
                Thread.sleep(PEEK_TIMEOUT);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (this.input.available() > 0)
        {
            return true;
        }
        if (this.closed || this.peer.closed)
        {
            throw new EOFException("pipe(" + this.name + ") closed");
        }
        return false;
    }

    public void close() throws IOException
    {
        this.closed = true;
        try
        {
            this.output.close();
        }
        finally
        {
            this.input.close();
        }
    }
}
