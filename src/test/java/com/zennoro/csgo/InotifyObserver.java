package com.zennoro.csgo;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * FileObserver as Linux inotify reports it for one directory. Robolectric's own shadow watches only
 * CREATE, MODIFY and DELETE, so an observer of CLOSE_WRITE or MOVED_TO never hears anything. Here a
 * write (the JDK's modify) is reported as CLOSE_WRITE and a file created or moved in (the JDK's create)
 * as MOVED_TO, each when the observer's mask asks for it.
 */
@Implements(FileObserver.class)
public class InotifyObserver {
    @RealObject private FileObserver real;
    private Path dir;
    private int mask;
    private WatchService watch;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.dir = files.get(0).toPath();
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() {
        if (watch != null) return;
        try {
            watch = FileSystems.getDefault().newWatchService();
            dir.register(watch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        WatchService service = watch;
        Thread thread = new Thread(() -> deliver(service), "inotify " + dir.getFileName());
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (watch == null) return;
        try {
            watch.close();
        } catch (IOException ignored) {
        }
        watch = null;
    }

    private void deliver(WatchService service) {
        try {
            while (true) {
                WatchKey key = service.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    int kind = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.MOVED_TO
                            : event.kind() == StandardWatchEventKinds.ENTRY_MODIFY ? FileObserver.CLOSE_WRITE : 0;
                    if ((kind & mask) != 0) real.onEvent(kind, event.context().toString());
                }
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException ignored) {
        }
    }
}
