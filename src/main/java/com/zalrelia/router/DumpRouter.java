/*
 * Reads envelopes one at a time from a configured source gateway and appends each one's dump to a
 * text file. prepare reads the .source and .file keys. prepared resolves the gateway through the
 * owning AssistantOwner and opens the file, process writes each envelope it reads, and preclosed
 * closes the file. preprocess swaps in a fresh gateway of the same name when the one it holds has
 * stopped.
 */
package com.zalrelia.router;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.assistant.CenterAssistant;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 路由 : 导流数据到文件.
 */
public final class DumpRouter extends CenterAssistant {

	/** assistant owner. */
	private AssistantOwner	assistant;

	/** gateway associated with. */
	private String			source;
	private GatewayBase		gateway;

	/**
	 * dump file.
	 */
	private String			file;
	/**
	 * fileWriter and printWriter are opened together in prepared and closed in preclosed;
	 * printWriter wraps fileWriter.
	 */
	private FileWriter		fileWriter;
	private PrintWriter		printWriter;

	/** */
	public DumpRouter(String type_) {
		super("assistant.router.dump", type_);
		assistant = null;
		source = null;
		gateway = null;
		file = null;
		fileWriter = null;
		printWriter = null;
	}

	/** */
	public final void finalize() {
		super.finalize();
		assistant = null;
		source = null;
		gateway = null;
		file = null;
		fileWriter = null;
		printWriter = null;
	}

	/** */
	protected final boolean prepare(Config conf_, File wdir_) {
		/* 设置源网关. */
		source = conf_.getString("\\.source", null);
		if (source == null || source.length() <= 0) {
			Logger.log("DumpRouter(" + getName() + ").prepare : " + "fail to get source name !",
				36028797555834880L);
			return false;
		}

		/* get dump file. */
		file = conf_.getString("\\.file", null);
		// The file name is used as given and is not placed under wdir_, so a relative path
		// resolves against the process's current directory.
		if (file == null || file.length() <= 0) {
			Logger.log("DumpRouter(" + getName() + ").prepare : " + "fail to get file name !",
				36028797555834880L);
			return false;
		}

		return super.prepare(conf_, wdir_);
	}

	/** */
	protected final boolean prepared() {
		if ( !(getOwner() instanceof AssistantOwner)) {
			Logger.log("DumpRouter(" + getName() + ").prepared : " + "invalid owner of assistant !",
				36028797555834880L);
			return false;
		}

		assistant = (AssistantOwner) getOwner();

		/* get associated gateway. */
		gateway = assistant.findGateway(source);
		if (gateway == null) {
			Logger.log("DumpRouter(" + getName() + ").prepared : " + "fail to get gateway(" + source + ") !",
				36028797555834880L);
			return false;
		}

		/* open dump file. */
		try {
			// The file is opened in append mode, so dumps from earlier runs are kept and new ones
			// follow them.
			fileWriter = new FileWriter(file, true);
			printWriter = new PrintWriter(fileWriter);
		} catch (Exception ex) {
			Logger.log("DumpRouter(" + getName() + ").prepared : " + "fail to open file(" + file + ") !",
				36028797555834880L);
			return false;
		}

		return super.prepared();
	}

	/** */
	protected final boolean preprocess() {
		if (gateway.isStopped()) {
			gateway = assistant.findGateway(source);
			if (gateway == null) {
				Logger.log("DumpRouter(" + getName() + ").preprocess : " + "fail to get source gateway(" + source + ") !",
					36028797555834880L);
				return false;
			}
		}

		return super.preprocess();
	}

	/** */
	protected final boolean process() {
		if (gateway.isReadable())
		{
			Envelope envelope = gateway.read();
			if (envelope != null) {
				/* dump envelope. */
				if (printWriter != null) {
					// The PrintWriter has no auto-flush, so dumped text may stay in its buffer
					// until the buffer fills or the file is closed.
					envelope.dump(printWriter);
				}

				Logger.log("DumpRouter(" + getName() + ").process : " +
					(envelope.isReport() ? "report" : "message") + "(" + envelope.getId() + ") was dumped !",
					4503600164241408L);
			}
		}

		return super.process();
	}

	/** */
	protected final void preclosed() {
		super.preclosed();

		try {
			/* close dump file. */
			if (printWriter != null) printWriter.close();
			// Closing printWriter above already closed fileWriter, so this second close has no
			// further effect.
			if (fileWriter != null) fileWriter.close();
		} catch (Exception ex) {
			// A close failure is logged twice, first with the exception message and then with the
			// file name, and it is not rethrown.
			Logger.log("DumpRouter(" + getName() + ").preclosed : " + ex.getMessage(),
				36028797555834880L);
			Logger.log("DumpRouter(" + getName() + ").preclosed : "
				+ "fail to close file(" + file + ") !",
				36028797555834880L);
		}
	}

	/** */
	@Override
	public final void print(PrintWriter writer_) {
		// The layout matches the discard router's listing, with an added file column; println ends
		// the line, and a missing file prints just F :.
		String name = "r" + Hex.toHex(getId());
		while (name.length() < 10) name += " ";
		writer_.print(name);

		String type = "dump";
		while (type.length() < 20) type += " ";
		writer_.print(type);

		String source = "S : " + this.source;
		while (source.length() < 20) source += " ";
		writer_.print(source);

		String file = this.file;
		if (file != null && file.length() > 0) {
			file = "F : " + file;
			while (file.length() < 20) file += " ";
			writer_.println(file);
		} else {
			writer_.println("F :");
		}
	}
}
