package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection to an instrument chassis. A request op goes out as its slot, its opcode and
 * its arguments in the classes of the template's getArgs(); a reply op comes back as its opcode and
 * its values in the classes of the response template, value 0 being the Integer return code. A
 * reply whose return code is not 0 carries no further values.
 */
public class Client {
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	public void connect(String host, int port) throws IOException {
		// Drops any earlier connection first, so calling connect again replaces it.
		close();
		socket = new Socket(host, port);
		// Each flushed batch of ops goes out at once instead of waiting to be merged with later
		// data.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
		socket = null;
	}

	public static Operation opCreate(OperationTemplate template, Object... args) {
		return new Operation(template, args);
	}

	/**
	 * Writes the op into the output buffer only. Nothing reaches the chassis until send() flushes,
	 * so several ops go out together.
	 */
	public void opSend(int slot, Operation op) throws IOException {
		if (out == null)
			throw new IOException("Not connected");
		out.writeInt(slot);
		out.writeInt(op.template.getOpcode());
		write(out, op.template.getArgs(), op.args);
	}

	public void send() throws IOException {
		if (out == null)
			throw new IOException("Not connected");
		out.flush();
	}

	/**
	 * Reads the whole reply op before throwing a RetvalException for an unexpected return code, so
	 * the stream stays in step.
	 */
	public void opRecv(int slot, Operation op) throws IOException {
		if (in == null)
			throw new IOException("Not connected");
		int opcode = in.readInt();
		// A wrong opcode means the reply stream is out of step. That is a plain IOException, not a
		// RetvalException, so opSendRecv does not hold it back.
		if (opcode != op.template.getOpcode())
			throw new IOException(String.format("Slot %d: reply opcode 0x%08X, expected 0x%08X", slot, opcode, op.template.getOpcode()));
		Class<?>[] types = op.template.getArgs();
		Object[] args = new Object[types.length];
		// Value 0 is read first because it decides whether the rest follow.
		args[0] = readValue(in, types[0]);
		// a failed reply carries only its return code
		for (int i = 1; i < types.length && Integer.valueOf(0).equals(args[0]); i++)
			args[i] = readValue(in, types[i]);
		// Values that a failed reply does not carry stay null here.
		op.args = args;
		int retIndex = op.template.getRetIndex();
		// A negative retIndex turns the return code check off.
		if (retIndex >= 0 && !op.template.getRetVal().equals(args[retIndex]))
			throw new RetvalException(args[retIndex]);
	}

	/**
	 * Synchronized so the ops of two threads never interleave on the connection. Every recv op is
	 * read even after a bad return code, and the first such RetvalException is thrown at the end.
	 * Any other IOException ends the exchange at once.
	 */
	public synchronized void opSendRecv(int slot, Operation[] send, Operation[] recv) throws IOException {
		for (Operation op : send)
			opSend(slot, op);
		send();
		RetvalException first = null;
		for (Operation op : recv) {
			try {
				opRecv(slot, op);
			} catch (RetvalException e) {
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}

	/**
	 * The codec shared by the client and the stand-in chassis: writes the values in the given
	 * classes, big-endian.
	 */
	public static void write(DataOutputStream out, Class<?>[] types, Object[] values) throws IOException {
		if (types == null)
			return;
		for (int i = 0; i < types.length; i++) {
			Object v = values[i];
			if (types[i] == Integer.class) {
				out.writeInt((Integer) v);
			} else if (types[i] == Boolean.class) {
				out.writeBoolean((Boolean) v);
			} else if (types[i] == Byte.class) {
				out.writeByte((Byte) v);
			} else if (types[i] == Double.class) {
				out.writeDouble((Double) v);
			} else if (types[i] == String.class) {
				// Null goes out as length -1, and readValue turns any negative length back into
				// null.
				if (v == null) {
					out.writeInt(-1);
				} else {
					byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
					// The length counts UTF-8 bytes, not chars: "é" is sent as 2 bytes.
					out.writeInt(b.length);
					out.write(b);
				}
			} else if (types[i] == int[].class) {
				int[] a = (int[]) v;
				out.writeInt(a.length);
				for (int x : a)
					out.writeInt(x);
			} else {
				throw new IOException("Cannot encode " + types[i].getName());
			}
		}
	}

	public static Object readValue(DataInputStream in, Class<?> type) throws IOException {
		if (type == Integer.class)
			return in.readInt();
		if (type == Boolean.class)
			return in.readBoolean();
		if (type == Byte.class)
			return in.readByte();
		if (type == Double.class)
			return in.readDouble();
		if (type == String.class) {
			int n = in.readInt();
			if (n < 0)
				return null;
			byte[] b = new byte[n];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
		if (type == int[].class) {
			int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = in.readInt();
			return a;
		}
		throw new IOException("Cannot decode " + type.getName());
	}

	/**
	 * A request or reply: its template and its values, overwritten by each exchange that reuses it.
	 */
	public static class Operation {
		private final OperationTemplate template;
		private Object[] args;

		Operation(OperationTemplate template, Object[] args) {
			this.template = template;
			this.args = args;
		}

		public Object getArg(int index) {
			return index < args.length ? args[index] : null;
		}
	}

	public interface OperationTemplate {
		int getOpcode();
		Class<?>[] getArgs();
		int getRetIndex();
		Object getRetVal();
	}

	public interface IntValue {
		int intValue();
	}

	/**
	 * Being an IOException, it passes through every throws IOException, and the code can be read
	 * with getRetval().
	 */
	public static class RetvalException extends IOException {
		private static final long serialVersionUID = 1L;
		private final Object retval;

		public RetvalException(Object retval) {
			super(String.format("Return code 0x%08X", retval));
			this.retval = retval;
		}

		public Object getRetval() {
			return retval;
		}
	}
}
