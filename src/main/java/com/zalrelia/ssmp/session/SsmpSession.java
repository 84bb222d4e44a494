/*
 * SsmpSession runs an SSMP link on top of PacketSession and keeps per-session settings read from
 * the profile. loadUserProfiles must run first: it stores the profile in config and fills prefix,
 * serviceCode and enterpriseCode, which login, accept, preprocess and postprocess all read. A
 * client side opens the link with login, a server side with accept; both exchange a BindRequest
 * and a BindResponse over the SsmpConnection created in the constructor, and logout sends an
 * UnbindRequest to close it. Packet checks work on command ids: some defer to PacketTypes, and
 * some also depend on the session type. preprocess rewrites submit and deliver packets through the
 * static encodeFields overloads, and postprocess rewrites them through decodeFields.
 */
package com.zalrelia.ssmp.session;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.util.address.AddressCodec;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.BasePacket;
import com.zalrelia.packet.ssmp.BindRequest;
import com.zalrelia.packet.ssmp.BindResponse;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.PacketTypes;
import com.zalrelia.packet.ssmp.RoutedPacket;
import com.zalrelia.packet.ssmp.SsmpConnection;
import com.zalrelia.packet.ssmp.StatusText;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.packet.ssmp.TerminateNotice;
import com.zalrelia.packet.ssmp.UnbindRequest;

/**
 * The instance holds the profile and the three codes read from it. The static encode, decode and
 * match helpers take everything they need as arguments, so they can be called without a session.
 */
public final class SsmpSession
//
// implementation for SSMP session.
//
// properties:
//      \prefix
//      \service_code
//      \enterprise_code
//
extends     PacketSession
{
    /**
     * Set only by loadUserProfiles. It stays null until that call succeeds, and both login and
     * accept dereference it.
     */
    private ProfileImpl     config;

    /**
     * Value of \prefix. encodeFields and decodeFields hand it to AddressCodec, not to applyPrefix.
     */
    private String          prefix;
    /**
     * Value of \service_code. encodeFields and decodeFields pass it to applyPrefix as the prefix
     * that applyPrefix forces onto the number.
     */
    private String          serviceCode;
    /**
     * Value of \enterprise_code. It goes to encodeFields and decodeFields as their codecFlag
     * argument. login and accept read the same key directly from config instead of using this
     * field.
     */
    private String          enterpriseCode;
//
//      methods
//
public      SsmpSession(
//
//      constructors:
//
        String      name,
        String      node
                    ) 
//
//  Parameters:
//
//      name:
//          name of session.
//
//      node:
//          node identifal.
//
        {
            // The connector must be an SsmpConnection, because login, accept and logout cast
            // getConnector() to that class before each read and write.
            super(name, node, new SsmpConnection());
        }
//
//      public methods:
//
public  void    finalize()
        {
            super.finalize();
            config = null;
            prefix = null;
            serviceCode = null;
            enterpriseCode = null;
        }

/**
 * Call this before login or accept. login reads config outside its try block, so a null config
 * makes login throw rather than return false.
 */
public  boolean loadUserProfiles()
//
//  Description:
//
//      initialize data.
//
//  Return:
//
//      success.
//
        {
//          1. authenticate ?           ( getProfile()  );
            config = (ProfileImpl) getAuthenticator();
            // A null authenticator returns false before any field is assigned, so codes loaded by
            // an earlier successful call stay in place. A non-null authenticator of another class
            // fails the cast above with a ClassCastException.
            if( config == null )
            {
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "loadUserProfiles : " +
                    "fail to get authenticate !",
                    36028797287399424L
                    );
                return  false;
            }
//          2. read the properties.
            enterpriseCode = config.getValue("\\enterprise_code", null);
            // A missing key yields the null default. A null or empty service code later makes
            // every applyPrefix overload return without touching the packet.
            prefix = config.getValue("\\prefix", null);
            serviceCode = config.getValue("\\service_code", null);
            return  true;
        }

/**
 * isSendable, isReceivable and isHandled decide by command id alone, whatever the session type is.
 */
public  boolean isSendable(Packet packet)
        {
            return PacketTypes.isSendable(packet.commandId);
        }

public  boolean isReceivable(Packet packet)
        {
            return PacketTypes.isReceivable(packet.commandId);
        }

