package standin;

import ex.Client;
import ex.Slot;
import ex.spec.Common;
import ex.spec.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the instrument chassis, a device these machines lack: it speaks the chassis
 * protocol over TCP (one thread per connection) and holds the System (LXI sync) plugin in slot 0,
 * a switch card in slot 1 and a DMM in slot 2. Run it with {@code standin.Chassis [port]}; port 0
 * takes any free one. Every request is handled under this object's lock.
 */
public class Chassis {
	public static final int NO_MODULE = 0x80008002;

	final Module[] slots = new Module[Slot.MAX];
	final ScanEngine scan = new ScanEngine(this);
	private final Map<Integer, Client.OperationTemplate> requests = new HashMap<>();
	private final Map<Client.OperationTemplate, Client.OperationTemplate> responses = new HashMap<>();
	private final long[] eventCount = new long[Slot.MAX];
	private final int[] eventMask = new int[Slot.MAX];
	private final ServerSocket server;

	public static void main(String[] args) throws IOException {
		Chassis chassis = new Chassis(args.length > 0 ? Integer.parseInt(args[0]) : 5025);
		System.out.println("Stand-in chassis listening on port " + chassis.getPort());
	}

	public Chassis(int port) throws IOException {
		slots[0] = new SystemModule(this);
		slots[1] = new SwitchModule(this, 1);
		slots[2] = new DmmModule(this, 2);
		serve(Common.Req.class, Common.Resp.class);
		serve(Platform.Req.class, Platform.Resp.class);
		for (Module m : slots)
			if (m != null)
				serve(m.requests(), m.responses());
		server = new ServerSocket(port);
		Thread accept = new Thread("stand-in accept") {
			@Override
			public void run() {
				try {
					while (true)
						new Connection(server.accept()).start();
				} catch (IOException e) {
					// closed
				}
			}
		};
		accept.start();
	}

	private void serve(Class<? extends Client.OperationTemplate> req, Class<? extends Client.OperationTemplate> resp) {
		if (req == null)
			return;
		for (Client.OperationTemplate t : req.getEnumConstants()) {
			requests.put(t.getOpcode(), t);
			for (Client.OperationTemplate r : resp.getEnumConstants())
				if (r.toString().equals(t.toString()))
					responses.put(t, r);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Records an event of a slot and wakes the eventWait requests that wait for it. */
	synchronized void raiseEvent(int slot, int mask) {
		eventCount[slot]++;
		eventMask[slot] = mask;
		notifyAll();
	}

	/** Waits, lock released, until the slot raises an event in the mask; false when the time runs out. */
	synchronized boolean waitEvent(int slot, int mask, long millis) throws InterruptedException {
		long start = eventCount[slot];
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
			if (eventCount[slot] != start && (eventMask[slot] & mask) != 0)
				return true;
		}
		return false;
	}

	/** One client connection: reads request ops and answers each in turn. */
	class Connection extends Thread {
		private final Socket socket;

		Connection(Socket socket) {
			super("stand-in connection " + socket.getRemoteSocketAddress());
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					int slot = in.readInt();
					int opcode = in.readInt();
					Client.OperationTemplate req = requests.get(opcode);
					if (req == null)
						throw new IOException(String.format("Unknown opcode 0x%08X", opcode));
					Class<?>[] types = req.getArgs();
					Object[] args = new Object[types == null ? 0 : types.length];
					for (int i = 0; i < args.length; i++)
						args[i] = Client.readValue(in, types[i]);
					Client.OperationTemplate resp = responses.get(req);
					Object[] values;
					int code = 0;
					try {
						Module module = slot >= 0 && slot < slots.length ? slots[slot] : null;
						if (module == null)
							throw new Fault(NO_MODULE);
						synchronized (Chassis.this) {
							values = module.handle(this, req, args);
						}
					} catch (Fault f) {
						code = f.code;
						values = null;
					}
					out.writeInt(resp.getOpcode());
					out.writeInt(code);
					if (code == 0) {
						Class<?>[] all = resp.getArgs();
						Class<?>[] rest = java.util.Arrays.copyOfRange(all, 1, all.length);
						Client.write(out, rest, values);
					}
					if (in.available() == 0)
						out.flush();
				}
			} catch (EOFException | SocketException e) {
				// client gone
			} catch (IOException | InterruptedException e) {
				System.err.println(getName() + ": " + e);
			} finally {
				synchronized (Chassis.this) {
					for (Module m : slots)
						if (m != null && m.owner == this)
							m.owner = null;
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closing
				}
			}
		}
	}

	/** A non-zero return code for the request being handled. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code) {
			super(String.format("0x%08X", code));
			this.code = code;
		}
	}
}
