/*
 * Session that joins a table-backed SMIL session to SSMP packet traffic over a JrsmpConnection
 * wrapped in a ConnectionAdapter. loadUserProfiles reads a prefix, a service code and an
 * enterprise code from the authenticator profile. preprocess and postprocess then encode or decode
 * submit and deliver packets with those three values before handing each packet to the parent.
 * login reads the table name from configuration, checks the table, seeds the sequence and prepares
 * the insert before marking the session authenticated.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.PacketTypes;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.db.statement.jsm.JrsmpConnection;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.ssmp.session.SsmpSession;

import java.sql.Statement;

public final class SmpTransceiverSession extends SmilTableSession {
   /**
    * These three fields are set only by loadUserProfiles; until it runs, the packet hooks below
    * pass null for all three.
    */
   private String prefix;
   private String serviceCode;
   private String enterpriseCode;

   public SmpTransceiverSession(String jdbcUrl, String tableName) {
      super(jdbcUrl, tableName, new ConnectionAdapter(new JrsmpConnection()));
   }

   public final void finalize() {
      super.finalize();
      this.prefix = null;
      this.serviceCode = null;
      this.enterpriseCode = null;
   }

   public final boolean loadUserProfiles() {
      Authenticator profile;
      // The cast runs before the null test, so a non-null authenticator that is not a ProfileImpl
      // throws ClassCastException instead of returning false.
      if ((profile = (ProfileImpl)this.getAuthenticator()) == null) {
         Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").loadUserProfiles : ").append("fail to get authenticate !").toString(), 36028797287399424L);
         return false;
      } else {
         this.enterpriseCode = ((ProfileImpl)profile).getValue("\\enterprise_code", (String)null);
         this.serviceCode = ((ProfileImpl)profile).getValue("\\service_code", (String)null);
         this.prefix = ((ProfileImpl)profile).getValue("\\prefix", (String)null);
         return true;
      }
   }

   public final boolean isSendable(Packet packet) {
      return PacketTypes.isSendable(packet.commandId);
   }

   public final boolean isReceivable(Packet packet) {
      return PacketTypes.isReceivable(packet.commandId);
   }

   public final boolean isHandled(Packet packet) {
      return PacketTypes.isHandled(packet.commandId);
   }

   // Command id 2, either plain or with the high bit set
   public final boolean isSupported(Packet packet) {
      if (packet.commandId != 2 && packet.commandId != -2147483646) {
         return false;
      } else {
         return true;
      }
   }

   // Command id 5, either plain or with the high bit set
   public final boolean isAcceptable(Packet packet) {
      if (packet.commandId != 5 && packet.commandId != -2147483643) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isExportable(Packet packet) {
      // Export and import checks are delegated to SsmpSession, keyed on this session's type and
      // the packet's command id.
      return SsmpSession.matchesClientType(this.getType(), packet.commandId);
   }

   public final boolean isImportable(Packet packet) {
      return SsmpSession.matchesServerType(this.getType(), packet.commandId);
   }

   protected final boolean postprocess(Packet packet) {
      // Command 3 is handled as a SubmitPacket and command 4 as a DeliverPacket; other ids pass
      // through unchanged. Decoding runs before super.postprocess, so the parent sees the decoded
      // fields.
      switch (packet.commandId) {
         case 3:
            SsmpSession.decodeFields(this.prefix, this.serviceCode, this.enterpriseCode, (SubmitPacket)packet);
            break;
         case 4:
            SsmpSession.decodeFields(this.prefix, this.serviceCode, this.enterpriseCode, (DeliverPacket)packet);
      }

      return super.postprocess(packet);
   }

   protected final boolean preprocess(Packet packet) {
      // Mirror of postprocess: the fields are encoded first, and super.preprocess then runs on the
      // encoded packet.
      switch (packet.commandId) {
         case 3:
            SsmpSession.encodeFields(this.prefix, this.serviceCode, this.enterpriseCode, (SubmitPacket)packet);
            break;
         case 4:
            SsmpSession.encodeFields(this.prefix, this.serviceCode, this.enterpriseCode, (DeliverPacket)packet);
      }

      return super.preprocess(packet);
   }

   public final boolean login() {
      // Overwrites the tableName given to the constructor with the configured value; a null or
      // empty value fails login before any connection work.
      this.tableName = this.getConfig().getString("\\table.name", (String)null);
      if (this.tableName != null && this.tableName.length() > 0) {
         JrsmpConnection conn;
         if ((conn = (JrsmpConnection)this.getConnection()) == null) {
            Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").login : ").append("connection is null !").toString(), 36028797287399424L);
            return false;
         } else {
            try {
               // The statement is closed in the finally block even when checkTable throws; the
               // exception then reaches the catch below.
               Statement stmt = conn.createStatement();
               int sequence;
               try {
                  sequence = this.checkTable(stmt, conn.getUrl(), this.tableName);
               } finally {
                  stmt.close();
               }
               // checkTable signals failure with a negative value; zero or more is taken as the
               // starting sequence.
               if (sequence < 0) {
                  Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").login : ").append("fail to check table(").append(this.tableName).append(") !").toString(), 36028797287399424L);
                  return false;
               }

               // Order matters: the sequence is set and the insert is prepared before the session
               // is marked authenticated, so an exception in either step leaves it
               // unauthenticated.
               this.setSequence(sequence);
               conn.prepareInsert(this.tableName);
               this.setAuthenticated(true);
               return true;
            } catch (Exception e) {
               Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").login : ").append(e.getMessage()).toString(), 36028797287399424L);
               Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").login : ").append("unexpected exit !").toString(), 36028797287399424L);
               return false;
            }
         }
      } else {
         Logger.log(new StringBuffer().append("JRSMPSession(").append(this.getName()).append(").login : ").append("invalid name of table !").toString(), 36028797287399424L);
         return false;
      }
   }
}
