package se.zenmelia.phantom.common;

/**
 * Constants holder shared by the client classes that implement it. No constant is referenced by
 * name: the values are used as literals where they are needed.
 */
public interface ZendaTecConstants {
}
