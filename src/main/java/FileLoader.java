/*
 * Reads a whole file into an array sized from its length and counts successful reads; any
 * exception prints a message with the path and returns null.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileLoader {

    public static final byte[] readFile(String path) {
        try {
            File file = new File(path);
            int size = (int) file.length();

            byte[] input = new byte[size];
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(path)));

            in.readFully(input, 0, size);
            in.close();

            readCount++;
            return input;

        } catch (Exception e) {
            System.out.println(Strings.table.get(1385) + path);
            return null;
        }
    }

    public static int readCount = 0;
    public static int closeCount = 0;
    public static int sizeCount = 0;
}
