/*
 * Tee output stream: each write goes to an optional StringWriter buffer and to the wrapped
 * PrintStream. setCapacity(0) drops the buffer so output is only echoed, and any other value
 * creates an empty buffer if there is none. getOutput drains text from the front of the buffer,
 * and reset empties it.
 */
package config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

class ShellOutputStream extends OutputStream {

    public ShellOutputStream(PrintStream out)
    {
        this.out = out;
    }

    public void write(int c)
    {
        if (sw != null) {
            sw.write(c);
        }
        if (out != null) {
            out.write(c);
        }
    }

    public void write(byte b[], int off, int len)
    {
        // An encoding PrintStream hands over whole encoded strings; they are decoded in the same
        // default charset, so the buffer holds characters, not bytes.
        if (sw != null) {
            sw.write(new String(b, off, len));
        }
        if (out != null) {
            out.write(b, off, len);
        }
    }

    public void print(String str)
    {
        if (sw != null) {
            sw.write(str);
        }
        if (out != null) {
            out.print(str);
        }
    }

    /**
     * Get output.
     */
    public String getOutput()
    {
        // Asks for the whole buffered length, so everything is returned and removed; without a
        // buffer the result is "".
        return getOutput(sw != null ? sw.getBuffer().length() : 0);
    }

    /**
     * Get output.
     */
    public String getOutput(int amount)
    {
        String output = "";

        if (sw != null) {
            StringBuffer sb = sw.getBuffer();
            int length = sb.length();
            // For a buffer holding "hello", getOutput(3) returns "hel" and leaves "lo";
            // getOutput(10) is clamped to 5, and zero or negative returns "" and changes nothing.
            if (amount > length) {
                amount = length;
            }
            if (amount > 0) {
                output = sw.toString().substring(0, amount);
                // The returned characters are removed, so the next call continues where this one
                // stopped.
                sb.delete(0, amount);
            }
        }

        return (output);
    }

    /**
     * Discard buffered output.
     */
    public void reset()
    {
        // Unlike setCapacity(0), the buffer object is kept and later writes are still captured.
        if (sw != null) {
            StringBuffer sb = sw.getBuffer();
            sb.delete(0, sb.length());
        }
    }

    public void setCapacity(int capacity)
    {
        if (capacity == 0) {
            sw = null;
        }
        else {
            // An existing buffer and its contents are kept when buffering is already on.
            if (sw == null) {
                sw = new StringWriter();
            }
        }
        this.capacity = capacity;
    }

    private int capacity = -1;
    private StringWriter sw = new StringWriter();
    private PrintStream out;
}