public  boolean isHandled(Packet packet)
        {
            return PacketTypes.isHandled(packet.commandId);
        }

public  boolean isSupported(Packet packet)
        {
            // The nested ifs return false only when the id is neither 2 nor 0x80000002, so exactly
            // these two ids are supported. logout treats the same two ids as a valid reply.
            if( packet.commandId != 2           ) 
            if( packet.commandId != 0x80000002  ) 
                return false;
            return true;
        }

public  boolean isAcceptable(Packet packet)
        {
            // As in isSupported, the nested ifs accept exactly two ids: 5 and 0x80000005.
            if( packet.commandId != 5           ) 
            if( packet.commandId != 0x80000005  ) 
                return false;
            return true;
        }

public  boolean isExportable(Packet packet)
        {
            // For a client type, an exportable packet is a request of the matching role; for a
            // server type it is a response. For example, session.client.receiver exports only what
            // PacketTypes.isReceiverRequest accepts.
            return  matchesClientType(getType(), packet.commandId);
        }

public  boolean isImportable(Packet packet)
        {
            // This mirrors isExportable. A client type imports responses, and a server type
            // imports requests of its role.
            return  matchesServerType(getType(), packet.commandId);
        }

/**
 * Only command ids 3, 4, 6 and 7 are rewritten. Any other id reaches super.preprocess unchanged.
 */
protected   boolean preprocess(Packet packet)
        {
            // datacoding:
            switch( packet.commandId )
            {
            // Id 4 must arrive as a DeliverPacket, 3 as a SubmitPacket, 6 as a
            // SubmitMultipartPacket and 7 as a DeliverMultipartPacket. Otherwise the cast throws a
            // ClassCastException.
            case    4   :
                DeliverPacket       deliver = (DeliverPacket) packet;
                // The argument order matters. prefix feeds AddressCodec, serviceCode becomes the
                // prefix applied to the number, and enterpriseCode arrives as codecFlag.
                encodeFields(prefix, serviceCode, enterpriseCode, deliver);
                break;
                
            case    3   :
                SubmitPacket        submit = (SubmitPacket) packet;
                encodeFields(prefix, serviceCode, enterpriseCode, submit);
                break;
                
            case    6   :
                SubmitMultipartPacket destinate = (SubmitMultipartPacket) packet;
                encodeFields(prefix, serviceCode, enterpriseCode, destinate);
                break;
                
            case    7   :
                DeliverMultipartPacket sources = (DeliverMultipartPacket) packet;
                encodeFields(prefix, serviceCode, enterpriseCode, sources);
                break;
            }
            // The superclass step runs after the rewrite, so it sees the encoded addresses and
            // message coding.
            return  super.preprocess(packet);
        }
    
protected   boolean postprocess(Packet packet)
        {
            // Uses the same id-to-class mapping and argument order as preprocess, but calls
            // decodeFields, which reverses the coding change and calls AddressCodec.decode.
            switch( packet.commandId )
            {
            case    4   :
                DeliverPacket       deliver = (DeliverPacket) packet;
                decodeFields(prefix, serviceCode, enterpriseCode, deliver);
                break;
                
            case    3   :
                SubmitPacket        submit = (SubmitPacket) packet;
                decodeFields(prefix, serviceCode, enterpriseCode, submit);
                break;
                
            case    6   :
                SubmitMultipartPacket destinate = (SubmitMultipartPacket) packet;
                decodeFields(prefix, serviceCode, enterpriseCode, destinate);
                break;
                
            case    7   :
                DeliverMultipartPacket sources = (DeliverMultipartPacket) packet;
                decodeFields(prefix, serviceCode, enterpriseCode, sources);
                break;
            }
            // The superclass postprocess sees the fields only after they have been decoded.
            return  super.postprocess(packet);
        }

/**
 * Requires a prior successful loadUserProfiles. The session type's suffix selects the bind type,
 * and only a BindResponse with status 0 and a matching sequence marks the session authenticated.
 */
