/*
 * Serializes and parses SOAP 1.1 envelopes for the messaging operations. getXml asks the base
 * class for the body and header Config trees. It writes the envelope start tag with namespace
 * declarations chosen from the body element's name, then the optional Header and the Body, and
 * encodes the text with the envelope's encoding. setXml goes the other way: it loads the bytes
 * into an XmlDocument and takes an encoding from the root. It then picks a header class and a body
 * class from the child element names, installs each through setHeader or setBody and hands the
 * matching node to parseRequest or parseBody. The two methods list the recognized operation names
 * separately.
 */
package com.zalrelia.soap.message;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.sms.ns3.NotifySmsDeliveryReceiptResponse;
import com.zalrelia.sms.ns3.NotifySmsReceptionResponse;
import com.zalrelia.sms.ns3.SendSmsLogoRequest;
import com.zalrelia.soap.sms.SendSmsLogoResponse;
import com.zalrelia.sms.ns3.SendSmsRequest;
import com.zalrelia.sms.ns3.SendSmsResponse;
import com.zalrelia.sms.ns3.SendSmsRingtoneRequest;
import com.zalrelia.soap.sms.SendSmsRingtoneResponse;
import com.zalrelia.sms.ns2.SendMessageResponse;

public final class SoapEnvelope extends EnvelopeBase {
	public SoapEnvelope() {
	}

