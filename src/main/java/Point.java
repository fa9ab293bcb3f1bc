/**
 * Mutable integer coordinate pair whose equals compares x and y, so two distinct instances with
 * the same coordinates are equal.
 */
public final class Point
{
    public int x;
    public int y;
    
    public Point() {
        
    }
    
    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final boolean equals(final Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        final Point point;
        if ((point = (Point)o).x == this.x && point.y == this.y) {
            return true;
        }
        return false;
    }
}
