package config;

/**
 *  Root configuration node; its children are Programs.
 */
public class Config extends CNode {

    /**
     *  Prototype ctor.
     */
    public Config()
    {
        this("<prototype_Config>");
    }

    /**
     *  Real ctor.
     */
    public Config(String name)
    {
        trace(ENTER, "Config(" + name + ")");
        bind(name, null);
    }

    /**
     *  Get this object's class name.
     */
    public String getClassName()
    {
        return ("Config");
    }

    /**
     *  Get the class name of child nodes.
     */
    public String getChildClassName()
    {
        return ("Program");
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

    /*
     *  ======== private global data ========
     */

    /*
     *  Constraint flags that new Programs under this node inherit.
     */
    private int     constraintFlags = 0xFFFFFFFF;
}
