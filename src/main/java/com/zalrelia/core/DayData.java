package com.zalrelia.core;

import java.nio.ByteBuffer;

/**
 * One day of traffic between two gateways: the day number (TimeUtil2.toDayNumber) and a
 * 96-byte record holding 24 hourly message counters, 4 bytes each, big endian.
 */
public class DayData
{
    private int date;
    private byte[] data;

    public DayData()
    {
        data = new byte[96];
    }

    public int getDate()
    { return date; }

    public void setDate( int date )
    { this.date = date; }

    public byte[] getData()
    { return data; }

    public void setData( byte[] data )
    { this.data = data; }

    /**
     * @param hour hour of the day, 0 to 23
     * @return the number of messages counted in that hour
     */
    public int getCount( int hour )
    {
        return ByteBuffer.wrap( data ).getInt( hour * 4 );
    }

    /**
     * Counts one more message in the given hour.
     * @param hour hour of the day, 0 to 23
     */
    public void increase( int hour )
    {
        ByteBuffer.wrap( data ).putInt( hour * 4, getCount( hour ) + 1 );
    }
}
