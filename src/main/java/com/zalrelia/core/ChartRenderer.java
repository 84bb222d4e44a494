package com.zalrelia.core;

/**
 * Draws plain HTML bar charts of hourly counts: one fixed-width table row of vertical bars per
 * day, and an axis row with the hours. A count equal to the scale draws a full-height bar.
 */
public class ChartRenderer
{
    // height in pixels of a full bar
    private static final int HEIGHT = 100;

    // count drawn as a full-height bar
    private int scale;

    public ChartRenderer( int scale )
    {
        this.scale = scale;
    }

    public void setScale( int scale )
    { this.scale = scale; }

    /**
     * Axis row, laid out like the bar rows: the hours 0 to 23, the total column and the scale.
     * @return the HTML text
     */
    public String getHeader()
    {
        StringBuffer buf = new StringBuffer();

        buf.append( "<table border=\"0\" cellspacing=\"1\" cellpadding=\"0\" style=\"table-layout:fixed\"><tr>" );
        buf.append( "<td width=\"80\"><small>hour</small></td>" );
        for( int hour = 0; hour < 24; hour ++ )
            buf.append( "<td width=\"20\" align=\"center\"><small>" ).append( hour ).append( "</small></td>" );
        buf.append( "<td width=\"80\" align=\"right\"><small>total</small></td>" );
        buf.append( "</tr></table>\r\n" );
        buf.append( "<p><small>full bar = " ).append( scale ).append( " messages</small></p>\r\n" );

        return buf.toString();
    }

    /**
     * One row of vertical bars, one per value, with the label before and the sum after.
     * Bars are capped at full height; each bar's exact count is in its title.
     * @return the HTML text
     */
    public String renderRow( String label, int[] values )
    {
        StringBuffer buf = new StringBuffer();
        long total = 0;
        int height;

        buf.append( "<table border=\"0\" cellspacing=\"1\" cellpadding=\"0\" style=\"table-layout:fixed\"><tr>" );
        buf.append( "<td width=\"80\" valign=\"bottom\"><small>" ).append( label ).append( "</small></td>" );
        for( int i = 0; i < values.length; i ++ )
        {
            total += values[i];
            height = (int) Math.min( HEIGHT, (long) values[i] * HEIGHT / scale );
            buf.append( "<td width=\"20\" height=\"" ).append( HEIGHT ).append( "\" valign=\"bottom\" title=\"" ).append( values[i] ).append( "\">" );
            if( height > 0 )
                buf.append( "<div style=\"height:" ).append( height ).append( "px;background:#3060c0\"></div>" );
            buf.append( "</td>" );
        }
        buf.append( "<td width=\"80\" align=\"right\" valign=\"bottom\"><small>" ).append( total ).append( "</small></td>" );
        buf.append( "</tr></table>\r\n" );

        return buf.toString();
    }
}
