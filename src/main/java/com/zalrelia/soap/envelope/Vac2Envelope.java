/*
 * Converts an order-relation update notification, or its response, between a Config tree and a
 * SOAP-encoded envelope in bytes, using different namespaces and a different response shape from
 * VacEnvelope. getXml takes the header from buildRequest and the body from buildBody. It rewrites
 * the body node in place into multiRef elements linked by href, then encodes the text with
 * getEncoding. setXml goes the other way: it loads the bytes, adopts the document's encoding, runs
 * MultiRefResolver over the Body, picks a body type by element name and hands the payload node to
 * parseBody. The response shape that getXml writes is the one setXml looks for.
 */
package com.zalrelia.soap.envelope;

import com.zalrelia.Logger;
import com.zalrelia.soap.MultiRefResolver;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.config.Config;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyRequest;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyResponse;
import com.zalrelia.parlay.ServiceFault;

/**
 * Overrides both conversions of VacEnvelope as final methods and calls neither of the parent's
 * versions.
 */
public final class Vac2Envelope extends VacEnvelope
{
	/**
	 * Builds the whole envelope as text and returns it encoded with getEncoding, or null when
	 * getBytes rejects that encoding name.
	 */
	public final byte [] getXml ()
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

		// The body is built once and reused below for the Body content, so the prefixes declared
		// on Envelope match what is written there. A null, empty or unknown body name adds no
		// namespaces and leaves the Body element empty.
		Config body = buildBody();
		if (body != null)
		{
			// Namespace for Body
			String bodyName = body.getName();
			
			if (bodyName != null && bodyName.length() > 0)
			{
				if (bodyName.equals("orderRelationUpdateNotifyRequest"))
				{
					// soapenv is declared only for the request, the one branch that writes
					// soapenv:encodingStyle attributes.
					data.append(" xmlns:ns1=\"http://soap.bossagent.vac.unicom.com\"");
					data.append(" xmlns:ns2=\"http://req.sync.soap.bossagent.vac.unicom.com\"");
					data.append(" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"");
				}
				else if (bodyName.equals("orderRelationUpdateNotifyResponse"))
				{
					// The response wrapper below uses tns, and its payload declares its own q1
					// prefix.
					data.append(" xmlns:tns=\"http://soap.bossagent.vac.unicom.com\"");
					data.append(" xmlns:types=\"http://soap.bossagent.vac.unicom.com/encodedTypes\"");
				}
			}
		}
		
		data.append('>');

		// Header
		Config req = buildRequest();
		// The Header element is written only when buildRequest returns a node.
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
				if (bodyName.equals("orderRelationUpdateNotifyRequest"))
				{
					// The request wrapper holds only a child pointing at id0; the payload follows
					// as a separate multiRef element after the wrapper.
					data.append('<').append("ns1").append(':').append("orderRelationUpdateNotify");
					data.append(" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
					data.append('<').append("orderRelationUpdateNotifyRequest").append(" href=\"#id0\"/>");
					data.append("</").append("ns1").append(':').append("orderRelationUpdateNotify").append('>');
					
					// multiRef for orderRelationUpdateNotifyRequest
					Config multiRef = body;	// reuse 
					multiRef.reset();
					multiRef.setName("multiRef");
					multiRef.setAttribute("id", "id0");
					multiRef.setAttribute("soapenc:root", "0");
					multiRef.setAttribute("xsi:type", "ns2:OrderRelationUpdateNotifyRequest");
					multiRef.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
					multiRef.setAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
					
					// userIdType for orderRelationUpdateNotifyRequest
					Config userIdType = multiRef.findChild("\\userIdType");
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
					
					// The extracted nodes are appended as siblings after id0 inside Body, so each
					// href in id0 points to a later element.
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
					// Response shape: a tns wrapper placed directly in Body, whose Return child
					// points at id1, with no encodingStyle attribute.
					data.append('<').append("tns").append(':').append("orderRelationUpdateNotifyResponse").append('>');
					data.append('<').append("orderRelationUpdateNotifyReturn").append(" href=\"#id1\"/>");
					data.append("</").append("tns").append(':').append("orderRelationUpdateNotifyResponse").append('>');
					
					// referenced node for orderRelationUpdateNotifyResponse
					Config multiRef = body;
					// The body node becomes q1:OrderRelationUpdateNotifyResponse carrying id1. It
					// declares the q1 namespace on itself, so from the Envelope declarations it
					// relies only on xsi.
					multiRef.reset();
					multiRef.setPrefix("q1");
					multiRef.setName("OrderRelationUpdateNotifyResponse");
					multiRef.setAttribute("id", "id1");
					multiRef.setAttribute("xsi:type", "q1:OrderRelationUpdateNotifyResponse");
					multiRef.setAttribute("xmlns:q1", "http://rsp.sync.soap.bossagent.vac.unicom.com");
					
					// write xml content
					data.append(multiRef.toXml());
				}
			}
		}
		
