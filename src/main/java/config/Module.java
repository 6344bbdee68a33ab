package config;

/**
 *  Module node: a child of a Program; its children are Instances.
 */
public class Module extends CNode {

    /**
     *  Prototype ctor.
     */
    public Module()
    {
        this("<prototype_Module>", null);
    }

    /**
     *  Real ctor.
     */
    public Module(String name, Object parent)
    {
        trace(ENTER, "Module(" + name + ", " + parent + ")");
        bind(name, (CNode) parent);
    }

    /**
     *  Get this object's class name.
     */
    public String getClassName()
    {
        return ("Module");
    }

    /**
     *  Get the class name of child nodes.
     */
    public String getChildClassName()
    {
        return ("Instance");
    }
}
