/*
 * STAND-IN DEVICE (stubs/, not part of src/main): a serial port with a Hayes modem behind it,
 * emulated in memory, for machines without a modem or serial port. The modem answers AT commands
 * with OK; "ATD<number>" dials by opening a TCP connection to 127.0.0.1:<number> (the number in
 * the assistant's config, \modem\remote, is the port) and answers "CONNECT <baud>", after which
 * the bytes pass through unchanged; when the far end closes the connection the modem answers
 * "NO CARRIER" and the line hangs up (its input ends; the port is opened again for the next
 * call). Closing the port hangs up. A real build replaces this class with a serial-port
 * driver of the same API.
 * Calls in: the system property modem.<port>.answer (e.g. -Dmodem.COM2.answer=7900) names the TCP
 * port on 127.0.0.1 that the modem of that COM port answers on. While the port is open and idle,
 * a connection there is a call: the modem reports "RING" (again every 2 s), "ATA" answers it with
 * "CONNECT <baud>" and the bytes pass through as on a dialed call; the caller's close gives
 * "NO CARRIER". The line is busy from the first ring on (the TCP port is closed again), so each
 * opened port takes one call.
 * As a real port, a port is opened once at a time: opening it again before it is closed fails with
 * an IOException naming the port.
 */
package com.zalrelia.device.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serial port (stand-in with an emulated modem): see the note at the top of the file.
 */
public final class SerialPort
{
    /** the ports that are open, by name */
    private static final HashMap OPEN = new HashMap();

    private final String name;
    private final int baud;

    /** modem to host */
    private final LineInput input = new LineInput();

    /** host to modem */
    private final LineOutput output = new LineOutput();

    /** the dialed or answered connection, null in command mode */
    private volatile Socket socket;

    /** where calls come in (modem.<port>.answer), null when the port does not answer */
    private ServerSocket incoming;

    /** a call that rings and has not been answered */
    private Socket ringing;

    public SerialPort(String name, int baud) throws IOException
    {
        if (!SerialPorts.portExists(name))
        {
            throw new IOException("port(" + name + ") does not exist");
        }
        synchronized (OPEN)
        {
            if (OPEN.containsKey(name))
            {
                throw new IOException("port(" + name + ") is in use");
            }
            OPEN.put(name, this);
        }
        this.name = name;
        this.baud = baud;
        int answer = Integer.getInteger("modem." + name + ".answer", 0).intValue();
        if (answer > 0)
        {
            try
            {
                this.incoming = new ServerSocket(answer, 4, InetAddress.getLoopbackAddress());
            }
            catch (IOException ex)
            {
                release();
                throw ex;
            }
            Thread ring = new Thread("modem(" + name + ").ring")
            {
                public void run()
                {
                    ring();
                }
            };
            ring.setDaemon(true);
            ring.start();
        }
    }

