package com.zalrelia.ip;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.Packet;
import com.zalrelia.protocol.ip.option.IpOption;
import com.zalrelia.protocol.ip.option.IpOptionCodec;
import com.zalrelia.codec.InternetChecksum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * IPヘッダと、ペイロード(データ)を保持するパケットクラスです。<br>
 */
public class IpPacket extends Packet {

    /** IPヘッダのバッファ内でのオフセット */
    public int headerOffset;
    
    /** バージョン */
    private int version;
        
    /** internet header length */
    private int headerLength;
    
    /** type of service */
    private int typeOfService;
    
    /** total length */
    private int totalLength;
    
    /** identification(ID) */
    public int identification;
    
    /** ip control flags( 3bit), ip上位から順に DF, MF種別 */
    public int controlFlags;
    
    /** fragment offset(13bit) */
    private int fragmentOffset;
    
    /** time to live */
    private int timeToLive;
    
    /** protocol */
    public int protocol;
    
    /** header checkusm */
    private int checksum;
    
    /** checkusm が有効なら true, そうでないなら false */
    private boolean checksumOk;
    
    /** IPアドレス(送信元) */
    public int sourceAddress;

    /** IPアドレス(送信先) */
    public int destinationAddress;
    
    /** IP オプション */
    private Vector options;
    
    /********************************************************************************/
    
    /**
     * コンストラクタです。<br>
     */
    public IpPacket() {

        this(0);
    }

    /**
     * コンストラクタです。<br>
     */
    public IpPacket(int protocol) {

        this(protocol, 0);
    }

    /**
     * コンストラクタです。<br>
     */
    public IpPacket(int protocol, int linkType) {

        // Every non-copy constructor ends here, so the defaults are set in one place: version 4,
        // TTL 128, and zero TOS, flags and fragment offset.
        this(protocol, linkType, 0);
    }

    /**
     * コンストラクタです。<br>
     */
    private IpPacket(int protocol, int linkType, int dummy) {

        /* スーパークラスのメソッドを呼び出します */
        super(linkType, 0);
       
        /* プロトコル */
        this.protocol = protocol;
        
        /* バージョン */
        this.version = 4;
        
        /* コントロールフラグ */
        this.controlFlags = 0;
        
        /* type of service */
        this.typeOfService = 0;
        
        /* フラグメントオフセット */
        this.fragmentOffset = 0;
        
        /* Time to Live */
        this.timeToLive = 128;
    }
    
    /**
     * コンストラクタです。<br>
     * param other
     */
    public IpPacket(IpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super(other);

    	/* ip ヘッダバッファ内でのIPヘッダオフセット */
    	this.headerOffset = other.headerOffset;
    	
        /* バージョン */
        this.version = other.version;
        
        /* ヘッダ長 */
        this.headerLength = other.headerLength;

        /* type of service */
        this.typeOfService = other.typeOfService;
        
        /* 全体長 */
        this.totalLength = other.totalLength;
        
        /* ID */
        this.identification = other.identification;
        
        /* コントロールフラグ */
        this.controlFlags = other.controlFlags;
        
        /* フラグメントオフセット */
        this.fragmentOffset = other.fragmentOffset;
        
        /* Time to Live */
        this.timeToLive = other.timeToLive;
        
        /* プロトコル */
        this.protocol = other.protocol;
        
        /* ヘッダチェックサム */
        this.checksum = other.checksum;
        
        /* ヘッダチェックサムが有効なら true, そうでないなら false */
        this.checksumOk = other.checksumOk;
        
        /* IPアドレス(送信元) */
        this.sourceAddress = other.sourceAddress;
        
        /* IPアドレス(送信先) */
        this.destinationAddress = other.destinationAddress;
        
        /* IPオプション */
        this.options = (other.options != null) ? (Vector) other.options.clone() : null;
    }
    
