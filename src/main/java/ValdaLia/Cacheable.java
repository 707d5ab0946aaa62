package ValdaLia;

/**
 * Marks a response whose content is held in a cache.
 */
public interface Cacheable {
}
