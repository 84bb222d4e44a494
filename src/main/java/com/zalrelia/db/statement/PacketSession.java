package com.zalrelia.db.statement;

import com.zalrelia.packet.Packet;

import java.sql.SQLException;

/**
 * Contract for moving whole packets between the database and the caller; subclasses decide how a
 * packet maps to rows.
 */
public abstract class PacketSession extends DelegatingConnection {

  /**
   * isReady
   * 判断数据连接是否已经准备就绪
   * @return boolean
   * @throws SQLException
   */
  public abstract boolean isReady() throws SQLException;

  /**
   * readPacket
   * 从数据库读取数据包
   * @return Packet
   * @throws SQLException
   */
  public abstract Packet readPacket() throws SQLException;

  /**
   * writePacket
   * 将数据包写入数据库
   * @param packet Packet
   * @throws SQLException
   */
  public abstract void writePacket(Packet packet) throws SQLException;

}
