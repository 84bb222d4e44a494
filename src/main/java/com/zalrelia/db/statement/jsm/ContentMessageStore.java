/*
 * Reads and writes message rows the way its parent does, but converts the content column between
 * the database's character encoding and the message's own coding instead of copying raw bytes.
 * load fills a Request from the current resultSet row, and save binds a Request to the 17
 * parameters of insertStatement and runs it, so the statement must be prepared with that parameter
 * order. Text is the middle form. On load the column is decoded to a String and then encoded with
 * SmsCharsetType for request.coding, and save does the reverse. Any exception, checked or not,
 * goes out unchanged through rethrow.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.ssmp.Request;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.CharsetConverter;

import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CHAR;

public final class ContentMessageStore extends JssmpConnection {
  
  /**
   * Uses the same column mapping as the parent load except for content. It needs resultSet
   * positioned on a row, and every column named here must be present in the query.
   */
  protected final void load(Request request) {
    try {
      request.tid = resultSet.getString("tid");
      request.lid = resultSet.getString("lid");
      request.cid = resultSet.getString("cid");
      request.registers = resultSet.getInt("registers");
      request.serviceId = resultSet.getString("serviceID");
      request.otherPeer = resultSet.getString("otherPeer");
      request.actType = resultSet.getInt("actType");
      request.actCode = resultSet.getInt("actCode");
      request.sourcePeer = resultSet.getString("sourcePeer");
      // Only non-empty values are trimmed, so null and empty stay as the column gave them.
      if (request.sourcePeer != null && request.sourcePeer.length() > 0) {
        request.sourcePeer = request.sourcePeer.trim();
      }
      
      // StringTokenizer drops empty tokens, so "a, b,,c" gives three entries, a, b and c after
      // trim. A null or empty column leaves destinationPeers as it already was on the request.
      String destinationAddrList = resultSet.getString("destinationPeers");
      if (destinationAddrList != null && destinationAddrList.length() > 0) {
        StringTokenizer tokenizer = new StringTokenizer(destinationAddrList, ",");
        request.destinationPeers = new String[tokenizer.countTokens()];
        for (int i = 0; i < request.destinationPeers.length && tokenizer.hasMoreElements(); i++) {
          String destinationAddr = (String) tokenizer.nextElement();
          if (destinationAddr != null && destinationAddr.length() > 0) {
            destinationAddr = destinationAddr.trim();
          }
          request.destinationPeers[i] = destinationAddr;
        }
      }
      
      // coding is read before content because encodeText below needs it to turn the decoded text
      // into message bytes.
      request.coding = resultSet.getInt("coding");
      
      String text;
      // For a national-character user, Charsets.indexOf of the URL picks the path: index 1 reads
      // raw bytes and decodes them as gb2312, and any other index reads an Oracle CHAR and takes
      // its string value. For other users the bytes are decoded by CharsetConverter with the URL
      // as its charset argument.
      if (JdbcTypes.isNational(getUser())) {
        switch (Charsets.indexOf(getUrl())) {
        case 1: {
          byte[] content = resultSet.getBytes("content");
          text = CharsetConverter.decode(content, "gb2312");
          break;
        }
        default: {
          CHAR content = ((OracleResultSet) resultSet).getCHAR("content");
          text = content == null ? null : content.stringValue();
        }
        }
      } else {
        byte[] content = resultSet.getBytes("content");
        text = CharsetConverter.decode(content, getUrl());
      }
      
      // A null or empty text leaves request.content untouched rather than setting it to empty
      // bytes.
      if (text != null && text.length() > 0) {
        request.content = SmsCharsetType.encodeText(request.coding, text);
      }
      
      request.state = resultSet.getString("status");
      request.options = resultSet.getString("options");
      
      String source = resultSet.getString("source");
      // Source and destination are both parsed into one shared Address, created on first need, so
      // a row with both columns fills the same object twice.
      if (source != null && source.length() > 0) {
        Address address = request.getAddress();
        if (address == null) {
          address = new Address();
          request.setAddress(address);
        }
        address.parse(source);
      }
      
      String destination = resultSet.getString("destination");
      if (destination != null && destination.length() > 0) {
        Address address = request.getAddress();
        if (address == null) {
          address = new Address();
          request.setAddress(address);
        }
        address.parse(destination);
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  /**
   * Uses the same parameter layout as the parent save. Only parameter 12 differs: it carries
   * content re-encoded for the database.
   */
  protected final void save(Request request) {
    try {
      insertStatement.setString(1, request.tid);
      insertStatement.setString(2, request.cid);
      insertStatement.setString(3, request.lid);
      insertStatement.setInt(4, request.registers);
      insertStatement.setString(5, request.serviceId);
      insertStatement.setString(6, request.otherPeer);
      insertStatement.setInt(7, request.actType);
      insertStatement.setInt(8, request.actCode);
      insertStatement.setString(9, request.sourcePeer);
      
      // Joins the peers back into the comma list that load splits, so {a, b} becomes "a,b". A null
      // array binds an empty string, not SQL NULL.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; request.destinationPeers != null && i < request.destinationPeers.length; i++) {
        sb.append(request.destinationPeers[i]);
        if (i < request.destinationPeers.length - 1) {
          sb.append(',');
        }
      }
      insertStatement.setString(10, sb.toString());
      
      insertStatement.setInt(11, request.coding);
      
      String text;
      // The message bytes are first turned into text with the request's coding. The branches then
      // mirror load's choice of charset so that a row written here reads back through it, and null
      // or empty text binds NULL.
      if ((text = SmsCharsetType.decodeText(request.coding, request.content)) != null && text.length() > 0) {
        if (JdbcTypes.isNational(getUser())) {
          switch (Charsets.indexOf(getUrl())) {
          case 1:
            byte[] bytes = CharsetConverter.encode(text, "gb2312");
            insertStatement.setBytes(12, bytes);
            break;
          default:
            CHAR content = new CHAR(text, Charsets.getCharset(getUrl()));
            ((OraclePreparedStatement) insertStatement).setCHAR(12, content);
          }
        } else {
          byte[] bytes = CharsetConverter.encode(text, getUrl());
          insertStatement.setBytes(12, bytes);
        }
      } else {
        insertStatement.setString(12, null);
      }
      
      // The sequence is stored negated, so 7 is written as -7. The parent's loadResult negates the
      // result column back.
      insertStatement.setInt(13, -request.sequence);
      insertStatement.setString(14, request.state);
      insertStatement.setString(15, request.options);
      
      Address address = request.getAddress();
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
