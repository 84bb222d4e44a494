/*
 * Builds sessions by type: a type ending in "transmitter" or "receiver" gets a Jsmil2Session with
 * the id set and a directory under getDirectory() named by the hex id. Any other type goes to
 * JsmilSessionFactory.
 */
package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.sessions.smil.Jsmil2Session;
import com.zalrelia.session.AuthenticatedSession;

import java.io.File;

public final class Jsmil2SessionFactory extends JsmilSessionFactory
{
    public Jsmil2SessionFactory(String name)
    {
        this("gateway.jsmil2", name);
    }

    private Jsmil2SessionFactory(String tag, String name)
    {
        super(tag, name);
    }

    public final AuthenticatedSession createSession(int id, String type)
    {
        String name = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
        // A "transceiver" type matches neither suffix, because its last eight letters are
        // "nsceiver", so it falls through to the superclass.
        if(type.endsWith("transmitter") || type.endsWith("receiver"))
        {
            AuthenticatedSession session = new Jsmil2Session(type, name);
            session.setId(id);
            session.setDirectory(new File(getDirectory(), Hex.toHex(id)));
            return session;
        } else
        {
            return super.createSession(id, type);
        }
    }
}
