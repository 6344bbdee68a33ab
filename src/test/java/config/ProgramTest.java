/*
 * Each test drives statements through an embedded Shell started on tconfini.tcf, whose prog and
 * config objects the statements use. The run and fail helpers check the return code and then drain
 * the captured output. Each test writes its database files into a fresh temporary folder under
 * target, including app.cdb62, which holds one extern, five instances and four properties. The
 * diag level is shared by every database, so a test that raises it must set it back before it
 * ends.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The Program calls that scripts make after tconfini.tcf.
 */
public class ProgramTest {

    /**
     * The title property's value "a trace log" holds spaces, because a prop line keeps the rest of
     * the line as VALUE. "prop /" gives the program node itself a cpu property.
     */
    static final String APP =
        "# two modules, three instances\n" +
        "extern _main\n\n" +
        "inst /LOG\n" +
        "inst /LOG/trace\n" +
        "prop /LOG/trace bufLen 512\n" +
        "prop /LOG/trace title a trace log\n" +
        "inst /TSK\n" +
        "inst /TSK/idle\n" +
        "inst /TSK/main\n" +
        "prop /TSK/idle priority 0\n" +
        "prop / cpu 6711\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    private Shell shell;
    private String base;

    @Before
    public void start() throws Exception
    {
        // A new shell is built for each test and ended in stop, so one test's loads and
        // declarations never reach the next.
        shell = new Shell(new String[] { "-f", "tconfini.tcf" });
        base = dir.getRoot().getPath() + "/";
        write("app.cdb62", APP);
    }

    @After
    public void stop()
    {
        shell.exit();
    }

    /* runs a statement that must succeed; returns what it printed */
    private String run(String line)
    {
        // A failing statement's stderr text becomes the assertion message, so a broken statement
        // shows its own error.
        int rc = shell.processLine(line);
        assertEquals(shell.getOutput(Shell.STDERR), 0, rc);
        return shell.getOutput(Shell.STDOUT);
    }

    /* runs a statement that must fail; returns the error text */
    private String fail(String line)
    {
        assertEquals(1, shell.processLine(line));
        return shell.getOutput(Shell.STDERR);
    }