public  boolean login(  )
//
//  Description:
//
//      connect to the peer node.
//
//  Return:
//
//      success.
//
        {
//  1. pack estlink request packet.
            BindRequest request = new BindRequest();
            // The password is derived from this same timestamp. accept on the other side
            // recomputes config.deriveKey(request.timestamp) and compares the result with the
            // password, so both values must come from one timestamp.
            request.timestamp   = Codec.formatTime(System.currentTimeMillis());
            // accept compares this against its own \enterprise_code and answers status 2 on a
            // mismatch.
            request.systemId    = config.getValue("\\enterprise_code", null);
            request.password    = config.deriveKey(request.timestamp);
//          bind_type
            if( getType().endsWith("transmitter") )
            { request.bindType = 1; }
            else 
            if( getType().endsWith("receiver") )
            { request.bindType = 2; }
            else 
            if( getType().endsWith("transceiver") )
            { request.bindType = 3; }
            else
            {
                // Reached when the type ends in none of transmitter, receiver or transceiver.
                // Those suffixes give bind types 1, 2 and 3, which accept maps back to server
                // session types.
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "login : " +
                    "invalid type of session !",
                    36028797287399424L
                    );
                return false;
            }
//          sequence.
            request.sequence  = isBuildWhenDataAvailable() ? 1 : getSequence();
//  2. check and send.
            boolean     connected;
            // The sequence set just above is 1 when isBuildWhenDataAvailable() is true and the
            // running counter otherwise. The response must echo it, and an invalid request is
            // rejected before anything is written.
            if( !request.isValid() )
            {
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "login : " +
                    "invalid SSMP connect !",
                    36028797287399424L
                    );
                return false;
            }
//  3. exchange the request/response
            try
            {
                ((SsmpConnection) getConnector()).write(request);
//          4. receive the response.
                BasePacket resp2 = (BasePacket) ((SsmpConnection) getConnector()).read();
                // A null read means no reply was obtained. The session stays unauthenticated.
                if( resp2 == null )
                {
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "login : " +
                        "fail to read packet !",
                        36028797287399424L
                        );
                    connected = false;
                }
                else
                if( resp2.commandId != 0x80000001 )
                {
                    // A bind reply must carry 0x80000001, which is the request id 1 with the high
                    // bit set. Any other id is refused before the cast below.
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "login : " +
                        "invalid connect response packet !",
                        36028797287399424L
                        );
                    connected = false;
                }
                else
                if( resp2.sequence != request.sequence ) 
                {
                    // The reply must echo the request's sequence. For example, a request sent with
                    // sequence 7 needs a reply with sequence 7.
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "login : " +
                        "sequence is not according to previous !",
                        36028797287399424L
                        );
                    connected = false;
                }
                else
                {
                    // This cast is reached only after the command id check has passed.
                    BindResponse response = (BindResponse) resp2;
//          5. check the response status.
                    if( response.status != 0 )
                    {
                        // Any non-zero status is logged through StatusText, and login returns
                        // false.
                        Logger.log(
                            "SSMPSession("+getName()+")." +
                            "login : " +
                            StatusText.describe(response.status) +
                            " !",
                            36028797287399424L
                            );
                        connected = false;
                    }
                    else
                    {
                        // This is the only place where login sets the session authenticated.
                        setAuthenticated(true);
                        connected = true;
                    }
                }
            }
            catch(Exception e)
            {
                // Write errors, read errors and a failed cast all end here. The exception class
                // and message are logged, and login returns false.
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "login : " +
                    e.getClass().getName()+
                    "("+e.getMessage()+")",
                    36028797287399424L
                    );
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "login : " +
                    "unexpected exit !",
                    36028797287399424L
                    );
                connected = false;
            }
//      finally
            return  connected;
        }

/**
 * Waits for the peer's BindRequest, sets the server-side session type from it, and always writes a
 * BindResponse once the bind type is valid. Only status 0 authenticates the session.
 */
