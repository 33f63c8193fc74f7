/*
 * Operations an item must offer to be selected, positioned and bounded while dragged.
 */
package melroTia;

import java.awt.Rectangle;

public interface Draggable {
	void draggableSelect(boolean yes);
	double draggableDistance(int x, int y);
	void draggableSetLocation(int x, int y);
	void draggableReleased();
	Rectangle draggableGetLimits();		// legal drag area
}
