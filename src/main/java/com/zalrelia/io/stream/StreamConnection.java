package com.zalrelia.io.stream;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.Channel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Title: StreamConnection</p>
 * <p>Description: 适配器之上的数据流通道: data streams over the streams of the attached adapter,
 * rebuilt whenever another adapter is attached. No buffering of its own, so whatever the adapter
 * has buffered is what its isReadable() sees.</p>
 */
public final class StreamConnection implements Channel
{
    private Adapter adapter;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * GET关联的适配器
     * @return 适配器
     */
    public final Adapter getAdapter()
    {
        return this.adapter;
    }

    /**
     * SET关联的适配器
     * @param adapter 适配器
     */
    public final synchronized void setAdapter(Adapter adapter)
    {
        this.adapter = adapter;
        this.input = null;
        this.output = null;
    }

    /**
     * GET输入流
     * @return 输入流
     */
    public final synchronized DataInputStream input() throws IOException
    {
        if (this.input == null)
        {
            if (this.adapter == null)
            {
                throw new IOException("adapter is null");
            }
            this.input = new DataInputStream(this.adapter.getInputStream());
        }
        return this.input;
    }

    /**
     * GET输出流
     * @return 输出流
     */
    public final synchronized DataOutputStream output() throws IOException
    {
        if (this.output == null)
        {
            if (this.adapter == null)
            {
                throw new IOException("adapter is null");
            }
            this.output = new DataOutputStream(this.adapter.getOutputStream());
        }
        return this.output;
    }
}
