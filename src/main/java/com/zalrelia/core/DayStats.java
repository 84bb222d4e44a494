package com.zalrelia.core;

import com.zalrelia.TimeUtil2;

import java.util.Calendar;
import java.util.Vector;

/**
 * Daily message counts from one gateway to another, newest day first, keeping at most
 * the configured number of days.
 */
public class DayStats
{
    private String from;
    private String to;
    // number of days kept
    private int days;
    /**
     * DayData records, newest first.
     */
    private Vector records;

    public DayStats()
    {
        records = new Vector();
    }

    public void setFrom( String from )
    { this.from = from; }

    public void setTo( String to )
    { this.to = to; }

    public void setDays( int days )
    { this.days = days; }

    public Vector getRecords()
    { return records; }

    /**
     * Adds a day behind the ones already held; callers add the newest day first.
     */
    public void addRecord( DayData day )
    {
        records.add( day );
    }

    public boolean isEmpty()
    { return records.isEmpty(); }

    /**
     * Counts one message in the current hour of today's record. A new day starts a new record
     * at the front, and the days beyond the kept number are dropped from the end.
     */
    public synchronized void touch()
    {
        long now;
        int date;
        DayData day;
        Calendar calendar;

        now = System.currentTimeMillis();
        date = TimeUtil2.toDayNumber( now );

        day = records.isEmpty() ? null : (DayData) records.firstElement();
        if( (day == null) || (day.getDate() != date) )
        {
            day = new DayData();
            day.setDate( date );
            records.insertElementAt( day, 0 );
            while( records.size() > days )
                records.removeElementAt( records.size() - 1 );
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis( now );
        day.increase( calendar.get( Calendar.HOUR_OF_DAY ) );
    }

    /**
     * Draws one bar row of 24 hours for each day held, newest first, under a from -&gt; to title.
     * @param renderer draws the rows
     * @return the HTML text
     */
    public synchronized String toHtml( ChartRenderer renderer )
    {
        StringBuffer buf = new StringBuffer();
        DayData day;
        int[] counts;

        buf.append( "<p><b>" ).append( from ).append( " -&gt; " ).append( to ).append( "</b></p>\r\n" );
        for( int i = 0; i < records.size(); i ++ )
        {
            day = (DayData) records.get( i );
            counts = new int[24];
            for( int hour = 0; hour < 24; hour ++ )
                counts[hour] = day.getCount( hour );
            buf.append( renderer.renderRow( Integer.toString( day.getDate() ), counts ) );
        }

        return buf.toString();
    }
}
