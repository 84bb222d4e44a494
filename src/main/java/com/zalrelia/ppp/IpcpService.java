/*
 * Negotiates IP addresses over a PPP link for one connection, sending configure requests that
 * carry the local address and answering the peer's configure and terminate requests. begin arms a
 * 5000 ms timer, and polling fireRequest then sends the first request at once and one more each
 * time the timer expires. When attempts reaches 4, the next poll marks the link terminated and
 * returns a TerminateRequest. processPacket answers requests and folds responses into shared flags
 * and addresses on the connection. The connection is marked negotiated only from fireRequest, once
 * the peer's request was acked and the peer acked ours, so it needs one more poll after the last
 * response.
 */
package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;
import com.zalrelia.packet.control.messages.CodeReject;
import com.zalrelia.packet.control.messages.ConfigureAck;
import com.zalrelia.packet.control.messages.ConfigureNak;
import com.zalrelia.packet.control.messages.ConfigureReject;
import com.zalrelia.packet.control.messages.ConfigureRequest;
import com.zalrelia.packet.control.messages.ControlCodes;
import com.zalrelia.packet.control.messages.TerminateAck;
import com.zalrelia.packet.control.messages.TerminateRequest;
import com.zalrelia.ppp.options.IPAddressOption;
import com.zalrelia.ppp.options.Option;
import com.zalrelia.ppp.options.PrimaryDNSServerAddress;
import com.zalrelia.ppp.options.SecondaryDNSServerAddress;

import java.util.Enumeration;
import java.util.Vector;

public final class IpcpService extends IpcpBase {

	/**
	 * Retry interval; reset each time a configure request is sent.
	 */
	private Timer timer = new Timer();

	/**
	 * Stays -1 until begin() runs, so fireRequest() sends no request before negotiation has
	 * started.
	 */
	private int attempts = -1;

	/**
	 * Set when a peer configure request is acked with no rejected options; nothing here clears it.
	 */
	private boolean ipAssigned;

	/**
	 * Overwritten by every ConfigureAck, so a later ack that fails the checks clears it again.
	 */
	private boolean peerAcked;

	/**
	 * Counts the peer configure requests handled without an exception, whether they were acked or
	 * rejected.
	 */
	private int configureCount;

	private boolean ackPending = false;

	/**
	 * Pre-incremented for each request sent, so the first one carries 1, and an ack must match the
	 * latest value.
	 */
	private int requestId;

	public IpcpService( PppPacketConnection connection ) {
		super( connection );
	}

	public void finalize() {
		connection = null;
		timer = null;
	}

	protected void begin() {
		// Zero makes the next fireRequest() send a request at once instead of waiting for the 5000
		// ms timer.
		attempts = 0;
		if ( timer != null ) {
			timer.start( 5000 );
		}
	}

	protected ControlPacket fireRequest() {
		ControlPacket result = null;

		// After termination or a peer ack, no more requests are built.
		if ( !connection.terminated && !peerAcked ) {
			// Trace: the sends happen at attempts 0, 1, 2 and 3, leaving it at 4, so the poll
			// after the fourth send terminates without waiting for the timer.
			if ( attempts > 3 ) {
				connection.terminated = true;

				Logger
						.log(
								"IPCPService.fireRequest : fail to negotiate ip address !",
								36029071896870912L );

				return new TerminateRequest( ++requestId );
			}

			if ( attempts == 0 || timer.expired() ) {
				// send config request
				attempts++;
				timer.reset();

				Logger
						.log(
								"IPCPService.preprocess : negotiate ip configuration !",
								4503874505277440L );

				ConfigureRequest conf = new ConfigureRequest( ++requestId );

				// configure ip address
				IPAddressOption ip = new IPAddressOption();
				// Uses the current local address, which a ConfigureNak may have replaced since the
				// last request.
				ip.address = connection.localAddress;
				conf.addOption( ip );

				result = conf;
			}
		}

		// Checked on every poll, even after termination, so a poll after both flags are set
		// records success.
		if ( ipAssigned && peerAcked ) {
			connection.negotiated = true;
		}

		return result;
	}

	private PPPPacketList processConfigureRequest(
		ConfigureRequest configure ) {
		PPPPacketList result = null;
		try {
			Vector accepted = new Vector();
			Vector rejected = new Vector();

			Option option = null;
			for ( Enumeration e = configure.options(); e != null
					&& e.hasMoreElements(); ) {
				option = ( Option ) e.nextElement();

				option.rewind();
				option.clear();

				if ( option.getClass() == IPAddressOption.class ) { // the DNS options are IPAddressOptions too
					// Taken from each IP address option as it is seen, with the last one winning;
					// it is kept even if another option causes the whole request to be rejected.
					connection.remoteAddress = ( ( IPAddressOption ) option ).address;

					accepted.addElement( option );
				}
				else {
					rejected.addElement( option );
				}
			}

			// Any unknown option makes the reply a ConfigureReject that lists only those options,
			// and ipAssigned is left unchanged. For example, a request with an address and a
			// primary DNS option is rejected listing only the DNS option.
			if ( rejected.size() > 0 ) {
				// Replies reuse the request's identifier so the peer can match them.
				result = new ConfigureReject( configure.identifier );
				for ( int i = 0; i < rejected.size(); i++ ) {
					result.addOption( ( Option ) rejected.elementAt( i ) );
				}
			}
			else {
				result = new ConfigureAck( configure.identifier );
				for ( int i = 0; i < accepted.size(); i++ ) {
					result.addOption( ( Option ) accepted.elementAt( i ) );
				}

				ipAssigned = true;
			}

			configureCount++;

			accepted.removeAllElements();
			rejected.removeAllElements();
		}
		catch ( Exception ex ) {
			Logger.log( "IPCPPService.processConfigureRequest : "
					+ ex.getMessage(), 36029071896870912L );
			Logger.log(
					"IPCPService.processConfigureRequest : unexpected exit !",
					36029071896870912L );
			result = null;
		}

		return result;
	}

