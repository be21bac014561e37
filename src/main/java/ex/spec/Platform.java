/*
 * Holds the platform's operation templates for Client. Req describes each request by its opcode
 * and argument types, and Resp describes the matching response. The eventWait_* constants give
 * each request argument's position in the argument list. Each enum constant fixes its values
 * through one of three chained constructors, and the getters only return those values.
 */
package ex.spec;

import ex.Client;

/**
 * Request and response templates of the platform, type 0: request opcodes are n and each response
 * opcode is the complement of its request.
 */
public class Platform {
	private Platform() {}
	// Request enum
	public enum Req implements Client.OperationTemplate {
		/**
		 * Opcode 1 with six arguments; the eventWait_* constants below index this list, so slot is
		 * argument 0 and reserved is argument 5.
		 */
		eventWait(1, Integer.class, Integer.class, Integer.class, Boolean.class, Integer.class, Integer.class);

		// SubParams

		public static final int eventWait_slot = 0;
		public static final int eventWait_sec = 1;
		public static final int eventWait_nsec = 2;
		public static final int eventWait_clear = 3;
		public static final int eventWait_mask = 4;
		public static final int eventWait_reserved = 5;
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		/**
		 * With no argument types given, the args array is null rather than empty.
		 */
		Req(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		/**
		 * Templates built without a return index get -1 and a null return value.
		 */
		Req(int opcode, Class<?>... argTypes) {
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
		 * Opcode -2 is ~1, the complement of the request's opcode 1; its single Integer argument
		 * sits at index 0, the return index given here, with return value 0.
		 */
		eventWait(-2, 0, 0, Integer.class);

		// SubParams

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
