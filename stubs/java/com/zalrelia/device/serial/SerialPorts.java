/*
 * STAND-IN DEVICE (stubs/, not part of src/main): the serial ports of the machine, for machines
 * without any. Every name COM<n> counts as an existing port (each is a SerialPort with an
 * emulated modem, see SerialPort.java). A real build replaces this class with a serial-port
 * driver of the same API.
 */
package com.zalrelia.device.serial;

/**
 * Serial ports of the machine (stand-in): see the note at the top of the file.
 */
public final class SerialPorts
{
    private static final int[] BAUDS = { 300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

    /**
     * A standard rate from 300 to 115200.
     */
    public static boolean isValidBaud(int baud)
    {
        for (int i = 0; i < BAUDS.length; i++)
        {
            if (BAUDS[i] == baud)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * COM followed by a number.
     */
    public static boolean portExists(String port)
    {
        return port != null && port.matches("COM[0-9]+");
    }
}
