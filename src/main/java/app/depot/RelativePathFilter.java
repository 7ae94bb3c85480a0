/*
 * Accepts a file when its path relative to root, with '/' separators and lower-cased, appears in
 * the set, so set entries must already be in that form.
 */
package app.depot;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * 文件对象 -> 基础目录下的相对路径
 * （用 {@code /} 分隔，全小写）在白名单里即采纳。
 */
public final class RelativePathFilter implements Predicate<File> {

    public final HashSet<String> paths;
    public final File root;

    public RelativePathFilter(HashSet<String> paths, File root) {
        this.paths = paths;
        this.root = root;
    }

    @Override
    public boolean test(File file) {
        // For example, root /data and /data/Maps/A.bsp give "maps/a.bsp".
        String relative = root.toPath()
                .relativize(file.toPath())
                .toString()
                .replace(File.separatorChar, '/')
                .toLowerCase(Locale.ROOT);
        return paths.contains(relative);
    }
}
