public class Cell {
public char secondChar,firstChar;
public short column,row;

    public Cell( short column, short row ){
        this.column = column;
        this.row = row;
    }
}
