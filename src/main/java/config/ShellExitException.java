/*
 * Unchecked exception carrying an exit code, thrown by Shell.quit in place of ending the process;
 * the constructors without a code use zero.
 */
package config;

public class ShellExitException extends RuntimeException
{
    ShellExitException()
    {
        exitCode = 0;
    }

    ShellExitException(String msg)
    {
        super(msg);
        exitCode = 0;
    }

    ShellExitException(int exitCode)
    {
        super("Exiting with code " + exitCode);
        this.exitCode = exitCode;
    }

    public int getExitCode()
    {
        return (exitCode);
    }

    private int exitCode;
}
