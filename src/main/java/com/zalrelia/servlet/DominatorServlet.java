package com.zalrelia.servlet;

import com.zalrelia.Constants;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the admin pages: every request, GET or POST, goes to processRequest, with the
 * parameters read as ISO-8859-1 (the pages re-decode them with Constants.CHARSET) and the page
 * written in Constants.CHARSET.
 */
public abstract class DominatorServlet extends HttpServlet
{
    public DominatorServlet()
    {
        super();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        request.setCharacterEncoding("iso8859-1");
        response.setContentType("text/html; charset=" + Constants.CHARSET);

        processRequest(request, response);
    }

    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException;

    /**
     * Path the pages of this center start with: the context path of the center's url, "" at the
     * root.
     */
    public final String getBasePath()
    {
        return getServletContext().getContextPath();
    }

    public final String getBaseUrl()
    {
        return getBasePath();
    }
}
