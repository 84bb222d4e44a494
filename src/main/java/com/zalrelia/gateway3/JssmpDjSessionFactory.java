package com.zalrelia.gateway3;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.server.session.query.jdj.JdjRawSession;
import com.zalrelia.server.session.query.jdj.JdjSession;

import java.io.File;

public final class JssmpDjSessionFactory extends JssmpSessionFactory
{
    public JssmpDjSessionFactory(String s)
    {
        this("gateway.jssmp.dj", s);
    }

    private JssmpDjSessionFactory(String s, String s1)
    {
        super(s, s1);
    }

    /**
     * Transceiver kinds become JdjSession instead of the parent's SmpTransceiverSession;
     * transmitter and receiver still fall through to JssmpSessionFactory.
     */
    public final AuthenticatedSession createSession(int i, String s)
    {
        String s1 = (new StringBuffer()).append(getName()).append(".session[").append(Hex.toHex(i)).append("]").toString();
        AuthenticatedSession authenticatedsession;
        // The JdjRawSession check below matches the whole name exactly and case-sensitively,
        // unlike these suffix tests.
        if(s.endsWith("transceiver"))
            authenticatedsession = new JdjSession(s, s1);
        else
        if(s.equals("session.jdbc.dj.kaohao"))
            authenticatedsession = new JdjRawSession(s, s1);
        else
            return super.createSession(i, s);
        authenticatedsession.setId(i);
        String s2 = Hex.toHex(i);
        authenticatedsession.setDirectory(new File(getDirectory(), s2));
        return authenticatedsession;
    }
}
