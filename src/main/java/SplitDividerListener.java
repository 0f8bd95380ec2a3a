/*
 * Sets the divider's hover flag while the pointer is over it and repaints after each change, so
 * painting can reflect the flag.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SplitDividerListener extends MouseAdapter {
	final SplitDivider divider;

   SplitDividerListener(SplitDivider divider) {
		this.divider = divider;
	}
                        @Override public void mouseEntered(MouseEvent e){divider.hover=true;divider.repaint();}
                        @Override public void mouseExited(MouseEvent e){divider.hover=false;divider.repaint();}

	
}
