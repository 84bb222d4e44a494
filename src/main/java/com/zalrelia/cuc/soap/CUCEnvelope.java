/*
 * Serialises and parses SOAP envelopes for a fixed set of messaging operations, mapping each known
 * body element name to a message class and each known header element to a header class. getXml
 * takes the header and body trees from buildRequest and buildBody, wraps them in Header and Body
 * elements, and declares the extra namespace prefixes that the chosen body's children carry.
 * setXml works the other way: it loads the bytes, picks the encoding, header class and body class
 * from what it finds, and passes the matching elements to parseRequest and parseBody. An encoding
 * picked up by setXml is the one getXml later uses for both the prolog and the byte conversion.
 */
package com.zalrelia.cuc.soap;

import com.zalrelia.Logger;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.cuc.soap.message.NotifyMessageDeliveryReceipt;
import com.zalrelia.cuc.soap.message.NotifyMessageDeliveryReceiptResponse;
import com.zalrelia.cuc.soap.message.NotifyMessageReception;
import com.zalrelia.cuc.soap.message.NotifyMessageReceptionResponse;
import com.zalrelia.cuc.soap.message.SendMessage;
import com.zalrelia.cuc.soap.message.SendMessageResponse;

public final class CUCEnvelope extends EnvelopeBase
{

	public CUCEnvelope()
	{
	}

	/**
	 * Builds the whole envelope in one buffer and returns it as bytes in getEncoding(), or null if
	 * that conversion throws.
	 */
	public final byte[] getXml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		sb.append("<SOAP-ENV:Envelope").append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"").append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"").append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"").append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		Config msg;
		Object s;
		// buildBody runs only once, and the same tree is written into Body below, so a body whose
		// name is null or empty is still emitted, just without the tns, ns2 or ns3 declarations.
		// sendMessage bodies prefix their children with ns3 and the notify bodies use ns2, so
		// these branches must stay in step with the message classes; a Fault body matches neither
		// branch and gets no extra declarations.
		if ((msg = buildBody()) != null && (s = msg.getName()) != null && ((String)s).length() > 0)
			if (((String) (s)).equals("sendMessage") || ((String) (s)).equals("sendMessageResponse"))
				sb.append(" xmlns:tns=\"http://www.chinaunicom.com.cn/schema/cuc/common/v2_1\"").append(" xmlns:ns3=\"http://www.chinaunicom.com.cn/schema/cuc/multimedia_messaging/send/v2_2/local\"");
			else
			if (((String) (s)).equals("notifyMessageReception") || ((String) (s)).equals("notifyMessageReceptionResponse") || ((String) (s)).equals("notifyMessageDeliveryReceipt") || ((String) (s)).equals("notifyMessageDeliveryReceiptResponse"))
				sb.append(" xmlns:tns=\"http://www.chinaunicom.com.cn/schema/cuc/common/v2_1\"").append(" xmlns:ns2=\"http://www.chinaunicom.com.cn/schema/cuc/multimedia_messaging/notification/v2_2/local\"");
        sb.append('>');
        Config header;
        // The Header element is written only when buildRequest returns a tree; otherwise Body
        // follows the envelope start tag directly.
        if ((header = buildRequest()) != null)
        {
            sb.append("<SOAP-ENV:Header>");
            sb.append(header.toXml());
            sb.append("</SOAP-ENV:Header>");
		}
		sb.append("<SOAP-ENV:Body>");
		if (msg != null)
            sb.append(msg.toXml());
        sb.append("</SOAP-ENV:Body>");
        sb.append("</SOAP-ENV:Envelope>");
        s = sb.toString();
        try
        {
            return ((String) (s)).getBytes(getEncoding());
        }
        catch (Exception e)
        {
            // An encoding name the platform does not know makes getBytes throw; the message goes
            // to standard output and the method falls through to return null.
            System.out.println(new StringBuffer().append("CUCEnvelope.getXML : ").append(e.getMessage()).toString());
        }
        System.out.println("CUCEnvelope.getXML : unexpected exit !");
        return null;
    }

    /**
     * Returns true only when the Body holds a recognised element that was handed to parseBody; a
     * header alone, a missing Body or an unknown body element gives false.
     */
    public final boolean setXml(byte xml[])
    {
        XmlDocument d = new XmlDocument();
        if (!d.load(xml))
        {
            Logger.log("CUCEnvelope.setXML : fail to load xml !", 36046389205008384L);
            return false;
        }
        Config root;
        if ((root = d.getRoot()) == null)
        {
            Logger.log("CUCEnvelope.setXML : fail to load node !", 36046389205008384L);
            return false;
        }
        String s;
        // The root's encoding value replaces the current one only when non-empty, so an envelope
        // without it keeps the previous encoding.
        if ((s = root.getString("encoding", null)) != null && s.length() > 0)
            setEncoding(s);
        Config node;
        Config msg;
        if ((node = root.getChild("Header")) != null)
        {
            // NotifySOAPHeader is checked first, so if both header kinds are present only that one
            // is used.
            if ((msg = node.getChild("NotifySOAPHeader")) != null)
                setHeader(new NotifySOAPHeader());
            else
            if ((msg = node.getChild("RequestSOAPHeader")) != null)
                setHeader(new RequestSOAPHeader());
            // msg is null here when Header holds neither known element, and parseRequest is then
            // skipped.
            if (msg != null)
                parseRequest(msg);
        }
        if ((node = root.getChild("Body")) != null)
        {
            // The checks run in this order and the first match wins; a Fault element maps to the
            // shared ServiceFault type.
            if ((msg = node.getChild("sendMessage")) != null)
                setBody(new SendMessage());
            else
            if ((msg = node.getChild("sendMessageResponse")) != null)
                setBody(new SendMessageResponse());
            else
            if ((msg = node.getChild("notifyMessageReception")) != null)
                setBody(new NotifyMessageReception());
            else
            if ((msg = node.getChild("notifyMessageReceptionResponse")) != null)
                setBody(new NotifyMessageReceptionResponse());
            else
            if ((msg = node.getChild("notifyMessageDeliveryReceipt")) != null)
                setBody(new NotifyMessageDeliveryReceipt());
            else
            if ((msg = node.getChild("notifyMessageDeliveryReceiptResponse")) != null)
                setBody(new NotifyMessageDeliveryReceiptResponse());
            else
            if ((msg = node.getChild("Fault")) != null)
                setBody(new ServiceFault());
            if (msg != null)
            {
                parseBody(msg);
                return true;
            }
        }
        return false;
    }
}
