package config;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.mozilla.javascript.Context;

/**
 *  Configuration database, read from and written to a .cdb file of lines:
 *
 *    # a comment; blank lines are skipped
 *    extern NAME
 *    inst PATH               e.g. /LOG or /LOG/trace; "/" is the program
 *    prop PATH NAME VALUE    VALUE is the rest of the line
 */
public class CDBFile implements Trace {

    /**
     *  Constraint flag: no instance name is used twice.
     */
    public static final int UNIQUE_NAMES = 0x1;
    /**
     *  Constraint flag: an inst's parent and a prop's node stand earlier.
     */
    public static final int DEFINE_FIRST = 0x2;

    /**
     *  One entry of the database.
     */
    public static class Elem {

        Elem(String path, String name, String value)
        {
            this.path = path;
            this.name = name;
            this.value = value;
        }

        /*
         *  Parent path of an instance, node path of a property; null for
         *  an extern.
         */
        public String   path;
        public String   name;
        /*
         *  Value of a property; null otherwise.
         */
        public String   value;
    }

    /**
     *  Read the given file, applying the checks that the constraint flags
     *  select, and put its instance names into the namespace.
     */
    public CDBFile(String file, Hashtable namespace, int constraintFlags)
    {
        this(namespace);

        Elem inst;

        CNode.strace(ENTER, "CDBFile(" + file + ", " + constraintFlags + ")");

        try {
            read(file, constraintFlags);
        }
        catch (IOException ioe) {
            throw (Context.reportRuntimeError("can't read " + file + ": " +
                ioe.getMessage()));
        }
        catch (ParseException pe) {
            throw (Context.reportRuntimeError(pe.getMessage()));
        }

        /* instance names are taken, so that no extern takes them */
        for (Enumeration e = insts.elements(); e.hasMoreElements(); ) {
            inst = (Elem) e.nextElement();
            namespace.put(inst.name, inst);
        }
    }

    /**
     *  Empty database over the given namespace.
     */
    private CDBFile(Hashtable namespace)
    {
        this.namespace = namespace;
    }

    /**
     *  Get the externs in file order.
     */
    public Elem[] externElements()
    {
        Elem[] elems = new Elem[externs.size()];

        externs.copyInto(elems);

        return (elems);
    }

    /**
     *  Get the instances whose parent is -path-, in file order.
     */
    public Enumeration instanceElements(String path)
    {
        return (select(insts, path));
    }

    /**
     *  Get the properties of the node at -path-, in file order.
     */
    public Enumeration propertyElements(String path)
    {
        return (select(props, path));
    }

    /**
     *  Write the database: the externs now in the namespace, then the
     *  instances and properties. Returns "ok" or the error.
     */
    public String save(String file)
    {
        PrintWriter out;
        Elem        elem;
        Vector      declared = declaredExterns();

        CNode.strace(LEVEL1, "save(" + file + ")");

        try {
            out = new PrintWriter(new FileWriter(file));
        }
        catch (IOException ioe) {
            return ("can't write " + file);
        }

        for (Enumeration e = declared.elements(); e.hasMoreElements(); ) {
            out.println("extern " + ((Extern) e.nextElement()).getName());
        }
        for (Enumeration e = insts.elements(); e.hasMoreElements(); ) {
            elem = (Elem) e.nextElement();
            out.println("inst " + (elem.path.equals("/") ? "" : elem.path) +
                "/" + elem.name);
        }
        for (Enumeration e = props.elements(); e.hasMoreElements(); ) {
            elem = (Elem) e.nextElement();
            out.println("prop " + elem.path + " " + elem.name + " " +
                elem.value);
        }
        out.close();

        if (out.checkError()) {
            return ("can't write " + file);
        }
        diag("wrote", file, declared.size());

        return ("ok");
    }

    /**
     *  Save the database to -cdbFile-, then write the configuration output
     *  to -cfgBase-.h. Returns "ok" or the error.
     */
    public String gen(String cdbFile, String cfgBase)
    {
        String      retval;
        String      node;
        String      hFile = cfgBase + ".h";
        PrintWriter out;
        Elem        elem;
        Extern      extern;

        CNode.strace(LEVEL1, "gen(" + cdbFile + ", " + cfgBase + ")");

        if (!(retval = save(cdbFile)).equals("ok")) {
            return (retval);
        }

        try {
            out = new PrintWriter(new FileWriter(hFile));
        }
        catch (IOException ioe) {
            return ("can't write " + hFile);
        }

        out.println("/* generated from " + cdbFile + " */");
        for (Enumeration e = declaredExterns().elements();
            e.hasMoreElements(); ) {
            extern = (Extern) e.nextElement();
            if (extern.jsGet_type().length() > 0) {
                out.println("extern " + extern.jsGet_type() + " " +
                    extern.getName() + ";");
            }
        }
        for (Enumeration e = props.elements(); e.hasMoreElements(); ) {
            elem = (Elem) e.nextElement();
            /* "/LOG/trace" gives "LOG_trace_", "/" gives "" */
            node = elem.path.substring(1).replace('/', '_');
            out.println("#define " + (node.length() > 0 ? node + "_" : "") +
                elem.name + " " + elem.value);
        }
        out.close();

        return (out.checkError() ? "can't write " + hFile : "ok");
    }