	public byte[] getXml() {
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		buff.append("<SOAP-ENV:Envelope").append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"").append(
				" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"").append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"").append(
				" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		// The body is built before the start tag is closed because the namespace declarations
		// written into that tag depend on its element name.
		Config body = buildBody();
		// namespace declarations depend on the body's operation
		if (body != null) {
			String operation = body.getName();
			if (operation != null && operation.length() > 0) {
				// Six send operations, three requests and their responses, share one pair of
				// declarations. A body whose name is empty or falls in no group gets only the four
				// standard envelope declarations.
				if (operation.equals("sendSms") || operation.equals("sendSmsResponse") || operation.equals("sendSmsLogo") || operation.equals("sendSmsLogoResponse")
						|| operation.equals("sendSmsRingtone") || operation.equals("sendSmsRingtoneResponse")) {
					buff.append(" xmlns:tns=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"").append(" xmlns:ns3=\"http://www.chinatelecom.com.cn/schema/ctcc/sms/send/v2_1/local\"");
				} else if (operation.equals("sendMessage") || operation.equals("sendMessageResponse")) {
					buff.append(" xmlns:tns=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"").append(
							" xmlns:ns2=\"http://www.chinatelecom.com.cn/schema/ctcc/multimedia_messaging/send/v2_2/local\"");
				} else if (operation.equals("notifySmsReception") || operation.equals("notifySmsReceptionResponse") || operation.equals("notifySmsDeliveryReceipt")
						|| operation.equals("notifySmsDeliveryReceiptResponse")) {
					buff.append(" xmlns:tns=\"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1\"").append(
							" xmlns:ns3=\"http://www.chinatelecom.com.cn/schema/ctcc/sms/notification/v2_1/local\"");
				} else if (operation.equals("serviceConsumeNotifyReqPara") || operation.equals("serviceConsumeNotifyReturn") || operation.equals("notifyManagementInfoReq")
						|| operation.equals("notifyManagementInfoReturn") || operation.equals("orderRelationUpdateNotifyReq") || operation.equals("orderRelationUpdateNotifyReturn")) {
					// This group and the next declare no tns prefix, only ns1, ns2 and ns3.
					buff.append(" xmlns:ns2=\"http://req.sp.ismp.chinatelecom.com\"").append(" xmlns:ns3=\"http://rsp.sp.ismp.chinatelecom.com\"").append(
							" xmlns:ns1=\"http://sp.ismp.chinatelecom.com\"");
				} else if (operation.equals("spWithdrawSubscriptionReqPara") || operation.equals("spWithdrawSubscriptionReturn")) {
					// The same three URIs as the group above are bound here, but with ns1 and ns3
					// swapped, so each of those prefixes names a different namespace depending on
					// the operation.
					buff.append(" xmlns:ns2=\"http://req.sp.ismp.chinatelecom.com\"").append(" xmlns:ns1=\"http://rsp.sp.ismp.chinatelecom.com\"").append(
							" xmlns:ns3=\"http://sp.ismp.chinatelecom.com\"");
				}
			}
		}
		buff.append('>');
		// The Header element is written only when buildRequest returns a tree; without one, the
		// envelope goes straight from the start tag to the Body.
		Config header = buildRequest();
		if (header != null) {
			buff.append("<SOAP-ENV:Header>");
			buff.append(header.toXml());
			buff.append("</SOAP-ENV:Header>");
		}
		buff.append("<SOAP-ENV:Body>");
		// A null body still yields an empty SOAP-ENV:Body element.
		if (body != null) {
			buff.append(body.toXml());
		}
		buff.append("</SOAP-ENV:Body>");
		buff.append("</SOAP-ENV:Envelope>");
		String result = buff.toString();
		try {
			// The encoding named in the XML declaration is also used for the bytes. If getBytes
			// throws, for example on an unsupported encoding name, the message is printed and the
			// method falls through to return null.
			return result.getBytes(getEncoding());
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("SBELLEnvelope.getXML : ").append(e.getMessage()).toString());
		}
		System.out.println("SBELLEnvelope.getXML : unexpected exit !");
		return null;
	}

	public boolean setXml(byte buffer[]) {
		XmlDocument document = new XmlDocument();
		// Each early failure path logs and returns false before any header or body is installed.
		if (!document.load(buffer)) {
			Logger.log("SBELLEnvelope.setXML : fail to load xml !", 36046389205008384L);
			return false;
		}
		Config soap = document.getRoot();
		if (soap == null) {
			Logger.log("SBELLEnvelope.setXML : fail to load node !", 36046389205008384L);
			return false;
		}
		// A non-empty encoding read from the root replaces the envelope encoding, so a later
		// getXml reuses it; otherwise the current encoding stays.
		String encoding = soap.getString("encoding", null);
		if (encoding != null && encoding.length() > 0) {
			setEncoding(encoding);
		}
		Config header = soap.getChild("Header");
		if (header != null) {
			// NotifySOAPHeader is checked before RequestSOAPHeader, so if both are present only
			// the notify header is installed and parsed.
			Config requestHeader = header.getChild("NotifySOAPHeader");
			if (requestHeader != null) {
				setHeader(new NotifySoapHeader());
			} else if ((requestHeader = header.getChild("RequestSOAPHeader")) != null) {
				setHeader(new RequestSoapHeader());
			}
			// The header object is installed before parseRequest is given the node. An
			// unrecognized header installs nothing and is skipped without affecting the return
			// value.
			if (requestHeader != null) {
				parseRequest(requestHeader);
			}
		}
		Config body = soap.getChild("Body");
		if (body != null) {
			// Children are probed in this fixed order and the first match decides the body class.
			// Fault is tried last, so a body holding both an operation and a Fault is read as the
			// operation.
			Config operation = body.getChild("sendSms");
			if (operation != null) {
				setBody(new SendSmsRequest());
			} else if ((operation = body.getChild("sendSmsResponse")) != null) {
				setBody(new SendSmsResponse());
			} else if ((operation = body.getChild("sendMessage")) != null) {
				setBody(new com.zalrelia.sms.ns2.SendMessageRequest());
			} else if ((operation = body.getChild("sendMessageResponse")) != null) {
				setBody(new SendMessageResponse());
			} else if ((operation = body.getChild("sendSmsLogo")) != null) {
				setBody(new SendSmsLogoRequest());
			} else if ((operation = body.getChild("sendSmsLogoResponse")) != null) {
				setBody(new SendSmsLogoResponse());
			} else if ((operation = body.getChild("sendSmsRingtone")) != null) {
				setBody(new SendSmsRingtoneRequest());
			} else if ((operation = body.getChild("sendSmsRingtoneResponse")) != null) {
				setBody(new SendSmsRingtoneResponse());
			} else if ((operation = body.getChild("notifySmsReception")) != null) {
				setBody(new com.zalrelia.sms.ns3.NotifySmsReceptionRequest());
			} else if ((operation = body.getChild("notifySmsReceptionResponse")) != null) {
				setBody(new NotifySmsReceptionResponse());
			} else if ((operation = body.getChild("notifySmsDeliveryReceipt")) != null) {
				setBody(new com.zalrelia.sms.ns3.NotifySmsDeliveryReceiptRequest());
			} else if ((operation = body.getChild("notifySmsDeliveryReceiptResponse")) != null) {
				setBody(new NotifySmsDeliveryReceiptResponse());
			} else if ((operation = body.getChild("serviceConsumeNotifyReqPara")) != null) {
				setBody(new com.zalrelia.soap.message.sp.ServiceConsumeNotifyRequest());
			} else if ((operation = body.getChild("serviceConsumeNotifyReturn")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReturn());
			} else if ((operation = body.getChild("notifyManagementInfoReq")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReq());
			} else if ((operation = body.getChild("notifyManagementInfoReturn")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReturn());
			} else if ((operation = body.getChild("orderRelationUpdateNotifyReq")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReq());
			} else if ((operation = body.getChild("orderRelationUpdateNotifyReturn")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReturn());
			} else if ((operation = body.getChild("spWithdrawSubscriptionReqPara")) != null) {
				setBody(new com.zalrelia.soap.message.sp.SpWithdrawSubscriptionRequest());
			} else if ((operation = body.getChild("spWithdrawSubscriptionReturn")) != null) {
				setBody(new com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReturn());
			} else if ((operation = body.getChild("Fault")) != null) {
				setBody(new ServiceFault());
			}
			// operation is non-null only when some branch matched, so true means a known body was
			// installed and parsed. A missing Body or an unknown operation returns false even when
			// a header was already set.
			if (operation != null) {
				parseBody(operation);
				return true;
			}
		}
		return false;
	}
}