    /* (非 Javadoc)
     * @see java.lang.Object#finalize()
     */
    public void finalize() {
        
        /* スーパークラスのメソッドを呼び出します */
        super.finalize();

        /* IPオプション */
        if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
        }
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#reset()
     */
    public void reset() {

        // reset sets protocol to 0, unlike the constructors, which take it as an argument. It must
        // be set again before encoding. options is dropped by reference without clearing the
        // Vector.
        super.reset();
        
    	/* ip ヘッダバッファ内でのIPヘッダオフセット */
    	this.headerOffset = 0;
    	
        /* バージョン */
        this.version = 4;
        
        /* ヘッダ長 */
        this.headerLength = 0;

        /* type of service */
        this.typeOfService = 0;
        
        /* 全体長 */
        this.totalLength = 0;
        
        /* ID */
        this.identification = 0;
        
        /* コントロールフラグ */
        this.controlFlags = 0;
        
        /* フラグメントオフセット */
        this.fragmentOffset = 0;
        
        /* Time to Live */
        this.timeToLive = 128;
        
        /* プロトコル */
        this.protocol = 0;
        
        /* ヘッダチェックサム */
        this.checksum = 0;
        
        /* ヘッダチェックサムが有効なら true, そうでないなら false */
        this.checksumOk = false;
        
        /* IPアドレス(送信元) */
        this.sourceAddress = 0;
        
        /* IPアドレス(送信先) */
        this.destinationAddress = 0;
        
        /* IPオプション */
        this.options = null;
    }

