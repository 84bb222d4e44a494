/*
 * Prepares SOAP packets for an HTTP session that carries SMS commands. It stamps the configured
 * account, enterprise code and service code into messages, maps product ids through the owning
 * gateway, signs outgoing requests and checks incoming ones with MD5 digests, and decides by role
 * which packets belong to the session. prepare reads the character encoding and loadUserProfiles
 * reads the credentials; until they run those fields are null and the steps that depend on them
 * are skipped. preprocess runs processHeader, then processRequest, then HttpSession's own
 * handling. postprocess runs processHeader, checks the digest carried in the nonce, then
 * delegates, while subclasses adjust behaviour through needsAuth, encodePassword, isValidSignature
 * and their own static role tables.
 */
package com.zalrelia.session.auth;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.codec.TransferEncoding;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.parlay.gateway.ParlayGateway;
import com.zalrelia.session2.HttpSession;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.io.adapter.soap.SessionAdapter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.protocol.parlay.SendSmsRequest;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.parlay.SoapOperationRegistry;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionBase;
import com.zalrelia.protocol.parlay.subscription.AuthenticatedRequest;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

import java.io.File;
import java.security.MessageDigest;

public class ParlaySession extends HttpSession {
    /**
     * Normalized transfer encoding set by prepare; when it is null or empty, processRequest leaves
     * the request's encoding unchanged.
     */
    private String encoding;
    /**
     * Set by loadUserProfiles and cleared by finalize; password is protected because the
     * subclasses' signature code reads it directly.
     */
    protected String account;
    protected String password;
    protected String enterpriseCode;
    /**
     * Configured service code that processRequest forces as a prefix onto outgoing service codes
     * and reception addresses.
     */
    private String serviceCode;

    public ParlaySession(String sessionName, String sessionType, SessionAdapter adapter) {
        super(sessionName, sessionType, adapter);
    }

    /*
     * 终结
     */
    public void finalize() {
        // 传递到上级处理
        super.finalize();

        // 释放缓冲区
        this.encoding = null;
        // Credentials are dropped along with the encoding, so a finalized session holds no
        // reference to the password string.
        this.account = null;
        this.password = null;
        this.enterpriseCode = null;
        this.serviceCode = null;
    }

    /*
     * 创建实际的处理程序
     */
    public final Authenticator createAuthentication(Config config) {
        // Declared final, so every subclass authenticates with an EncoderCodec built from the
        // given config.
        return (new EncoderCodec(config));
    }

