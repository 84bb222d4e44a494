/*
 * Moves multipart submit and deliver messages and their responses between packets and database
 * rows, with attachments kept as files. readPacket picks a loader from the current command code.
 * Each loader builds the packet from the current resultSet row with readRecord or readResult, then
 * marks that row through the shared updateStatement. writePacket goes the other way: messages go
 * to writeRecord, which binds and executes insertStatement, and responses go to writeResult, which
 * runs updateStatement. Both directions verify the packet and log each load or save.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.DeliverMultipartResponse;
import com.zalrelia.packet.ssmp.MessageRecord;
import com.zalrelia.packet.ssmp.Response;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.packet.ssmp.SubmitMultipartResponse;
import com.zalrelia.codec.CharsetConverter;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.html.attachment.AttachmentReader;
import com.zalrelia.html.attachment.AttachmentWriter;
import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;

import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CHAR;

public class JsmilConnection extends AbstractFileStore {

  /**
   * Fills the message from the row the resultSet is positioned on; any exception, checked ones
   * included, is rethrown unchanged through sneakyThrow although the method declares none.
   */
  protected void readRecord(MessageRecord message) {
    try {
      message.tid = this.resultSet.getString("tid");
      message.lid = this.resultSet.getString("lid");
      message.cid = this.resultSet.getString("cid");
      message.registers = this.resultSet.getInt("registers");
      message.serviceId = this.resultSet.getString("serviceID");
      message.otherPeer = this.resultSet.getString("otherPeer");
      message.actType = this.resultSet.getInt("actType");
      message.actCode = this.resultSet.getInt("actCode");
      message.sourcePeer = this.resultSet.getString("sourcePeer");
      if (message.sourcePeer != null && message.sourcePeer.length() > 0) {
        message.sourcePeer = message.sourcePeer.trim();
      }
      String value;
      // The column holds the peers joined by commas, as writeRecord stores them. StringTokenizer
      // skips empty tokens, so " a, b,,c" gives three entries "a", "b" and "c" after trimming. A
      // null or empty column leaves destinationPeers as it was.
      if ( (value = this.resultSet.getString("destinationPeers")) != null &&
          value.length() > 0) {
        StringTokenizer tokens = new StringTokenizer(value, ",");
        int size = tokens.countTokens();
        message.destinationPeers = new String[size];
        for (int index = 0; index < size && tokens.hasMoreElements(); ) {
          String dest;
          if ( (dest = (String) tokens.nextElement()) != null && dest.length() > 0) {
            dest = dest.trim();
          }
          message.destinationPeers[index] = dest;
          index++;
        }
      }
      // 处理经编码后的字符串
      if (JdbcTypes.isNational(getUser())) {
        // National users get the subject as gb2312 bytes when Charsets.indexOf maps the URL to 1,
        // or otherwise as an Oracle CHAR read through the driver. Other users decode the raw bytes
        // with getUrl() passed as the charset argument. writeRecord encodes with the same three
        // branches, so a row is read back the way it was written.
        switch (Charsets.indexOf(getUrl())) {
          case 1: { // oracle.driver.gb2312驱动器
            message.subject = CharsetConverter.decode(this.resultSet.getBytes(
                "subject"), "gb2312");
            break;
          }
          default: {
            CHAR subject = ( (OracleResultSet) this.resultSet).getCHAR("subject");
            message.subject = (subject != null) ? subject.stringValue() : null;
            break;
          }
        }
      }
      else {
        message.subject = CharsetConverter.decode(this.resultSet.getBytes(
            "subject"), getUrl());
      }
      // 处理报文的参数
      if (message instanceof SubmitMultipartPacket ||
          message instanceof DeliverMultipartPacket && (message.registers & 0x0F) == 0) {
        // In the condition above, && binds tighter than ||, so submits always load attachments and
        // delivers only when the low four bits of registers are zero; registers 0x10 loads them,
        // 0x11 does not.
        String name;
        if ( (name = this.resultSet.getString("files")) != null &&
            name.length() > 0) {
          // A name containing ".smil" is read as a SMIL presentation and any other name as a plain
          // multipart, both from under this.file.
          if (name.indexOf(".smil") < 0) {
            message.files = AttachmentReader.readMultipart(this.file, name);
          }
          else {
            message.files = AttachmentReader.readSmil(this.file, name);
          }
        }
      }
      message.state = this.resultSet.getString("status");
      message.options = this.resultSet.getString("options");
      // Source and destination are added in that order to one Address, created on the first
      // non-empty value; writeRecord reads them back with getSource and getDestination.
      if ( (value = this.resultSet.getString("source")) != null &&
          value.length() > 0) {
        Address address = message.getAddress();
        if (address == null) {
          address = new Address();
          message.setAddress(address);
        }
        address.add(value);
      }
      if ( (value = this.resultSet.getString("destination")) != null &&
          value.length() > 0) {
        Address address = message.getAddress();
        if (address == null) {
          address = new Address();
          message.setAddress(address);
        }
        address.add(value);
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The stored result is negated to give the sequence. writeRecord stores -sequence, so a sequence
   * of 5 is saved as -5 and read back as 5. The status is reset to 0.
   */
  private void readResult(Response response) throws SQLException {
    response.tid = this.resultSet.getString("tid");
    response.sequence = -this.resultSet.getInt("result");
    response.status = 0;
  }

  /**
   * Binds the 17 insert parameters in a fixed order and executes once per message; like
   * readRecord, it rethrows any exception unchanged.
   */
  protected void writeRecord(MessageRecord message) {
    try {
      this.insertStatement.setString(1, message.tid);
      this.insertStatement.setString(2, message.cid);
      this.insertStatement.setString(3, message.lid);
      this.insertStatement.setInt(4, message.registers);
      this.insertStatement.setString(5, message.serviceId);
      this.insertStatement.setString(6, message.otherPeer);
      this.insertStatement.setInt(7, message.actType);
      this.insertStatement.setInt(8, message.actCode);
      this.insertStatement.setString(9, message.sourcePeer);
      // Joins the peers with commas and no trailing separator, so {"a","b"} becomes "a,b"; a null
      // array binds an empty string, not null.
      StringBuffer dest = new StringBuffer();
      for (int index = 0;
           message.destinationPeers != null &&
           index < message.destinationPeers.length; index++) {
        dest.append(message.destinationPeers[index]);
        if (index < message.destinationPeers.length - 1) {
          dest.append(',');
        }
      }
      this.insertStatement.setString(10, dest.toString());
      // 处理经编码后的字符串
      if (JdbcTypes.isNational(getUser())) {
        switch (Charsets.indexOf(getUrl())) {
          case 1: { // oracle.driver.gb2312驱动器
            this.insertStatement.setBytes(11, CharsetConverter.encode(message.
                subject,
                "gb2312"));
            break;
          }
          default: {
            CHAR subject = new CHAR(message.subject,
                                    Charsets.getCharset(getUrl()));
            ( (OraclePreparedStatement) this.insertStatement).setCHAR(11, subject);
            break;
          }
        }
      }
      else {
        this.insertStatement.setBytes(11,
                                      CharsetConverter.encode(message.subject,
            getUrl()));
      }
      // 处理报文的参数
      String key = null;
      // A related multipart is written with writeRelated. If the content type is not related, or
      // writeRelated returns no key, writeAlternative writes the files instead. For other messages
      // the key stays null. message.files must be non-null on this path, since its content type is
      // read.
      if (message instanceof SubmitMultipartPacket ||
          message instanceof DeliverMultipartPacket && (message.registers & 0x0F) == 0) {
        if (MimeTypes.isRelatedMultipart(message.files.getContentType())) {
          key = AttachmentWriter.writeRelated(this.file, message.files);
        }
        if (key == null || key.length() <= 0) {
          key = AttachmentWriter.writeAlternative(this.file, message.files);
        }
      }
      this.insertStatement.setString(12, key);
      // Negated here and negated again in readResult, so the sequence survives a round trip.
      this.insertStatement.setInt(13, -message.sequence);
      this.insertStatement.setString(14, message.state);
      this.insertStatement.setString(15, message.options);
      Address address = message.getAddress();
      this.insertStatement.setString(16, (address != null) ? address.getSource() :
                                     null);
      this.insertStatement.setString(17, (address != null) ?
                                     address.getDestination() : null);
      this.insertStatement.execute();
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Locks the shared updateStatement so that one caller's three parameters and its execute are not
   * mixed with those of another thread using the same statement.
   */
  private void writeResult(Response response) throws SQLException {
    synchronized (this.updateStatement) {
      this.updateStatement.setString(1, response.tid);
      this.updateStatement.setInt(2, response.status);
      this.updateStatement.setInt(3, response.sequence);
      this.updateStatement.execute();
    }
  }

  /**
   * Reads the sid column and builds the submit from the row. It then updates the row keyed by sid,
   * putting sid as text where writeResult puts the tid and 65536 where writeResult puts the
   * status.
   */
  private SubmitMultipartPacket loadSubmit() throws SQLException {
    int sid = this.resultSet.getInt("sid");
    SubmitMultipartPacket submit = new SubmitMultipartPacket(sid);
    readRecord(submit);
    synchronized (this.updateStatement) {
      this.updateStatement.setString(1, Integer.toString(sid));
      this.updateStatement.setInt(2, 65536);
      this.updateStatement.setInt(3, sid);
      this.updateStatement.executeUpdate();
    }
    Logger.log("JSMILConnection.loadSubmit : submit(0x" +
                         Hex.toHex(submit.sequence) + ",0x" + submit.tid +
                         ") was loaded !",
                         4503874505277440L);
    return submit;
  }

  /**
   * Same steps as loadSubmit, but the update keeps the response's tid and writes 0 as the status.
   */
  private SubmitMultipartResponse loadSubmitResponse() throws SQLException {
    int sid = this.resultSet.getInt("sid");
    SubmitMultipartResponse response = new SubmitMultipartResponse(sid);
    readResult(response);
    synchronized (this.updateStatement) {
      this.updateStatement.setString(1, response.tid);
      this.updateStatement.setInt(2, 0);
      this.updateStatement.setInt(3, sid);
      this.updateStatement.executeUpdate();
    }
    Logger.log(
        "JSMILConnection.loadSubmitResponse : submit response(0x" +
        Hex.toHex(response.sequence) +
        "," +
        "0x" + response.tid + ") was loaded !",
        4503874505277440L);
    return response;
  }

  /**
   * Mirrors loadSubmit for deliver rows, with the same 65536 status update.
   */
  private DeliverMultipartPacket loadDeliver() throws SQLException {
    int sid = this.resultSet.getInt("sid");
    DeliverMultipartPacket deliver = new DeliverMultipartPacket(sid);
    readRecord(deliver);
    synchronized (this.updateStatement) {
      this.updateStatement.setString(1, Integer.toString(sid));
      this.updateStatement.setInt(2, 65536);
      this.updateStatement.setInt(3, sid);
      this.updateStatement.executeUpdate();
    }
    Logger.log("JSMILConnection.loadDeliver : deliver(0x" +
                         Hex.toHex(deliver.sequence) +
                         "," +
                         "0x" + deliver.tid + ") was loaded !",
                         4503874505277440L);
    return deliver;
  }

  private DeliverMultipartResponse loadDeliverResponse() throws SQLException {
    int sid = this.resultSet.getInt("sid");
    DeliverMultipartResponse response = new DeliverMultipartResponse(sid);
    readResult(response);
    synchronized (this.updateStatement) {
      this.updateStatement.setString(1, response.tid);
      this.updateStatement.setInt(2, 0);
      this.updateStatement.setInt(3, sid);
      this.updateStatement.executeUpdate();
    }
    Logger.log(
        "JSMILConnection.loadDeliverResponse : deliver response(0x" +
        Hex.toHex(response.sequence) +
        "," +
        "0x" + response.tid + ") was loaded !",
        4503874505277440L);
    return response;
  }

  /**
   * The loader is chosen by this.command, which must match the row the resultSet is on. An
   * unsupported code is logged and null is returned, and only a non-null packet is verified.
   */
  public final Packet readPacket() throws SQLException {
    Packet packet = null;
    switch (this.command) {
      case 6: // submit
        packet = loadSubmit();
        break;
      case -2147483642: // submit response
        packet = loadSubmitResponse();
        break;
      case 7: // deliver
        packet = loadDeliver();
        break;
      case -2147483641: // deliver response
        packet = loadDeliverResponse();
        break;
      default:
        Logger.log("JSMILConnection.readPacket : command(0x" +
                             Hex.toHex(this.command) + ") not supported !",
                             36029071896870912L);
        break;
    }
    if (packet != null) {
      Packet.verify( (Packet) packet, 17179869184L);
    }
    return (Packet) packet;
  }

  /**
   * A null packet skips the verify check and matches no instanceof test, so it ends in the
   * unsupported branch and is only logged. Messages go to writeRecord and responses to
   * writeResult.
   */
  public final void writePacket(Packet packet) throws SQLException {
    if (packet != null) {
      Packet.verify(packet, 17179869184L);
    }
    if (packet instanceof SubmitMultipartPacket) {
      SubmitMultipartPacket submit = (SubmitMultipartPacket) packet;
      writeRecord(submit);
      Logger.log(
          "JSMILConnection.saveSubmit : submit(0x" + Hex.toHex(submit.sequence) +
          "," +
          "0x" + submit.tid + ") was saved !",
          4503874505277440L);
    }
    else if (packet instanceof DeliverMultipartPacket) {
      DeliverMultipartPacket deliver = (DeliverMultipartPacket) packet;
      writeRecord(deliver);
      Logger.log(
          "JSMILConnection.saveDeliver : deliver(0x" + Hex.toHex(deliver.sequence) +
          "," + "0x" + deliver.tid + ") was saved !",
          4503874505277440L);
    }
    else if (packet instanceof SubmitMultipartResponse) {
      SubmitMultipartResponse response = (SubmitMultipartResponse) packet;
      writeResult(response);
      Logger.log(
          "JSMILConnection.saveSubmitResponse : submit response(0x" +
          Hex.toHex(response.sequence) +
          "," +
          "0x" + response.tid + ") was saved !",
          4503874505277440L);
    }
    else if (packet instanceof DeliverMultipartResponse) {
      DeliverMultipartResponse response = (DeliverMultipartResponse) packet;
      writeResult(response);
      Logger.log(
          "JSMILConnection.saveDeliverResponse : deliver response(0x" +
          Hex.toHex(response.sequence) +
          "," +
          "0x" + response.tid + ") was saved !",
          4503874505277440L);
    }
    else {
      Logger.log("JSMILConnection.writePacket : packet not supported !",
                           36029071896870912L);
    }
  }

  // 原样重新抛出异常，不做包装
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The unchecked cast lets a checked Throwable leave a method that does not declare it. The
    // RuntimeException return is never produced; it only lets callers write throw sneakyThrow(t).
    throw (T) t;
  }

}
