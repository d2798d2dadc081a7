/*
 * Loads a character table from a resource named after the charset and converts codes with it:
 * codes below 0x80 stay as they are, and higher codes index the table offset by 0x7f.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public final class CharsetTable {
    private String table = new String();

    public CharsetTable(String name) {
        try{
            InputStream in = getClass().getResourceAsStream("/"+name+".enc");
            DataInputStream trans = new DataInputStream(in);
            try {
                // Reads two-byte chars until the stream ends; the EOFException is the normal way
                // out.
                for (;;) 
                    table += trans.readChar();
            } catch (EOFException e) {
                System.out.println("Charset:" + name +" "+ table);
                trans.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
            
        
        
        
    }
    public final char decode(int code) {
            return (code < 0x80) ? (char)code : table.charAt(code - 0x7f);
    }
    
    public final int encode(char c) {
       if (c< 0x410) return c;
       return table.indexOf(c)+0x7f;
    }
    
}
