package standin;

import ex.spec.Common;
import ex.spec.CommonConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the scan requests of the
 * module slots, with six (value, active) trigger pairs per slot. scanAdd appends words to a slot's
 * list; once every slot holding a list is armed by scanInit, a scan thread runs those slots in
 * lockstep, one step at a time, repeatCount + 1 iterations. Each step is a header word (the layout
 * of ScanStep.Header: magic 28-31, offset_repeat 16-23, length 8-15, then more, read, abort,
 * delay, stoe, stie, ptoe, ptie from bit 7 down) and its data words: a read header takes length
 * readings; a switch header writes its words into the relays from word offset_repeat; a DMM header
 * with one word recalls that saved configuration; length 0 stands for offset_repeat + 1 steps that
 * change nothing.
 */
class ScanEngine {
	static final int NOT_ACTIVE = 0x80008001;
	private static final int INIT_IN = 1 << CommonConstants.ScanWhichEnum.ScanWhichInitIn.intValue();
	private static final int SECONDARY_IN = 1 << CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn.intValue();

	private final Chassis chassis;
	private final Map<Integer, Object[][]> triggers = new HashMap<>();
	private final Map<Integer, ScanList> lists = new TreeMap<>();
	private Run run = null;

	ScanEngine(Chassis chassis) {
		this.chassis = chassis;
	}

	private Object[][] triggers(int slot) {
		Object[][] t = triggers.get(slot);
		if (t == null) {
			t = new Object[7][];
			for (int i = 1; i < t.length; i++)
				t[i] = new Object[] { 0, false };
			triggers.put(slot, t);
		}
		return t;
	}

	private ScanList list(int slot) {
		ScanList l = lists.get(slot);
		if (l == null) {
			l = new ScanList(slot);
			lists.put(slot, l);
		}
		return l;
	}

	/** Called on a module's reset: its triggers return to None, its list is emptied, a scan stops. */
	void reset(Module m) {
		triggers.remove(m.slot);
		ScanList l = lists.remove(m.slot);
		if (l != null && l.active)
			endScan();
	}

	Object[] handle(Module m, Common.Req req, Object[] args) throws Chassis.Fault {
		ScanList l = list(m.slot);
		switch (req) {
		case scanSetTrigger:
			triggers(m.slot)[(Integer) args[Common.Req.scanSetTrigger_which]] = new Object[] { args[Common.Req.scanSetTrigger_value], args[Common.Req.scanSetTrigger_active] };
			return Module.NONE;
		case scanGetTrigger:
			return triggers(m.slot)[(Integer) args[Common.Req.scanGetTrigger_which]].clone();
		case scanAdd:
			for (int w : (int[]) args[Common.Req.scanAdd_data])
				l.words.add(w);
			return Module.NONE;
		case scanClear:
			l.words.clear();
			return Module.NONE;
		case scanInit:
			if (!l.active) {
				l.armed = true;
				l.repeatCount = (Integer) args[Common.Req.scanInit_repeatCount];
				l.delayMillis = (Integer) args[Common.Req.scanInit_delaySec] * 1000L + (Integer) args[Common.Req.scanInit_delayNsec] / 1000000;
				l.mask = (Integer) args[Common.Req.scanInit_triggerMask];
				startWhenArmed();
			}
			return Module.NONE;
		case scanAbort:
			if (!l.active)
				throw new Chassis.Fault(NOT_ACTIVE);
			endScan();
			return Module.NONE;
		case scanSendSoftTrigger:
			if (l.state == Common.ScanState.ScanStateWaitForInitTrigger || l.state == Common.ScanState.ScanStateWaitForStepTrigger) {
				l.softTrigger = true;
				chassis.notifyAll();
			}
			return Module.NONE;
		case scanStatus:
			long nanos = l.active ? System.nanoTime() - l.startNanos : l.durationNanos;
			return new Object[] { l.active, l.state.intValue(), l.step, l.iteration, l.error, l.errorState,
					(int) (nanos / 1000000000L), (int) (nanos % 1000000000L) };
		default:
			throw new Chassis.Fault(Chassis.NO_MODULE);
		}
	}

