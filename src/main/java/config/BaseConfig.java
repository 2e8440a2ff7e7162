package config;

/**
 * Common base of the SDK's settings holders. It carries no members; the subclasses keep their
 * settings in static fields.
 */
public class BaseConfig {
}
