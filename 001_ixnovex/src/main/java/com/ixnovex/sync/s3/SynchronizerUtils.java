package com.ixnovex.sync.s3;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The S3 synchronizer's state on this machine. Each backed-up folder is a link in the "Amazon"
 * folder of the server root (a symbolic link or a ".lnk", with a ".linkto" file beside it holding
 * the path linked to); a folder of the backup that no link here stands for is a plain folder there
 * until a sync restores it. The properties of each backed-up file (hashes at the last sync, delete
 * marks) live in a file under the property root, at the file's key: the link's name, then the
 * file's path below the folder linked to.
 */
public class SynchronizerUtils {

    /** The folder of the per-file property files, in the application's preferences. */
    public static File propertyroot;

    /** The names of the links in the Amazon folder: the backed-up folders. */
    public static List<String> backedup = new CopyOnWriteArrayList<String>();

    /** The names of the folders in the backup that no link here stands for. */
    public static List<String> needsSync = new CopyOnWriteArrayList<String>();

    /** The folder each backed-up name links to. */
    private static Map<String,File> targets = new LinkedHashMap<String,File>();

    public static File getPropertyRoot() {
        return propertyroot;
    }

    /**
     * The Amazon folder of the server root, which holds the links.
     */
    public static File getServiceFolder() {
        return new File(RestletUtil.getServerRootDirectory(), "Amazon");
    }

    /**
     * The property file of a file, its folder made: a file under the property root is its own;
     * one under the Amazon folder, or under the innermost backed-up folder holding it, is at its
     * key; any other at its server path.
     */
    public static File getPropertyFile(File file) {
        if (relative(propertyroot, file) != null) {
            return file;
        }
        String key = relative(getServiceFolder(), file);
        File folder = null;
        for (Map.Entry<String,File> e : targets.entrySet()) {
            String rel = relative(e.getValue(), file);
            if (key == null && rel != null || folder != null && rel != null && e.getValue().getPath().length() > folder.getPath().length()) {
                folder = e.getValue();
                key = e.getKey() + "/" + rel;
            }
        }
        File props = new File(propertyroot, key != null ? key : RestletUtil.getServerPathOf(file));
        props.getParentFile().mkdirs();
        return props;
    }

    /**
     * The folder a link (or its ".lnk") stands for, read from its ".linkto" file or else from the
     * link itself; a file that is no link is returned as it is.
     */
    public static File getResolvedFile(File link) throws IOException {
        String name = link.getName();
        if (name.endsWith(".lnk")) {
            name = name.substring(0, name.length() - 4);
        }
        File linkto = new File(link.getParentFile(), name + ".linkto");
        if (linkto.isFile()) {
            return new File(new String(Files.readAllBytes(linkto.toPath()), "UTF-8").trim());
        }
        File resolved = FileUtil.resolveAliasFile(link);
        return resolved == link ? link : new File(resolved.getPath());
    }

    /**
     * The backed-up names, as a list of their own.
     */
    public static ArrayList<String> getBackedupFiles() throws IOException {
        refresh();
        return new ArrayList<String>(backedup);
    }

    /**
     * Read the backed-up names and their folders from the links in the Amazon folder.
     */
    public static synchronized void refresh() throws IOException {
        if (RestletUtil.getServerRootDirectory() == null) {
            return;
        }
        Map<String,File> links = new LinkedHashMap<String,File>();
        File[] files = FileUtil.listFiles(getServiceFolder());
        for (File f : files != null ? files : new File[0]) {
            String name = f.getName();
            if (name.endsWith(".linkto")) {
                continue;
            }
            File target = getResolvedFile(f);
            if (!target.equals(f)) {
                links.put(name.endsWith(".lnk") ? name.substring(0, name.length() - 4) : name, target);
            }
        }
        targets = links;
        backedup = new CopyOnWriteArrayList<String>(links.keySet());
    }

    /**
     * The path of a file below a folder, with '/' between names, or null if it is not below it.
     */
    static String relative(File dir, File file) {
        Path d = dir.toPath().toAbsolutePath().normalize();
        Path f = file.toPath().toAbsolutePath().normalize();
        return f.startsWith(d) ? d.relativize(f).toString().replace(File.separatorChar, '/') : null;
    }

    static {
        try {
            propertyroot = new File(Platform.getPlatform().getApplicationPrefsDirectory(), "S3Sync");
            FileUtil.mkdirs(propertyroot);
            refresh();
        } catch (IOException e) {
            throw new Error(e);
        }
    }
}