	/** Starts a scan once every slot holding a list is armed. */
	private void startWhenArmed() {
		List<ScanList> scanned = new ArrayList<>();
		for (ScanList l : lists.values()) {
			if (l.words.isEmpty())
				continue;
			if (!l.armed)
				return;
			scanned.add(l);
		}
		if (scanned.isEmpty())
			return;
		final Run r = new Run(scanned);
		for (ScanList l : lists.values())
			l.armed = false;
		for (ScanList l : scanned) {
			l.active = true;
			l.state = Common.ScanState.ScanStateProcess;
			l.step = l.iteration = l.error = l.errorState = 0;
			l.startNanos = System.nanoTime();
		}
		run = r;
		Thread thread = new Thread("stand-in scan") {
			@Override
			public void run() {
				synchronized (chassis) {
					try {
						r.scan();
					} catch (InterruptedException e) {
						// closing
					}
					if (run == r)
						endScan();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends the scan in progress: its slots go idle. */
	private void endScan() {
		if (run == null)
			return;
		for (ScanList l : run.lists) {
			l.active = false;
			l.state = Common.ScanState.ScanStateIdle;
			l.durationNanos = System.nanoTime() - l.startNanos;
		}
		run.stopped = true;
		run = null;
		chassis.notifyAll();
	}

	/** One slot's scan list and status. */
	private static class ScanList {
		final int slot;
		final List<Integer> words = new ArrayList<>();
		boolean armed = false;
		int repeatCount;
		long delayMillis;
		int mask;
		boolean active = false;
		Common.ScanState state = Common.ScanState.ScanStateIdle;
		int step, iteration, error, errorState;
		long startNanos, durationNanos;
		boolean softTrigger = false;
		// the step being run: its header, data and the position after it
		int pos, repeats, header;
		int[] data;

		ScanList(int slot) {
			this.slot = slot;
		}

		/** Moves to the next step; false when the list is done. */
		boolean next() {
			if (repeats > 0) {
				repeats--;
				return true;
			}
			if (pos >= words.size())
				return false;
			header = words.get(pos++);
			int length = header >> 8 & 0xff;
			boolean read = (header >> 6 & 1) != 0;
			data = new int[read ? 0 : Math.min(length, words.size() - pos)];
			for (int i = 0; i < data.length; i++)
				data[i] = words.get(pos++);
			if (length == 0 && !read)
				repeats = header >> 16 & 0xff;
			return true;
		}

		boolean flag(int bit) {
			return (header >> bit & 1) != 0;
		}
	}

	/** A scan of several slots in lockstep; runs with the chassis lock held. */
	private class Run {
		final List<ScanList> lists;
		boolean stopped = false;

		Run(List<ScanList> lists) {
			this.lists = lists;
		}

		void scan() throws InterruptedException {
			ScanList first = lists.get(0);
			for (int iteration = 0; iteration <= first.repeatCount && !stopped; iteration++) {
				for (ScanList l : lists) {
					l.iteration = iteration;
					l.step = l.pos = l.repeats = 0;
				}
				waitTrigger(lists, INIT_IN, CommonConstants.ScanWhichEnum.ScanWhichInitIn, Common.ScanState.ScanStateWaitForInitTrigger);
				List<ScanList> stepping = new ArrayList<>(lists);
				while (!stopped) {
					for (int i = stepping.size() - 1; i >= 0; i--)
						if (!stepping.get(i).next())
							stepping.remove(i);
					if (stepping.isEmpty())
						break;
					List<ScanList> stie = new ArrayList<>();
					boolean delay = false, abort = false;
					for (ScanList l : stepping) {
						if (l.flag(2))
							stie.add(l);
						delay |= l.flag(4);
						abort |= l.flag(5);
					}
					waitTrigger(stie, SECONDARY_IN, CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn, Common.ScanState.ScanStateWaitForStepTrigger);
					if (delay && !stopped) {
						setState(Common.ScanState.ScanStateWaitForDelay);
						pause(first.delayMillis);
					}
					if (stopped)
						return;
					setState(Common.ScanState.ScanStateProcess);
					for (ScanList l : stepping)
						if (!l.flag(6))
							act(l);
					for (ScanList l : stepping)
						if (l.flag(6))
							read(l);
					for (ScanList l : stepping)
						l.step++;
					pause(1);
					if (abort)
						break;
				}
			}
		}

		/** A switch header writes relay words; a DMM header with one word recalls a configuration. */
		private void act(ScanList l) {
			Module m = chassis.slots[l.slot];
			if (l.data.length == 0)
				return;
			try {
				if (m instanceof SwitchModule && ((SwitchModule) m).writeRelays(l.header >> 16 & 0xff, l.data))
					return;
				if (m instanceof DmmModule && l.data.length == 1) {
					((DmmModule) m).recall(l.data[0]);
					return;
				}
				fail(l, Chassis.NO_MODULE);
			} catch (Exception e) {
				fail(l, e instanceof Chassis.Fault ? ((Chassis.Fault) e).code : Chassis.NO_MODULE);
			}
		}

		private void read(ScanList l) {
			Module m = chassis.slots[l.slot];
			if (!(m instanceof DmmModule)) {
				fail(l, Chassis.NO_MODULE);
				return;
			}
			double value = 0.0;
			for (Module s : chassis.slots)
				if (s instanceof SwitchModule)
					value += ((SwitchModule) s).value();
			try {
				for (int i = 0; i < (l.header >> 8 & 0xff); i++)
					((DmmModule) m).takeReading(value);
			} catch (Exception e) {
				fail(l, e instanceof Chassis.Fault ? ((Chassis.Fault) e).code : Chassis.NO_MODULE);
			}
		}

		/** Records the error on the slot and ends the scan. */
		private void fail(ScanList l, int code) {
			l.error = code;
			l.errorState = l.state.intValue();
			stopped = true;
		}

		/**
		 * Waits until every slot whose mask has the bit and whose trigger is Software has had a
		 * software trigger; any other trigger source counts as fired.
		 */
		private void waitTrigger(List<ScanList> candidates, int bit, CommonConstants.ScanWhichEnum which, Common.ScanState state)
				throws InterruptedException {
			List<ScanList> waiting = new ArrayList<>();
			for (ScanList l : candidates)
				if ((l.mask & bit) != 0 && CommonConstants.ScanTriggerEnum.ScanTriggerSwTrigFunc.intValue() == (Integer) triggers(l.slot)[which.intValue()][0])
					waiting.add(l);
			if (waiting.isEmpty())
				return;
			setState(state);
			for (ScanList l : waiting)
				l.softTrigger = false;
			for (ScanList l : waiting)
				while (!l.softTrigger && !stopped)
					chassis.wait();
		}

		private void setState(Common.ScanState state) {
			if (!stopped)
				for (ScanList l : lists)
					l.state = state;
		}

		/** Waits the time, lock released, unless the scan stops. */
		private void pause(long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			for (long left = millis; left > 0 && !stopped; left = end - System.currentTimeMillis())
				chassis.wait(left);
		}
	}
}
