/*
 * Lets the user pick and drag Draggable items inside a holder component by listening to its mouse
 * events. A press picks the nearest item within snapDistance and moves it to the end of the list.
 * Drags then move it to the pointer or to the nearest snap point, kept inside its limits. A
 * release ends the drag. Optional callbacks for select, drag and release let a caller take over.
 * When no select callback is set, this class marks the selection itself. When one is set, dragging
 * starts only if the callback calls setItemBeingDragged.
 */
package melroTia;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Rearrange implements MouseMotionListener, MouseListener {
  /**
   * Order matters: new items go to the front and a picked item moves to the back. On equal
   * distances the earlier entry wins, so a newly added item beats older ones and the last picked
   * item loses ties.
   */
  ArrayList<Draggable> draggables;
  ArrayList<Point> snapToPoints;
  JComponent holder;
  GenericCallBack onSelected; Object onSelectedArg;
  GenericCallBack onReleased; Object onReleasedArg;
  GenericCallBack onDragged; Object onDraggedArg;

  int selectNthItem = 0;

  private Draggable itemBeingDragged   = null;

  /**
   * One limit used on two scales. getSelection compares it to draggableDistance directly.
   * chooseSnapTo compares it to a squared distance, so a snap point at offset (20,20) gives 800
   * and snaps, while one at (30,10) gives 1000 and does not.
   */
  int snapDistance = 1000;

  ArrayList<Option> options;

  //***********************************************************************
  //*  Options - part of the selection process
  //***********************************************************************
  class Option {
    /**
     * Distance from the pointer to obj, as reported by draggableDistance.
     */
    double d;
    Draggable obj;

    public Option(double distance, Draggable o) {
      d = distance;
      obj = o;
    }

    public String toString() {
      return "d:" + d + " o:" + obj;
    }
  }


  //***********************************************************************
  //*  Self
  //***********************************************************************
  public Rearrange(JComponent h) {
    holder = h;
    draggables = new ArrayList<Draggable>();
    options = new ArrayList<Option>();
    snapToPoints = new ArrayList<Point>();

    onSelected = null; onReleased = null; onDragged = null;
    
    holder.addMouseListener(this);
    holder.addMouseMotionListener(this);
  }

  //***********************************************************************
  //*  addDraggable
  //***********************************************************************
  public void addDraggable(Draggable drg) {
    // Inserted at the front, so on equal distance a new item is picked before older ones.
    draggables.add(0, drg);
  }


  //***********************************************************************
  //*  removeDraggable
  //***********************************************************************
  public void removeDraggable(Draggable drg) {
    draggables.remove(drg);
  }

  //***********************************************************************
  //*  setItemBeingDragged
  //***********************************************************************
  public void setItemBeingDragged(Draggable d){
  	itemBeingDragged = d;
  }

  //***********************************************************************
  //*  getSelection - nearest draggable within snapDistance, moved to the
  //*  end of the list
  //***********************************************************************
  private Option getSelection(int mx, int my) {
    // The field is replaced with a fresh list on each call, holding only candidates closer than
    // snapDistance.
    options = new ArrayList<Option>();
    for (Draggable drg : draggables) {
      Option opt = new Option(drg.draggableDistance(mx, my), drg);
      if (opt.d < snapDistance) options.add(opt);
    }

    // Exchange sort by ascending distance. Swapping only on strictly smaller keeps, in position 0,
    // the first of several equal minima in draggables order.
    for (int i = 0; i < options.size(); i++)
      for (int j = i + 1; j < options.size(); j++)
        if (options.get(j).d < options.get(i).d) {
          Option tmp = options.get(i);
          options.set(i, options.get(j));
          options.set(j, tmp);
        }

    // With no candidate, draggables keeps its order.
    if (options.isEmpty()) return null;
    Option rval = options.get(0);

    // Moving the pick to the end keeps the list order the same as the order items are picked.
    draggables.remove(rval.obj);
    draggables.add(rval.obj);

    return rval;
  }



  //***********************************************************************
  //*  addSnapToPoint
  //***********************************************************************
  public void addSnapToPoint(Point p) {
    snapToPoints.add(p);
  }
  
  //***********************************************************************
  //*  clearSnapToPoints
  //***********************************************************************
  public void clearSnapToPoints() {
    snapToPoints.clear();
  }

  //***********************************************************************
  //*  UpCalls
  //***********************************************************************
  public void setOnSelected(GenericCallBack cb, Object cbArg){
    onSelected = cb; onSelectedArg = cbArg;
  }

  public void setOnReleased(GenericCallBack cb, Object cbArg){
    onReleased = cb; onReleasedArg = cbArg;
  }

  public void setOnDragged(GenericCallBack cb, Object cbArg){
    onDraggedArg = cbArg; onDragged = cb;
  }



  //***********************************************************************
  //*  getLastObserved
  //***********************************************************************
  public Point getLastObserved() {
    return new Point(lastObservedX, lastObservedY);
  }

  //***********************************************************************
  //*  MousePress
  //***********************************************************************
  public int lastObservedX, lastObservedY;

  public void mousePress(MouseEvent e) {
    lastObservedX = e.getX();
    lastObservedY = e.getY();
    // Cleared first, so a press on empty space or one handled by onSelected leaves nothing to
    // drag.
    itemBeingDragged = null;


    Option selectedItem = getSelection(e.getX(), e.getY());
    // Without a select callback, this class clears all selection marks, marks the pick and starts
    // dragging it.
    if (onSelected == null) {    
      for (Draggable drg : draggables) drg.draggableSelect(false);
      if (selectedItem != null) {
        selectedItem.obj.draggableSelect(true);
        itemBeingDragged = selectedItem.obj;
      }
      return;
    }

    // The callback gets null when nothing was close enough.
    if (selectedItem == null) onSelected.cb(onSelectedArg, null);
    else onSelected.cb(onSelectedArg, selectedItem.obj);
  }

  private double dis(int x, int y) {
    // Squared length with no square root, compared against snapDistance as is.
    return (x * x + y * y);
  }

  //***********************************************************************
  //*  chooseSnapTo
  //***********************************************************************
  public Point chooseSnapTo(int x, int y) {
    if (snapToPoints == null) return null;
    if (snapToPoints.isEmpty()) return null;

    double soFar = 1.0e99;
    Point rval = null;

    for (Point p : snapToPoints) {
      double d = dis(p.x - x, p.y - y);
      // A point must be within snapDistance and nearer than any earlier one; on ties the earlier
      // point in the list is kept.
      if (d < snapDistance) if (d < soFar) {
        soFar = d;
        rval = p;
      }
    }

    return rval;
  }


  //***********************************************************************
  //*  MouseDrag
  //***********************************************************************
  public void mouseDrag(MouseEvent e) {
    if (itemBeingDragged == null) return;

    int deltaX = e.getX() - lastObservedX;
    int deltaY = e.getY() - lastObservedY;
    
    Rectangle limits = itemBeingDragged.draggableGetLimits();
    // With no limits from the item, the holder's size is used with its corner at (0,0).
    if (limits == null) limits = new Rectangle(holder.getSize());
    
    // Events with zero movement skip moving the item but still reach the onDragged callback below.
    if (deltaX != 0 || deltaY != 0) {
      Point p = chooseSnapTo(e.getX(), e.getY());
      if (p == null) p = e.getPoint();
      if (itemBeingDragged instanceof Draggable)
      	if(limits.contains(p)) itemBeingDragged.draggableSetLocation(p.x, p.y);
      lastObservedX = e.getX();
      lastObservedY = e.getY();
    }

    if (onDragged != null) onDragged.cb(onDraggedArg, itemBeingDragged);
  }

  //***********************************************************************
  //* MouseListener and MouseMotionListener interfaces
  //***********************************************************************
  public void mouseMoved(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mouseDragged(MouseEvent e) { mouseDrag(e); holder.repaint(); }
  public void mousePressed(MouseEvent e) { mousePress(e); holder.repaint(); }
  public void mouseReleased(MouseEvent e) {
    // A release callback replaces draggableReleased. It receives null when no drag was in
    // progress.
    if (onReleased != null) onReleased.cb(onReleasedArg, itemBeingDragged);
    else if (itemBeingDragged != null)
      itemBeingDragged.draggableReleased();
    // Cleared after every release, so further drags do nothing until the next press picks an item.
    itemBeingDragged = null;
  }
}