    /**
     * Waits for a call on the answer port and reports RING every 2 s until it is answered or the
     * port is closed.
     */
    private void ring()
    {
        try
        {
            Socket caller = this.incoming.accept();
            this.incoming.close();
            synchronized (this)
            {
                this.ringing = caller;
            }
            while (true)
            {
                synchronized (this)
                {
                    if (this.ringing != caller)
                    {
                        return;
                    }
                    this.input.put("\r\nRING\r\n");
                }
                Thread.sleep(2000L);
            }
        }
        catch (Exception ex)
        {
            // the port was closed
        }
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Sends each initiation command to the modem and checks that it answers OK.
     */
    public void initialize(Vector commands) throws IOException
    {
        for (int i = 0; i < commands.size(); i++)
        {
            String command = (String) commands.elementAt(i);
            String answer = execute(command.trim());
            if (!"OK".equals(answer))
            {
                throw new IOException("modem answered " + answer + " to " + command);
            }
        }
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
     * Carrier detect: a dialed connection is up.
     */
    public boolean isCarrier()
    {
        Socket current = this.socket;
        return current != null && !current.isClosed();
    }

    /**
     * Closes the port: drops DTR, which hangs up.
     */
    public void close()
    {
        release();
        hangup();
        this.input.close();
        try
        {
            if (this.incoming != null)
            {
                this.incoming.close();
            }
            synchronized (this)
            {
                if (this.ringing != null)
                {
                    this.ringing.close();
                }
                this.ringing = null;
            }
        }
        catch (IOException ex)
        {
            // already gone
        }
    }

    /**
     * Lets the port be opened again.
     */
    private void release()
    {
        synchronized (OPEN)
        {
            if (OPEN.get(this.name) == this)
            {
                OPEN.remove(this.name);
            }
        }
    }

    private void hangup()
    {
        Socket current = this.socket;
        this.socket = null;
        if (current != null)
        {
            try
            {
                current.close();
            }
            catch (IOException ex)
            {
                // already gone
            }
        }
    }

    /**
     * Runs one command line of the emulated modem and returns its result (null once a call is up:
     * the line has given CONNECT itself).
     */
    private String execute(String line)
    {
        String command = line.toUpperCase();
        if (!command.startsWith("AT"))
        {
            return "ERROR";
        }
        if (command.startsWith("ATD"))
        {
            String number = command.substring(3).replaceAll("[^0-9]", "");
            try
            {
                return connect(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(number)));
            }
            catch (Exception ex)
            {
                return "NO CARRIER";
            }
        }
        if (command.startsWith("ATA"))
        {
            synchronized (this)
            {
                Socket caller = this.ringing;
                this.ringing = null;
                return (caller != null) ? connect(caller) : "NO CARRIER";
            }
        }
        if (command.startsWith("ATH"))
        {
            hangup();
        }
        return "OK";
    }

    /**
     * Puts the line on a call: the modem answers CONNECT, then the bytes from the far end are
     * passed to the host until it closes (so none of them comes before the CONNECT line).
     * @return null, the result is given
     */
    private String connect(final Socket call)
    {
        this.input.put("\r\nCONNECT " + this.baud + "\r\n");
        this.socket = call;
        Thread pump = new Thread("modem(" + this.name + ")")
        {
            public void run()
            {
                byte[] bytes = new byte[2048];
                try
                {
                    InputStream from = call.getInputStream();
                    for (int count; (count = from.read(bytes)) > 0; )
                    {
                        SerialPort.this.input.put(bytes, 0, count);
                    }
                }
                catch (IOException ex)
                {
                    // the connection ended
                }
                if (SerialPort.this.socket == call)
                {
                    // carrier lost: the modem says so and the line hangs up (end of input)
                    hangup();
                    SerialPort.this.input.put("\r\nNO CARRIER\r\n");
                    SerialPort.this.input.close();
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        return null;
    }

    /**
     * Bytes from the modem to the host: a blocking queue; read gives -1 once the port is closed.
     */
    private static final class LineInput extends InputStream
    {
        private byte[] bytes = new byte[4096];
        private int head, count;
        private boolean closed;

        synchronized void put(byte[] data, int offset, int length)
        {
            if (count + length > bytes.length)
            {
                byte[] larger = new byte[Math.max(bytes.length * 2, count + length)];
                for (int i = 0; i < count; i++)
                {
                    larger[i] = bytes[(head + i) % bytes.length];
                }
                bytes = larger;
                head = 0;
            }
            for (int i = 0; i < length; i++)
            {
                bytes[(head + count + i) % bytes.length] = data[offset + i];
            }
            count += length;
            notifyAll();
        }

        void put(String text)
        {
            byte[] data = text.getBytes();
            put(data, 0, data.length);
        }

        public synchronized void close()
        {
            closed = true;
            notifyAll();
        }

        public synchronized int read() throws IOException
        {
            while (count == 0 && !closed)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                    throw new IOException("interrupted");
                }
            }
            if (count == 0)
            {
                return -1;
            }
            int value = bytes[head] & 0xFF;
            head = (head + 1) % bytes.length;
            count--;
            return value;
        }

        public synchronized int read(byte[] data, int offset, int length) throws IOException
        {
            if (length == 0)
            {
                return 0;
            }
            int value = read();
            if (value < 0)
            {
                return -1;
            }
            data[offset] = (byte) value;
            int done = 1;
            while (done < length && count > 0)
            {
                data[offset + done++] = (byte) read();
            }
            return done;
        }

        public synchronized int available()
        {
            return count;
        }
    }

    /**
     * Bytes from the host to the modem: command lines while no call is up, data to the dialed
     * connection while one is.
     */
    private final class LineOutput extends OutputStream
    {
        private final StringBuffer line = new StringBuffer();

        public synchronized void write(int value) throws IOException
        {
            Socket current = socket;
            if (current != null)
            {
                current.getOutputStream().write(value);
                return;
            }
            if (value == '\r' || value == '\n')
            {
                if (line.length() > 0)
                {
                    String answer = execute(line.toString().trim());
                    line.setLength(0);
                    if (answer != null)
                    {
                        input.put("\r\n" + answer + "\r\n");
                    }
                }
                return;
            }
            line.append((char) value);
        }

        public synchronized void write(byte[] data, int offset, int length) throws IOException
        {
            Socket current = socket;
            if (current != null)
            {
                current.getOutputStream().write(data, offset, length);
                return;
            }
            for (int i = 0; i < length; i++)
            {
                write(data[offset + i] & 0xFF);
            }
        }

        public void flush() throws IOException
        {
            Socket current = socket;
            if (current != null)
            {
                current.getOutputStream().flush();
            }
        }
    }
}
