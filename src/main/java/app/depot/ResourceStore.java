/*
 * Manages a game resource tree and a store of player-imported maps, using only static methods and
 * four shared volatile fields. Resource checks start with loadIndexes, which loads two hash
 * indexes. verifyResources then hashes the indexed files under a root and takes one of three
 * paths: it accepts a metadata seal, asks for a fresh download, or rebuilds derived files with
 * runPostInstall, and on success records verifiedRoot. Depot helpers decrypt manifest file names
 * and chunk data, and check each chunk against its manifest length and Adler-32 sum. Map imports
 * unpack a BSP or 7z package into a staging folder, write a SHA-256 manifest.tsv and rename the
 * folder to a hash-named directory that readMapRecords re-checks on every list, load and delete.
 */
package app.depot;

import android.content.res.AssetManager;

import com.zennoro.csgo.AssetSource;
import com.zennoro.csgo.FileCleanupVisitor;
import com.zennoro.csgo.LayoutSnapshot;
import com.zennoro.csgo.SafeTreeVisitor;

import in.galtano.javasteam.types.ChunkData;
import in.galtano.javasteam.types.DepotManifest;
import in.galtano.javasteam.types.FileData;
import in.galtano.javasteam.util.VZipUtil;
import in.galtano.javasteam.util.VZstdUtil;
import in.galtano.javasteam.util.ZipUtil;
import in.galtano.javasteam.util.stream.MemoryStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public abstract class ResourceStore
{
    /**
     * Maps each path to its size and SHA-1, as parsed by readTrustedIndex. When an entry fails,
     * verifyResources compares it with this map to choose between a new download and a
     * post-install repair.
     */
    public static volatile Map<String, NamedSize> trustedIndex;
    /**
     * The full index that verifyResources checks. loadIndexes requires it to hold every key of
     * trustedIndex; a failing entry whose record differs from the trusted one is treated as
     * derived and rebuilt by post-install.
     */
    public static volatile Map<String, NamedSize> finalIndex;
    /**
     * Canonical root of the last successful verifyResources call. It is cleared at the start of
     * every check and by loadIndexes, so it stays null while a check runs or after one fails.
     */
    public static volatile File verifiedRoot;
    /**
     * Optional. When null, verifyResources skips the seal shortcut and goes straight to full
     * hashing.
     */
    public static volatile LayoutSnapshot sealStore;

    public static final String[] requiredFiles = new String[]{
      "csgo/gameinfo.txt",
      "csgo/pak01_dir.vpk",
      "csgo/panorama/code.pbin",
      "csgo/maps/de_dust2.bsp",
      "csgo/resource/csgo_schinese.txt",
      "platform/shaders/fxc/vertexlit_and_unlit_generic_ps30.vcs",};

    /**
     * Finds an imported map by its "hash:id" selector after a full check of its directory.
     * readMapRecords hashes every listed file, hides deleted maps and rejects extra files. The
     * chosen map's BSP header and lumps are then checked again before the record is returned. A
     * selector that parses but names no live map throws.
     */
    public static FileSpec loadMap(File user, String selector) throws IOException {
        String hash = parseMapHash(selector);
        ArrayList<FileSpec> files = readMapRecords(resolveSafe(canonicalNoLinks(user), hash), hash, true, true);

        for (FileSpec map : files) {
            if (map.name.equals(selector)) {
                // The record's file is the content folder, so the BSP lives at
                // content/maps/<id>.bsp, the layout importMap writes.
                String bspName = "maps/" + map.mapId + ".bsp";
                validateBspFile(resolveSafe(canonicalNoLinks(map.file), bspName));
                return map;
            }
        }

        throw new IOException("\u672a\u627e\u5230\u5bfc\u5165\u5730\u56fe");
    }

    // Unpacks panorama code and panorama materials into loose files, then applies the bundled overlay.
    public static void runPostInstall(File resourceRoot, AssetSource source, ProgressListener listener) throws IOException {
        // One 1 MiB buffer is reused by every copy loop below: the code archive copy, its
        // extraction, the archive unpack and the plain overlay copy.
        byte[] buffer = new byte[1048576];
        File gameDir = new File(resourceRoot, "csgo");
        listener.onMessage("post-install: code.pbin -> csgo/panorama/**");
        File codeDepot = new File(resourceRoot, "csgo/panorama/code.pbin.depot");
        // The length is read before opening. Only the four header bytes are checked; the rest of
        // the first 516 bytes is skipped unread, and everything after it is copied to a hidden
        // temporary zip.
        long codeLength = codeDepot.length();
        File codeZip = resolveSafe(gameDir, "panorama/.code_pbin.zip");
        try (RandomAccessFile input = new RandomAccessFile(codeDepot, "r")) {
            byte[] header = new byte[4];
            input.readFully(header);
            if (header[0] != 80 || header[1] != 65 || header[2] != 78 || header[3] != 1) {
                throw new IOException("code.pbin: unexpected header");
            }
            input.seek(516L);
            long remaining = codeLength - 516L;
            try (FileOutputStream output = new FileOutputStream(codeZip)) {
                // Copies in slices of at most 1 MiB. E.g. a 2,097,668-byte depot leaves 2,097,152
                // bytes after the 516-byte prefix, two full buffers when each read fills it;
                // shorter reads just loop more often.
                while (remaining > 0L) {
                    int read = input.read(buffer, 0, (int) Math.min(1048576, remaining));
                    if (read < 0) {
                        throw new IOException("code.pbin: short read");
                    }
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }

        // The trailing separator makes the prefix test reject sibling folders, such as a csgo2
        // folder, that share the leading characters.
        String gamePrefix = gameDir.getCanonicalPath() + File.separator;
        int written = 0;
        try {
            try (ZipFile zip = new ZipFile(codeZip)) {
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Zip names may use backslashes; they are turned into slashes before the path
                    // checks.
                    String name = entry.getName().replace('\\', '/');
                    // resolveSafe throws for a name that is unsafe or leads through a symbolic
                    // link, and that ends the whole post-install run.
                    File target = resolveSafe(gameDir, name);
                    if (!isSafeRelativePath(name) || !target.getCanonicalPath().startsWith(gamePrefix)) {
                        continue;
                    }
                    File parent = target.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (InputStream input = zip.getInputStream(entry);
                         OutputStream output = new FileOutputStream(target)) {
                        int read;
                        while ((read = input.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                    }
                    written++;
                }
            }
        } finally {
            // The temporary zip is removed whether extraction succeeds or throws; the depot file
            // itself stays in place.
            codeZip.delete();
        }
        listener.onMessage("  " + written + " files written");

        listener.onMessage("post-install: pak01 materials/panorama/** -> loose");
        // The parsed directory supplies, for each entry, its path, preload bytes, archive index,
        // offset, length and CRC; these are all the fields used below.
        VpkArchive vpk = new VpkArchive(new File(gameDir, "pak01_dir.vpk"));
        int extracted = 0;
        long totalBytes = 0L;
        for (VpkEntry entry : vpk.entries) {
            // Only panorama materials are unpacked to loose files; every other entry stays inside
            // the archive.
            if (!entry.path.startsWith("materials/panorama/")) {
                continue;
            }
            String path = entry.path;
            if (!isSafeRelativePath(path)) {
                continue;
            }
            // Loose copies land under csgo/ with the archive path unchanged, e.g.
            // materials/panorama/images/x.png becomes csgo/materials/panorama/images/x.png.
            File target = resolveSafe(resourceRoot, "csgo/".concat(path));
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            CRC32 crc = new CRC32();
            // Data goes to a .part sibling first, so the real file is replaced only after its CRC
            // matches. A failed check deletes the .part file and leaves any old target untouched.
            File partial = resolveSafe(target.getParentFile(), target.getName() + ".part");
            byte[] preload = entry.preload;
            int length = entry.length;
            try (FileOutputStream output = new FileOutputStream(partial)) {
                // Preload bytes stored in the directory tree come first, followed by length bytes
                // from the archive; the CRC covers both.
                output.write(preload);
                crc.update(preload);
                if (length > 0) {
                    File archive = vpk.file;
                    int archiveIndex = entry.archiveIndex;
                    // 32767 marks data stored in the directory file itself
                    if (archiveIndex != 32767) {
                        String name = archive.getName();
                        // Removing the last seven characters turns pak01_dir.vpk into pak01_, so
                        // archive index 3 opens pak01_003.vpk beside the directory file.
                        String base = name.substring(0, name.length() - 7);
                        archive = new File(archive.getParentFile(), String.format("%s%03d.vpk", base, archiveIndex));
                    }
                    // Data stored in the directory file begins after the header and the tree, so
                    // entry offsets there are relative to dataOffset + treeSize. In numbered
                    // archives the offsets start from 0.
                    long dataStart = archiveIndex == 32767 ? vpk.dataOffset + vpk.treeSize : 0L;
                    try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
                        input.seek(dataStart + entry.offset);
                        int read;
                        for (int left = length; left > 0; left -= read) {
                            read = input.read(buffer, 0, Math.min(1048576, left));
                            if (read < 0) {
                                throw new IOException("short read in " + archive);
                            }
                            output.write(buffer, 0, read);
                            crc.update(buffer, 0, read);
                        }
                    }
                }
            }
            // CRC32.getValue returns the unsigned 32-bit sum in a long. Casting it to int gives
            // the same bits as the signed crc field, so sums above 0x7fffffff compare correctly.
            if ((int) crc.getValue() != entry.crc) {
                partial.delete();
                throw new IOException("CRC mismatch extracting ".concat(path));
            }
            // File.renameTo can fail when the destination already exists, so any old target is
            // deleted first.
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("rename " + partial);
            }
            // The running total counts preload plus archive bytes and is reported below in decimal
            // megabytes.
            totalBytes = (long) preload.length + length + totalBytes;
            extracted++;
        }
        listener.onMessage(String.format("  %d entries, %.1f MB written", extracted, totalBytes / 1E06));

        // With no source, the overlay phase is skipped and only the two unpack phases run.
        if (source != null) {
            ArrayList assets = new ArrayList<>();
            // The collected strings are used as paths under csno_overlay/ in the Android assets,
            // and each must pass isSafeRelativePath to be used.
            source.collectOverlayFiles("", assets);
            for (Object item : assets) {
                String asset = (String) item;
                if (!isSafeRelativePath(asset)) {
                    continue;
                }
                boolean isPatch = asset.endsWith(".kpatch");
                // The source's delegate is cast to an AssetManager, so the overlay phase needs a
                // source that wraps one.
                AssetManager assetManager = (AssetManager) source.delegate;
                if (isPatch) {
                    String patchText;
                    try (InputStream input = assetManager.open("csno_overlay/".concat(asset))) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = input.read(chunk)) > 0) {
                            bytes.write(chunk, 0, read);
                        }
                        patchText = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    }

                    // A "target:" line names the patched file; each "@@ after:" or "@@ before:" line starts
                    // a hunk that is inserted next to the first line containing its anchor.
                    String[] lines = patchText.replace("\r\n", "\n").split("\n", -1);
                    ArrayList hunks = new ArrayList<>();
                    StringBuilder body = null;
                    String anchor = null;
                    String position = null;
                    String targetPath = null;
                    for (String line : lines) {
                        // Only the first target: line sets the path; a later one falls through
                        // and, inside a hunk, becomes hunk text. Lines before the first marker are
                        // dropped because body is still null.
                        if (targetPath == null && line.startsWith("target:")) {
                            targetPath = line.substring(7).trim();
                        } else if (!line.startsWith("@@ after:") && !line.startsWith("@@ before:")) {
                            if (body != null) {
                                body.append(line);
                                body.append('\n');
                            }
                        } else {
                            // A new marker closes the previous hunk. Its trailing newlines are
                            // trimmed so the text can be matched verbatim against the target file.
                            if (body != null) {
                                String text = body.toString();
                                while (text.endsWith("\n")) {
                                    text = text.substring(0, text.length() - 1);
                                }
                                hunks.add(new String[]{position, anchor, text});
                            }
                            position = line.startsWith("@@ after:") ? "after" : "before";
                            // The anchor is everything after the first colon, trimmed; e.g. "@@
                            // after:  foo(" gives the anchor "foo(".
                            anchor = line.substring(line.indexOf(':') + 1).trim();
                            body = new StringBuilder();
                        }
                    }
                    // Closes the final hunk, which no marker follows.
                    if (body != null) {
                        String text = body.toString();
                        while (text.endsWith("\n")) {
                            text = text.substring(0, text.length() - 1);
                        }
                        hunks.add(new String[]{position, anchor, text});
                    }
                    // The target is validated only after parsing, so a patch without one fails
                    // before any game file is read.
                    if (targetPath == null || !isSafeRelativePath(targetPath)) {
                        throw new IOException("patch without a valid target");
                    }

                    File targetFile = resolveSafe(resourceRoot, targetPath);
                    String original;
                    try (InputStream input = new FileInputStream(targetFile)) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = input.read(chunk)) > 0) {
                            bytes.write(chunk, 0, read);
                        }
                        original = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    }
                    // The target's line ending is kept: a file containing any CRLF is rewritten
                    // with CRLF between all lines.
                    String newline = original.contains("\r\n") ? "\r\n" : "\n";
                    // Splitting on an optional CR leaves the lines without line endings. Limit -1
                    // keeps a trailing empty element, so a final newline survives the join.
                    ArrayList targetLines = new ArrayList<>(Arrays.asList(original.split("\r?\n", -1)));
                    int applied = 0;
                    int present = 0;
                    for (Object hunkItem : hunks) {
                        String[] hunk = (String[]) hunkItem;
                        String[] added = hunk[2].split("\n", -1);
                        // A hunk whose whole text already appears in the original file counts as
                        // present and is not inserted again, so running post-install twice does
                        // not duplicate patches.
                        if (!original.replace("\r\n", "\n").contains(hunk[2])) {
                            int index = -1;
                            // Anchors are searched in the current line list, which already holds
                            // earlier hunks' lines, and the first line containing the anchor wins.
                            for (int line = 0; line < targetLines.size(); line++) {
                                if (((String) targetLines.get(line)).contains(hunk[1])) {
                                    index = line;
                                    break;
                                }
                            }
                            if (index < 0) {
                                throw new IOException("anchor not found in " + targetPath + ": " + hunk[1]);
                            }
                            // Example: lines [a, b] with a hunk after a whose text is x: index 0
                            // becomes 1 and the list becomes [a, x, b]. A before hunk would give
                            // [x, a, b].
                            if ("after".equals(hunk[0])) {
                                index++;
                            }
                            targetLines.addAll(index, Arrays.asList(added));
                            applied++;
                        } else {
                            present++;
                        }
                    }
                    // The file is rewritten only when at least one hunk was inserted, so an
                    // already patched file is left untouched.
                    if (applied > 0) {
                        try (OutputStream output = new FileOutputStream(targetFile)) {
                            output.write(String.join(newline, targetLines).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    listener.onMessage("  patch " + asset + ": " + applied + " applied, " + present + " already present");
                } else {
                    File target = resolveSafe(resourceRoot, asset);
                    // An existing player file, as isPlayerFile defines it, is kept; the overlay
                    // copy only creates it when it is missing.
                    if (isPlayerFile(asset) && target.isFile()) {
                        listener.onMessage("  preserve player file ".concat(asset));
                    } else {
                        File parent = target.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        try (InputStream input = assetManager.open("csno_overlay/".concat(asset));
                             OutputStream output = new FileOutputStream(target)) {
                            int read;
                            while ((read = input.read(buffer)) > 0) {
                                output.write(buffer, 0, read);
                            }
                        }
                        listener.onMessage("  overlay ".concat(asset));
                    }
                }
            }
        }
    }

    /**
     * Like resolveSafe, but first rejects a root that is itself a symbolic link.
     */
    public static File resolveChild(File root, String path) throws IOException {
        return resolveSafe(canonicalNoLinks(root), path);
    }

    /**
     * Returns the normalised file for path inside the canonical form of parent. It throws when the
     * path is syntactically unsafe, resolves to the root itself or outside it, or crosses a
     * symbolic link. Each component between root and target is tested with Files.isSymbolicLink,
     * which does not follow links, so a link at any depth is found even if it points back inside.
     * Missing components are not links, so the target need not exist.
     */
    public static File resolveSafe(File parent, String path) throws IOException {
        if (!isSafeRelativePath(path)) {
            throw new IOException("Unsafe resource path");
        } else {
            // Canonicalising the parent resolves its own links, so the startsWith test below
            // compares real paths.
            Path root = parent.getCanonicalFile().toPath();
            Path target = root.resolve(path).normalize();
            if (target.startsWith(root)) {
                if (target.equals(root)) {
                    throw new IOException("Resource path escapes root");
                } else {
                    Path cursor = root;

                    for (Path step : root.relativize(target)) {
                        cursor = cursor.resolve(step);
                        if (Files.isSymbolicLink(cursor)) {
                            throw new IOException("Resource symlink rejected: " + path);
                        }
                    }

                    return target.toFile();
                }
            } else {
                throw new IOException("Resource path escapes root");
            }
        }
    }

    /**
     * Accepts only non-empty, slash-separated relative paths with no colon, backslash or NUL
     * character and no segment that is empty, "." or "..". E.g. "csgo/maps/x.bsp" passes; "/x",
     * "c:x", "a//b" and "a/../b" fail.
     */
    public static boolean isSafeRelativePath(String path) {
        if (!path.isEmpty() && !path.startsWith("/") && !path.contains(":") && !path.contains("\\") && path.indexOf(0) < 0) {
            for (String part : path.split("/")) {
                if (part.equals("..") || part.equals(".") || part.isEmpty()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The comparison ignores case: anything under bin/ matches, as do two exact top-level names,
     * e.g. "BIN/x.dll" is excluded.
     */
    public static boolean isExcludedFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.startsWith("bin/") || lower.equals("chrome.pak") || lower.equals("thirdpartylegalnotices.doc");
    }

    // The first block, decrypted with ECB, is the IV for the CBC-encrypted remainder.
    public static byte[] decryptAes(int length, byte[] data, byte[] key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Only the first length bytes of data are used. Example: length 48 takes bytes 0 to 15 as
        // the encrypted IV and decrypts bytes 16 to 47 in CBC mode. PKCS5 padding is removed, so
        // the result holds between 16 and 31 bytes.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, aesKey);
        byte[] iv = ecb.doFinal(data, 0, 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return cbc.doFinal(data, 16, length - 16);
    }

    /**
     * True only for a regular file of at most 16 bytes whose ASCII text, trimmed of surrounding
     * whitespace, is "730". A short read leaves offset below length and gives false.
     */
    public static boolean isAppIdFile(File file) throws IOException {
        if (file.isFile() && file.length() <= 16L) {
            try (InputStream input = new FileInputStream(file)) {
                int length = (int) file.length();
                byte[] data = new byte[length];
                int offset;
                int read;
                for (offset = 0; offset < length; offset += read) {
                    read = input.read(data, offset, length - offset);
                    if (read <= 0) {
                        break;
                    }
                }
                return offset == length && "730".equals(new String(data, StandardCharsets.US_ASCII).trim());
            }
        }
        return false;
    }

    /**
     * Checks a map file without loading it. The size must lie between the 1036-byte header and 1
     * GiB, and the magic and version (19 to 21) must match. Then all 64 lump records are checked,
     * along with any compression headers and the embedded pak lump, whose zip entries are streamed
     * to enforce name, count and size rules. Any failure throws an IOException; the file itself is
     * never modified.
     */
    public static void validateBspFile(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            if (input.length() < 1036L || input.length() > 1073741824L) {
                throw new IOException("\u5730\u56fe\u5927\u5c0f\u4e0d\u53d7\u652f\u6301");
            }
            byte[] header = new byte[1036];
            input.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int version = buffer.getInt(4);
            if (buffer.getInt(0) != 1347633750 || version < 19 || version > 21) {
                throw new IOException("\u9700\u8981 Source 1 BSP \u5730\u56fe\uff08\u7248\u672c19\u81f321\uff09");
            }
            long pakLength = 0L;
            long pakOffset = 0L;
            // Lump i's 16-byte record starts at byte 8 + 16i. E.g. lump 40 has its offset at byte
            // 648, its length at 652 and the field read as uncompressed at 660; all three are read
            // as unsigned.
            for (int lump = 0; lump < 64; lump++) {
                int base = lump * 16;
                long offset = buffer.getInt(base + 8) & 0xffffffffL;
                long length = buffer.getInt(base + 12) & 0xffffffffL;
                long uncompressed = buffer.getInt(base + 20) & 0xffffffffL;
                // The length is compared with the space left after offset instead of adding the
                // two, so offset plus length cannot overflow.
                if (length > 1073741824L || offset > input.length() || length > input.length() - offset
                        || uncompressed > 268435456L) {
                    throw new IOException("\u5730\u56fe\u6570\u636e\u6bb5\u8d85\u51fa\u5b89\u5168\u8303\u56f4");
                }
                if (length > 0L && offset < 1036L) {
                    throw new IOException("\u5730\u56fe\u6570\u636e\u6bb5\u8986\u76d6\u6587\u4ef6\u5934");
                }
                // A nonzero uncompressed size marks a compressed lump, whose 17-byte header is
                // checked. Its size field must equal the table value, its packed size must fit in
                // the lump after the header, and the 4 bytes at position 13 are capped at 64 MiB.
                if (uncompressed > 0L && length > 0L) {
                    if (length < 17L) {
                        throw new IOException("\u538b\u7f29\u5730\u56fe\u6570\u636e\u6bb5\u4e0d\u5b8c\u6574");
                    }
                    input.seek(offset);
                    byte[] lzmaHeader = new byte[17];
                    input.readFully(lzmaHeader);
                    ByteBuffer lzma = ByteBuffer.wrap(lzmaHeader).order(ByteOrder.LITTLE_ENDIAN);
                    if (lzma.getInt(0) != 1095588428 || (lzma.getInt(4) & 0xffffffffL) != uncompressed
                            || (lzma.getInt(8) & 0xffffffffL) > length - 17L
                            || (lzma.getInt(13) & 0xffffffffL) > 67108864L) {
                        throw new IOException("\u5730\u56fe\u538b\u7f29\u6570\u636e\u4e0d\u53d7\u652f\u6301");
                    }
                }
                // Lump 40 holds the embedded pak file
                if (lump == 40) {
                    if (uncompressed != 0L) {
                        throw new IOException("\u6682\u4e0d\u652f\u6301\u538b\u7f29\u7684\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u5305");
                    }
                    pakOffset = offset;
                    pakLength = length;
                }
            }
            // A map without an embedded pak lump passes with no further reads.
            if (pakLength <= 0L) {
                return;
            }
            if (pakLength < 22L) {
                throw new IOException("\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u5305\u4e0d\u5b8c\u6574");
            }
            input.seek(pakOffset);
            // RandomAccessFile.readInt is big-endian, unlike the little-endian parsing of the
            // header above.
            int magic = input.readInt();
            if (magic != 1347093252 && magic != 1347093766) {
                throw new IOException("\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u5305\u683c\u5f0f\u4e0d\u53d7\u652f\u6301");
            }
            try (ZipInputStream zip = new ZipInputStream(new RangeInputStream(input, pakOffset, pakLength))) {
                byte[] chunk = new byte[8192];
                long total = 0L;
                int count = 0;
                ZipEntry entry;
                // Entry names go through normalizeEntryName, so an unsafe or over-long name aborts
                // validation. The 32768 cap counts directory entries too.
                while ((entry = zip.getNextEntry()) != null) {
                    String name = normalizeEntryName(entry.getName());
                    if (++count > 32768) {
                        throw new IOException("\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u8d85\u8fc732768\u9879");
                    }
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // mapId comes from the BSP file name, e.g. de_x.bsp allows cfg/de_x.cfg in the
                    // pak unless the id is one of the four reserved config names.
                    String mapId = toMapId(file.getName());
                    boolean mapConfig = name.equalsIgnoreCase("cfg/" + mapId + ".cfg")
                            && !Arrays.asList(new String[]{"autoexec", "config", "config_default", "video"}).contains(mapId);
                    if (!isAllowedAsset(name) && !mapConfig) {
                        throw new IOException("\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u4e0d\u53d7\u652f\u6301\uff1a" + name);
                    }
                    int read;
                    // Each entry is decompressed and its bytes discarded, only to total the size;
                    // more than 1 GiB across all entries fails.
                    while ((read = zip.read(chunk)) > 0) {
                        total += read;
                        if (total > 1073741824L) {
                            throw new IOException("\u5730\u56fe\u5185\u5d4c\u8d44\u6e90\u89e3\u538b\u8fc7\u5927");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true once every finalIndex entry matches on disk, possibly after a post-install
     * repair. Returns false when the root is not a directory, or when a trusted file is damaged
     * and must be downloaded again. Being static synchronized, it never runs alongside
     * loadIndexes, which writes the same fields.
     */
    public static synchronized boolean verifyResources(File resourceRoot, AssetSource assetSource, ProgressListener listener) throws IOException {
        verifiedRoot = null;
        Map<String, NamedSize> trusted = trustedIndex;
        if (trusted == null) {
            throw new IOException("Trusted resource index not loaded");
        }
        Map<String, NamedSize> verifyIndex = finalIndex;
        if (verifyIndex == null) {
            throw new IOException("Final resource index unavailable");
        }
        if (!resourceRoot.isDirectory()) {
            return false;
        }
        if (finalIndex == null) {
            throw new IOException("Trusted index unavailable");
        }

        Path rootPath = resourceRoot.getCanonicalFile().toPath();
        // The cleanup walk runs before any seal check or hashing, so both see the tree as the
        // visitor leaves it.
        Files.walkFileTree(rootPath, new FileCleanupVisitor(rootPath, listener, 1));
        if (sealStore != null) {
            try {
                // Fast path: a valid app id file plus a matching seal accepts the tree without
                // hashing. An IOException from either check only falls through to the full hash
                // pass.
                if (isAppIdFile(resolveSafe(resourceRoot, "steam_appid.txt")) && sealStore.matchesSeal(resourceRoot, verifyIndex)) {
                    verifiedRoot = resourceRoot.getCanonicalFile();
                    listener.onMessage("CSNO_RESOURCE authenticated unchanged-file seal accepted");
                    return true;
                }
            } catch (IOException e) {
                listener.onMessage("CSNO_RESOURCE seal unavailable; performing full hashes");
            }

            // Metadata is captured before hashing; a failure here is logged and the check
            // continues.
            try {
                sealStore.captureMetadata(resourceRoot, verifyIndex);
            } catch (IOException e) {
                listener.onMessage("CSNO_RESOURCE cannot seal current metadata; performing full hashes");
            }
        }

        byte[] buffer = new byte[1048576];
        int total = verifyIndex.size();
        boolean needsDownload = false;
        boolean needsPostInstall = false;
        int count = 0;
        // Entries are visited in index-file order, since readTrustedIndex keeps a LinkedHashMap.
        for (Map.Entry<String, NamedSize> entry : verifyIndex.entrySet()) {
            // Interruption is checked once per entry, so a cancel stops the check between files
            // rather than inside one.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Resource check interrupted");
            }
            String key = entry.getKey();
            ++count;
            // A progress event is sent every 32 entries. In it, filesDone holds the running
            // position and totalFiles holds the total entry count.
            if (count % 32 == 0) {
                DownloadProgress progress = new DownloadProgress();
                progress.phase = 5;
                progress.bytesDone = 0L;
                progress.totalBytes = 0L;
                progress.totalSize = 0L;
                progress.filesDone = count;
                progress.totalFiles = total;
                progress.bytesPerSecond = 0.0;
                progress.currentFile = key;
                progress.statusText = "";
                listener.onProgress(progress);
            }

            // An entry passes without hashing when it is a player file, or when it is
            // steam_appid.txt holding a valid app id. Otherwise its size and SHA-1 must match.
            // Note that && binds tighter than || here.
            if (isPlayerFile(key) || key.equals("steam_appid.txt") && isAppIdFile(resolveSafe(resourceRoot, key))
                    || matchesEntry(resolveSafe(resourceRoot, key), entry.getValue(), buffer)) {
                continue;
            }

            // A failed entry is deleted before it is classified; a directory in its place throws
            // instead.
            removeCorruptFile(resourceRoot, key, listener);
            NamedSize current = entry.getValue();
            NamedSize trustedEntry = trusted.get(key);
            // Files from the trusted depot need a download; anything else is derived by post-install
            if (trustedEntry != null && current.size == trustedEntry.size && current.hash.equals(trustedEntry.hash)) {
                needsDownload = true;
            } else {
                needsPostInstall = true;
            }
        }

        // Deleting the completion marker makes getAssetStatus report "no marker", so the tree no
        // longer counts as fully downloaded.
        if (needsDownload) {
            new File(resourceRoot, ".zennoro_assets.properties").delete();
            listener.onMessage("CSNO_RESOURCE repair requires Steam download");
            return false;
        }

        // Post-install runs only when every failing entry was derived. Afterwards every entry is
        // checked again, and any mismatch throws instead of returning false.
        if (needsPostInstall) {
            listener.onMessage("CSNO_RESOURCE restoring derived UI/official overlay");
            runPostInstall(resourceRoot, assetSource, listener);
            if (sealStore != null) {
                try {
                    sealStore.captureMetadata(resourceRoot, verifyIndex);
                } catch (IOException e) {
                    listener.onMessage("CSNO_RESOURCE repaired metadata cannot be sealed");
                }
            }

            for (Map.Entry<String, NamedSize> entry : verifyIndex.entrySet()) {
                String key = entry.getKey();
                if (!isPlayerFile(key) && (!key.equals("steam_appid.txt") || !isAppIdFile(resolveSafe(resourceRoot, key)))
                        && !matchesEntry(resolveSafe(resourceRoot, key), entry.getValue(), buffer)) {
                    throw new IOException("Derived resource verification failed: " + key);
                }
            }
        }

        // verifiedRoot is set only here and on the seal fast path.
        verifiedRoot = resourceRoot.getCanonicalFile();
        listener.onMessage("CSNO_RESOURCE verified " + verifyIndex.size() + " trusted entries");
        if (sealStore != null) {
            try {
                // A failure to save the seal is logged but does not fail the check.
                sealStore.saveSeal(resourceRoot, verifyIndex);
            } catch (IOException e) {
                listener.onMessage("CSNO_RESOURCE seal not saved; next start will perform full hashes: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Returns null when the download marker and file list agree with the tree, otherwise a short
     * reason. Checks run in order: the marker exists and is readable, the manifest id is the
     * expected one, the post-install version is at least 1, each size.<path> property matches its
     * file length, and then every line of the file list names an existing file. Unlike
     * verifyResources it hashes nothing.
     */
    public static String getAssetStatus(java.io.File file) {
        java.io.File marker = new java.io.File(file, ".zennoro_assets.properties");
        if (!marker.isFile()) return "no marker";
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(marker)) { p.load(in); }
        catch (java.io.IOException e) { return "marker unreadable"; }
        if (!String.valueOf(8472803367147551147L).equals(p.getProperty("manifest"))) return "other manifest " +     p.getProperty("manifest");
        int pv = 0; try { pv = Integer.parseInt(p.getProperty("postinstall", "0")); } catch (NumberFormatException ignored) {}
        if (pv < 1) return "post-install v" + pv + " < v" + 1;
        for (java.util.Map.Entry<Object, Object> e : p.entrySet()) {
            String key = e.getKey().toString();
            if (!key.startsWith("size.")) continue;
            java.io.File f = new java.io.File(file, key.substring(5));
            long size;
            try { size = Long.parseLong(e.getValue().toString()); }
            catch (NumberFormatException nfe) { return "bad marker line " + key; }
            if (!f.isFile() || f.length() != size) return "missing/changed " + key.substring(5);
        }
        java.io.File list = new java.io.File(file, ".zennoro_assets.files");
        if (!list.isFile()) return "no file list";
        int listed = 0;
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(list),     java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Lines with no tab, or with a tab at position 0, are skipped and not counted.
                if (tab <= 0) continue;
                long size = Long.parseLong(line.substring(0, tab));
                String rel = line.substring(tab + 1);
                java.io.File f = new java.io.File(file, rel);
                if (!f.isFile()) return "missing " + rel;
                // Only files of 64 KiB or more must keep their listed length; smaller files and
                // modelsounds.cache need only exist. E.g. a listed 1000-byte file that has grown
                // still passes.
                if (size >= 65536 && !rel.equalsIgnoreCase("csgo/modelsounds.cache") && f.length() != size)
                    return "size changed " + rel + " (" + f.length() + " != " + size + ")";
                listed++;
            }
        } catch (java.io.IOException | NumberFormatException e) { return "file list unreadable"; }
        // A list with no usable lines counts as incomplete.
        if (listed == 0) return "empty file list";
        return null;
    }

    /**
     * Writes the file list first and the properties marker last, each through a .tmp file renamed
     * into place, so a new marker is written only after its list. Each list line is
     * "<size>\t<path>" (map value, then key), the format getAssetStatus parses. Each sizes entry
     * becomes a size.<path> property.
     */
    public static void writeCompletionMarker(File root, int fileCount, long totalBytes, LinkedHashMap sizes, LinkedHashMap fileList) throws IOException {
        File listTemp = new File(root, ".zennoro_assets.files.tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(listTemp), StandardCharsets.UTF_8)) {
            for (Map.Entry entry : (Set<Map.Entry>) fileList.entrySet()) {
                writer.write(entry.getValue() + "\t" + (String) entry.getKey() + "\n");
            }
        }
        File listFile = new File(root, ".zennoro_assets.files");
        // The old file is deleted first so that renameTo does not fail on an existing destination.
        listFile.delete();
        if (!listTemp.renameTo(listFile)) {
            throw new IOException("cannot write " + listFile);
        }

        Properties properties = new Properties();
        properties.setProperty("app", String.valueOf(730));
        properties.setProperty("depot", String.valueOf(731));
        properties.setProperty("manifest", String.valueOf(8472803367147551147L));
        properties.setProperty("label", "CS:GO 1.37.1.9 (build 4272746, 2019-10-09)");
        properties.setProperty("files", String.valueOf(fileCount));
        properties.setProperty("bytes", String.valueOf(totalBytes));
        // getAssetStatus accepts the marker only when postinstall is at least 1 and the manifest
        // value equals the one it compares against.
        properties.setProperty("postinstall", String.valueOf(1));
        properties.setProperty("completed", String.valueOf(System.currentTimeMillis()));
        for (Map.Entry entry : (Set<Map.Entry>) sizes.entrySet()) {
            properties.setProperty("size." + (String) entry.getKey(), String.valueOf(entry.getValue()));
        }
        File markerTemp = new File(root, ".zennoro_assets.properties.tmp");
        try (OutputStream output = new FileOutputStream(markerTemp)) {
            properties.store(output, "zennoro asset downloader: depot 731 manifest 8472803367147551147 complete");
        }
        File marker = new File(root, ".zennoro_assets.properties");
        marker.delete();
        if (!markerTemp.renameTo(marker)) {
            throw new IOException("cannot write " + marker);
        }
    }

    /**
     * Backslashes become slashes before the safety check, e.g. "maps\de_x.bsp" gives
     * "maps/de_x.bsp". Names over 240 characters are also rejected.
     */
    public static String normalizeEntryName(String name) throws IOException {
        String normalized = name.replace('\\', '/');
        if (!isSafeRelativePath(normalized) || normalized.length() > 240) {
            throw new IOException("\u538b\u7f29\u5305\u542b\u4e0d\u5b89\u5168\u8def\u5f84");
        }
        return normalized;
    }

    /**
     * directory must lie strictly below root, which is first checked for being a link and then
     * canonicalised. When it does, the tree is handed to SafeTreeVisitor with argument 1.
     */
    public static void checkTree(File directory, File root) throws IOException {
        Path rootPath = canonicalNoLinks(root).toPath();
        Path absolute = directory.toPath().toAbsolutePath().normalize();
        if (absolute.startsWith(rootPath) && !absolute.equals(rootPath)) {
            Files.walkFileTree(absolute, new SafeTreeVisitor(1));
        } else {
            throw new IOException("\u5220\u9664\u76ee\u5f55\u8fb9\u754c\u65e0\u6548");
        }
    }

    /**
     * Only the given path itself is tested for being a link; links in its parent folders are
     * resolved by getCanonicalFile.
     */
    public static File canonicalNoLinks(File directory) throws IOException {
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("\u5bfc\u5165\u76ee\u5f55\u4e0d\u80fd\u662f\u7b26\u53f7\u94fe\u63a5");
        } else {
            return directory.getCanonicalFile();
        }
    }

    /**
     * Recursively adds every non-directory entry under directory to files, checking each path
     * relative to root. resolveSafe is called only for its checks, so a symbolic link or escaping
     * path throws. More than 4096 files throws, and so does an unreadable directory, because
     * listFiles then returns null.
     */
    public static void collectFiles(File root, File directory, ArrayList files) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5730\u56fe\u76ee\u5f55");
        } else {
            for (File child : children) {
                String relative = root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
                resolveSafe(canonicalNoLinks(root), relative);
                if (child.isDirectory()) {
                    collectFiles(root, child, files);
                } else {
                    files.add(child);
                    if (files.size() > 4096) {
                        throw new IOException("\u5730\u56fe\u6587\u4ef6\u8fc7\u591a");
                    }
                }
            }
        }
    }

    /**
     * Both streams use the readTrustedIndex format and are closed by it. The trusted index must
     * not be empty, and the final index must contain every trusted path. Each call resets
     * verifiedRoot, so a new index set needs a new verification.
     */
    public static synchronized void loadIndexes(InputStream trusted, InputStream all) throws IOException {
        trustedIndex = readTrustedIndex(trusted);
        finalIndex = readTrustedIndex(all);
        verifiedRoot = null;
        if (trustedIndex.isEmpty() || !finalIndex.keySet().containsAll(trustedIndex.keySet())) {
            throw new IOException("Incomplete trusted index");
        }
    }

    /**
     * Works only while the encrypted flag is set. It decrypts every name and every non-empty link
     * target, sorts the files by plain name and clears the flag, so a second call does nothing.
     */
    public static void decryptManifestNames(DepotManifest manifest, byte[] key) throws IOException {
        if (manifest.getFilenamesEncrypted()) {
            Base64.Decoder decoder = Base64.getMimeDecoder();

            for (FileData file : manifest.getFiles()) {
                file.setFileName(decryptFilename(decoder, file.getFileName(), key));
                String link = file.getLinkTarget();
                if (link != null && !link.isEmpty()) {
                    file.setLinkTarget(decryptFilename(decoder, link, key));
                }
            }

            manifest.getFiles().sort(Comparator.comparing(FileData::getFileName));
            manifest.setFilenamesEncrypted(false);
        }
    }

    /**
     * Decodes the Base64 text with the given decoder and decrypts it with decryptAes. Trailing
     * zero bytes are stripped and backslashes become slashes, e.g. "csgo\maps\x.bsp" followed by
     * zeros becomes "csgo/maps/x.bsp". Bad Base64 or a decryption error is rethrown as an
     * IOException.
     */
    public static String decryptFilename(Base64.Decoder decoder, String text, byte[] key) throws IOException {
        try {
            byte[] encrypted = decoder.decode(text);
            byte[] decrypted = decryptAes(encrypted.length, encrypted, key);
            int end = decrypted.length;

            while (end > 0 && decrypted[end - 1] == 0) {
                end--;
            }

            return new String(decrypted, 0, end, StandardCharsets.UTF_8).replace('\\', '/');
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("filename decrypt failed: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes one map from an import folder named csno_user_maps. The map id is first added to
     * deleted-maps.txt through a synced temp file and an atomic replace, so readMapRecords hides
     * the map from then on even if later removal fails. When maps remain, only the map's BSP files
     * are removed. When none remain, the whole hash directory is renamed and walked, and
     * serverconfig.vdf is kept under player-configs for a later re-import.
     */
    public static StatusFlag deleteImportedMap(File user, String selector) throws IOException {
        if (!user.getName().equals("csno_user_maps")) {
            throw new IOException("\u4ec5\u5141\u8bb8\u5220\u9664\u5bfc\u5165\u5b58\u50a8\u4e2d\u7684\u5730\u56fe");
        }
        File root = canonicalNoLinks(user);
        String mapHash = parseMapHash(selector);
        File directory = resolveChild(root, mapHash);
        checkTree(directory, root);
        ArrayList<FileSpec> files = readMapRecords(directory, mapHash, true, true);
        FileSpec file = null;

        // The loop keeps the last match; readMapRecords rejects duplicate ids, so at most one
        // record can match.
        for (FileSpec map : files) {
            if (map.name.equals(selector)) {
                file = map;
            }
        }

        if (file == null) {
            throw new IOException("\u672a\u627e\u5230\u5bfc\u5165\u5730\u56fe");
        }

        // The TreeSet keeps the rewritten list sorted and free of duplicates.
        TreeSet deleted = readDeletedMaps(directory);
        String mapId = file.mapId;
        deleted.add(mapId);
        File tmp = resolveSafe(canonicalNoLinks(directory), "deleted-" + UUID.randomUUID() + ".tmp");

        try {
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                for (Object id : deleted) {
                    output.write(((String) id + "\n").getBytes(StandardCharsets.UTF_8));
                }

                output.getFD().sync();
            }

            Files.move(tmp.toPath(), resolveSafe(canonicalNoLinks(directory), "deleted-maps.txt").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }

        // files holds only live maps, so a count of 0 means the selected map was the last. E.g.
        // with two live maps, remainingMapCount is 1 and only the BSP is removed.
        int remainingMapCount = files.size() - 1;
        File source = file.file;

        try {
            if (remainingMapCount > 0) {
                File[] children = resolveSafe(canonicalNoLinks(source), "maps").listFiles();
                Objects.requireNonNull(children);

                for (File child : children) {
                    // Matches by id, not exact name, so for id de_x both de_x.bsp and de_x(2).bsp
                    // are removed.
                    if (child.getName().toLowerCase(Locale.ROOT).endsWith(".bsp") && toMapId(child.getName()).equals(mapId)) {
                        String name = "maps/" + child.getName();
                        Files.delete(resolveSafe(canonicalNoLinks(source), name).toPath());
                    }
                }
            } else {
                File serverConfig = resolveSafe(canonicalNoLinks(source), "serverconfig.vdf");
                if (serverConfig.isFile()) {
                    // importMap copies this file back as serverconfig.vdf when the same package is
                    // imported again.
                    String relativeConfig = "player-configs/" + mapHash + ".vdf";
                    File destination = resolveSafe(canonicalNoLinks(root), relativeConfig);
                    Files.createDirectories(destination.getParentFile().toPath());
                    Files.move(serverConfig.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }

                // The directory is first renamed to delete-<uuid>, which takes it out of the
                // hash-named set that listMapEntries scans, before its contents are removed.
                String name = "delete-" + UUID.randomUUID();
                File destroyed = resolveSafe(canonicalNoLinks(root), name);
                Files.move(directory.toPath(), destroyed.toPath(), StandardCopyOption.ATOMIC_MOVE);
                // The new name is checked against the delete-<uuid> pattern before the tree walk
                // runs on it.
                if (!destroyed.getName().matches("delete-[0-9a-f-]{36}")) {
                    throw new IOException("\u5220\u9664\u4e34\u65f6\u76ee\u5f55\u65e0\u6548");
                }
                checkTree(destroyed, root);
                Files.walkFileTree(destroyed.toPath(), new SafeTreeVisitor(2));
            }
            // The flag is false on success and true when a step after the deletion record threw;
            // the record itself stays in place either way.
            return new StatusFlag(remainingMapCount, false);
        } catch (IOException e) {
            return new StatusFlag(remainingMapCount, true);
        }
    }

    /**
     * Removes a staging tree only when it lies under root and its name starts with import-. A
     * missing path returns quietly; any other path throws.
     */
    public static void cleanupImportDir(File staging, File root) throws IOException {
        Path rootPath = root.getCanonicalFile().toPath();
        Path target = staging.toPath().toAbsolutePath().normalize();
        if (target.startsWith(rootPath) && staging.getName().startsWith("import-")) {
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }

            Files.walkFileTree(target, new SafeTreeVisitor(3));
        } else {
            throw new IOException("\u4e34\u65f6\u76ee\u5f55\u8fb9\u754c\u65e0\u6548");
        }
    }

    /**
     * Returns the 64-character lowercase hex digest, read in 1 MiB blocks. importMap uses its
     * first 32 characters as the directory name.
     */
    public static String sha256Hex(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1048576];
            int read;
            while ((read = input.read(buffer)) > 0) {
                sha256.update(buffer, 0, read);
            }

            StringBuilder hex = new StringBuilder();
            for (byte b : sha256.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes two passes over the 7z archive. The first walks the entry list to normalise names,
     * count files and find a root-folder prefix; the second reads entries in order and writes each
     * file under destDir. Every entry must share the prefix, be an allowed asset, be unique
     * ignoring case, be neither a link nor a deletion, and write exactly its declared size. Output
     * above 1 GiB in total stops extraction. Decoder memory is capped at 131072 KiB, i.e. 128 MiB.
     */
    public static void extractResourcePackage(File packageFile, File destDir) throws IOException {
        try (SevenZFile archive = SevenZFile.builder().setFile(packageFile).setMaxMemoryLimitKiB(131072).get()) {
            ArrayList names = new ArrayList<>();
            String prefix = "";
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                if (!entry.isDirectory()) {
                    String entryPath = normalizeEntryName(entry.getName());
                    names.add(entryPath);
                    // The prefix comes from a BSP path containing maps/, e.g.
                    // "MyPack/maps/de_x.bsp" gives "MyPack/". With several such entries the last
                    // one decides; with none the prefix stays empty.
                    if (entryPath.toLowerCase(Locale.ROOT).endsWith(".bsp")) {
                        int location = entryPath.toLowerCase(Locale.ROOT).indexOf("maps/");
                        if (location >= 0) {
                            prefix = entryPath.substring(0, location);
                        }
                    }
                }
            }

            // The cap counts only files and is applied before any data is written.
            if (names.size() > 4096) {
                throw new IOException("\u8d44\u6e90\u5305\u6587\u4ef6\u8fc7\u591a");
            }

            // seen holds lowercased output paths.
            HashSet seen = new HashSet<>();
            byte[] buffer = new byte[65536];
            long total = 0L;

            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                String rel = normalizeEntryName(entry.getName());
                if (!prefix.isEmpty()) {
                    if (!rel.startsWith(prefix)) {
                        throw new IOException("\u8d44\u6e90\u5305\u6709\u591a\u4e2a\u6839\u76ee\u5f55");
                    }

                    rel = rel.substring(prefix.length());
                }

                // A bare top-level BSP is moved into maps/, e.g. "de_x.bsp" becomes
                // "maps/de_x.bsp".
                if (!rel.contains("/") && rel.toLowerCase(Locale.ROOT).endsWith(".bsp")) {
                    rel = "maps/" + rel;
                }
                // A map is stored under its id, as a bare map is: the launch opens maps/<id>.bsp.
                if (rel.toLowerCase(Locale.ROOT).startsWith("maps/") && rel.indexOf('/', 5) < 0
                        && rel.toLowerCase(Locale.ROOT).endsWith(".bsp")) {
                    // Example: "maps/De_X(2).bsp" loses its extension, its "(2)" suffix and its
                    // case, giving "maps/de_x.bsp". toMapId throws for ids outside a-z, 0-9, _ and
                    // -.
                    rel = "maps/" + toMapId(rel.substring(5)) + ".bsp";
                }

                // Reject deletions, reparse points and symbolic links
                boolean linkOrDelete = entry.isAntiItem();
                if (!linkOrDelete && entry.getHasWindowsAttributes()) {
                    int attributes = entry.getWindowsAttributes();
                    linkOrDelete = (attributes & 0x400) != 0 || (attributes >>> 16 & 0xf000) == 40960;
                }
                if (linkOrDelete) {
                    throw new IOException("\u8d44\u6e90\u5305\u542b\u94fe\u63a5\u6216\u5220\u9664\u64cd\u4f5c");
                }

                // Duplicates are compared lowercased, so Maps/a.vmt and maps/a.vmt cannot both be
                // written.
                if (!isAllowedAsset(rel) || !seen.add(rel.toLowerCase(Locale.ROOT))) {
                    throw new IOException("\u4e0d\u53d7\u652f\u6301\u7684\u6587\u4ef6\u6216\u91cd\u590d\u8def\u5f84\uff1a" + rel);
                }

                long size = entry.getSize();
                if (size < 0L || size > 1073741824L) {
                    throw new IOException("\u8d44\u6e90\u5305\u6587\u4ef6\u8fc7\u5927");
                }

                File output = resolveSafe(canonicalNoLinks(destDir), rel);
                output.getParentFile().mkdirs();
                long written = 0L;

                try (OutputStream outputStream = new FileOutputStream(output)) {
                    int read;
                    while ((read = archive.read(buffer)) > 0) {
                        written += read;
                        total += read;
                        // written is compared with the declared size while copying, so an entry
                        // that decodes longer than declared is stopped before the excess is
                        // written.
                        if (total > 1073741824L || written > entry.getSize()) {
                            throw new IOException("\u8d44\u6e90\u5305\u89e3\u538b\u5927\u5c0f\u8d85\u9650");
                        }

                        outputStream.write(buffer, 0, read);
                    }
                }

                // A stream shorter than its declared size is refused as well.
                if (written != entry.getSize()) {
                    throw new IOException("\u8d44\u6e90\u5305\u6587\u4ef6\u4e0d\u5b8c\u6574");
                }
            }
        }
    }

    /**
     * Like loadMap, but files are checked only for presence and size, not hashed. Extra files are
     * not looked for, and the BSP is not revalidated.
     */
    public static FileSpec findMapEntry(File user, String selector) throws IOException {
        String hash = parseMapHash(selector);
        File directory = resolveSafe(canonicalNoLinks(user), hash);
        ArrayList<FileSpec> files = readMapRecords(directory, hash, false, true);

        for (FileSpec map : files) {
            if (map.name.equals(selector)) {
                return map;
            }
        }

        throw new IOException("\u672a\u627e\u5230\u5bfc\u5165\u5730\u56fe");
    }

    /**
     * Imports a BSP map or a 7z map package into a directory named after the first 32 hex digits
     * of the file's SHA-256. Work happens in an import-<uuid> staging folder, which is renamed
     * into place only after every file is validated and listed in manifest.tsv. Any failure
     * removes the staging folder and rethrows. A package imported before is either left as is or,
     * when some of its maps were deleted, used to restore them.
     */
    public static void importMap(File user, File source, String originalName) throws IOException {
        if (source.length() < 6L || source.length() > 1073741824L) {
            throw new IOException("\u5730\u56fe\u6587\u4ef6\u5927\u5c0f\u4e0d\u53d7\u652f\u6301");
        }
        File root = canonicalNoLinks(user);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u5730\u56fe\u76ee\u5f55");
        }
        // Identical files give the same directory, so re-importing unchanged content finds it
        // already present.
        String hash = sha256Hex(source).substring(0, 32);
        File directory = resolveSafe(canonicalNoLinks(root), hash);
        // Stays empty unless the package was imported before and some of its maps were deleted.
        Set deleted = Collections.EMPTY_SET;
        if (directory.isDirectory()) {
            // The existing directory is fully rechecked first; if its files no longer match their
            // manifest, this throws instead of reusing it.
            readMapRecords(directory, hash, true, true);
            TreeSet existing = readDeletedMaps(directory);
            deleted = existing;
            // Nothing was deleted, so the package is already fully present and the import ends
            // without work.
            if (existing.isEmpty()) {
                return;
            }

            checkTree(directory, root);
        }

        File staging = resolveSafe(canonicalNoLinks(root), "import-" + UUID.randomUUID());
        // mkdirs returns false when the folder already exists, so a colliding staging name is
        // refused.
        if (!staging.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u5bfc\u5165\u4e34\u65f6\u76ee\u5f55");
        }

        File content = resolveSafe(canonicalNoLinks(staging), "content");
        content.mkdirs();

        try {
            byte[] header = new byte[6];

            try (InputStream input = new FileInputStream(source)) {
                // Files under 6 bytes were refused above; a single read returning fewer bytes
                // still throws.
                if (input.read(header) != 6) {
                    throw new IOException("\u6587\u4ef6\u4e0d\u5b8c\u6574");
                }
            }

            // These four header bytes select the plain-BSP path, where the file is copied
            // unchanged.
            if (header[0] == 86 && header[1] == 66 && header[2] == 83 && header[3] == 80) {
                // Example: the original name "De_X(1).BSP" gives maps/de_x.bsp; a name not ending
                // in .bsp is stored as maps/imported.bsp.
                String target = "maps/" + toMapId(originalName.toLowerCase(Locale.ROOT).endsWith(".bsp") ? originalName : "imported.bsp") + ".bsp";
                File output = resolveSafe(canonicalNoLinks(content), target);
                output.getParentFile().mkdirs();
                Files.copy(source.toPath(), output.toPath());
            } else {
                // Any other file must start with these three bytes and is then unpacked by
                // extractResourcePackage.
                if (header[0] != 55 || header[1] != 122 || (header[2] & 255) != 188) {
                    throw new IOException("\u8bf7\u9009\u62e9 .bsp \u5730\u56fe\u6216 .7z \u5730\u56fe\u8d44\u6e90\u5305");
                }

                extractResourcePackage(source, content);
            }

            ArrayList files = new ArrayList<>();
            collectFiles(content, content, files);
            HashSet mapIds = new HashSet<>();

            try (Writer manifest = new OutputStreamWriter(new FileOutputStream(resolveSafe(canonicalNoLinks(staging), "manifest.tsv")), StandardCharsets.UTF_8)) {
                for (Object item : files) {
                    File file = (File) item;
                    String target = content.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                    // Each BSP must sit directly in maps/, pass validateBspFile and have a
                    // distinct id. Other files get no further checks here.
                    if (target.startsWith("maps/") && target.toLowerCase(Locale.ROOT).endsWith(".bsp")) {
                        if (target.substring(5).contains("/")) {
                            throw new IOException("\u5730\u56fe\u5e94\u653e\u5728\u8d44\u6e90\u5305 maps \u6587\u4ef6\u5939\u5185");
                        }

                        validateBspFile(file);
                        if (!mapIds.add(toMapId(file.getName()))) {
                            throw new IOException("\u8d44\u6e90\u5305\u5305\u542b\u91cd\u590d\u5730\u56fe\u6807\u8bc6");
                        }
                    }
                    // Manifest lines are "<sha256>\t<length>\t<path>", the format readMapRecords
                    // expects.
                    manifest.write(sha256Hex(file) + "\t" + file.length() + "\t" + target + "\n");
                }
            }

            if (mapIds.isEmpty()) {
                throw new IOException("\u8d44\u6e90\u5305\u91cc\u6ca1\u6709 BSP \u5730\u56fe");
            }

            // Restore path: only BSPs whose ids are in the deleted list are copied into the
            // existing content folder, replacing any leftover copies.
            if (!deleted.isEmpty()) {
                File mapContent = resolveSafe(canonicalNoLinks(directory), "content");
                HashSet restoredMaps = new HashSet<>();

                for (Object item : files) {
                    File file = (File) item;
                    String target = content.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                    if (target.startsWith("maps/") && target.endsWith(".bsp") && deleted.contains(toMapId(file.getName()))) {
                        Files.copy(file.toPath(), resolveChild(mapContent, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        restoredMaps.add(toMapId(file.getName()));
                    }
                }

                // The restore must cover exactly the deleted ids. E.g. with {a, b} deleted and
                // only a in the package, this throws after a was already copied.
                if (!restoredMaps.equals(deleted)) {
                    throw new IOException("\u539f\u8d44\u6e90\u5305\u7f3a\u5c11\u5f85\u6062\u590d\u5730\u56fe");
                }

                // Deletions are not applied here, so every manifest file, restored maps included,
                // must hash correctly before the record is cleared.
                readMapRecords(directory, hash, true, false);
                File updated = resolveSafe(canonicalNoLinks(staging), "restored-maps.txt");

                // An empty, synced file replaces deleted-maps.txt, which clears every deletion at
                // once.
                try (FileOutputStream out = new FileOutputStream(updated)) {
                    out.getFD().sync();
                }

                Files.move(updated.toPath(), resolveSafe(canonicalNoLinks(directory), "deleted-maps.txt").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

                // Staging cleanup here is best effort; the restore has already succeeded.
                try {
                    cleanupImportDir(staging, root);
                } catch (IOException ignored) {
                }

                readMapRecords(directory, hash, false, true);
                return;
            }

            // A player config saved by deleteImportedMap for this hash is copied back as
            // content/serverconfig.vdf if it is no larger than 64 KiB. readMapRecords ignores that
            // file when looking for extra files.
            File serverConfig = resolveSafe(canonicalNoLinks(root), "player-configs/" + hash + ".vdf");
            if (serverConfig.isFile()) {
                if (serverConfig.length() > 65536L) {
                    throw new IOException("\u73a9\u5bb6\u914d\u7f6e\u5927\u5c0f\u65e0\u6548");
                }

                Files.copy(serverConfig.toPath(), resolveSafe(canonicalNoLinks(content), "serverconfig.vdf").toPath());
            }

            // The atomic rename publishes the new directory in one step, holding content/ and
            // manifest.tsv as readMapRecords expects.
            Files.move(staging.toPath(), directory.toPath(), StandardCopyOption.ATOMIC_MOVE);
            readMapRecords(directory, hash, false, true);
        } catch (IOException | RuntimeException e) {
            cleanupImportDir(staging, root);
            throw e;
        }
    }

    /**
     * Lists live maps from every directory named by 32 lowercase hex digits, checking sizes but
     * not hashes. Staging and delete-* folders are ignored, and a single invalid directory makes
     * the whole call throw.
     */
    public static ArrayList<FileSpec> listMapEntries(File user) throws IOException {
        File root = canonicalNoLinks(user);
        ArrayList<FileSpec> maps = new ArrayList<>();
        File[] children = root.listFiles();
        if (children != null) {
            for (File directory : children) {
                if (directory.getName().matches("[0-9a-f]{32}")) {
                    String hash = directory.getName();
                    maps.addAll(readMapRecords(resolveSafe(canonicalNoLinks(root), hash), directory.getName(), false, true));
                }
            }
        }

        return maps;
    }

    public static String toMapId(String fileName) throws IOException {
        // Drops the last four characters, then a trailing "(n)" copy suffix, then lowercases. E.g.
        // "Cs_Office(12).bsp" gives "cs_office". A name shorter than four characters makes
        // substring throw.
        String id = fileName.substring(0, fileName.length() - 4).replaceAll("\\([0-9]+\\)$", "").toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_\\-]{1,64}")) {
            throw new IOException("\u5730\u56fe\u540d\u9700\u8981\u82f1\u6587\u3001\u6570\u5b57\u3001\u4e0b\u5212\u7ebf\u6216\u77ed\u6a2a\u7ebf");
        } else {
            return id;
        }
    }

    /**
     * Compares the length first, so a wrong-size file is rejected without hashing, then compares
     * the lowercase SHA-1 hex with the index hash. The caller's buffer is reused for reading.
     */
    public static boolean matchesEntry(File file, NamedSize entry, byte[] buffer) throws IOException {
        if (!file.isFile() || file.length() != entry.size) {
            return false;
        } else {
            try (InputStream input = new FileInputStream(file)) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (read > 0) {
                        sha1.update(buffer, 0, read);
                    }
                }

                StringBuilder hex = new StringBuilder(40);

                for (byte b : sha1.digest()) {
                    // Writes two hex digits per byte, high nibble first, giving the 40 lowercase
                    // characters readTrustedIndex requires.
                    hex.append(Character.forDigit(b >>> 4 & 15, 16));
                    hex.append(Character.forDigit(b & 15, 16));
                }

                return entry.hash.equals(hex.toString());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * E.g. "\csgo\x.txt" becomes "csgo/x.txt"; no other checks are made.
     */
    public static String normalizeDepotPath(String path) {
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    // Adler-32 with both sums starting at zero.
    public static int adler32(int length, byte[] data) {
        // Example: for bytes {1, 2}, sum goes 1 then 3 and sumOfSums 1 then 4, giving 0x00040003.
        // Both sums are reduced mod 65521 after each block of at most 5552 bytes, the zlib block
        // size that keeps them within 32 bits between reductions.
        long sum = 0L;
        int offset = 0;
        long sumOfSums = 0L;
        while (offset < length) {
            int block = Math.min(5552, length - offset);
            for (int k = 0; k < block; k++) {
                sum += data[offset] & 0xff;
                sumOfSums += sum;
                offset++;
            }
            sum %= 65521L;
            sumOfSums %= 65521L;
        }
        return (int) (sumOfSums << 16 | sum);
    }

    public static String parseMapHash(String selector) throws IOException {
        // The selector is "<32 lowercase hex>:<map id>", and the returned hex is the directory
        // name importMap creates and FileSpec names start with.
        if (selector == null || !selector.matches("[0-9a-f]{32}:[a-z0-9_\\-]{1,64}")) {
            throw new IOException("\u5730\u56fe\u6807\u8bc6\u65e0\u6548");
        }
        return selector.substring(0, 32);
    }

    /**
     * Allow list for imported map content. Map icons under materials/panorama/images/map_icons
     * pass first. Other paths under panorama/, cfg/, bin/, addons/, the weapon and player model
     * folders and materials/panorama/ are refused. Remaining paths are accepted by folder and
     * extension, e.g. materials/x.vtf, models/x.mdl, sound/x.ogg or maps/x.nav, plus a few
     * top-level names. Because cfg/x.cfg is refused here, validateBspFile allows the map's own
     * config separately.
     */
    public static boolean isAllowedAsset(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.matches("materials/panorama/images/map_icons/(screenshots/(1080p|360p)/)?[a-z0-9_\\-]+\\.(png|jpg|dds)$")) {
            return true;
        }
        if (!lower.startsWith("panorama/") && !lower.startsWith("cfg/") && !lower.startsWith("bin/") && !lower.startsWith("addons/")
                && !lower.startsWith("models/weapons/") && !lower.startsWith("models/player/")
                && !lower.startsWith("materials/models/weapons/") && !lower.startsWith("materials/models/player/")
                && !lower.startsWith("materials/models/custom_player/") && !lower.startsWith("materials/panorama/")) {
            if (lower.startsWith("resource/")) {
                return lower.startsWith("resource/overviews/") && lower.matches(".*\\.(txt|dds|png|jpg)$");
            }
            if (lower.startsWith("scripts/")) {
                return lower.startsWith("scripts/vscripts/") && lower.endsWith(".nut");
            }
            if (lower.matches("sp(_hdr)?_[0-9]+\\.vhv")) {
                return true;
            }
            if (lower.startsWith("maps/cfg/")) {
                return lower.endsWith(".cfg");
            }
            if (lower.startsWith("maps/")) {
                return lower.matches(".*\\.(bsp|nav|ain|txt|kv)$");
            }
            if (lower.startsWith("materials/")) {
                return lower.matches(".*\\.(vmt|vtf|png|jpg|tga|dds)$");
            }
            if (lower.startsWith("models/")) {
                return lower.matches(".*\\.(mdl|vtx|vvd|phy)$");
            }
            if (lower.startsWith("sound/")) {
                return lower.matches(".*\\.(wav|mp3|ogg)$");
            }
            if (lower.matches("stringtable_dictionary(_xbox)?\\.(dct|dat)")) {
                return true;
            }
            if (lower.startsWith("particles/")) {
                return lower.matches("particles/[a-z0-9_\\-/]+\\.pcf$");
            }
            return lower.equals("readme.txt") || lower.equals("license.txt");
        }
        return false;
    }

    /**
     * Marks player-owned paths, which verifyResources skips and the overlay does not overwrite.
     * The two autoexec.cfg files are never player files. Other files in the cfg and config folders
     * are, when they end in cfg, vcfg, txt, vdf, json or dat. Elsewhere a fixed list of save, log,
     * screenshot and state paths applies. E.g. csgo/cfg/config.cfg gives true and
     * csgo/cfg/autoexec.cfg gives false.
     */
    public static boolean isPlayerFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.equals("csgo/cfg/autoexec.cfg") && !lower.equals("platform/cfg/autoexec.cfg")) {
            if (!lower.startsWith("csgo/cfg/") && !lower.startsWith("platform/cfg/") && !lower.startsWith("platform/config/")) {
                return lower.startsWith("save/") || lower.startsWith("csgo/save/") || lower.startsWith("csgo/screenshots/")
                        || lower.startsWith("screenshots/") || lower.startsWith("csgo/logs/") || lower.startsWith("logs/")
                        || lower.startsWith("csgo/results/") || lower.equals("csgo/modelsounds.cache")
                        || lower.equals("csgo/stats.txt") || lower.matches("csgo/condump[0-9]+\\.txt")
                        || lower.matches("csgo/[^/]+\\.(dem|log)") || lower.matches("csgo/maps/graphs/[^/]+\\.ain")
                        || lower.equals("csgo/demoheader.tmp") || lower.equals("csgo/voice_ban.dt")
                        || lower.equals("csgo/ugc_collection_cache.txt") || lower.equals("zennoro_uicursor")
                        || lower.equals("engine.txt") || lower.equals("console.log") || lower.equals("zennoro_cmd.txt")
                        || lower.equals("dxvk_rule.conf") || lower.equals(".zennoro_assets.properties")
                        || lower.equals(".zennoro_assets.files");
            }
            return lower.matches(".*\\.(cfg|vcfg|txt|vdf|json|dat)$");
        }
        return false;
    }

    /**
     * Decrypts length bytes of data, picks the decoder from the leading bytes and decompresses
     * into output. It returns the byte count only after it matches both the chunk's uncompressed
     * length and its zero-seeded Adler-32 sum. format[0] receives the container name, or up to
     * four leading bytes in hex when the container is unknown, before decompression starts, so
     * callers see it even when this throws.
     */
    public static int decompressChunk(ChunkData chunk, byte[] data, int length, byte[] output, byte[] key, String[] format) throws IOException {
        byte[] decrypted;
        try {
            decrypted = decryptAes(length, data, key);
        } catch (GeneralSecurityException e) {
            throw new IOException("chunk decrypt failed (wrong key or truncated): " + e.getMessage(), e);
        }

        String container;
        if (decrypted.length >= 4 && decrypted[0] == 86 && decrypted[1] == 83 && decrypted[2] == 90 && decrypted[3] == 97) {
            container = "VSZa";
        } else if (decrypted.length >= 3 && decrypted[0] == 86 && decrypted[1] == 90 && decrypted[2] == 97) {
            container = "VZa";
        } else if (decrypted.length >= 4 && decrypted[0] == 80 && decrypted[1] == 75 && decrypted[2] == 3 && decrypted[3] == 4) {
            container = "PK";
        } else {
            StringBuilder hex = new StringBuilder();
            for (int k = 0; k < Math.min(4, decrypted.length); k++) {
                hex.append(String.format("%02x", decrypted[k] & 0xff));
            }
            container = hex.toString();
        }
        format[0] = container;

        int size;
        switch (container) {
            case "PK":
                size = ZipUtil.decompress(new MemoryStream(decrypted), output, false);
                break;
            case "VZa":
                size = VZipUtil.decompress(new MemoryStream(decrypted), output, false);
                break;
            case "VSZa":
                try {
                    size = VZstdUtil.decompress(decrypted, output, false);
                } catch (NoClassDefFoundError e) {
                    throw new IOException("zstd chunk but zstd-jni is not bundled", e);
                }
                break;
            default:
                throw new IOException("unknown chunk container ".concat(container));
        }

        if (size != chunk.getUncompressedLength()) {
            throw new IOException("chunk size " + size + " != manifest " + chunk.getUncompressedLength());
        }
        int checksum = adler32(size, output);
        if (checksum != chunk.getChecksum()) {
            throw new IOException(String.format("chunk checksum %08x != manifest %08x", checksum,
                    chunk.getChecksum()));
        }
        return size;
    }

    /**
     * Parses "<sha1>\t<size>\t<path>" lines, skipping blank lines and lines starting with #.
     * Splitting with limit 3 lets a path contain tabs; only isSafeRelativePath limits it. A bad
     * hash, unsafe path, unparsable or negative size, or repeated path throws. The returned map is
     * unmodifiable, keeps file order, and the stream is closed on return.
     */
    public static Map readTrustedIndex(InputStream input) throws IOException {
        LinkedHashMap index = new LinkedHashMap();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\t", 3);
                    if (fields.length != 3 || !fields[0].matches("[0-9a-f]{40}") || !isSafeRelativePath(fields[2])) {
                        throw new IOException("Invalid trusted index");
                    }

                    long expectedSize;
                    try {
                        expectedSize = Long.parseLong(fields[1]);
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid trusted size", e);
                    }

                    if (expectedSize < 0L || index.put(fields[2], new NamedSize(expectedSize, fields[0])) != null) {
                        throw new IOException("Duplicate trusted entry");
                    }
                }
            }
        }

        return Collections.unmodifiableMap(index);
    }

    /**
     * Reads directory/manifest.tsv and returns one record per live map, named "<hash>:<id>" with
     * the content folder as its file. Each listed file must exist with its listed size, and when
     * verifyContent is set its SHA-256 must match too. When applyDeleted is set, BSPs whose ids
     * appear in deleted-maps.txt are skipped. Any invalid, duplicate or missing entry throws, as
     * does a manifest of more than 4096 lines.
     */
    public static ArrayList<FileSpec> readMapRecords(File directory, String hash, boolean verifyContent, boolean applyDeleted) throws IOException {
        File content = resolveChild(directory, "content");
        ArrayList<FileSpec> maps = new ArrayList<>();
        HashSet recorded = new HashSet<>();
        Set deleted = applyDeleted ? readDeletedMaps(directory) : Collections.EMPTY_SET;
        HashSet deletedPaths = new HashSet<>();
        HashSet mapIds = new HashSet<>();
        int count = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(resolveSafe(canonicalNoLinks(directory),
                "manifest.tsv")), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 3);
                if (fields.length != 3 || !fields[0].matches("[0-9a-f]{64}") || !isAllowedAsset(fields[2]) || ++count > 4096) {
                    throw new IOException("\u5730\u56fe\u8bb0\u5f55\u65e0\u6548");
                }
                if (!recorded.add(fields[2].toLowerCase(Locale.ROOT))) {
                    throw new IOException("\u5730\u56fe\u8bb0\u5f55\u5b58\u5728\u91cd\u590d\u8def\u5f84");
                }
                File file = resolveChild(content, fields[2]);
                long size;
                try {
                    size = Long.parseLong(fields[1]);
                } catch (NumberFormatException e) {
                    throw new IOException(e);
                }

                boolean isMap = fields[2].startsWith("maps/") && fields[2].endsWith(".bsp");
                // The id comes from the file name through toMapId, the same form that
                // deleted-maps.txt stores.
                String mapId = isMap ? toMapId(file.getName()) : "";
                if (isMap) {
                    if (fields[2].substring(5).contains("/") || !mapIds.add(mapId)) {
                        throw new IOException("\u5730\u56fe\u8bb0\u5f55\u65e0\u6548");
                    }
                    // Deleted maps are noted but not checked, so their BSP may already be gone
                    // from disk.
                    if (deleted.contains(mapId)) {
                        deletedPaths.add(fields[2].toLowerCase(Locale.ROOT));
                        continue;
                    }
                }

                if (!file.isFile() || file.length() != size || verifyContent && !sha256Hex(file).equals(fields[0])) {
                    throw new IOException("\u5730\u56fe\u8d44\u6e90\u5df2\u4fee\u6539\u6216\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
                }
                if (isMap) {
                    maps.add(new FileSpec(hash + ":" + mapId, mapId, content));
                }
            }
        }

        // Every id in deleted-maps.txt must name a BSP in this manifest; an unknown id throws.
        if (!mapIds.containsAll(deleted)) {
            throw new IOException("\u5220\u9664\u8bb0\u5f55\u5305\u542b\u672a\u77e5\u5730\u56fe");
        }

        if (verifyContent) {
            ArrayList<File> files = new ArrayList<>();
            collectFiles(content, content, files);
            // Deleted BSPs are dropped from both sides, so a deleted map whose file remains is
            // neither required nor counted as extra.
            recorded.removeAll(deletedPaths);
            files.removeIf(file -> deletedPaths.contains(content.toPath().relativize(file.toPath()).toString()
                    .replace(File.separatorChar, '/').toLowerCase(Locale.ROOT)));
            // The player server config kept beside the content is not listed in the manifest
            files.removeIf(file -> content.toPath().relativize(file.toPath()).toString().equals("serverconfig.vdf"));
            // Duplicates were rejected above, so equal counts plus the containment check below
            // mean disk and manifest hold the same paths, compared lowercased.
            if (files.size() != recorded.size()) {
                throw new IOException("\u5730\u56fe\u8d44\u6e90\u542b\u989d\u5916\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
            }
            for (File file : files) {
                if (!recorded.contains(content.toPath().relativize(file.toPath()).toString()
                        .replace(File.separatorChar, '/').toLowerCase(Locale.ROOT))) {
                    throw new IOException("\u5730\u56fe\u8d44\u6e90\u542b\u672a\u8bb0\u5f55\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
                }
            }
        }
        return maps;
    }

    /**
     * Returns the sorted ids in deleted-maps.txt, or an empty set when the file does not exist.
     * Each line must be a valid map id and appear only once. More than 4096 ids, a path that is
     * not a regular file, or an oversized file throws. 266240 bytes is 4096 × 65: the maximum
     * count of 64-character ids, each with a newline.
     */
    public static TreeSet readDeletedMaps(File directory) throws IOException {
        TreeSet deleted = new TreeSet<>();
        File file = resolveChild(directory, "deleted-maps.txt");
        if (!file.exists()) {
            return deleted;
        }
        if (!file.isFile() || file.length() > 266240L) {
            throw new IOException("\u5220\u9664\u8bb0\u5f55\u65e0\u6548");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.matches("[a-z0-9_\\-]{1,64}") || !deleted.add(line) || deleted.size() > 4096) {
                    throw new IOException("\u5220\u9664\u8bb0\u5f55\u65e0\u6548");
                }
            }
        }
        return deleted;
    }

    /**
     * A missing file is only logged. A directory in its place throws without deleting anything,
     * and a file that cannot be deleted throws.
     */
    public static void removeCorruptFile(File root, String resourcePath, ProgressListener listener) throws IOException {
        File file = resolveSafe(root, resourcePath);
        if (file.exists() && !file.isFile()) {
            throw new IOException("Expected file replaced by directory: " + resourcePath);
        } else if (file.exists() && !file.delete()) {
            throw new IOException("Cannot remove corrupt resource: " + resourcePath);
        } else {
            listener.onMessage("CSNO_RESOURCE removed corrupt " + resourcePath);
        }
    }

}
