/**
 * Empty subclass of Node that Screen, and through it every drawing class, extends.
 */
public class ScreenBase extends Node {

}
