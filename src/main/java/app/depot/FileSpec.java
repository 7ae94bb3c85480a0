/*
 * Immutable value that ties an entry's name and map id to the local file it is stored in.
 */
package app.depot;

import java.io.File;

/** 一个地图条目：名称（哈希:地图 id）/ 地图 id / 目标文件。 */
public final class FileSpec {
    public final String name;
    public final String mapId;
    public final File file;

    public FileSpec(String name, String mapId, File file) {
        this.name = name;
        this.mapId = mapId;
        this.file = file;
    }
}
