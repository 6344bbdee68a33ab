/*
 * Wraps a ToolErrorReporter that prints to the given ShellOutputStream and adds its own error
 * flag. Errors and runtime errors set the flag, warnings leave it alone, and only clearErrorFlag
 * resets it. Shell clears the flag before each line and reads it afterwards to choose between its
 * OK and FAIL exit codes.
 */
package config;

import java.io.PrintStream;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.tools.ToolErrorReporter;

/**
 *  Error reporter for javascript shell.
 */
class ShellErrorReporter implements ErrorReporter {

    /**
     *  Ctor.
     */
    public ShellErrorReporter(boolean reportWarnings, ShellOutputStream stream)
    {
        // Autoflush is on, so text written with println goes straight to the stream and its
        // capture buffer.
        PrintStream out = new PrintStream(stream, true);
        terr = new ToolErrorReporter(reportWarnings, out);
    }

    /**
     *  implementation of ErrorReporter interface
     */
    public void error(String message, String sourceName, int line,
                      String lineText, int lineOffset)
    {
        terr.error(message, sourceName, line, lineText, lineOffset);
        // The flag is set after the message is printed and stays set across later calls until
        // clearErrorFlag.
        errorFlag = true;
    }

    /**
     *  implementation of ErrorReporter interface
     */
    public  EvaluatorException runtimeError(String message, String sourceName,
        int line, String lineText, int lineOffset)
    {
        // Routing through error prints the message and sets the flag, so runtime errors also count
        // as failures.
        error(message, sourceName, line, lineText, lineOffset);
        return (new EvaluatorException(message));
    }

    /**
     *  implementation of ErrorReporter interface
     */
    public void warning(String message, String sourceName, int line,
                        String lineText, int lineOffset)
    {
        terr.warning(message, sourceName, line, lineText, lineOffset);
    }

    public boolean getErrorFlag()
    {
        return (errorFlag);
    }

    public void clearErrorFlag()
    {
        errorFlag = false;
    }

    /**
     * This is the wrapped reporter's own record, separate from errorFlag; clearErrorFlag does not
     * reset it.
     */
    public boolean hasReportedError()
    {
        return (terr.hasReportedError());
    }

    public boolean isReportingWarnings()
    {
        return (terr.isReportingWarnings());
    }

    public void setIsReportingWarnings(boolean reportWarnings)
    {
        terr.setIsReportingWarnings(reportWarnings);
    }

    private boolean errorFlag = false;
    private ToolErrorReporter terr;
}
