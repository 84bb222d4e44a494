/*
 * Renders a form for building a simulated SMS delivery receipt for a service node, and dispatches
 * that receipt through the node's gateway when the form is submitted. Each request decodes the
 * node id, looks up the node and redraws the form with the submitted values. Only a submit with a
 * gateway present builds an Envelope marked as a report, dispatches it and dumps its fields below
 * the form.
 */
package com.zalrelia.servlet.action;

import com.zalrelia.Hex;
import com.zalrelia.MessageDumper;
import com.zalrelia.RandomStrings;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.parlay.gateway.ParlayGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.ServiceNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotifySmsDeliveryReceipt extends DominatorServlet
{
	/**
	 * Built by creating one instance when the class loads; the form posts to /servlet/ plus this
	 * name, so a submit comes back to this servlet.
	 */
	public static final String servletClassName = new NotifySmsDeliveryReceipt().getClass().getName();
	
	/**
	 * Options for the deliveryStatus select; the chosen text becomes the report status unchanged,
	 * except DeliveredToTerminal, which is mapped when the receipt is built.
	 */
	private static final String[] deliveryStatuses =
	{
		"DeliveredToTerminal",
		"DeliveredToNetwork",
		"DeliveryUncertain",
		"DeliveryImpossible",
		"MessageWaiting",
		"DeliveryNotificationNotSupported",
		"AuthPriceFailed",
	};
	
    public final void processRequest(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
    	String correlator = req.getParameter("correlator");
    	String serviceID = req.getParameter("serviceID");
    	String addresses = req.getParameter("addresses");
    	// Only the submit button sends a parameter named submit, so a plain page load just renders
    	// the form and dispatches nothing.
    	boolean triggered = (req.getParameter("submit") != null);
    	String deliveryStatus = req.getParameter("deliveryStatus");

    	StringBuffer html;
    	
    	(html = new StringBuffer()).append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">\r\n");
       	html.append(ServletHtml.header(false));
       	
        Node node;
        int nodeid = Hex.decode(req.getParameter("nodeID"));
        // instanceof is false for a null result, so an unknown id also falls to the not-found
        // branch.
        if ((node = NodeLookup.findNode(nodeid)) instanceof ServiceNode)
        {
        	GatewayBase gateway;
        	
            html.append(node.renderHeader(getBasePath()));
            html.append("<form method=\"POST\" action=\"").append(getBasePath()).append("/servlet/").append(servletClassName).append("\">\r\n");
            // The node's hashCode in hex is the value the nodeID decode turns back into the lookup
            // key on the next request.
            html.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.encode(node.hashCode())).append("\">");
            
            html.append("<table border='1' width='100%'>\r\n");
            
            // Only a ParlayGateway supplies service names; with a non-empty list the service code
            // is a select, otherwise it is a text field prefilled with the last value.
            if ((gateway = ((GatewayNode)node).getGateway()) instanceof ParlayGateway)
            {
            	String[] services;
            	if ((services = ((ParlayGateway)gateway).getServiceNames()) != null && services.length > 0)
            	{
            		html.append(ServletHtml.selectRow("serviceID", "服务计费代码", services));
            	}
            	else
            	{
            		html.append(ServletHtml.inputRow("serviceID", serviceID, "服务计费代码", 18));
            	}
            }
            else
            {
            	html.append(ServletHtml.inputRow("serviceID", serviceID, "服务计费代码", 18));
            }
            
			html.append(ServletHtml.inputRow("addresses", addresses, "接收手机号码", 18));
            
            // selectRow gets no current value, so the chosen status is not carried back into the
            // select when the page is redrawn.
            html.append(ServletHtml.selectRow("deliveryStatus", "最终状态报告", deliveryStatuses));
            
            html.append(ServletHtml.inputRow("correlator", correlator, "关联编号(correlator)", 30));
            
			html.append("<tr><td width=\"30%\">\r\n");
			html.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>\r\n");
			html.append("<td width=\"70%\"><input type=\"reset\"></td>\r\n");
			html.append("</tr>\r\n");
			html.append("</table>\r\n");
			html.append("</form>\r\n");
			
			if (gateway != null && triggered)
			{
				Envelope message = new Envelope();
				
				message.setBody(new MessageBuilder());

				// The addresses value goes into the source; this envelope has no destination.
				message.setSource(addresses);
				message.setMessageId(RandomStrings.randomString(20));
				message.setReport(true);
				message.getServiceInfo().setServiceId(serviceID);
				// DeliveredToTerminal is the report state DELIVRD, as a received receipt gives it (NotifySmsDeliveryReceiptCodec).
				message.getReportStatus().setStatus("DeliveredToTerminal".equals(deliveryStatus) ? "DELIVRD" : deliveryStatus);
				// Replaces the id set above: any correlator, even an empty one, becomes the
				// message id, and only a missing parameter gives a fresh 20-character random
				// string.
				message.setMessageId((correlator != null) ? correlator : RandomStrings.randomString(20));
				
				gateway.dispatch(message);
				
				html.append("<pre>\r\n");
				MessageDumper.dump(message, html);
				html.append("</pre>\r\n");
			}
        }
        else
        {
        	html.append(ServletHtml.nodeNotFound(nodeid));
        }

    	html.append("</body></html>\r\n");
    	
		res.getWriter().write(html.toString());
    }
}
