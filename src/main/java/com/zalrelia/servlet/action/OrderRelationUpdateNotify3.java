/*
 * Renders a form for an order relation node and, when the form is posted with its submit button,
 * builds an order relation update message and dispatches it through the node's gateway.
 * processRequest first reads the request parameters and resolves the node from the hex nodeID. It
 * then writes the whole page into one buffer, and only after that does it send, so the message
 * dump appears below the form. The same page serves both the first view and each submission,
 * because the form posts back to this servlet.
 */
package com.zalrelia.servlet.action;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.MessageDumper;
import com.zalrelia.RandomStrings;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.parlay.gateway.ParlayGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.OrderRelationNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 定购关系变更通知
 *
 */
public class OrderRelationUpdateNotify3 extends DominatorServlet {
    /**
     * Builds one instance when the class loads only to get its fully qualified name, which the
     * form uses as its action path under /servlet/ so each post comes back here.
     */
    public static final String servletPath = new OrderRelationUpdateNotify3().getClass().getName();

    /** 定购关系操作 */
    private static final String[] operationTypes = { "Subscribe", "Unsubscribe", "Indication On Demand" };

    /** {@inheritDoc} */
    public final void processRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        StringBuffer buffer;
        String linkId;
        linkId = request.getParameter("linkID");
        String serviceId;
        serviceId = request.getParameter("serviceID");
        String source;
        source = request.getParameter("source");
        String addresses;
        addresses = request.getParameter("addresses");
        boolean submit;
        // Only the presence of the submit button's parameter matters and its value is ignored, so
        // a request without it only draws the form.
        submit = (request.getParameter("submit") != null);
        String message;
        message = request.getParameter("message");
        if (message != null && message.length() > 0) {
            // re-decode the ISO-8859-1 parameter bytes with the application charset
            message = new String(message.getBytes("iso8859-1"), Constants.CHARSET);
        }
        String operationType;
        operationType = request.getParameter("operationType");
        buffer = new StringBuffer();
        buffer.append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">\r\n");
        buffer.append(ServletHtml.getNavigation(false));
        int nodeID;
        // Hex.toInt turns the hidden field written below back into the int that NodeLookup
        // resolves. A null lookup result fails the instanceof test and leads to the error page.
        nodeID = Hex.toInt(request.getParameter("nodeID"));
        Node node;
        node = NodeLookup.lookup(nodeID);
        if (node instanceof OrderRelationNode) {
            buffer.append(node.render(getBaseUrl()));
            buffer.append("<form method=\"POST\" action=\"").append(getBaseUrl()).append("/servlet/")
                    .append(servletPath).append("\">\r\n");
            // Writes the node's hash code in hex so the next post carries the same node id back
            // through Hex.toInt and NodeLookup.
            buffer.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.toHex(node.hashCode()))
                    .append("\">");
            buffer.append("<table border='1' width='100%'>\r\n");
            GatewayBase gateway;
            // The node is cast to GatewayNode to reach its gateway. If the gateway is null, the
            // form still renders but nothing is sent.
            gateway = ((GatewayNode) node).getGateway();
            // A ParlayGateway with a non-empty service list makes the service id a drop-down of
            // those names, given no current value. Any other case gives a text field of width 18,
            // refilled with the last posted value.
            if (gateway instanceof ParlayGateway) {
                String[] services;
                services = ((ParlayGateway) gateway).getServiceNames();
                if (services != null && services.length > 0) {
                    buffer.append(ServletHtml.selectRow("serviceID", "服务计费代码", services));
                } else {
                    buffer.append(ServletHtml.textRow("serviceID", serviceId, "服务计费代码",
                            18));
                }
            } else {
                buffer.append(ServletHtml.textRow("serviceID", serviceId, "服务计费代码", 18));
            }
            buffer.append(ServletHtml.textRow("source", source, "特别服务号码", 18));
            buffer.append(ServletHtml.textRow("addresses", addresses, "接收手机号码", 18));
            buffer.append(ServletHtml.textRow("linkID", linkId, "临时订购关系(linkID)", 18));
            buffer.append(ServletHtml.textRow("message", message, "用户定制指令", 70));
            buffer.append(ServletHtml.selectRow("operationType", "定购关系操作", operationTypes));
            buffer.append("<tr><td width=\"30%\">\r\n");
            buffer.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>\r\n");
            buffer.append("<td width=\"70%\"><input type=\"reset\"></td>\r\n");
            buffer.append("</tr>\r\n");
            buffer.append("</table>\r\n");
            buffer.append("</form>\r\n");
            // Sending needs both a non-null gateway and the submit parameter. Each send gets a new
            // envelope id from RandomStrings.randomString(20).
            if (gateway != null && submit) {
                Envelope envelope;
                envelope = new Envelope();
                MessageBuilder builder;
                builder = new MessageBuilder();
                envelope.setBuilder(builder);
                envelope.setId(RandomStrings.randomString(20));
                envelope.setSource(source);
                LinkInfo linkInfo;
                linkInfo = envelope.getLinkInfo();
                // The link info carries the type OTHERS, the recipient addresses and the linkID,
                // and no destination is set on the envelope itself.
                linkInfo.setType("OTHERS");
                linkInfo.setAddress(addresses);
                linkInfo.setLinkId(linkId);
                ServiceInfo serviceInfo;
                serviceInfo = envelope.getServiceInfo();
                serviceInfo.setServiceId(serviceId);
                MessageSender subscription;
                // The result of build(true) is cast to MessageSender so the PROVISION flag and the
                // operation code can be set on the built body.
                subscription = (MessageSender) (builder.build(true));
                subscription.put("PROVISION", true);
                // A missing or unknown operation name leaves the operation code as the sender had
                // it. For example, Unsubscribe matches operationTypes[1] and sets 2.
                if (operationType != null && operationType.length() > 0) {
                    if (operationType.equals(operationTypes[0])) {
                        subscription.setOperationType(1);
                    } else if (operationType.equals(operationTypes[1])) {
                        subscription.setOperationType(2);
                    } else if (operationType.equals(operationTypes[2])) {
                        subscription.setOperationType(3);
                    }
                }
                // The body is the fixed text OrderRelationUpdateNotify labelled us-ascii. The
                // message typed into the form is only echoed in the form and is not sent.
                builder.setCharset("us-ascii");
                builder.setContent("OrderRelationUpdateNotify".getBytes());
                gateway.dispatch(envelope);
                buffer.append("<pre>\r\n");
                // After dispatch the envelope is dumped inside pre tags, so the page shows what
                // was sent.
                MessageDumper.dump(envelope, buffer);
                buffer.append("</pre>\r\n");
            }
        } else {
            // Any node that is not an OrderRelationNode, including no node at all, gets the error
            // page for the requested id instead of the form.
            buffer.append(ServletHtml.errorPage(nodeID));
        }
        buffer.append("</body></html>\r\n");
        // The page is written in one call at the end, so nothing reaches the client until dispatch
        // has returned.
        response.getWriter().write(buffer.toString());
    }
}
