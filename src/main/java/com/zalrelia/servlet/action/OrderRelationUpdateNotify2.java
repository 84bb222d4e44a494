/*
 * Renders a form for a simulated subscription-status notification for a subscription status node,
 * and on submit dispatches one provisioning envelope through the node's gateway. The envelope goes
 * from the provider id to the source device id and carries the service and provider in its service
 * info, the user id in its link info and a timestamped ASCII body. Its sender extension holds the
 * PROVISION flag, an operation code, a bearer and an encrypted password. The envelope is dumped
 * under the form after dispatch.
 */
package com.zalrelia.servlet.action;

import com.zalrelia.Hex;
import com.zalrelia.MessageDumper;
import com.zalrelia.RandomStrings;
import com.zalrelia.TimeUtil2;
import com.zalrelia.api.provision.types.Bearer;
import com.zalrelia.api.provision.types.PasswordEncryptor;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.parlay.gateway.SubscriptionAction;
import com.zalrelia.Constants;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.SubscriptionStatusNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrderRelationUpdateNotify2 extends DominatorServlet
{
	public static final String servletClassName = new OrderRelationUpdateNotify2().getClass().getName();
	
	/**
	 * Codes are the index plus one: Subscribe 1, Unsubscribe 2, Pause 3, Resume 4. The
	 * OrderRelationUpdateNotify list uses a different order and starts at 0, so the same name maps
	 * to a different code there.
	 */
	private static final String[] operationTypes =
	{
		"Subscribe",
		"Unsubscribe",
		"Pause",
		"Resume",
	};
	
    public final void processRequest(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
    	String serviceID = req.getParameter("serviceID");
    	String srcDeviceID = req.getParameter("srcDeviceID");
    	String userID = req.getParameter("userID");
    	String providerID = req.getParameter("providerID");
    	boolean triggered = (req.getParameter("submit") != null);
    	String operationType = req.getParameter("operationType");
    	
    	StringBuffer html;
    	
    	(html = new StringBuffer()).append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">").append(Constants.NEWLINE);
       	html.append(ServletHtml.header(false));
       	
        Node node;
        int nodeid = Hex.decode(req.getParameter("nodeID"));
        // Only a SubscriptionStatusNode is accepted; any other node, or a null lookup result, gets
        // the not-found page.
        if ((node = NodeLookup.findNode(nodeid)) instanceof SubscriptionStatusNode)
        {
        	GatewayBase gateway;
        	
            html.append(node.renderHeader(getBasePath()));
            html.append("<form method=\"POST\" action=\"").append(getBasePath()).append("/servlet/").append(servletClassName).append("\">").append(Constants.NEWLINE);
            // The node's hashCode in hex goes back in the form, so the next request's nodeID
            // decode finds the same node.
            html.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.encode(node.hashCode())).append("\">");
            
            html.append("<table border='1' width='100%'>").append(Constants.NEWLINE);
            
            // The service list comes only from a gateway that is a SubscriptionAction; otherwise
            // the service code is a prefilled text field.
            if ((gateway = ((GatewayNode)node).getGateway()) instanceof SubscriptionAction)
            {
            	String[] services;
            	if ((services = ((SubscriptionAction)gateway).getServiceNames()) != null && services.length > 0)
            	{
            		html.append(ServletHtml.selectRow("serviceID", "服务计费代码(productId)", services));
            	}
            	else
            	{
            		html.append(ServletHtml.inputRow("serviceID", serviceID, "服务计费代码(productId)", 18));
            	}
            }
            else
            {
            	html.append(ServletHtml.inputRow("serviceID", serviceID, "服务计费代码(productId)", 18));
            }
            
            html.append(ServletHtml.inputRow("srcDeviceID", srcDeviceID, "来源设备号码(srcDeviceId)", 32));
            html.append(ServletHtml.inputRow("userID", userID, "用户标识(userId)", 32));
            html.append(ServletHtml.inputRow("providerID", providerID, "服务提供商标识(spId)", 32));
            html.append(ServletHtml.selectRow("operationType", "定购关系操作(opFlag)", operationTypes));
            
			html.append("<tr><td width=\"30%\">").append(Constants.NEWLINE);
			html.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>").append(Constants.NEWLINE);
			html.append("<td width=\"70%\"><input type=\"reset\"></td>").append(Constants.NEWLINE);
			html.append("</tr>").append(Constants.NEWLINE);
			html.append("</table>").append(Constants.NEWLINE);
			html.append("</form>").append(Constants.NEWLINE);
			
			// Dispatch needs both a gateway and the submit parameter; otherwise only the form is
			// shown.
			if (gateway != null && triggered)
			{
				Envelope message = new Envelope();
				
				MessageBuilder builder = new MessageBuilder();
				
				message.setBody(builder);
				
				message.setMessageId(RandomStrings.randomString(20));
				
				// providerID is used twice, as the envelope source and as the provider in the
				// service info.
				message.setDestination(srcDeviceID);
				message.setSource(providerID);

				ServiceInfo serviceInfo = message.getServiceInfo();
				serviceInfo.setServiceId(serviceID);
				serviceInfo.setProvider(providerID);

				LinkInfo linkInfo = message.getLinkInfo();
				// The user is identified through the link info with type OTHERS rather than
				// through an address.
				linkInfo.setUserIdType("OTHERS");
				linkInfo.setUserId(userID);
				
				// The body written below holds only characters matching this us-ascii setting.
				builder.setEncoding("us-ascii");
				
				{
					// body text: "OrderRelationUpdateNotify:<date>T<time>.000Z"
					StringBuffer buffer = new StringBuffer();
					buffer.append("OrderRelationUpdateNotify");
					TimeUtil2 timeUtil2 = new TimeUtil2();
					// The fraction is always the fixed .000, so the text never carries real
					// milliseconds.
					buffer.append(':').append(timeUtil2.formatDate("-")).append('T').append(timeUtil2.formatTime(":")).append(".000Z");
					builder.setData(buffer.toString().getBytes());
				}
				
				// The extension returned by the builder is cast to MessageSender, which holds the
				// flag, the operation code and the PROVISION entries.
				MessageSender sender = (MessageSender)builder.getExtension(true);
				sender.setFlag("PROVISION", true);
				
				// An empty or unmatched operationType leaves the operation type unset; "Pause",
				// for example, gives 3.
				if (operationType != null && operationType.length() > 0)
				{
					if (operationType.equals(operationTypes[0]))
						sender.setOperationType(1);
					else if (operationType.equals(operationTypes[1]))
						sender.setOperationType(2);
					else if (operationType.equals(operationTypes[2]))
						sender.setOperationType(3);
					else if (operationType.equals(operationTypes[3]))
						sender.setOperationType(4);
				}

				// The bearer and the encrypted password go into the sender under keys with the
				// PROVISION prefix, next to the flag set above.
				sender.put("PROVISION.bearer", Bearer.fromName("SMS"));
				sender.put("PROVISION.password", PasswordEncryptor.encrypt("PASSWORD_PLACEHOLDER"));
				
				gateway.dispatch(message);
				
				html.append("<pre>").append(Constants.NEWLINE);
				MessageDumper.dump(message, html);
				html.append("</pre>").append(Constants.NEWLINE);
			}
        }
        else
        {
        	html.append(ServletHtml.nodeNotFound(nodeid));
        }

    	html.append("</body></html>").append(Constants.NEWLINE);
    	
		res.getWriter().write(html.toString());
    }
}
