/*
 * Adapts a generic packet session to the SMIAS protocol. loadUserProfiles must run first: it
 * caches the authenticator and the enterprise code, service code and prefix, which login, accept
 * and the packet hooks all read. As client, the session binds with login; as server, it answers a
 * peer's bind with accept. Both sides close with logout. Submit and deliver packets are rewritten
 * in preprocess and restored by the mirror-image steps in postprocess. The is* predicates tell the
 * base session which command ids it may send, receive, handle, export or import.
 */
package com.zalrelia.smias.session;

import com.zalrelia.Codec;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.util.address.AddressCodec;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.smias.BindRequestPacket;
import com.zalrelia.smias.LogoutRequestPacket;
import com.zalrelia.smias.PacketTypes;
import com.zalrelia.smias.ProfilePacket;
import com.zalrelia.smias.ResponsePacket;
import com.zalrelia.smias.SmiasConnectResponse;
import com.zalrelia.smias.SmiasDeliver;
import com.zalrelia.smias.SmiasConnection;
import com.zalrelia.smias.StatusCodes;
import com.zalrelia.smias.SubmitPacket;
import com.zalrelia.smias.TerminateRequestPacket;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;

/**
 * Each instance owns one SmiasConnection, created in the constructor, and reaches it through
 * getConnector with a cast.
 */
