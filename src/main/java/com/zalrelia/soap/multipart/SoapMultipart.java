/*
 * Reads and writes a SOAP MIME part in both directions. Content that is not multipart is a single
 * body, handled as binary or encoded according to the transfer encoding. Multipart content is
 * split on delimiter lines built from the boundary: each start delimiter begins a nested
 * MimeMultipart that reads from the same stream, until the end delimiter. Headers are created as
 * SoapHeader, so they follow its strict matching.
 */
package com.zalrelia.soap.multipart;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.TransferEncoding;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.soap.mime.MimeHeaders;
import com.zalrelia.soap.mime.MimeMultipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * SoapMultipart
 */
public final class SoapMultipart extends MimeMultipart
{//{{{
    protected final MimeHeaders createHeader()
    //{{{
    {
        // Headers of this part are created as SoapHeader.
        return new SoapHeader();
    }//}}}

    /**********************************************
     * parse mail stream
     *
     * @param in input stream
     */
    public final void parseStream(InputStream in)
        throws IOException
    //{{{
    {
        MimeHeaders header = getHeaders();
        if (header == null)
        {
            // Headers must be present before the body can be read.
            throw new IOException("fail to get multipart header");
        }

        if (!MimeTypes.isMultipart(getContentType()))
        {
            // Binary transfer encoding is read raw; any other encoding is read as encoded text.
            if (TransferEncoding.isBinary(getTransferEncoding()))
            {
                //私有式任意二进制流
                setContent(readBinary(in, header));
            }
            else 
            {
                //私有式编码内容流
                setContent(readEncoded(in, header));
            }

            // A single body has no boundary, so the delimiter handling below is skipped.
            return;
        }

        String boundary = getBoundary();
        // A null or empty boundary is rejected before any line is read.
        if ((boundary == null) || (boundary.length() <= 0))
        {
            throw new IOException("multipart boundary is null");
        }

        String line = null;
        // Lines that are neither delimiter are skipped; if the stream ends without an end
        // delimiter, the loop stops without error.
        while ((line = Deserializer.readLine(in)) != null)
        {
            //结束分隔符
            if (line.equals(getEndDelimiter()))
            {
                break;
            }

            //叠加正常原始信息
            if (line.equals(getStartDelimiter()))
            {
                // Nested parts are plain MimeMultipart objects that share this part's boundary.
                MimeMultipart part = new MimeMultipart();
                part.setBoundary(getBoundary());
                part.parseStream(in);

                // Parts are added in stream order.
                addPart(part);
            }
        }
    }//}}}

    /**********************************************
     * write mail stream
     *
     * @param os output stream
     */
    public final void writeStream(OutputStream os)
        throws IOException
    //{{{
    {
        MimeHeaders header = getHeaders();
        if (header == null)
        {
            throw new IOException("fail to get multipart header");
        }

        // Mirrors parseStream: a single body is written binary or encoded according to the
        // transfer encoding.
        if (!MimeTypes.isMultipart(getContentType()))
        {
            if (TransferEncoding.isBinary(getTransferEncoding()))
            {
                //私有式任意二进制流
                MimeMultipart.writeBinary(os, getContent());
            }
            else 
            {
                //私有式编码内容流
                MimeMultipart.writeEncoded(os, header, getContent());
            }

            return;
        }

        String boundary = getBoundary();
        if ((boundary == null) || (boundary.length() <= 0))
        {
            // A null or empty boundary is rejected before anything is written.
            throw new IOException("multipart boundary is null");
        }

        // Two parts write: start delimiter, part 0, start delimiter, part 1, end delimiter; a null
        // part leaves its delimiter with nothing after it.
        for (int i = 0 ; i < getPartCount() ; i++)
        {   
            //分隔信息
            ObjectSerializer.writeLine(os, getStartDelimiter());
            MimeMultipart part = getPart(i);
            if (part != null)
            {
                part.writeStream(os);
            }
        }

        //结束信息
        ObjectSerializer.writeLine(os, getEndDelimiter());
    }//}}}

    /**********************************************
     * describe
     */
    public final void describe(PrintWriter out)
    //{{{
    {
        // Labels the description with SOAPMultipart.
        super.describe("SOAPMultipart", out);
    }//}}}
}//}}}
