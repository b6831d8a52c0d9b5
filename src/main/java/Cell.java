/**
 * Holds a cell's width and height, plus source X and Y.
 */
public class Cell {
public char sourceY,sourceX;
public short width,height;

    public Cell( short width, short height ){
        this.width = width;
        this.height = height;
    }
}
