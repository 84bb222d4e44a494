/*
 * Uses the tag "gateway.jssmp.dj" and builds a JdjSession for types ending in "transceiver" and a
 * JdjRawSession for the exact type "session.jdbc.dj.kaohao", then sets the id and the hex-id
 * directory. Anything else is handed to JssmpSessionFactory.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.server.session.query.jdj.JdjRawSession;
import com.zalrelia.server.session.query.jdj.JdjSession;

import java.io.File;

public final class JssmpDjSessionFactory extends JssmpSessionFactory
{
    public JssmpDjSessionFactory(String name)
    {
        this("gateway.jssmp.dj", name);
    }

    private JssmpDjSessionFactory(String tag, String name)
    {
        super(tag, name);
    }

    public final AuthenticatedSession createSession(int id, String type)
    {
        String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
        AuthenticatedSession session;
        // The suffix test runs first, and a null type throws NullPointerException at endsWith.
        if(type.endsWith("transceiver"))
            session = new JdjSession(type, name);
        else
        if(type.equals("session.jdbc.dj.kaohao"))
            session = new JdjRawSession(type, name);
        else
            return super.createSession(id, type);
        // Only the two matched branches reach this setup; the delegated path has already returned.
        session.setId(id);
        session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
        return session;
    }
}
