package config;

/**
 *  Start class: runs the shell and ends the VM with its exit code.
 */
public class Main {

    public static void main(String args[])
    {
        System.exit(Shell.main(args));
    }
}
