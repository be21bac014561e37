/*
 * Runs the scanner front panel as a multi-device DefaultSfp. query identifies each slot as switch,
 * DMM or unknown and records the DMM slot. start then rebuilds the per-slot tabs and hands on to
 * the base start. Slot tabs come from panel classes loaded by name, each given a FakeSfp that
 * reports its own slot and forwards every other call to this object. The info and scanner
 * configuration tabs are created once. The slot tabs are tracked in slotPanels so the next start
 * can close and remove them and lock changes reach them.
 */
package ex.scanner;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.scanner.configuration.ConfigPanel;
import ex.spec.Common;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ScannerSfp extends DefaultSfp implements Sfp {
    public static final long serialVersionUID = -1L;

    public static final String DMM_MODULE_TYPE_STRING = "DMM";

    private Component infoPanel = null;
    private Component configPanel = null;
    private Collection<Component> slotPanels = null;
    /**
     * -1 means no DMM has been found. query sets it and stop resets it.
     */
    private int dmmSlot = -1;

    public static void main(String[] args) {
        DefaultSfp.initStandalone(new ScannerSfp(), args);
    }

    public ScannerSfp() {
        super(DefaultSfp.DiscoveryType.MULTIPLE);
    }

    @Override
    public String getVersion() {
        return "3.12.3";
    }

    @Override
    public String getTitle() {
        return "VTI Scanner Soft Front Panel";
    }

    @Override
    protected Slot.Type query(Client dev, int slot, int slotMax) throws IOException {
        Client.Operation resp;

        dev.opSendRecv(slot,
            new Client.Operation[] {
                Client.opCreate(Common.Req.pluginType)
            },
            new Client.Operation[] {
                resp = Client.opCreate(Common.Resp.pluginType)
            });

        // Only the switch and DMM plugin codes are recognised; any other code becomes Unknown and
        // gets no slot tab in start. If several slots report a DMM, dmmSlot keeps the last one
        // queried.
        switch((Integer)resp.getArg(Common.Resp.pluginType_type)) {
            case Common.PLUGIN_TYPE_SWITCH:
                return Slot.Type.Switch;
            case Common.PLUGIN_TYPE_DMM:
                dmmSlot = slot;
                return Slot.Type.DMM;
            default:
                return Slot.Type.Unknown;
        }
    }

    @Override
    protected Component[] getTabs() {
        // The info tab comes first and the scanner configuration tab second. The configuration tab
        // is also the default.
        return new Component[]{ getInfoPanel(), getConfigPanel() };
    }

    @Override
    protected Component getDefaultTab() {
        return getConfigPanel();
    }

    private Component getInfoPanel() {
        if(infoPanel == null) {
            infoPanel = new InfoPanel(this);
            infoPanel.setName("Device Information");
        }

        return infoPanel;
    }

    private Component getConfigPanel() {
        if(configPanel == null) {
            configPanel = new ConfigPanel(this);
            configPanel.setName("Scanner");
        }

        return configPanel;
    }

    @Override
    public void start() {
        Component comp;

        // Tabs are rebuilt only when there is a base client and a slot list. Otherwise only the
        // base start runs.
        if(baseClient != null && getSlots() != null) {
            Iterator<Component> iter = getSlotPanels().iterator();

            // Earlier slot tabs are closed if they are SfpPanels, removed from the tabs and
            // dropped through the iterator. This keeps a repeated start from stacking duplicate
            // tabs.
            while(iter.hasNext()) {
                comp = iter.next();

                if(comp instanceof SfpPanel)
                    ((SfpPanel)comp).close();

                removeTab(comp);

                iter.remove();
            }

            // Panel classes are loaded by name through the context class loader. A missing class
            // or a failing constructor just leaves that tab out, since each reflection exception
            // is swallowed without a message.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for(Slot slot : getSlots()) {
                if(slot.getType() == Slot.Type.DMM) {
                    //try the DMM control panel
                    try {
                        // The DMM control and calibration panels each get their own FakeSfp for
                        // the same slot. A failure of one does not stop the other.
                        comp = (Component)loader.loadClass("ex.dmm.control.ControlPanel").getConstructor(Sfp.class).
                            newInstance(new FakeSfp(this, slot.getIndex()));

                        comp.setName(slot.getType().toString());

                        addTab(comp);
                        getSlotPanels().add(comp);
                    } catch(InvocationTargetException e) {
                    } catch(NoSuchMethodException e) {
                    } catch(IllegalAccessException e) {
                    } catch(ClassNotFoundException e) {
                    } catch(InstantiationException e) {
                    }

                    //try the DMM calibration panel
                    try {
                        comp = (Component)loader.loadClass("ex.dmm.calibration.CalibrationPanel").getConstructor(Sfp.class).
                            newInstance(new FakeSfp(this, slot.getIndex()));

                        comp.setName(slot.getType().toString() + " Calibration");

                        addTab(comp);
                        getSlotPanels().add(comp);
                    } catch(InvocationTargetException e) {
                    } catch(NoSuchMethodException e) {
                    } catch(IllegalAccessException e) {
                    } catch(ClassNotFoundException e) {
                    } catch(InstantiationException e) {
                    }
                    continue;
                }

                if(slot.getType() == Slot.Type.Switch) {
                    try {
                        // The switch panel takes a second boolean constructor argument, passed as
                        // false. Its tab is named from slot.toString(), for example "Slot 2
                        // Switch: X".
                        comp = (Component)loader.loadClass("ex.switchx.control.ControlPanel").
                        getConstructor(Sfp.class, boolean.class).
                            newInstance(new FakeSfp(this, slot.getIndex()), false);

                        comp.setName(slot.toString());

                        addTab(comp);
                        getSlotPanels().add(comp);
                    } catch(InvocationTargetException e) {
                    } catch(NoSuchMethodException e) {
                    } catch(IllegalAccessException e) {
                    } catch(ClassNotFoundException e) {
                    } catch(InstantiationException e) {
                    }

                    continue;
                }
            }
        }

        // Runs after the slot tabs are rebuilt, or at once when they are not.
        super.start();
    }

    @Override
    public void stop() {
        // Cleared before the base stop, so no DMM slot is recorded until query finds one again.
        dmmSlot = -1;
        super.stop();
    }

    private Collection<Component> getSlotPanels() {
        if(slotPanels == null) {
            slotPanels = new ArrayList<Component>();
        }

        return slotPanels;
    }

    //pass the lock state on to the slot panels
    public void notifySubPanelsLocked(boolean flag) {
        // Only slot tabs that are SfpPanels get the flag. The info and configuration tabs are not
        // in slotPanels, so they are not told.
        for(Component panel : getSlotPanels()) {
            if(panel instanceof SfpPanel) {
                ((SfpPanel)panel).locked(flag);
            }
        }
    }

    /**
     * Returns -1 when no DMM slot has been found since creation or the last stop.
     */
    public int getDmmSlot() {
        return dmmSlot;
    }

    //FakeSfp gives sub panels their own slot while forwarding everything else
    //(e.g. getSlots()) to the parent
    private static class FakeSfp implements Sfp {
        private static final long serialVersionUID = -1L;

        private Sfp parent;
        /**
         * chassis is never assigned, so getChassis returns -1 for every sub panel.
         */
        private int slot = -1;
        private int chassis = -1;

        public FakeSfp(Sfp parent, int slot) {
            this.parent = parent;
            this.slot = slot;
        }

        @Override
        public int getSlot() {
            return slot;
        }

        @Override
        public int getChassis() {
            return this.chassis;
        }

        @Override
        public void dupConnectedClient(Client client) throws IOException {
            parent.dupConnectedClient(client);
        }

        @Override
        public Client getConnectedClient() throws IOException {
            return parent.getConnectedClient();
        }

        @Override
        public String getDeviceFamily() {
            return parent.getDeviceFamily();
        }

        @Override
        public int getHeight() {
            return parent.getHeight();
        }

        @Override
        public Collection<Slot> getSlots() {
            return parent.getSlots();
        }

        @Override
        public String getTitle() {
            return parent.getTitle();
        }

        @Override
        public String getVersion() {
            return parent.getVersion();
        }

        @Override
        public Component getVisibleTab() {
            return parent.getVisibleTab();
        }

        @Override
        public int getWidth() {
            return parent.getWidth();
        }

        @Override
        public boolean inProgress() {
            return parent.inProgress();
        }

        @Override
        public boolean isApplication() {
            return parent.isApplication();
        }

        @Override
        public boolean isDebug() {
            return parent.isDebug();
        }

        @Override
        public void onConnect(Runnable runnable) {
            parent.onConnect(runnable);
        }

        @Override
        public void onDisconnect(Runnable runnable) {
            parent.onDisconnect(runnable);
        }

        @Override
        public void progressFinish() {
            parent.progressFinish();
        }

        @Override
        public void progressStart() {
            parent.progressStart();
        }

        @Override
        public void setTitle(String title) {
            parent.setTitle(title);
        }

        @Override
        public void setVisibleTab(Component tab) {
            parent.setVisibleTab(tab);
        }

        @Override
        public void showDocument(URL address) {
            parent.showDocument(address);
        }

        @Override
        public void statusInfo(String msg) {
            parent.statusInfo(msg);
        }

        @Override
        public void statusWarning(String msg) {
            parent.statusWarning(msg);
        }
    }
}
