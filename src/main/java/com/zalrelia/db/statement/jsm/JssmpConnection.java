/*
 * Moves packets between the program and database rows, one row per packet. readPacket checks the
 * inherited command value, reads the current resultSet row into a submit, deliver or response
 * packet, and then runs updateStatement for that row. writePacket chooses by packet class: a full
 * Request is inserted with insertStatement, and a response only has its status recorded through
 * updateStatement. load and save hold the column and parameter layout and are protected so
 * subclasses can change how content is converted. Every loader and saveResult shares
 * updateStatement, and each one binds and executes it inside a lock on that statement.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Logger;
import com.zalrelia.Hex;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.DeliverResponse;
import com.zalrelia.packet.ssmp.Request;
import com.zalrelia.packet.ssmp.Response;
import com.zalrelia.packet.ssmp.SubmitPacket;
import com.zalrelia.packet.ssmp.SubmitResponse;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class JssmpConnection extends SubmitTableBase {
  
  /**
   * Needs resultSet positioned on a row that has all the named columns. Content is copied as raw
   * bytes with no charset conversion.
   */
  protected void load(Request request) throws SQLException {
    request.tid = resultSet.getString("tid");
    request.lid = resultSet.getString("lid");
    request.cid = resultSet.getString("cid");
    request.registers = resultSet.getInt("registers");
    request.serviceId = resultSet.getString("serviceID");
    request.otherPeer = resultSet.getString("otherPeer");
    request.actType = resultSet.getInt("actType");
    request.actCode = resultSet.getInt("actCode");
    request.sourcePeer = resultSet.getString("sourcePeer");
    if (request.sourcePeer != null && request.sourcePeer.length() > 0) {
      request.sourcePeer = request.sourcePeer.trim();
    }
    
    // StringTokenizer skips empty tokens, so ",a,,b" yields two entries. When the column is null
    // or empty, destinationPeers keeps its previous value.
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
    
    request.coding = resultSet.getInt("coding");
    request.content = resultSet.getBytes("content");
    request.state = resultSet.getString("status");
    request.options = resultSet.getString("options");
    
    // Both columns parse into a single Address, created lazily, so source and destination end up
    // on one object.
    String source = resultSet.getString("source");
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
  }
  
  /**
   * Response rows give only a tid and a result. The result is negated into the sequence, undoing
   * the -sequence that save binds, so a stored -12 gives 12. A loaded response always has status
   * 0.
   */
  private void loadResult(Response response) throws SQLException {
    response.tid = resultSet.getString("tid");
    response.sequence = -resultSet.getInt("result");
    response.status = 0;
  }
  
  protected void save(Request request) throws SQLException {
    insertStatement.setString(1, request.tid);
    insertStatement.setString(2, request.cid);
    insertStatement.setString(3, request.lid);
    insertStatement.setInt(4, request.registers);
    insertStatement.setString(5, request.serviceId);
    insertStatement.setString(6, request.otherPeer);
    insertStatement.setInt(7, request.actType);
    insertStatement.setInt(8, request.actCode);
    insertStatement.setString(9, request.sourcePeer);
    
    // Rebuilds the comma list that load splits, so {a, b, c} binds "a,b,c". A null array binds an
    // empty string rather than NULL.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; request.destinationPeers != null && i < request.destinationPeers.length; i++) {
      sb.append(request.destinationPeers[i]);
      if (i < request.destinationPeers.length - 1) {
        sb.append(',');
      }
    }
    insertStatement.setString(10, sb.toString());
    
    insertStatement.setInt(11, request.coding);
    insertStatement.setBytes(12, request.content);
    // The sequence is stored negated. loadResult reverses this.
    insertStatement.setInt(13, -request.sequence);
    insertStatement.setString(14, request.state);
    insertStatement.setString(15, request.options);
    
    Address address = request.getAddress();
    insertStatement.setString(16, address != null ? address.getSource() : null);
    insertStatement.setString(17, address != null ? address.getDestination() : null);
    
    insertStatement.execute();
  }
  
  /**
   * The parameter order tid, status, sequence matches the updates the loaders make. The lock keeps
   * two threads from interleaving their binds on the one shared statement.
   */
  private void saveResult(Response response) throws SQLException {
    synchronized (updateStatement) {
      updateStatement.setString(1, response.tid);
      updateStatement.setInt(2, response.status);
      updateStatement.setInt(3, response.sequence);
      updateStatement.execute();
    }
  }
  
  /**
   * Builds the packet from the row, then runs updateStatement with the sid as text in the first
   * slot, 1 << 16 (65536) in the second and the sid in the third. The packet's sequence comes from
   * the sid through its constructor.
   */
  private SubmitPacket loadSubmit() throws SQLException {
    int id = resultSet.getInt("sid");    
    SubmitPacket submit = new SubmitPacket(id);
    load(submit);
    synchronized (updateStatement) {
      updateStatement.setString(1, Integer.toString(id));
      updateStatement.setInt(2, 1 << 16);
      updateStatement.setInt(3, id);
      updateStatement.executeUpdate();
    }
    Logger.log( new StringBuffer().append("JSSMPConnection.loadSubmit : submit(0x").append(Hex.toHex(submit.sequence)).append(",0x").append(submit.tid).append(") was loaded !").toString(), 4503874505277440L);
    return submit;
  }
  
  /**
   * Follows the same steps as loadSubmit, but fills the packet through loadResult. It binds the
   * response tid first and 0 << 16, which is 0, as the second value.
   */
  private SubmitResponse loadSubmitResponse() throws SQLException {
    int id = resultSet.getInt("sid");
    SubmitResponse response = new SubmitResponse(id);
    loadResult(response);
    synchronized (updateStatement) {
      updateStatement.setString(1, response.tid);
      updateStatement.setInt(2, 0 << 16);
      updateStatement.setInt(3, id);
      updateStatement.executeUpdate();
    }
    Logger.log( new StringBuffer().append("JSSMPConnection.loadSubmitResponse : submit response(0x").append(Hex.toHex(response.sequence)).append(",0x").append(response.tid).append(") was loaded !").toString(), 4503874505277440L);
    return response;
  }
  
  /**
   * Follows the same steps as loadSubmit for a deliver row, including the 65536 in the second
   * slot.
   */
  private DeliverPacket loadDeliver() throws SQLException {
    int id = resultSet.getInt("sid");    
    DeliverPacket deliver = new DeliverPacket(id);
    load(deliver);
    synchronized (updateStatement) {
      updateStatement.setString(1, Integer.toString(id));
      updateStatement.setInt(2, 1 << 16);
      updateStatement.setInt(3, id);
      updateStatement.executeUpdate();
    }
    Logger.log( new StringBuffer().append("JSSMPConnection.loadDeliver : deliver(0x").append(Hex.toHex(deliver.sequence)).append(",0x").append(deliver.tid).append(") was loaded !").toString(), 4503874505277440L);
    return deliver;
  }
  
  /**
   * Mirrors loadSubmitResponse for deliver responses, binding 0 as the second value.
   */
  private DeliverResponse loadDeliverResponse() throws SQLException {
    int id = resultSet.getInt("sid");    
    DeliverResponse response = new DeliverResponse(id);
    loadResult(response);
    synchronized (updateStatement) {
      updateStatement.setString(1, response.tid);
      updateStatement.setInt(2, 0 << 16);
      updateStatement.setInt(3, id);
      updateStatement.executeUpdate();
    }
    Logger.log( new StringBuffer().append("JSSMPConnection.loadDeliverResponse : deliver response(0x").append(Hex.toHex(response.sequence)).append(",0x").append(response.tid).append(") was loaded !").toString(), 4503874505277440L);
    return response;
  }
  
  /**
   * Dispatches on the inherited command field. The two negative codes load the submit and deliver
   * responses, and 3 and 4 load submit and deliver packets. Any other code is logged and returns
   * null, which callers must handle. Only a non-null packet is passed to Packet.log.
   */
  public final Packet readPacket() throws SQLException {
    Packet message = null;
    switch (command) {
      
    case -2147483645:
      message = loadSubmitResponse();
      break;
    
    case -2147483644:
      message = loadDeliverResponse();
      break;
      
    case 3:
      message = loadSubmit();
      break;
      
    case 4:
      message = loadDeliver();
      break;
      
    default:
      Logger.log( new StringBuffer().append("JSSMPConnection.readPacket : command(0x").append(Hex.toHex(command)).append(") not supported !").toString(), 36029071896870912L);
    }

    if (message != null) {
      Packet.log(message, 17179869184L);
    }
    return message;
  }
  
  /**
   * Full packets are inserted through save, while responses only update a row through saveResult.
   * A null packet matches no instanceof test and ends in the last branch, where it is only logged.
   */
  public final void writePacket(Packet packet) throws SQLException {
    if (packet != null) {
      Packet.log(packet, 17179869184L);
    }
    if (packet instanceof SubmitPacket) {
      SubmitPacket submit = (SubmitPacket) packet;
      save(submit);
      Logger.log( new StringBuffer().append("JSSMPConnection.saveSubmit : submit(0x").append(Hex.toHex(submit.sequence)).append(",0x").append(submit.tid).append(") was saved !").toString(), 4503874505277440L);
    } else if (packet instanceof DeliverPacket) {
      DeliverPacket deliver = (DeliverPacket) packet;
      save(deliver);
      Logger.log( new StringBuffer().append("JSSMPConnection.saveDeliver : deliver(0x").append(Hex.toHex(deliver.sequence)).append(",0x").append(deliver.tid).append(") was saved !").toString(), 4503874505277440L);
    } else if (packet instanceof SubmitResponse) {
      SubmitResponse submitResponse = (SubmitResponse) packet;
      saveResult(submitResponse);
      Logger.log( new StringBuffer().append("JSSMPConnection.saveSubmitResponse : submit response(0x").append(Hex.toHex(submitResponse.sequence)).append(",0x").append(submitResponse.tid).append(") was saved !").toString(), 4503874505277440L);
    } else if (packet instanceof DeliverResponse) {
      DeliverResponse deliverResponse = (DeliverResponse) packet;
      saveResult(deliverResponse);
      Logger.log( new StringBuffer().append("JSSMPConnection.saveDeliverResponse : deliver response(0x").append(Hex.toHex(deliverResponse.sequence)).append(",0x").append(deliverResponse.tid).append(") was saved !").toString(), 4503874505277440L);
    } else {
      Logger.log( "JSMILConnection.writePacket : packet not supported !", 36029071896870912L);
    }
  }
  
}
