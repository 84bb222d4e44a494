/*
 * A session built with a ParlayXAdapter that routes packets by the CtccOperations role tables,
 * treats four management and order-relation commands as subscription messages, and uses the
 * configured password itself as the notification digest. The base class's role helpers are static,
 * so isExportable and isImportable are repeated here to call this class's matchesRole and
 * matchesReverseRole. Overriding needsAuth makes the inherited processRequest pass those four
 * commands' bodies to processSubscription, which fills in the enterprise code, account and
 * password.
 */
package com.zalrelia.session.auth;

import com.zalrelia.Strings;
import com.zalrelia.io.adapter.soap.ParlayXAdapter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.protocol.ctcc.CtccOperations;

public final class ParlayXSession extends ParlaySession {
    public ParlayXSession(String sessionName, String sessionType) {
        super(sessionName, sessionType, new ParlayXAdapter());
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
            role = ((SoapMessageBase)packet).getRole();
            // Resolved at compile time to ParlayXSession.matchesRole, which is why this method
            // repeats the inherited body.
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
     * 判断是否为需要处理的订购类消息
     */
    protected final boolean needsAuth(String command) {
        // Matching is exact and case-sensitive; command is not null here, because processRequest
        // returns earlier on a null or empty command.
        if (command.equals("notifyManagementInfoReq")) {
            return true;
        } else if (command.equals("serviceConsumeNotifyReq")) {
            return true;
        } else if (command.equals("orderRelationUpdateNotifyReq")) {
            return true;
        } else if (command.equals("spWithdrawSubscriptionReq")) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * 验证反向密码
     */
    protected final boolean isValidSignature(String digest, String timestamp) {
        // Reverse digests on notifySmsReception and notifySmsDeliveryReceipt requests are checked
        // against the plain configured password, the same value encodePassword sends.
        return Strings.matches(digest, this.password, true);
    }

    /*
     * 直接使用密码作为密文
     *
     * @param timestamp String
     * @return String
     */
    protected final String encodePassword(String timestamp) {
        // The timestamp is ignored, so notify requests carry the same digest every time, and a
        // null password gives a null digest.
        return this.password;
    }

    /*
     * 判断两端的角色是否吻合
     *
     * @return boolean
     */
    public static boolean matchesRole(String sessionType, String role) {
        if ((role == null) || (role.length() <= 0)) {
            return false;
        }

        // Same dispatch as ParlaySession.matchesRole but against the CtccOperations tables; a null
        // sessionType would throw on equals.
        if (sessionType.equals("session.client.transmitter")) {
            return CtccOperations.isClientTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return CtccOperations.isClientReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return CtccOperations.isClientTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return CtccOperations.isServerTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return CtccOperations.isServerReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return CtccOperations.isServerTransceiver(role);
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

        // Mirror of matchesRole: client types test the CtccOperations server checks, and server
        // types test the client checks.
        if (sessionType.equals("session.client.transmitter")) {
            return CtccOperations.isServerTransmitter(role);
        } else if (sessionType.equals("session.client.receiver")) {
            return CtccOperations.isServerReceiver(role);
        } else if (sessionType.equals("session.client.transceiver")) {
            return CtccOperations.isServerTransceiver(role);
        } else if (sessionType.equals("session.server.transmitter")) {
            return CtccOperations.isClientTransmitter(role);
        } else if (sessionType.equals("session.server.receiver")) {
            return CtccOperations.isClientReceiver(role);
        } else if (sessionType.equals("session.server.transceiver")) {
            return CtccOperations.isClientTransceiver(role);
        }

        return false;
    }
}
