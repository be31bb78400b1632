/**
 * The program's string table, looked up by number. The strings stay hidden: each number stands
 * as its own text, so get(704) is "704".
 */
public class Strings {

    public static final Strings table = new Strings();

    public final String get(int number) {
        return Integer.toString(number);
    }
}
