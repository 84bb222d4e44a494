package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.protocol.Packet;
import com.zalrelia.protocol.message.DeliverPacket;
import com.zalrelia.protocol.message.PacketTypes;
import com.zalrelia.protocol.message.SubmitPacket;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.ProfileSource;
import com.zalrelia.db.statement.jsm.JrsmpConnection;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.ssmp.session.SsmpSession;

import java.sql.Statement;

/**
 * Session over a JrsmpConnection wrapped in a ConnectionAdapter. Profile values for prefix,
 * service code and enterprise code are applied to submit and deliver packets when they are saved.
 */
public final class SmpTransceiverSession extends SmilTableSession {
   private String prefix;
   private String serviceCode;
   private String enterpriseCode;

   public SmpTransceiverSession(String jdbcUrl, String tableName) {
      super(jdbcUrl, tableName, new ConnectionAdapter(new JrsmpConnection()));
   }

   /**
    * The base finalize runs first, and then the three profile values are dropped.
    */
   public final void finalize() {
      super.finalize();
      this.prefix = null;
      this.serviceCode = null;
      this.enterpriseCode = null;
   }

   public final boolean loadUserProfiles() {
      ProfileSource profile;
      // A null authentication passes the cast and is handled below. A non-null object of another
      // type throws ClassCastException.
      if ((profile = (ProfileImpl)this.getAuthentication()) == null) {
         Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").loadUserProfiles : ").append("fail to get authenticate !").toString(), 36028797287399424L);
         return false;
      } else {
         // Each value is null when the profile lacks its key.
         this.enterpriseCode = ((ProfileImpl)profile).getValue("\\enterprise_code", (String)null);
         this.serviceCode = ((ProfileImpl)profile).getValue("\\service_code", (String)null);
         this.prefix = ((ProfileImpl)profile).getValue("\\prefix", (String)null);
         return true;
      }
   }

   public final boolean isLoginMessage(Packet packet) {
      return PacketTypes.isLogin(packet.commandId);
   }

   public final boolean isLogoutMessage(Packet packet) {
      return PacketTypes.isLogout(packet.commandId);
   }

   public final boolean isDataMessage(Packet packet) {
      return PacketTypes.isData(packet.commandId);
   }

   // Command id 2, either plain or with the high bit set
   public final boolean isAckMessage(Packet packet) {
      if (packet.commandId != 2 && packet.commandId != -2147483646) {
         return false;
      } else {
         return true;
      }
   }

   // Command id 5, either plain or with the high bit set
   public final boolean isNackMessage(Packet packet) {
      if (packet.commandId != 5 && packet.commandId != -2147483643) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isPermitted(Packet packet) {
      return SsmpSession.isPermitted(this.getAccessRights(), packet.commandId);
   }

   public final boolean isDenied(Packet packet) {
      return SsmpSession.isDenied(this.getAccessRights(), packet.commandId);
   }

   protected final boolean saveIncoming(Packet packet) {
      // Only command ids 3 and 4 are rewritten, and they must arrive as SubmitPacket and
      // DeliverPacket or the cast throws. The rewrite runs before the base save, so the base class
      // sees the prepared packet. The profile fields are still null if loadUserProfiles has not
      // succeeded.
      switch (packet.commandId) {
         case 3:
            SsmpSession.prepareIncomingSubmit(this.prefix, this.serviceCode, this.enterpriseCode, (SubmitPacket)packet);
            break;
         case 4:
            SsmpSession.prepareIncomingDeliver(this.prefix, this.serviceCode, this.enterpriseCode, (DeliverPacket)packet);
      }

      return super.saveIncoming(packet);
   }

   protected final boolean saveOutgoing(Packet packet) {
      // Same rule as for incoming packets: ids 3 and 4 are prepared before the base save, and all
      // others pass through unchanged.
      switch (packet.commandId) {
         case 3:
            SsmpSession.prepareOutgoingSubmit(this.prefix, this.serviceCode, this.enterpriseCode, (SubmitPacket)packet);
            break;
         case 4:
            SsmpSession.prepareOutgoingDeliver(this.prefix, this.serviceCode, this.enterpriseCode, (DeliverPacket)packet);
      }

      return super.saveOutgoing(packet);
   }

   public final boolean canOpen() {
      // The table name from config replaces the one given to the constructor. A missing or empty
      // name fails before any database work.
      this.tableName = this.getConfig().getString("\\table.name", (String)null);
      if (this.tableName != null && this.tableName.length() > 0) {
         JrsmpConnection conn;
         if ((conn = (JrsmpConnection)this.getConnection()) == null) {
            Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").login : ").append("connection is null !").toString(), 36028797287399424L);
            return false;
         } else {
            try {
               Statement stmt = conn.createStatement();
               int sequence;
               // A negative result means the check failed. Otherwise the value becomes the session
               // sequence.
               if ((sequence = this.checkTable(stmt, conn.getUrl(), this.tableName)) < 0) {
                  Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").login : ").append("fail to check table(").append(this.tableName).append(") !").toString(), 36028797287399424L);
                  return false;
               }

               stmt.close();
               this.setSequence(sequence);
               conn.prepareInsert(this.tableName);
               // The session is marked logged in only after the sequence is set and the insert is
               // prepared.
               this.setLoggedIn(true);
               return true;
            } catch (Exception e) {
               Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").login : ").append(e.getMessage()).toString(), 36028797287399424L);
               Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").login : ").append("unexpected exit !").toString(), 36028797287399424L);
               return false;
            }
         }
      } else {
         Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getSessionName()).append(").login : ").append("invalid name of table !").toString(), 36028797287399424L);
         return false;
      }
   }
}
