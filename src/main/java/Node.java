/**
 * A link in a doubly linked list. GameHost keeps an empty list as one node linked to itself.
 */
public class Node {

    public Node next;
    public Node previous;
}