public  boolean accept( )
//
//  Description:
//
//      accept the connect request of the peer node.
//
//  Return:
//
//      success.
//
        {
            boolean accepted;
            try
            {
//          1. read the connect packet.
                BasePacket resp2 = (BasePacket) ((SsmpConnection) getConnector()).read();
                // A null read ends accept without writing a response.
                if( resp2 == null )
                {
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "accept : " +
                        "fail to read packet !",
                        36028797287399424L
                        );
                    accepted = false;
                }
                else
                if( resp2.commandId != 1 )
                {
                    // Only command id 1, the bind request, is accepted as the first packet.
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "accept : " +
                        "invalid connect packet !",
                        36028797287399424L
                        );
                    accepted = false;
                }
                else
                {
                    BindRequest request = (BindRequest) resp2;
//          reset the sequence_number;
                    if( request.sequence != 1 )
                    {
                        // A start value other than 1 is logged at its own level before the local
                        // counter is moved past it.
                        Logger.log(
                            "SSMPSession("+getName()+")." +
                            "accept : " +
                            "sequence starts at 0x"+Hex.toHex(request.sequence),
                            9007199523176448L
                            );
                        // For example, a peer that starts at 0x10 moves the local counter to 0x11.
                        // A start of 1 leaves the counter unchanged.
                        setSequence(request.sequence + 1);
                    }
//          set the session type;
                    switch( request.bindType )
                    {
                    // Bind types 1, 2 and 3 mirror login's mapping and give the server-side
                    // session type. This switch must run before the limit check below, because
                    // hasSessionWithinLimit reads getType().
                    case    1:
                        setType("session.server.transmitter");
                        break;                  
                    case    2:
                        setType("session.server.receiver");
                        break;                  
                    case    3:
                        setType("session.server.transceiver");
                        break;
                    default:
                        // An unknown bind type returns false before any BindResponse is written,
                        // so the peer receives no reply.
                        Logger.log(
                            "SSMPSession("+getName()+")." +
                            "accept : " +
                            "invalid bind_type(" + request.bindType + ") !",
                            36028797287399424L
                            );
                        return false;
                    }
//          2. return the response packet.
                    BindResponse response = new BindResponse(resp2.sequence);
                    // Derives the expected password from the timestamp the peer sent. This is the
                    // same derivation login applies to its own timestamp.
                    byte[] key = config.deriveKey(request.timestamp);
                    // The checks run in order and the first failure sets the status: a systemId
                    // mismatch gives 2, a password mismatch gives 3, and only then is the session
                    // limit consulted.
                    if( Strings.matches(
                        request.systemId, 
                        config.getValue("\\enterprise_code", null),
                        false
                        ) == false 
                        )
                        response.status = 2;
                    else
                    if( Strings.matches(
                        request.password, 
                        key,
                        false
                        ) == false 
                        )
                        response.status = 3;
//                  check the sessions.
                    else
                    if( getOwner() instanceof ManagerGateway )
                    {
                        // getType() has already been set by the switch above. A true result from
                        // hasSessionWithinLimit gives status -1 and false gives 0. When the owner
                        // is not a ManagerGateway, the status keeps whatever the BindResponse
                        // constructor set.
                        if( ((ManagerGateway) getOwner()).hasSessionWithinLimit(
                             getSlot(),
                             getType()
                             ) == true 
                            )
                            response.status = -1;
                        else
                            response.status = 0;
                    }
                    ((SsmpConnection) getConnector()).write(response);
                    // The response is written before the status is inspected, so the peer always
                    // learns the outcome, including a rejection.
                    if( response.status != 0 )
                    {
                        Logger.log(
                            "SSMPSession("+getName()+")." +
                            "accept : " +
                            "invalid status(" + response.status + ") !",
                            36028797287399424L
                            );
                        accepted = false;
                    }
                    else
                    {
                        // This is the only place where accept sets the session authenticated.
                        setAuthenticated(true);
                        accepted = true;
                    }
                }
            }
            catch(Exception e)
            {
                // Also catches a NullPointerException when loadUserProfiles has not stored config,
                // so accept returns false in that case. Only the exception message is logged here.
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "accept : " +
                    e.getMessage(),
                    36028797287399424L
                    );
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "accept : " +
                    "unexpected exit !",
                    36028797287399424L
                    );
                accepted = false;
            }
//      finally
            return  accepted;
        }

/**
 * Sends an UnbindRequest and waits for one packet in reply. Authentication is cleared only when
 * that reply is an accepted termination.
 */
public  boolean logout(
        )
