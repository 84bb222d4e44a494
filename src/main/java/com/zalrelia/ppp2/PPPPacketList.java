/*
 * Holds the options of a PPP configuration packet as a list of Option objects and converts them to
 * and from the packet body. encode serializes each option in insertion order and writes the
 * concatenated bytes as the body. decode splits the body into raw options, picks a concrete Option
 * class from the protocol (CCP, LCP or IPCP) and the option type, decodes it, and appends it to
 * the list. The lazily created vector is the shared state: it stays null until the first option is
 * added, and decode appends to it rather than replacing what is there.
 */
package com.zalrelia.ppp2;

import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ppp.options.AsyncControlCharacterMap;
import com.zalrelia.ppp.options.AddressControlCompression;
import com.zalrelia.ppp.options.AuthenticationProtocol;
import com.zalrelia.ppp.options.Callback;
import com.zalrelia.ppp.options.CCPCompressionType;
import com.zalrelia.ppp.options.MultilinkEndpointDiscriminator;
import com.zalrelia.ppp.options.FcsAlternatives;
import com.zalrelia.ppp.options.GeneralOption;
import com.zalrelia.ppp.options.IPAddressOption;
import com.zalrelia.ppp.options.IPAddresses;
import com.zalrelia.ppp.options.IPCompressionProtocol;
import com.zalrelia.ppp.options.LinkDiscriminator;
import com.zalrelia.ppp.options.MagicNumber;
import com.zalrelia.ppp.options.CCPMicrosoftPPC;
import com.zalrelia.ppp.options.MultilinkMaxReceiveReconstructedUnit;
import com.zalrelia.ppp.options.MaximumReceiveUnit;
import com.zalrelia.ppp.options.Option;
import com.zalrelia.ppp.options.CCPCompressionOUI;
import com.zalrelia.ppp.options.PrimaryDNSServerAddress;
import com.zalrelia.ppp.options.PrimaryNBNSServerAddress;
import com.zalrelia.ppp.options.PFCompression;
import com.zalrelia.ppp.options.SecondaryDNSServerAddress;
import com.zalrelia.ppp.options.SecondaryNBNSServerAddress;
import com.zalrelia.ppp.options.SelfDescribingPad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class PPPPacketList extends ControlPacket {
	/**
	 * Elements are Option instances in the order they were added or decoded; null until the first
	 * addPacket.
	 */
	private Vector packets;

	public PPPPacketList(int protocol, int code, int identifier) {
		super(protocol,code,identifier);
	}

	public PPPPacketList(ControlPacket packet) {
		super(packet);
	}

	/**
	 * Empties and drops the option list after the frame's own cleanup.
	 */
	public void finalize() {
		super.finalize();
		if (packets != null) {
			packets.removeAllElements();
			packets = null;
		}
	}

	/**
	 * Returns null, not an empty enumeration, when no option was ever added.
	 */
	public final Enumeration getPackets() {
		return (packets != null ? packets.elements() : null);
	}

	/**
	 * IpcpService's name for getPackets.
	 */
	public final Enumeration options() { return getPackets(); }

	/**
	 * IpcpService's name for addPacket.
	 */
	public final void addOption(Option option) { addPacket(option); }

	/**
	 * Creates the vector on first use; duplicates and repeated option types are kept as separate
	 * entries.
	 */
	public final void addPacket(Option packet) {
		if (packets == null) packets = new Vector();
		packets.addElement(packet);
	}

	/**
	 * Each option encodes itself before being serialized into the in-memory stream, so option
	 * fields set after addPacket are still picked up.
	 */
	public final void encode() throws PacketException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			Option option;
			// Null entries are skipped, and a null list yields an empty body.
			for (int i=0; packets != null && i<packets.size(); i++) {
				if ((option = (Option)packets.elementAt(i)) != null) {
					option.encode();
					option.writeTo(dos);
				}
			}
			dos.close();
			baos.close();
			// The whole option block is written as the body in one call; with no options this is a
			// zero-length array.
			writeBytes(baos.toByteArray());
		} catch(IOException exception) {
			// Stream failures are rethrown as PacketException carrying only the message.
			throw new PacketException(exception.getMessage());
		}
	}

	/**
	 * A null or empty body leaves the list untouched. Otherwise options are read until the stream
	 * is exhausted, so the body must be an exact sequence of whole options.
	 */
	public final void decode() throws PacketException {
		byte[] data;
		if ((data = readBytes()) != null && data.length > 0) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				Option rawOption;
				Option option;
				while(dis.available() > 0) {
					// A generic Option reads the raw type and data first, and the concrete class
					// is then built from it.
					rawOption = new Option();
					rawOption.readFrom(dis);
					// pick the option class by protocol and option type
					switch(protocol) {
					case 0x80fd : // CCP
						switch(rawOption.code) {
						case 0 : option = new CCPCompressionOUI(rawOption); break;
						case 1 :
						case 2 :
						case 3 :
						case 16 :
						case 17 :
						case 19 :
						case 20 :
						case 21 : option = new CCPCompressionType(rawOption); break;
						case 18 : option = new CCPMicrosoftPPC(rawOption); break;
						// Option types not named in a case fall back to GeneralOption, so unknown
						// options are kept rather than rejected. For example, under IPCP, type 129
						// becomes PrimaryDNSServerAddress and type 200 becomes GeneralOption.
						default : option = new GeneralOption(rawOption); break;
						}
						break;
					case 0xc021 : // LCP
						switch(rawOption.code) {
						case 1 : option = new MaximumReceiveUnit(rawOption); break;
						case 2 : option = new AsyncControlCharacterMap(rawOption); break;
						case 3 : option = new AuthenticationProtocol(rawOption); break;
						case 5 : option = new MagicNumber(rawOption); break;
						case 7 : option = new PFCompression(rawOption); break;
						case 8 : option = new AddressControlCompression(rawOption); break;
						case 9 : option = new FcsAlternatives(rawOption); break;
						case 10 : option = new SelfDescribingPad(rawOption); break;
						case 13 : option = new Callback(rawOption); break;
						case 17 : option = new MultilinkMaxReceiveReconstructedUnit(rawOption); break;
						case 19 : option = new MultilinkEndpointDiscriminator(rawOption); break;
						case 23 : option = new LinkDiscriminator(rawOption); break;
						default : option = new GeneralOption(rawOption); break;
						}
						break;
					case 0x8021 : // IPCP
						switch(rawOption.code) {
						case 1 : option = new IPAddresses(rawOption); break;
						case 2 : option = new IPCompressionProtocol(rawOption); break;
						case 3 : option = new IPAddressOption(rawOption); break;
						case 129 : option = new PrimaryDNSServerAddress(rawOption); break;
						case 130 : option = new PrimaryNBNSServerAddress(rawOption); break;
						case 131 : option = new SecondaryDNSServerAddress(rawOption); break;
						case 132 : option = new SecondaryNBNSServerAddress(rawOption); break;
						default : option = new GeneralOption(rawOption); break;
						}
						break;
					// Any other protocol throws on the first option, and no option from this body
					// is added.
					default :
						throw new PacketException("protocol(0x"+Hex.intToHex(protocol)+") not supported");
					}
					// The concrete option parses its own fields before being stored; a failure
					// here throws before the option is added.
					option.decode();
					addPacket(option);
				}
				dis.close();
				bais.close();
			} catch(IOException exception) {
				throw new PacketException(exception.getMessage());
			}
		}
	}

	/**
	 * The prefix names the packet kind in the header line, followed by each non-null option's own
	 * dump in list order.
	 */
	public final void dump(String prefix, PrintWriter writer) {
		writer.print(prefix);
		writer.println(".dump : show parameters !");
		Option option;
		for (int i=0; packets != null && i<packets.size(); i++) {
			if ((option = (Option)packets.elementAt(i)) != null) option.dump(writer);
		}
	}

}
