package config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.text.MessageFormat;

import org.mozilla.javascript.ClassDefinitionException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.tools.ToolErrorReporter;
import org.mozilla.javascript.tools.shell.Environment;

/**
 * JavaScript shell whose stdout and stderr output can be captured.
 */
public class Shell extends ScriptableObject {

    /**
     * Codes returned by exec, processFile and processLine; 0 means success.
     */
    public static final int EXITCODE_OK             = 0;    // Success
    public static final int EXITCODE_FAIL           = 1;    // Unspecified failure
    public static final int EXITCODE_USAGE_ERROR    = 2;    // Invalid call/use
    public static final int EXITCODE_FILE_NOT_FOUND = 3;    // File not found
    public static final int EXITCODE_IO_ERROR       = 4;    // Unspecified I/O error
    public static final int EXITCODE_INCOMPLETE     = 5;    // Incomplete statement
    public static final int EXITCODE_FATAL          = 6;    // Fatal evaluation error
    public static final int EXITCODE_INTERN_ERROR   = 7;    // Internal fatal error

    /**
     *  Stdout and stderr (i.e. "console")
     */
    public static final int STDOUT = 1;
    /**
     * Selectors for getOutput. Any value other than STDERR selects stdout.
     */
    public static final int STDERR = 2;

    /**
     * Ctor.
     */
    Shell()
    {
        // The Context entered here must be balanced by Context.exit, which is done through exit().
        cx = Context.enter();
        stdout = new ShellOutputStream(System.out);
        stderr = new ShellOutputStream(System.err);
        // Errors go through the capturing stderr stream, so getOutput(STDERR) returns the error
        // messages.
        errorReporter = new ShellErrorReporter(false, stderr);
        cx.setErrorReporter(errorReporter);
        // This object becomes the global scope. The standard objects must be in place before the
        // shell functions and "environment" are added to it.
        cx.initStandardObjects(this, false);
        String [] names = { "print", "load", "defineClass" };
        try {
            // Each name must match a public static method of this class with Rhino's (Context,
            // Scriptable, Object[], Function) signature.
            defineFunctionProperties(names, Shell.class,
                ScriptableObject.DONTENUM);
        } catch (PropertyException e) {
            // The constructor cannot declare PropertyException, so it is rethrown as an Error.
            throw new Error(e.getMessage());
        }
        cx.setTargetPackage("");
        Environment.defineClass(this);
        // Define an "environment" object which can be used for accessing
        // information about the system environment.
        defineProperty("environment", new Environment(this),
            ScriptableObject.DONTENUM);
        // New shells capture both streams with no size limit; main switches capture off.
        setInteractive(true);
    }

    /**
     * Ctor with command-line argument.
     *
     * @param argv command-line arguments
     */
    Shell(String argv[])
    {
        this();
        // exec's exit code is dropped here. Results show only through captured output and the
        // error flag.
        exec(argv);
    }

    /**
     * Exit the shell which should release the context.
     */
    public void exit()
    {
        Context.exit();
    }

    /**
     * Get up to -amount- characters of captured output.
     *
     * @param stream STDERR or STDOUT
     * @param amount maximum number of characters
     */
    public String getOutput(int stream, int amount)
    {
        // Reading consumes the returned characters from the capture buffer.
        return (stream == STDERR ? stderr : stdout).getOutput(amount);
    }

    /**
     * Get all captured output.
     *
     * @param stream STDERR or STDOUT
     */
    public String getOutput(int stream)
    {
        return (stream == STDERR ? stderr : stdout).getOutput();
    }