		data.append("</SOAP-ENV:Body>");
		
		data.append("</SOAP-ENV:Envelope>");

		// Convert to byte block
		String xml = data.toString();		
		// block stays null if getBytes throws, so callers get null instead of an exception, and
		// only the console lines record the failure.
		byte [] block = null;
		try
		{
			block = xml.getBytes(getEncoding());
		}
		catch (Exception e)
		{
			System.out.println("VAC2Envelope.getXML : " + e.getMessage());
			System.out.println("VAC2Envelope.getXML : unexpected exit !");
		}
		
		return block;
	}
	
	/**
	 * A response is recognised by a Body-level orderRelationUpdateNotifyResponse holding
	 * orderRelationUpdateNotifyReturn. parseBody then receives the Return node.
	 */
	public final boolean setXml (byte [] xml)
	{
		// Every early exit logs and returns false. The method returns true only after parseBody
		// has been given a payload node.
		XmlDocument xd = new XmlDocument();
		if (!xd.load(xml))
		{
			Logger.log("VAC2Envelope.setXML : fail to load xml !", 36046389205008384L);
			return false;
		}
		
		Config root = xd.getRoot();
		if (root == null)
		{
			Logger.log("VAC2Envelope.setXML : fail to load node !", 36046389205008384L);
			return false;
		}
		
		// Encoding
		String encoding = root.getAttribute("encoding", null);
		if (encoding != null && encoding.length() > 0)
		{
			setEncoding(encoding);
		}
		
		Config body = root.getChild("Body");
		if (body != null)
		{
			// recover runs on the whole Body before any child lookup, and its failure aborts the
			// parse.
			if (!MultiRefResolver.recover(body))
			{
				Logger.log("VAC2Envelope.setXML : fail to recover target !", 36046389205008384L);
				return false;
			}
			
			// req ends up holding the node passed to parseBody: the Request child, the Return
			// child or the Fault element. Inside the first two branches it is reassigned. A
			// wrapper without its expected child therefore leaves req null, and the method returns
			// false without calling setBody.
			Config target = null;
			Config req = null;
			Config rsp = null;

			// Target
			if ((req = body.getChild("orderRelationUpdateNotify")) != null)
			{
				target = req;

				// Request
				if ((req = target.getChild("orderRelationUpdateNotifyRequest")) != null)
				{
					setBody(new OrderRelationUpdateNotifyRequest());
				}
			}
			// Response
			else if ((rsp = body.getChild("orderRelationUpdateNotifyResponse")) != null)
			{
				// Responses are matched at Body level, the shape this class's getXml writes, not
				// inside an orderRelationUpdateNotify wrapper.
				target = rsp;

				// Return value
				if ((req = target.getChild("orderRelationUpdateNotifyReturn")) != null)
				{
					setBody(new OrderRelationUpdateNotifyResponse());
				}
			}
			// Fault
			else if ((req = body.getChild("Fault")) != null)
			{
				// For a fault, the Fault element itself is what parseBody receives.
				setBody(new ServiceFault());
			}
			
			if (req != null)
			{
				// Parse request
				parseBody(req);
				
				return true;
			}
		}
		
		// Reached when there is no Body or when none of the three shapes matched.
		return false;
	}
}
