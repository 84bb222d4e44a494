/*
 * Builds a fixed HTML page for a shutdown notice mail from literal markup. Constants.LINE_END
 * follows every fragment and Constants.HTML_CHARSET fills the content type, and nothing else in
 * the output depends on runtime state.
 */
package com.zalrelia.center;

import com.zalrelia.Constants;

/**
 * Has only a static builder, so callers need no instance.
 */
public final class ShutdownMail
{
    /**
     * Builds the HTML body of the mail sent when the system shuts down.
     * @return the HTML text
     */
    public static String buildHtml()
    {
        StringBuffer buf ;

        // A fresh buffer per call means concurrent callers share no state, and each call returns a
        // new string.
        buf = new StringBuffer() ;

        buf.append( "<html>" ).append( Constants.LINE_END ) ;
        buf.append( Constants.LINE_END ) ;
        buf.append( "<head>" ).append( Constants.LINE_END ) ;
        buf.append( "<meta http-equiv=\"Content-Language\" content=\"zh-cn\">" ).append( Constants.LINE_END ) ;
        // The charset in the meta tag comes from Constants.HTML_CHARSET, so the body must be sent
        // in that encoding for its non-ASCII characters to display as declared.
        buf.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" ).append( Constants.HTML_CHARSET ).append( "\">" ).append( Constants.LINE_END ) ;
        // The title and several body lines are written as Java Unicode escapes, which the compiler
        // turns into the actual characters in the string.
        buf.append( "<title>\u65e0\u7ebf\u6280\u672f\u65e0\u9650\u2014\u2014SMS,SMPP,CMPP,SGIP,SMIAS,SMGP,CNGP,MMS,FTP,HTTP,TELNET,JDBC,\u77ed\u4fe1,\u77ed\u4fe1\u606f,\u5f69\u4fe1,\u7535\u4fe1\u589e\u503c\u670d\u52a1,\u4e2d\u56fd\u79fb\u52a8,\u4e2d\u56fd\u8054\u901a,\u4e2d\u56fd\u7f51\u901a,\u4e2d\u56fd\u7535\u4fe1</title>" ).append( Constants.LINE_END ) ;
        buf.append( "</head>" ).append( Constants.LINE_END ) ;
        // Page styling is inline, with a dark red background and white text.
        buf.append( "<body bgcolor=\"#700b0b\" text=\"#ffffff\">" ).append( Constants.LINE_END ) ;
        buf.append( "<div align=\"center\">" ).append( Constants.LINE_END ) ;
        buf.append( "<font face=\"\u5e7c\u5706\" size=\"4\" color=\"#FF0000\"><b>\u65e0\u7ebf\u6280\u672f\u65e0\u9650</b></font><br>" ).append( Constants.LINE_END ) ;
        buf.append( "<b><font face=\"Arial\" size=\"2\" color=\"#FF0000\">www.vendor.example</font></b><font size=\"2\"><font color=\"#FF0000\"></font>" ).append( Constants.LINE_END ) ;
        buf.append( "</div>" ).append( Constants.LINE_END ) ;
        buf.append( "<hr>" ).append( Constants.LINE_END ) ;
        // Each escaped paragraph is followed by an English sentence, and each of them ends with a
        // <br> tag.
        buf.append( "<p>\u5f53\u7cfb\u7edf\u505c\u6b62\u65f6\uff0c\u5c31\u4f1a\u53d1\u9001\u8be5\u4fe1\u4ef6\u3002\u7cfb\u7edf\u505c\u6b62\u8fc7\u7a0b\u4e2d\uff0c\u4f1a\u9646\u7eed\u505c\u6b62\u5176\u4e0b\u7684\u6240\u6709\u6b63\u5728\u8fd0\u884c\u7684\u7f51\u5173\u3002<br>" ).append( Constants.LINE_END ) ;
        buf.append( "This mail is sent when system is shuting down. When shuting down, system will unload other running gateways.<br>" ).append( Constants.LINE_END ) ;

        buf.append( "\u90a3\u65f6\u60a8\u5c06\u5206\u522b\u63a5\u6536\u5230\u76f8\u5173\u7684\u7f51\u5173\u5173\u95ed\u4fe1\u606f\u3002\u4ee5\u786e\u8ba4\u4e0e\u81ea\u5df1\u7cfb\u7edf\u76f8\u5173\u7684\u7f51\u5173\u90e8\u5206\u88ab\u6210\u529f\u5378\u8f7d\u3002<br>" ).append( Constants.LINE_END ) ;
        buf.append( "At that time, you will receive related confimation of stopped gateways.<br>" ).append( Constants.LINE_END ) ;

        // This English sentence has no escaped line before it.
        buf.append( "You should confirm the gateway, which is important to your service, has already been stopped.<br>" ).append( Constants.LINE_END ) ;
        buf.append( "<hr>" ).append( Constants.LINE_END ) ;
        // The closing block, set off by a rule, gives the support contact details.
        buf.append( "\u5982\u679c\u9700\u8981\u6211\u4eec\u7684\u5e2e\u52a9\uff0c\u8bf7\u6309\u7167\u4e0b\u9762\u7684\u8054\u7cfb\u65b9\u5f0f\u8054\u7cfb\u6211\u4eec\uff1a<br>" ).append( Constants.LINE_END ) ;
        buf.append( "If we are needed, please contact us as followings :<br>" ).append( Constants.LINE_END ) ;
        buf.append( "<br>" ).append( Constants.LINE_END ) ;
        buf.append( "<p><font size=\"2\">e-Mail : support@vendor.example</font></p>" ).append( Constants.LINE_END ) ;
        buf.append( "</body>" ).append( Constants.LINE_END ) ;
        // Output ends with LINE_END after the closing html tag.
        buf.append( "</html>" ).append( Constants.LINE_END ) ;

        return buf.toString() ;
    }
}
