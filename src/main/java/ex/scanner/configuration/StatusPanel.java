/*
 * Shows four status strings on a black text pane next to a button panel. setStatus stores last,
 * channel, status and iter and repaints the pane. Its paintComponent draws iter on a top line in a
 * 15-point font, last centred in a 50-point font on the second line with channel right-aligned on
 * the same baseline, and status on a third line. setEnabled is forwarded only to the button panel.
 */
package ex.scanner.configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * <p>
 * Displayed textual data
 */
public class StatusPanel extends JPanel {

	private static final long serialVersionUID = -1L;
	private ConfigPanel parent;

	private String last = "------";
	private String status = "------";
	private String iter = "------";
	private String channel = "------";
	
	private DisplayPane display = null;
	private SystemButtonPanel systemButtonPanel = null;


	public StatusPanel(ConfigPanel parent) {
		this.parent = parent;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 0;
		add(getDisplay(), c);
		// The display takes all extra width through weightx 1, while the button panel in column 1
		// keeps its preferred width.
		c.gridx = 1;
		c.weightx = 0;
		add(getSystemButtonPanel(), c);

	}

	public DisplayPane getDisplay() {
		if (display == null) {
			display = new DisplayPane();
		}
		return display;
	}

	public SystemButtonPanel getSystemButtonPanel() {
		if (systemButtonPanel == null) {
			// Built on first use with the parent stored by the constructor, which sets parent
			// before calling this.
			systemButtonPanel = new SystemButtonPanel(parent);
		}
		return systemButtonPanel;
	}

	public void setStatus(String last, String channel, String status, String iter) {
		this.last = last;
		this.channel = channel;
		this.status = status;
		this.iter = iter;
		getDisplay().repaint();
	}

	public void setEnabled(boolean b) {
		getSystemButtonPanel().setEnabled(b);
	}


	public class DisplayPane extends JTextPane {
		public static final long serialVersionUID = -1L;

		private static final int LEFT = 0;
		private static final int CENTER = 1;
		private static final int RIGHT = 2;
		private static final int TRUNC = 3;
		public DisplayPane() {
			setEditable(false);
			setBackground(Color.BLACK);
			setForeground(Color.WHITE);
			setMargin(new Insets(4, 4, 4, 4));
			setBorder(null);
			setMinimumSize(new Dimension(60, 85));
			setPreferredSize(new Dimension(600, 85));
			setVisible(true);
			setName("DisplayBox");
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
	
		      float lineHeight = 1.0f;
		      float fontSize = 1.0f;
		      int lineCount = 1;
		      int padding = 1;
		      
			
	        Font myFont = new Font("Courier New", Font.PLAIN, 15);
	        g.setFont(myFont);
	        FontMetrics fm = g.getFontMetrics();

	        int fontSize2 = fm.getAscent();
	        // lineHeight, lineCount, fontSize and padding are all 1, so spacing1 is 1 and spacing2
	        // and rightLineX both work out to 21.
	        int spacing1 = Math.max((int)(lineHeight * lineCount), 1);
	        int padding2 = 5;
	        int fontLine1Y = padding2 + fontSize2;

    	   	int rLinePad = 20;
		       
	        int spacing2 = Math.max((int)(fontSize * padding) +rLinePad, 3);
	        int rightLineX = Math.max((int)(fontSize * padding) +rLinePad, 3);
    	   	int padding1X = 20;

    	         
			g.setColor(new Color(0x97cd75));

			drawLine(g, iter, spacing2, fontLine1Y, getWidth()-padding1X, getWidth()-padding1X, fm, LEFT);
			Font bigFont = new Font("Courier New", Font.PLAIN, 50);
			g.setFont(bigFont);
			FontMetrics bigFm = g.getFontMetrics();
			fontSize2 = bigFm.getAscent();
			
			fontLine1Y += fontSize2 + spacing1;
			drawLine(g, last, padding1X, fontLine1Y, getWidth()-padding1X, getWidth()-rightLineX, bigFm, CENTER);

			g.setFont(myFont);
			// fm was taken before the switch to the big font, so it still measures the 15-point
			// font.
			fontSize2 = fm.getAscent();

			drawLine(g, channel, padding1X, fontLine1Y, getWidth()-padding1X, getWidth()-rightLineX, fm, RIGHT);

			fontLine1Y += fontSize2 + spacing1;
			drawLine(g, status, padding1X, fontLine1Y, getWidth()-padding1X, getWidth()-padding1X, fm, LEFT);
		}
		
		protected void drawLine(Graphics g, String s, final int left, int Y, final int right, final int truncRight, FontMetrics fm, int align) {
			// Lines whose baseline falls below the height minus 3 are not drawn; in the example
			// above, the third line needs a height of at least 84.
			if (Y > getHeight() - 3) {
				return;
			}
			// s must not be null, since this call throws NullPointerException for null.
			s.length();
			switch (align) {
			case LEFT:
				g.drawString(s, left, Y);
				break;
			case CENTER:
				// Centres between left and right: with left 20, right 580 and a string 100 wide, x
				// is 250.
				g.drawString(s, (left + right - fm.stringWidth(s)) / 2, Y);
				break;
			case RIGHT:
				// Ends the string at right: with the same numbers, x is 480.
				g.drawString(s, right - fm.stringWidth(s), Y);
				break;
			case TRUNC:
				while (left + fm.stringWidth(s) < right) {
					s = s +"a";
				}
				g.drawString(s, left, Y);
				break;
			}
		}
	}
}
