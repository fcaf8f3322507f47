// Stand-in for B4J's runtime class AbsObjectWrapper (the host program's): a wrapper around one object.
package anywheresoftware.b4a;

/**
 * Empty here, unlike B4J's, which holds and returns the wrapped object.
 */
public abstract class AbsObjectWrapper<T> {
}
