/*
 * Converts a SOAP message between raw bytes and the header and request objects held by
 * EnvelopeBase. getXml wraps whatever buildRequest and buildBody return in a fixed envelope with
 * five namespace declarations. It then encodes the text with getEncoding(). setXml goes the other
 * way: it parses the bytes and may replace the encoding. It then picks a header class and a
 * message class from the element names it finds, installs them with setHeader and setRequest, and
 * hands the matching element to parseRequest or parseBody. Both directions share the one encoding
 * property, so an encoding read from a document is the one used by later writes.
 */
package com.zalrelia.soap;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.soap.XmlDocument;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.ServiceFault;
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
import com.zalrelia.protocol.soap.subscription.ModifyUserNumber;
import com.zalrelia.protocol.soap.subscription.ModifyUserNumberResponse;
import com.zalrelia.protocol.soap.subscription.SubscriptionUpdateNotify;
import com.zalrelia.protocol.soap.subscription.SubscriptionUpdateNotifyResponse;
import com.zalrelia.protocol.soap.subscription.WithdrawSubscription;
import com.zalrelia.protocol.soap.subscription.WithdrawSubscriptionResponse;

public final class CsapiEnvelope extends EnvelopeBase {
	/**
	 * Returns the whole envelope as bytes, or null when getBytes fails, for example on an encoding
	 * name the platform does not know; in that case the exception message and a second notice go
	 * to standard output.
	 */
	public final byte[] getXml() {
		final StringBuffer buffer;
		buffer = new StringBuffer();
		// The declared encoding and the one passed to getBytes both come from getEncoding(), so
		// the prolog names the charset the bytes are actually written in.
		buffer.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		buffer.append("<SOAP-ENV:Envelope")
			.append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")
			.append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"")
			.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
			.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
			.append(" xmlns:m=\"http://type.schema.sp-ismp.cnc.com\">");
		final Config header;
		// buildRequest supplies the Header content; a null result still writes an empty
		// self-closing Header element rather than leaving the Header out.
		header = buildRequest();
		if (header != null) {
			buffer.append("<SOAP-ENV:Header>");
			buffer.append(header.toXml());
			buffer.append("</SOAP-ENV:Header>");
		} else
			buffer.append("<SOAP-ENV:Header />");
		buffer.append("<SOAP-ENV:Body>");
		final Config body;
		// A null body leaves Body empty but present, so the envelope is still closed properly when
		// no message is set.
		body = buildBody();
		if (body != null)
			buffer.append(body.toXml());
		buffer.append("</SOAP-ENV:Body>");
		buffer.append("</SOAP-ENV:Envelope>");
		final String text;
		text = buffer.toString();
		try {
			return text.getBytes(getEncoding());
		} catch (Exception exception) {
			System.out.println("CSAPIEnvelope.getXML : "
					+ exception.getMessage());
		}
		// Reached only after the catch above, since the try returns on success.
		System.out.println("CSAPIEnvelope.getXML : unexpected exit !");
		return null;
	}
	
	/**
	 * Returns true only when a recognised message element under Body was handed to parseBody; a
	 * header alone, a missing Body or an unknown body element all give false, though any encoding
	 * or header already applied stays set.
	 */
	public final boolean setXml(byte[] bytes) {
		final XmlDocument doc;
		doc = new XmlDocument();
		// Unparseable bytes and a document without a root both log and return false before any
		// envelope state changes.
		if (!doc.load(bytes)) {
			Logger.log("CSAPIEnvelope.setXML : fail to load xml !",
					36046389205008384L);
			return false;
		}
		final Config root;
		root = doc.getRoot();
		if (root == null) {
			Logger.log("CSAPIEnvelope.setXML : fail to load node !",
					36046389205008384L);
			return false;
		}
		final String encoding;
		// An absent or empty encoding value keeps the encoding already set, so later getXml calls
		// keep using it.
		encoding = root.getText("encoding", null);
		if (encoding != null && encoding.length() > 0)
			setEncoding(encoding);
		Config header;
		final Config headerBody;
		headerBody = root.getChild("Header");
		if (headerBody != null) {
			// NotifySOAPHeader is tested first, so when both header kinds are present the
			// SecurityHeader is ignored; with neither present no header is installed and
			// parseRequest is not called.
			header = headerBody.getChild("NotifySOAPHeader");
			if (header != null)
				setHeader(new NotifySoapHeader());
			else {
				header = headerBody.getChild("SecurityHeader");
				if (header != null)
					setHeader(new NetcomSecurityHeader());
			}
			if (header != null)
				parseRequest(header);
		}
		Config body;
		final Config elementBody;
		elementBody = root.getChild("Body");
		// Names are tested in the fixed order of this chain, not document order: a Body holding
		// both sendSmsResponse and Fault is read as a SendSmsResponse and the Fault is ignored.
		if (elementBody != null) {
			// the first known element under Body decides the message type
			body = elementBody.getChild("sendSms");
			if (body != null)
				setRequest(new SendSms());
			else {
				body = elementBody.getChild("sendSmsResponse");
				if (body != null)
					setRequest(new SendSmsResponse());
				else {
					body = elementBody.getChild("sendSmsLogo");
					if (body != null)
						setRequest(new SendSmsLogo());
					else {
						body = elementBody.getChild("sendSmsLogoResponse");
						if (body != null)
							setRequest(new SendSmsLogoResponse());
						else {
							body = elementBody.getChild("sendSmsRingtone");
							if (body != null)
								setRequest(new SendSmsRingtone());
							else {
								body = elementBody
										.getChild("sendSmsRingtoneResponse");
								if (body != null)
									setRequest(new SendSmsRingtoneResponse());
								else {
									body = elementBody
											.getChild("notifySmsReception");
									if (body != null)
										setRequest(new NotifySmsReception());
									else {
										body = elementBody
												.getChild("notifySmsReceptionResponse");
										if (body != null)
											setRequest(new NotifySmsReceptionResponse());
										else {
											body = elementBody
													.getChild("notifySmsDeliveryReceipt");
											if (body != null)
												setRequest(new NotifySmsDeliveryReceipt());
											else {
												body = elementBody
														.getChild("notifySmsDeliveryReceiptResponse");
												if (body != null)
													setRequest(new NotifySmsDeliveryReceiptResponse());
												else {
													// The subscription messages are looked up by element
													// names ending in Request while their classes drop
													// that suffix; for example, a
													// modifyUserNumberRequest element yields a
													// ModifyUserNumber.
													body = elementBody
															.getChild("subscriptionUpdateNotifyRequest");
													if (body != null)
														setRequest(new SubscriptionUpdateNotify());
													else {
														body = elementBody.getChild("subscriptionUpdateNotifyResponse");
														if (body != null)
															setRequest(new SubscriptionUpdateNotifyResponse());
														else {
															body = elementBody.getChild("modifyUserNumberRequest");
															if (body != null)
																setRequest(new ModifyUserNumber());
															else {
																body = elementBody.getChild("modifyUserNumberResponse");
																if (body != null)
																	setRequest(new ModifyUserNumberResponse());
																else {
																	body = elementBody.getChild("withdrawSubscriptionRequest");
																	if (body != null)
																		setRequest(new WithdrawSubscription());
																	else {
																		body = elementBody.getChild("withdrawSubscriptionResponse");
																		if (body != null)
																			setRequest(new WithdrawSubscriptionResponse());
																		else {
																			// Fault is tried last, so a fault is recognised only
																			// when none of the other listed message elements is
																			// present.
																			body = elementBody
																			.getChild("Fault");
																			if (body != null)
																			setRequest(new ServiceFault());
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
			// body is null here only when every lookup failed, which is also the only case in
			// which setRequest was not called.
			if (body != null) {
				parseBody(body);
				return true;
			}
		}
		return false;
	}
}
