/*
 * A MIME header set for SOAP multipart parts, with lenient matching switched off. parseHeaders
 * reads lines until a blank line or the end of the stream, and each line must match a header that
 * verifies. writeHeaders emits Content-ID, Content-Type and, for non-multipart content,
 * Content-Transfer-Encoding, skipping hidden headers, and ends with a blank line. Both methods
 * throw IOException on the first header that fails.
 */
package com.zalrelia.soap.multipart;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.header.MimeHeader;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.soap.mime.MimeHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SoapHeader
 */
public final class SoapHeader extends MimeHeaders
{//{{{
    public SoapHeader()
    //{{{
    {
        //严格匹配原始信息
        setLenient(false);
    }//}}}

    /**********************************************
     * parse header
     *
     * @param in input stream
     */
    public final void parseHeaders(InputStream in)
        throws IOException
    //{{{
    {
        String line = null;
        // A null line ends the loop too, so a stream ending without a blank line returns normally.
        while ((line = Deserializer.readHeaderLine(in)) != null)
        {
            //空行表示头结束
            if (line.length() <= 0)
            {
                break;
            }

            //叠加正常原始信息
            MimeHeader header = findHeader(line);
            if ((header == null) || !header.verify())
            {
                // The first line that matches no header, or fails to verify, aborts the parse.
                throw new IOException("fail to parse header(" + line + ")");
            }
        }
    }//}}}

    /**********************************************
     * write header
     *
     * @param os output stream
     */
    public final void writeHeaders(OutputStream os)
        throws IOException
    //{{{
    {
        // Content-Transfer-Encoding must stay last, because decrementing count is what drops it.
        String names[] = {"Content-ID", "Content-Type", "Content-Transfer-Encoding"};
        int count = names.length;

        //multipart类型时不输出传输编码
        if (MimeTypes.isMultipart(getContentType()))
        {
            // For multipart content count becomes 2, so only Content-ID and Content-Type are
            // checked and written.
            count--;
        }

        //分别检查单值型信息有效性
        for (int i = 0 ; i < count ; i++)
        {
            MimeHeader header = getHeader(names[i]);
            // A missing or invalid header throws even when it would have been hidden.
            if ((header == null) || !header.verify())
            {
                //反映缺少信息内容
                throw new IOException("fail to build header(" + names[i] + ")");
            }

            //要求隐藏头不传递
            if (!header.isHidden())
            {
                // Hidden headers are still verified but are not written.
                ObjectSerializer.writeLine(os, header.getLine());
            }
        }

        //结束行必须要
        ObjectSerializer.writeLine(os, "");
    }//}}}
}//}}}
