/*
 * Reads and writes the SOAP envelope for order-relation sync messages on top of the MSMP
 * provisioning envelope. setXml recognizes a SyncOrderRelationReq or SyncOrderRelationResp body
 * itself, records the header's TransactionID and passes any other message to the parent's parsing.
 * getXml writes a TransactionID header whose prefix depends on the body element's name, and it
 * stamps MsgType and Version into the body. The transactionId field is the state that both
 * directions share.
 */
package com.zalrelia.a.c.syncorder;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.FaultBase;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.soap.provision.msmp.ProvisionEnvelope;

public final class SyncOrderRelationEnvelope extends ProvisionEnvelope
{
	/**********************************************************************/
    /**                            Set Method                            **/
    /**********************************************************************/

    public final boolean setXml(byte[] saXML)
	{
		// Returns false if the XML does not load or has no root; a Body holding neither
		// SyncOrderRelation element is read as the MSMP envelope reads it.
		XmlDocument xmlRoot;
		Config dob;
		Config envelope;
		Config header;
		Config body;
        
		xmlRoot = new XmlDocument();
		if (xmlRoot.load(saXML) == false)
		{
			Logger.log("GeminiProvisionEnvelope.setXML : fail to load xml !", 36046389205008384L);
			return false;
		}
		envelope = xmlRoot.getRoot();
		if (envelope == null)
		{
			Logger.log("GeminiProvisionEnvelope.setXML : fail to load node !", 36046389205008384L);
			return false;
		}
		
		header = envelope.getChild("Header");
		if (header != null)
		{
			// A missing TransactionID element gives null; a message without a Header leaves the
			// field unchanged.
			transactionId = header.getString("\\TransactionID",null);
		}

		body = envelope.getChild("Body");
		if (body != null)
		{
			// The request element is checked first, and the response is looked up only when no
			// request is present; setBody installs the matching empty message, and parseBody then
			// fills it from the element.
			dob = body.getChild("SyncOrderRelationReq");
			if (dob != null)
			{
				setBody(new SyncOrderRelationReq());
			}
			else
			{
				dob = body.getChild("SyncOrderRelationResp");
				if (dob != null)
				{
					setBody(new SyncOrderRelationResp());
				}
			}
			if (dob != null)
			{
				// The result of parseBody is returned as is, so a recognized body that parseBody
				// rejects reports false without falling back to the parent.
				return parseBody(dob);
			}
		}
		// the other provisioning messages (subscribe, unsubscribe, Fault) as the MSMP envelope reads them
		return super.setXml(saXML);
	}

    /**********************************************************************/
    /**                            Get Methods                           **/
    /**********************************************************************/

    public final byte[] getXml()
	{
      
		StringBuffer sb;

		String transactionId;
		String name;
		String stringValue;
		String xml;
		Config dob;

		sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		sb.append("<soapenv:Envelope")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
				.append(" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");

		sb.append("<soapenv:Header>");

		// The body is built before the header is written because the header's prefix depends on
		// the body element's name.
		dob = buildBody();
		if (dob != null)
		{
			name = dob.getName();
			if (name != null && name.length() > 0)
			{
				// Both branches bind a different prefix to the same namespace; a body with any
				// other name, or no body at all, leaves soapenv:Header empty.
				if (name.equals("SyncOrderRelationReq"))
				{
					sb.append("<s156249:TransactionID")
						.append(" xmlns:s156249=\"http://www.chinaunicom.com/MSMP/schemas/\"");
					transactionId = this.transactionId;
					if (transactionId != null && transactionId.length() > 0)
					{
						sb.append(">").append(transactionId).append("</s156249:TransactionID>");
					}
					else
					{
						sb.append("/>");
					}
				}
				else if (name.equals("SyncOrderRelationResp"))
				{
					sb.append("<ns2:TransactionID")
						.append(" xmlns:ns2=\"http://www.chinaunicom.com/MSMP/schemas/\"");
					transactionId = this.transactionId;
					if (transactionId != null && transactionId.length() > 0)
					{
						sb.append(">").append(transactionId).append("</ns2:TransactionID>");
					}
					else
					{
						sb.append("/>");
					}
				}
			}
		}
		sb.append("</soapenv:Header>");

		sb.append("<soapenv:Body>");
		if (dob != null)
		{
			// Both elements are inserted at index 0, so MsgType ends up before Version, ahead of
			// the existing children. A Fault belongs to the envelope's namespace and has neither.
			name = dob.getName();
			if (!(getBody() instanceof FaultBase))
			{
			  dob.insertElement(0,"Version","1.0.0");
			  if (name != null && name.length() > 0)
			  {
			    // For example, a SyncOrderRelationResp body begins with MsgType holding
			    // SyncOrderRelationResp; an element without a name gets only Version.
			    dob.insertElement(0,"MsgType",name);
			  }
			}
			stringValue = dob.toXml();
			sb.append(stringValue);
		}
		sb.append("</soapenv:Body>");

		sb.append("</soapenv:Envelope>");

		xml = sb.toString();

		try
		{
		  // An unsupported encoding name is caught and reported on standard output, and null is
		  // returned.
		  return xml.getBytes(getEncoding());
		}
		catch (Exception e)
		{
			System.out.println("GeminiProvisionEnvelope.getXML : " + e.getMessage());
			System.out.println("GeminiProvisionEnvelope.getXML : unexpected exit !");

		}
		return null;
	}
}