	public ControlPacket processPacket( ControlPacket packet ) {
		ControlPacket result = null;

		if ( ControlCodes.isRequest( packet.code ) ) {
			// request
			if ( packet instanceof ConfigureRequest ) {
				result = processConfigureRequest( ( ConfigureRequest ) packet );
			}
			else if ( packet instanceof TerminateRequest ) {
				// terminate request
				TerminateRequest terminate = ( TerminateRequest ) packet;

				// Setting terminated stops fireRequest from sending more configure requests.
				connection.terminated = true;

				Logger
						.log(
								"IPCPService.processTerminateRequest : IPCP was terminated !",
								4503874505277440L );

				result = new TerminateAck( terminate.identifier );
				// The ack echoes the request's data unchanged.
				result.data = terminate.data;
			}
			else {
				Logger.log( "IPCPService.processRequest : request(0x"
						+ Hex.toHex( packet.code ) + ") not supported !",
						9007474132647936L );
			}
		}
		else if ( ControlCodes.isResponse( packet.code ) ) {

			if ( packet instanceof ConfigureAck ) {
				// configure ack
				ConfigureAck ack = ( ConfigureAck ) packet;

				boolean acked = true;
				// An ack for an older request still runs the option loop but cannot count as
				// acked.
				if ( ack.identifier != requestId ) {
					acked = false;
				}

				// only an ip address option matching the local address counts as acknowledged
				Option option = null;
				// With a matching identifier and no options, the ack counts as acked.
				for ( Enumeration e = ack.options(); e != null
						&& e.hasMoreElements(); ) {
					option = ( Option ) e.nextElement();
					// The DNS checks come ahead of the IPAddressOption branch, which the DNS types
					// would otherwise also reach.
					if ( option instanceof PrimaryDNSServerAddress ) {
						acked = false;
					}
					else if ( option instanceof SecondaryDNSServerAddress ) {
						acked = false;
					}
					else if ( option instanceof IPAddressOption ) {
						// peer acknowledge local address
						if ( connection.localAddress != ( ( IPAddressOption ) option ).address ) {
							acked = false;
						}
					}
					else {
						acked = false;
					}
				}

				peerAcked = acked;
			}
			else if ( packet instanceof ConfigureNak ) {
				// Adopts the peer's suggested values; the new local address goes out with the next
				// request when the timer expires.
				ConfigureNak nak = ( ConfigureNak ) packet;

				Option option = null;
				for ( Enumeration e = nak.options(); e != null
						&& e.hasMoreElements(); ) {
					option = ( Option ) e.nextElement();
					if ( option instanceof PrimaryDNSServerAddress ) {
						// reset primary dns server address
						connection.primaryDns = ( ( PrimaryDNSServerAddress ) option ).address;
					}
					else if ( option instanceof SecondaryDNSServerAddress ) {
						// reset secondary dns server address
						connection.secondaryDns = ( ( SecondaryDNSServerAddress ) option ).address;
					}
					else if ( option instanceof IPAddressOption ) {
						// reset client ip address
						connection.localAddress = ( ( IPAddressOption ) option ).address;
					}
				}
			}
			else if ( packet instanceof ConfigureReject ) {
				ConfigureReject reject = ( ConfigureReject ) packet;

				Option option = null;
				for ( Enumeration e = reject.options(); e != null
						&& e.hasMoreElements(); ) {
					option = ( Option ) e.nextElement();

					if ( option instanceof PrimaryDNSServerAddress ) {
						ackPending = false;
					}
					else if ( option instanceof SecondaryDNSServerAddress ) {
						ackPending = false;
					}
					else {
						// Any rejected option other than the two DNS types is only logged.
						Logger
								.log(
										"IPCPService.processConfigureReject : it is impossible !",
										36029071896870912L );
					}
				}
			}
			else if ( packet instanceof CodeReject ) {
				Logger
						.log(
								"IPCPService.processResponse : code was rejected !",
								36029071896870912L );
			}
			else {
				Logger.log( "IPCPService.processResponse : response(0x"
						+ Hex.toHex( packet.code ) + ") not supported !",
						9007474132647936L );
			}
		}
		else {
			// Codes that are neither requests nor responses are logged and get no reply.
			Logger.log( "IPCPService.processPacket : response(0x"
					+ Hex.toHex( packet.code ) + ") not supported !",
					9007474132647936L );
		}

		return result;
	}
}
