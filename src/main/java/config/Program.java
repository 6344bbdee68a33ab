package config;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;

/**
 *  Root program node.
 */
public class Program extends CNode implements Namespace {

    /**
     *  Prototype ctor.
     */
    public Program()
    {
        // Passes a null parent, so constraintFlags keep their initial value 0xFFFFFFFF, with all
        // 32 bits set (-1 as an int).
        this("<prototype_Program>", null);
    }

    /**
     *  Real ctor.
     */
    public Program(String name, Object parent)
    {
        Object container;
        CNode  node;

        trace(ENTER, "Program(" + name + ", " + parent + ")");

        if (parent != null) {
            node = (CNode) parent;

            // Walks up getContainer() to the topmost node. That node is cast to Config, so a chain
            // whose top is not a Config throws ClassCastException.
            while ((container = node.getContainer()) != null) {
                node = (CNode) container;
            }

            /*
             * Inherit the constraint flags from the top-level node of the
             * container chain.
             */
            constraintFlags = ((Config) node).jsGet_constraintFlags();
        }

        bind(name, (CNode) parent);
    }

    /**
     *  Get this object's class name.
     */
    public String getClassName()
    {
        return "Program";
    }

    /**
     *  Get the class name of child nodes.
     */
    public String getChildClassName()
    {
        return "Module";
    }

    /**
     *  Initialize the client classes with functional prototypes.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor,
        Scriptable protoProto)
    {
        CNode.finishInit(scope, ctor, protoProto);
    }

    /**
     *  Internal form of the -Program.decl- property.
     */
    public final Object jsFunction_decl(String name, String declType,
        String type) throws JavaScriptException
    {
        Extern extern;
        Object decl;

        trace(LEVEL1, "jsFunction_decl(" + name + ", " + declType + ")");

        /* create new extern */
        extern = new Extern(this, name, declType, type);

        /* add extern only if it doesn't exist, or it's the same as existing */
        if ((decl = super.namespace.get(extern.getName())) == null) {
            /*
             * Not yet known, so add it to our namespace and return the
             * newly created extern.
             */
            super.namespace.put(extern.getName(), extern);
            // The returned object is the one stored in the namespace, so callers share it with
            // later declarations of the same name.
            decl = extern;
        }
        else if (decl instanceof Extern) {
            // A second declaration of a known extern must compare equal to the first. If it does
            // not, the error is reported and the existing entry is still returned.
            if (!((Extern) decl).equals(extern)) {
                /* report error */
                Context.reportError(
                    "Attempt to redefine the extern '" + name + "'");
            }
            else {
                /*
                 * Merge the new declaration into the existing one.
                 */
                ((Extern) decl).merge(extern);
            }
        }
        else {
            /*
             * An existing non-extern entry with the same name is left in
             * the namespace; the new extern is returned without being added.
             */
            decl = extern;
        }

        return (decl);
    }

    /**
     *  Internal form of the -Program.decls- property.
     */
    public final Object jsFunction_decls() throws JavaScriptException
    {
        Vector decls;

        /* get an vector of all externs */
        trace(LEVEL1, "jsFunction_decls()");
        // Collects only Extern entries; other namespace values are skipped. The order follows
        // Hashtable enumeration, which is unspecified.
        decls = new Vector(16);
        for (Enumeration e = super.namespace.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof Extern) {
                decls.addElement(o);
            }
        }

        /* convert the externs vector into an array. */
        Object[] objs = new Object[decls.size()];
        decls.copyInto(objs);

