package k4;

/**
 * Tagged framework log; the same as Logger2.
 */
public class TagLogger extends Logger2 {
}