    /**
     * Process a file
     *
     * @param filename the file name
     */
    public int processFile(String filename)
    {
        // Once an evaluation has failed fatally, every later call returns EXITCODE_FATAL without
        // evaluating anything.
        if (fatalError) {
            return EXITCODE_FATAL;
        }

        Reader in;

        try {
            in = new PushbackReader(new FileReader(filename));

            // If the file starts with '#', that line is skipped up to its line end. The end
            // character is pushed back so the script text still starts on line 2 and reported line
            // numbers match the file.
            int c = in.read();
            if (c == '#') {
                // skip a leading '#' line
                while ((c = in.read()) != -1) {
                    if (c == '\r' || c == '\n') {
                        break;
                    }
                }
                // End of file cannot be pushed back.
                if (c != -1) {
                    ((PushbackReader) in).unread(c);
                }
            }
            else {
                // The first character was already consumed, so the file is reopened to read it
                // from the start.
                in.close();
                in = new FileReader(filename);
            }
        }
        catch (FileNotFoundException ex) {
            Context.reportError(
                    ToolErrorReporter.getMessage("msg.couldnt.open",
                        filename));
            return EXITCODE_FILE_NOT_FOUND;
        }
        catch (IOException ioex) {
            stderr.print(ioex.toString());
            return EXITCODE_IO_ERROR;
        }

        // Null comes only from an unexpected exception. Ordinary script errors return a value and
        // set the reporter's error flag.
        value = evaluateReader(cx, this, in, filename, 1);
        if (value == null) {
            fatalError = true;
            return EXITCODE_FATAL;
        }

        // Allow the garbage-collector to clean up
        System.gc();

        // processFile does not clear the error flag, so an error reported earlier also yields
        // EXITCODE_FAIL.
        return errorReporter.getErrorFlag() ? EXITCODE_FAIL : EXITCODE_OK;
    }

    /**
     * Process a string.
     *
     * @param scriptInput      script text to process
     */
    public int processLine(String scriptInput)
    {
        if (fatalError) {
            return EXITCODE_FATAL;
        }

        // Each line starts with empty captured output and a clear error flag, so getOutput
        // afterwards shows only this line's results.
        stderr.reset();
        stdout.reset();
        errorReporter.clearErrorFlag();

        // Incomplete input, such as an unclosed brace, is not evaluated. The caller can append
        // more text and submit the whole statement again.
        if (!cx.stringIsCompilableUnit(scriptInput)) {
            return EXITCODE_INCOMPLETE;
        }

        cx.setOptimizationLevel(-1);
        StringReader in = new StringReader(scriptInput);
        // lineno advances only for complete statements, giving each one its own line in "<stdin>".
        value = evaluateReader(cx, this, in, "<stdin>", lineno++);
        // In verbose mode the result is echoed, except when it is undefined.
        if (verbose && value != null) {
            if (value != Context.getUndefinedValue()) {
                stdout.print(Context.toString(value) + '\n');
            }
        }
        System.out.flush();
        System.err.flush();

        // Allow the garbage-collector to clean up
        scriptInput = null;

        System.gc();

        // The fatal check comes after the flushes, so output produced before the failure still
        // reaches the console.
        if (value == null) {
            fatalError = true;
            return EXITCODE_FATAL;
        }

        return errorReporter.getErrorFlag() ? EXITCODE_FAIL : EXITCODE_OK;
    }

    /**
     * Set interactive buffering behavior.
     *
     * @param interactive      whether to buffer like a console
     */
    public void setInteractive(boolean interactive)
    {
        // Capacity 0 drops the capture buffer, so output goes only to the real streams. Capacity
        // -1 keeps a buffer.
        if (!interactive) {
            cx.setOptimizationLevel(-1);
            stdout.setCapacity(0); // don't store any output
            stderr.setCapacity(0); // don't store any output
        }
        else {
            cx.setOptimizationLevel(-1);
            stdout.setCapacity(-1);
            stderr.setCapacity(-1);
        }
    }

