/*
 * A filter for File.listFiles that keeps only entries which are directories.
 */
package com.zennoro.csgo;

import java.io.File;
import java.io.FileFilter;

/** 只收目录的文件过滤器 */
public final class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isDirectory();
    }
}
