/*
 * Builds MD5 digests for a login exchange and a submit exchange from the configured account and
 * password parameters. Each method writes its fields into a ByteWriter in a fixed order: the
 * account, a padding block, then either the password followed by a time string or the caller's
 * source text. It then copies only the written bytes out of the writer and hashes them. Every
 * method catches any exception, prints it and returns null, so callers must check the result for
 * null.
 */
package com.zalrelia.core.auth;

import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.packet.ByteWriter;

import java.security.MessageDigest;

public final class CmppAuthenticator extends Authenticator
{
    public CmppAuthenticator(Config config)
    {
        super(config);
    }

    public final byte[] buildLoginAuth()
    {
        try
        {
            ByteWriter writer = new ByteWriter();

            // An absent account writes nothing, so the padding directly follows whatever the
            // writer already holds.
            if (getParameter("\\account", null) != null)
            {
                writer.writeString(getParameter("\\account", null));
            }
            // An empty string is written into a fixed field of width 9, which forms the block
            // between the account and the password.
            writer.writeFixedString("", 9);
            if (getParameter("\\password", null) != null)
            {
                writer.writeString(getParameter("\\password", null));
            }
            // A constant ten-character string stands in the place where buildLoginAuthWithSequence
            // writes the caller's timestamp.
            writer.writeString("0000000000");

            // The writer's buffer can be longer than the written data. Copying exactly getLength()
            // bytes keeps unused buffer space out of the digest.
            byte[] bytes = new byte[writer.getLength()];
            System.arraycopy(writer.getBuffer(), 0, bytes, 0, writer.getLength());
            MessageDigest digest;
            (digest = MessageDigest.getInstance("MD5")).update(bytes);

            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("CMPPAuthenticate.getAuthenticate : " + e.getMessage());
        }
        // The try block always returns on success, so this line is reached only after an
        // exception.
        System.out.println("CMPPAuthenticate.getAuthenticate : unexpected exit !");

        return null;
    }

    public final byte[] buildLoginAuthWithSequence(TimeUtil2 time)
    {
        try
        {
            ByteWriter writer = new ByteWriter();

            if (getParameter("\\account", null) != null)
            {
                writer.writeString(getParameter("\\account", null));
            }
            // Nine explicit zero bytes separate the account from the password.
            for (int i = 0; i < 9; i++)
            {
                writer.writeByte((byte) 0);
            }
            if (getParameter("\\password", null) != null)
            {
                writer.writeString(getParameter("\\password", null));
            }
            // A null time throws inside the try block, so the method returns null.
            writer.writeString(time.getTimestamp());

            byte[] bytes = new byte[writer.getLength()];
            System.arraycopy(writer.getBuffer(), 0, bytes, 0, writer.getLength());
            MessageDigest digest;
            (digest = MessageDigest.getInstance("MD5")).update(bytes);

            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("CMPPAuthenticate.getAuthenticate : " + e.getMessage());
        }
        System.out.println("CMPPAuthenticate.getAuthenticate : unexpected exit !");

        return null;
    }

    public final byte[] buildSubmitAuth(String source)
    {
        try
        {
            ByteWriter writer = new ByteWriter();

            if (getParameter("\\account", null) != null)
            {
                writer.writeString(getParameter("\\account", null));
            }
            // Forty-two zero bytes follow the account, and the source text comes after them.
            for (int i = 0; i < 42; i++)
            {
                writer.writeByte((byte) 0);
            }
            // With a null source, only the account and the padding are hashed.
            if (source != null)
            {
                writer.writeString(source);
            }
            byte[] bytes = new byte[writer.getLength()];
            System.arraycopy(writer.getBuffer(), 0, bytes, 0, writer.getLength());
            MessageDigest digest;
            (digest = MessageDigest.getInstance("MD5")).update(bytes);

            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("CMPPAuthenticate.getAuthenticate : " + e.getMessage());
        }
        System.out.println("CMPPAuthenticate.getAuthenticate : unexpected exit !");

        return null;
    }
}