    /**
     *  Set the diagnostic level; returns the previous one.
     */
    public int setDiagLevel(int level)
    {
        int oldLevel = diagLevel;

        diagLevel = level;

        return (oldLevel);
    }

    /**
     *  Get the status of a database file: 0 when it reads with every check
     *  on, 1 when there is no readable file, 2 when it is malformed or
     *  fails a check.
     */
    public static int status(String file)
    {
        try {
            new CDBFile(new Hashtable()).read(file, 0xFFFFFFFF);
        }
        catch (IOException ioe) {
            return (1);
        }
        catch (ParseException pe) {
            return (2);
        }

        return (0);
    }

    /**
     *  Read the lines of -file- into this database.
     */
    private void read(String file, int flags)
        throws IOException, ParseException
    {
        LineNumberReader in = new LineNumberReader(new FileReader(file));
        Hashtable   nodes = new Hashtable();    /* paths read so far */
        Hashtable   names = new Hashtable();    /* instance names read so far */
        String      line;
        String[]    word;
        Elem        elem;
        int         i;

        nodes.put("/", "/");

        try {
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }

                /* "prop PATH NAME VALUE" keeps the rest of the line in VALUE */
                word = line.split("\\s+", 4);

                if (word[0].equals("extern") && word.length == 2) {
                    externs.addElement(new Elem(null, word[1], null));
                }
                else if (word[0].equals("inst") && word.length == 2
                    && word[1].startsWith("/") && !word[1].endsWith("/")) {
                    i = word[1].lastIndexOf('/');
                    elem = new Elem(i == 0 ? "/" : word[1].substring(0, i),
                        word[1].substring(i + 1), null);
                    if (names.put(elem.name, elem) != null
                        && (flags & UNIQUE_NAMES) != 0) {
                        throw (error(file, in, "the name '" + elem.name +
                            "' is used twice"));
                    }
                    if (!nodes.containsKey(elem.path)
                        && (flags & DEFINE_FIRST) != 0) {
                        throw (error(file, in, "the parent of " + word[1] +
                            " is not defined before it"));
                    }
                    nodes.put(word[1], elem);
                    insts.addElement(elem);
                }
                else if (word[0].equals("prop") && word.length == 4) {
                    if (!nodes.containsKey(word[1])
                        && (flags & DEFINE_FIRST) != 0) {
                        throw (error(file, in, "the node " + word[1] +
                            " is not defined before it"));
                    }
                    props.addElement(new Elem(word[1], word[2], word[3]));
                }
                else {
                    throw (error(file, in, "can't read '" + line + "'"));
                }
            }
        }
        finally {
            in.close();
        }

        diag("read", file, externs.size());
    }

    /**
     *  Make the error for the line just read.
     */
    private static ParseException error(String file, LineNumberReader in,
        String msg)
    {
        return (new ParseException(file + ", line " + in.getLineNumber() +
            ": " + msg, in.getLineNumber()));
    }

    /**
     *  Get the Externs now in the namespace, sorted by name.
     */
    private Vector declaredExterns()
    {
        Vector  found = new Vector();
        Object  o;

        for (Iterator i = new TreeMap(namespace).values().iterator();
            i.hasNext(); ) {
            if ((o = i.next()) instanceof Extern) {
                found.addElement(o);
            }
        }

        return (found);
    }

    /**
     *  Get the elements of -elems- whose path is -path-.
     */
    private static Enumeration select(Vector elems, String path)
    {
        Vector  found = new Vector();
        Elem    elem;

        for (Enumeration e = elems.elements(); e.hasMoreElements(); ) {
            elem = (Elem) e.nextElement();
            if (elem.path.equals(path)) {
                found.addElement(elem);
            }
        }

        return (found.elements());
    }

    /**
     *  From diagnostic level 1 up, name a file read or written with its
     *  counts.
     */
    private void diag(String action, String file, int externCount)
    {
        if (diagLevel >= 1) {
            System.err.println("CDBFile: " + action + " " + file + ": " +
                externCount + " externs, " + insts.size() + " instances, " +
                props.size() + " properties");
        }
    }

    /*
     *  ======== private global data ========
     */

    /*
     *  Diagnostic level, shared by every database.
     */
    private static int  diagLevel = 0;

    /*
     *  Namespace of the program that loaded this database.
     */
    private Hashtable   namespace;
    private Vector      externs = new Vector();
    private Vector      insts = new Vector();
    private Vector      props = new Vector();
}
