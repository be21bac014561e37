package ex.swing;

/**
 * The titled border the panels put around a group of controls: an etched line with the title at
 * its top left.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {
	private static final long serialVersionUID = -1L;

	public TitledBorder(String title) {
		// Only the line is set; title justification and position are the Swing defaults.
		super(javax.swing.BorderFactory.createEtchedBorder(), title);
	}
}