//
//  Description:
//
//      close the active service endpoint.
//
//  Return:
//
//      success.
//
        {
            // result decides whether setAuthenticated(false) runs at the end. A null read, an
            // unexpected id or an exception leave the session marked authenticated.
            boolean     result;
//  1. pack terminate packet.
            UnbindRequest request = new UnbindRequest();
            // Uses the current counter as the request's sequence. The reply's sequence is not
            // checked.
            request.sequence = getSequence();
            try
            {
                ((SsmpConnection) getConnector()).write(request);
//              receive the response packet:
                BasePacket resp2 = (BasePacket) ((SsmpConnection) getConnector()).read();
                if( resp2 == null )
                {
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "logout : " +
                        "fail to read packet !",
                        36028797287399424L
                        );
                    result = false;
                }
                else
                if( resp2.commandId == 2 )
                {
                    // The peer sent its own command 2 instead of a reply. It is answered with a
                    // TerminateNotice that echoes that packet's sequence, and logout counts this
                    // as success.
                    TerminateNotice notice = 
                        new TerminateNotice(resp2.sequence);
                    ((SsmpConnection) getConnector()).write(notice);
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "logout : " +
                        "terminate request was received !",
                        4503599895805952L
                        );
                    result = true;
                }
                else
                if( resp2.commandId == 0x80000002 )
                {
                    // 0x80000002 is the direct reply to the UnbindRequest.
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "logout : " +
                        "terminate response was received !",
                        4503599895805952L
                        );
                    result = true;
                }
                else
                {
                    // Any other command id is treated as a failed logout.
                    Logger.log(
                        "SSMPSession("+getName()+")." +
                        "logout : " +
                        "invalid terminate response packet !",
                        36028797287399424L
                        );
                    result = false;
                }
            }
            catch(Exception e)
            {
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "logout : " +
                    e.getMessage(),
                    36028797287399424L
                    );
                Logger.log(
                    "SSMPSession("+getName()+")." +
                    "logout : " +
                    "unexpected exit !",
                    36028797287399424L
                    );
                result = false;
            }
//      finally
            if( result )
                setAuthenticated(false);
            return  result;
        }

/**
 * Builds a RoutedPacket addressed back to this session and submits it before the superclass
 * enquire runs.
 */
public  boolean enquire()
        {
//  1. setup the destination packet.
            RoutedPacket packet = new RoutedPacket(0);
            // Sets the timeout to -1L and the address id to -1L. Their meaning is left to the code
            // that reads the RoutedPacket.
            packet.timeout      = -1L;
//          setup the dest address.
            Address address = new Address();
            address.setId(-1L);
            address.setSessionId(-1L);
            // Overwrites the -1 set on the previous line, so the address carries this session's
            // own id.
            address.setSessionId(getId());
            // The address name is the session type string, for example session.server.receiver
            // after accept.
            address.setName(getType());
            address.setFlags(0);
            packet.setAddress(address);
//  2. send the packet
            submit(packet);
            // The superclass enquire runs only after submit has returned.
            return super.enquire();
        }

//
//  static methods:
//
public static boolean matchesClientType(String type, int command)
//
//  Description:
//
//      check if the command is matched with package of client type.
//
//  Parameters:
//
//      type:
//          session type.
//
//      command:
//          command ID.
//
//  Return:
//
//      matched with type.
//
        {
            // Matching is exact and case-sensitive, and a null type throws a NullPointerException
            // from equals. A type outside the six listed strings returns false.
            if( type.equals("session.client.transmitter") )
            {
                return PacketTypes.isTransmitterRequest(command);
            }
            else
            if( type.equals("session.client.receiver") )
            {
                return PacketTypes.isReceiverRequest(command);
            }
            else
            if( type.equals("session.client.transceiver") )
            {
                return PacketTypes.isTransceiverRequest(command);
            }
            else
            if( type.equals("session.server.transmitter") )
            {
                return PacketTypes.isTransmitterResponse(command);
            }
            else
            if( type.equals("session.server.receiver") )
            {
                return PacketTypes.isReceiverResponse(command);
            }
            else
            if( type.equals("session.server.transceiver") )
            {
                return PacketTypes.isTransceiverResponse(command);
            }
            else
                return  false;
        }

