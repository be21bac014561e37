/*
 * Static helpers that send one request to a module slot and wait for its one response through
 * Client.opSendRecv. Lock, unlock and reset share send, which builds a single-operation request
 * and a single-operation response. The version read instead keeps its response to pull the version
 * string out of it. The remaining helpers serve the panels: valueOf looks an enum constant up by
 * number or text, and getMessage turns a failure into text, with device return codes rendered
 * through Errors.
 */
package ex.platform;

import ex.Client;
import ex.spec.Common;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Requests every module answers, sent to one slot of the connected chassis (chassis -1), and the
 * helpers the panels use to read their replies.
 */
public class PlatformCore {
	private PlatformCore() {}

	public static String getMessage(Throwable t) {
		if (t instanceof ExecutionException && t.getCause() != null)
			t = t.getCause();
		if (t instanceof Client.RetvalException)
			return Errors.toString((Integer) ((Client.RetvalException) t).getRetval());
		// Falls back to toString, which names the exception class, when there is no message.
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	public static String getFirmwareVersion(Client c, int slot) throws IOException {
		return getModuleVersion(c, slot, -1);
	}

	public static String getModuleVersion(Client c, int slot, int chassis) throws IOException {
		// The response is created first and kept, so its version argument can be read after
		// opSendRecv returns.
		Client.Operation resp = Client.opCreate(Common.Resp.moduleVersion);
		c.opSendRecv(slot, new Client.Operation[] { Client.opCreate(Common.Req.moduleVersion) }, new Client.Operation[] { resp });
		return (String) resp.getArg(Common.Resp.moduleVersion_version);
	}

	public static Client.IntValue valueOf(Client.IntValue[] values, int value) {
		// First match wins; null when no value has that number, so callers must check before use.
		for (Client.IntValue v : values)
			if (v.intValue() == value)
				return v;
		return null;
	}

	public static Object valueOf(Object[] values, String s) {
		// Compares by toString, so for the Dmm enums the display text, e.g. "10 kOhm", finds the
		// constant; null when none matches.
		for (Object v : values)
			if (v.toString().equals(s))
				return v;
		return null;
	}

	public static void lock(Client c, int slot) throws IOException {
		send(c, slot, Common.Req.lock, Common.Resp.lock);
	}

	public static void unlock(Client c, int slot) throws IOException {
		send(c, slot, Common.Req.unlock, Common.Resp.unlock);
	}

	public static void reset(Client c, int slot, int chassis) throws IOException {
		send(c, slot, Common.Req.reset, Common.Resp.reset);
	}

	private static void send(Client c, int slot, Common.Req req, Common.Resp resp) throws IOException {
		// The filled response is not read.
		c.opSendRecv(slot, new Client.Operation[] { Client.opCreate(req) }, new Client.Operation[] { Client.opCreate(resp) });
	}
}
