/**
 * The name under which Main asks the string table.
 */
public class I {

    public static final I I_2 = new I();

    public final String I(int number) {
        return Strings.table.get(number);
    }
}
