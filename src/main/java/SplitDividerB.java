import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Divider that paints a flat background with a centred 3-pixel grip, up to 44 pixels long, across
 * the split direction.
 */
class SplitDividerB extends BasicSplitPaneDivider{boolean hover;

   /**
    * Removes the default border so only the custom painting shows.
    */
   SplitDividerB(BasicSplitPaneUI owner,BasicSplitPaneUI ui){
		super(ui);
		this.owner = owner;
		setBorder(null);
		addMouseListener(new SplitDividerBListener(this));
	}
final BasicSplitPaneUI owner;

/**
 * Grip length is capped by the divider size and its offset clamped at zero, so a divider shorter
 * than 44 pixels gets a full-length grip from its edge.
 */
public void paint(Graphics g){Graphics2D h=(Graphics2D)g.create();h.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);h.setColor(MiBar.BG);h.fillRect(0,0,getWidth(),getHeight());boolean v=owner.getSplitPane().getOrientation()==JSplitPane.HORIZONTAL_SPLIT;h.setColor(hover?MiBar.ACCENT:new Color(209,222,217));if(v)h.fillRoundRect((getWidth()-3)/2,Math.max(0,(getHeight()-44)/2),3,Math.min(44,getHeight()),3,3);else h.fillRoundRect(Math.max(0,(getWidth()-44)/2),(getHeight()-3)/2,Math.min(44,getWidth()),3,3,3);h.dispose();}}
