package com.zalrelia.servlet.adapter;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.DominatorCenter;
import com.zalrelia.center.SingleCenter;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.servlet.DominatorServlet;
import com.zalrelia.servlet.ServletHtml;
import com.zalrelia.servlet.action.NodeLookup;
import com.zalrelia.servlet.node.OrderRelationNode;
import com.zalrelia.servlet.node.ServiceNode;
import com.zalrelia.servlet.node.SubscriptionStatusNode;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * Root node of a center's admin pages, and their host: startup serves them with an embedded Jetty
 * at the center's url, the node pages at the root ("/?nodeID=...") and the action pages at
 * "/servlet/&lt;class name&gt;"; shutdown stops it. The root page lists the center's gateways.
 */
public final class CenterServletAdapter extends Node
{
    /**
     * Nodes of each gateway, made on first use and kept so their nodeIDs stay valid.
     */
    private Hashtable nodes;
    /**
     * Set by startup and cleared by shutdown; a null here makes shutdown skip the stop.
     */
    private Server server;

    public CenterServletAdapter(DominatorCenter center)
    {
        super(center);

        // Keyed by the gateway object; getGateways drops null gateways, which matters because a
        // Hashtable cannot hold a null key.
        nodes = new Hashtable();
    }

    protected String getTitle()
    {
        return getCenter().getName();
    }

    /**
     * All gateways of a multi center, the one of a single center, none otherwise.
     */
    private GatewayBase[] getGateways()
    {
        Vector list = new Vector();

        // The AssistantOwner test comes first, so a center that is also a SingleCenter lists its
        // gateways by index.
        if (getCenter() instanceof AssistantOwner)
        {
            AssistantOwner center = (AssistantOwner) getCenter();
            for (int i = 0; i < center.getGatewayCount(); i++)
                if (center.getGateway(i) != null)
                    list.addElement(center.getGateway(i));
        }
        else if (getCenter() instanceof SingleCenter)
        {
            if (((SingleCenter) getCenter()).getGateway() != null)
                list.addElement(((SingleCenter) getCenter()).getGateway());
        }

        GatewayBase[] gateways = new GatewayBase[list.size()];
        list.copyInto(gateways);
        return gateways;
    }

    /**
     * Synchronized because page requests arrive on several Jetty threads; two unsynchronized first
     * calls could each store a different array, leaving links that carry nodeIDs findNode can no
     * longer reach.
     */
    private synchronized Node[] getNodes(GatewayBase gateway)
    {
        Node[] list = (Node[]) nodes.get(gateway);
        if (list == null)
        {
            // The order here sets the order of the links on the root page and of the search in
            // findNode.
            list = new Node[] {
                new ServiceNode(this, gateway),
                new OrderRelationNode(this, gateway),
                new SubscriptionStatusNode(this, gateway),
            };
            nodes.put(gateway, list);
        }
        return list;
    }

    protected Node[] getChildren()
    {
        Vector list = new Vector();

        // The list is rebuilt on each call but holds the cached nodes, so a center with two
        // gateways yields six children, three per gateway.
        GatewayBase[] gateways = getGateways();
        for (int i = 0; i < gateways.length; i++)
            list.addAll(Arrays.asList(getNodes(gateways[i])));

        Node[] children = new Node[list.size()];
        list.copyInto(children);
        return children;
    }

    /**
     * One row a gateway: its name, status, statistics and the links to its nodes.
     */
    public String renderPage(String baseUrl)
    {
        StringBuffer html = new StringBuffer();

        html.append("<table border='1' width='100%'>\r\n");
        html.append("<tr><th>网关</th><th>状态</th><th>统计</th><th>操作</th></tr>\r\n");

        GatewayBase[] gateways = getGateways();
        for (int i = 0; i < gateways.length; i++)
        {
            // Statistics are collected anew for each render, and the keys are sorted so the rows
            // keep a stable order between refreshes.
            Properties statistics = new Properties();
            gateways[i].putStatistics(statistics);
            Object[] keys = statistics.keySet().toArray();
            Arrays.sort(keys);

            html.append("<tr><td>").append(gateways[i].getName()).append("<br>").append(gateways[i].getType()).append("</td>");
            html.append("<td>").append(statistics.getProperty("status")).append("</td><td>");
            for (int k = 0; k < keys.length; k++)
                html.append(keys[k]).append(" : ").append(statistics.get(keys[k])).append("<br>");
            html.append("</td><td>");

            Node[] list = getNodes(gateways[i]);
            for (int k = 0; k < list.length; k++)
                html.append("<a href=\"").append(list[k].getLink(baseUrl)).append("\">").append(list[k].getTitle()).append("</a><br>");
            html.append("</td></tr>\r\n");
        }

        html.append("</table>\r\n");
        return html.toString();
    }

