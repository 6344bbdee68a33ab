package config;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 *  An extern declared in a Program's namespace.
 */
public class Extern extends ScriptableObject implements Trace {

    /**
     *  Prototype ctor.
     */
    public Extern()
    {
    }

    /**
     *  Real ctor; takes its scope and prototype from the given program.
     */
    public Extern(Program prog, String name, String declType, String type)
    {
        Scriptable scope = prog.getParentScope();

        CNode.strace(ENTER, "Extern(" + name + ", " + declType + ", " +
            type + ")");

        this.name = name;
        this.declType = declType;
        this.type = type;

        setParentScope(scope);
        setPrototype(ScriptableObject.getClassPrototype(scope, "Extern"));
    }

    /**
     *  Get this object's class name.
     */
    public String getClassName()
    {
        return ("Extern");
    }

    /**
     *  Get this extern's name.
     */
    public String getName()
    {
        return (name);
    }

    /**
     *  Two declarations agree when name and declType are the same and the
     *  types are the same where both are given.
     */
    public boolean equals(Object obj)
    {
        Extern other;

        if (!(obj instanceof Extern)) {
            return (false);
        }
        other = (Extern) obj;

        return (name.equals(other.name) && declType.equals(other.declType)
            && (type.length() == 0 || other.type.length() == 0
                || type.equals(other.type)));
    }

    /**
     *  Take the type of an agreeing declaration where this one has none.
     */
    public void merge(Extern other)
    {
        CNode.strace(LEVEL3, "merge(" + name + ", " + other.type + ")");

        if (type.length() == 0) {
            type = other.type;
        }
    }

    /**
     *  Get "name".
     */
    public final String jsGet_name()
    {
        return (name);
    }

    /**
     *  Get "declType".
     */
    public final String jsGet_declType()
    {
        return (declType);
    }

    /**
     *  Get "type".
     */
    public final String jsGet_type()
    {
        return (type);
    }

    /*
     *  ======== private global data ========
     */

    private String  name;
    private String  declType;
    /*
     *  Type of the extern; "" when not given.
     */
    private String  type;
}
