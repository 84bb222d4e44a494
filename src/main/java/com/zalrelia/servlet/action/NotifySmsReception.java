/*
 * Renders a form for a simulated incoming SMS for a service node, and on submit dispatches it
 * through the node's gateway as a UCS-2 text message. The parameters are read first and the
 * message text re-decoded; then the node is looked up by its hex id and the form is redrawn with
 * those values. Only a submit with a gateway present builds the Envelope and dumps it under the
 * form, and an unknown node gets the not-found page instead.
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
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.ServiceNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotifySmsReception extends DominatorServlet
{
	public static final String servletClassName = new NotifySmsReception().getClass().getName();
	
    public final void processRequest(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
    	String linkID = req.getParameter("linkID");
    	String serviceID = req.getParameter("serviceID");
    	String source = req.getParameter("source");
    	String addresses = req.getParameter("addresses");
    	String message = req.getParameter("message");
		// Each char the container produced maps back to exactly one ISO-8859-1 byte, so the
		// original request bytes are recovered before decoding; an empty or missing message skips
		// this step.
		if (message != null && message.length() > 0)
		{
			// the container decodes parameters as ISO-8859-1; re-decode with the application charset
			message = new String(message.getBytes("iso8859-1"), Constants.CHARSET);
		}
    	// Present only when the submit button was pressed, which separates a dispatch from a plain
    	// page load.
    	boolean triggered = (req.getParameter("submit") != null);

    	StringBuffer html;
    	
    	(html = new StringBuffer()).append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">\r\n");
       	html.append(ServletHtml.header(false));
       	
        Node node;
        int nodeid = Hex.decode(req.getParameter("nodeID"));
        // A null lookup result fails instanceof and gets the not-found page.
        if ((node = NodeLookup.findNode(nodeid)) instanceof ServiceNode)
        {
        	GatewayBase gateway;
        	
            html.append(node.renderHeader(getBasePath()));
            html.append("<form method=\"POST\" action=\"").append(getBasePath()).append("/servlet/").append(servletClassName).append("\">\r\n");
            // The hidden field holds the node's hashCode in hex, which the next request decodes to
            // find the same node.
            html.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.encode(node.hashCode())).append("\">");
            
            html.append("<table border='1' width='100%'>\r\n");
            
            // A non-empty service list from a ParlayGateway gives a select; any other gateway, a
            // null one or an empty list gives a prefilled text field.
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
            html.append(ServletHtml.inputRow("message", message, "文字信息内容", 70));
            
            // The linkID is typed freely and copied unchanged into the envelope's link info.
            html.append(ServletHtml.inputRow("linkID", linkID, "临时编号(linkID)", 30));
            
			html.append("<tr><td width=\"30%\">\r\n");
			html.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>\r\n");
			html.append("<td width=\"70%\"><input type=\"reset\"></td>\r\n");
			html.append("</tr>\r\n");
			html.append("</table>\r\n");
			html.append("</form>\r\n");
			
			// A null gateway still gets the form, but nothing is dispatched.
			if (gateway != null && triggered)
			{
				Envelope notification = new Envelope();
				
				MessageBuilder builder = new MessageBuilder();
				
				notification.setBody(builder);
				
				notification.setDestination(addresses);
				notification.setSource(source);
				// Each dispatch gets a new 20-character random id, so resubmitting the same form
				// sends a distinct message.
				notification.setMessageId(RandomStrings.randomString(20));
				notification.getServiceInfo().setServiceId(serviceID);
				notification.getLinkInfo().setLinkId(linkID);
				
				// The unicode encoding matches UCS-2 data at two bytes per character, so a
				// 5-character text gives a 10-byte body.
				builder.setEncoding("unicode");
				builder.setData(Unicoder.toUcs2Bytes(message));
				
				gateway.dispatch(notification);
				
				// The dump runs after dispatch, so it shows the envelope as it stands once the
				// gateway has had it.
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
