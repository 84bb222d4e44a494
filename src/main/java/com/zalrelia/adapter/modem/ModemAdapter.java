package com.zalrelia.adapter.modem;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.device.serial.SerialPort;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: ModemAdapter</p>
 * <p>Description: Hayes (AT) modem on a serial port as a stream adapter: it resets the modem,
 * dials a number and, once the modem answers CONNECT, gives the line's streams to the data that
 * follows (PPP frames). Closing it closes the port, which drops DTR and hangs up.</p>
 */
public final class ModemAdapter extends Adapter
{
    /** how long the modem may take to answer a dial (ms) */
    private static final long DIAL_TIMEOUT = 60000L;

    /** how long the modem may take to answer any other command (ms) */
    private static final long COMMAND_TIMEOUT = 5000L;

    private final SerialPort port;

    /** number last dialed */
    private String number;

    /** last result line of the modem, e.g. "CONNECT 9600" */
    private String info;

    private volatile boolean connected;

    private volatile boolean closed;

    /** part of a result line read before a wait ran out */
    private final StringBuffer line = new StringBuffer();

    public ModemAdapter(SerialPort port)
    {
        this.port = port;
    }

    /**
     * 清除上次拨号信息
     */
    public void resetInfo()
    {
        this.number = null;
        this.info = null;
    }

    /**
     * 复位调制解调器 (ATZ)
     */
    public void resetModem() throws IOException
    {
        this.connected = false;
        String result = command("ATZ", COMMAND_TIMEOUT);
        if (!"OK".equals(result))
        {
            throw new IOException("fail to reset modem (" + result + ")");
        }
    }

    /**
     * 拨号 (ATD); connected when the modem answers CONNECT.
     * @param number 电话号码
     */
    public void dial(String number) throws IOException
    {
        this.number = number;
        this.info = command("ATD" + number, DIAL_TIMEOUT);
        this.connected = (this.info != null) && this.info.startsWith("CONNECT");
        Logger.log("ModemAdapter(" + this.port.getName() + ").dial : " + number + " answered " + this.info + " !", 4503874505277440L);
    }

    /**
     * 应答来电: waits up to timeout for the modem to report RING, then answers (ATA).
     * @param timeout 等待时间(毫秒)
     * @return 结果, [true 已连接], [false no call came or it could not be answered]
     */
    public boolean answer(long timeout) throws IOException
    {
        if (!"RING".equals(result(timeout)))
        {
            return false;
        }
        this.info = command("ATA", DIAL_TIMEOUT);
        this.connected = (this.info != null) && this.info.startsWith("CONNECT");
        Logger.log("ModemAdapter(" + this.port.getName() + ").answer : call answered " + this.info + " !", 4503874505277440L);
        return this.connected;
    }

    /**
     * 是否已连接 (CONNECT answered and the carrier is still there)
     */
    public boolean isConnected()
    {
        return this.connected && this.port.isCarrier();
    }

    /**
     * 是否已关闭 (the port closed, the call hung up)
     */
    public boolean isClosed()
    {
        return this.closed;
    }

    /**
     * GET拨打的号码
     */
    public String getRemote()
    {
        return this.number;
    }

    public String getProtocol()
    {
        return "modem";
    }

    public InputStream getInputStream()
    {
        return this.port.getInputStream();
    }

    public OutputStream getOutputStream()
    {
        return this.port.getOutputStream();
    }

    /**
     * 是否有数据可读
     * @exception EOFException the carrier was lost after the modem connected
     */
    public boolean isReadable() throws IOException
    {
        if (this.port.getInputStream().available() > 0)
        {
            return true;
        }
        if (this.connected && !this.port.isCarrier())
        {
            throw new EOFException("no carrier(" + this.number + ")");
        }
        return false;
    }

    /**
     * 关闭: closes the port, which hangs up.
     */
    public void close() throws IOException
    {
        this.connected = false;
        this.closed = true;
        this.port.close();
    }

    /**
     * Sends one command line and waits for the modem's final result (OK, CONNECT ..., ERROR,
     * NO CARRIER, BUSY, NO DIALTONE, NO ANSWER).
     * @return the result line, or null when none came in time
     */
    private String command(String line, long timeout) throws IOException
    {
        InputStream input = this.port.getInputStream();
        while (input.available() > 0)
        {
            input.read();
        }
        this.line.setLength(0);
        OutputStream output = this.port.getOutputStream();
        output.write((line + "\r").getBytes());
        output.flush();
        return result(timeout);
    }

    /**
     * Waits for the modem's next result line (a final result of a command, or RING); other lines
     * (echoed commands) are skipped.
     * @return the result line, or null when none came in time
     */
    private String result(long timeout) throws IOException
    {
        InputStream input = this.port.getInputStream();
        long deadline = System.currentTimeMillis() + timeout;
        StringBuffer buffer = this.line;
        while (System.currentTimeMillis() < deadline)
        {
            if (input.available() <= 0)
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("interrupted while waiting for modem");
                }
                continue;
            }
            int value = input.read();
            if (value < 0)
            {
                throw new EOFException("modem line closed");
            }
            // a result line ends with CR LF; the LF after CONNECT is not left as the first data byte
            if (value == '\r')
            {
                continue;
            }
            if (value != '\n')
            {
                buffer.append((char) value);
                continue;
            }
            String result = buffer.toString().trim();
            buffer.setLength(0);
            if (result.equals("OK") || result.startsWith("CONNECT") || result.equals("ERROR") || result.equals("NO CARRIER")
                || result.equals("BUSY") || result.equals("NO DIALTONE") || result.equals("NO ANSWER") || result.equals("RING"))
            {
                return result;
            }
        }
        return null;
    }
}
