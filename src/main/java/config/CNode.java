package config;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 *  Base class of the configuration nodes.
 */
public abstract class CNode extends ScriptableObject implements Trace {

    /**
     *  Get the class name of child nodes; null for a leaf.
     */
    public abstract String getChildClassName();

    /**
     *  Initialize the client classes with functional prototypes.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor,
        Scriptable protoProto)
    {
        // Rhino's defineClass has already set up the constructor and its
        // prototype; nothing more is needed.
        strace(ENTER, "finishInit(" + ctor.getFunctionName() + ")");
    }

    /**
     *  Print a trace message when the level's bit is in the trace mask.
     */
    public static void strace(int level, String msg)
    {
        // The mask is read on every call, so it can be changed while running.
        if ((Integer.getInteger(TRACEPROP, 0).intValue() & level) != 0) {
            System.err.println(msg);
        }
    }

    /**
     *  Same as -strace-.
     */
    public void trace(int level, String msg)
    {
        strace(level, msg);
    }

    /**
     *  Name this node and hang it under its container; a null parent only
     *  names it.
     */
    public void bind(String name, CNode parent)
    {
        trace(LEVEL3, "bind(" + name + ", " + parent + ")");

        this.name = name;
        this.container = parent;

        if (parent != null) {
            /* a child of the same name replaces the older one */
            parent.instances.put(name, this);
            parent.defineProperty(name, this, ScriptableObject.EMPTY);
        }
    }

    /**
     *  Get the node that contains this one; null at the top.
     */
    public CNode getContainer()
    {
        return (container);
    }

    /**
     *  Get this node's name.
     */
    public String getName()
    {
        return (name);
    }

    /**
     *  Get this node's path inside its namespace: "/" for the namespace
     *  root, "/LOG" for a node under it, "/LOG/trace" below that.
     */
    public String getPath()
    {
        String path;

        if (this instanceof Namespace || container == null) {
            return ("/");
        }

        path = container.getPath();

        return ((path.endsWith("/") ? path : path + "/") + name);
    }

    /**
     *  Create a child node of -getChildClassName- in this node's scope;
     *  its constructor binds it under this node.
     */
    public CNode newChild(String name)
    {
        String className = getChildClassName();

        trace(LEVEL3, "newChild(" + name + "): " + className);

        if (className == null) {
            throw (Context.reportRuntimeError(
                "the node " + getPath() + " can't hold the instance '" +
                name + "'"));
        }

        try {
            return ((CNode) Context.getCurrentContext().newObject(
                getParentScope(), className, new Object[] { name, this }));
        }
        catch (PropertyException pe) {
            throw Context.reportRuntimeError(pe.getMessage());
        }
        catch (NotAFunctionException nafe) {
            throw Context.reportRuntimeError(nafe.getMessage());
        }
        catch (JavaScriptException jse) {
            throw Context.reportRuntimeError(jse.getMessage());
        }
    }

    /**
     *  Make each property that the database holds for this node's path a
     *  property of this node.
     */
    public void initProps(CDBFile cdb)
    {
        CDBFile.Elem prop;

        trace(LEVEL4, "initProps(" + getPath() + ")");

        for (Enumeration e = cdb.propertyElements(getPath());
            e.hasMoreElements(); ) {
            prop = (CDBFile.Elem) e.nextElement();
            trace(LEVEL2, "setting property " + prop.name + " ...");
            put(prop.name, this, prop.value);
        }
    }

    /*
     *  ======== package global data ========
     */

    /*
     *  Java system property holding the trace mask; 0 when unset.
     */
    public static final String TRACEPROP = "config.trace";

    /*
     *  Names declared in this namespace: externs and database instances.
     */
    protected Hashtable namespace = new Hashtable(64);
    /*
     *  The loaded configuration database; null until the first load.
     */
    protected CDBFile   cdb;
    /*
     *  Child nodes, keyed by name.
     */
    protected Hashtable instances = new Hashtable();

    /*
     *  ======== private global data ========
     */

    private String  name;
    private CNode   container;
}
