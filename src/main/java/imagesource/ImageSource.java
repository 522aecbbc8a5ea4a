/*
 * Tells whether a bitmap came from the network, the disc cache or memory.
 */
package imagesource;

/**
 * Where a displayed bitmap was loaded from.
 */
public enum ImageSource {
    NETWORK, DISC_CACHE, MEMORY_CACHE
}