public static boolean matchesServerType(String type, int command)
//
//  Description:
//
//      check if the command is matched with package of server type.
//
//  Parameters:
//
//      type:
//          session type.
//
//      command:
//          command ID.
//
//  Return:
//
//      matched with type.
//
        {
            // Swaps request and response compared with matchesClientType. For example,
            // session.server.transmitter here accepts what PacketTypes.isTransmitterRequest
            // accepts.
            if( type.equals("session.client.transmitter") )
            {
                return PacketTypes.isTransmitterResponse(command);
            }
            else
            if( type.equals("session.client.receiver") )
            {
                return PacketTypes.isReceiverResponse(command);
            }
            else
            if( type.equals("session.client.transceiver") )
            {
                return PacketTypes.isTransceiverResponse(command);
            }
            else
            if( type.equals("session.server.transmitter") )
            {
                return PacketTypes.isTransmitterRequest(command);
            }
            else
            if( type.equals("session.server.receiver") )
            {
                return PacketTypes.isReceiverRequest(command);
            }
            else
            if( type.equals("session.server.transceiver") )
            {
                return PacketTypes.isTransceiverRequest(command);
            }
            else
                return  false;
        }
    
//
//  static private methods:
//
private static void applyPrefix(
//
//  Description:
//
//      encode the number with prefix.
//
//  Parameters:
//
//      prefix:
//          prefix.
//
//      servCode:
//          not used.
//
//      packet:
//          packet.
//
        String      prefix,
        String      servCode,
        SubmitPacket packet
        )
        {
//          1. check for prefix.
            if( prefix == null || prefix.length() <= 0 )
                return;
//          2. compare the prefix.
            String      number = packet.sourcePeer;
            // An absent source number is replaced by the whole prefix.
            if( number == null || number.length() <= 0 ) 
            {
                packet.sourcePeer = prefix;
            }
            else
            if( number.startsWith(prefix) == false  )
            {
                packet.sourcePeer = prefix;
                // The prefix overwrites the leading characters instead of being added in front.
                // With prefix 99, number 12345 becomes 99345, and number 9 becomes just 99. A
                // number that already starts with the prefix is left unchanged.
                if( number.length() > prefix.length() )
                    packet.sourcePeer += number.substring(prefix.length());
            }
        }

/**
 * Only destinationPeers[0] is rewritten. Any further entries in the array pass through untouched.
 */
private static void applyPrefix(
//
//  Description:
//
//      encode the number with prefix.
//
//  Parameters:
//
//      prefix:
//          prefix.
//
//      servCode:
//          not used.
//
//      packet:
//          packet.
//
        String      prefix,
        String      servCode,
        DeliverPacket packet
        )
        {
//          1. number is null ?
            if( packet.destinationPeers == null || packet.destinationPeers.length <= 0 )
            {
                // An absent or empty array gets a new one-element array holding the prefix, but
                // only when the prefix is non-empty.
                if( prefix != null && prefix.length() > 0 ) 
                {
                    packet.destinationPeers = new String[1];
                    packet.destinationPeers[0] = prefix;
                }
                return;
            }
//          2. check for prefix.
            if( prefix == null || prefix.length() <= 0 )
                return;
//          3. compare the prefix.
            String      number = packet.destinationPeers[0];
            // A null or empty first entry is replaced by the prefix.
            if( number == null || number.length() <= 0 )
            {
                packet.destinationPeers[0] = prefix;
            }
            else
            if( number.startsWith(prefix) == false  )
            {
                packet.destinationPeers[0] = prefix;
                // Uses the same overwrite rule as the SubmitPacket overload. With prefix 99, 12345
                // becomes 99345.
                if( number.length() > prefix.length() )
                    packet.destinationPeers[0] += number.substring(prefix.length());
            }
        }

/**
 * Applies the service-code prefix to the source number, then encodes the destination list with
 * AddressCodec. The message coding is changed only when its low nibble is 8 and its high nibble is
 * 0.
 */
public static void encodeFields(
//
//  Description:
//
//      encode fields of data_coding, source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to encode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        SubmitPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. encode source/dest address.
            packet.destinationPeers          = AddressCodec.encode(
                                      prefix,
                                      packet.destinationPeers
                                      );
//          3. check datacoding:
            if( ( packet.coding & 0xF0 ) == 0x00 )
            {
                // Only the low nibble is tested here. For example, a coding of 0x08 qualifies,
                // while 0x18 was already skipped by the high-nibble test above.
                byte  coding = (byte)( packet.coding & 0x0F );
//              data coding 8 => 15 (gb2312)
                if( coding == 0x08 )
                {
                    // & binds tighter than |, so this keeps the high bits and sets the low nibble
                    // to 0x0F. For example, 0x08 becomes 0x0F.
                    packet.coding = packet.coding & ~0x0F | 0x0F;
//                  convert the message: 
                    if( packet.content != null && 
                        packet.content.length > 0 )
                    { // to gb2312.
                        // Empty or null content is left as it is. Otherwise the content goes
                        // through Unicoder.decodeUnicode with charset name gb2312.
                        packet.content = Unicoder.decodeUnicode(
                                              packet.content,
                                              "gb2312"
                                              );
                    }
                }
            }
        }

