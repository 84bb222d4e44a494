/*
 * Converts SOAP messages for a set of SMS, multimedia-message and ISMP notification operations
 * between bytes and message objects. setXml parses the bytes, takes the encoding from the root,
 * picks a header class from the header element and a body class from the first recognized body
 * element, and lets each object parse its own element. getXml works the other way: it builds the
 * body first so the envelope can declare the namespaces that the body's prefixes need, then writes
 * the optional header and the body in getEncoding(). Header, body and encoding are held by the
 * base class through setHeader, setBody and setEncoding.
 */
package com.zalrelia.a.ctcc;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReq;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReturn;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReq;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReq;
import com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReq;
import com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReturn;
import com.zalrelia.cuc.soap.message.NotifyMessageDeliveryReceipt;
import com.zalrelia.cuc.soap.message.NotifyMessageDeliveryReceiptResponse;
import com.zalrelia.cuc.soap.message.NotifyMessageReception;
import com.zalrelia.cuc.soap.message.NotifyMessageReceptionResponse;
import com.zalrelia.cuc.soap.message.SendMessage;
import com.zalrelia.cuc.soap.message.SendMessageResponse;
import com.zalrelia.soap.sms.NotifySmsDeliveryReceipt;
import com.zalrelia.soap.sms.NotifySmsDeliveryReceiptResponse;
import com.zalrelia.soap.sms.NotifySmsReception;
import com.zalrelia.soap.sms.NotifySmsReceptionResponse;
import com.zalrelia.soap.sms.SendSms;
import com.zalrelia.soap.sms.SendSmsLogo;
import com.zalrelia.soap.sms.SendSmsLogoResponse;
import com.zalrelia.soap.sms.SendSmsResponse;
import com.zalrelia.soap.sms.SendSmsRingtone;
import com.zalrelia.soap.sms.SendSmsRingtoneResponse;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ServiceFault;

public final class CtccEnvelope extends EnvelopeBase
{
    /**********************************************************************/
    /**                            Set Method                            **/
    /**********************************************************************/

