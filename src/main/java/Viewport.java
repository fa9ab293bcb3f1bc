/**
 * Tracks which 176 by 208 pixel window of a map of 16-pixel tiles is on screen, converts world and
 * tile positions to screen coordinates, and keeps the range of visible tiles. startScroll queues a
 * move of whole tiles, which update plays out at scrollStep pixels per call, while centerOnTile
 * jumps at once. Every change to the view goes through scrollBy, which clamps to the map edges and
 * refreshes the tile range.
 */
public final class Viewport
{
    public int mapCols;
    public int mapRows;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Inclusive visible tile range, recomputed after every view change.
     */
    public int tileLeft;
    public int tileTop;
    public int tileRight;
    public int tileBottom;
    private boolean scrolling;
    private int scrollDx;
    private int scrollDy;
    private int scrollStep;

    public Viewport(int cols, int rows)
    {
        mapCols = cols;
        mapRows = rows;
        viewX = 0;
        viewY = 0;
        viewW = 176;
        viewH = 208;
        computeTiles();
        scrollStep = 8;
    }

    public final void update()
    {
        if(scrolling)
        {
            int dx = 0;
            int dy = 0;
            if(scrollDx > 0)
            {
                // Each call moves one step, so startScroll(1, 0) queues 16 pixels that are taken
                // as 8 and 8 over two updates.
                scrollDx -= scrollStep;
                dx = scrollStep;
                if(scrollDx <= 0)
                    scrollDx = 0;
            } else
            if(scrollDx < 0)
            {
                scrollDx += scrollStep;
                dx = -scrollStep;
                if(scrollDx >= 0)
                    scrollDx = 0;
            }
            if(scrollDy > 0)
            {
                scrollDy -= scrollStep;
                dy = scrollStep;
                if(scrollDy <= 0)
                    scrollDy = 0;
            } else
            if(scrollDy < 0)
            {
                scrollDy += scrollStep;
                dy = -scrollStep;
                if(scrollDy >= 0)
                    scrollDy = 0;
            }
            scrollBy(dx, dy);
            if(scrollDx == 0 && scrollDy == 0)
                scrolling = false;
        }
    }

    public final void startScroll(int dx, int dy)
    {
        // A request made while a scroll is running is dropped, not added to it.
        if(!scrolling)
        {
            scrolling = true;
            scrollDx = dx * 16;
            scrollDy = dy * 16;
        }
    }

    private void scrollBy(int dx, int dy)
    {
        viewX += dx;
        if(viewX < 0)
            viewX = 0;
        else
        if(viewX > 16 * mapCols - viewW)
            viewX = 16 * mapCols - viewW;
        viewY += dy;
        if(viewY < 0)
            viewY = 0;
        else
        if(viewY > 16 * mapRows - viewH)
            viewY = 16 * mapRows - viewH;
        computeTiles();
    }

    public final int toScreenX(int worldX)
    {
        return (worldX - viewX) + 0;
    }

    public final int toScreenY(int worldY)
    {
        return (worldY - viewY) + 0;
    }

    public final int tileToScreenX(int col)
    {
        return toScreenX(col * 16);
    }

    public final int tileToScreenY(int row)
    {
        return toScreenY(row * 16);
    }

    private void centerOnPixel(int targetX, int targetY)
    {
        // Offsets the view so the target point lands at its centre, then clamps, so near an edge
        // the target ends up off-centre.
        scrollBy(targetX - viewX - viewW / 2, targetY - viewY - viewH / 2);
    }

    public final void centerOnTile(int col, int row)
    {
        centerOnPixel(col * 16, row * 16);
    }

    public final boolean containsTile(int col, int row)
    {
        if(col >= tileLeft && col <= tileRight && row >= tileTop && row <= tileBottom)
            return true;
        return false;
    }

    public final boolean intersects(int worldX, int worldY, int w, int h)
    {
        int right = viewX + viewW;
        // Edges that only touch count as overlapping, because every test uses >=.
        if(viewY + viewH >= worldY && worldY + h >= viewY
                && right >= worldX && worldX + w >= viewX)
            return true;
        return false;
    }

    private void computeTiles()
    {
        tileLeft = viewX / 16;
        tileTop = viewY / 16;
        // The last pixel of the view picks the right tile: viewX 0 gives 175 / 16 = 10, so tiles 0
        // to 10 are visible.
        tileRight = (viewX + viewW - 1) / 16;
        if(tileRight >= mapCols)
            tileRight = mapCols - 1;
        tileBottom = (viewY + viewH - 1) / 16;
        if(tileBottom >= mapRows)
            tileBottom = mapRows - 1;
    }
}