    private void write(String name, String text) throws Exception
    {
        FileWriter w = new FileWriter(base + name);
        w.write(text);
        w.close();
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(base + name).toPath()));
    }

    @Test
    public void loadBuildsTreeExternsAndProperties()
    {
        run("prog.load('" + base + "app')");
        assertEquals("512 a trace log 0 6711 object\n", run(
            "print(prog.LOG.trace.bufLen, prog.LOG.trace.title," +
            " prog.TSK.idle.priority, prog.cpu, typeof prog.TSK.main)"));
        // The loaded extern _main becomes the only declaration, and the database gives it declType
        // "asm".
        assertEquals("1 _main asm\n",
            run("print(prog.decls().length, prog.decls()[0].name, prog.externs()[0].declType)"));
        // an instance's name is not taken by an extern
        assertEquals("idle 1\n",
            run("print(prog.decl('idle', 'asm', '').name, prog.decls().length)"));
    }

    @Test
    public void declMergesAgreeingAndReportsConflictingExterns()
    {
        // A typeless decl followed by an extern with type int yields the same object, with the
        // type merged in, so the count stays at 1.
        assertEquals("true 1 int\n", run("var a = prog.decl('f', 'asm', '');" +
            " var b = prog.extern('f', 'asm', 'int');" +
            " print(a == b, prog.decls().length, prog.decls()[0].type)"));
        // A different type ("char") or a different declType ("c") is a conflict and fails, and the
        // earlier "int" is left unchanged.
        assertTrue(fail("prog.decl('f', 'asm', 'char')")
            .contains("Attempt to redefine the extern 'f'"));
        assertTrue(fail("prog.decl('f', 'c', '')").contains("redefine"));
        assertEquals("int\n", run("print(prog.decls()[0].type)"));
    }

    @Test
    public void saveAndGenWriteDatabaseAndHeader() throws Exception
    {
        run("prog.load('" + base + "app'); prog.decl('f', 'asm', 'int')");
        run("prog.save('" + base + "copy')");
        String copy = read("copy.cdb62");
        // The saved externs come from the namespace sorted by name, so "_main" (0x5F) comes before
        // "f" (0x66). The instances follow in file order.
        assertTrue(copy, copy.startsWith("extern _main\nextern f\ninst /LOG\n"));

        run("prog.gen('" + base + "nolo')");
        // gen saves the database under its own name first, so that copy must match the plain save
        // byte for byte.
        assertEquals(copy, read("nolo.cdb62"));
        // Only typed externs reach the header, so _main is left out. A property at /LOG/trace gets
        // the prefix "LOG_trace_", while a property at "/" gets none.
        assertEquals("/* generated from " + base + "nolo.cdb62 */\n" +
            "extern int f;\n" +
            "#define LOG_trace_bufLen 512\n" +
            "#define LOG_trace_title a trace log\n" +
            "#define TSK_idle_priority 0\n" +
            "#define cpu 6711\n", read("nolocfg.h"));

        // it loads back to the same; the reload starts a fresh namespace,
        // where 'f' has no type any more
        run("prog.load('" + base + "copy')");
        // The second decl of 'f' with type char succeeds and the count reaches 2: _main from the
        // file plus f.
        assertEquals("512 2\n", run("prog.decl('f', 'asm', 'char');" +
            " print(prog.LOG.trace.bufLen, prog.decls().length)"));
        run("prog.save('" + base + "again.cdb')");
        // An explicit ".cdb" extension is kept as given, and the content is unchanged after a load
        // and a second save.
        assertEquals(copy, read("again.cdb"));

        // a loaded file name without an extension gives names without one,
        // and a dot in a folder name is no extension
        new File(base + "d.x").mkdir();
        write("d.x/plain", copy);
        run("prog.load('" + base + "d.x/plain'); prog.gen('" + base + "d.x/nolo')");
        assertEquals(copy, read("d.x/nolo"));
        assertTrue(read("d.x/nolocfg.h").contains("#define cpu 6711\n"));
    }

    @Test
    public void missingDatabaseAndNamesAreReported()
    {
        // Saving or generating before any load has no database to work from, so both calls fail.
        assertTrue(fail("prog.save()")
            .contains("no CDB database exists to save configuration"));
        assertTrue(fail("prog.gen('x')")
            .contains("no CDB database exists to save configuration"));
        assertTrue(fail("prog.load('" + base + "none')").contains("can't open " + base + "none"));
        assertTrue(fail("prog.load('')").contains("Illegal CDB file name"));
        // It returns the previous level, which must be back at 0 here because the diag test resets
        // the shared level.
        assertEquals("0\n", run("print(prog.setDiagLevel(1))"));
    }

    @Test
    public void constraintFlagsSelectTheChecksOfLoad() throws Exception
    {
        // The default mask 0xFFFFFFFF, with every check on, prints as -1.
        assertEquals("-1 -1\n", run("print(config.constraintFlags, prog.constraintFlags)"));
        // A new Program copies the Config's flags when it is created, so p2 gets 5 while prog
        // keeps -1.
        assertEquals("5 -1\n", run("config.constraintFlags = 5;" +
            " var p2 = new Program('p2', config); print(p2.constraintFlags, prog.constraintFlags)"));
        // Changing one Program's flags reaches neither its sibling nor the Config.
        assertEquals("5 0 5\n", run("prog.constraintFlags = 0;" +
            " print(p2.constraintFlags, prog.constraintFlags, config.constraintFlags)"));
        run("prog.constraintFlags = -1");

        // The prop line has only three words, so this file is malformed whatever flags are set.
        write("bad.cdb", "inst /LOG\nprop /LOG bufLen\n");
        // The name 'trace' is used twice, which only the UNIQUE_NAMES check rejects.
        write("twice.cdb", "inst /LOG\ninst /LOG/trace\ninst /TSK\ninst /TSK/trace\n");
        write("orphan.cdb", "inst /LOG\ninst /NONE/trace\nprop /LOG n 1\n");
        assertTrue(fail("prog.load('" + base + "bad')").contains("bad.cdb, line 2"));
        assertTrue(fail("prog.load('" + base + "twice')").contains("'trace' is used twice"));
        assertTrue(fail("prog.load('" + base + "orphan')").contains("orphan.cdb, line 2"));

        // status always reads with every check on and ignores prog.constraintFlags. It gives 2 for
        // a bad or failing file, 0 for app.cdb62, and 1 for a missing file, an empty name or no
        // argument.
        assertEquals("2 2 2 0 1 1 1\n", run("print(prog.status('" + base + "bad.cdb')," +
            " prog.status('" + base + "twice.cdb'), prog.status('" + base + "orphan.cdb')," +
            " prog.status('" + base + "app.cdb62'), prog.status('" + base + "none')," +
            " prog.status(''), prog.status())"));

        // With the flags at 0, both trace instances load, each under its own module.
        run("prog.constraintFlags = 0; prog.load('" + base + "twice')");
        assertEquals("[object Instance] [object Instance]\n",
            run("print(prog.LOG.trace, prog.TSK.trace)"));
        run("prog.load('" + base + "orphan')");
        // The orphan /NONE/trace gets no node, since its parent does not exist, but the later
        // property on /LOG is still set.
        assertEquals("1 undefined\n", run("print(prog.LOG.n, prog.NONE)"));
        // A malformed line fails even with every check off.
        assertTrue(fail("prog.load('" + base + "bad')").contains("bad.cdb, line 2"));
    }

    @Test
    public void diagAndTraceLinesGoToStderr()
    {
        PrintStream oldErr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            run("prog.load('" + base + "app')");
            // The first call returns the old level 0 and the second returns 1.
            assertEquals("0 1\n", run("print(prog.setDiagLevel(1), prog.setDiagLevel(1))"));
            run("prog.save('" + base + "copy')");
            // The load ran at level 0 and printed nothing, so only the save's line appears. It
            // shows 1 extern, five instances (LOG, trace, TSK, idle, main) and four properties.
            assertEquals("CDBFile: wrote " + base + "copy.cdb62: 1 externs," +
                " 5 instances, 4 properties\n", bytes.toString());
            // The level is static, so it must go back to 0 before later tests run.
            run("prog.setDiagLevel(0)");

            bytes.reset();
            // The trace mask is read on every strace call, so setting the property here affects
            // the very next load.
            System.setProperty(CNode.TRACEPROP, "4");
            run("prog.load('" + base + "app')");
        }
        finally {
            // The property is cleared in finally so that later tests run without tracing even when
            // an assertion fails.
            System.clearProperty(CNode.TRACEPROP);
            System.setErr(oldErr);
        }
        String trace = bytes.toString();
        assertTrue(trace, trace.startsWith("loading extern _main ...\nloading instance LOG ...\n"));
        assertTrue(trace, trace.contains("setting property bufLen ...\n"));
        // Only the level selected by the mask is printed, so the trace lines of other levels stay
        // out.
        assertTrue(trace, !trace.contains("jsFunction_load"));
    }
}
