package config;

/**
 *  Marks the node at the root of a namespace; node paths are taken
 *  relative to it.
 */
public interface Namespace {
}
