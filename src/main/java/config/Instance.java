package config;

/**
 *  Instance node: a leaf under a Module.
 */
public class Instance extends CNode {

    /**
     *  Prototype ctor.
     */
    public Instance()
    {
        this("<prototype_Instance>", null);
    }

    /**
     *  Real ctor.
     */
    public Instance(String name, Object parent)
    {
        trace(ENTER, "Instance(" + name + ", " + parent + ")");
        bind(name, (CNode) parent);
    }

    /**
     *  Get this object's class name.
     */
    public String getClassName()
    {
        return ("Instance");
    }

    /**
     *  Get the class name of child nodes; a leaf has none.
     */
    public String getChildClassName()
    {
        return (null);
    }
}
