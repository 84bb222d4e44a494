/*
 * Covers three parts of CMPP session support: the MD5 login digests CmppAuthenticator builds for
 * an account loaded from XML, the per-role send and take filters of Session and
 * ClientTransmitterSession, and the gateway and session classes made for each gateway type string.
 * ROLES lists, per role, the SUBMIT and DELIVER command ids it may send and take; TYPES lists, per
 * type string, the gateway class and the session class expected for each role. The role test
 * checks a static filter, an instance filter and the sequencing predicates on packets that carry
 * only a command id; the type test loads each gateway from a one-element config and asks it for a
 * session of each of six roles.
 */
package com.zalrelia.cmpp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Codec;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.CmppAuthenticator;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.gateway4.CmppGateway;
import com.zalrelia.packet.Packet;
import com.zalrelia.session.impl.ClientTransmitterSession;
import com.zalrelia.session.impl.Session;

/**
 * The CMPP login digests, the role filters of the sessions and the classes each gateway type
 * string loads and makes sessions of.
 */
class CmppSessionTest
{
    /**
     * JUnit gives each test a fresh temporary directory; it is passed to GatewayBase.load as the
     * gateway's directory.
     */
    @TempDir
    Path dir;

    /**
     * Concatenates the parts in order and digests once, so the expected values are the MD5 of the
     * whole joined byte sequence.
     */
    static byte[] md5(byte[]... parts) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts)
            bytes.write(part);
        return MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
    }

    @Test
    void loginDigestsAreTheMd5OfAccountZerosPasswordAndTimestamp() throws Exception
    {
        // A single user with account 901234 and password secret; the digests below are recomputed
        // from the same bytes.
        CmppAuthenticator profile = new CmppAuthenticator(Config.load(
                "<user name=\"sp1\"><account>901234</account><password>secret</password></user>".getBytes(StandardCharsets.US_ASCII)));
        byte[] account = "901234".getBytes(), password = "secret".getBytes();
        Codec time = new Codec();
        time.setValue(1217081530);
        // The Codec renders the value as ten-digit text, and that text, not the int, goes into the
        // first digest.
        assertEquals("1217081530", time.getTimestamp());
        // CMPP: AuthenticatorSource = MD5(Source_Addr + 9 zero bytes + shared secret + MMDDhhmmss)
        assertArrayEquals(md5(account, new byte[9], password, "1217081530".getBytes()), profile.buildLoginAuthWithSequence(time));
        // Asiainfo and Ipai: the timestamp is fixed to ten zeros
        assertArrayEquals(md5(account, new byte[9], password, "0000000000".getBytes()), profile.buildLoginAuth());
        // Intrinsic: account + 42 zero bytes + password
        assertArrayEquals(md5(account, new byte[42], password), profile.buildSubmitAuth("secret"));
    }

    /**
     * Builds a bare Packet carrying the command id under test, which is what the role filters are
     * checked on.
     */
    static Packet packet(int commandId)
    {
        return new Packet(commandId, 1);
    }

    /** Role, then the commands it sends (exportable) and takes (importable) of SUBMIT, DELIVER and their responses. */
    static final String[][] ROLES = {
        { "session.client.transmitter", "4", "80000004" },
        { "session.client.receiver", "80000005", "5" },
        { "session.client.transceiver", "4 80000005", "80000004 5" },
        { "session.server.transmitter", "80000004", "4" },
        { "session.server.receiver", "5", "80000005" },
        { "session.server.transceiver", "80000004 5", "4 80000005" },
    };

    static boolean listed(String list, int commandId)
    {
        // Spaces around both sides match whole tokens only, so command 4 is found in "4 80000005"
        // and 0x80000004 is not. Integer.toHexString gives unsigned lowercase hex, so 0x80000004
        // becomes "80000004" as in the table.
        return (" " + list + " ").contains(" " + Integer.toHexString(commandId) + " ");
    }

    @Test
    void roleFiltersLetEachRoleSendAndTakeItsOwnPackets()
    {
        // SUBMIT, DELIVER and their responses, the ids the role lists name.
        int[] commands = { 4, 5, 0x80000004, 0x80000005 };
        for (String[] role : ROLES)
        {
            Session session = new Session(role[0], "s");
            // Built with the same role as the plain Session so the two filters can be compared
            // command by command.
            ClientTransmitterSession aspiretech = new ClientTransmitterSession(role[0], "a");
            boolean clientTransmitter = role[0].equals("session.client.transmitter");
            for (int command : commands)
            {
                String what = role[0] + " 0x" + Integer.toHexString(command);
                // The static check takes a role string and must agree with the instance's
                // isExportable for the same role.
                assertEquals(listed(role[1], command), Session.isAllowedForSession(role[0], command), what);
                assertEquals(listed(role[1], command), session.isExportable(packet(command)), what);
                assertEquals(listed(role[2], command), session.isImportable(packet(command)), what);
                // aspiretech: an SP transmitter also takes DELIVER and answers it
                assertEquals(listed(role[1], command) || (clientTransmitter && command == 0x80000005), aspiretech.isExportable(packet(command)), what);
                assertEquals(listed(role[2], command) || (clientTransmitter && command == 5), aspiretech.isImportable(packet(command)), what);
            }
            // link control and enquire packets pass every role; requests take a sequence, their responses find it
            assertTrue(session.isSupported(packet(2)) && session.isSupported(packet(0x80000002)));
            assertTrue(session.isAcceptable(packet(8)) && session.isAcceptable(packet(0x80000008)));
            assertTrue(session.isSendable(packet(4)) && session.isSendable(packet(5)) && session.isSendable(packet(8)));
            assertTrue(session.isReceivable(packet(0x80000004)) && session.isReceivable(packet(0x80000008)));
            // Within these checks a SUBMIT response is never sendable and an Active_Test request
            // never receivable.
            assertFalse(session.isSendable(packet(0x80000004)) || session.isReceivable(packet(8)));
        }
    }

    /** Type string, gateway class, then the session class of client/server transmitter, receiver, transceiver. */
    static final String[][] TYPES = {
        { "gateway.cmpp", "CmppGateway", "Session", "Session", "Session" },
        { "gateway.cmpp.asiainfo", "AsiainfoGateway", "AsiainfoSession", "AsiainfoSession", "Session" },
        { "gateway.cmpp.aspiretech", "AspiretechGateway", "ClientTransmitterSession", "ClientTransmitterSession", "ClientTransmitterSession" },
        { "gateway.cmpp.bisp", "BispGateway", "Session", "Session", "Session" },
        { "gateway.cmpp.huawei", "HuaweiGateway", "Session", "Session", "HuaweiSession" },
        { "gateway.cmpp.intrinsic", "IntrinsicGateway", "IntrinsicSession", "IntrinsicSession", "Session" },
        { "gateway.cmpp.ipai", "IpaiGateway", "IpaiSession", "IpaiSession", "Session" },
        { "gateway.cmpp.sitech", "SitechGateway", "Session", "Session", "Session" },
        { "gateway.cmpp.talkweb", "TalkwebGateway", "Session", "Session", "Session" },
        { "gateway.cmpp.tssx", "TssxGateway", "TSSXSession", "TSSXSession", "Session" },
        { "gateway.cmpp.tssx2", "Tssx2Gateway", "Session", "Session", "Session" },
        { "gateway.cmpp3", "Cmpp3Gateway", "CMPP3Session", "CMPP3Session", "CMPP3Session" },
        { "gateway.cmpp3.asiainfo", "Cmpp3AsiainfoGateway", "Asiainfo3Session", "Asiainfo3Session", "CMPP3Session" },
        { "gateway.cmpp3.aspiretech", "Cmpp3AspiretechGateway", "CMPP3Session", "CMPP3Session", "CMPP3Session" },
        { "gateway.cmpp3.huawei", "Cmpp3HuaweiGateway", "CMPP3Session", "CMPP3Session", "Huawei3Session" },
        { "gateway.cmpp3.tssx", "Cmpp3TssxGateway", "Tssx3Session", "Tssx3Session", "CMPP3Session" },
    };

    @Test
    void everyTypeStringLoadsItsGatewayAndItsSessionsPerRole()
    {
        // Role index i selects column 2 + i of a TYPES row; client and server share that column.
        String[] roles = { "transmitter", "receiver", "transceiver" };
        for (String[] type : TYPES)
        {
            // Only name and type are given, so the type string alone decides the gateway class.
            Config config = Config.load(("<gateway name=\"g\" type=\"" + type[0] + "\"/>").getBytes(StandardCharsets.US_ASCII));
            GatewayBase gateway = GatewayBase.load(config, dir.toFile());
            assertNotNull(gateway, type[0]);
            assertEquals(type[1], gateway.getClass().getSimpleName(), type[0]);
            assertEquals(type[0], gateway.getType());
            for (int i = 0; i < roles.length; i++)
                for (String side : new String[] { "client", "server" })
                {
                    String role = "session." + side + "." + roles[i];
                    // The cast holds for every type string listed, so each loaded gateway can
                    // create sessions through CmppGateway.
                    Object session = ((CmppGateway) gateway).createSession(0x10001, role);
                    assertEquals(type[2 + i], session.getClass().getSimpleName(), type[0] + " " + role);
                    // The session keeps the full role string it was created with, client or server
                    // side included.
                    assertEquals(role, ((Session) session).getType());
                }
        }
    }
}