    /**
     * Starts serving the pages at the center's url (its context path, if any, is the pages' base
     * path).
     * @return false, with the reason logged, when the server could not start
     */
    public synchronized boolean startup()
    {
        try
        {
            URI url = new URI(getCenter().getUrl());
            String path = url.getPath();
            if (path == null || path.length() <= 1)
                path = "/";

            server = new Server(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()));
            ServletContextHandler context = new ServletContextHandler(server, path);
            // The empty mapping matches only the context root itself, so "/?nodeID=..." reaches
            // NodePage while other paths do not.
            context.addServlet(new ServletHolder(new NodePage()), "");
            context.addServlet(new ServletHolder(new Invoker()), "/servlet/*");
            server.start();

            // Added only after the server has started, so a failed start is never reachable
            // through NodeLookup.
            NodeLookup.add(this);
            Logger.log("CenterServletAdapter(" + getCenter().getName() + ").startup : pages are served at " + url + " !", 4503600701112320L);
            return true;
        }
        catch (Exception ex)
        {
            Logger.log("CenterServletAdapter(" + getCenter().getName() + ").startup : " + ex, 36028798092705792L);
            // Stops a partly started server and clears the field; the NodeLookup removal it also
            // does finds nothing to remove.
            shutdown();
            return false;
        }
    }

    public synchronized void shutdown()
    {
        // Removed before the server stops, so lookups stop returning this tree first.
        NodeLookup.remove(this);

        if (server != null)
        {
            try
            {
                server.stop();
                Logger.log("CenterServletAdapter(" + getCenter().getName() + ").shutdown : pages were shutdown !", 4503600701112320L);
            }
            catch (Exception ex)
            {
                Logger.log("CenterServletAdapter(" + getCenter().getName() + ").shutdown : " + ex, 36028798092705792L);
            }
            // Cleared even when stop threw, so a later startup creates a fresh server.
            server = null;
        }
    }

    /**
     * Page of a node: the root without nodeID, else the node of this center it names.
     */
    private final class NodePage extends DominatorServlet
    {
        protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            StringBuffer html = new StringBuffer();
            html.append("<html><body bgcolor=\"#700b0b\" text=\"#ffffff\">\r\n");
            html.append(ServletHtml.header(true));

            String id = request.getParameter("nodeID");
            // This findNode is the root's own, so only this center's tree is searched, not every
            // tree in NodeLookup.
            Node node = (id == null) ? CenterServletAdapter.this : findNode(Hex.decode(id));
            if (node != null)
            {
                // getBasePath is the context path startup mounted the pages at, so the links point
                // back into this server.
                html.append(node.renderHeader(getBasePath()));
                html.append(node.renderPage(getBasePath()));
            }
            else
            {
                html.append(ServletHtml.nodeNotFound(Hex.decode(id)));
            }

            html.append("</body></html>\r\n");
            response.getWriter().write(html.toString());
        }
    }

    /**
     * Serves "/servlet/&lt;class name&gt;" with one instance of that DominatorServlet subclass,
     * made on its first request; any other name is not found.
     */
    private static final class Invoker extends HttpServlet
    {
        private Hashtable servlets = new Hashtable();

        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            // For "/servlet/com.zalrelia.servlet.action.SendSms" the path info is
            // "/com.zalrelia.servlet.action.SendSms", and substring(1) drops the slash; a bare
            // "/servlet" gives null and a 404.
            String name = request.getPathInfo();
            HttpServlet servlet = (name == null) ? null : getServlet(name.substring(1));
            if (servlet == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // The casts select the public generic service overload, which dispatches to the
            // target's HTTP service, so DominatorServlet sets the encodings before processRequest.
            servlet.service((ServletRequest) request, (ServletResponse) response);
        }

        /**
         * Synchronized so that concurrent first requests for one name create and initialize a
         * single instance.
         */
        private synchronized HttpServlet getServlet(String name) throws ServletException
        {
            HttpServlet servlet = (HttpServlet) servlets.get(name);
            if (servlet != null)
                return servlet;

            try
            {
                // The class is loaded without being initialized and is accepted only when it is a
                // concrete DominatorServlet subclass; any other name, including an unknown one,
                // gives null and thus a 404.
                Class type = Class.forName(name, false, DominatorServlet.class.getClassLoader());
                if (!DominatorServlet.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
                    return null;
                // A constructor that is missing, not accessible or throwing becomes a
                // ServletException instead of a 404.
                servlet = (HttpServlet) type.getDeclaredConstructor().newInstance();
            }
            catch (ClassNotFoundException ex)
            {
                return null;
            }
            catch (ReflectiveOperationException ex)
            {
                throw new ServletException(ex);
            }

            // Initialized with the Invoker's config before caching, so if init throws nothing is
            // cached and the next request tries again.
            servlet.init(getServletConfig());
            servlets.put(name, servlet);
            return servlet;
        }

        public synchronized void destroy()
        {
            // Each servlet made on demand is destroyed with the Invoker, and the table is emptied
            // so none is served afterwards.
            for (Enumeration e = servlets.elements(); e.hasMoreElements();)
                ((HttpServlet) e.nextElement()).destroy();
            servlets.clear();
        }
    }
}
