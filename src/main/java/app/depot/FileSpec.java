package app.depot;

import java.io.File;

/** 一个文件条目：名称 / 哈希 / 目标文件。 */
public final class FileSpec {
    public final String name;
    public final String hash;
    public final File file;

    /**
     * Immutable entry; the values are stored as given, without checks.
     */
    public FileSpec(String name, String hash, File file) {
        this.name = name;
        this.hash = hash;
        this.file = file;
    }
}
