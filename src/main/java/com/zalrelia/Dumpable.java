package com.zalrelia;

import java.io.PrintWriter;

/**
 * An object that can print its state for status pages and logs.
 */
public interface Dumpable
{
    void dump(PrintWriter writer);
}
