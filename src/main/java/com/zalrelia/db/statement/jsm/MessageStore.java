/*
 * Stores message records in a table, with attachments kept in directories under the inherited file
 * root. readRecord fills a MessageRecord from the current resultSet row. It decodes the subject
 * according to the database user and URL, and for qualifying records it reads attachments from the
 * directory named in the files column. writeRecord binds the same record to 17 insertStatement
 * parameters, writes attachments into a freshly named subdirectory and stores that name in the
 * row. Any exception from either path is rethrown unchanged through rethrow.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Ids;
import com.zalrelia.html.attachment.AttachmentReader;
import com.zalrelia.html.attachment.AttachmentWriter;
import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.MessageRecord;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.codec.CharsetConverter;

import java.io.File;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CHAR;

public class MessageStore extends JsmilConnection {
  
  /**
   * Needs resultSet positioned on a row. This layout has no coding or content columns, only
   * subject and files.
   */
  protected void readRecord(MessageRecord r) {
    try {
      r.tid = resultSet.getString("tid");
      r.lid = resultSet.getString("lid");
      r.cid = resultSet.getString("cid");
      r.registers = resultSet.getInt("registers");
      r.serviceId = resultSet.getString("serviceID");
      r.otherPeer = resultSet.getString("otherPeer");
      r.actType = resultSet.getInt("actType");
      r.actCode = resultSet.getInt("actCode");
      r.sourcePeer = resultSet.getString("sourcePeer");
      if (r.sourcePeer != null && r.sourcePeer.length() > 0) {
        r.sourcePeer = r.sourcePeer.trim();
      }
      
      // StringTokenizer skips empty tokens, so "x,,y" gives two peers. A null or empty column
      // leaves destinationPeers unchanged.
      String destinationAddrList = resultSet.getString("destinationPeers");
      if (destinationAddrList != null && destinationAddrList.length() > 0) {
        StringTokenizer tokenizer = new StringTokenizer(destinationAddrList, ",");
        r.destinationPeers = new String[tokenizer.countTokens()];
        for (int i = 0; i < r.destinationPeers.length && tokenizer.hasMoreElements(); i++) {
          String destinationAddr = (String) tokenizer.nextElement();
          if (destinationAddr != null && destinationAddr.length() > 0) {
            destinationAddr = destinationAddr.trim();
          }
          r.destinationPeers[i] = destinationAddr;
        }
      }
      
      // The charset choice must match writeRecord. A national user with Charsets index 1 reads
      // gb2312 bytes, any other index reads an Oracle CHAR, and a non-national user decodes bytes
      // by passing the URL to CharsetConverter.
      if (JdbcTypes.isNational(getUser())) {
        switch (Charsets.indexOf(getUrl())) {
        case 1: {
          byte[] subject = resultSet.getBytes("subject");
          r.subject = CharsetConverter.decode(subject, "gb2312");
          break;
        }
        default:
          CHAR subject = ((OracleResultSet) resultSet).getCHAR("subject");
          r.subject = subject == null ? null : subject.stringValue();
        }
      } else {
        byte[] subject = resultSet.getBytes("subject");
        r.subject = CharsetConverter.decode(subject, getUrl());
      }
      
      // && binds tighter than ||, so this means any SubmitMultipartPacket, or a DeliverMultipartPacket whose low four
      // registers bits are all zero. It must stay the same test as in writeRecord.
      if (r instanceof SubmitMultipartPacket
          || r instanceof DeliverMultipartPacket && (r.registers & 0xf) == 0) {
        // The column holds a name relative to file. A missing path, or one that is not a
        // directory, leaves r.files as it was.
        String pathname = resultSet.getString("files");
        if (pathname != null && pathname.length() > 0) {
          File dir = new File(file, pathname);
          if (dir.exists() && dir.isDirectory()) {
            r.files = AttachmentReader.readDirectory(dir);
          }
        }
      }

      r.state = resultSet.getString("status");
      r.options = resultSet.getString("options");
      
      // Source and destination parse into one Address, made on first need, so both fill the same
      // object.
      String source = resultSet.getString("source");
      if (source != null && source.length() > 0) {
        Address address = r.getAddress();
        if (address == null) {
          address = new Address();
          r.setAddress(address);
        }
        address.parse(source);
      }
      
      String destination = resultSet.getString("destination");
      if (destination != null && destination.length() > 0) {
        Address address = r.getAddress();
        if (address == null) {
          address = new Address();
          r.setAddress(address);
        }
        address.parse(destination);
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  protected void writeRecord(MessageRecord r) {
    try {
      insertStatement.setString(1, r.tid);
      insertStatement.setString(2, r.cid);
      insertStatement.setString(3, r.lid);
      insertStatement.setInt(4, r.registers);
      insertStatement.setString(5, r.serviceId);
      insertStatement.setString(6, r.otherPeer);
      insertStatement.setInt(7, r.actType);
      insertStatement.setInt(8, r.actCode);
      insertStatement.setString(9, r.sourcePeer);
      
      // Joins the peers with commas, so {a, b} becomes "a,b". A null array binds an empty string.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; r.destinationPeers != null && i < r.destinationPeers.length; i++) {
        sb.append(r.destinationPeers[i]);
        if (i < r.destinationPeers.length - 1) {
          sb.append(',');
        }
      }
      insertStatement.setString(10, sb.toString());
      
      // A null or empty subject binds NULL. Otherwise the branches mirror readRecord's decoding so
      // the row reads back the same text.
      if (r.subject != null && r.subject.length() > 0) {
        if (JdbcTypes.isNational(getUser())) {
          switch (Charsets.indexOf(getUrl())) {
          case 1:
            byte[] bytes = CharsetConverter.encode(r.subject, "gb2312");
            insertStatement.setBytes(11, bytes);
            break;
          default:
            CHAR subject = new CHAR(r.subject, Charsets.getCharset(getUrl()));
            ((OraclePreparedStatement) insertStatement).setCHAR(11, subject);
          }
        } else {
          byte[] bytes = CharsetConverter.encode(r.subject, getUrl());
          insertStatement.setBytes(11, bytes);
        }
      } else {
        insertStatement.setString(11, null);
      }
      // ファイル保存
      String pathname = null;
      if (r instanceof SubmitMultipartPacket || r instanceof DeliverMultipartPacket
          && (r.registers & 0xf) == 0) {
        // Each write takes a new name from Ids.next, and only that name, relative to file, goes
        // into the row, so readRecord can resolve it against the same root. Attachments are
        // written only when mkdir creates the directory.
        pathname = Ids.next(false);
        File dir = new File(file, pathname);
        if (dir.mkdir()) {
          AttachmentWriter.write(dir, r.files);
        }
      }
      insertStatement.setString(12, pathname);
      
      // The sequence is stored negated, so 9 is written as -9.
      insertStatement.setInt(13, -r.sequence);
      insertStatement.setString(14, r.state);
      insertStatement.setString(15, r.options);
      
      Address address = r.getAddress();
      insertStatement.setString(16, address != null ? address.getSource() : null);
      insertStatement.setString(17, address != null ? address.getDestination() : null);
      
      insertStatement.execute();
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  // Rethrows checked exceptions (e.g. SQLException) without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
