/*
 * Visitor for Files.walkFileTree whose behaviour is set by mode. Mode 1 only checks: it throws an
 * IOException for every directory or file that is a symbolic link, a special file, or whose real
 * path differs from its normalized path. Modes 0, 2 and 3 delete each file and then each directory
 * once its contents are gone. Any other mode deletes files but leaves directories in place,
 * because postVisitDirectory falls back to the default there.
 */
package com.zennoro.csgo;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class SafeTreeVisitor extends SimpleFileVisitor {
    public final int mode;

    public SafeTreeVisitor(int mode) {
        this.mode = mode;
    }

    /* Rejects symbolic links, special files and paths whose real location differs from the normalized one. */
    public static void checkNotLinked(Path path, BasicFileAttributes attrs) throws IOException {
        if (attrs.isSymbolicLink() || attrs.isOther() || Files.isSymbolicLink(path)
                || !path.toRealPath().equals(path.toAbsolutePath().normalize())) {
            throw new IOException("导入目录含链接或特殊文件");
        }
    }

    @Override
    public final FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        switch (mode) {
            case 0:
                Files.delete((Path) file);
                return FileVisitResult.CONTINUE;
            case 1:
                checkNotLinked((Path) file, attrs);
                return FileVisitResult.CONTINUE;
            case 2:
                Files.delete((Path) file);
                return FileVisitResult.CONTINUE;
            default:
                // Modes other than 0 to 3 still delete files here.
                Files.delete((Path) file);
                return FileVisitResult.CONTINUE;
        }
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
        switch (mode) {
            case 1:
                checkNotLinked((Path) dir, attrs);
                return FileVisitResult.CONTINUE;
            default:
                // In mode 1 each directory is checked before its contents are visited, so a linked
                // directory is rejected before anything inside it is walked.
                return super.preVisitDirectory(dir, attrs);
        }
    }

    @Override
    public FileVisitResult postVisitDirectory(Object dir, IOException error) throws IOException {
        switch (mode) {
            case 0:
                Path cleanPath = (Path) dir;
                // An error from reading the directory is rethrown before deleting it, so a
                // directory that could not be fully listed is kept and the walk stops.
                if (error != null) throw error;
                Files.delete(cleanPath);
                return FileVisitResult.CONTINUE;
            case 2:
                Path deletePath = (Path) dir;
                if (error != null) throw error;
                Files.delete(deletePath);
                return FileVisitResult.CONTINUE;
            case 3:
                Path removePath = (Path) dir;
                if (error != null) throw error;
                Files.delete(removePath);
                return FileVisitResult.CONTINUE;
            default:
                return super.postVisitDirectory(dir, error);
        }
    }
}
