/*
 * Holds the fields of an MM7 SubmitReq and converts them to and from a Config tree. toConfig
 * writes SenderIdentification, the recipients and each optional element that is set, and
 * fromConfig reads the same paths back. The content itself is not held here, only the Content-ID
 * of its attachment: it is written as a cid: href and contentIdOf strips the prefix again on
 * reading. fromConfig clears the recipient list before refilling it, so a reused object keeps no
 * old recipients. dump prints the sender, the recipients, the codes, the link, the report flag and
 * the content id after the parent's lines.
 */
package com.zalrelia.protocol.mm7;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * SubmitReq: a VASP submits a message to the relay. The content travels as a MIME attachment that
 * Content refers to (href="cid:...").
 */
public class SubmitReq extends Mm7ServiceMessage
{
	private String senderAddress;

	/**
	 * Recipient addresses as Strings, in the order they were added or read. Duplicates are kept,
	 * and the Vector itself is never replaced.
	 */
	private final Vector recipients = new Vector();

	private String linkedId;

	private String timeStamp;

	private String earliestDeliveryTime;

	private String expiryDate;

	/**
	 * false unless it is set or read as true or 1. Unlike the other optional fields, it is always
	 * written.
	 */
	private boolean deliveryReport;

	private String contentId;

	private String shortCode;

	public SubmitReq()
	{
		super("SubmitReq");
	}

	public final String getSenderAddress()
	{
		return senderAddress;
	}

	public final void setSenderAddress(String senderAddress)
	{
		this.senderAddress = senderAddress;
	}

	public final int getRecipientCount()
	{
		return recipients.size();
	}

	public final String getRecipient(int index)
	{
		return (String) recipients.elementAt(index);
	}

	public final void addRecipient(String recipient)
	{
		recipients.addElement(recipient);
	}

	/** LinkedID: the DeliverReq this message answers */
	public final String getLinkedId()
	{
		return linkedId;
	}

	public final void setLinkedId(String linkedId)
	{
		this.linkedId = linkedId;
	}

	public final String getTimeStamp()
	{
		return timeStamp;
	}

	public final void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public final String getEarliestDeliveryTime()
	{
		return earliestDeliveryTime;
	}

	public final void setEarliestDeliveryTime(String earliestDeliveryTime)
	{
		this.earliestDeliveryTime = earliestDeliveryTime;
	}

	public final String getExpiryDate()
	{
		return expiryDate;
	}

	public final void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	/** DeliveryReport: whether the VASP wants a DeliveryReportReq */
	public final boolean isDeliveryReport()
	{
		return deliveryReport;
	}

	public final void setDeliveryReport(boolean deliveryReport)
	{
		this.deliveryReport = deliveryReport;
	}

	/** Content-ID of the attachment holding the content, null without content */
	public final String getContentId()
	{
		return contentId;
	}

	public final void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	/** the short code the service is reached by */
	public final String getShortCode()
	{
		return shortCode;
	}

	public final void setShortCode(String shortCode)
	{
		this.shortCode = shortCode;
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		// VASPID comes from the parent's enterprise code and VASID from the service id. Each is
		// left out when null, so this element can be added with no children.
		Config sender = new Config("SenderIdentification");
		if (getEnterpriseCode() != null)
			sender.addElement("VASPID", getEnterpriseCode());
		if (getServiceId() != null)
			sender.addElement("VASID", getServiceId());
		if (senderAddress != null)
			addAddress(sender, "SenderAddress", senderAddress);
		node.addChild(sender);
		// The recipients follow SenderIdentification because the children appear in the order of
		// these calls.
		addRecipients(node, recipients);
		if (getServiceCode() != null)
			node.addElement("ServiceCode", getServiceCode());
		if (linkedId != null)
			node.addElement("LinkedID", linkedId);
		if (timeStamp != null)
			node.addElement("TimeStamp", timeStamp);
		if (earliestDeliveryTime != null)
			node.addElement("EarliestDeliveryTime", earliestDeliveryTime);
		if (expiryDate != null)
			node.addElement("ExpiryDate", expiryDate);
		// Always written as the literal true or false, which fromConfig accepts back.
		node.addElement("DeliveryReport", deliveryReport ? "true" : "false");
		if (contentId != null)
		{
			Config content = new Config("Content");
			// A content id of abc becomes href="cid:abc", and contentIdOf undoes this on reading.
			content.setAttribute("href", "cid:" + contentId);
			node.addChild(content);
		}
		return node;
	}

	/**
	 * A SubmitReq without recipients is refused.
	 */
	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		setEnterpriseCode(node.getString("\\SenderIdentification\\VASPID", null));
		setServiceId(node.getString("\\SenderIdentification\\VASID", null));
		senderAddress = getAddress(node.getChild("\\SenderIdentification\\SenderAddress"));
		// Cleared first because getRecipients is handed this same Vector. Without this, a second
		// fromConfig would add to the old recipients.
		recipients.removeAllElements();
		getRecipients(node.getChild("Recipients"), recipients);
		setServiceCode(node.getString("\\ServiceCode", null));
		linkedId = node.getString("\\LinkedID", null);
		timeStamp = node.getString("\\TimeStamp", null);
		earliestDeliveryTime = node.getString("\\EarliestDeliveryTime", null);
		expiryDate = node.getString("\\ExpiryDate", null);
		String flag = node.getString("\\DeliveryReport", null);
		// Accepts true in any case, or the digit 1, after trimming. " TRUE " and "1" give true,
		// while "yes", "0" or a missing element give false.
		deliveryReport = flag != null && (flag.trim().equalsIgnoreCase("true") || flag.trim().equals("1"));
		contentId = contentIdOf(node.getString("\\Content.href", null));
		// The fields above are already set when this returns false, so a refused body still leaves
		// its values in the object.
		return recipients.size() > 0;
	}

	public void dump(PrintWriter out)
	{
		super.dump(out);
		StringBuffer str = new StringBuffer();
		str.append("\tVASPID = \"").append(getEnterpriseCode()).append("\"").append(Constants.NEWLINE);
		str.append("\tVASID = \"").append(getServiceId()).append("\"").append(Constants.NEWLINE);
		str.append("\tSenderAddress = \"").append(senderAddress).append("\"").append(Constants.NEWLINE);
		for (int i = 0; i < recipients.size(); i++)
		{
			str.append("\tTo = \"").append(recipients.elementAt(i)).append("\"").append(Constants.NEWLINE);
		}
		str.append("\tServiceCode = \"").append(getServiceCode()).append("\"").append(Constants.NEWLINE);
		str.append("\tLinkedID = \"").append(linkedId).append("\"").append(Constants.NEWLINE);
		str.append("\tDeliveryReport = \"").append(deliveryReport).append("\"").append(Constants.NEWLINE);
		str.append("\tContent = \"").append(contentId).append("\"").append(Constants.NEWLINE);
		out.print(str.toString());
	}

	/**
	 * The Content-ID an href refers to: "cid:abc" gives "abc".
	 */
	static String contentIdOf(String href)
	{
		if (href == null)
			return null;
		// An href without the cid: prefix is kept whole, so "cid:abc" gives "abc" and "abc" also
		// gives "abc".
		return href.startsWith("cid:") ? href.substring(4) : href;
	}
}
