/*
 * Translates between the gateway's internal envelopes, whose bodies are SSMP MessageBuilder
 * objects, and Parlay SOAP packets, leaving the concrete message classes to subclasses through
 * overridable hooks that here only log and return null. On the outbound side getRequest picks a
 * request hook from the submit or deliver mode, the body's part count, a decoded command prefix
 * and the charset. On the inbound side getMessage decodes a SOAP request into a fresh envelope
 * from newRequest, and getResponse later builds the reply, setResponse maps a SOAP reply back onto
 * an envelope. A shared id sequence supplies transaction ids (kept in lastTransactionId for send
 * replies) and session ids. prepare fills a service map that getTransmitted and getServiceNames
 * read.
 */
package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;
import com.zalrelia.parlay.types.message.NotifyMessageDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.message.NotifyMessageReceptionResponseBase;
import com.zalrelia.parlay.types.message.SendMessageResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsLogoResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneResponseBase;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.session.auth.ParlaySession;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.gateway2.SmHttpGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.xml.parlay.FaultDetails;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.protocol.parlay.SendSmsRequest;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.message.codec.ResponseCodec;
import com.zalrelia.message.codec.mms.NotifyMessageReceptionCodec;
import com.zalrelia.message.codec.mms.SendMessageCodec;
import com.zalrelia.message.codec.service.NotifyManagementInfoCodec;
import com.zalrelia.message.codec.service.OrderRelationUpdateNotifyCodec;
import com.zalrelia.message.codec.service.ServiceConsumeNotifyCodec;
import com.zalrelia.message.codec.service.ServiceResponseCodec;
import com.zalrelia.message.codec.service.WithdrawSubscriptionCodec;
import com.zalrelia.message.codec.sms.NotifySmsDeliveryReceiptCodec;
import com.zalrelia.message.codec.sms.NotifySmsReceptionCodec;
import com.zalrelia.message.codec.sms.SendSmsCodec;
import com.zalrelia.message.codec.sms.SendSmsLogoCodec;
import com.zalrelia.message.codec.sms.SendSmsResponseCodec;
import com.zalrelia.message.codec.sms.SendSmsRingtoneCodec;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * 본 클래스는 Parlay 전용 프로토콜 변환 클래스로서 <code>SmHttpGateway</code> 클래스를 상속한다.
 * @see com.zalrelia.gateway2.SmHttpGateway
 */
public abstract class ParlayGateway extends SmHttpGateway
{
    /**
     * Service names in the order prepare accepted them; Vector.addElement does not check for
     * duplicates, so a name listed twice in the config appears twice here.
     */
    private Vector serviceNames = new Vector();
    /**
     * One map holding three kinds of keys: id to productID, name to productID, and productID back
     * to name. For a service with id "10", name "news" and productID "P1" it gets 10 to P1, news
     * to P1 and P1 to news. All keys share one namespace, so a later entry whose key equals an
     * earlier key overwrites it.
     */
    private Properties serviceProperties = new Properties();

    /**
     * Seeded from interfaceBase; the same sequence yields transaction ids in newRequest and
     * session ids in getRequest's deliver branch, so each draw advances both uses.
     */
    private IdGenerator sessionIdSource;
    /**
     * Id most recently issued by newRequest; getResponse writes it, in hex, into send replies, so
     * the reply carries whatever newRequest issued last before getResponse runs.
     */
    private long lastTransactionId;

	/**
	 * 생성자
	 */
	public ParlayGateway( String name, String interfaceBase )
	{
		super( name, interfaceBase );
		// Created after super so it can use the interfaceBase passed in; every later id draw
		// depends on it.
		this.sessionIdSource = new IdGenerator( interfaceBase );
	}

    /**
     * Overrided
     */
    public void finalize( )
    {
        // The superclass cleanup runs first; afterwards the fields are null, so getTransmitted or
        // getServiceNames called on this object would throw NullPointerException.
        super.finalize( );

        this.sessionIdSource = null;
        
        this.serviceProperties.clear( );
        this.serviceProperties = null;

        this.serviceNames.removeAllElements( );
        this.serviceNames = null;
    }
	
    public final String getTransmitted( String serviceId )
    {
        // Given an id or a name this yields the productID, given a productID it yields the name,
        // and unknown keys yield null. Properties is a Hashtable, so a null serviceId throws
        // NullPointerException.
        return (String)this.serviceProperties.get( serviceId );
    }
    
    public final String[] getServiceNames( )
    {
        // With no accepted services the result is null rather than an empty array, so callers must
        // check for null.
        if ( this.serviceNames.size( ) > 0 )
        {
            String[] strings = new String[this.serviceNames.size( )];
            // The array is sized exactly, so toArray fills it in place and the same array is
            // returned.
            this.serviceNames.toArray( strings );
            return strings;
        }
        return null;
    }

	/**
	 * Parlay 연동 방식의 Codec 객체를 생성하여 반환한다.
     * @see Authenticator
	 * @param config 설정 정보
	 * @return <code>Authenticator</code> 객체
	 */
	public Authenticator createAuthentication( Config config )
	{
		// Each call builds a new EncoderCodec from the given config.
		return new EncoderCodec( config );
	}

	/**
	 * 해당 게이트웨이에서 지원하는 서비스의 유형을 비트 마스크로 계산한다.
	 * 송신 명령은 1, 수신 통보 명령은 2로 표시된다.
	 * @return 서비스 유형
	 */
	protected final int queryExportableMask( )
	{
		// Bit 1 marks any send role and bit 2 any notify role, so the result is 0 to 3. If only a
		// type matching sendSms has assistants the mask is 1; adding a type matching
		// notifySmsReception makes it 3.
		int mask = 0;

		String type;
		for ( int i = 0; i < SessionTypes.sessionTypes.length; i++)
		{
			type = SessionTypes.sessionTypes[i];
			// Session types with no assistants contribute nothing, whatever roles they match.
			if ( this.countAssistants( type ) > 0 )
			{
				// Each role test ORs its bit in, so several matching roles of the same kind leave
				// the mask unchanged.
				mask |= ParlaySession.matchesRole(type,"sendSms") ? 1 : 0;
                mask |= ParlaySession.matchesRole(type,"sendSmsLogo") ? 1 : 0;
                mask |= ParlaySession.matchesRole(type,"sendSmsRingtone") ? 1 : 0;
				mask |= ParlaySession.matchesRole(type,"notifySmsReception") ? 2 : 0;
                mask |= ParlaySession.matchesRole(type,"notifySmsDeliveryReceipt") ? 2 : 0;
                mask |= ParlaySession.matchesRole(type,"sendMessage") ? 1 : 0;
                mask |= ParlaySession.matchesRole(type,"notifyMessageReception") ? 2 : 0;
                mask |= ParlaySession.matchesRole(type,"notifyMessageDeliveryReceipt") ? 2 : 0;
			}
		}

		return mask;
	}

