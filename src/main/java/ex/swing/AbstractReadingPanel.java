package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * A table of the readings an instrument keeps in its FIFO, beside an info panel with a Clear button.
 * Each {@link #update(int)} fetches the readings not yet shown off the Swing thread
 * ({@link #retrieveData(int)}) and adds them to the table on it ({@link #addReadings()}); a subclass
 * says how to read and clear the FIFO and how a reading becomes a row.
 */
public abstract class AbstractReadingPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	/**
	 * The most readings one update is meant to bring. A read starts where the last one ended and
	 * takes what the FIFO holds from there, so no reading is skipped when more are waiting.
	 */
	protected int FIFO_READ_COUNT_MAX = 1000;
	/** Timeout of one FIFO read, in milliseconds. */
	protected int FIFO_READ_TIMEOUT = 1000;
	protected String[] columnNames;
	/** One past the last row added. */
	protected int tableDataTopElementIndex = 0;
	protected Dimension buttonSize = new Dimension(0, 20);
	protected Sfp sfpCalls;

	private final String name;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	/** Readings of the FIFO fetched so far. */
	private int fifoIndex = 0;
	/**
	 * These flags are read and written only on the Swing thread, in update, clear and the workers'
	 * done(), so they need no lock.
	 */
	private boolean fetching = false;
	private boolean clearing = false;
	/** Counts the clears, so that a fetch begun before one is dropped. */
	private int generation = 0;

	private AbstractTableModel model = null;
	private JTable table = null;
	private JPanel readingInfoPanel = null;
	private JLabel countLabel = null;
	private JButton clearButton = null;
	private JFileChooser chooser = null;

	public AbstractReadingPanel(Sfp sfp, String[] columnNames, String name) {
		this.sfpCalls = sfp;
		this.columnNames = columnNames;
		this.name = name;

		setLayout(new BorderLayout(4, 4));
		setBorder(new TitledBorder(name + " Readings"));
		// columnNames must already be set here, because the JTable asks the model for its columns
		// when it is built.
		JScrollPane scrollPane = new JScrollPane(getTable());
		scrollPane.setPreferredSize(new Dimension(400, 150));
		add(scrollPane, BorderLayout.CENTER);
		add(getReadingInfoPanel(), BorderLayout.EAST);
	}

	/** Adds the readings last fetched by retrieveData to the table; returns how many it added. */
	public abstract int addReadings();

	/** Empties the instrument's FIFO. */
	protected abstract void doClearFifo() throws IOException;

	/** Fetches the FIFO's readings from index on; returns how many it fetched. */
	protected abstract int retrieveData(int index) throws IOException;

	/**
	 * The panel beside the table (GridBagLayout): rows 0 and 1 hold the reading count and the Clear
	 * button; a subclass adds its own controls below.
	 */
	protected Container getReadingInfoPanel() {
		if (readingInfoPanel == null) {
			readingInfoPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets = new Insets(4, 4, 4, 4);
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			gbc.gridy = 0;
			readingInfoPanel.add(getCountLabel(), gbc);
			gbc.gridy = 1;
			readingInfoPanel.add(getClearButton(), gbc);
		}
		return readingInfoPanel;
	}

	/** Appends one row of columnNames.length cells; the caller tells the model. */
	protected void addTableElement(Object[] row) {
		rows.add(row);
		// Kept equal to rows.size().
		tableDataTopElementIndex = rows.size();
		getCountLabel().setText("Readings: " + rows.size());
	}

	protected AbstractTableModel getModel() {
		if (model == null) {
			model = new AbstractTableModel() {
				private static final long serialVersionUID = -1L;

				@Override
				public int getRowCount() {
					return rows.size();
				}

				@Override
				public int getColumnCount() {
					return columnNames.length;
				}

				@Override
				public String getColumnName(int column) {
					return columnNames[column];
				}

				@Override
				public Object getValueAt(int row, int column) {
					Object[] r = rows.get(row);
					// A row shorter than columnNames leaves its trailing cells empty.
					return column < r.length ? r[column] : null;
				}
			};
		}
		return model;
	}

	protected JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setName("ReadingTable");
		}
		return table;
	}

	private JLabel getCountLabel() {
		if (countLabel == null) {
			countLabel = new JLabel("Readings: 0");
		}
		return countLabel;
	}

	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton("Clear");
			clearButton.setToolTipText("Clear the readings, here and in the instrument.");
			// The width comes from the button's own text; only the height is taken from
			// buttonSize.
			clearButton.setPreferredSize(new Dimension(clearButton.getPreferredSize().width, buttonSize.height));
			clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clear();
				}
			});
		}
		return clearButton;
	}

	/** Empties the table, then the FIFO in the background. */
	private void clear() {
		// Bumped first, so that a fetch already under way drops its readings when it finishes.
		generation++;
		rows.clear();
		tableDataTopElementIndex = 0;
		// The FIFO is being emptied, so the next fetch starts again at reading 0.
		fifoIndex = 0;
		getCountLabel().setText("Readings: 0");
		getModel().fireTableDataChanged();
		// While this is set, update does nothing until doClearFifo has finished off the Swing
		// thread.
		clearing = true;
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws IOException {
				doClearFifo();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while clearing readings: " + e.getMessage());
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to clear readings: " + PlatformCore.getMessage(e));
				}
				// Reset even when the clear failed, so that updates resume.
				clearing = false;
				sfpCalls.progressFinish();
			}
		}.execute();
	}

	/**
	 * Called on the Swing thread with the FIFO's reading count: fetches the readings not yet shown,
	 * unless a fetch or a clear is under way.
	 */
	public void update(int fifoCount) {
		// Only one fetch runs at a time. A skipped update is made up by the next one, since
		// fifoIndex has not moved.
		if (fetching || clearing)
			return;
		// a FIFO holding fewer readings than were fetched has been emptied meanwhile
		if (fifoCount < fifoIndex)
			fifoIndex = 0;
		// Nothing new: for example, 5 readings held and 5 already fetched.
		if (fifoCount <= fifoIndex)
			return;
		// Copied so that done() judges the result against the state when the fetch began.
		final int index = fifoIndex;
		final int gen = generation;
		fetching = true;
		new SwingWorker<Integer, Void>() {
			@Override
			protected Integer doInBackground() throws IOException {
				return retrieveData(index);
			}

			@Override
			protected void done() {
				// Reset before get(), so that a failed fetch does not block later updates.
				fetching = false;
				try {
					int count = get();
					// A clear ran meanwhile. These readings came from the emptied FIFO, and
					// fifoIndex stays as the clear left it.
					if (gen != generation)
						return;
					// For example, index 100 and 40 fetched give 140; the next fetch starts there.
					fifoIndex = index + count;
					if (count > 0)
						addReadings();
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while reading the FIFO: " + e.getMessage());
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to read the FIFO: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	/**
	 * Asks for a file to save to; returns a Writer on it, or null when none was chosen.
	 */
	protected Writer startFile() throws IOException {
		// Built once, so the default name is set only the first time; later dialogs start from the
		// last choice.
		if (chooser == null) {
			chooser = new JFileChooser();
			chooser.setSelectedFile(new File(name + ".csv"));
		}
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		// The caller must close the writer. Text is written as UTF-8.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()),
				StandardCharsets.UTF_8));
	}

	public void setAllEnabled(boolean enabled) {
		getClearButton().setEnabled(enabled);
	}
}
