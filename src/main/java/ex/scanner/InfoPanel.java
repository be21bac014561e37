/*
 * Shows a read-only HTML page of device information: the panel version, the firmware version and,
 * for each slot, its type, model and hardware version. start() marks the panel active and queries
 * the device on a SwingWorker thread, which fills the version fields. done() then runs on the
 * event thread and redraws the page. stop() clears the queried fields and redraws, so the page
 * falls back to the panel version alone. Every redraw rebuilds the whole HTML from the fields.
 */
package ex.scanner;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

public class InfoPanel extends JPanel implements SfpPanel {
    public static final long serialVersionUID = -1L;

    private Sfp sfpCalls = null;
    private boolean isStarted = false;
    private URL logoUrl = null;
    private String firmwareVersion = null;
    private Map<Integer,String> hardwareVersions = null;
    private String manufacturer = null;
    private String model = null;
    private String description = null;
    private JScrollPane scrollPane = null;
    private JTextPane textPane = null;

    /**
     * The Sfp supplies the connected client, the slot list, the chassis, the panel version and the
     * progress and status calls.
     */
    public InfoPanel(Sfp sfpCalls) {
        this.sfpCalls = sfpCalls;

        initialize();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        add(getScrollPane(), BorderLayout.CENTER);

        // Draws the first page before any query has run, so it shows only the panel version.
        updateTextPane();
    }

    @Override
    public void start() {
        isStarted = true;
        // Paired with progressFinish in done(), which runs whether the query succeeds or fails.
        sfpCalls.progressStart();

        new SwingWorker<Void,Void>() {
            @Override
            public Void doInBackground() throws IOException {
                updateGlobals();

                return null;
            }

            @Override
            public void done() {
                sfpCalls.progressFinish();

                // get() rethrows an IOException from updateGlobals wrapped in an
                // ExecutionException. That becomes a status warning instead of a redraw.
                try {
                    get();

                    // A stop() meanwhile has cleared the panel; its result is not drawn.
                    if(isStarted)
                        updateTextPane();
                }
                catch(InterruptedException e) {}
                catch(ExecutionException e) {
                    sfpCalls.statusWarning("Failed to query device information: "+PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void stop() {
        isStarted = false;
        firmwareVersion = null;
        hardwareVersions = null;
        manufacturer = null;
        model = null;
        description = null;

        updateTextPane();
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void visible(boolean flag) {
        // do nothing
    }

    @Override
    public void locked(boolean flag) {
        // do nothing
    }

    private JScrollPane getScrollPane() {
        if(scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getTextPane());
        }

        return scrollPane;
    }

    private JTextPane getTextPane() {
        if(textPane == null) {
            new ParserDelegator();

            textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setContentType("text/html");
        }

        return textPane;
    }

    /**
     * Runs off the event thread. A slot whose module-version query fails with RetvalException gets
     * no map entry, and so no hardware version line. Any other IOException aborts the whole query.
     */
    private void updateGlobals() throws IOException {
        Client client = sfpCalls.getConnectedClient();

        // A fresh map is made on every call so that versions from an earlier device never carry
        // over. It is filled here and published only when complete, since stop() may clear the
        // field meanwhile.
        Map<Integer,String> versions = new HashMap<>();
        
        firmwareVersion = PlatformCore.getFirmwareVersion(client, 0);

        for(Slot slot : sfpCalls.getSlots()) {
            try {
                versions.put(slot.getIndex(), PlatformCore.getModuleVersion(client, slot.getIndex(),sfpCalls.getChassis()));
            } catch (Client.RetvalException e) {
                continue;
            }
        }
        hardwareVersions = versions;
    }

    /**
     * Rebuilds the whole page from the current fields and replaces the text pane's content. It is
     * called from initialize, stop and the worker's done().
     */
    private void updateTextPane() {
        StringBuilder text = new StringBuilder();

        text.append("<html>\n<head>\n<title>Device Info</title>\n</head>\n<body>\n");

        if(logoUrl != null)
            text.append("<p><img src='"+logoUrl+"' alt='logo'></p>\n");

        // When both manufacturer and model are set, the heading joins them with <br>. With only
        // one set, the heading is that one, and with neither, no heading is written. For example,
        // manufacturer "M" and model "X" give "M<br>X".
        String title = null;
        String prefix = "";
        if(manufacturer != null && !manufacturer.isEmpty()) {
            title = prefix + manufacturer;
            prefix = title + "<br>";
        }

        if(model != null && !model.isEmpty())
            title = prefix + model;

        if(title != null)
            text.append("<h2>"+title+"</h2>\n");

        if(description != null && !description.isEmpty())
            text.append("<p>"+description+"</p>\n");

        text.append("<p><b><u>Version Information</u></b></p>\n<ul>\n");
        text.append("<li>Soft Front Panel Version: <tt>"+sfpCalls.getVersion()+"</tt></li>\n");

        if(firmwareVersion != null && !firmwareVersion.isEmpty())
            text.append("<li>Firmware Version: <tt>"+firmwareVersion+"</tt></li>\n");

        // Slots are listed only after a query has completed. Until then, and again after stop(),
        // hardwareVersions is null.
        if(sfpCalls.getSlots() != null && hardwareVersions != null) {
            for(Slot slot : sfpCalls.getSlots()) {
                text.append("<li>Slot "+Integer.toString(slot.getIndex())+"<ul>\n");
                text.append("<li>Type: <tt>"+slot.getType().toString()+"</tt></li>\n");

                // DMM slots get no model line. Other slots show "Unknown" when the model is null
                // or empty.
                if(slot.getType() != Slot.Type.DMM) {
                    String mod = slot.getModel();

                    if(mod == null || mod.equals(""))
                        mod = "Unknown";

                    text.append("<li>Model: <tt>"+mod+"</tt></li>\n");
                }

                if(hardwareVersions.containsKey(slot.getIndex()) && !hardwareVersions.get(slot.getIndex()).isEmpty())
                    text.append("<li>Hardware Version: <tt>"+hardwareVersions.get(slot.getIndex())+"</tt></li>\n");

                text.append("</ul></li>\n");
            }
        }

        text.append("</ul>\n");
        text.append("</body>\n</html>\n");

        getTextPane().setText(text.toString());
    }
}
