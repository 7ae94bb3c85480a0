/*
 * Routes Os.symlink and Os.readlink to java.nio calls on the host, and turns host failures into
 * the ErrnoException codes Android callers check for.
 */
package com.zennoro.csgo;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Android's symbolic links (Os.symlink, Os.readlink) for Robolectric, whose libcore leaves them as
 * no-ops: made on the host file system, as the device's kernel makes them.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class LinuxLinks extends ShadowLinux {

    @Implementation
    protected void symlink(String target, String link) throws ErrnoException {
        // A link that already exists becomes EEXIST; every other I/O failure, such as a missing
        // parent folder, is reported as ENOENT.
        try {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (java.nio.file.FileAlreadyExistsException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        Path p = Paths.get(path);
        // Any path that is not a symbolic link, a missing one included, gives EINVAL before a read
        // is tried.
        if (!Files.isSymbolicLink(p)) throw new ErrnoException("readlink", OsConstants.EINVAL);
        try {
            // Returns the stored target text unresolved, so a relative target stays relative.
            return Files.readSymbolicLink(p).toString();
        } catch (IOException e) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        }
    }
}
