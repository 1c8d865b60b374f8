/*
 * Holds an x, y position; the canvas argument is not kept.
 */
package unnamed;

final class Point {
	
	int x;
	int y;
	
	Point(IntervalTimerCanvas parent, int x, int y) {
		this.x = x;
		this.y = y;
	}
}
