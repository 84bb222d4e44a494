/*
 * Renders a form for a simulated order-relation change for a service node, and on submit
 * dispatches up to two envelopes through the node's gateway. A non-empty message text is sent
 * first, as a UCS-2 text message from the source number to the addresses. Then a provisioning
 * notification is always built, carrying the user in its link info, the service id, the PROVISION
 * flag and the operation code chosen in the select. Each dispatched envelope is dumped under the
 * form in the order it was sent.
 */
package com.zalrelia.servlet.action;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.MessageDumper;
import com.zalrelia.RandomStrings;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.parlay.gateway.ParlayGateway;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.ServiceNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrderRelationUpdateNotify extends DominatorServlet
{
	public static final String servletClassName = new OrderRelationUpdateNotify().getClass().getName();
	
	/**
	 * The index in this array is the operation code sent: Subscribe is 0, Unsubscribe is 3 and
	 * PauseAll is 5.
	 */
	private static final String[] operationTypes =
	{
		"Subscribe",
		"Pause",
		"Resume",
		"Unsubscribe",
		"UnsubscribeAll",
		"PauseAll",
	};
	
    public final void processRequest(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
    	String serviceID = req.getParameter("serviceID");
    	String source = req.getParameter("source");
    	String addresses = req.getParameter("addresses");
    	boolean triggered = (req.getParameter("submit") != null);
    	String message = req.getParameter("message");
		if (message != null && message.length() > 0)
		{
			// the container decodes parameters as ISO-8859-1; re-decode with the application charset
			message = new String(message.getBytes("iso8859-1"), Constants.CHARSET);
		}
    	String operationType = req.getParameter("operationType");
    	
    	StringBuffer html;
    	
    	(html = new StringBuffer()).append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">\r\n");
       	html.append(ServletHtml.header(false));
       	
        Node node;
        int nodeid = Hex.decode(req.getParameter("nodeID"));
        // Any node that is not a ServiceNode, including a null lookup result, gets the not-found
        // page.
        if ((node = NodeLookup.findNode(nodeid)) instanceof ServiceNode)
        {
        	GatewayBase gateway;
        	
            html.append(node.renderHeader(getBasePath()));
            html.append("<form method=\"POST\" action=\"").append(getBasePath()).append("/servlet/").append(servletClassName).append("\">\r\n");
            // The node's hashCode in hex round-trips through the form, so the next request's
            // nodeID decode finds this node again.
            html.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.encode(node.hashCode())).append("\">");
            
            html.append("<table border='1' width='100%'>\r\n");
            
            // A ParlayGateway with a non-empty service list gives a select; otherwise the service
            // code is a prefilled text field.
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
            
            html.append(ServletHtml.inputRow("source", source, "特别服务号码", 18));
			html.append(ServletHtml.inputRow("addresses", addresses, "接收手机号码", 18));
            html.append(ServletHtml.inputRow("message", message, "用户定制指令", 70));
            html.append(ServletHtml.selectRow("operationType", "定购关系操作", operationTypes));
            
			html.append("<tr><td width=\"30%\">\r\n");
			html.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>\r\n");
			html.append("<td width=\"70%\"><input type=\"reset\"></td>\r\n");
			html.append("</tr>\r\n");
			html.append("</table>\r\n");
			html.append("</form>\r\n");
			
			// A null gateway or a plain page load renders only the form.
			if (gateway != null && triggered)
			{
				// An empty or missing text skips only this first envelope; the provisioning
				// notification below is still sent.
				if (message != null && message.length() > 0)
				{
					Envelope notification = new Envelope();
					
					MessageBuilder builder = new MessageBuilder();
					
					notification.setBody(builder);
					
					notification.setDestination(addresses);
					notification.setSource(source);
					// Uses randomToken for the id, and each envelope gets its own id.
					notification.setMessageId(RandomStrings.randomToken(20));
					notification.getServiceInfo().setServiceId(serviceID);
					
					builder.setEncoding("unicode");
					builder.setData(Unicoder.toUcs2Bytes(message));
					
					gateway.dispatch(notification);
					
					html.append("<pre>\r\n");
					MessageDumper.dump(notification, html);
					html.append("</pre>\r\n");
				}
				
				// The text-message envelope was scoped to the block above, so this name now refers
				// to a separate envelope.
				Envelope notification = new Envelope();
				
				MessageBuilder builder = new MessageBuilder();
				
				notification.setBody(builder);
				notification.setMessageId(RandomStrings.randomToken(20));
				// The timestamp is set 10 seconds ahead: 10 * 1000 ms is added, so a clock reading
				// of 5,000 ms gives 15,000.
				notification.setTimestamp(System.currentTimeMillis() + 10 * 1000);
				
				LinkInfo linkInfo = notification.getLinkInfo();
				// This envelope identifies the user only through its link info, with type OTHERS
				// and the addresses value, and sets no source or destination.
				linkInfo.setUserIdType("OTHERS");
				linkInfo.setUserId(addresses);
				
				notification.getServiceInfo().setServiceId(serviceID);
				
				// The extension returned by the builder is cast to MessageSender, which holds the
				// provisioning flag and operation code.
				MessageSender sender = (MessageSender)builder.getExtension(true);
				sender.setFlag("PROVISION", true);
				// An empty or unmatched operationType leaves the sender's operation type as it
				// was; a match sets its array index, so "Resume" gives 2.
				if (operationType != null && operationType.length() > 0)
				{
					if (operationType.equals(operationTypes[0]))
						sender.setOperationType(0);
					else if (operationType.equals(operationTypes[1]))
						sender.setOperationType(1);
					else if (operationType.equals(operationTypes[2]))
						sender.setOperationType(2);
					else if (operationType.equals(operationTypes[3]))
						sender.setOperationType(3);
					else if (operationType.equals(operationTypes[4]))
						sender.setOperationType(4);
					else if (operationType.equals(operationTypes[5]))
						sender.setOperationType(5);
				}
				
				// The body is the fixed ASCII name, which matches the us-ascii encoding set here.
				builder.setEncoding("us-ascii");
				builder.setData("OrderRelationUpdateNotify".getBytes());
				
				gateway.dispatch(notification);
				
				html.append("<pre>\r\n");
				MessageDumper.dump(notification, html);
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
