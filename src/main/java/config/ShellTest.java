/*
 * Repeatedly builds a Shell from the arguments, which default to "-f tconfini.tcf -i". It
 * evaluates one numbered print call, reports the status and captured stderr on failure, and
 * releases the context; the loop never ends.
 */
package config;

public class ShellTest {

    public static void main (String args[])
    {
        Shell   msh = null;
        int     cnt = 0;
        int     rc;
        String  ln;

        if (args.length == 0) {
            args =  new String[3]; 
            args[0] = "-f";
            args[1] = "tconfini.tcf";
            args[2] = "-i";
        }

        do {
            msh = new Shell(args);

            ln = "print('" + cnt++ + ": hello')";
            rc = msh.processLine(ln);
            if (rc != Shell.EXITCODE_OK) {
                System.out.println("return status = " + rc);
                System.out.println("error msg = '" + msh.getOutput(Shell.STDERR) + "'");
            }

            // Each Shell enters a context in its constructor, so it is released here before the
            // next pass.
            msh.exit();

        } while (true);
    }
}