    public final boolean setXml(byte[] saXML)
    {
        XmlDocument xmlRoot;
		Config dob;
        Config envelope;
        Config header;
        Config body;

        String encoding;

        // A load failure and a document without a root both log and return false before any
        // encoding, header or body state is changed.
        xmlRoot = new XmlDocument();
        if (xmlRoot.load(saXML) == false)
        {

            Logger.log("CTCCEnvelope.setXML : fail to load xml !", 36046389205008384L);

            return false;
        }

        envelope = xmlRoot.getRoot();
        if (envelope == null)
        {

            Logger.log("CTCCEnvelope.setXML : fail to load node !", 36046389205008384L);

            return false;
        }

        // An encoding attribute on the root replaces the encoding only when it is non-empty;
        // otherwise the encoding already set is kept.
        encoding = envelope.getString("encoding",null);
        if (encoding != null && encoding.length() > 0)
            setEncoding(encoding);

		header = envelope.getChild("Header");
		if (header != null)
		{
			// NotifySOAPHeader is tried before RequestSOAPHeader; when neither is present, no
			// header is set and dob stays null.
			dob = header.getChild("NotifySOAPHeader");
			if (dob != null)
			{
				setHeader(new NotifySoapHeader());
			}
			else
			{
				dob = header.getChild("RequestSOAPHeader");
				if (dob != null)
				{
                    setHeader(new RequestSoapHeader());
				}
			}
            if (dob!= null)
            {
                // The boolean from parseRequest is not consulted, so a missing or unrecognized
                // header does not fail the load.
                parseRequest(dob);
            }
		}
        

        // A message without a Body returns false even when its header was parsed, and the header
        // object set above stays in place.
        body = envelope.getChild("Body");
        if (body != null)
        {
		  // Body children are tried in a fixed order of request and response names, each response
		  // right after its request, and the first name found chooses the class; Fault is tried
		  // last, so it is used only when no operation element matches. Each setBody installs an
		  // empty message object that parseBody fills below.
		  dob = body.getChild("sendSms");
		  if (dob != null)
		  {
              setBody(new SendSms());
		  }
		  else
		  {
		    dob = body.getChild("sendSmsResponse");
			if (dob != null)
			{
              setBody(new SendSmsResponse());
			}
			else
			{
			  dob = body.getChild("sendMessage");
			  if (dob != null)
			  {
                setBody(new SendMessage());
			  }
			  else
			  {
			    dob = body.getChild("sendMessageResponse");
				if (dob != null)
				{
                  setBody(new SendMessageResponse());
				}
				else
				{

				  dob = body.getChild("sendSmsLogo");
				  if (dob != null)
				  {
					setBody(new SendSmsLogo());
				  }
				  else
				  {
					dob = body.getChild("sendSmsLogoResponse");
					if (dob != null)
					{
					  setBody(new SendSmsLogoResponse());
					}
					else
					{
					  dob = body.getChild("sendSmsRingtone");
					  if (dob != null)
					  {
						setBody(new SendSmsRingtone());
					  }
					  else
					  {
						dob = body.getChild("sendSmsRingtoneResponse");
						if (dob != null)
						{
						  setBody(new SendSmsRingtoneResponse());
						}
						else
						{ 

						  dob = body.getChild("notifySmsReception");
						  if (dob != null)
						  {
							setBody(new NotifySmsReception());
						  }
						  else
						  {
							dob = body.getChild("notifySmsReceptionResponse");
							if (dob != null)
							{
							  setBody(new NotifySmsReceptionResponse());
							}
							else
							{
							  dob = body.getChild("notifySmsDeliveryReceipt");
							  if (dob != null)
							  {
								setBody(new NotifySmsDeliveryReceipt());
							  }
							  else
							  {
								dob = body.getChild("notifySmsDeliveryReceiptResponse");
								if (dob != null)
								{
								  setBody(new NotifySmsDeliveryReceiptResponse());
								}
								else
								{

								  dob = body.getChild("notifyMessageReception");
								  if (dob != null)
								  {
									setBody(new NotifyMessageReception());
								  }
								  else
								  {
									dob = body.getChild("notifyMessageReceptionResponse");
									if (dob != null)
									{
									  setBody(new NotifyMessageReceptionResponse());
									}
									else
									{
									  dob = body.getChild("notifyMessageDeliveryReceipt");
									  if (dob != null)
									  {
										setBody(new NotifyMessageDeliveryReceipt());
									  }
									  else
									  {
										dob = body.getChild("notifyMessageDeliveryReceiptResponse");
										if (dob != null)
										{
										  setBody(new NotifyMessageDeliveryReceiptResponse());
										}
										else
										{

										  // From here on the names are the ISMP notification
										  // requests and their Return replies, which getXml maps
										  // to the ns1, ns2 and ns3 namespaces.
										  dob = body.getChild("serviceConsumeNotifyReq");
										  if (dob != null)
										  {
											setBody(new ServiceConsumeNotifyReq());
										  }
										  else
										  {

											dob = body.getChild("serviceConsumeNotifyReturn");
											if (dob != null)
											{
											  setBody(new ServiceConsumeNotifyReturn());
											}
											else
											{ 

											  dob = body.getChild("notifyManagementInfoReq");
											  if (dob != null)
											  {
												setBody(new NotifyManagementInfoReq());
											  }
											  else
											  {
												
												dob = body.getChild("notifyManagementInfoReturn");
												if (dob != null)
												{
												  setBody(new NotifyManagementInfoReturn());
												}
												else
												{

												  dob = body.getChild("orderRelationUpdateNotifyReq");
												  if (dob != null)
												  {
													setBody(new OrderRelationUpdateNotifyReq());
												  }
												  else
												  {
													  
													dob = body.getChild("orderRelationUpdateNotifyReturn");
													if (dob != null)
													{
													  setBody(new OrderRelationUpdateNotifyReturn());
													}
													else
													{
														  
														dob = body.getChild("spWithdrawSubscriptionReq");
														if (dob != null)
														{
														 setBody(new SpWithdrawSubscriptionReq());
														}
													    else
														{
															
															dob = body.getChild("spWithdrawSubscriptionReturn");
															if (dob != null)
																setBody(new SpWithdrawSubscriptionReturn());

															else
															{
																// A Fault element is read into a ServiceFault;
																// getXml declares no extra namespace for a body
																// named Fault.
																dob = body.getChild("Fault");
																if (dob != null)
																	setBody(new ServiceFault());
															}
														}
													}
												}
											  }
											}
										  }
										}
									  }
									}
								  }
								}
							  }
							}
						  }
						}
					  }
					}
				  }
				}
			  }
			}
		  }
		  }
          // Any recognized body returns true whatever parseBody reports; false comes only from a
          // load failure, a missing Body or an unrecognized body element.
          if (dob != null)
          {
              parseBody(dob);
			  return true;
          }
		}
		return false;
	}

    /**********************************************************************/
    /**                            Get Methods                           **/
    /**********************************************************************/