        // Rhino's checked exceptions from newObject become runtime errors, since jsFunction_decls
        // declares only JavaScriptException.
        try {
            /* get a new Array object */
            return (Context.getCurrentContext().newObject(getParentScope(),
                "Array", objs));
        }
        catch (PropertyException pe) {
            throw Context.reportRuntimeError(pe.getMessage());
        }
        catch (NotAFunctionException nafe) {
            throw Context.reportRuntimeError(nafe.getMessage());
        }
    }

    /**
     *  Same as -decl-.
     */
    public final Object jsFunction_extern(String name, String declType,
        String type) throws JavaScriptException
    {
        return (jsFunction_decl(name, declType, type));
    }

    /**
     *  Same as -decls-.
     */
    public final Object jsFunction_externs()
        throws JavaScriptException
    {
        return (jsFunction_decls());
    }


    /**
     *  Generate the configuration output from the loaded CDB database.
     */
    public final Boolean jsFunction_gen(String reqName)
    {
        // This message is used only when no database is loaded. Otherwise gen's own result
        // replaces it, and any result other than "ok" is reported as the error text.
        String  retval = "no CDB database exists to save configuration";
        String  names[] = new String[2];

        mkNames(reqName, names);

        trace(LEVEL1, "jsFunction_gen(" + reqName + "): " + names[0]);
        if (super.cdb != null) {

            // gen gets the CDB file name and the CFG base name. For example, "nolo" with "x.cdb62"
            // loaded gives "nolo.cdb62" and "nolocfg".
            if ((retval = super.cdb.gen(names[0], names[1])).equals("ok")) {
                return (Boolean.TRUE);
            }
        }

        Context.reportError(retval);

        return (Boolean.FALSE);
    }

    /**
     *  Load a configuration database from a .cdb file into the namespace,
     *  then create the instance nodes and initialize their properties.
     *  A previously loaded database is replaced by a new blank namespace.
     */
    public final void jsFunction_load(String reqName)
        throws JavaScriptException
    {
        String numName;

        // The steps run in order: the namespace is settled before CDBFile fills it, externs are
        // declared before instances, and properties are read only after loadInsts has built the
        // whole tree that loadProps walks.
        trace(LEVEL1, "jsFunction_load(" + reqName + ")");

        /* try to resolve requested name to an existing file */
        if ((numName = findCDBFile(reqName)) == null) {
            /* error message already displayed by findCDBFile */
            return;
        }

        /* clear the namespace */
        if (super.cdb != null) {
            // Only a reload gets a fresh namespace. On the first load, entries declared earlier
            // stay and the database is read into the same table.
            super.namespace = new Hashtable(64);
        }

        /* read the given CDB file */
        super.cdb = new CDBFile(numName, super.namespace, constraintFlags);

        /* save the name of the loaded database */
        cdbName = numName;

        /* load externs from database */
        loadExterns(super.cdb);
        /* load instance nodes starting with existing node */
        loadInsts(this, super.cdb);
        /* initialize properties for all nodes */
        loadProps(this, super.cdb);
    }

    /**
     *  Save the configuration database under the CDB file name derived
     *  by -mkNames-.
     */
    public final Boolean jsFunction_save(String reqName)
    {
        // Same reporting rule as gen: any result other than "ok" is reported and FALSE is
        // returned.
        String  retval = "no CDB database exists to save configuration";
        String  names[] = new String[2];

        mkNames(reqName, names);

        trace(LEVEL1, "jsFunction_save(" + reqName + "): " + names[0]);
        if (super.cdb != null) {

            if ((retval = super.cdb.save(names[0])).equals("ok")) {
                return (Boolean.TRUE);
            }
        }

        Context.reportError(retval);

        return (Boolean.FALSE);
    }

    /**
     *  Set the CDB file diagnostic level; returns 0 if no database is
     *  loaded.
     */
    public final int jsFunction_setDiagLevel(int newLevel)
    {
        // Returns 0 when no database is loaded.
        int oldLevel = 0;

        trace(LEVEL1, "jsFunction_setDiagLevel(" + newLevel + ")");

        if (super.cdb != null) {
            oldLevel = super.cdb.setDiagLevel(newLevel);
        }

        return (oldLevel);
    }

    /**
     *  Return the CDB status for the given file argument; a missing or
     *  undefined argument is passed as an empty string.
     */
    public final int jsFunction_status(String file)
    {
        // An absent script argument arrives as the string "undefined", so it is treated like null.
        return (CDBFile.status((file == null || file.equals("undefined")) ? "" : file));
    }


    /**
     *  Get "constraintFlags" verification options.
     */
    public final int jsGet_constraintFlags()
    {
        trace(LEVEL1, "jsGet_constraintFlags()");
        return (constraintFlags);
    }

    /**
     *  Set "constraintFlags" verification options.
     */
    public final void jsSet_constraintFlags(int flags)
    {
        trace(LEVEL1, "jsSet_constraintFlags(" + flags + ")");
        constraintFlags = flags;
    }

    /**
     *  Find a given CDB file, either as named or with a ".cdb" extension.
     */
    private String findCDBFile(String reqName)
    {
        File    fp;
        String  numName;
        // Suffixes are tried in this order after ".cdb", and the first readable regular file wins.
        // For "x", the candidates are "x", "x.cdb", "x.cdb54" and so on.
        String  exts[] = { "", "54", "55", "62", "64", "67" };
        int     i;

        // An empty name, or the "undefined" string from a missing argument, is a hard error rather
        // than a lookup failure.
        if (reqName.length() <= 0 || reqName.equals("undefined")) {
            throw (Context.reportRuntimeError("Illegal CDB file name: '" +
                reqName + "'"));
        }

        /* does the file exist as a readable regular file of the given name? */
        fp = new File(reqName);
        if (fp.isFile() && fp.canRead()) {
            return (reqName);
        }

        for (i = 0; i < exts.length; i++) {
            numName = reqName + ".cdb" + exts[i];
            fp = new File(numName);
            if (fp.isFile() && fp.canRead()) {
                return (numName);
            }
        }

        // After reporting, null is returned, and jsFunction_load stops without reporting again.
        Context.reportError("can't open " + reqName);

        return (null);
    }

    /**
     *  Read externs from the .cdb file into the namespace, declaring each
     *  as an "asm" extern.
     */
    private void loadExterns(CDBFile cdb) throws JavaScriptException
    {
        int         i;
        CDBFile.Elem[] externs;

        trace(LEVEL4, "loadExterns(" + cdb + ")");

        externs = cdb.externElements();

        for (i = 0; i < externs.length; i++) {
            trace(LEVEL2, "loading extern " + externs[i].name + " ...");
            // Each database extern goes through jsFunction_decl with declType "asm" and an empty
            // type, so a clash with an existing extern is reported the same way.
            jsFunction_decl(externs[i].name, "asm", "");
        }
    }

    /**
     *  Create instance nodes depth-first according to the instance tree.
     */
    private static void loadInsts(CNode container, CDBFile cdb)
    {
        Enumeration   instList;
        CDBFile.Elem  inst;
        CNode         node;

        strace(LEVEL4, "loadInsts(" + container.getPath() + ", " + cdb + ")");

        /* get all instances of this container node */
        instList = cdb.instanceElements(container.getPath());
        while (instList.hasMoreElements()) {
            inst = (CDBFile.Elem) instList.nextElement();
            strace(LEVEL2, "loading instance " + inst.name + " ...");
            // Each child's subtree is built completely before its next sibling is created.
            node = container.newChild(inst.name);
            loadInsts(node, cdb);
        }

        strace(LEVEL4, "loadInsts(" + container + ", " + cdb + ") done.");
    }

    /**
     *  Load properties depth-first according to the instance tree.
     */
    private static void loadProps(CNode container, CDBFile cdb)
    {
        strace(LEVEL4, "loadProps()");
        // A node's properties are initialized before those of its children.
        container.initProps(cdb);

        /* get all instances of this container node */
        for (Enumeration instList = container.instances.elements();
            instList.hasMoreElements(); ) {
            loadProps((CNode) instList.nextElement(), cdb);
        }
    }

    /**
     *  Make CDB file name and CFG base name from requested name:
     *
     *    Given                       CDB file      CFG base
     *    -----                       --------      --------
     *    "nolo" (loaded "x.cdb62")   "nolo.cdb62"  "nolocfg"
     *    "nolo" (nothing loaded)     "nolo.cdb"    "nolocfg"
     *    "nolo.cdb"                  "nolo.cdb"    "nolocfg"
     *    null/undefined              as above, using this node's name
     */
    private void mkNames(String reqName, String names[])
    {
        String  numName = reqName;

        if (reqName == null || reqName.equals("undefined")) {
            numName = this.getName();
        }

        // A dot at the start of the file name, or in a folder name, is not taken as an extension.
        // A name with a dot keeps its own extension: "a.b.cdb" gives the file "a.b.cdb" and the
        // base "a.bcfg".
        if (new File(numName).getName().lastIndexOf(".") > 0) {
            names[1] = numName.substring(0, numName.lastIndexOf("."));
        }
        else {
            names[1] = numName;
            if (cdbName != null) {
                // Reuses the loaded database's extension, dot included, so "nolo" after loading
                // "x.cdb62" becomes "nolo.cdb62"; a loaded file name without one adds none.
                String  loaded = new File(cdbName).getName();
                if (loaded.lastIndexOf(".") >= 0) {
                    numName += loaded.substring(loaded.lastIndexOf("."));
                }
            }
            else {
                numName += ".cdb";
            }
        }
        names[1] += "cfg";
        names[0] = numName;
    }

    /*
     *  ======== private global data ========
     */

    /*
     *  Name of CDB database successfully loaded; its extension is used
     *  when deriving the CDB file name in -mkNames-.
     */
    private String  cdbName;
    /*
     *  Global constraint flags; inherited from the top-level node when a
     *  Program is created with a non-null parent.
     */
    private int     constraintFlags = 0xFFFFFFFF;
}
