/*
 * Paints a split-pane divider as a flat background with a centred rounded grip, taking its
 * orientation from owner's split pane and its colour from the hover flag, which paint reads on
 * each repaint.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

class SplitDivider extends BasicSplitPaneDivider{boolean hover;

   SplitDivider(BasicSplitPaneUI owner,BasicSplitPaneUI ui){
		super(ui);
		this.owner = owner;
		setBorder(null);
		addMouseListener(new SplitDividerListener(this));
	}
final BasicSplitPaneUI owner;

/**
 * A side-by-side split gets an upright grip: on a 9×200 divider it sits at x 3, y 78 and measures
 * 3 by 44, while a divider shorter than 44 starts the grip at 0 and clamps it to its own height.
 */
public void paint(Graphics g){Graphics2D g2=(Graphics2D)g.create();g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g2.setColor(MiBar.BG);g2.fillRect(0,0,getWidth(),getHeight());boolean vertical=owner.getSplitPane().getOrientation()==JSplitPane.HORIZONTAL_SPLIT;g2.setColor(hover?MiBar.ACCENT:new Color(209,222,217));if(vertical)g2.fillRoundRect((getWidth()-3)/2,Math.max(0,(getHeight()-44)/2),3,Math.min(44,getHeight()),3,3);else g2.fillRoundRect(Math.max(0,(getWidth()-44)/2),(getHeight()-3)/2,Math.min(44,getWidth()),3,3,3);g2.dispose();}}