/**
 * The sides are reversed compared with the SubmitPacket overload. The prefix goes onto
 * destinationPeers[0], and AddressCodec encodes sourcePeer.
 */
public static void encodeFields(
//
//  Description:
//
//      encode fields of data_coding, source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to encode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        DeliverPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. encode the source/dest addresses.
            packet.sourcePeer = AddressCodec.encode(prefix, packet.sourcePeer);
//          3. check datacoding:
            if( ( packet.coding & 0xF0 ) == 0x00 )
            {
                // A coding of 0x08 qualifies. A non-zero high nibble, as in 0x18, was already
                // excluded by the test above.
                byte    coding = (byte)( packet.coding & 0x0F );
//              data coding 8 => 15 (gb2312)
                if( coding == 0x08 )
                {
                    // Keeps the high bits and sets the low nibble to 0x0F, so 0x08 becomes 0x0F.
                    packet.coding = packet.coding & ~0x0F | 0x0F;
//                  convert the message: 
                    if( packet.content != null && 
                        packet.content.length > 0 )
                    { // to gb2312.
                        // Content is converted only when it has at least one element.
                        packet.content = Unicoder.decodeUnicode(
                                              packet.content,
                                              "gb2312"
                                              );
                    }
                }
            }
        }

/**
 * applyPrefix runs here too. It leaves a number that already starts with the service code
 * unchanged, so encode followed by decode does not apply the prefix twice.
 */
public static void decodeFields(
//
//  Description:
//
//      decode fields of data_coding, source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to decode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        SubmitPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. decode the addresses;
            packet.destinationPeers = AddressCodec.decode(
                prefix,
                packet.destinationPeers
                );
//          3. check datacoding:
            byte    coding = (byte)( packet.coding & 0x0F );
            // Unlike encodeFields, there is no high-nibble test. For example, 0x1F becomes 0x18,
            // while 0x0F becomes 0x08.
            if( coding == 0x0F )
            {
                // Keeps the high bits and sets the low nibble back to 8, reversing the 8-to-15
                // step of encodeFields.
                packet.coding = packet.coding & ~0x0F | 0x08;
//              convert the message: 
                if( packet.content != null && 
                    packet.content.length > 0 )
                { // from gb2312.
                    // Uses Unicoder.encodeUnicode with gb2312, the counterpart of the
                    // decodeUnicode call in encodeFields. Null or empty content is skipped.
                    packet.content = Unicoder.encodeUnicode(
                                          packet.content,
                                          "gb2312"
                                          );
                }
            }
        }

/**
 * The prefix goes onto destinationPeers[0] and AddressCodec.decode goes onto sourcePeer, matching
 * the DeliverPacket encodeFields.
 */
public static void decodeFields(
//
//  Description:
//
//      decode fields of data_coding, source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to decode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        DeliverPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. decode the source/dest addresses.
            packet.sourcePeer = AddressCodec.decode(
                prefix,
                packet.sourcePeer
                );
//          3. check datacoding:
            byte    coding = (byte)( packet.coding & 0x0F );
            // The same low-nibble-only test as the SubmitPacket decodeFields: 0x0F and 0x1F both
            // qualify.
            if( coding == 0x0F )
            {
                packet.coding = packet.coding & ~0x0F | 0x08;
//              convert the message: 
                if( packet.content != null && 
                    packet.content.length > 0 )
                {
                    // Converts back only when there is content to convert.
                    packet.content = Unicoder.encodeUnicode(
                                          packet.content,
                                          "gb2312"
                                          );
                }
            }
        }

