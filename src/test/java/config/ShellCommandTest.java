/*
 * Three layers of the shell are tested: Shell.main, as the start class calls it; a Shell embedded
 * and fed lines and files; and ShellTest run in its own JVM. The main helper sends stdout and
 * stderr into one buffer and restores both streams in finally, so the out field holds all that one
 * call printed. Exit codes are checked for success, bad scripts, bad options and missing files.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The shell started from the command line, embedded, and by ShellTest.
 */
public class ShellCommandTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    private String out;

    /* runs Shell.main as the start class does, keeping its stdout+stderr */
    private int main(String... args)
    {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bytes, true);
        System.setOut(ps);
        System.setErr(ps);
        try {
            return Shell.main(args);
        }
        finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = bytes.toString();
        }
    }

    private String script(String text) throws Exception
    {
        File f = dir.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    @Test
    public void mainRunsScriptsAndGivesExitCodes() throws Exception
    {
        // "-e" evaluates its argument and exits with 0.
        assertEquals(0, main("-e", "print(1+1)"));
        assertEquals("2\n", out);

        // The first line, starting with "#!", is accepted. The words after the script name become
        // its arguments array, which joins to "a,b".
        String s = script("#!/bin/shell\nprint(arguments.join(','), typeof environment)\n");
        assertEquals(0, main("-f", "tconfini.tcf", s, "a", "b"));
        assertEquals("a,b object\n", out);

        assertEquals(1, main(script("\nfoo(;\n")));
        assertTrue(out, out.contains("line 2"));
        // An unknown option and a "-e" with no expression both give 2, while a missing script file
        // gives 3.
        assertEquals(2, main("-x"));
        assertTrue(out, out.contains("Didn't understand \"-x\""));
        assertEquals(2, main("-e"));
        assertEquals(3, main("target/none.tcf"));
    }

    @Test
    public void embeddedShellProcessesLinesAndCapturesOutput()
    {
        // The shell runs with "-v". In this interactive mode the value of an expression statement,
        // here 6*7, is printed after the statement's own output.
        Shell shell = new Shell(new String[] { "-v" });
        try {
            assertEquals(Shell.EXITCODE_INCOMPLETE, shell.processLine("if (1) {"));
            assertEquals(0, shell.processLine("print('abcdef'); 6*7"));
            // A count reads only that many characters, leaving the rest for the next call. Once it
            // is read, the buffer is empty.
            assertEquals("abc", shell.getOutput(Shell.STDOUT, 3));
            assertEquals("def\n42\n", shell.getOutput(Shell.STDOUT));
            assertEquals("", shell.getOutput(Shell.STDOUT));

            assertEquals(0, shell.processFile("tconfini.tcf"));
            assertEquals(0, shell.processLine("print(prog)"));
            assertEquals("[object Program]\n", shell.getOutput(Shell.STDOUT));
            assertEquals(1, shell.processLine("undefinedName"));
            assertTrue(shell.getOutput(Shell.STDERR).contains("undefinedName"));
            assertEquals(Shell.EXITCODE_FILE_NOT_FOUND, shell.processFile("target/none.tcf"));

            // Once the shell is no longer interactive, printed output is not kept for getOutput.
            shell.setInteractive(false);
            shell.processLine("print('lost')");
            assertEquals("", shell.getOutput(Shell.STDOUT));
        }
        finally {
            shell.exit();
        }
        try {
            // quit throws ShellExitException carrying the code rather than returning.
            Shell.quit(4);
            fail("quit returned");
        }
        catch (ShellExitException e) {
            assertEquals(4, e.getExitCode());
        }
    }

    @Test(timeout = 60000)
    public void shellTestRunsTconfiniAndSaysHello() throws Exception
    {
        // The child JVM runs with this JVM's classpath and its stderr merged into stdout. The
        // 60000 ms timeout fails the test if those lines never come.
        Process p = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "config.ShellTest")
            .redirectErrorStream(true).start();
        try {
            BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            assertEquals("0: hello", r.readLine());
            assertEquals("1: hello", r.readLine());
        }
        finally {
            // destroy runs in finally so the child process never outlives the test.
            p.destroy();
        }
    }
}
