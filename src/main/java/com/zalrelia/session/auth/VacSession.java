/*
 * A session for an order-relation interface. On the way out it converts subscription bodies to the
 * platform's state values and 0086-prefixed numbers and signs them; on the way in it reverses
 * those conversions and verifies the signature. Its needsAuth override makes the inherited
 * processRequest pass orderRelationUpdateNotifyRequest bodies to processSubscription before this
 * class's own steps run. Routing uses SoapOperationRegistry for transmitter roles and
 * EnvelopeOperations for receiver and transceiver roles, and isExportable and isImportable are
 * repeated here because those helpers are static.
 */
package com.zalrelia.session.auth;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.io.adapter.soap.VacAdapter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.protocol.envelope.EnvelopeOperations;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyRequest;
import com.zalrelia.parlay.SoapOperationRegistry;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

import java.security.MessageDigest;

public class VacSession extends ParlaySession {
    public VacSession(String sessionName, String sessionType) {
        super(sessionName, sessionType, new VacAdapter());
    }

    /**
     * Lets subclasses such as VacSessionVariant supply a different adapter.
     */
    public VacSession(String sessionName, String sessionType, VacAdapter adapter) {
        super(sessionName, sessionType, adapter);
    }

    /*
     * 计算要传输的签名密文
     *
     * @param phone String
     * @param productId String
     * @param requestId String
     * @return String
     */
    private String computeSignature(String phone, String productId, String requestId) {
        String content;

        try {
            StringBuffer buffer;

            // 组合出要计算的内容
            buffer = new StringBuffer();
            // The input is phone, password, productId and requestId joined in that order, skipping
            // null or empty parts. E.g. phone "0086123", password "pw", product "9" and request
            // "7" hash the text "0086123pw97"; the result is upper-case hex, or null on failure.
            if ((phone != null) && phone.length() > 0) {
                buffer.append(phone);
            }
            if ((this.password != null) && this.password.length() > 0) {
                buffer.append(this.password);
            }
            if ((productId != null) && productId.length() > 0) {
                buffer.append(productId);
            }
            if ((requestId != null) && requestId.length() > 0) {
                buffer.append(requestId);
            }
            content = buffer.toString();

            // 将内容采用MD5算法计算摘要，然后格式化为Hex字符串，再转换为大写
            {
                MessageDigest digest;
                byte[] code;

                digest = MessageDigest.getInstance("MD5");
                // getBytes() uses the JVM's default charset, so both sides must agree on it for
                // non-ASCII content.
                digest.update(content.getBytes());
                code = digest.digest();
                return Hex.toHex(code)
                    .toUpperCase();
            }
        } catch (Exception exception) {
            // 只要得到异常，即表示失败
            Logger.log(new StringBuffer().append("VACSession(").append(getName())
                .append(").getEncodeStr : ").append(exception.getMessage()).toString(), 36028797287399424L);

            Logger.log(new StringBuffer().append("VACSession(").append(getName())
                .append(").getEncodeStr : ").append("fail to get password !").toString(), 36028797287399424L);
        }

        return null;
    }