//
//  static private methods:
//
private static void applyPrefix(
//
//  Description:
//
//      encode the number with prefix.
//
//  Parameters:
//
//      prefix:
//          prefix.
//
//      servCode:
//          not used.
//
//      packet:
//          packet.
//
        String      prefix,
        String      servCode,
        SubmitMultipartPacket packet
        )
        {
//          1. check for prefix.
            if( prefix == null || prefix.length() <= 0 )
                return;
//          2. compare the prefix.
            String      number = packet.sourcePeer;
            // An absent source number is replaced by the whole prefix.
            if( number == null || number.length() <= 0 )
            {
                packet.sourcePeer = prefix;
            }
            else
            if( number.startsWith(prefix) == false  )
            {
                packet.sourcePeer = prefix;
                // Overwrites the leading characters. With prefix 99, 12345 becomes 99345, and 9
                // becomes 99.
                if( number.length() > prefix.length() )
                    packet.sourcePeer += number.substring(prefix.length());
            }
        }
    
/**
 * Works on destinationPeers[0]. The prefix test comes first, so with a null or empty prefix even
 * an absent array is left as it is.
 */
private static void applyPrefix(
//
//  Description:
//
//      encode the number with prefix.
//
//  Parameters:
//
//      prefix:
//          prefix.
//
//      servCode:
//          not used.
//
//      packet:
//          packet.
//
        String      prefix,
        String      servCode,
        DeliverMultipartPacket packet
        )
        {
//          1. check for prefix.
            if( prefix == null || prefix.length() <= 0 )
                return;
//          2. get the number.
            String      number = null;
            // number stays null when the array is absent or empty, which sends control into the
            // replacement branch below.
            if( packet.destinationPeers != null && packet.destinationPeers.length > 0 )
                number = packet.destinationPeers[0];
//          3. compare the prefix.
            if( number == null || number.length() <= 0 ) 
            {
                // A new one-element array is created only when none exists. Otherwise the prefix
                // is written into the existing first slot.
                if( packet.destinationPeers == null || packet.destinationPeers.length <= 0 )
                    packet.destinationPeers = new String[1];
                packet.destinationPeers[0] = prefix;
            }
            else
            if( number.startsWith(prefix) == false  )
            {
                packet.destinationPeers[0] = prefix;
                // Uses the same overwrite rule as the other overloads. With prefix 99, 12345
                // becomes 99345.
                if( number.length() > prefix.length() )
                    packet.destinationPeers[0] += number.substring(prefix.length());
            }
        }
    
/**
 * Multipart packets get only the prefix and address steps. Their message coding is never changed
 * by encodeFields or decodeFields.
 */
public static void encodeFields(
//
//  Description:
//
//      encode fields of source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to encode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        SubmitMultipartPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. encode source/dest address.
            packet.destinationPeers          = AddressCodec.encode(
                                      prefix,
                                      packet.destinationPeers
                                      );
        }
    
/**
 * The prefix goes onto destinationPeers[0], and AddressCodec encodes sourcePeer.
 */
public static void encodeFields(
//
//  Description:
//
//      encode fields of source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to encode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        DeliverMultipartPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. encode source/dest address.
            packet.sourcePeer          = AddressCodec.encode(
                                      prefix,
                                      packet.sourcePeer
                                      );
        }
    
/**
 * Repeats the prefix step, then decodes the destination list with AddressCodec.
 */
public static void decodeFields(
//
//  Description:
//
//      decode fields of source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to decode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        SubmitMultipartPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. decode source/dest address.
            packet.destinationPeers          = AddressCodec.decode(
                                      prefix,
                                      packet.destinationPeers
                                      );
        }
    
/**
 * Repeats the prefix step on destinationPeers[0], then decodes sourcePeer with AddressCodec.
 */
public static void decodeFields(
//
//  Description:
//
//      decode fields of source/dest address.
//
//  Parameters:
//
//      prefix:
//          passed to the address codec.
//
//      servCode:
//          prefix of the number.
//
//      codecFlag:
//          not used.
//
//      packet:
//          packet to decode.
//
        String      prefix,
        String      servCode,
        String      codecFlag,
        DeliverMultipartPacket packet
        )
        {
//          1. check number of prefix.
            applyPrefix(servCode, codecFlag, packet);
//          2. decode source/dest address.
            packet.sourcePeer          = AddressCodec.decode(
                                      prefix,
                                      packet.sourcePeer
                                      );
        }
    
}
