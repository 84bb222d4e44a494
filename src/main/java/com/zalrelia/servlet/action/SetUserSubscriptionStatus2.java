/*
 * Renders a form for a subscription status node and, on submit, asks the node's gateway to change
 * one user's subscription status for a service. No envelope is built. The chosen operation name is
 * mapped to a numeric code and passed with the user and service ids to updateStatus, and nothing
 * about the result is added to the page. The form posts back to this servlet and carries the node
 * id in a hidden field.
 */
package com.zalrelia.servlet.action;

import com.zalrelia.Hex;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.parlay.gateway.SubscriptionAction;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.node.GatewayNode;
import com.zalrelia.servlet.adapter.Node;
import com.zalrelia.servlet.node.SubscriptionStatusNode;
import com.zalrelia.Constants;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置用户订阅状态
 *
 */
public class SetUserSubscriptionStatus2 extends DominatorServlet {
    /**
     * The class name, from one instance built when the class loads, is used as the form's action
     * path so posts return here.
     */
    public static final String servletPath = new SetUserSubscriptionStatus2().getClass().getName();

    /** 定购关系操作 */
    private static final String[] operationTypes = { "Subscribe", "Unsubscribe", "Pause", "Resume", "Clean All" };

    /** {@inheritDoc} */
    public final void processRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        StringBuffer buffer;
        String serviceId;
        serviceId = request.getParameter("serviceID");
        String userId;
        userId = request.getParameter("userID");
        boolean submit;
        // Only whether the submit parameter exists matters, not its value.
        submit = (request.getParameter("submit") != null);
        String operationType;
        operationType = request.getParameter("operationType");
        buffer = new StringBuffer();
        buffer.append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">").append(Constants.NEWLINE);
        buffer.append(ServletHtml.getNavigation(false));
        int nodeID;
        // Hex.toInt reads back the hex hash code from the hidden field, and NodeLookup resolves
        // it. A null result fails the instanceof test below.
        nodeID = Hex.toInt(request.getParameter("nodeID"));
        Node node;
        node = NodeLookup.lookup(nodeID);
        if (node instanceof SubscriptionStatusNode) {
            buffer.append(node.render(getBaseUrl()));
            buffer.append("<form method=\"POST\" action=\"").append(getBaseUrl()).append("/servlet/")
                    .append(servletPath).append("\">").append(Constants.NEWLINE);
            buffer.append("<input type=\"hidden\" name=\"nodeID\" value=\"").append(Hex.toHex(node.hashCode()))
                    .append("\">");
            buffer.append("<table border='1' width='100%'>").append(Constants.NEWLINE);
            GatewayBase gateway;
            // Both the service drop-down and the submit step need the gateway to implement
            // SubscriptionAction. Any other gateway gets a plain text field and never sends.
            gateway = ((GatewayNode) node).getGateway();
            if (gateway instanceof SubscriptionAction) {
                String[] services;
                services = ((SubscriptionAction) gateway).getServiceNames();
                if (services != null && services.length > 0) {
                    buffer.append(ServletHtml.selectRow("serviceID", "服务计费代码(PID)", services));
                } else {
                    buffer.append(ServletHtml.textRow("serviceID", serviceId, "服务计费代码(PID)",
                            18));
                }
            } else {
                buffer.append(ServletHtml.textRow("serviceID", serviceId, "服务计费代码(PID)", 18));
            }
            // The user id field is 32 wide and is refilled with the last posted value.
            buffer.append(ServletHtml.textRow("userID", userId, "用户标识(userId)", 32));
            buffer.append(ServletHtml.selectRow("operationType", "定购关系操作(opFlag)", operationTypes));
            buffer.append("<tr><td width=\"30%\">").append(Constants.NEWLINE);
            buffer.append("<p align=\"right\"><input type=\"submit\" value=\"发送\" name=\"submit\"></td>")
                    .append(Constants.NEWLINE);
            buffer.append("<td width=\"70%\"><input type=\"reset\"></td>").append(Constants.NEWLINE);
            buffer.append("</tr>").append(Constants.NEWLINE);
            buffer.append("</table>").append(Constants.NEWLINE);
            buffer.append("</form>").append(Constants.NEWLINE);
            if (gateway instanceof SubscriptionAction && submit) {
                int operationTypeID;
                // The value -1 stays when the operation name is missing or matches none of the
                // five names, and it is passed on as it is.
                operationTypeID = -1;
                if (operationType != null && operationType.length() > 0) {
                    if (operationType.equals(operationTypes[0])) {
                        operationTypeID = 1;
                    } else if (operationType.equals(operationTypes[1])) {
                        operationTypeID = 2;
                    } else if (operationType.equals(operationTypes[2])) {
                        operationTypeID = 3;
                    } else if (operationType.equals(operationTypes[3])) {
                        operationTypeID = 4;
                    } else if (operationType.equals(operationTypes[4])) {
                        operationTypeID = 5;
                    }
                }
                ((SubscriptionAction) gateway).updateStatus(userId, serviceId, operationTypeID);
            }
        } else {
            // Nodes of any other type, or no node, get the error page for the requested id.
            buffer.append(ServletHtml.errorPage(nodeID));
        }
        buffer.append("</body></html>").append(Constants.NEWLINE);
        // The page is written in one call after updateStatus has returned.
        response.getWriter().write(buffer.toString());
    }
}