    /*
     * 读取用户档案
     */
    public boolean loadUserProfiles() {
        Authenticator authenticate;

        // 获取鉴别器
        authenticate = getAuthenticator();
        // Without an authenticator the profile fields keep their earlier values and false is
        // returned.
        if (authenticate == null) {
            Logger.log(new StringBuffer().append("ParlaySession(").append(getName())
                .append(").loadUserProfiles : ").append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }

        // 读取用户档案
        this.url = authenticate.getValue("\\url", null);
        authenticate.getValue("\\.type", null);
        this.account = authenticate.getValue("\\account", null);
        this.password = authenticate.getValue("\\password", null);
        this.enterpriseCode = authenticate.getValue("\\enterprise_code", null);
        this.serviceCode = authenticate.getValue("\\service_code", null);

        return true;
    }

    /*
     * 判断归属SESSION
     * 主要用来判断各种消息应该向哪个SESSION调度
     *
     * @param packet Packet
     * @return boolean
     */
    public boolean isExportable(Packet packet) {
        String role;

        // Only SOAP messages can be routed to this session; the role each one carries is tested
        // against this session's type.
        if (packet instanceof SoapMessageBase) {
            role = ((SoapMessageBase)packet).getRole();
            // matchesRole is static and bound at compile time, so this call always uses
            // ParlaySession's table; subclasses redeclare isExportable to reach their own.
            return matchesRole(getType(), role);
        }
        return false;
    }

    /*
     * 判断所属SESSION
     * 主要用来判断各种消息是哪个SESSION返回的
     *
     * @param packet Packet
     * @return boolean
     */
    public boolean isImportable(Packet packet) {
        String role;

        if (packet instanceof SoapMessageBase) {
            role = ((SoapMessageBase)packet).getRole();
            // Reverse test: a returning message belongs here when its role mirrors the session
            // type, e.g. a "session.client.transmitter" session accepts roles that
            // isServerTransmitter approves.
            return matchesReverseRole(getType(), role);
        }
        return false;
    }

    /*
     * 读取字符编码配置
     *
     * @return boolean
     */
    protected final boolean prepare(Config config, File file) {
        // 获取字符编码
        this.encoding = TransferEncoding.normalizeEncoding(config.getString("\\encoding", null));

        // 传递到上级处理
        return super.prepare(config, file);
    }

    /*
     * 计算密文
     * 内容为 characters、password、random 依次拼接后的MD5摘要
     *
     * @param random String
     * @return byte[]
     */
    protected final byte[] computeDigest(String characters, String random) {
        MessageDigest digest;
        String content;

        try {
            StringBuffer buffer;

            // 组合出要计算的内容
            buffer = new StringBuffer();
            // The MD5 input is characters, password and random joined in that order, with any null
            // or empty part left out; e.g. characters "E1", password "pw", random "0102" hash the
            // text "E1pw0102".
            if ((characters != null) && (characters.length() > 0)) {
                buffer.append(characters);
            }
            if ((this.password != null) && (this.password.length() > 0)) {
                buffer.append(this.password);
            }
            if ((random != null) && (random.length() > 0)) {
                buffer.append(random);
            }
            content = buffer.toString();

            // 对内容计算MD5摘要
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the JVM's default charset, so the digest of non-ASCII content
            // depends on that setting.
            digest.update(content.getBytes());
            return digest.digest();
        } catch (Exception exception) {
            //只要得到异常，即表示失败
            Logger.log(new StringBuffer().append("ParlaySession(").append(getName())
                .append(").getVerifyBytes : ").append(exception.getMessage()).toString(), 36028797287399424L);

            Logger.log(new StringBuffer().append("ParlaySession(").append(getName())
                .append(").getVerifyBytes : ").append("fail to get password !").toString(), 36028797287399424L);
        }

        // Any failure, such as MD5 being unavailable, is logged and returned as null instead of a
        // digest; callers hand the result straight to Hex.toHex.
        return null;
    }

    /*
     * 判断是否为需要处理的订购类消息
     */
    protected boolean needsAuth(String command) {
        // With false for every command, the base processRequest never calls processSubscription;
        // ParlayXSession and VacSession override this to pick their subscription commands.
        return false;
    }

    /*
     * 根据账号、密码和时间戳计算密文
     *
     * @param timestamp String
     * @return String
     */
    protected String encodePassword(String timestamp) {
        // Upper-case hex of MD5(account + password + timestamp), with empty parts skipped;
        // processRequest sends it as the digest on notifySmsReception and notifySmsDeliveryReceipt
        // requests.
        return Hex.toHex(computeDigest(this.account, timestamp)).toUpperCase();
    }

    /*
     * 验证反向密码
     */
    protected boolean isValidSignature(String digest, String timestamp) {
        // The base accepts every reverse digest, so postprocess can only reject a notify request
        // when a subclass override returns false.
        return true;
    }

    /**
     * Forces each configured code onto the message whenever the message holds a different value or
     * none, then swaps the product id for the gateway's mapping. It runs from both preprocess and
     * postprocess.
     */
    private void processHeader(SoapMessageBase soapMessage) {
        String account, enterpriseCode, serviceCode;
        String productId, transmitted;

        // 处理报头
        if ((this.account != null) && (this.account.length() > 0)) {
            account = soapMessage.getAccount();
            if ((account == null) || (account.equals(this.account) == false)) {
                soapMessage.setAccount(this.account);
            }
        }
        if ((this.enterpriseCode != null) && (this.enterpriseCode.length() > 0)) {
            enterpriseCode = soapMessage.getEnterpriseCode();
            if ((enterpriseCode == null) || (enterpriseCode.equals(this.enterpriseCode) == false)) {
                soapMessage.setEnterpriseCode(this.enterpriseCode);
            }
        }
        if ((this.serviceCode != null) && (this.serviceCode.length() > 0)) {
            serviceCode = soapMessage.getServiceCode();
            if ((serviceCode == null) || (serviceCode.equals(this.serviceCode) == false)) {
                soapMessage.setServiceCode(this.serviceCode);
            }
        }

        // 将外部业务代码转换成内部业务代码
        productId = soapMessage.getProductId();
        if (productId != null) {
            // 获取需要转换的PRODUCT ID
            if (productId.length() > 0) {
                // Mapping needs a ParlayGateway owner; with any other owner, or a null or empty
                // mapping, the product id stays as received.
                if (getOwner() instanceof ParlayGateway) {
                    transmitted = ((ParlayGateway) getOwner()).getTransmitted(productId);
                    if (transmitted != null) {
                        if (transmitted.length() > 0) {
                            soapMessage.setProductId(transmitted);
                            Logger.log(new StringBuffer().append("ParlaySession(")
                                .append(getName()).append(").processHeader : ")
                                .append("productID(").append(productId).append(") was mapped as \"")
                                .append(transmitted).append("\" !").toString(), 4503599895805952L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike processHeader, this fills the enterprise code, account and password only where the
     * request leaves them empty, so values set by the sender are kept; the product id is mapped
     * the same way.
     */
    protected void processSubscription(ParlayRequest soapRequest) {
        String enterpriseCode;
        String productId, transmitted;

        // 处理报头
        enterpriseCode = soapRequest.enterpriseCode;
        if ((this.enterpriseCode != null) && (this.enterpriseCode.length() > 0)) {
            if ((enterpriseCode == null) || (enterpriseCode.length() <= 0)) {
                soapRequest.enterpriseCode = this.enterpriseCode;
            }
        }

        // 将外部业务代码转换成内部业务代码
        productId = soapRequest.productId;
        if (productId != null) {
            // 获取需要转换的PRODUCT ID
            if (productId.length() > 0) {
                if (getOwner() instanceof ParlayGateway) {
                    transmitted = ((ParlayGateway) getOwner()).getTransmitted(productId);
                    if (transmitted != null) {
                        if (transmitted.length() > 0) {
                            soapRequest.productId = transmitted;
                            Logger.log(new StringBuffer().append("ParlaySession(")
                                .append(getName()).append(").processSubscription : ")
                                .append("productID(").append(productId).append(") was mapped as \"")
                                .append(transmitted).append("\" !").toString(), 4503599895805952L);
                        }
                    }
                }
            }
        }

        // 处理包头
        if (soapRequest instanceof AuthenticatedRequest) {
            String account;
            String password;

            // Only AuthenticatedRequest bodies get the account and password filled in; if the
            // configured value is null, an empty field becomes null.
            account = ((AuthenticatedRequest)soapRequest).account;
            if ((account == null) || (account.length() <= 0)) {
                ((AuthenticatedRequest)soapRequest).account = this.account;
            }
            password = ((AuthenticatedRequest)soapRequest).password;
            if ((password == null) || (password.length() <= 0)) {
                ((AuthenticatedRequest)soapRequest).password = this.password;
            }
        }
    }

    /*
     * 预处理消息格式
     *
     * @param soapRequest SoapRequest
     */
    private void processRequest(SoapRequest soapRequest) {
        String command;
        SendSmsRequest sms;
        NotifySmsReceptionBase mo;

        // 设置请求的特殊消息头
        soapRequest.setHttpHeader("SOAPAction", "\"\"");

        // 设置字符编码
        if ((this.encoding != null) && (this.encoding.length() > 0)) {
            soapRequest.setEncoding(this.encoding);
        }

        // 增加时间戳
        {
            String timestamp;
            EnvelopeBase envelope;
            SoapHeader soapHeader;

            // 获取正在处理的时间值
            timestamp = soapRequest.getTimestamp();
            // A timestamp already on the request is kept. Otherwise the current time is formatted,
            // its first four characters are dropped, and the result is written into the envelope
            // header; nothing is written when the envelope or header is missing.
            if ((timestamp == null) || (timestamp.length() <= 0)) {
                timestamp = TimeUtil2.formatTimestamp(System.currentTimeMillis())
                    .substring(4);
                envelope = (EnvelopeBase) soapRequest.getEnvelope();
                if (envelope != null) {
                    soapHeader = envelope.getHeader();
                    if (soapHeader != null) {
                        soapHeader.timeStamp = timestamp;
                    }
                }
            }
        }

        // 获取命令类型
        command = soapRequest.getCommand();
        // The SOAPAction header, encoding and timestamp are set before this check, so a request
        // without a command still gets them but is neither signed nor rewritten.
        if ((command == null) || (command.length() <= 0)) {
            Logger.log(new StringBuffer().append("ParlaySession(").append(getName())
                .append(").processRequest : ").append("fail to get SOAP command !").toString(), 36028797287399424L);
            return;
        }

        // 进行数字签名
        if (command.equals("sendSms")
            || command.equals("sendSmsLogo")
            || command.equals("sendSmsRingtone")
            || command.equals("sendMessage"))
        {
            String random;

            // 增加数字签名
            random = soapRequest.getTimestamp();
            // For this family the enterprise code, not the account, leads the digest input, which
            // sets it apart from encodePassword.
            soapRequest.setDigest(Hex.toHex(computeDigest(this.enterpriseCode, random))
                .toUpperCase());

            // 修改业务代码
            sms = (SendSmsRequest) soapRequest.getBody();
            if ((this.serviceCode != null) && (this.serviceCode.length() > 0)) {
                String serviceCode = sms.serviceCode;

                if ((serviceCode == null) || (serviceCode.length() <= 0)) {
                    sms.serviceCode = this.serviceCode;
                } else {
                    // A code that does not start with the configured one has its first characters
                    // replaced. Example: configured "1065" and received "9999123" gives "1065" +
                    // "123" = "1065123"; a received "99", no longer than the prefix, becomes just
                    // "1065".
                    if (serviceCode.startsWith(this.serviceCode) == false) {
                        sms.serviceCode = this.serviceCode;
                        if (serviceCode.length() > this.serviceCode.length()) {
                            sms.serviceCode = new StringBuffer().append(sms.serviceCode)
                                .append(serviceCode.substring(this.serviceCode.length())).toString();
                        }
                    }
                }
            }
        } else if (command.equals("notifySmsReception"))
        {
            // 增加数字签名
            soapRequest.setDigest(encodePassword(soapRequest.getTimestamp()));

            // 修改业务代码
            mo = (NotifySmsReceptionBase) soapRequest.getBody();
            if ((this.serviceCode != null) && (this.serviceCode.length() > 0)) {
                String serviceCode;

                // Without an info block, only the body's own service code is adjusted.
                if (mo.info != null) {
                    String phone;

                    // The address is compared as a bare number taken out of its tel URI. Only the
                    // configured code is wrapped back into a tel URI, and the remaining digits are
                    // appended after it as plain text.
                    phone = TelUriCodec.fromTelUri(mo.info.address);
                    if (phone == null || phone.length() <= 0) {
                        mo.info.address = TelUriCodec.toTelUri(this.serviceCode);
                    } else if (phone.startsWith(this.serviceCode) == false) {
                        mo.info.address = TelUriCodec.toTelUri(this.serviceCode);
                        if (phone.length() > this.serviceCode.length()) {
                            mo.info.address = new StringBuffer().append(mo.info.address)
                                .append(phone.substring(this.serviceCode.length())).toString();
                        }
                    }
                }
                // The body's service code gets the same prefix rewrite as in the sendSms branch.
                serviceCode = mo.serviceCode;
                if ((serviceCode == null) || (serviceCode.length() <= 0)) {
                    mo.serviceCode = this.serviceCode;
                } else {
                    if (serviceCode.startsWith(this.serviceCode) == false) {
                        mo.serviceCode = this.serviceCode;
                        if (serviceCode.length() > this.serviceCode.length()) {
                            mo.serviceCode = new StringBuffer().append(mo.serviceCode)
                                .append(serviceCode.substring(this.serviceCode.length())).toString();
                        }
                    }
                }
            }
        } else if (command.equals("notifySmsDeliveryReceipt")) {
            // 增加数字签名
            soapRequest.setDigest(encodePassword(soapRequest.getTimestamp()));
        } else {
            // Any other command is rewritten only when needsAuth marks it as a subscription
            // message, and its body must then be a ParlayRequest.
            if (needsAuth(command)) {
                processSubscription((ParlayRequest) soapRequest.getBody());
            }
        }
    }

    /*
     * 预处理消息格式
     */
    public boolean preprocess(Packet packet) {
        // 处理报头
        processHeader((SoapMessageBase) packet);

        // 处理请求
        if (packet instanceof SoapRequest) {
            // Responses get only the header step, while the signing and rewriting in
            // processRequest apply to requests; the cast above means every packet here must be a
            // SoapMessageBase.
            processRequest((SoapRequest) packet);
        }

        // 传递到上级处理
        return super.preprocess(packet);
    }

    /*
     * 后处理消息格式
     */
    public boolean postprocess(Packet packet) {
        String command;
        SoapMessageBase soapMessage;
        String digest;

        // 处理报头
        soapMessage = (SoapMessageBase) packet;
        // Runs for requests and responses alike; requests go through processHeader a second time
        // after their digest is checked.
        processHeader(soapMessage);

        // 处理响应
        if (packet instanceof SoapRequest) {
            // 验证数字签名
            digest = soapMessage.getNonce();
            // The incoming digest travels in the nonce; a request with no nonce is not checked at
            // all and goes straight on.
            if ((digest != null) && (digest.length() > 0)) {
                // 获取命令类型
                command = ((SoapRequest) packet).getCommand();
                if ((command == null) || (command.length() <= 0)) {
                    Logger.log(new StringBuffer().append("ParlaySession(")
                        .append(getName()).append(").postprocess : ")
                        .append("fail to get SOAP command !").toString(), 36028797287399424L);
                    // A nonce without a command cannot be checked, so the packet is rejected and
                    // super.postprocess is skipped.
                    return false;
                }

                // 验证数字签名
                if (command.equals("sendSms")
                    || command.equals("sendSmsLogo")
                    || command.equals("sendSmsRingtone")
                    || command.equals("sendMessage"))
                {
                    // 验证发送方的密文: 与发送时相同, 为企业代码、密码和时间戳的MD5摘要
                    // 不符的请求标记为错误状态, 由网关以ServiceException故障应答
                    String expected;
                    // The comparison ignores case, so the peer's hex matches whatever case
                    // Hex.toHex produces, even though this value is not upper-cased.
                    expected = Hex.toHex(computeDigest(this.enterpriseCode, soapMessage.getTimestamp()));
                    if (digest.equalsIgnoreCase(expected) == false) {
                        Logger.log(new StringBuffer().append("ParlaySession(")
                            .append(getName()).append(").postprocess : ")
                            .append("invalid password(").append(digest)
                            .append(") !").toString(), 36028797287399424L);
                        // A mismatch only sets status to 1 and processing continues to
                        // super.postprocess, whereas a failed reverse signature below returns
                        // false at once.
                        packet.status = 1;
                    }
                } else
                    if (command.equals("notifySmsReception")
                        || command.equals("notifySmsDeliveryReceipt"))
                {
                    // isValidSignature always passes in this class, so this branch can only fail
                    // through a subclass override such as ParlayXSession's.
                    if (isValidSignature(digest, soapMessage.getTimestamp()) == false) {
                        Logger.log(new StringBuffer().append("ParlaySession(")
                            .append(getName()).append(").postprocess : ")
                            .append("invalid reverse password(").append(digest)
                            .append(") !").toString(), 36028797287399424L);
                        return false;
                    }
                }
            }
            processHeader((SoapRequest) packet);
        }

        // 传递到上级处理
        return super.postprocess(packet);
    }

    /*
     * 判断两端的角色是否吻合
     *
     * return boolean
     */
    public static boolean matchesRole(String sessionType, String role) {
        // A null or empty role never matches; sessionType must not be null, because equals is
        // called on it, and an unknown type returns false.
        if ((role == null) || (role.length() <= 0)) {
            return false;
        }

        // Each of the six session types has its own SoapOperationRegistry check; e.g.
        // "session.server.receiver" accepts a role only when isServerReceiver does.
        if (sessionType.equals("session.client.transmitter")) {
            return SoapOperationRegistry.isClientTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return SoapOperationRegistry.isClientReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return SoapOperationRegistry.isClientTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return SoapOperationRegistry.isServerTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return SoapOperationRegistry.isServerReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return SoapOperationRegistry.isServerTransceiver(role);
        }

        return false;
    }

    /*
     * 判断两端的角色是否吻合
     *
     * @return boolean
     */
    private static boolean matchesReverseRole(String sessionType, String role) {
        if ((role == null) || (role.length() <= 0)) {
            return false;
        }

        // The same six types with client and server swapped, so replies from the opposite side are
        // recognized; e.g. "session.client.receiver" tests isServerReceiver.
        if (sessionType.equals("session.client.transmitter")) {
            return SoapOperationRegistry.isServerTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return SoapOperationRegistry.isServerReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return SoapOperationRegistry.isServerTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return SoapOperationRegistry.isClientTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return SoapOperationRegistry.isClientReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return SoapOperationRegistry.isClientTransceiver(role);
        }
        return false;
    }
}
