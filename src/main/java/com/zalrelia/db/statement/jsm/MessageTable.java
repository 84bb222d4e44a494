/*
 * Stores multipart submit and deliver messages in one table whose rows carry both a subject and a
 * short message text, with attachments saved as a directory of files. prepareInsert must run
 * before writeRecord, which fills the 18 placeholders it prepares. readRecord reads the same
 * column names back from the current resultSet row. Attachment directories are created under
 * this.file with a generated name, and that name is stored in the files column, which readRecord
 * resolves against this.file again.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.codec.CharsetConverter;
import com.zalrelia.html.attachment.AttachmentReader;
import com.zalrelia.html.attachment.AttachmentWriter;
import com.zalrelia.IdGenerator;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.MessageRecord;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;

import java.io.File;
import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CHAR;

public final class MessageTable extends MessageStore {

	/**
	 * Builds an INSERT with 18 columns and 5+5+5+3 = 18 placeholders. The column order here fixes
	 * the parameter indexes used by writeRecord, so a new column needs its own placeholder and
	 * renumbered binds.
	 */
	public final void prepareInsert(String table) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("INSERT INTO ").append(table). // TABLE
			append(" (").
			append("tid,").
			append("cid,").
			append("lid,").
			append("registers,").
			append("serviceID,").
			append("otherPeer,").
			append("actType,").
			append("actCode,").
			append("sourcePeer,").
			append("destinationPeers,").
			append("subject,").
			append("message,").
			append("files,").
			append("result,").
			append("status,").
			append("options,").
			append("source,").
			append("destination").
			append(" )").
			append(" VALUES(?,?,?,?,?,").// 5 input parameter
			append(" ?,?,?,?,?,").// 5 input parameter
			append(" ?,?,?,?,?,").// 5 input parameter
			append(" ?,?,?)"); // 3 input parameter
		this.insertStatement = prepareStatement(query.toString());
	}

	/**
	 * Fills the message from the current row and lets any exception out unchanged through
	 * sneakyThrow.
	 */
	protected final void readRecord(MessageRecord message) {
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
			// The value is split on commas and each token trimmed; StringTokenizer skips empty
			// tokens, so size counts only the non-empty pieces.
			if ( (value = this.resultSet.getString("destinationPeers")) !=
				null &&
				value.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(value, ",");
				int size = tokens.countTokens();
				message.destinationPeers = new String[size];
				for (int index = 0; index < size && tokens.hasMoreElements(); ) {
					String dest;
					if ( (dest = (String) tokens.nextElement()) != null &&
						dest.length() > 0) {
						dest = dest.trim();
					}
					message.destinationPeers[index] = dest;
					index++;
				}
			}
			// 处理经编码后的字符串
			if (JdbcTypes.isNational(getUser())) {
				// Subject and message are decoded through the same branch. National users get
				// gb2312 bytes when Charsets.indexOf maps the URL to 1 and Oracle CHAR values
				// otherwise. Other users get raw bytes decoded with getUrl() as the charset
				// argument.
				switch (Charsets.indexOf(getUrl())) {
					case 1 : { // oracle.driver.gb2312驱动器
						message.subject = CharsetConverter.decode(this.
							resultSet.
							getBytes(
							"subject"), "gb2312");
						message.message = CharsetConverter.decode(this.
							resultSet.getBytes(
							"message"), "gb2312");
						break;
					}
					default : {
						CHAR subject = ( (OracleResultSet) this.resultSet).
							getCHAR("subject");
						message.subject = (subject != null) ?
							subject.stringValue() : null;
						CHAR content = ( (OracleResultSet) this.resultSet).
							getCHAR("message");
						message.message = (content != null) ?
							content.stringValue() : null;
						break;
					}
				}
			}
			else {
				message.subject = CharsetConverter.decode(this.resultSet.getBytes(
					"subject"), getUrl());
				message.message = CharsetConverter.decode(this.resultSet.getBytes(
					"message"), getUrl());
			}
			// 处理报文的参数
			if (message instanceof SubmitMultipartPacket ||
				message instanceof DeliverMultipartPacket &&
				(message.registers & 0x0F) == 0) {
				// Submits always load attachments, and delivers only when the low four bits of
				// registers are zero. The files name must name an existing directory under
				// this.file; otherwise message.files is left unchanged.
				String name;
				File file;
				if ( (name = this.resultSet.getString("files")) != null &&
					name.length() > 0 && (file = new File(this.file, name)).exists()
					&& file.isDirectory()) {
					message.files = AttachmentReader.readDirectory(file);
				}
			}
			message.state = this.resultSet.getString("status");
			message.options = this.resultSet.getString("options");
			// Source and destination both go into one Address, created when the first non-empty
			// value arrives.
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
	 * Binds all 18 parameters in the column order of prepareInsert and executes once; exceptions
	 * leave unchanged through sneakyThrow.
	 */
	protected final void writeRecord(MessageRecord message) {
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
			// 处理编码后的字符串
			if (message.subject != null && message.subject.length() > 0) {
				if (JdbcTypes.isNational(getUser())) {
					switch (Charsets.indexOf(getUrl())) {
						case 1 : { // oracle.driver.gb2312驱动器
							this.insertStatement.setBytes(11,
								CharsetConverter.encode(message.subject,
								"gb2312"));
							break;
						}
						default : {
							CHAR subject = new CHAR(message.subject,
								Charsets.getCharset(getUrl()));
							( (OraclePreparedStatement) this.insertStatement).
								setCHAR(11,
								subject);
							break;
						}
					}
				}
				else {
					this.insertStatement.setBytes(11,
						CharsetConverter.encode(message.subject, getUrl()));
				}
			}
			else {
				// A null or empty subject binds SQL NULL rather than an empty value; the message
				// text below is handled the same way.
				this.insertStatement.setString(11, null);
			}
			// The message column holds 255 characters; the whole text is in the files.
			if (message.message != null && message.message.length() > 255) {
				// This truncates the caller's own field, so after the call message.message holds
				// at most 255 characters; a 300-character text keeps its first 255.
				message.message = message.message.substring(0, 255);
			}
			if (message.message != null && message.message.length() > 0) {
				if (JdbcTypes.isNational(getUser())) {
					switch (Charsets.indexOf(getUrl())) {
						case 1 : { // oracle.driver.gb2312驱动器
							this.insertStatement.setBytes(12,
								CharsetConverter.encode(message.message,
								"gb2312"));
							break;
						}
						default : {
							CHAR content = new CHAR(message.message,
								Charsets.getCharset(getUrl()));
							( (OraclePreparedStatement) this.insertStatement).
								setCHAR(12,
								content);
							break;
						}
					}
				}
				else {
					this.insertStatement.setBytes(12,
						CharsetConverter.encode(message.message, getUrl()));
				}
			}
			else {
				this.insertStatement.setString(12, null);
			}
			// 处理报文的参数
			String key = null;
			// Each stored message gets a fresh directory under this.file, named by
			// IdGenerator.generate(false). If mkdir returns false no files are written, but the
			// key is still bound. Other messages bind a null key.
			if (message instanceof SubmitMultipartPacket ||
				message instanceof DeliverMultipartPacket &&
				(message.registers & 0x0F) == 0) {
				key = IdGenerator.generate(false);
				File dir = new File(this.file, key);
				if (dir.mkdir()) {
					AttachmentWriter.write(dir, message.files);
				}
			}
			this.insertStatement.setString(13, key);
			// The sequence is stored negated, so a reader must negate the result column again to
			// get it back.
			this.insertStatement.setInt(14, - (message.sequence));
			this.insertStatement.setString(15, message.state);
			this.insertStatement.setString(16, message.options);
			Address address = message.getAddress();
			this.insertStatement.setString(17,
										   (address != null) ?
										   address.getSource() : null);
			this.insertStatement.setString(18,
										   (address != null) ?
										   address.getDestination() : null);
			this.insertStatement.execute();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 原样重新抛出异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The RuntimeException return type is never produced; it only lets callers write throw
		// sneakyThrow(t) so the compiler sees the branch end.
		throw (T) t;
	}

}
