// Stand-in for B4J's runtime List wrapper (the host program's): the type that BANanoPromise.CallSub takes.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;

/**
 * Empty here, unlike B4J's List, which offers Initialize, Add, Get and Size.
 */
public class List extends AbsObjectWrapper<java.util.List<Object>> {
}
