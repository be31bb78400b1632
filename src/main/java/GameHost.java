/**
 * Creates a list head whose links point to itself, forming an empty circular list.
 */
public class GameHost {

    public GameHost() {
        Node head = new Node();
        head.next = head;
        head.previous = head;
        node = head;
    }
    public Node node;
}
