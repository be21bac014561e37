/*
 * Wraps the scan commands of the device protocol as static calls on a Client. Each call sends one
 * request operation and receives one response operation on the given return slot through
 * opSendRecv. Status reads a scan status response into public fields. Triggers reads the six scan
 * trigger settings from every slot and checks that they agree. Failures surface as IOException,
 * including InconsistentStateException when slots disagree on a trigger.
 */
package ex.scanner;

import ex.Client;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.CommonConstants;

import java.io.IOException;
import java.util.Collection;

public class ScanCore {
    /**
     * The data array is passed as the request's argument. Nothing in the response is read.
     */
    public static void scanAdd(Client dev, int retslot, int[] data) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanAdd, data)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanAdd)
            });
    }

    public static void scanClear(Client dev, int retslot) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanClear)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanClear)
            });
    }

    /**
     * Sends arm, iterations, interval and delay, in that order, as the request arguments.
     */
    public static void scanInitiate(Client dev, int retslot,
        int arm, int iterations, int interval, int delay) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanInit, arm, iterations, interval, delay)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanInit)
            });
    }

    public static void scanAbort(Client dev, int retslot) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanAbort)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanAbort)
            });
    }

    public static void scanSendSoftTrigger(Client dev, int retslot) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanSendSoftTrigger)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanSendSoftTrigger)
            });
    }

    /**
     * Sets the trigger chosen by which to trig. Both enums go on the wire as their intValue,
     * followed by the direction flag.
     */
    public static void scanSetTrigger(Client dev, int retslot,
        CommonConstants.ScanWhichEnum which, CommonConstants.ScanTriggerEnum trig, boolean direction) throws IOException {
        dev.opSendRecv(retslot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.scanSetTrigger, which.intValue(), trig.intValue(), direction)
            },
            new Client.Operation[] {
                Client.opCreate(Common.Resp.scanSetTrigger)
            });
    }

    /**
     * Holds the last status read. The fields keep their defaults until get succeeds.
     */
    public static class Status {
        //status
        public boolean active = false;
        public Common.ScanState state = Common.ScanState.ScanStateNull;
        public int step = 0;
        public int iteration = 0;
        public int error = 0;
        public int errorState = 0;

        //protocol
        private Client.Operation[] opSend = new Client.Operation[] {
            Client.opCreate(Common.Req.scanStatus) };
        /**
         * The request and response operations belong to the instance and are reused on every get.
         * So each get reads its results from the same resp object.
         */
        private Client.Operation resp = Client.opCreate(Common.Resp.scanStatus);
        
        public void get(Client dev, int retslot) throws IOException {
            dev.opSendRecv(retslot, opSend, new Client.Operation[] { resp });

            // Response arguments 1 to 6 are, in order, active, state, step, iteration, error and
            // errorState; argument 0 is not read. The casts assume those argument types.
            active = (Boolean)resp.getArg(1);
            // The raw state integer is mapped to a ScanState by PlatformCore.valueOf over the
            // enum's values.
            state = (Common.ScanState) PlatformCore.valueOf(Common.ScanState.values(),(Integer)resp.getArg(2));
            step = (Integer)resp.getArg(3);
            iteration = (Integer)resp.getArg(4);
            error = (Integer)resp.getArg(5);
            errorState = (Integer)resp.getArg(6);
        }
    }

    /**
     * Each field stays null until get finds a matching enum value for it.
     */
    public static class Triggers {
        //trigger
        public CommonConstants.ScanTriggerEnum initIn = null;
        public CommonConstants.ScanTriggerEnum completeOut = null;
        public CommonConstants.ScanTriggerEnum primaryIn = null;
        public CommonConstants.ScanTriggerEnum primaryOut = null;
        public CommonConstants.ScanTriggerEnum secondaryIn = null;
        public CommonConstants.ScanTriggerEnum secondaryOut = null;

        //protocol
        private static Client.Operation[] opSend = new Client.Operation[] {
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichInitIn.intValue()),
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichCompleteOut.intValue()),
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn.intValue()),
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut.intValue()),
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn.intValue()),
            Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut.intValue())
        };

        /**
         * Index i of this array receives the response to request i of opSend. The six requests
         * ask, in order, for InitIn, CompleteOut, PrimaryIn, PrimaryOut, SecondaryIn and
         * SecondaryOut. Both arrays are static, so all Triggers instances share them and their
         * results.
         */
        private static Client.Operation[] opRecv = new Client.Operation[] {
            Client.opCreate(Common.Resp.scanGetTrigger),
            Client.opCreate(Common.Resp.scanGetTrigger),
            Client.opCreate(Common.Resp.scanGetTrigger),
            Client.opCreate(Common.Resp.scanGetTrigger),
            Client.opCreate(Common.Resp.scanGetTrigger),
            Client.opCreate(Common.Resp.scanGetTrigger)
        };

        /**
         * The first slot's responses set the six fields. Each later slot must report the same six
         * values, checked in request order, or an InconsistentStateException names the first one
         * that differs. For example, slots 1 and 3 with init-in values 2 and 5 throw "Inconsistent
         * Init In Trigger." after the second exchange. An empty collection leaves the fields
         * unchanged, and a single slot is never checked.
         */
        public void get(Client client, Collection<Slot> slots) throws IOException {
            boolean ok = true;

            for(Slot slot : slots) {
                client.opSendRecv(slot.getIndex(), opSend, opRecv);

                if(ok) {
                    // Each response is matched against every enum value. A value with no match
                    // leaves that field as it was. On a new instance that field is null, which
                    // makes any later slot fail the check.
                    for(CommonConstants.ScanTriggerEnum val : CommonConstants.ScanTriggerEnum.values()) {
                        if(val.intValue() == (Integer)opRecv[0].getArg(1))
                            initIn = val;

                        if(val.intValue() == (Integer)opRecv[2].getArg(1))
                            primaryIn = val;

                        if(val.intValue() == (Integer)opRecv[4].getArg(1))
                            secondaryIn = val;

                        if(val.intValue() == (Integer)opRecv[1].getArg(1))
                            completeOut = val;

                        if(val.intValue() == (Integer)opRecv[3].getArg(1))
                            primaryOut = val;

                        if(val.intValue() == (Integer)opRecv[5].getArg(1))
                            secondaryOut = val;
                    }
                    ok = false;
                }
                else {
                    if(initIn != null
                        && ((Integer)opRecv[0].getArg(1)).intValue() == initIn.intValue()) {
                        if(completeOut != null
                            && ((Integer)opRecv[1].getArg(1)).intValue() == completeOut.intValue()) {
                            if(primaryIn != null
                                && ((Integer)opRecv[2].getArg(1)).intValue() == primaryIn.intValue()) {
                                if(primaryOut != null
                                    && ((Integer)opRecv[3].getArg(1)).intValue() == primaryOut.intValue()) {
                                    if(secondaryIn != null
                                        && ((Integer)opRecv[4].getArg(1)).intValue() == secondaryIn.intValue()) {
                                        // This test is inverted compared with the outer checks. It
                                        // throws on a null or differing secondary-out value, and
                                        // falls through when all six values agree.
                                        if(secondaryOut == null
                                            || ((Integer)opRecv[5].getArg(1)).intValue() != secondaryOut.intValue()) {
                                            throw new InconsistentStateException("Inconsistent Secondary Out Trigger.");
                                        }
                                    }
                                    else {
                                        throw new InconsistentStateException("Inconsistent Secondary In Trigger.");
                                    }
                                }
                                else {
                                    throw new InconsistentStateException("Inconsistent Primary Out Trigger.");
                                }
                            }
                            else {
                                throw new InconsistentStateException("Inconsistent Primary In Trigger.");
                            }
                        }
                        else {
                            throw new InconsistentStateException("Inconsistent Complete Out Trigger.");
                        }
                    }
                    else {
                        throw new InconsistentStateException("Inconsistent Init In Trigger.");
                    }
                }
            }
        }
    }

    /**
     * Extends IOException, so callers that handle IOException from get also catch it.
     */
    public static class InconsistentStateException extends IOException {
        public static final long serialVersionUID = -1L;

        public InconsistentStateException(String msg) {
            super(msg);
        }
    }
}