    /**
     * Overridden in order to clean up the Context.
     */
    protected void finalize()
        throws Throwable
    {
        try {
            Context.exit();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Exec a command line.
     *
     * @param argv array of command line arguments
     *
     * @return exit code according to success/failure.
     */
    private int exec(String argv[])
    {
        // Options run as they are parsed: -e and -f evaluate immediately. Null means a usage or
        // fatal error.
        String[] args = processOptions(argv);

        if (args == null) {
            return EXITCODE_USAGE_ERROR;
        }

        Object[] array = args;
        // For example, {"a.js", "x", "y"} runs a.js with arguments ["x", "y"].
        if (args.length > 0) {
            // Omit the first argument, which is the name of the script
            // to execute.
            Object[] array2 = new Object[args.length - 1];
            System.arraycopy(args, 1, array2, 0, args.length - 1);
            array = array2;
        }
        // "arguments" is always defined, and is empty when no script name was given.
        defineProperty("arguments", cx.newArray(this, array),
                       ScriptableObject.DONTENUM);

        if (args.length > 0) {
            return processFile(args[0]);
        }

        return EXITCODE_OK;
    }

    /**
     * Evaluate JavaScript source.
     *
     * @param cx the current context
     * @param scope the scope to execute in
     * @param in the input to read from
     * @param sourceName a string describing the source, such as a filename
     * @param lineno the starting line number
     *
     * @return an object that is the JavaScript representation of the result
     *         of evaluating the source text, or null on an unexpected exception
     */
    private static Object evaluateReader(Context cx, Scriptable scope,
                                         Reader in, String sourceName,
                                         int lineno)
    {
        // Script errors are reported and leave the result undefined. Only an unexpected Exception
        // returns null, which callers treat as fatal.
        Object result = cx.getUndefinedValue();
        try {
             result = cx.evaluateReader(scope, in, sourceName, lineno, null);
             if (result == null) {
                 result = cx.getUndefinedValue();
             }
        }
        catch (WrappedException we) {
            Context.reportError(we.getWrappedException().toString());
        }
        catch (EcmaError ee) {
            String msg = ToolErrorReporter.getMessage(
                "msg.uncaughtJSException", ee.toString());
            if (ee.getSourceName() != null) {
                Context.reportError(msg, ee.getSourceName(),
                                    ee.getLineNumber(), ee.getLineSource(),
                                    ee.getColumnNumber());
            }
            else {
                Context.reportError(msg);
            }
        }
        catch (EvaluatorException ee) {
            Context.reportError(ee.toString());
        }
        catch (JavaScriptException jse) {
            Context.reportError(ToolErrorReporter.getMessage(
                "msg.uncaughtJSException", jse.getMessage()));
        }
        catch (Exception exc) {
            Context.reportError(exc.toString());
            result = null;
        }
        finally {
            // The reader is closed on every path, including the fatal one.
            try {
                in.close();
            }
            catch (IOException ioe) {
                Context.reportError(ioe.toString());
            }
        }
        return result;
    }

    /**
     * Parse arguments.
     */
    private String[] processOptions(String argv[])
    {
        // The first argument not starting with "-" ends option parsing. It and everything after it
        // are returned; for example, {"-w", "a.js", "-v"} gives {"a.js", "-v"}.
        for (int i=0; i < argv.length; i++) {
            String arg = argv[i];
            if (!arg.startsWith("-")) {
                String[] result = new String[argv.length - i];
                for (int j=i; j < argv.length; j++) {
                    result[j - i] = argv[j];
                }
                return result;
            }

            if (arg.equals("-e")) {
                i++;
                // An option that needs a value but comes last is a usage error.
                if (i == argv.length) {
                    usage(arg);
                    return null;
                }
                StringReader r = new StringReader(argv[i]);
                value = evaluateReader(cx, this, r, "<command>", 1);
                if (value == null) {
                    fatalError = true;
                    return null;
                }
            }
            else if (arg.equals("-w")) {
                errorReporter.setIsReportingWarnings(true);
            }
            else if (arg.equals("-f")) {
                i++;
                if (i == argv.length) {
                    usage(arg);
                    return null;
                }
                // The exit code of a -f file is ignored, and option parsing continues.
                processFile(argv[i]);
            }
            else if (arg.equals("-i")) {
                // accepted, no effect
            }
            else if (arg.equals("-v")) {
                verbose = true;
            }
            else {
                usage(arg);
                return null;
            }
        }

        // When every argument is an option, no script is run.
        return new String[0];
    }

    /**
     * Print usage message.
     *
     * @param badArg invalid argument passed in
     */
    private void usage(String badArg)
    {
        // In the MessageFormat pattern, '' yields a single quote and {0} is replaced by the
        // rejected argument.
        Object[] args = { badArg };
        Format form = new MessageFormat(usageString);
        stderr.print(form.format(args));
    }

    /**
     * Get this object's class name.
     */
    public String getClassName()
    {
        return "global";
    }

    /**
     * Print the string values of the arguments.
     */
    public static Object print(Context cx, Scriptable thisArg,
                               Object[] args, Function funObj)
    {
        // this must be the Shell global; any other scope makes the cast fail.
        Shell shell = (Shell) thisArg;
        ShellOutputStream out = shell.stdout;
        for (int i=0; i < args.length; i++) {
            if (i > 0) {
                out.print(" ");
            }

            // Convert the arbitrary JavaScript value into a string form.
            String s = Context.toString(args[i]);

            out.print(s);
        }
        // A newline is always written, even with no arguments.
        out.print("\n");
        return Context.getUndefinedValue();
    }

    /**
     * Loads content of the file

     * @param cx the current context
     * @param thisArg the 'this' object
     * @param args the arguments passed in
     * @param funObj the function that's being called (me, in this case!)
     */
    public static void load(Context cx, Scriptable thisArg,
                            Object[] args, Function funObj)
    {
        Shell shell = (Shell) thisArg;
        for (int i = 0; i < args.length; i++) {
            // Files run in argument order and their exit codes are ignored. After a fatal error
            // the rest return immediately.
            shell.processFile(Context.toString(args[i]));
        }
    }

    /**
     * Define opaque Java class wrapper
     *
     * @param cx the current context
     * @param thisArg the 'this' object
     * @param args the arguments passed in
     * @param funObj the function that's being called (me, in this case!)
     */
    public static void defineClass(Context cx, Scriptable thisArg,
                                   Object[] args, Function funObj)
        throws IllegalAccessException, InstantiationException,
               InvocationTargetException, ClassDefinitionException,
               PropertyException
    {
        // Only the first argument, the class name, is used.
        if (args.length == 0) {
            throw Context.reportRuntimeError(
                ToolErrorReporter.getMessage("msg.expected.string.arg"));
        }
        String className = Context.toString(args[0]);
        Class cl;
        try {
            cl = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw Context.reportRuntimeError(
                ToolErrorReporter.getMessage(
                    "msg.class.not.found", className));
        }
        // Defines the class as a constructor in thisArg's scope.
        ScriptableObject.defineClass(thisArg, cl);
    }

    /**
     * Quit the interactive shell. It's not a real exit.
     */
    public static final void quit(int exitcode)
    {
        // Doesn't really exit ...
        throw new ShellExitException(exitcode);
    }

    /**
     * The main method.
     *
     * @param args the command line arguments
     */
    public static int main(String args[])
    {
        // Returns the exit code instead of ending the VM. With an int return type, this is not a
        // Java launcher entry point.
        Shell shell = new Shell();
        // Non-interactive mode captures nothing; output goes straight to System.out and
        // System.err.
        shell.setInteractive(false);
        int exitCode = shell.exec(args);
        shell.exit();

        // Allow the garbage-collector to clean up
        shell = null;
        System.gc();
        System.runFinalization();

        return (exitCode);
    }

    private ShellOutputStream stderr;
    private ShellOutputStream stdout;
    private ShellErrorReporter errorReporter;
    private Context cx;
    private int lineno = 1;
    private Object value;
    /**
     * Set on the first fatal evaluation and never cleared afterwards.
     */
    private boolean fatalError = false;
    private boolean verbose = false;

    /**
     * Usage message, a MessageFormat pattern.
     */
    private static final String usageString =
        "Didn''t understand \"{0}\". \n" +
        "    Valid arguments are:\n" +
        "        -w                    // turn-on warning reporting\n" +
        "        -v                    // verbose (display value of expressions)\n" +
        "        -f script-filename    // execute script contained in file\n" +
        "        -e script-source      // execute the statements in the string\n";
}
