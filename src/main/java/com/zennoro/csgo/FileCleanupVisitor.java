package com.zennoro.csgo;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import app.depot.ProgressListener;
import app.depot.ResourceStore;

/**
 * Parametric SimpleFileVisitor for file deletes.
 * {@code kind} selects the per-file behaviour:
 * <ul>
 *   <li>0 – delete each non-symlink file named {@code video.txt} whose real
 *       path lies under {@code root}, counting deletions in {@code state}.</li>
 *   <li>other – delete symlinks and files that are neither in the resource
 *       index nor player files, reporting each to {@code state}.</li>
 * </ul>
 */
public final class FileCleanupVisitor extends SimpleFileVisitor {
    public final Path root;
    public final Object state;
    public final int mode;
    public FileCleanupVisitor(Path root, Object state, int mode){
        this.root = root;
        this.state = state;
        this.mode = mode;
    }
    @Override public final FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        switch (mode){
            case 0: {
                Path path = (Path) file;
                // The link check comes first so toRealPath never follows a link; the real-path
                // prefix test rejects files that resolve outside root.
                if (!attrs.isSymbolicLink()
                        && path.getFileName().toString().equals("video.txt")
                        && path.toRealPath().startsWith(root)) {
                    // Files.delete throws if the file vanished, ending the whole walk with
                    // IOException.
                    Files.delete(path);
                    int[] deleted = (int[]) state;
                    deleted[0]++;
                }
                return FileVisitResult.CONTINUE;
            }
            default: {
                /** CSNO_RESOURCE_INTEGRITY: the index key is the relative path
                 *  with forward-slash separators. Normalize the platform
                 *  separator to "/" before lookup. */
                Path path = (Path) file;
                // Example: on a backslash platform "maps\de.bsp" becomes "maps/de.bsp" before
                // lookup.
                String rel = root.relativize(path).toString()
                        .replace(File.separatorChar, '/');
                // Symlinks are always removed, even when their path is indexed; other files stay
                // if indexed or player files.
                if (attrs.isSymbolicLink()
                        || (!ResourceStore.finalIndex.containsKey(rel)
                            && !ResourceStore.isPlayerFile(rel))) {
                    Files.delete(path);
                    ((ProgressListener) state).onMessage("CSNO_RESOURCE removed extra " + rel);
                }
                // Directories are never deleted here, only their entries.
                return FileVisitResult.CONTINUE;
            }
        }
    }
}
