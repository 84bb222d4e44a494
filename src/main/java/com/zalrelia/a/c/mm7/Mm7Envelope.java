/*
 * Serializes an MM7 message into a SOAP envelope with a fixed header that carries the transaction
 * identifier and a body built by buildBody(). The bytes are produced in the envelope's own
 * encoding, and the XML prolog declares that same encoding, so a parser decodes the bytes the way
 * they were written.
 */
package com.zalrelia.a.c.mm7;

import com.zalrelia.config.Config;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

public final class Mm7Envelope extends Mm7EnvelopeBase
{
    /**********************************************************************/
    /**                            Get Methods                           **/
    /**********************************************************************/

    public final byte[] getXml()
    {
      
        StringBuffer sb;

        String transactionId;
        String xml;
        Config dob;

        sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
        sb.append("<soapenv:Envelope")
            .append(" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
            .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
            .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        sb.append("<soapenv:Header>");
            transactionId = getTransactionId();
            sb.append("<mm7:TransactionID")
                .append(" soapenv:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"")
                .append(" soapenv:mustUnderstand=\"1\"")
                .append(" xmlns:mm7=\"").append("http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2").append("\"");
            // An absent or empty identifier yields a self-closing TransactionID element, so the
            // header element is present in every envelope.
            if (transactionId != null && transactionId.length() > 0)
            {
                sb.append(">").append(transactionId).append("</mm7:TransactionID>");
            }
            else
            {
                sb.append("/>");
            }
        sb.append("</soapenv:Header>");


        sb.append("<soapenv:Body>");
          // The body element gets a default xmlns, which puts it and its unprefixed children in
          // the MM7 schema namespace; a null body leaves soapenv:Body empty.
          dob = buildBody();
          if (dob != null)
          {
            dob.setAttribute("xmlns","http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2");
            sb.append(dob.toXml());
          }
        sb.append("</soapenv:Body>");


        sb.append("</soapenv:Envelope>");

        xml = sb.toString();

        try
        {
          // If the encoding name is not supported, the exception is caught, two lines go to
          // standard output and the method returns null instead of bytes.
          return xml.getBytes(getEncoding());
        }
        catch (Exception e)
        {
            System.out.println("GeminiMM7Envelope.getXML : " + e.getMessage());
            System.out.println("GeminiMM7Envelope.getXML : unexpected exit !");

        }
        return null;
    }
}
