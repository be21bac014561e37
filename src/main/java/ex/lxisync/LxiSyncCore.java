/*
 * Wraps a slot-addressed request and response protocol in plain Java calls. Each static method
 * builds a one-element request array and a matching one-element response array, then hands both to
 * client.opSendRecv for the given slot. Three nested helpers batch several reads or writes into
 * one opSendRecv call. After the call they read results from argument 1 of each response
 * operation, matched to its request by array index. Destinations keeps the destination names, the
 * values last read and cached operation arrays between calls, so setDests must run first and set
 * normally follows get.
 */
package ex.lxisync;

import static ex.Client.opCreate;

import ex.Client;
import ex.Client.Operation;
import ex.Slot.Type;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants;
import ex.spec.LxisyncConstants.VTEXSystemArmSourceDetectionEnum;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;
import ex.spec.LxisyncConstants.VTEXSystemEventLogOverflowEnum;
import ex.spec.LxisyncConstants.VTEXSystemTriggerSourceDetectionEnum;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state, so every static wrapper can be called in any order from any caller that owns a
 * Client. Any IOException from opSendRecv reaches the caller unchanged.
 */
public class LxiSyncCore {
    /**
     * Sends the empty request and waits for its empty response as a probe of the slot. The return
     * value is the constant Type.LxiSync whatever the response holds, so it is only returned when
     * the round-trip finishes without throwing.
     */
    public static Type query(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.lxisyncNull) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.lxisyncNull) };
        client.opSendRecv(slot, sendOps, recvOps);
        return Type.LxiSync;
    }
    
    /**
     * Sends the reset request with no arguments and returns once the matching response has been
     * received.
     */
    public static void reset(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.lxisyncReset) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.lxisyncReset) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The domain goes out as a single byte argument, so callers must narrow wider values
     * themselves before the call.
     */
    public static void setDomain(Client client, int slot, byte domain) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setLanEventDomain, domain) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setLanEventDomain) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Like setDomain, the bias is passed through as one byte with no range check here.
     */
    public static void setLxiWiredOrBias(Client client, int slot, byte bias) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setLxiWiredOrBias, bias) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setLxiWiredOrBias) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The flag is a byte, not a boolean, so the caller chooses the encoding of enabled and
     * disabled.
     */
    public static void setDioPPSEnabled(Client client, int slot, byte enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setDioPPSEnabled, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setDioPPSEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The count is sent as an int with no check, so zero or negative values reach the device
     * unchanged.
     */
    public static void setArmCount(Client client, int slot, int count) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmCount, count) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmCount) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Alarm setters take the alarm name as their first argument; valid names can be read with
     * Lists.get, which fills armAlarms.
     */
    public static void setArmAlarmEnabled(Client client, int slot, String alm, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmAlarmEnabled, alm, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmAlarmEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The period is a double sent as given, with its unit decided by the receiver.
     */
    public static void setArmAlarmPeriod(Client client, int slot, String alm, double period) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmAlarmPeriod, alm, period) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmAlarmPeriod) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Same shape as setArmCount, but scoped to one named alarm.
     */
    public static void setArmAlarmRepeatCount(Client client, int slot, String alm, int count) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmAlarmRepeatCount, alm, count) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmAlarmRepeatCount) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The time is split into a seconds part and a fraction part, each set by its own request, so a
     * full time needs both calls.
     */
    public static void setArmAlarmTimeFraction(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmAlarmTimeFraction, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmAlarmTimeFraction) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Sets the whole-seconds part that pairs with setArmAlarmTimeFraction.
     */
    public static void setArmAlarmTimeSeconds(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmAlarmTimeSeconds, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmAlarmTimeSeconds) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Unlike setTriggerDelay, this delay applies to arming as a whole and takes no source name.
     */
    public static void setArmDelay(Client client, int slot, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmDelay, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmDelay) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The enum is converted with intValue before sending, because the request carries the
     * detection mode as an int.
     */
    public static void setArmSourceDetection(Client client, int slot, String source, VTEXSystemArmSourceDetectionEnum value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmSourceDetection, source, value.intValue()) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmSourceDetection) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The source name selects one arm source; valid names come from Lists.armSources.
     */
    public static void setArmSourceEnabled(Client client, int slot, String source, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmSourceEnabled, source, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmSourceEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The second string is sent as the event ID argument of setArmSourceEventID, even though the
     * parameter is named filter.
     */
    public static void setArmSourceEventID(Client client, int slot, String source, String filter) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmSourceEventID, source, filter) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmSourceEventID) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Source and filter strings are both passed through without validation or trimming.
     */
    public static void setArmSourceFilter(Client client, int slot, String source, String filter) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setArmSourceFilter, source, filter) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setArmSourceFilter) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * One request with no arguments; the per-alarm settings are not touched by this method itself.
     */
    public static void disableAllArmAlarms(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.disableAllArmAlarms) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.disableAllArmAlarms) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The counterpart of disableAllArmAlarms for arm sources, sent as a single request with no
     * arguments.
     */
    public static void disableAllArmSources(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.disableAllArmSources) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.disableAllArmSources) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The trigger setters mirror the arm setters one for one, using the trigger request and
     * response pairs.
     */
    public static void setTriggerCount(Client client, int slot, int count) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerCount, count) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerCount) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The alarm name must be one of the entries that Lists.get puts in triggerAlarms.
     */
    public static void setTriggerAlarmEnabled(Client client, int slot, String alm, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerAlarmEnabled, alm, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerAlarmEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setTriggerAlarmPeriod(Client client, int slot, String alm, double period) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerAlarmPeriod, alm, period) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerAlarmPeriod) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setTriggerAlarmRepeatCount(Client client, int slot, String alm, int count) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerAlarmRepeatCount, alm, count) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerAlarmRepeatCount) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * As with arm alarms, the time is set as a fraction part and a seconds part through two
     * separate requests.
     */
    public static void setTriggerAlarmTimeFraction(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerAlarmTimeFraction, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerAlarmTimeFraction) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setTriggerAlarmTimeSeconds(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerAlarmTimeSeconds, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerAlarmTimeSeconds) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * This sends setTriggerSourceDelay, so the delay applies to the named source rather than to
     * triggering as a whole.
     */
    public static void setTriggerDelay(Client client, int slot, String source, double delay) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerSourceDelay, source, delay) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerSourceDelay) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The enum is sent as its intValue, the same way as the arm detection setter.
     */
    public static void setTriggerSourceDetection(Client client, int slot, String source, VTEXSystemTriggerSourceDetectionEnum detected) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerSourceDetection, source, detected.intValue()) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerSourceDetection) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Sends the event ID for one trigger source, with the source name as the first argument.
     */
    public static void setTriggerSourceEventID(Client client, int slot, String source, String eventID) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerSourceEventID, source, eventID) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerSourceEventID) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setTriggerSourceFilter(Client client, int slot, String source, String filter) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setTriggerSourceFilter, source, filter) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setTriggerSourceFilter) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * There is no disableAllTriggerSources counterpart here; only trigger alarms are disabled in
     * bulk.
     */
    public static void disableAllTriggerAlarms(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.disableAllTriggerAlarms) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.disableAllTriggerAlarms) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Turns the event log on or off with a boolean argument and no slot-side state kept in this
     * class.
     */
    public static void setEventLogEnabled(Client client, int slot, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setEventLogEnabled, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setEventLogEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The overflow mode enum is converted to its int value before sending.
     */
    public static void setEventLogOverflowMode(Client client, int slot, VTEXSystemEventLogOverflowEnum value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setEventLogOverflowMode, value.intValue()) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setEventLogOverflowMode) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The route setters address sources, alarms and destinations by name; valid names come from
     * Lists.routeSources, routeAlarms and routeDestinations.
     */
    public static void setRouteSourceEventID(Client client, int slot, String source, String id) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteSourceEventID, source, id) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteSourceEventID) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setRouteSourceFilter(Client client, int slot, String source, String filter) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteSourceFilter, source, filter) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteSourceFilter) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The route alarm setters write the same four values that AlarmSettings.get reads back.
     */
    public static void setRouteAlarmEnabled(Client client, int slot, String alm, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteAlarmEnabled, alm, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteAlarmEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }
    
    public static void setRouteAlarmPeriod(Client client, int slot, String alm, double period) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteAlarmPeriod, alm, period) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteAlarmPeriod) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setRouteAlarmRepeatCount(Client client, int slot, String alm, int count) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteAlarmRepeatCount, alm, count) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteAlarmRepeatCount) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setRouteAlarmTimeFraction(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteAlarmTimeFraction, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteAlarmTimeFraction) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    public static void setRouteAlarmTimeSeconds(Client client, int slot, String alm, double value) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteAlarmTimeSeconds, alm, value) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteAlarmTimeSeconds) };
        client.opSendRecv(slot, sendOps, recvOps);
    }
    
    /**
     * One request with no arguments covering every route alarm at once.
     */
    public static void disableAllRouteAlarms(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.disableAllRouteAlarms) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.disableAllRouteAlarms) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The list is a single string passed as is; Lists.split shows that lists coming back from the
     * device are comma separated.
     */
    public static void setRouteDestinationSourcesList(Client client, int slot, String dest, String list) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationSourcesList, dest, list) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationSourcesList) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Sends the inverted sources list for one destination, as one string argument.
     */
    public static void setRouteDestinationInvertedSourcesList(Client client, int slot, String dest, String list) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationInvertedSourcesList, dest, list) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationInvertedSourcesList) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Sets the destination path for one destination, read back as destinationPath by
     * Destinations.get.
     */
    public static void setRouteDestinationDestinationPath(Client client, int slot, String dest, String path) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationDestinationPath, dest, path) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationDestinationPath) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * The drive mode goes out as its int value; Destination converts the int back to the enum when
     * reading.
     */
    public static void setRouteDestinationDriveMode(Client client, int slot, String dest, VTEXSystemEventDriveModeEnum mode) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationDriveMode, dest, mode.intValue()) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationDriveMode) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Sets the OR-enabled flag for one destination as a boolean argument.
     */
    public static void setRouteDestinationOrEnabled(Client client, int slot, String dest, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationOrEnabled, dest, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationOrEnabled) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Uses the setRouteDestinationSoftwareState request, so the boolean sets the destination's
     * software state.
     */
    public static void setRouteDestination(Client client, int slot, String dest, boolean enabled) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.setRouteDestinationSoftwareState, dest, enabled) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.setRouteDestinationSoftwareState) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Carries only the destination name, with no duration or level argument.
     */
    public static void pulseRouteDestination(Client client, int slot, String dest) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.pulseRouteDestination, dest) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.pulseRouteDestination) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Single bulk request, the counterpart of disableAllRouteAlarms for destinations.
     */
    public static void disableAllRouteDestinations(Client client, int slot) throws IOException {
        Operation[] sendOps = { opCreate(Lxisync.Req.disableAllRouteDestinations) };
        Operation[] recvOps = { opCreate(Lxisync.Resp.disableAllRouteDestinations) };
        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Reads four values of one route alarm in a single round-trip and keeps them in public fields.
     * The name fixes which alarm is queried, and the constructor sets it through setName so the
     * request array is always built before get can run.
     */
    public static class AlarmSettings {
        public String name;

        public double seconds;
        public double fraction;
        public double period;
        public int count;

        /**
         * Built in setName rather than here because every request embeds the alarm name; rebuilt
         * whenever the name changes.
         */
        private Operation[] getReqOps = null;
        /**
         * Response operations take no name, so they are created once and reused by every get call;
         * after a call, argument 1 of each holds the returned value.
         */
        private Operation[] getRecvOps = {
            opCreate(Lxisync.Resp.getRouteAlarmTimeSeconds),
            opCreate(Lxisync.Resp.getRouteAlarmTimeFraction),
            opCreate(Lxisync.Resp.getRouteAlarmPeriod),
            opCreate(Lxisync.Resp.getRouteAlarmRepeatCount),
        };

        public AlarmSettings(String name) {
            setName(name);
        }

        /**
         * Replaces the whole request array so that the next get queries the new alarm; the fields
         * keep their old values until get runs again.
         */
        public void setName(String name) {
            this.name = name;
            getReqOps = new Operation[] {
                opCreate(Lxisync.Req.getRouteAlarmTimeSeconds, name),
                opCreate(Lxisync.Req.getRouteAlarmTimeFraction, name),
                opCreate(Lxisync.Req.getRouteAlarmPeriod, name),
                opCreate(Lxisync.Req.getRouteAlarmRepeatCount, name),
            };
        }

        /**
         * Requests and responses are paired by index, so the reads below must follow the order
         * seconds, fraction, period, repeat count used in both arrays.
         */
        public void get(Client client, int slot) throws IOException {
            client.opSendRecv(slot, getReqOps, getRecvOps);

            // The unboxing casts throw ClassCastException if a response argument has another type,
            // and NullPointerException if it is null.
            seconds = (Double)getRecvOps[0].getArg(1);
            fraction = (Double)getRecvOps[1].getArg(1);
            period = (Double)getRecvOps[2].getArg(1);
            count = (Integer)getRecvOps[3].getArg(1);
        }
    }

    /**
     * Reads and writes several route destinations in one round-trip each. Call setDests first; get
     * then fills the map, and set writes the map back using one stride-6 batch per call.
     */
    public static class Destinations {
        /**
         * Keyed by destination name; get overwrites entries in place, and setDests replaces the
         * whole map.
         */
        public Map<String, Destination> destinations = null;
        public Destinations() {
            destinations = new HashMap<String, Destination>();
        }

        /**
         * Lazily built by their getters and reused while the destination names stay the same;
         * setDests clears the get arrays and recvSetOps.
         */
        private Operation[] sendGetOps = null;
        private Operation[] recvGetOps = null;

        /**
         * Cleared at the start of every set call, because its operations embed the current field
         * values of each Destination.
         */
        private Operation[] sendSetOps = null;
        private Operation[] recvSetOps = null;

        /**
         * Stays null until setDests runs; get and set read dests.length, so calling them before
         * setDests throws NullPointerException.
         */
        private String[] dests = null;

        /**
         * The array is stored, not copied, so changing it afterwards without calling setDests
         * again leaves the cached operations out of step.
         */
        public void setDests(String[] dests) {
            this.dests = dests;
            destinations = new HashMap<String, Destination>();
            sendGetOps = null;
            recvGetOps = null;
            recvSetOps = null;
        }

        /**
         * Returns 0 before setDests, and afterwards the number of names given, even if get has not
         * filled the map yet.
         */
        public int size() {
            if (dests != null) {
                return dests.length;
            } else {
                return 0;
            }
        }

        /**
         * Each destination uses five consecutive responses. For dests {"A","B"}, A reads indexes 0
         * to 4 and B reads 5 to 9. The order is path, drive mode, inverted list, OR flag, sources
         * list, matching getSendGetOps.
         */
        public void get(Client client, int slot) throws IOException {
            client.opSendRecv(slot, getSendGetOps(), getRecvGetOps());
            // Same cached array just passed to opSendRecv, so its responses hold the values from
            // this call.
            Operation[] recvOps = getRecvGetOps();
            int cnt = 0;
            for (String dest : dests) {
                String destinationPath = (String)recvOps[cnt + 0].getArg(1);
                // The drive mode arrives as an Integer and is turned into the enum by the
                // Destination constructor.
                int driveMode = (Integer)recvOps[cnt + 1].getArg(1);
                String invertedSourcesList = (String)recvOps[cnt + 2].getArg(1);
                boolean orEnabled = (Boolean)recvOps[cnt + 3].getArg(1);
                String sourcesList = (String)recvOps[cnt + 4].getArg(1);
                destinations.put(dest, new Destination(
                    destinationPath,
                    driveMode,
                    invertedSourcesList,
                    orEnabled,
                    sourcesList));
                // Moves to the next group of five; the stride must match the builders or the
                // values shift to the wrong destination.
                cnt += 5;
            }
        }

        /**
         * Every name in dests needs a map entry, filled by get or by the caller; a missing entry
         * throws NullPointerException while the requests are built.
         */
        public void set(Client client, int slot) throws IOException {
            sendSetOps = null;
            client.opSendRecv(slot, getSendSetOps(), getRecvSetOps());
        }

        /**
         * Builds five name-only requests per destination, 5 times dests.length in total, in the
         * order get expects.
         */
        private Operation[] getSendGetOps() {
            if (sendGetOps == null) {
                sendGetOps = new Operation[dests.length * 5];
                int cnt = 0;
                for (String dest : dests) {
                    sendGetOps[cnt + 0] = opCreate(Lxisync.Req.getRouteDestinationDestinationPath, dest);
                    sendGetOps[cnt + 1] = opCreate(Lxisync.Req.getRouteDestinationDriveMode, dest);
                    sendGetOps[cnt + 2] = opCreate(Lxisync.Req.getRouteDestinationInvertedSourcesList, dest);
                    sendGetOps[cnt + 3] = opCreate(Lxisync.Req.getRouteDestinationOrEnabled, dest);
                    sendGetOps[cnt + 4] = opCreate(Lxisync.Req.getRouteDestinationSourcesList, dest);
                    cnt += 5;
                }
            }

            return sendGetOps;
        }

        /**
         * Parallel to getSendGetOps with no arguments, so element i answers request i.
         */
        private Operation[] getRecvGetOps() {
            if (recvGetOps == null) {
                recvGetOps = new Operation[dests.length * 5];
                int cnt = 0;
                for (String dest : dests) {
                    recvGetOps[cnt + 0] = opCreate(Lxisync.Resp.getRouteDestinationDestinationPath);
                    recvGetOps[cnt + 1] = opCreate(Lxisync.Resp.getRouteDestinationDriveMode);
                    recvGetOps[cnt + 2] = opCreate(Lxisync.Resp.getRouteDestinationInvertedSourcesList);
                    recvGetOps[cnt + 3] = opCreate(Lxisync.Resp.getRouteDestinationOrEnabled);
                    recvGetOps[cnt + 4] = opCreate(Lxisync.Resp.getRouteDestinationSourcesList);
                    cnt += 5;
                }
            }

            return recvGetOps;
        }

        /**
         * Builds six writes per destination; with two destinations that is 12 operations, and the
         * second starts at index 6. The sources list is first sent as an empty string, then the
         * inverted list and OR flag are written, and finally the stored sources list is sent.
         */
        private Operation[] getSendSetOps() {
            if (sendSetOps == null) {
                sendSetOps = new Operation[dests.length * 6];
                int cnt = 0;
                for (String dest : dests) {
                    sendSetOps[cnt + 0] = opCreate(Lxisync.Req.setRouteDestinationDestinationPath,
                        dest, destinations.get(dest).destinationPath);
                    // Throws NullPointerException if driveMode is null, which can only happen when
                    // a caller stores null in the public field.
                    sendSetOps[cnt + 1] = opCreate(Lxisync.Req.setRouteDestinationDriveMode,
                        dest, destinations.get(dest).driveMode.intValue());
                    sendSetOps[cnt + 2] = opCreate(Lxisync.Req.setRouteDestinationSourcesList,
                        dest, "");
                    sendSetOps[cnt + 3] = opCreate(Lxisync.Req.setRouteDestinationInvertedSourcesList,
                        dest, destinations.get(dest).invertedSourcesList);
                    sendSetOps[cnt + 4] = opCreate(Lxisync.Req.setRouteDestinationOrEnabled,
                        dest, destinations.get(dest).orEnabled);
                    // Second write of the sources list for the same destination, this time with
                    // the stored value instead of the empty string.
                    sendSetOps[cnt + 5] = opCreate(Lxisync.Req.setRouteDestinationSourcesList,
                        dest, destinations.get(dest).sourcesList);
                    cnt += 6;
                }
            }

            return sendSetOps;
        }

        /**
         * Must list the same six responses in the same order as getSendSetOps, including the
         * repeated sources-list response, because pairing is by index.
         */
        private Operation[] getRecvSetOps() {
            if (recvSetOps == null) {
                recvSetOps = new Operation[dests.length * 6];
                int cnt = 0;
                for (String dest : dests) {
                    recvSetOps[cnt + 0] = opCreate(Lxisync.Resp.setRouteDestinationDestinationPath);
                    recvSetOps[cnt + 1] = opCreate(Lxisync.Resp.setRouteDestinationDriveMode);
                    recvSetOps[cnt + 2] = opCreate(Lxisync.Resp.setRouteDestinationSourcesList);
                    recvSetOps[cnt + 3] = opCreate(Lxisync.Resp.setRouteDestinationInvertedSourcesList);
                    recvSetOps[cnt + 4] = opCreate(Lxisync.Resp.setRouteDestinationOrEnabled);
                    recvSetOps[cnt + 5] = opCreate(Lxisync.Resp.setRouteDestinationSourcesList);
                    cnt += 6;
                }
            }

            return recvSetOps;
        }

        /**
         * Inner, non-static class, so each instance is tied to the Destinations object that
         * created it; get builds them from response values.
         */
        public class Destination {
            public String destinationPath = null;
            public LxisyncConstants.VTEXSystemEventDriveModeEnum driveMode = null;
            public String invertedSourcesList = null;
            public boolean orEnabled = false;
            public String sourcesList = null;

            /**
             * Converts the raw drive mode int into the enum. A value that matches no constant
             * leaves the mode at VTEXSystemEventDriveModeOff.
             */
            public Destination(String destinationPath,
                               int driveMode, // VTEXSystemEventDriveModeEnum
                               String invertedSourcesList,
                               boolean orEnabled,
                               String sourcesList)
            {
                this.destinationPath = destinationPath;
                this.driveMode = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
                // The loop does not stop at the first match, so if two constants shared an int
                // value the later one in values() order would win.
                for (VTEXSystemEventDriveModeEnum mode : VTEXSystemEventDriveModeEnum.values()) {
                    if (driveMode == mode.intValue()) {
                        this.driveMode = mode;
                    }
                }
                this.invertedSourcesList = invertedSourcesList;
                this.orEnabled = orEnabled;
                this.sourcesList = sourcesList;
            }
        };
    }

    /**
     * Fetches every name list the device reports for this slot in one round-trip, for use as the
     * name arguments of the setters above.
     */
    public static class Lists {
        public String [] armAlarms = null;
        public String [] armSources = null;
        public String [] triggerAlarms = null;
        public String [] triggerSources = null;
        public String [] routeAlarms = null;
        public String [] routeDestinations = null;
        public String [] routeSources = null;
        public String [] ioPorts = null;

        /**
         * Eight list requests; package-private and reused on every get call.
         */
        Operation [] sendOps = {
            opCreate(Lxisync.Req.getArmAlarmList),
            opCreate(Lxisync.Req.getArmSourceList),
            opCreate(Lxisync.Req.getTriggerAlarmList),
            opCreate(Lxisync.Req.getTriggerSourceList),
            opCreate(Lxisync.Req.getRouteAlarmList),
            opCreate(Lxisync.Req.getRouteDestinationList),
            opCreate(Lxisync.Req.getRouteSourceList),
            opCreate(Lxisync.Req.getIOPortList),
        };

        /**
         * Parallel to sendOps; index i of recvOps holds the answer to request i, which is what get
         * relies on.
         */
        Operation [] recvOps = {
            opCreate(Lxisync.Resp.getArmAlarmList),
            opCreate(Lxisync.Resp.getArmSourceList),
            opCreate(Lxisync.Resp.getTriggerAlarmList),
            opCreate(Lxisync.Resp.getTriggerSourceList),
            opCreate(Lxisync.Resp.getRouteAlarmList),
            opCreate(Lxisync.Resp.getRouteDestinationList),
            opCreate(Lxisync.Resp.getRouteSourceList),
            opCreate(Lxisync.Resp.getIOPortList),
        };

        /**
         * After the call, argument 1 of each response is split into names. For example, "a,b"
         * becomes {"a","b"}.
         */
        public void get(Client client, int slot)
                throws IOException
        {
            client.opSendRecv(slot, sendOps, recvOps);

            armAlarms = split(recvOps[0].getArg(1));
            armSources = split(recvOps[1].getArg(1));
            triggerAlarms = split(recvOps[2].getArg(1));
            triggerSources = split(recvOps[3].getArg(1));
            routeAlarms = split(recvOps[4].getArg(1));
            routeDestinations = split(recvOps[5].getArg(1));
            routeSources = split(recvOps[6].getArg(1));
            ioPorts = split(recvOps[7].getArg(1));
        }

        /**
         * A null value gives an empty array. Otherwise String.split applies: "a,b," gives
         * {"a","b"} because trailing empty parts are dropped, "a, b" keeps the space in " b", and
         * "" gives a one-element array holding an empty string.
         */
        private static String[] split(Object v) {
            String[] defaultValue = new String[0];
            return (v != null) ? ((String)v).split(",") : defaultValue;
        }
    }
}
