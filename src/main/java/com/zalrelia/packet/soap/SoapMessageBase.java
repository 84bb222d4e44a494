package com.zalrelia.packet.soap;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.model.Message;
import com.zalrelia.packet.command.CommandPacket;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.SoapHeader;

/**
 * The SOAP-over-HTTP packet of the Parlay dialects, request (SoapRequest) or response
 * (SoapResponse): its operation is the name of the body element, which the role tables of the
 * sessions check. The SP's codes travel in the envelope's header: the enterprise code as spId,
 * the account as spRevId, the service code as SAN, the product as productId, the digest
 * (nonce) as the password and the time stamp as timeStamp. Without a header they read as null and
 * are not set.
 */
public interface SoapMessageBase
  extends CommandPacket
{
  /** the envelope of the body, made on first use */
  public Envelope getMessageEnvelope();

  /** the body element of the envelope */
  public Message getBody();

  /** */
  public default EnvelopeBase getEnvelope() {
    return (EnvelopeBase )getMessageEnvelope();
  }

  /** the header of the envelope, null without one */
  private SoapHeader header() {
    EnvelopeBase envelope = getEnvelope();
    return ( envelope != null ) ? envelope.getHeader() : null;
  }

  /** */
  public default String getRole() {
    return getCommand();
  }

  /** */
  public default String getOperationName() {
    return getCommand();
  }

  /** */
  public default String getCommandName() {
    return getCommand();
  }

  public default String getAccount() {
    SoapHeader header = header();
    return ( header != null ) ? header.spRevId : null;
  }

  public default void setAccount( String account ) {
    SoapHeader header = header();
    if ( header != null ) header.spRevId = account;
  }

  public default String getEnterpriseCode() {
    SoapHeader header = header();
    return ( header != null ) ? header.spId : null;
  }

  public default void setEnterpriseCode( String code ) {
    SoapHeader header = header();
    if ( header != null ) header.spId = code;
  }

  public default String getServiceCode() {
    SoapHeader header = header();
    return ( header != null ) ? header.san : null;
  }

  public default void setServiceCode( String code ) {
    SoapHeader header = header();
    if ( header != null ) header.san = code;
  }

  public default String getProductId() {
    SoapHeader header = header();
    return ( header != null ) ? header.productId : null;
  }

  public default void setProductId( String productId ) {
    SoapHeader header = header();
    if ( header != null ) header.productId = productId;
  }

  /** */
  public default String getServiceId() {
    return getProductId();
  }

  /** */
  public default void setServiceId( String serviceId ) {
    setProductId( serviceId );
  }

  public default String getTransactionId() {
    SoapHeader header = header();
    return ( header != null ) ? header.transactionId : null;
  }

  public default void setTransactionId( String transactionId ) {
    SoapHeader header = header();
    if ( header != null ) header.transactionId = transactionId;
  }

  public default String getHeaderId() {
    SoapHeader header = header();
    return ( header != null ) ? header.headerId : null;
  }

  /** the digest the peer sent */
  public default String getNonce() {
    SoapHeader header = header();
    return ( header != null ) ? header.spPassword : null;
  }

  /** */
  public default void setDigest( String digest ) {
    SoapHeader header = header();
    if ( header != null ) header.spPassword = digest;
  }

  public default String getTimestamp() {
    SoapHeader header = header();
    return ( header != null ) ? header.timeStamp : null;
  }
}