    /*
     * 判断归属SESSION
     * 主要用来判断各种消息应该向哪个SESSION调度
     *
     * @param packet Packet
     * @return boolean
     */
    public final boolean isExportable(Packet packet) {
        String role;

        if (packet instanceof SoapMessageBase) {
            // Bound at compile time to VacSession.matchesRole, which is why the inherited body is
            // repeated here.
            role = ((SoapMessageBase)packet).getRole();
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
    public final boolean isImportable(Packet packet) {
        String role;

        if (packet instanceof SoapMessageBase) {
            role = ((SoapMessageBase)packet).getRole();
            return matchesReverseRole(getType(), role);
        }
        return false;
    }

    /*
     * 判断是否需要鉴别
     */
    protected final boolean needsAuth(String command) {
        // Because only this command returns true, the base processRequest sends just these bodies
        // to processSubscription, and only they get the conversions below.
        if (command.equals("orderRelationUpdateNotifyRequest")) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * 预处理消息格式
     *
     * @param packet Packet
     * @return boolean
     */
    public final boolean preprocess(Packet packet) {
        SoapRequest soapRequest;

        // 传递到上级处理
        if (super.preprocess(packet) == false) {
            return false;
        }

        // 只处理消息请求，响应不处理
        if (packet instanceof SoapRequest) {
            String command;

            // 获取命令类型
            soapRequest = (SoapRequest) packet;
            command = soapRequest.getCommand();
            if ((command == null) || (command.length() <= 0)) {
                Logger.log(new StringBuffer().append("VACSession(").append(getName())
                    .append(").preprocess : ").append("fail to get SOAP command !").toString(), 36028797287399424L);
                // A missing command is logged but still returns true, so the packet goes on
                // unsigned.
                return true;
            }

            // 验证需要处理鉴别的命令类型
            if (needsAuth(command)) {
                ParlayRequest body;

                // 以下是修改符合VAC短信平台的请求
                body = (ParlayRequest) soapRequest.getBody();
                // State 0 becomes 1 and 3 becomes 2 for the platform; any other value passes
                // unchanged, and postprocess maps these back.
                if (body.state == 0) {
                    body.state = 1;
                } else if (body.state == 3) {
                    body.state = 2;
                }
                // Numbers are rewritten to the 0086 form: "123", "86123", "tel:86123" and
                // "tel:123" each become "0086123".
                if ((body.phone != null) && (body.phone.length() > 0)) {
                    if (body.phone.startsWith("tel:") == false) {
                        String phone = body.phone;

                        // 补充国家代码86，并加上国际前缀00
                        body.phone = new StringBuffer().append("00")
                            .append(phone.startsWith("86") == false
                                ? new StringBuffer().append("86").append(phone).toString() : phone).toString();
                    } else {
                        if (body.phone.startsWith("tel:86")) {
                            body.phone = body.phone.replaceFirst("tel:86", "0086");
                        } else {
                            body.phone = body.phone.replaceFirst("tel:", "0086");
                        }
                    }
                }
                // Only OrderRelationUpdateNotifyRequest bodies are signed; any other ParlayRequest
                // body gets just the state and phone conversion.
                if (body instanceof OrderRelationUpdateNotifyRequest) {
                    OrderRelationUpdateNotifyRequest upgCmdRequest = (OrderRelationUpdateNotifyRequest) body;
                    // A signature is set only when a password is configured, and it covers the
                    // phone after the 0086 rewrite above.
                    if ((this.password != null) && (this.password.length() > 0)) {
                        upgCmdRequest.signature = computeSignature(body.phone, body.productId, body.requestId);
                    }
                }
            }
        }

        return true;
    }

    /*
     * 后处理消息格式
     *
     * @param packet Packet
     * @return boolean
     */
    public final boolean postprocess(Packet packet) {
        SoapRequest soapRequest;
        String signature;

        // 只处理消息请求，响应不处理
        if (packet instanceof SoapRequest) {
            String command;

            // 获取命令类型
            soapRequest = (SoapRequest) packet;
            command = soapRequest.getCommand();
            // A missing command is logged, and the packet still goes on to super.postprocess
            // without any conversion.
            if ((command == null) || (command.length() <= 0)) {
                Logger.log(new StringBuffer().append("VACSession(").append(getName())
                    .append(").postprocess : ").append("fail to get SOAP command !").toString(), 36028797287399424L);
            } else if (needsAuth(command)) {
                // 验证需要处理鉴别的命令类型
                ParlayRequest body;
                String phone;

                // 以下是VAC短信平台的返回需要修改回来
                body = (ParlayRequest) soapRequest.getBody();
                // Undoes the preprocess mapping: 1 goes back to 0 and 2 back to 3.
                if (body.state == 1) {
                    body.state = 0;
                } else if (body.state == 2) {
                    body.state = 3;
                }
                // 签名按VAC平台格式的号码计算
                phone = body.phone;
                if ((phone != null) && (phone.length() > 0)) {
                    if (phone.startsWith("0086")) {
                        body.phone = phone.replaceFirst("0086", "tel:");
                    } else if (phone.startsWith("86")) {
                        body.phone = phone.replaceFirst("86", "tel:");
                    }
                }
                if (body instanceof OrderRelationUpdateNotifyRequest) {
                    OrderRelationUpdateNotifyRequest upgCmdRequest = (OrderRelationUpdateNotifyRequest) body;
                    String sign = upgCmdRequest.signature;
                    // Verification is skipped when no password is configured. A mismatch returns
                    // false before super.postprocess, so the header step and product mapping never
                    // run for that packet.
                    if ((this.password != null) && (this.password.length() > 0)) {
                        signature = computeSignature(phone, body.productId, body.requestId);
                        if (Strings.matches(signature, sign, false) == false) {
                            Logger.log(new StringBuffer().append("VACSession(").append(getName())
                                .append(").postprocess : ").append("fail to verify(").append(sign)
                                .append("/").append(signature).append(") !").toString(), 36028797287399424L);
                            return false;
                        }
                    }
                }
            }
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
        // A null or empty role never matches, and an unknown session type returns false.
        if ((role == null) || (role.length() <= 0)) {
            return false;
        }

        // Transmitter types use SoapOperationRegistry and receiver or transceiver types use
        // EnvelopeOperations; e.g. "session.client.receiver" tests
        // EnvelopeOperations.isClientReceiver.
        if (sessionType.equals("session.client.transmitter")) {
            return SoapOperationRegistry.isClientTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return EnvelopeOperations.isClientReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return EnvelopeOperations.isClientTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return SoapOperationRegistry.isServerTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return EnvelopeOperations.isServerReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return EnvelopeOperations.isServerTransceiver(role);
        }

        return false;
    }

    /*
     * 判断两端的角色是否吻合
     *
     * return boolean
     */
    private static boolean matchesReverseRole(String sessionType, String role) {
        if ((role == null) || (role.length() <= 0)) {
            return false;
        }

        // Client and server are swapped relative to matchesRole, with the same split between
        // SoapOperationRegistry and EnvelopeOperations.
        if (sessionType.equals("session.client.transmitter")) {
            return SoapOperationRegistry.isServerTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return EnvelopeOperations.isServerReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return EnvelopeOperations.isServerTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return SoapOperationRegistry.isClientTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return EnvelopeOperations.isClientReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return EnvelopeOperations.isClientTransceiver(role);
        }
        return false;
    }
}