	/**
         * 게이트웨이에 전달된 설정정보를 처리한다.
         * @param config 세션에서 전달된 설정정보
         * @param instance 게이트웨이 설정 파일
         * @return 설정 정보의 유효성
         */
	protected final boolean prepare( Config config, File instance )
	{
		Config kids;
        // Without a serviceMap child no services are recorded and control goes straight to the
        // superclass check.
        if ( ( kids = config.getChild( "serviceMap" ) ) != null )
        {
            Enumeration e;
            e = kids.getChildren( "service" );
            while ( e.hasMoreElements( ) )
            {
                Config kid;
                kid = (Config)e.nextElement( );

                String id;
                // An entry needs a non-empty .id, .name and productID value; an entry missing any
                // of them is skipped without a log line.
                if ( ( id = kid.getValue( "\\.id",null ) ) == null || id.length( ) <= 0 )
                {
                    continue ;
                }
                String name;
                if ( ( name = kid.getValue( "\\.name",null ) ) == null || name.length( ) <= 0 )
                {
                    continue ;
                }
                String value;
                if ( ( value = kid.getValue( "\\productID",null ) ) == null || value.length( ) <= 0 )
                {
                    continue ;
                }

                // The three puts give the lookups in both directions that getTransmitted relies
                // on.
                this.serviceProperties.put( id,value );
                this.serviceProperties.put( name,value );
                this.serviceProperties.put( value,name );

                // The name is appended even when an earlier entry used it already.
                this.serviceNames.addElement( name );

                Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "prepare" ).append( " : " ).append( "service(" ).append( id ).append( "," ).append( name ).append( "," ).append( value ).append( ") was accepted !" ).toString( ),4503600701112320L );
            }
        }

        // The superclass result decides validity; the services above stay recorded even when it
        // returns false.
        return  super.prepare( config, instance );
    }

	/**
         * <code>SendSms</code> 요청 메시지를 조립한다.
         * @param envelope 메시지 환경변수
         * @return Parlay 메시지 객체
         */
	protected SoapRequest getSendSmsRequest( Envelope envelope )
	{
		// Every request hook in this class follows this pattern: log and return null, and
		// getRequest hands that null to its caller. A subclass overrides the ones it supports.
		// This one is reached for an ordinary SMS submit.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>SendSmsLogo</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getSendSmsLogoRequest( Envelope envelope )
	{
		// getRequest reaches this hook when a submitted SMS body has charset value 4.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsLogoRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>SendSmsRingtone</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getSendSmsRingtoneRequest( Envelope envelope )
	{
		// getRequest reaches this hook when a submitted SMS body has charset value 3.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsRingtoneRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>NotifySmsReception</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getNotifySmsReceptionRequest( Envelope envelope )
	{
		// Reached on the deliver branch for an SMS that is not a report; the envelope already has
		// a fresh request id and its need-report flag set.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifySmsReceptionRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}    

	/**
	 * <code>NotifySmsDeliveryReceipt</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getNotifySmsDeliveryReceiptRequest( Envelope envelope )
	{
		// Reached on the deliver branch for an SMS report; the envelope already carries a fresh
		// reply id.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifySmsDeliveryReceiptRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}
	
	/**
	 * <code>NotifyManagementInfo</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getNotifyManagementInfoRequest( Envelope envelope )
	{
		// Reached on the deliver branch when the decoded text starts with NotifyManagementInfo; no
		// session id is drawn for it.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyManagementInfoRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ServiceConsumeNotify</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getServiceConsumeNotifyRequest( Envelope envelope )
	{
		// Reached on the deliver branch when the decoded text starts with ServiceConsumeNotify.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getServiceConsumeNotifyRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>OrderRelationUpdateNotify</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getOrderRelationUpdateNotifyRequest( Envelope envelope )
	{
		// Reached on the deliver branch when the decoded text starts with
		// OrderRelationUpdateNotify.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getOrderRelationUpdateNotifyRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>WithdrawSubscription</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getWithdrawSubscriptionRequest( Envelope envelope )
	{
		// Reached on the submit branch when the decoded text starts with WithdrawSubscription,
		// after reply mode has been cleared again.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getWithdrawSubscriptionRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ModifyUserNumber</code> 요청 메시지를 조립한다.
	 * @param envelope 메시지 환경변수
	 * @return Parlay 메시지 객체
	 */
	protected SoapRequest getModifyUserNumberRequest( Envelope envelope )
	{
		// Reached on the deliver branch when the decoded text starts with ModifyUserNumber.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getModifyUserNumberRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	 }
    
    /**
     * <code>SendMessage</code> 요청 메시지를 조립한다.
     * @param envelope 메시지 환경변수
     * @return Parlay 메시지 객체
     */
    protected SoapRequest getSendMmsRequest( Envelope envelope )
    {
        // Reached on the submit branch whenever the body has one or more parts, before any text or
        // charset check.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendMmsRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;
    }

    /**
     * <code>NotifyMessageReception</code> 요청 메시지를 조립한다.
     * @param envelope 메시지 환경변수
     * @return Parlay 메시지 객체
     */
    protected SoapRequest getNotifyMmsReceptionRequest( Envelope envelope )
    {
        // Reached on the deliver branch for a multi-part body that is not a report; request id and
        // need-report flag are already set.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyMmsReceptionRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;
    }

    /**
     * <code>NotifyMessageDeliveryReceipt</code> 요청 메시지를 조립한다.
     * @param envelope 메시지 환경변수
     * @return Parlay 메시지 객체
     */
    protected SoapRequest getNotifyMmsDeliveryReceiptRequest( Envelope envelope )
    {
        // Reached on the deliver branch for a multi-part report; the reply id is already set.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyMmsDeliveryReceiptRequest" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;
    }

	/**
     * 환경 객체의 SSMP 메시지 본문으로부터 Parlay 요청 메시지를 생성하여 반환한다.
     * 송신이 가능하면 송신 요청을, 그렇지 않고 수신 전달이 가능하면 통보 요청을 만든다.
     * @param envelope 메시지 환경변수
     * @return Packet 메시지
	 */
	protected final Packet getRequest( Envelope envelope )
	{
		// The submit branch is taken only when submit is enabled and the envelope is not yet in
		// reply mode. It turns reply mode on before building, so a second call with the same
		// envelope skips this branch and goes to the deliver branch if delivery is enabled.
		if ( this.isSubmitEnabled( ) && envelope.isReplyMode( ) == false )
		{
			envelope.setReplyMode(true);
			// Reply mode has already been set when a non-MessageBuilder body makes this return
			// null.
			if ( envelope.getBody( ) instanceof MessageBuilder == false )
			{
				Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getRequest" ).append( " : " ).append( "fail to get SSMP message body !" ).toString( ),36028798092705792L );
				return null;
			}
			MessageBuilder ssmp = (MessageBuilder)envelope.getBody( );
			
			// Any part at all makes this an MMS send, whatever the text or charset say.
			if ( ssmp.partCount( ) > 0 )
			{
				return this.getSendMmsRequest(envelope);
			}
			
			String command;
			// The content is decoded with its own charset; a null result skips the command check
			// and falls through to the charset switch.
			if ( ( command = SmsCharsetType.decodeText( ssmp.getCharset( ), ssmp.getContent( ) ) ) != null && command.length( ) >= 0 && command.startsWith( "WithdrawSubscription" ) )
			{
				// A withdraw request is sent with reply mode off, unlike the other submit
				// requests.
				envelope.setReplyMode( false );
				return this.getWithdrawSubscriptionRequest( envelope );
			}
			
			// Only charset values 4 and 3 pick the logo and ringtone hooks; every other value, for
			// example 0, builds a plain SMS send.
			switch ( ssmp.getCharset( ) )
			{
				case 4: 		return this.getSendSmsLogoRequest( envelope );
				case 3: 	return this.getSendSmsRingtoneRequest( envelope );
				default:						return this.getSendSmsRequest( envelope );
			}
		}
		else if ( this.isDeliverEnabled( ) )
		{
			envelope.setReplyMode( false );
			if ( envelope.getBody( ) instanceof MessageBuilder == false )
			{
				Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getRequest" ).append( " : " ).append( "fail to get SSMP message body !" ).toString( ),36028798092705792L );
				return null;
			}
			MessageBuilder ssmp = (MessageBuilder)envelope.getBody( );

			// For a multi-part body a new session id is drawn; a report stores it as the reply id,
			// otherwise it becomes the request id and the need-report flag is copied from the
			// gateway setting.
			if ( ssmp.partCount( ) > 0 )
			{	
				String sessionId;
				sessionId = Hex.toHex( this.sessionIdSource.nextId( ) );
                if ( envelope.isReport( ) )
                {
                    envelope.setReplyId( sessionId );
                    return getNotifyMmsDeliveryReceiptRequest( envelope );
                }
                else
                {
                    envelope.setRequestId( sessionId );
                    envelope.setNeedReport( isDeliverNeededReport( ) );
                    return this.getNotifyMmsReceptionRequest( envelope );
                }
            }
			
			String command;
			// Prefixes are tested in this order and the first match wins; these service
			// notifications return before any session id is drawn.
			if ( ( command = SmsCharsetType.decodeText( ssmp.getCharset( ), ssmp.getContent( ) ) ) != null && command.length( ) >= 0 )
			{
				if ( command.startsWith( "ServiceConsumeNotify" ) )
				{
					return this.getServiceConsumeNotifyRequest( envelope );
				}
				else if ( command.startsWith( "NotifyManagementInfo" ) )
				{
					return this.getNotifyManagementInfoRequest( envelope );
				}
				else if ( command.startsWith( "OrderRelationUpdateNotify" ) )
				{
					return this.getOrderRelationUpdateNotifyRequest( envelope );
				}
				else if ( command.startsWith( "ModifyUserNumber" ) )
				{
					return this.getModifyUserNumberRequest( envelope );
				}
			}
			
			// Text that matched no service prefix, or could not be decoded, is treated as an SMS
			// and gets a fresh session id like the MMS case above.
			String sessionId;
			sessionId = Hex.toHex( this.sessionIdSource.nextId( ) );
			if ( envelope.isReport( ) )
			{
				envelope.setReplyId( sessionId );
				return getNotifySmsDeliveryReceiptRequest( envelope );
			}
			else 
			{
				envelope.setRequestId( sessionId );
				envelope.setNeedReport( isDeliverNeededReport( ) );
				return this.getNotifySmsReceptionRequest( envelope );
			}
		}

		// Only reached when the submit branch was not taken and delivery is disabled.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getRequest" ).append( " : " ).append( "message is not exportable !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
    * 프로토콜 변환을 위한 환경 객체를 생성한다.
    * SSMP 메시지 본문을 설정하고, 새로 발급한 트랜잭션 ID를 헤더에 기록한다.
    * @return 프로토콜 변환을 위한 환경 객체
    */
	protected final Envelope newRequest()
	{
	   Envelope envelope;
	   // Each call advances the shared sequence and replaces lastTransactionId, so the message id
	   // here and the id later put into send replies are the same hex value until the next call.
	   envelope = new Envelope( );
	   // The body is a MessageBuilder so that codecs and getRequest can treat it as SSMP content.
	   envelope.setBody( new MessageBuilder( ) );
	   PacketHeader header;
	   header = envelope.getHeader( );
	   this.lastTransactionId = this.sessionIdSource.nextId( );
	   header.setMessageId( Hex.toHex( this.lastTransactionId ) );
	   // Origin is set to this gateway's name.
	   envelope.setOrigin( this.getName( ) );
	   return  envelope;
	}
	
    /**
     * <code>OrderRelationUpdateNotify</code> 객체 정보를 프로토콜 변환을 위한 환경 객체로 복사한다.
     * 금지된 요청이면 메시지의 상태를 1로 표시한다.
     * @param message 변환을 위한 메시지 객체
     * @return 프로토콜 변환을 위한 환경 객체
     */
	protected Envelope buildRequest( SoapRequest message )
	{
		Envelope envelope;
		envelope = this.newRequest( );
		// A codec failure discards the new envelope; the transaction id drawn for it is still
		// consumed.
		if ( OrderRelationUpdateNotifyCodec.apply(envelope, message) == false )
		{
			return null;
		}

		if ( this.isProhibited( envelope ) )
		{
			// Status 1 does not stop the envelope from being returned; it makes getResponse answer
			// this request with a fault, because any non-zero status takes the fault branch.
			message.status = 1;
		}
		
		return  envelope;
	}
	
    /**
     * <code>WithdrawSubscription</code> 객체 정보를 프로토콜 변환을 위한 환경 객체로 복사한다.
     * 금지된 요청이면 메시지의 상태를 1로 표시한다.
     * @param message 변환을 위한 메시지 객체
     * @return 프로토콜 변환을 위한 환경 객체
     */
	private Envelope buildSubscriptionRequest( SoapRequest message )
	{
		Envelope envelope;
		envelope = this.newRequest( );
		// Used both for withdraw commands and for modifyUserNumberRequest, so both are decoded by
		// WithdrawSubscriptionCodec.
		if ( WithdrawSubscriptionCodec.apply(envelope, message) == false )
		{
			return null;
		}

		if ( this.isProhibited( envelope ) )
		{
			// As in buildRequest, a prohibited request is still returned and later answered with a
			// fault.
			message.status = 1;
		}

		return  envelope;
	}

	/**
	 * 수신된 Parlay 메시지의 명령에 따라 내용을 프로토콜 변환을 위한 환경 객체로 복사한다.
	 * @param packet 수신된 Parlay 메시지 객체
	 * @return 프로토콜 변환을 위한 환경 객체
	 */
	protected final Envelope getMessage( Packet packet )
	{
		// The packet must be a SoapRequest, or the cast throws. Returns null for an empty or
		// unknown command, or when the matching codec fails. Only the service commands below check
		// isProhibited; the send and notify commands never mark a status.
		String command;
		if ( ( command = ( (SoapRequest)packet ).getCommandName( ) ) != null && command.length( ) > 0 )
		{
			/**
			 * sendSms
			 */
			if ( command.equals( "sendSms" ) == true )
			{
				// Every branch calls newRequest before its codec, so lastTransactionId advances
				// even when the codec fails and null is returned.
				Envelope envelope = this.newRequest( );
				return SendSmsCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}
			
			/**
			 * sendMessage
			 */
			else if ( command.equals( "sendMessage" ) == true )
			{
				Envelope envelope = this.newRequest( );
				// MMS sends get their own codec; the envelope's MessageBuilder body receives the
				// decoded message.
				return SendMessageCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}
			
			/**
			 * sendSmsLogo
			 */
			else if ( command.equals( "sendSmsLogo" ) == true )
			{
				Envelope envelope = this.newRequest( );
				// Logo sends are decoded into the same kind of envelope as plain SMS sends.
				return SendSmsLogoCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}
			
			/**
			 * sendSmsRingtone
			 */
			else if ( command.equals( "sendSmsRingtone" ) == true )
			{
				Envelope envelope = this.newRequest( );
				return SendSmsRingtoneCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}

			/**
			 * notifySmsReception
			 */
			else if ( command.equals( "notifySmsReception" ) == true )
			{
				Envelope envelope = this.newRequest( );
				// Inbound SMS notifications are decoded without any prohibition check.
				return NotifySmsReceptionCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}
			
			/**
			 * notifyMessageReception
			 */
			else if ( command.equals( "notifyMessageReception" ) )
			{
				Envelope envelope = this.newRequest( );
				return NotifyMessageReceptionCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}

			/**
			 * notifySmsDeliveryReceipt
			 */
			else if ( command.equals( "notifySmsDeliveryReceipt" ) == true )
			{
				Envelope envelope = this.newRequest( );
				return NotifySmsDeliveryReceiptCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}
			
			/**
			 * notifyMessageDeliveryReceipt
			 */
			else if ( command.equals( "notifyMessageDeliveryReceipt" ) )
			{
				Envelope envelope = this.newRequest( );
				// notifyMessageDeliveryReceipt is decoded with the same codec as
				// notifySmsDeliveryReceipt.
				return NotifySmsDeliveryReceiptCodec.apply(envelope, (SoapRequest)packet) ? envelope : null;
			}

			/**
			 * serviceConsumeNotifyReq
			 */
			else if ( command.equals( "serviceConsumeNotifyReq" ) == true ||
					command.equals( "serviceConsumeNotifyReqPara" ) == true )
			{
				Envelope envelope = this.newRequest( );
				if ( ServiceConsumeNotifyCodec.apply(envelope, (SoapRequest)packet) == false )
				{
					return null;
				}
				// A prohibited request keeps its envelope; the status mark only changes how
				// getResponse replies.
				if ( this.isProhibited( envelope ) )
				{
					( (SoapRequest)packet ).status = 1;
				}
				return envelope;
			}
			
			/**
			 * notifyManagementInfoReq
			 */
			else if ( command.equals( "notifyManagementInfoReq" ) == true ||
					command.equals( "notifyManagementInfoReq" ) == true )
			{
				Envelope envelope = this.newRequest( );
				if ( NotifyManagementInfoCodec.apply(envelope, (SoapRequest)packet) == false )
				{
					return null;
				}
				if ( this.isProhibited( envelope ) )
				{
					( (SoapRequest)packet ).status = 1;
				}
				return envelope;
			}
			
			/**
			 * orderRelationUpdateNotifyReq
			 */
			else if ( command.equals( "orderRelationUpdateNotifyReq" ) == true ||
						command.equals( "orderRelationUpdateNotifyReq" ) == true ||
							command.equals( "subscriptionUpdateNotifyRequest" ) == true ||
								command.equals( "orderRelationUpdateNotifyRequest" ) == true )
			{
				// These command names all go through buildRequest and
				// OrderRelationUpdateNotifyCodec.
				return this.buildRequest( (SoapRequest)packet );
			}
			
			/**
			 * spWithdrawSubscriptionReq
			 */
			else if ( command.equals( "spWithdrawSubscriptionReq" ) == true || 
						command.equals( "spWithdrawSubscriptionReqPara" ) == true ||
							command.equals( "withdrawSubscriptionRequest" ) == true )
			{
				// These withdraw command names share buildSubscriptionRequest.
				return this.buildSubscriptionRequest( (SoapRequest)packet );
			}
			
			/**
			 * modifyUserNumberRequest
			 */
			else if ( command.equals( "modifyUserNumberRequest" ) == true )
			{
				// modifyUserNumberRequest goes through the same builder and codec as the withdraw
				// commands.
				return this.buildSubscriptionRequest( (SoapRequest)packet );
			}

			else
			{
				// After logging, control falls through to the final return null.
				Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getMessage" ).append( " : " ).append( "command(" ).append( command ).append( ") not supported !" ).toString( ),36028798092705792L );
			}
		}
		else
		{
			Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getMessage" ).append( " : " ).append( "fail to get command of parlay." ).append( " !" ).toString( ),36028798092705792L );
		}
		return null;
	}

	/**
	 * 응답 메시지의 내용을 프로토콜 변환을 위한 환경 객체로 복사한다.
	 * @param envelope 프로토콜 변환 데이터 요소
	 * @param response 변환을 위한 응답 메시지 객체
	 * @return 변환 성공 여부
	 */
     protected boolean checkResponse( Envelope envelope, SoapResponse response )
     {
	    // Overridable hook that setResponse uses only for order-relation replies; by default it
	    // decodes them with the same ResponseCodec as the notification replies.
	    return ResponseCodec.apply(envelope, response);
     }
    
	/**
	 * 수신된 응답 메시지의 명령에 따라 내용을 환경 객체에 수록한다.
	 * @param envelope 프로토콜 변환 데이터 요소
	 * @param packet 변환된 메시지 객체
	 * @return 수신 성공 여부
	 */
	protected final boolean setResponse( Envelope envelope, Packet packet )
	{
		// The packet must be a SoapResponse. Returns false for an empty or unsupported command,
		// otherwise whatever the chosen codec reports.
		String command;
		// The cast to SoapResponse throws if the packet is of another type.
		if ( ( command = ((SoapResponse)packet).getCommandName() ) == null || command.length( ) <= 0 )
		{
			Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "setResponse" ).append( " : " ).append( "fail to get command from packet !" ).toString( ),36028798092705792L );
			return false;
		}
		
		/**
		 * sendSmsResponse
		 * sendSmsLogoResponse
		 * sendSmsRingtoneResponse
		 */
		if ( command.equals( "sendSmsResponse" ) == true ||
				command.equals( "sendSmsLogoResponse" ) == true || 
					command.equals( "sendSmsRingtoneResponse" ) == true )
		{
			// The three SMS send replies share one codec.
			return SendSmsResponseCodec.apply(envelope, (SoapResponse)packet);
		}

		/**
		 * sendMessageResponse
		 */
		else if ( command.equals( "sendMessageResponse" ) == true )
		{
			// MMS send replies are decoded with the SMS send response codec as well.
			return SendSmsResponseCodec.apply(envelope, (SoapResponse)packet);
		}

		/**
		 * notifySmsReceptionResponse
		 */
		else if ( command.equals( "notifySmsReceptionResponse" ) == true )
		{
			// All four notification replies go through the generic ResponseCodec.
			return ResponseCodec.apply(envelope, (SoapResponse)packet);
			
		}

		/**
		 * notifyMessageReceptionResponse
		 */
		else if ( command.equals( "notifyMessageReceptionResponse" ) == true )
		{
			return ResponseCodec.apply(envelope, (SoapResponse)packet);
		}

		/**
		 * notifySmsDeliveryReceiptResponse
		 */
		else if ( command.equals( "notifySmsDeliveryReceiptResponse" ) == true )
		{
			return ResponseCodec.apply(envelope, (SoapResponse)packet);
		}
		/**
		 * notifyMessageDeliveryReceiptResponse
		 */
		else if ( command.equals( "notifyMessageDeliveryReceiptResponse" ) == true )
		{
			return ResponseCodec.apply(envelope, (SoapResponse)packet);
		}

		/**
		 * serviceConsumeNotifyReturn
		 */
		else if ( command.equals( "serviceConsumeNotifyReturn" ) == true || 
					command.equals( "serviceConsumeNotifyReturn" ) == true )
		{
			// The body is cast to ServiceResponseBody, so a body of another type throws
			// ClassCastException here.
			return ServiceResponseCodec.apply(envelope, (ServiceResponseBody)((SoapResponse)packet).getBody());
		}
		
		/**
		 * notifyManagementInfoReturn
		 */
		else if ( command.equals( "notifyManagementInfoReturn" ) == true || 
					command.equals( "notifyManagementInfoReturn" ) == true )
		{
			return ServiceResponseCodec.apply(envelope, (ServiceResponseBody)((SoapResponse)packet).getBody());
		}
		/**
		 * orderRelationUpdateNotifyReturn
		 */
		else if ( command.equals( "orderRelationUpdateNotifyReturn" ) || 
					command.equals( "orderRelationUpdateNotifyReturn" ) ||
					command.equals( "subscriptionUpdateNotifyResponse" ) ||
					command.equals( "orderRelationUpdateNotifyResponse" ) )
		{
			// Routed through checkResponse so a subclass can change how order-relation replies are
			// read.
			return this.checkResponse(envelope, (SoapResponse)packet);
		}

		/**
		 * spWithdrawSubscriptionReturn
		 */
		else if ( command.equals( "spWithdrawSubscriptionReturn" ) || 
					command.equals( "spWithdrawSubscriptionReturn" ) ||
					command.equals( "withdrawSubscriptionResponse" ) )
		{
			// Withdraw replies use the service response codec on the body, like the consume and
			// management replies.
			return ServiceResponseCodec.apply(envelope, (ServiceResponseBody)((SoapResponse)packet).getBody());
		}
		
		/**
		 * modifyUserNumberResponse
		 */
		else if ( command.equals( "modifyUserNumberResponse" ) )
		{
			// modifyUserNumberResponse is decoded the same way as the withdraw replies.
			return ServiceResponseCodec.apply(envelope, (ServiceResponseBody)((SoapResponse)packet).getBody());
		}

		/**
		 * Fault
		 */
		else if ( command.equals( "Fault" ) == true )
		{
			// A SOAP fault is mapped onto the envelope by applyFault, and its result is returned
			// as the success flag.
			return ResponseCodec.applyFault(envelope, (SoapResponse)packet);
		}
		
		else
		{
			Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "setResponse" ).append( " : " ).append( "command(" ).append( command ).append( ") not supported !" ).toString( ),36028798092705792L );
		}

		// Reached only after an unsupported command was logged.
		return false;
	}

	private SoapResponse buildResponse( SoapRequest message )
	{
		SoapResponse packet;
		// The subclass must return a packet here, since it is dereferenced on the next line; the
		// base getParlayResponse returns null.
		packet = this.getParlayResponse( true );
		packet.setTransactionId( message.getTransactionId( ) );
		String headerId;
		headerId = message.getHeaderId( );
		
		EnvelopeBase envelope;
		SoapHeader header;
	    // The header id is copied only when the reply has both an envelope and a header; otherwise
	    // it is dropped.
	    if ( ( envelope = (EnvelopeBase)packet.getEnvelope( ) ) != null && ( header = envelope.getHeader( ) ) != null )
	    {
	    	header.headerId = headerId;
	    }

		// Error code and text, service id and correlation id are taken from the request so the
		// reply matches it.
		packet.setErrorCode( message.getErrorCode( ) );
		packet.setErrorText( message.getErrorText( ) );
		packet.setServiceId( message.getServiceId( ) );
		packet.setCorrelationId( message.getCorrelationId( ) );
		return packet;
	}

	/**
	 * 응답 메시지 객체를 생성한다.
	 * @param normal 정상 경로 처리 유무
	 * @return 응답 메시지 객체
	 */
	protected SoapResponse getParlayResponse( boolean normal )
	{
		// Base hook: logs and returns null, which makes getResponse return null on every path that
		// uses it. getResponse passes true only through buildResponse for send replies, and false
		// for faults, notifications and service replies.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getParlayResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>SendSmsResponseBase</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected SendSmsResponseBase getSendSmsResponse()
	{
		// Every response-body hook in this class logs and returns null. getResponse writes into
		// the returned object at once, so a subclass that supports a command must override its
		// hook to return an object.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>SendSmsLogoResponseBase</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected SendSmsLogoResponseBase getSendSmsLogoResponse()
	{
		// Used for sendSmsLogo replies; getResponse sets its transactionId and receiptId.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsLogoResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>SendSmsRingtoneResponseBase</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected SendSmsRingtoneResponseBase getSendSmsRingtoneResponse()
	{
		// Used for sendSmsRingtone replies; getResponse sets its transactionId and receiptId.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendSmsRingtoneResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>NotifySmsReceptionResponseBase</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected NotifySmsReceptionResponseBase getNotifySmsReceptionResponse()
	{
		// Used for notifySmsReception replies, which are sent as-is without added fields.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifySmsReceptionResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>NotifySmsDeliveryReceiptResponseBase</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected NotifySmsDeliveryReceiptResponseBase getNotifySmsDeliveryReceiptResponse()
	{
		// Used for notifySmsDeliveryReceipt replies, sent without added fields.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifySmsDeliveryReceiptResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}
	
	/**
	 * <code>ServiceResponseBody</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected ServiceResponseBody getNotifyManagementInfoResponse( )
	{
		// getResponse fills status and serviceId in the returned body.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyManagementInfoResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ServiceResponseBody</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected ServiceResponseBody getServiceConsumeNotifyResponse( )
	{
		// getResponse fills status and serviceId in the returned body.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getServiceConsumeNotifyResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ServiceResponseBody</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected ServiceResponseBody getOrderRelationUpdateNotifyResponse( )
	{
		// Used for every order-relation and subscription update reply name; status and serviceId
		// are filled in.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getOrderRelationUpdateNotifyResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ServiceResponseBody</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected ServiceResponseBody getWithdrawSubscriptionResponse( )
	{
		// Used for all three withdraw command names.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getWithdrawSubscriptionResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}

	/**
	 * <code>ServiceResponseBody</code> 메시지 객체를 반환한다.
	 * @return 응답 메시지 객체
	 */
	protected ServiceResponseBody getModifyUserNumberResponse( )
	{
		// getResponse fills status and serviceId in the returned body.
		Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getModifyUserNumberResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
		return null;
	}
    
    /**
     * <code>SendMessageResponse</code> 메시지 객체를 반환한다.
     * @return 응답 메시지 객체
     */
    protected SendMessageResponseBase getSendMmsResponse( )
    {
        // Used for sendMessage replies; getResponse sets its transactionId and receiptId.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getSendMmsResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;

	}

    /**
     * <code>NotifyMessageReceptionResponseBase</code> 메시지 객체를 반환한다.
     * @return 응답 메시지 객체
     */
    protected NotifyMessageReceptionResponseBase getNotifyMmsReceptionResponse( )
    {
        // Used for notifyMessageReception replies, sent without added fields.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyMmsReceptionResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;
    }

    /**
     * <code>NotifyMessageDeliveryReceiptResponse</code> 메시지 객체를 반환한다.
     * @return 응답 메시지 객체
     */
    protected NotifyMessageDeliveryReceiptResponseBase getNotifyMmsDeliveryReceiptResponse( )
    {
        // Used for notifyMessageDeliveryReceipt replies, sent without added fields.
        Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getNotifyMmsDeliveryReceiptResponse" ).append( " : " ).append( "function not supported !" ).toString( ),36028798092705792L );
        return null;
    }
    
	/**
     * 수신된 Parlay 요청에 대한 응답 메시지 객체를 생성하여 반환한다.
     * 요청 상태가 정상이 아니거나 처리에 실패하면 Fault 응답을 만든다.
	 * @param packet 수신된 Parlay 요청 메시지
	 * @return Parlay 응답 메시지 객체
	 */
	protected final Packet getResponse( Packet packet )
	{
		SoapResponse packetOut;
		SoapRequest parlayMessage;
		// The packet must be a SoapRequest or the cast throws.
		parlayMessage = (SoapRequest)packet;
		
		String command;
		if ( ( command = parlayMessage.getCommandName( ) ) == null || command.length( ) <= 0 )
        {
        	Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getResponse" ).append( " : " ).append( "invalid parlay command !" ).toString( ),36028798092705792L );
            return null;
        }
		
		// A non-zero status, such as the 1 set for prohibited requests, short-circuits so
		// handleRequest is not called; either case yields a fault with INVALID_REQUEST.
		if ( parlayMessage.status != 0 || this.handleRequest( parlayMessage ) == false )
		{
			ServiceFault serviceFault;
			serviceFault = new ServiceFault( );
			serviceFault.setDetail( FaultDetails.INVALID_REQUEST );
			// If no fault packet is available packetOut stays null and null is returned.
			if ( ( packetOut = this.getParlayResponse( false ) ) != null )
			{
				packetOut.setBody( serviceFault );
			}
		}
		else
		{
			/**
			 * sendSms
			 */
			if ( command.equals( "sendSms" ) == true )
			{
				SendSmsResponseBase sendSmsResponse;
				sendSmsResponse = this.getSendSmsResponse( );
				// The id is the one newRequest issued last, normally during getMessage for this
				// request; the same hex value was used as the envelope's message id.
				sendSmsResponse.transactionId = Hex.toHex( this.lastTransactionId );
				SendSmsRequest requestBody;
				ReceiptRequest receiptRequest;
				// The receipt id is filled only when the request body exists and carries a receipt
				// request; otherwise it is left as the hook created it.
				if ( ( requestBody = (SendSmsRequest)parlayMessage.getBody( ) ) != null && ( receiptRequest = requestBody.receiptRequest ) != null )
				{
					sendSmsResponse.receiptId = receiptRequest.correlator;
				}
			
				// Send replies use buildResponse, so they also carry the request's transaction,
				// header, error, service and correlation ids.
				if ( ( packetOut = this.buildResponse( parlayMessage ) ) != null )
				{
					packetOut.setBody( sendSmsResponse );
				}
			}

			/**
			 * sendMessage
			 */
			else if ( command.equals( "sendMessage" ) == true )
			{
				SendMessageResponseBase sendmmsResponse;
				sendmmsResponse = this.getSendMmsResponse( );
				sendmmsResponse.transactionId = Hex.toHex( this.lastTransactionId );
				SendSmsRequest requestBody;
				ReceiptRequest receiptRequest;
		    	// The sendMessage body is cast to SendSmsRequest as well; a body of another type
		    	// throws ClassCastException.
		    	if ( ( requestBody = (SendSmsRequest)parlayMessage.getBody( ) ) != null && ( receiptRequest = requestBody.receiptRequest ) != null )
		    	{
		    		sendmmsResponse.receiptId = receiptRequest.correlator;
		    	}
		    	
				if ( ( packetOut = this.buildResponse( parlayMessage ) ) != null )
				{
					packetOut.setBody( sendmmsResponse );
				}
			}
			/**
			 * sendSmsLogo
			 */
			else if ( command.equals( "sendSmsLogo" ) == true )
			{
				SendSmsLogoResponseBase sendSmsLogoResponse;
				sendSmsLogoResponse = this.getSendSmsLogoResponse( );
				sendSmsLogoResponse.transactionId = Hex.toHex( this.lastTransactionId );
				SendSmsRequest requestBody;
				ReceiptRequest receiptRequest;
				if ( ( requestBody = (SendSmsRequest)parlayMessage.getBody( ) ) != null && ( receiptRequest = requestBody.receiptRequest ) != null )
				{
					sendSmsLogoResponse.receiptId = receiptRequest.correlator;
				}
				
				if ( ( packetOut = this.buildResponse( parlayMessage ) ) != null )
				{
					packetOut.setBody( sendSmsLogoResponse );
				}
			}

			/**
			 * sendSmsRingtone
			 */
			else if ( command.equals( "sendSmsRingtone" ) == true )
			{
				SendSmsRingtoneResponseBase sendSmsRingtoneResponse;
				sendSmsRingtoneResponse = this.getSendSmsRingtoneResponse( );
				sendSmsRingtoneResponse.transactionId = Hex.toHex( this.lastTransactionId );
				SendSmsRequest requestBody;
				ReceiptRequest receiptRequest;
				if ( ( requestBody = (SendSmsRequest)parlayMessage.getBody( ) ) != null && ( receiptRequest = requestBody.receiptRequest ) != null )
				{
					sendSmsRingtoneResponse.receiptId = receiptRequest.correlator;
				}
				
				if ( ( packetOut = this.buildResponse( parlayMessage ) ) != null )
				{
					packetOut.setBody( sendSmsRingtoneResponse );
				}
			}

			/**
			 * notifySmsReception
			 */
			else if ( command.equals( "notifySmsReception" ) == true )
			{
				NotifySmsReceptionResponseBase notifySmsReceptionResponse;
				notifySmsReceptionResponse = this.getNotifySmsReceptionResponse( );
				// Notification replies come from getParlayResponse(false) and get none of the ids
				// that buildResponse copies.
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( notifySmsReceptionResponse );
				}
			}

			/**
			 * notifyMessageReception
			 */
			else if ( command.equals( "notifyMessageReception" ) )
			{
				NotifyMessageReceptionResponseBase notifyMessageReceptionResponse;
				notifyMessageReceptionResponse = this.getNotifyMmsReceptionResponse( );
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( notifyMessageReceptionResponse );
				}
			}
			
			/**
			 * notifySmsDeliveryReceipt
			 */
			else if ( command.equals( "notifySmsDeliveryReceipt" ) == true )
			{
				NotifySmsDeliveryReceiptResponseBase notifysmsdeliveryreceiptResponse;
				notifysmsdeliveryreceiptResponse = this.getNotifySmsDeliveryReceiptResponse( );
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( notifysmsdeliveryreceiptResponse );
				}
			}

			/**
			 * notifyMessageDeliveryReceipt
			 */
			else if ( command.equals( "notifyMessageDeliveryReceipt" ) )
			{
				NotifyMessageDeliveryReceiptResponseBase notifyMessageDeliveryReceiptResponse;
				notifyMessageDeliveryReceiptResponse = this.getNotifyMmsDeliveryReceiptResponse( );
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( notifyMessageDeliveryReceiptResponse );
				}
			}

			/**
			 * serviceConsumeNotifyReq
			 */
			else if ( command.equals( "serviceConsumeNotifyReq" ) == true ||
					command.equals( "serviceConsumeNotifyReqPara" ) == true )
			{
				ParlayRequest serviceRequest;
				// The body cast throws if the body is not a ParlayRequest; a null body only leaves
				// serviceId null.
				serviceRequest = (ParlayRequest)parlayMessage.getBody( );
				ServiceResponseBody serviceConsumeNotifyResponse;
				serviceConsumeNotifyResponse = this.getServiceConsumeNotifyResponse( );
				// Only status 0 reaches this branch, so the copied status is 0.
				serviceConsumeNotifyResponse.status = parlayMessage.status;
				// serviceId comes from the request's productId, or null when the request has no
				// body.
				serviceConsumeNotifyResponse.serviceId = serviceRequest != null ? serviceRequest.productId : null;
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( serviceConsumeNotifyResponse );
				}
			}
			
			/**
			 * notifyManagementInfoReq
			 */
			else if ( command.equals( "notifyManagementInfoReq" ) == true ||
						command.equals( "notifyManagementInfoReq" ) == true )
			{
				ParlayRequest serviceRequest;
				serviceRequest = (ParlayRequest)parlayMessage.getBody( );
				ServiceResponseBody notifyManagementInfoResponse;
				notifyManagementInfoResponse = this.getNotifyManagementInfoResponse( );
				notifyManagementInfoResponse.status = parlayMessage.status;
				// Same filling as for the consume notification: status 0 and the request's
				// productId.
				notifyManagementInfoResponse.serviceId = serviceRequest != null ? serviceRequest.productId : null;
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( notifyManagementInfoResponse );
				}
			}

			/**
			 * orderRelationUpdateNotifyReq
			 */
			else if ( command.equals( "orderRelationUpdateNotifyReq" ) == true ||
						command.equals( "orderRelationUpdateNotifyReq" ) == true ||
							command.equals( "subscriptionUpdateNotifyRequest" ) == true ||
								command.equals( "orderRelationUpdateNotifyRequest" ) == true )
			{
				ParlayRequest serviceRequest;
				serviceRequest = (ParlayRequest)parlayMessage.getBody( );
				ServiceResponseBody orderRelationUpdateNotifyResponse;
				orderRelationUpdateNotifyResponse = this.getOrderRelationUpdateNotifyResponse( );
				// Every order-relation and subscription update name shares this reply, with status
				// 0.
				orderRelationUpdateNotifyResponse.status = parlayMessage.status;
				orderRelationUpdateNotifyResponse.serviceId = serviceRequest != null ? serviceRequest.productId : null;
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( orderRelationUpdateNotifyResponse );
				}
			}
			
			/**
			 * spWithdrawSubscriptionReq
			 */
			else if ( command.equals( "spWithdrawSubscriptionReq" ) == true ||
						command.equals( "spWithdrawSubscriptionReqPara" ) == true ||
							command.equals( "withdrawSubscriptionRequest" ) == true )
			{
				ParlayRequest serviceRequest;
				serviceRequest = (ParlayRequest)parlayMessage.getBody( );
				ServiceResponseBody withdrawSubscriptionResponse;
				withdrawSubscriptionResponse = this.getWithdrawSubscriptionResponse( );
				// All three withdraw names build the same reply, with status 0 and the request's
				// productId.
				withdrawSubscriptionResponse.status = parlayMessage.status;
				withdrawSubscriptionResponse.serviceId = serviceRequest != null ? serviceRequest.productId : null;
				if ( ( packetOut = this.getParlayResponse( false ) ) != null )
				{
					packetOut.setBody( withdrawSubscriptionResponse );
				}
			}
			
			/**
			 * modifyUserNumberRequest
			 */
			else if ( command.equals( "modifyUserNumberRequest" ) == true )
			{
					ParlayRequest serviceRequest;
					serviceRequest = (ParlayRequest)parlayMessage.getBody( );
					ServiceResponseBody modifyUserNumberResponse;
					modifyUserNumberResponse = this.getModifyUserNumberResponse( );
					// Status 0 and the request's productId, as for the other service replies.
					modifyUserNumberResponse.status = parlayMessage.status;
					modifyUserNumberResponse.serviceId = serviceRequest != null ? serviceRequest.productId : null;
		        if ( ( packetOut = this.getParlayResponse( false ) ) != null )
		        {
		        	packetOut.setBody( modifyUserNumberResponse );
		        }
			}
			else 
			{
	        	Logger.log( new StringBuffer( ).append( "ParlayGateway(" ).append( this.getName( ) ).append( ")." ).append( "getResponse" ).append( " : " ).append( "invalid parlay request(" ).append( command ).append( ") !" ).toString( ),36028798092705792L );
	            // An unknown command gets no reply at all, not a fault.
	            return null;
			}
		}
		// packetOut is null when a getParlayResponse or buildResponse call returned null, and that
		// null is returned to the caller.
		if ( packetOut != null )
		{
			// The sequence, address (the session it came in on) and meta (HTTP version) are
			// copied so the reply pairs with its request.
			packetOut.sequence = parlayMessage.sequence;
			packetOut.setAddress( parlayMessage.getAddress( ) );
			packetOut.setMeta( parlayMessage.getMeta( ) );
		}
		return packetOut;
	}
}