    /**
     * パケットから IP情報をコピーします。<br>
     * param other source
     */
    public final void copyFrom(IpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super.copyFrom(other);

    	/* ip ヘッダバッファ内でのIPヘッダオフセット */
    	this.headerOffset = other.headerOffset;
    	
        /* バージョン */
        this.version = other.version;
        
        /* ヘッダ長 */
        this.headerLength = other.headerLength;

        /* type of service */
        this.typeOfService = other.typeOfService;
        
        /* 全体長 */
        this.totalLength = other.totalLength;
        
        /* ID */
        this.identification = other.identification;
        
        /* コントロールフラグ */
        this.controlFlags = other.controlFlags;
        
        /* フラグメントオフセット */
        this.fragmentOffset = other.fragmentOffset;
        
        /* Time to Live */
        this.timeToLive = other.timeToLive;
        
        /* プロトコル */
        this.protocol = other.protocol;
        
        /* ヘッダチェックサム */
        this.checksum = other.checksum;
        
        /* ヘッダチェックサムが有効なら true, そうでないなら false */
        this.checksumOk = other.checksumOk;
        
        /* IPアドレス(送信元) */
        this.sourceAddress = other.sourceAddress;
        
        /* IPアドレス(送信先) */
        this.destinationAddress = other.destinationAddress;
        
        /* IPオプション */
        this.options = (other.options != null) ? (Vector) other.options.clone() : null;
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#encodeBody()
     */
    public void encodeBody() throws PacketException {

        int i;

        // When this runs, the buffer must hold only the payload. An empty buffer is rejected
        // because the header is built around existing data.
        if ((i = getLength()) <= 0) {
            throw new PacketException("invalid data size(" + i + ") of ip packet");
        }
        
        /* ペイロードとしてのバイナリデータ */
        final byte[] binary = new byte[i];
        
        // The payload is copied out first because the buffer is rewound and overwritten with the
        // header from its start.
        getBytes(0, binary);
        
        /* パケットをリセットします */
        seek(0);
        init(true, 0);
        
        /* saves current offset */
        this.headerOffset = position();
        
        /* extract parameters to build ip packet */
        i = this.version & 0x0F;
        // Version goes in the high nibble and IHL in the low one; version 4 with IHL 5 gives 0x45.
        // headerLength is still the old value here and is patched once the header size is known.
        i = (i << 4) & 0xF0;

        int j = this.headerLength & 0x0F;
        j = (j      ) & 0x0F;
        
        writeByte((byte)(i | j));
        
        /* type of service */
        writeByte((byte) this.typeOfService);
        
        /* total length of IP header and data */
        writeShort(this.totalLength);
        
        /* identification */
        writeShort(this.identification);
        
        /* control flags and fragment offset */
        i = this.controlFlags & 0x07;
        // Flags fill the top 3 bits of the 16-bit word and the fragment offset the low 13. For
        // example, flags 2 (the bit dump shows as don't fragment) with offset 0 gives 0x4000.
        i = (i << 13) & 0xE000;
        
        j = this.fragmentOffset & 0x1FFF;
        j = (j      ) & 0x1FFF;

        writeShort(i | j);
        
        /* time to live */
        writeByte((byte) this.timeToLive);
        
        /* protocol */
        writeByte((byte) this.protocol);
        
        /* putting zero to checksum field */
        writeShort(0);
        
        /* source address */
        writeInt(this.sourceAddress);
            
        /* destination address */
        writeInt(this.destinationAddress);
                
        /* options */
        if (this.options != null && this.options.size() > 0) {
            // The IHL computed below drops any remainder of headerSize / 4. Encoded options
            // therefore need to be a multiple of 4 bytes; for example, 20 + 4 gives IHL 6.
            final byte[] bytes = IpOptionCodec.encode(this.options);
            writeBytes(bytes);
        }
        
        /* caluculates total length of ip header */
        final int headerSize = size();
        
        /* append the payload after the header */
        writeBytes(binary);
        
        // total length is header plus payload, e.g. 20 + 100 = 120. putShort keeps only the low 16
        // bits, so a sum over 65535 does not survive.
        this.totalLength = headerSize + binary.length;
        // IHL counts 32-bit words: 20 >> 2 = 5. Only 4 bits are stored, so 15 words (60 bytes) is
        // the largest header that encodes correctly.
        this.headerLength = headerSize >> 2;
        
        /* sets parameters */
        i = this.version & 0x0F;
        i = (i << 4) & 0xF0;

        j = this.headerLength & 0x0F;
        j = (j      ) & 0x0F;
        
        // Rewrites the first header byte now that the real IHL is known.
        putByte(this.headerOffset, (byte)(i | j));
        
        /* total length of IP header and data */
        putShort((this.headerOffset + 2), (short) this.totalLength);

        /* checksum field */

        this.checksumOk = true;
        // The checksum is taken after IHL and total length are patched, while its own field is
        // still 0. It sums from buffer index 0, not headerOffset, so the header must start at the
        // buffer's start.
        this.checksum = InternetChecksum.computeChecksum(getBuffer(), 0, headerSize);
        
        // Offset 10 is the header's checksum field.
        putShort((this.headerOffset + 10), (short) this.checksum);
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#decodeBody()
     */
    public void decodeBody() throws PacketException {
        
        /* saves current offset */
        this.headerOffset = position();

        /* internet header length and payload length */
        this.version = readUnsignedByte();
        
        // The first byte holds both values. IHL is taken from the low nibble before version is
        // shifted down.
        this.headerLength = this.version;
        this.headerLength = (this.headerLength) & 0xF;
        // Fewer than 5 words (20 bytes) cannot hold the fixed header fields read below. The
        // version number itself is not checked.
        if (this.headerLength < 5) {
            throw new PacketException("invalid internal header length(" + this.headerLength + ")");
        }
        
        this.version = this.version >> 4;
        this.version = this.version & 0xF;
        
        /* type of service */
        this.typeOfService = readUnsignedByte();
            
        /* total length of data */
        this.totalLength = readUnsignedShort();
        // readUnsignedShort already yields 0–65535, so this mask and the ones like it leave the
        // value unchanged.
        this.totalLength = (this.totalLength) & 0xFFFF;

        /* id */
        this.identification = readUnsignedShort();
        this.identification = (this.identification) & 0xFFFF;
        
        /* control flags and fragment offset */
        this.fragmentOffset = readUnsignedShort();
        this.fragmentOffset = this.fragmentOffset & 0xFFFF;
        
        // Splits the word: the top 3 bits are flags and the low 13 are the offset. 0x4000 gives
        // flags 2 and offset 0. The offset is kept in its raw units, without scaling.
        this.controlFlags = this.fragmentOffset;
        this.controlFlags = this.controlFlags >> 13;
        this.controlFlags = this.controlFlags & 0x07;
        
        this.fragmentOffset = this.fragmentOffset & 0x1FFF;
        
        /* time to live */
        this.timeToLive = readUnsignedByte();
        
        /* protocol */
        this.protocol = readUnsignedByte();

        /* checksum */
        this.checksum = readUnsignedShort();
        this.checksum = this.checksum & 0xFFFF;
        
        /* source IP address */
        this.sourceAddress = readInt();
        
        /* destination IP address */
        this.destinationAddress = readInt();
        
        /* options */
        // Options fill IHL - 5 words; IHL 6 means 4 bytes. With IHL 5 there are none.
        this.options = null;
        if (this.headerLength > 5) {
            final byte[] bytes = readBytes((this.headerLength - 5) << 2);
            this.options = IpOptionCodec.decode(bytes);
        }

        /* communicates coming checksum field for verrification */
        if (this.checksum != 0) {
            
            /* calculates checkusm field to verify */
            final byte[] bytes = new byte[position() - this.headerOffset];
            // A received checksum of 0 skips verification and leaves checksumOk unchanged.
            // Otherwise, the bytes from headerOffset up to the current position are copied,
            // covering the fixed header plus options.
            getBytes(this.headerOffset, bytes);
            
            /* putting zero to checksum field */
            bytes[11] = 0;
            // Bytes 10 and 11 are the checksum field. They are zeroed so the recomputation matches
            // how encodeBody summed the header.
            bytes[10] = 0;
            
            // Only a received checksum equal to the recomputed one counts as good.
            this.checksumOk = (this.checksum == InternetChecksum.computeChecksum(bytes, 0, bytes.length));
        }
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        
        /* スーパークラスのメソッドを呼び出します */
        super.writeExternal(out);

    	/* ip ヘッダバッファ内でのIPヘッダオフセット */
    	out.writeInt(this.headerOffset);
    	
        /* バージョン */
        out.writeInt(this.version);
        
        /* ヘッダ長 */
        out.writeInt(this.headerLength);

        /* type of service */
        out.writeInt(this.typeOfService);
        
        /* 全体長 */
        out.writeInt(this.totalLength);
        
        /* ID */
        out.writeInt(this.identification);
        
        /* フラグメントオフセット */
        out.writeInt(this.fragmentOffset);

        /* control flags */
        out.writeInt(this.controlFlags);
        
        /* Time to Live */
        out.writeInt(this.timeToLive);
        
        /* プロトコル */
        out.writeInt(this.protocol);
        
        /* ヘッダチェックサム */
        out.writeInt(this.checksum);
        
        /* ヘッダチェックサムが有効なら true, そうでないなら false */
        out.writeBoolean(this.checksumOk);
        
        /* IPアドレス(送信元) */
        out.writeInt(this.sourceAddress);
        
        /* IPアドレス(送信先) */
        out.writeInt(this.destinationAddress);
        
        /* IPオプションサイズ */
        out.writeInt(this.options != null ? this.options.size() : 0);

        /* IPオプション */
        for(int i = 0; this.options != null && i < this.options.size(); ++i) {
            // The option count is written before the entries so readExternal knows how many to
            // read. Every field here must stay in the same order as in readExternal.
            ObjectSerializer.write(out, this.options.elementAt(i));
        }
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException {

        /* スーパークラスのメソッドを呼び出します */
        super.readExternal(in);

    	/* ip ヘッダバッファ内でのIPヘッダオフセット */
    	this.headerOffset = in.readInt();
    	
        /* バージョン */
        this.version = in.readInt();
        
        /* ヘッダ長 */
        this.headerLength = in.readInt();

        /* type of service */
        this.typeOfService = in.readInt();
        
        /* 全体長 */
        this.totalLength = in.readInt();
        
        /* ID */
        this.identification = in.readInt();

        /* フラグメントオフセット */
        this.fragmentOffset = in.readInt();

        /* control flags */
        this.controlFlags = in.readInt();
        
        /* Time to Live */
        this.timeToLive = in.readInt();
        
        /* プロトコル */
        this.protocol = in.readInt();
        
        /* ヘッダチェックサム */
        this.checksum = in.readInt();
        
        /* ヘッダチェックサムが有効なら true, そうでないなら false */
        this.checksumOk = in.readBoolean();
        
        /* IPアドレス(送信元) */
        this.sourceAddress = in.readInt();
        
        /* IPアドレス(送信先) */
        this.destinationAddress = in.readInt();
        
        /* IPオプションサイズ */
        final int size = in.readInt();
        
        /* IPオプション */
        if(size > 0) {
            
            this.options = new Vector();
            
            for(int i = 0; i < size; ++i) {
                
                final IpOption option = (IpOption) Deserializer.read(in);
                // Null entries are skipped, so the Vector may end up with fewer elements than the
                // count that was read.
                if(option != null) {
                    this.options.addElement(option);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#dump(java.io.PrintWriter)
     */
    public void dump(PrintWriter out) {

        final StringBuffer sb = new StringBuffer();

        sb.append("IPPacket.dump : show parameters !").append(Constants.NEWLINE);
        
        /* version */
        sb.append("\tversion = 0x").append(Hex.encode((byte) this.version)).append(Constants.NEWLINE);

        /* header length */
        sb.append("\tinternal_header_length = ").append(this.headerLength).append(Constants.NEWLINE);

        /* type of service */
        sb.append("\ttype_of_service = 0x").append(Hex.encode((byte) this.typeOfService)).append(Constants.NEWLINE);
        sb.append("\t  (");
        
        /* type of service */
        {
            final StringBuffer sub = new StringBuffer();
            int tos = this.typeOfService;
            
            // The top 3 TOS bits are precedence. All eight values have a case, so the default is
            // never reached.
            switch ((tos >> 5) & 0x07) {
            case 0 : sub.append("routine"); break;
            case 1 : sub.append("priority"); break;
            case 2 : sub.append("immediate"); break;
            case 3 : sub.append("flash"); break;
            case 4 : sub.append("flash override"); break;
            case 5 : sub.append("CRITIC/ECP"); break;
            case 6 : sub.append("internetwork control"); break;
            case 7 : sub.append("network control"); break;
            default : break;
            }
            
            // 0x10 marks delay, 0x08 throughput and 0x04 reliability; bits 0x02 and 0x01 are not
            // shown.
            sub.append(",").append(((tos & 0x10) != 0) ? "low" : "normal").append(" delay");
            sub.append(",").append(((tos & 0x08) != 0) ? "high" : "normal").append(" throughput");
            sub.append(",").append(((tos & 0x04) != 0) ? "high" : "normal").append(" relibility");
            
            sb.append(sub.toString());
        }
        sb.append(")").append(Constants.NEWLINE);
        
        /* total length of ip header and data */
        sb.append("\ttotal_length = ").append(this.totalLength).append(Constants.NEWLINE);
        
        /* identification */
        sb.append("\tidentification = 0x").append(Hex.encode((short) this.identification)).append(Constants.NEWLINE);
        
        /* flags */
        sb.append("\tcontrol_flags = 0x").append(Hex.encode((byte) this.controlFlags)).append(" (");
        
        {
            final StringBuffer sub = new StringBuffer();
            // These are the 3-bit flags from decode: 0x02 is don't fragment, 0x01 is more
            // fragments, and 0x04 is not shown.
            int flags = this.controlFlags;
            
            /* don't fragment flag */
            sub.append(((flags & 0x02) != 0) ? "don't" : "may").append(" fragment");
            sub.append(',');

            /* more fragment flag */
            sub.append(((flags & 0x01) != 0) ? "more" : "last").append(" fragment");
            
            sb.append(sub.toString());
        }
        
        sb.append(")").append(Constants.NEWLINE);
        
        /* fragment offset */
        sb.append("\tfragment_offset = ").append(this.fragmentOffset).append(Constants.NEWLINE);
        
        /* time to live */
        sb.append("\ttime_to_live = ").append(this.timeToLive).append(Constants.NEWLINE);
        
        /* protocol */
        sb.append("\tip_protocol = 0x").append(Hex.encode((byte) this.protocol)).append(" (");
        {
            String sub = "reserved";
            final int p = this.protocol;
            
            // Numbers without a name fall to the default and are split into unassigned or
            // reserved. For example, 0x02 prints "unassigned" and 0xff prints "reserved".
            switch (p) {
            case 0x01 : sub = "icmp"; break;
            case 0x03 : sub = "gateway to gateway"; break;
            case 0x04 : sub = "cmcc gateway monitoring message"; break;
            case 0x05 : sub = "st"; break;
            case 0x06 : sub = "tcp"; break;
            case 0x07 : sub = "ucl"; break;
            case 0x09 : sub = "secure"; break;
            case 0x0a : sub = "bbn rcc monitoring"; break;
            case 0x0b : sub = "nvp"; break;
            case 0x0c : sub = "pup"; break;
            case 0x0d : sub = "pluribus"; break;
            case 0x0e : sub = "telenet"; break;
            case 0x0f : sub = "xnet"; break;
            case 0x10 : sub = "chaos"; break;
            case 0x11 : sub = "user datagram"; break;
            case 0x12 : sub = "multiplexing"; break;
            case 0x13 : sub = "dcn"; break;
            case 0x14 : sub = "tac monitoring"; break;
            case 0x3f : sub = "any local network"; break;
            case 0x40 : sub = "satnet and backroom expak"; break;
            case 0x41 : sub = "mit subnet support"; break;
            case 0x45 : sub = "sanet monitoring"; break;
            case 0x47 : sub = "internet packet core utility"; break;
            case 0x4c : sub = "backroom satnet monitoring"; break;
            case 0x4e : sub = "wideband monitoring"; break;
            case 0x4f : sub = "wideband expak"; break;
            default :
                /* unassigned numbers, everything else is reserved */
                sub = (p == 0x02 || p == 0x08 || p == 0x46 || p == 0x4d
                        || (p >= 0x15 && p <= 0x3e) || (p >= 0x42 && p <= 0x44)
                        || (p >= 0x48 && p <= 0x4b) || (p >= 0x50 && p <= 0xfe)) ? "unassigned" : "reserved";
                break;
            }
            
            sb.append(sub);
        }
        sb.append(")").append(Constants.NEWLINE);

        /* checksum */
        sb.append("\tip_checksum = 0x").append(Hex.encode((short) this.checksum));
        
        // GOOD or BAD is shown only for a non-zero checksum, because decodeBody never verifies a
        // zero one.
        if (this.checksum != 0) {
            sb.append(" (").append(this.checksumOk ? "GOOD" : "BAD").append(")");
        }
        
        sb.append(Constants.NEWLINE);
        
        /* source address */
        sb.append("\tsource_address = 0x").append(Hex.encode(this.sourceAddress)).append(" (");
        // The unsigned shift keeps the top octet from printing negative; 0xC0A80001 prints as
        // 192.168.0.1. The other octets are masked after a signed shift.
        sb.append(this.sourceAddress >>> 24).append(".");
        sb.append((this.sourceAddress >> 16) & 0xFF).append(".");
        sb.append((this.sourceAddress >> 8) & 0xFF).append(".");
        sb.append(this.sourceAddress & 0xFF).append(")").append(Constants.NEWLINE);
        
        /* destination address */
        sb.append("\tdestination_address = 0x").append(Hex.encode(this.destinationAddress)).append(" (");
        // The destination address is printed in dotted form the same way as the source.
        sb.append(this.destinationAddress >>> 24).append(".");
        sb.append((this.destinationAddress >> 16) & 0xFF).append(".");
        sb.append((this.destinationAddress >> 8) & 0xFF).append(".");
        sb.append(this.destinationAddress & 0xFF).append(")").append(Constants.NEWLINE);
        
        // The header text is flushed before the options so each option can print its own dump
        // after it. Null entries are skipped.
        out.print(sb.toString());
        
        /* options */
        for (int i = 0; this.options != null && i < this.options.size(); ++i) {
            
            /* dumping each ip options */
            {
                IpOption option = (IpOption) this.options.elementAt(i);
                if (option != null) {
                    option.dump(out);
                }
            }
        }
    }

}
