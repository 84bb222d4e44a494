/*
 * Converts an order-relation update notification, or its response, between a Config tree and a
 * SOAP-encoded envelope in bytes. getXml declares namespaces chosen by the body's name and writes
 * an optional header from buildRequest. It then rewrites the body from buildBody in place into
 * multiRef elements referenced by href and encodes the text with getEncoding. setXml loads the
 * bytes, takes the document's encoding and runs MultiRefResolver over the Body. It then picks the
 * body type from element names and hands the payload node to parseBody. Both directions use the
 * same orderRelationUpdateNotify wrapper for request and response.
 */
package com.zalrelia.soap.envelope;

import com.zalrelia.Logger;
import com.zalrelia.soap.MultiRefResolver;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.config.Config;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyRequest;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyResponse;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ServiceFault;

/**
 * Base layout; Vac2Envelope replaces both methods with its own namespaces and response shape.
 */
public class VacEnvelope extends EnvelopeBase
{
	/**
	 * Returns the envelope as bytes in getEncoding, or null when getBytes rejects that encoding
	 * name.
	 */
	public byte [] getXml ()
	{
		// Initialize
		StringBuffer data = new StringBuffer ();
		
		// XML declaration
		data.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		
		// Envelope
		data.append("<SOAP-ENV:Envelope").append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		data.append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"");
		data.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		data.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		// soapenv is declared for every message here, since both the request and the response
		// write soapenv:encodingStyle.
		data.append(" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		
		// Called once: the same node supplies the name used to choose namespaces and the content
		// for Body, and it is modified further down.
		Config body = buildBody();
		if (body != null)
		{
			// Namespace for Body
			String bodyName = body.getName();
			
			if (bodyName != null && bodyName.length() > 0)
			{
				// ns2 differs by direction and is the prefix used by the xsi:type that the
				// multiRef below is given.
				if (bodyName.equals("orderRelationUpdateNotifyRequest"))
				{
					data.append(" xmlns:ns1=\"http://soap.bossagent.vac.unicom.com\"");
					data.append(" xmlns:ns2=\"http://req.sync.soap.bossagent.vac.unicom.com\"");
				}
				else if (bodyName.equals("orderRelationUpdateNotifyResponse"))
				{
					data.append(" xmlns:ns1=\"http://soap.bossagent.vac.unicom.com\"");
					data.append(" xmlns:ns2=\"http://rsp.sync.soap.bossagent.vac.unicom.com\"");
				}
			}
		}
		
		data.append('>');
		
		// Header
		Config req = buildRequest();
		// Header is left out entirely when buildRequest returns null.
		if (req != null)
		{
			data.append("<SOAP-ENV:Header>");
			data.append(req.toXml());
			data.append("</SOAP-ENV:Header>");
		}
		
		// Body
		data.append("<SOAP-ENV:Body>");
		
		if (body != null)
		{
			// Body
			String bodyName = body.getName();
			
			if (bodyName != null && bodyName.length() > 0)
			{
				// Request shape: a wrapper holding only an href to id0, then the payload as
				// multiRef id0 after it inside Body.
				if (bodyName.equals("orderRelationUpdateNotifyRequest"))
				{
					data.append('<').append("ns1").append(':').append("orderRelationUpdateNotify");
					data.append(" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
					data.append('<').append("orderRelationUpdateNotifyRequest").append(" href=\"#id0\"/>");
					data.append("</").append("ns1").append(':').append("orderRelationUpdateNotify").append('>');
					
					// multiRef for orderRelationUpdateNotifyRequest
					Config multiRef = body;	// reuse 
					// Renaming the body node to multiRef changes the tree returned by buildBody.
					// reset is called before the new name and attributes are applied.
					multiRef.reset();
					multiRef.setName("multiRef");
					multiRef.setAttribute("id", "id0");
					multiRef.setAttribute("soapenc:root", "0");
					multiRef.setAttribute("xsi:type", "ns2:OrderRelationUpdateNotifyRequest");
					multiRef.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
					multiRef.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
					
					// userIdType for orderRelationUpdateNotifyRequest
					Config userIdType = multiRef.findChild("\\userIdType");
					// userIdType content moves into a new multiRef id1, and the child keeps only
					// href=#id1. The content is copied before setContent(null), or the value would
					// be gone. With both children present, Body holds the wrapper, then id0 with
					// two href children, then id1 and id2.
					if (userIdType != null)
					{
						// new node of userIdType
						Config id = new Config("multiRef");
						id.setAttribute("id", "id1");
						id.setAttribute("soapenc:root", "0");
						id.setAttribute("xsi:type", "soapenc:int");
						id.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
						id.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
						
						// content for userIdType
						id.setContent(userIdType.getContent());
						
						// original node becomes a reference to the new multiRef
						userIdType.setContent((Object) null);
						userIdType.reset();
						userIdType.setAttribute("href", "#id1");
						
						// the new multiRef is written after the body
						userIdType = id;
					}
					
					// updateType for orderRelationUpdateNotifyRequest
					Config updateType = multiRef.findChild("\\updateType");
					// updateType gets the same treatment as id2. An absent child means no href and
					// no extra element.
					if (updateType != null)
					{
						// new node of updateType
						Config id = new Config("multiRef");
						id.setAttribute("id", "id2");
						id.setAttribute("soapenc:root", "0");
						id.setAttribute("xsi:type", "soapenc:int");
						id.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
						id.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
						
						// content for updateType
						id.setContent(updateType.getContent());
						
						// original node becomes a reference to the new multiRef
						updateType.setContent((Object) null);
						updateType.reset();
						updateType.setAttribute("href", "#id2");
						
						// the new multiRef is written after the body
						updateType = id;
					}
					
					// write xml content
					data.append(multiRef.toXml());
					
					// The extracted nodes follow id0 as siblings, so their hrefs point to later
					// elements in the same Body.
					if (userIdType != null)
					{
						data.append(userIdType.toXml());
					}
					
					if (updateType != null)
					{
						data.append(updateType.toXml());
					}
				}
				else if (bodyName.equals("orderRelationUpdateNotifyResponse"))
				{
					// The response reuses the orderRelationUpdateNotify wrapper, with a response
					// child pointing at id0. setXml below expects exactly this nesting.
					data.append('<').append("ns1").append(':').append("orderRelationUpdateNotify");
					data.append(" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
					data.append('<').append("orderRelationUpdateNotifyResponse").append(" href=\"#id0\"/>");
					data.append("</").append("ns1").append(':').append("orderRelationUpdateNotify").append('>');
					
					// multiRef for orderRelationUpdateNotifyResponse
					Config multiRef = body;
					// Only the body node is turned into multiRef id0 here; no child values are
					// extracted for the response.
					multiRef.reset();
					multiRef.setName("multiRef");
					multiRef.setAttribute("id", "id0");
					multiRef.setAttribute("soapenc:root", "0");
					multiRef.setAttribute("xsi:type", "ns2:OrderRelationUpdateNotifyResponse");
					multiRef.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
					multiRef.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
					
					// write xml content
					data.append(multiRef.toXml());
				}
			}
		}
		
		data.append("</SOAP-ENV:Body>");
		
		data.append("</SOAP-ENV:Envelope>");
		
		// Convert to byte block
		String xml = data.toString();
		// On an encoding failure, the messages go to standard output and null is returned.
		byte [] block = null;
		try
		{
			block = xml.getBytes(getEncoding());
		}
		catch (Exception e)
		{
			System.out.println("VACEnvelope.getXML : " + e.getMessage());
			System.out.println("VACEnvelope.getXML : unexpected exit !");
		}
		
		return block;
	}
	
	public boolean setXml (byte [] xml)
	{
		// Each failure before the element lookup logs and returns false.
		XmlDocument xd = new XmlDocument();
		if (!xd.load(xml))
		{
			Logger.log("VACEnvelope.setXML : fail to load xml !", 36046389205008384L);
			return false;
		}
		
		Config root = xd.getRoot();
		if (root == null)
		{
			Logger.log("VACEnvelope.setXML : fail to load node !", 36046389205008384L);
			return false;
		}
		
		// Encoding
		String encoding = root.getAttribute("encoding", null);
		// A non-empty encoding attribute on the root becomes the envelope encoding for later
		// getXml calls.
		if (encoding != null && encoding.length() > 0)
		{
			setEncoding(encoding);
		}
		
		Config body = root.getChild("Body");
		if (body != null)
		{
			// recover runs on the Body before any names are looked up; if it fails, nothing is
			// parsed.
			if (!MultiRefResolver.recover(body))
			{
				Logger.log("VACEnvelope.setXML : fail to recover target !", 36046389205008384L);
				return false;
			}
			
			Config target = null;
			// req ends as the node handed to parseBody. It is overwritten with the wrapper's
			// child, so a wrapper with neither a request nor a response child leaves req null and
			// returns false without setBody.
			Config req = null;
			
			// Target
			if ((req = body.getChild("orderRelationUpdateNotify")) != null)
			{
				target = req;

				// Request
				if ((req = target.getChild("orderRelationUpdateNotifyRequest")) != null)
				{
					setBody(new OrderRelationUpdateNotifyRequest());
				}
				// Response
				else if ((req = target.getChild("orderRelationUpdateNotifyResponse")) != null)
				{
					setBody(new OrderRelationUpdateNotifyResponse());
				}
			}
			// Fault
			else if ((req = body.getChild("Fault")) != null)
			{
				// A Fault directly in Body is parsed as a ServiceFault, with the Fault element
				// itself as the payload.
				setBody(new ServiceFault());
			}
			
			// parseBody receives the payload node, not the orderRelationUpdateNotify wrapper.
			if (req != null)
			{
				// Parse request
				parseBody(req);
				
				return true;
			}
		}
		
		// Reached when there is no Body or when no known child was found.
		return false;
	}
}
