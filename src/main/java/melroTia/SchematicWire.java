/*
 * Draws a one-pixel black line, two pixels when selected, from a label on the left edge of one
 * schematic body to a same-named label on the right edge of another. When no target is set, the
 * far end follows a drag point instead. The Draggable methods move that drag point, measure how
 * close a click is to the line, and attach or detach the target. updateFromTo recomputes both
 * endpoints from the current body and label positions, and most methods call it after changing
 * state.
 */
package melroTia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SchematicWire extends JComponent 
implements Draggable{
    SchematicBody fromBody;
    JLabel fromLabel;
    SchematicBody oldBody;
    JLabel oldLabel;
    SchematicBody toBody;
    JLabel toLabel;
    boolean isSelected;
    int fromX;int fromY;
    int toX;int toY;
    int dragX;int dragY;
    Graphics2D g2;
    int width;int height;
    public SchematicWire(SchematicBody s, JLabel fromLabel) {
      this.fromBody = s;  this.fromLabel = fromLabel;
      toBody = null;
      toLabel = null;
      isSelected = false;
      updateFromTo();
      setVisible(true);
    
    }
    public String toString() {
      return "Wire from:"+fromLabel.getName() + " to: "+
	  (toLabel!=null?toLabel.getName():null );
    }
/**
 * Returns the squared length of (x, y); callers compare squared values and skip the square root.
 */
double dis(int x, int y) {
  return x * x + y * y;
}

   
 
  public void paintComponent(Graphics g) {
    g2=(Graphics2D)g;
    g2.setStroke(new BasicStroke(1f));;
    if (isSelected)
       g2.setStroke(new BasicStroke(2f));;
    width=getSize().width;
    height=getSize().height;
    g2.setColor(Color.BLACK);
    updateFromTo();
    g2.drawLine(fromX,fromY,toX,toY);

  }
  private void updateFromTo() {
    fromX = fromBody.getLocation().x;
    // Uses the from label's vertical centre, counted from the body's top edge.
    fromY = fromBody.getLocation().y +
      fromLabel.getLocation().y + fromLabel.getSize().height / 2;
    if (!isSelected) {
      // When not selected, the loose end rests 15 pixels left of the from point.
      dragY = fromY; dragX = fromX-15;
    }
    if (toBody != null) {
      toX = toBody.getLocation().x + toBody.getSize().width;
      toY = toBody.getLocation().y + toLabel.getLocation().y +
	    toLabel.getSize().height / 2;
    }
    else {
      toX = dragX;
      toY = dragY;
    }
    // The component sits at the parent's origin and covers both endpoints plus 5 pixels, so
    // endpoints stay in parent coordinates.
    setLocation(0, 0);
    setSize(Math.max(fromX, toX) + 5, Math.max(fromY, toY) + 5);
  }

  public SchematicBody getFromBody() {
    return fromBody;
  }

  public SchematicBody getToBody() {
    return toBody;
  }

  public JLabel getFromLabel() {
    return fromLabel;
  }

  public JLabel getToLabel() {
    if (toBody != null)
      return toLabel;
    return null;
  }

  /**
   * Connects to the label in nb whose name matches l's name, and moves the drag point to that
   * label's centre on nb's right edge; a null nb or l leaves toLabel null.
   */
  public void setTo(SchematicBody nb, JLabel l) {
    toBody = nb;
    toLabel = null;
    // Fix up toLabel to be one in nb. (same name).
    if(nb!=null&&l!=null){
    
    toLabel = toBody.findLabelByName(l.getName());
    dragX = toBody.getLocation().x + toBody.getSize().width;
    dragY = toBody.getLocation().y +
	    toLabel.getLocation().y + toLabel.getSize().height / 2;
    }
}
 /**
  * Halves the segment toward whichever end is nearer until the ends are under 5 pixels apart.
  * Example: from (0,0), to (100,0), click (10,0): the check end moves to 50, 25, 12, then the
  * anchor moves to 6 and 9; the result is 4+10=14, a squared distance plus 10.
  */
 public double draggableDistance(int x, int y) {
   updateFromTo();
   // use binary search for closest point on the line.
   Point checkPoint=new Point(toX,toY);
  Point anchorPoint=new Point(fromX,fromY);
  double smallestDis=0;
  double checkDis=0;
    //Binary search to find closest point.
    do {
      smallestDis=dis(checkPoint.x-x, checkPoint.y-y);
      checkDis=dis(anchorPoint.x-x, anchorPoint.y-y);
      if (smallestDis > checkDis) {
        checkPoint.x = (checkPoint.x+anchorPoint.x) / 2;
        checkPoint.y = (checkPoint.y+anchorPoint.y) / 2;
      } else {
        anchorPoint.x = (checkPoint.x+anchorPoint.x) / 2;
        anchorPoint.y = (checkPoint.y+anchorPoint.y) / 2;
      }
    }  while (5*5<=dis(checkPoint.x-anchorPoint.x, checkPoint.y-anchorPoint.y)) ;
      
   
    return smallestDis + 10;
  }

 public void draggableSetLocation(int x, int y) {
   dragX = x; dragY = y;
   updateFromTo();
  }

  /**
   * An unconnected wire snaps its loose end back beside the from point.
   */
  public void draggableReleased() {
    if(toBody==null) {
      dragX = fromX-15; dragY = fromY; 
    }
    updateFromTo();
  }
  public void draggableSelect(boolean f) {
    if (f) {
      // Selecting a wire detaches its target, so the far end then follows the drag point.
      toBody = null;
      toLabel = null;
    }
    isSelected = f;
    updateFromTo();
  }
  public Point getDragPoint() {
    return new Point(dragX, dragY);
  }
  public Rectangle draggableGetLimits() {
    return new Rectangle(getParent().getSize());
  }

  
}
