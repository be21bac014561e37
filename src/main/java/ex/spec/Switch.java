package ex.spec;

import ex.Client;

/**
 * Request and response templates of the switch plugin, type 1: request opcodes are (1 << 16) + n
 * and each response opcode is the complement of its request. getModuleFile reads one of the
 * card's definition files by name.
 */
public class Switch {
	private Switch() {}
	// Request enum
	public enum Req implements Client.OperationTemplate {
		/**
		 * 65537 is (1 << 16) + 1. The single String argument is the file name.
		 */
		getModuleFile(65537, String.class);

		// SubParams

		public static final int getModuleFile_name = 0;
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		Req(int opcode) {
			// No argument types: getArgs returns null, not an empty array.
			this(opcode, (Class<?>[]) null);
		}

		Req(int opcode, Class<?>... argTypes) {
			// retIndex -1 and retVal null when the template gives no return argument.
			this(opcode, -1, null, argTypes);
		}

		Req(int opcode, int retIndex, Object retVal, Class<?>... argTypes) {
			this.opcode = opcode;
			this.args = argTypes;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		@Override
		public final int getOpcode() {
			return opcode;
		}

		@Override
		public final Class<?>[] getArgs() {
			return args;
		}

		@Override
		public final int getRetIndex() {
			return retIndex;
		}

		@Override
		public final Object getRetVal() {
			return retVal;
		}
	}
	// Response enum
	public enum Resp implements Client.OperationTemplate {
		/**
		 * -65538 is ~65537. Argument 0 is the Integer at retIndex 0 with retVal 0; argument 1 is
		 * the file's contents.
		 */
		getModuleFile(-65538, 0, 0, Integer.class, String.class);

		// SubParams

		public static final int getModuleFile_contents = 1;
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		Resp(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		Resp(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		Resp(int opcode, int retIndex, Object retVal, Class<?>... argTypes) {
			this.opcode = opcode;
			this.args = argTypes;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		@Override
		public final int getOpcode() {
			return opcode;
		}

		@Override
		public final Class<?>[] getArgs() {
			return args;
		}

		@Override
		public final int getRetIndex() {
			return retIndex;
		}

		@Override
		public final Object getRetVal() {
			return retVal;
		}
	}
}
