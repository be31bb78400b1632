/**
 * The ten parts that Main.loadBytes joins into the download's name. The name is hidden, so each
 * part stands as its own number.
 */
public class ResourceName {

    public static final String parts[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
}