public final class SmiasSession
  extends PacketSession
{
  /**
   * Authenticator cast to MpcpRequestHandler by loadUserProfiles; login reads it with no null
   * check, so calling login before a successful load throws outside its try block.
   */
  private MpcpRequestHandler settings;
  /**
   * May be null, since loadUserProfiles does not validate it; it is passed as-is to AddressCodec
   * for every submit and deliver.
   */
  private String            prefix;
  /**
   * Optional; when null or empty, applyRouting leaves serviceType alone.
   */
  private String            serviceCode;
  /**
   * Guaranteed non-empty once loadUserProfiles has returned true.
   */
  private String            enterpriseCode;
  
  public SmiasSession(final String userName, final String remoteHost)
  {
    super( userName, remoteHost, new SmiasConnection() );
  }
  
  public final void finalize()
  {
    // The base class is finalized before the cached profile values are cleared.
    super.finalize();
      
    this.settings = null;
    this.prefix = null;
    this.serviceCode = null;
    this.enterpriseCode = null;
  }
  
  public final boolean loadUserProfiles()
  {
    // The cast throws ClassCastException if the authenticator is of another type; only a null
    // authenticator reaches the failure branch below.
    this.settings = (MpcpRequestHandler)this.getAuthenticator();
    
    if ( this.settings == null )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").loadUserProfiles : " )
                  .append( "fail to get authenticate !"    )
                  .toString(), 36028797287399424L );
      return false;
    }
    
    // The enterprise code is the only mandatory profile value; an empty string is treated as
    // missing.
    this.enterpriseCode = this.settings.getValue( "\\enterprise_code", null );
    
    if ( this.enterpriseCode == null || this.enterpriseCode.length() <= 0 )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").loadUserProfiles : " )
                  .append( "invalid enterprise code !" )
                  .toString(), 36028797287399424L );
      return false;
    }
    
    // Service code and prefix may come back null, and loading still succeeds.
    this.serviceCode = this.settings.getValue( "\\service_code", null );
    this.prefix      = this.settings.getValue( "\\prefix", null );
    
    return true;
  }
  
  public final boolean isSendable(Packet packet)
  {
    // Sendable and receivable are decided purely by PacketTypes, from whether the command id is a
    // request or a response.
    return PacketTypes.isRequest( packet.commandId );
  }
  
  public final boolean isReceivable(Packet packet)
  {
    return PacketTypes.isResponse( packet.commandId );
  }
  
  public final boolean isHandled(Packet packet)
  {
    // submit (4) and deliver (5) packets together with their responses
    switch( packet.commandId )
    {
      // Response ids are the request id with the high bit set: -2147483644 is 0x80000004 for
      // submit and -2147483643 is 0x80000005 for deliver.
      case -2147483644:
      case -2147483643:
      case 4:
      case 5:
      
        return true;
      
      default:
        return false;
    }
  }
  
  public final boolean isSupported(Packet packet)
  {
    // terminate request and terminate response
    if ( packet.commandId == 2  || 
         packet.commandId == -2147483646  )
           return true;
    else
           return false;
  }
  
  public final boolean isAcceptable(Packet packet)
  {
    // Command 8 and -2147483640 (0x80000008, the same id with the high bit set) are the only
    // acceptable packets.
    if ( packet.commandId == 8 ||
         packet.commandId == -2147483640  )
           return true;
    else
           return false;
  }

  public final boolean isExportable(Packet packet)
  {
    // Exporting uses the same side as the session type, so a client transmitter exports
    // client-transmitter packets; isImportable below uses the opposite side.
    return matchesSessionType( this.getType(), packet.commandId );
  }
  
  public final boolean isImportable(Packet packet)
  {
    // The session accepts inbound packets that the peer's role emits: a client session imports
    // server-side types and a server session imports client-side types. Any unknown type string
    // yields false.
    final int type = packet.commandId;
    
    final String sessionType = this.getType();
    
    if ( sessionType.equals( "session.client.transmitter" ) )
         return PacketTypes.isServerTransmitter(type);
    else
    if ( sessionType.equals( "session.client.receiver"    ) )
         return PacketTypes.isServerReceiver(type);
    else
    if ( sessionType.equals( "session.client.transceiver" ) )
         return PacketTypes.isServerTransceiver(type);
    else
    if ( sessionType.equals( "session.server.transmitter" ) )
         return PacketTypes.isClientTransmitter( type );
    else
    if ( sessionType.equals( "session.server.receiver"    ) )
         return PacketTypes.isClientReceiver(type);
    else
    if ( sessionType.equals( "session.server.transceiver" ) )
         return PacketTypes.isClientTransceiver(type);
    else
         return false;
  }
    
  protected final boolean preprocess(Packet packet)
  {
    SubmitPacket  submit; SmiasDeliver deliver;
    
    // Only submit (4) and deliver (5) are rewritten; all other ids pass straight to the base
    // class.
    switch( packet.commandId )
    {
      case 4:
        
        submit = (SubmitPacket)packet;
        
        // Source address and service type are stamped before the destination is encoded. For
        // submit, postprocess applies the same routing again.
        applyRouting( this.serviceCode, this.enterpriseCode, submit );
        
        // The destination list is encoded with the configured prefix; postprocess calls
        // AddressCodec.decode with the same prefix to reverse it.
        submit.destinationAddresses = AddressCodec.encode( this.prefix, submit.destinationAddresses );
        
        // data coding 8 is sent as coding 15 with a gb2312 body
        if ( submit.dataCoding == 8 )
        {
          submit.dataCoding = 15;
          
          // A null or empty body still has its coding changed to 15, but body and length are left
          // untouched.
          if ( submit.shortMessage != null &&
               submit.shortMessage.length > 0  )
          {
            submit.shortMessage = Unicoder.decodeUnicode( submit.shortMessage, "gb2312" );
            
            // The length is recomputed because the byte count can change during conversion; a null
            // result from Unicoder yields a length of 0 rather than a stale value.
            submit.smLength     = submit.shortMessage != null
                                  ?
                                  submit.shortMessage.length
                                  :
                                  0;
          }
        }
        
      break;
      
      case 5:
        
        deliver = (SmiasDeliver)packet;
        
        // A deliver carries a single destination address, not a list, but the prefix encoding is
        // the same as for submit.
        deliver.destinationAddress = AddressCodec.encode( this.prefix, deliver.destinationAddress );
        
        if ( deliver.dataCoding == 8 )
        {
          deliver.dataCoding = 15;
          
          if ( deliver.shortMessage != null &&
               deliver.shortMessage.length > 0  )
          {
            // This follows the same conversion and length rule as submit, including the empty-body
            // case.
            deliver.shortMessage = Unicoder.decodeUnicode( deliver.shortMessage, "gb2312" );
            
            deliver.smLength     = deliver.shortMessage != null
                                   ?
                                   deliver.shortMessage.length
                                   :
                                   0;
          }
        }
        
      break;
    }
    
    // Local rewriting always happens before the base class sees the packet, and the base class's
    // result is returned unchanged.
    return super.preprocess( packet );
  }
  
  /**
   * Mirrors preprocess: it decodes addresses with the prefix and turns coding 15 back into 8,
   * re-encoding the body. A packet run through both hooks gets back its original destination and
   * coding.
   */
  protected final boolean postprocess(Packet packet)
  {
    SubmitPacket  submit; SmiasDeliver deliver;
    
    switch( packet.commandId )
    {
      case 4:
        
        submit = (SubmitPacket)packet;
        
        applyRouting( this.serviceCode, this.enterpriseCode, submit );
        
        // Without a matching prefix, decoding would not reverse the encoding done in preprocess.
        submit.destinationAddresses = AddressCodec.decode( this.prefix, submit.destinationAddresses );
        
        // coding 15 with a gb2312 body is turned back into data coding 8
        if ( submit.dataCoding == 15 )
        {
          submit.dataCoding = 8;
          
          if ( submit.shortMessage != null &&
               submit.shortMessage.length > 0  )
          {
            submit.shortMessage = Unicoder.encodeUnicode( submit.shortMessage, "gb2312" );
            
            // Same rule as in preprocess: the length follows the converted body, or is 0 when
            // conversion returns null.
            submit.smLength     = submit.shortMessage != null
                                  ?
                                  submit.shortMessage.length
                                  :
                                  0;
          }
        }
        
      break;
      
      case 5:
        
        deliver = (SmiasDeliver)packet;
        
        deliver.destinationAddress = AddressCodec.decode( this.prefix, deliver.destinationAddress );
        
        if ( deliver.dataCoding == 15 )
        {
          deliver.dataCoding = 8;
          
          if ( deliver.shortMessage != null &&
               deliver.shortMessage.length > 0  )
          {
            deliver.shortMessage = Unicoder.encodeUnicode( deliver.shortMessage, "gb2312" );
            
            deliver.smLength     = deliver.shortMessage != null
                                   ?
                                   deliver.shortMessage.length
                                   :
                                   0;
          }
        }
      
      break;
    }
    
    // As in preprocess, the base class runs last on the already-restored packet.
    return super.postprocess( packet );
  }
  
  public final boolean login()
  {
    // Client-side bind: it builds a bind request, writes it, reads exactly one reply and checks
    // its command id, sequence and status before marking the session authenticated.
    final BindRequestPacket bind = new BindRequestPacket();
    // The timestamp also seeds deriveKey below, so both must come from the same value or the
    // server's key check fails.
    bind.timestamp = Codec.toTimestamp( System.currentTimeMillis() );
    bind.version = 18;
    bind.sourceAddr = settings.getValue( "\\enterprise_code", null);
    
    bind.authenticatorSp = this.settings.deriveKey( bind.timestamp );
    
    // The bind type follows the suffix of the session type: transmitter 0, receiver 1, transceiver
    // 2. For example, "session.client.receiver" gives 1, and any other suffix aborts the login.
    if ( this.getType().endsWith( "transmitter" ) )
         bind.bindType  = 0;
    else
    if ( this.getType().endsWith( "receiver" ) )
         bind.bindType  = 1;
    else
    if ( this.getType().endsWith( "transceiver" ) )
         bind.bindType  = 2;
    else
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").login : " )
                  .append( "invalid session type !" )
                  .toString(), 36028797287399424L );
      return false;
    }
    
    // A session that builds when data is available always binds with sequence 1; otherwise it
    // takes the next value from getSequence.
    bind.sequence = this.isBuildWhenDataAvailable()
                    ?
                    (int)1
                    :
                    this.getSequence();
    
    // A bind that fails its own validation is never written to the connection.
    if ( !bind.isValid() )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").login : " )
                  .append( "invalid SMIAS connect !" )
                  .toString(), 36028797287399424L );
      return false;
    }
    
    try
    {
       ((SmiasConnection)this.getConnector()).write( bind );
      
       ResponsePacket             packet;
       SmiasConnectResponse    resp;
       
       // The cast assumes the first packet read is a response; a packet of another class throws
       // here and is logged by the catch block.
       packet = (ResponsePacket)((SmiasConnection)this.getConnector()).read();
      
       if ( packet == null )
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").login : " )
                     .append( "fail to read packet !" )
                     .toString(), 36028797287399424L );
         
         return false;
       }
       
       // Only -2147483647 (0x80000001, the bind id with the high bit set) counts as a connect
       // response.
       if ( packet.commandId != -2147483647 )
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").login : " )
                     .append( "invalid connect response packet !" )
                     .toString(), 36028797287399424L );
         
         return false;
       }
       
       // The reply must echo the bind's sequence; e.g. a bind sent with sequence 1 rejects a reply
       // carrying 2.
       if ( packet.sequence != bind.sequence )
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").login : " )
                     .append( "sequence is not according to previous !" )
                     .toString(), 36028797287399424L );
         
         return false;
       }
      
       resp = (SmiasConnectResponse)packet;
      
       // A non-zero status is logged through its StatusCodes description, and the session stays
       // unauthenticated.
       if ( resp.status != 0 )
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").login : " )
                     .append( StatusCodes.getDescription( resp.status ) )
                     .append( " !" )
                     .toString(), 36028797287399424L );
         return false;
       }
       
       // Authentication is set only on the success path, so every failure leaves the previous flag
       // unchanged.
       this.setAuthenticated( true );
       
       return true;
    }
    catch( Exception except )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").login : " )
                  .append( except.getMessage() )
                  .toString(), 36028797287399424L );
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").login : " )
                  .append( "unexpected exit !"  )
                  .toString(), 36028797287399424L );
    }
    
    return false;
  }
  
  /**
   * Server-side bind: it reads the peer's bind, sets the session type from the bind type, and
   * checks enterprise code, key and session limit in that order. It always writes a response, even
   * on rejection, before returning.
   */
  public final boolean accept()
  {
    BindRequestPacket       bind;
    SmiasConnectResponse      resp;
    ResponsePacket             packet;
    
    try
    {
      // If settings is null, the NullPointerException later in this block is caught and logged,
      // and accept returns false.
      packet = (ResponsePacket)((SmiasConnection)this.getConnector()).read();
      
      if ( packet == null )
      {
        Logger.log( new StringBuffer()
                    .append( "SMIASSession(" )
                    .append( this.getName() )
                    .append( ").accept : " )
                    .append( "fail to read packet !" )
                    .toString(), 36028797287399424L );
        
        return false;
      }
      
      // Command id 1 is the bind request; anything else is rejected without a response being sent.
      if ( packet.commandId != 1 )
      {
        Logger.log( new StringBuffer()
                    .append( "SMIASSession(" )
                    .append( this.getName() )
                    .append( ").accept : " )
                    .append( "invalid connect packet !" )
                    .toString(), 36028797287399424L );
        
        return false;
      }
      
      bind = (BindRequestPacket)packet;
      
      // The session type is set before the limit check because hasSessionWithinLimit receives
      // getType().
      switch( bind.bindType )
      {
        case 0:
          this.setType( "session.server.transmitter" );
          break;
        case 1:
          this.setType( "session.server.receiver" );
          break;
        case 2:
          this.setType( "session.server.transceiver" );
          break;
        default:
          Logger.log( new StringBuffer()
                      .append( "SMIASSession(" )
                      .append( this.getName() )
                      .append( ").accept : " )
                      .append( "invalid bind type(" )
                      .append( bind.bindType )
                      .append( ") !" )
                      .toString(), 36028797287399424L );
          return false;
      }
      
      // The response reuses the bind's sequence so the client's sequence check passes.
      resp = new SmiasConnectResponse( packet.sequence );
      
      resp.status = 0;
      
      // 16: enterprise code mismatch, 17: key mismatch, 20: session limit reached
      if ( !Strings.equal( bind.sourceAddr, this.settings.getValue( "\\enterprise_code", null), false ) )
      {
         resp.status = 16;
      }
      else
      if ( !Strings.equal( bind.authenticatorSp, this.settings.deriveKey( bind.timestamp ), false ) )
      {
         resp.status = 17;
      }
      else
      if ( this.getOwner() instanceof ManagerGateway )
      {
         // The limit check only runs when the owner is a ManagerGateway; with other owners, a bind
         // that passes the code and key checks keeps status 0.
         resp.status = ((ManagerGateway)this.getOwner())
                       .hasSessionWithinLimit( this.getSlot(), this.getType() )
                       ?
                       20
                       :
                       0;
      }
      
      ((SmiasConnection)this.getConnector()).write( resp );
      
      // The response has already gone out, so the peer learns the rejection status before this
      // side returns false.
      if ( resp.status != 0 )
      {
        Logger.log( new StringBuffer()
                    .append( "SMIASSession(" )
                    .append( this.getName() )
                    .append( ").accept : " )
                    .append( "invalid status("  )
                    .append( resp.status )
                    .append( ") !" )
                    .toString(), 36028797287399424L );
        return false;
      }
      
      this.setAuthenticated( true );
      
      return true; 
    }
    catch( Exception except )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").accept : " )
                  .append( except.getMessage() )
                  .toString(), 36028797287399424L );
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").accept : " )
                  .append( "unexpected exit !"  )
                  .toString(), 36028797287399424L );
    }
    
    return false;
  }
  
  public final boolean logout()
  {
    final LogoutRequestPacket bye = new LogoutRequestPacket();
    // Logout takes a fresh sequence from getSequence, unlike login's optional fixed value of 1.
    bye.sequence = this.getSequence();
    
    try
    {
       ((SmiasConnection)this.getConnector()).write( bye );
      
       ResponsePacket             packet;
      
       packet = (ResponsePacket)((SmiasConnection)this.getConnector()).read();
      
       if ( packet == null )
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").logout : " )
                     .append( "fail to read packet !" )
                     .toString(), 36028797287399424L );
         
         return false;
       }
       
       // Either a terminate request from the peer or a terminate response counts as a completed
       // logout; any other reply returns false and leaves the session authenticated.
       if ( packet.commandId == 2 )
       {
         Logger.log( new StringBuffer()
                    .append( "SMIASSession(" )
                    .append( this.getName() )
                    .append( ").logout : " )
                    .append( "terminate request was received !" )
                    .toString(), 4503599895805952L );
         
         // The reply echoes the peer's sequence so the two sides can pair request and answer.
         final TerminateRequestPacket response = new TerminateRequestPacket( packet.sequence );
         
         response.status = 0;
         
         ((SmiasConnection)this.getConnector()).write( response );
       }
       else
       if ( packet.commandId == -2147483646 )
       {
         Logger.log( new StringBuffer()
                    .append( "SMIASSession(" )
                    .append( this.getName() )
                    .append( ").logout : " )
                    .append( "terminate response was received !" )
                    .toString(), 4503599895805952L );
         
         // A non-zero terminate status is only logged; logout still returns true and clears
         // authentication.
         if ( packet.status != 0 )
         {
           Logger.log( new StringBuffer()
                       .append( "SMPPSession(" )
                       .append( this.getName() )
                       .append( ").logout : " )
                       .append( StatusCodes.getDescription( packet.status ) )
                       .append( " !" )
                       .toString(), 9007199523176448L );
         }
       }
       else
       {
         Logger.log( new StringBuffer()
                     .append( "SMIASSession(" )
                     .append( this.getName() )
                     .append( ").logout : " )
                     .append( "invalid terminate response packet !" )
                     .toString(), 36028797287399424L );
         
         return false;
       }
       
       // Reached from both terminate branches.
       this.setAuthenticated( false );
       
       return true;
    }
    catch( Exception except )
    {
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").logout : " )
                  .append( except.getMessage() )
                  .toString(), 36028797287399424L );
      Logger.log( new StringBuffer()
                  .append( "SMIASSession(" )
                  .append( this.getName() )
                  .append( ").logout : " )
                  .append( "unexpected exit !"  )
                  .toString(), 36028797287399424L );
    
      return false;
    }
  }
  
  public final boolean enquire()
  {
    // A profile packet with timeout -1 is queued through submit, addressed back to this session's
    // own id and type, before the base enquire runs.
    final ProfilePacket check = new ProfilePacket();
    
    check.timeout    = -1L;
    
    final Address address = new Address();
    
    address.setId( -1L );
    address.setSessionId( -1L );
    
    // This call replaces the -1 set just above with the session's own id.
    address.setSessionId(getId());
    
    address.setSessionType(getType());
    address.setFlags(0);
    
    check.setAddress( address );
    
    // The packet is queued before super.enquire, so it is submitted even if the base check fails.
    this.submit( check );
    
    return super.enquire();
  }

                  
  /**
   * Maps each of the six session type strings to the PacketTypes check for the same side; an
   * unknown string, or a type without the "session." prefix, returns false.
   */
  public final static boolean matchesSessionType(String sessionType, int packetType)
  {
    if ( sessionType.equals( "session.client.transmitter" ) )
         return PacketTypes.isClientTransmitter(packetType);
    else
    if ( sessionType.equals( "session.client.receiver" ) )
         return PacketTypes.isClientReceiver(packetType);
    else
    if ( sessionType.equals( "session.client.transceiver" ) )
         return PacketTypes.isClientTransceiver(packetType);
    else
    if ( sessionType.equals( "session.server.transmitter" ) )
         return PacketTypes.isServerTransmitter(packetType);
    else
    if ( sessionType.equals( "session.server.receiver" ) )
         return PacketTypes.isServerReceiver(packetType);
    else
    if ( sessionType.equals( "session.server.transceiver" ) )
         return PacketTypes.isServerTransceiver(packetType);
    else
      return false;
  }
  
  /**
   * Rewrites the source address and service type of a submit from the session profile, leaving
   * fields alone when the profile value is null or empty.
   */
  private static void applyRouting(String serviceCode, String enterpriseCode, SubmitPacket packet)
  {
    // A non-empty enterprise code always overwrites sourceAddress, whatever the packet carried.
    if ( enterpriseCode != null &&
         enterpriseCode.length() > 0   )
    {
      packet.sourceAddress = enterpriseCode;
    }
    
    if ( serviceCode    != null &&
         serviceCode.length() > 0   )
    {
      // An existing service type is kept if it starts with the code. With code "AB", a value of
      // "ABX" stays, while "XY" or null becomes "AB".
      if ( packet.serviceType == null ||
           !packet.serviceType.startsWith( serviceCode )   )
      {
        packet.serviceType  = serviceCode;
      }
    }
  }
}
