package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.sessions.smil.Jsmil2Session;
import com.zalrelia.session.AuthenticatedSession;

import java.io.File;

public final class Jsmil2SessionFactory extends JsmilSessionFactory
{
    public Jsmil2SessionFactory(String s)
    {
        this("gateway.jsmil2", s);
    }

    private Jsmil2SessionFactory(String s, String s1)
    {
        super(s, s1);
    }

    /**
     * Same split as Jsmil3SessionFactory but creating Jsmil2Session, so JsmilSessionFactory's
     * SmilSession branch is never reached for transmitter or receiver kinds from here.
     */
    public final AuthenticatedSession createSession(int i, String s)
    {
        String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
        if(s.endsWith("transmitter") || s.endsWith("receiver"))
        {
            AuthenticatedSession authenticatedsession = new Jsmil2Session(s, s1);
            authenticatedsession.setId(i);
            String s2 = Hex.toHex(i);
            authenticatedsession.setDirectory(new File(getDirectory(), s2));
            return authenticatedsession;
        } else
        {
            return super.createSession(i, s);
        }
    }
}