    public final byte[] getXml()
	{
    	StringBuffer sb;

        String name;
        String xml;
        Config dob;
        Config header;

        sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
        sb.append("<SOAP-ENV:Envelope")
            .append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")
            .append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"")
            .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
            .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");

        // the namespaces declared on the envelope depend on the body element
        dob = buildBody();
        // The declarations must go into the still-open start tag, which is why the body is built
        // before '>' is appended; the same element is reused for the Body section below.
        if (dob != null)
        {
            name = dob.getName();
            if (name != null && name.length() > 0)
            {
				// For example, a body named sendSms adds comm3 and sms1 to the envelope, while
				// sendMessage adds comm3 and mm1.
				if (name.equals("sendSms") || name.equals("sendSmsResponse") || name.equals("sendSmsLogo") || name.equals("sendSmsLogoResponse") || name.equals("sendSmsRingtone") || name.equals("sendSmsRingtoneResponse"))
				{
					sb.append(" xmlns:comm3=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"")
					  .append(" xmlns:sms1=\"http://www.chinatelecom.com.cn/schema/ctcc/sms/send/v2_1/local\"");
				}
				else if (name.equals("sendMessage") || name.equals("sendMessageResponse"))
				{
					sb.append(" xmlns:comm3=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"")
					  .append(" xmlns:mm1=\"http://www.chinatelecom.com.cn/schema/ctcc/multimedia_messaging/send/v2_2/local\"");
				}
				else if (name.equals("notifySmsReception") || name.equals("notifySmsReceptionResponse") || name.equals("notifySmsDeliveryReceipt") || name.equals("notifySmsDeliveryReceiptResponse"))
				{
					sb.append(" xmlns:comm3=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"")
					  .append(" xmlns:sms7=\"http://www.chinatelecom.com.cn/schema/ctcc/sms/notification/v2_1/local\"");
				}
				else if (name.equals("notifyMessageReception") || name.equals("notifyMessageReceptionResponse") || name.equals("notifyMessageDeliveryReceipt") || name.equals("notifyMessageDeliveryReceiptResponse"))
				{
					sb.append(" xmlns:comm3=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"")
					  .append(" xmlns:mm7=\"http://www.chinatelecom.com.cn/schema/ctcc/multimedia_messaging/notification/v2_2/local\"");
				}
				else if (name.equals("spWithdrawSubscriptionReq") || name.equals("serviceConsumeNotifyReq") || name.equals("notifyManagementInfoReq") || name.equals("orderRelationUpdateNotifyReq"))
				{
					// The requests bind ns1, ns2 and ns3 to three different namespaces, while the
					// Return group in the next branch binds both ns1 and ns2 to the same response
					// namespace.
					sb.append(" xmlns:ns2=\"http://req.sp.ismp.chinatelecom.com\"")
					  .append(" xmlns:ns3=\"http://rsp.sp.ismp.chinatelecom.com\"")
					  .append(" xmlns:ns1=\"http://sp.ismp.chinatelecom.com\"");

				}
				else if (name.equals("spWithdrawSubscriptionReturn") || name.equals("serviceConsumeNotifyReturn") || name.equals("notifyManagementInfoReturn") || name.equals("orderRelationUpdateNotifyReturn"))
				{
					sb.append(" xmlns:ns2=\"http://rsp.sp.ismp.chinatelecom.com\"")
					  .append(" xmlns:ns1=\"http://rsp.sp.ismp.chinatelecom.com\"");
				}
            }
        }
        // A name that matches none of the groups, such as Fault, or a null or empty name closes
        // the tag with only the four base namespaces.
        sb.append('>');

        // The Header section is written only when buildRequest returns an element, so a message
        // with no header object produces an envelope with no SOAP-ENV:Header at all.
        header = buildRequest();
        if (header != null)
        {
            sb.append("<SOAP-ENV:Header>");            
            sb.append(header.toXml());
            sb.append("</SOAP-ENV:Header>");
        }

        sb.append("<SOAP-ENV:Body>");
        // dob is the same element whose name chose the namespaces above, so the prefixes inside
        // the body match those declarations.
        if (dob != null)
        {
            sb.append(dob.toXml());
        }
        sb.append("</SOAP-ENV:Body>");

        sb.append("</SOAP-ENV:Envelope>");

        xml = sb.toString();

        try
        {
          // An unsupported encoding name is caught, reported on standard output and turned into a
          // null result.
          return xml.getBytes(getEncoding());
        }
        catch (Exception e)
        {
            System.out.println("CTCCEnvelope.getXML : " + e.getMessage());
            System.out.println("CTCCEnvelope.getXML : unexpected exit !");

        }
        return null;
    }
}
