package com.zalrelia;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: recursive delete and FTP directory listing lines.
 */
public final class FileUtils
{
    /** Deletes a file, or a directory with everything in it; true when it is gone. */
    public static boolean deleteDirectory(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                deleteDirectory(children[i]);
        return file.delete() || !file.exists();
    }

    public static boolean delete(File file) { return deleteDirectory(file); }

    /** Prints one "ls -l" style line (the FTP LIST format) for the file. */
    public static void printEntry(File file, PrintWriter writer)
    {
        String mode = (file.isDirectory() ? "d" : "-") + (file.canRead() ? "r" : "-")
            + (file.canWrite() ? "w" : "-") + "-------";
        String date = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        writer.print(mode + " 1 ftp ftp " + String.format("%12d", file.length()) + " " + date + " "
            + file.getName() + "\r\n");
    }
}
