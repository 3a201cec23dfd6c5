// Stand-in for com.p7zip.util.UnCompress7ZipUtils, the JNI wrapper of the native p7zip command line, which
// can't be had. It reads the same commands ("7z l|x|t 'archive' '-odir' '-ppass' '-i!entry' -aoa -r") and
// hands the 7z work on to commons-compress (SevenZFile). Exit codes as 7z: 0 done, 2 fatal error.
package com.p7zip.util;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class UnCompress7ZipUtils {
    private static final int RESULT_OK = 0;
    private static final int RESULT_FATAL = 2;
    private static volatile Object helper;

    private UnCompress7ZipUtils() {
    }

    public static void setHelper(Object value) {
        helper = value;
    }

    public static Object getHelper() {
        return helper;
    }

    /**
     * "7z x" extracts, "7z t" tests every entry (a wrong password fails); returns the 7z exit code.
     */
    public static int executeCommand(String command) {
        Command cmd = Command.parse(command);
        // Only the x and t verbs run here, and an unknown verb gives exit code 2; the native 7z
        // also takes other verbs, such as e (extract without folder paths), and answers a command
        // line it can't parse with exit code 7.
        if (cmd.archive == null || !("x".equals(cmd.verb) || "t".equals(cmd.verb))) {
            return RESULT_FATAL;
        }
        try (SevenZFile file = open(cmd)) {
            long total = 0;
            for (SevenZArchiveEntry entry : file.getEntries()) {
                total += entry.hasStream() ? entry.getSize() : 0;
            }
            long done = 0;
            byte[] buffer = new byte[8192];
            File outDir = cmd.outDir == null ? null : new File(cmd.outDir);
            SevenZArchiveEntry entry;
            while ((entry = file.getNextEntry()) != null) {
                boolean extract = "x".equals(cmd.verb) && cmd.isIncluded(entry.getName());
                File target = extract ? new File(outDir, entry.getName()) : null;
                if (target != null && !target.getCanonicalPath().startsWith(outDir.getCanonicalPath())) {
                    return RESULT_FATAL;
                }
                if (entry.isDirectory()) {
                    if (target != null && !target.isDirectory() && !target.mkdirs()) {
                        return RESULT_FATAL;
                    }
                    continue;
                }
                OutputStream out = null;
                try {
                    if (target != null) {
                        File parent = target.getParentFile();
                        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                            return RESULT_FATAL;
                        }
                        out = new FileOutputStream(target);
                    }
                    int read;
                    while ((read = file.read(buffer)) > 0) {
                        if (out != null) {
                            out.write(buffer, 0, read);
                        }
                        done += read;
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                if (total > 0) {
                    reportProgress((int) (done * 100 / total));
                }
            }
            return RESULT_OK;
        } catch (IOException | RuntimeException e) {
            return RESULT_FATAL;
        }
    }

    /**
     * "7z l": four values an entry (name, "1" for a folder, "1" when encrypted, size), or two values
     * (exit code, message) when the archive can't be listed, such as when its headers need a password.
     */
    public static List<Object> getRarInfoList(String command) {
        Command cmd = Command.parse(command);
        List<Object> result = new ArrayList<>();
        try (SevenZFile file = open(cmd)) {
            SevenZArchiveEntry entry;
            while ((entry = file.getNextEntry()) != null) {
                result.add(entry.getName());
                result.add(entry.isDirectory() ? "1" : "0");
                result.add(isEncrypted(file, entry) ? "1" : "0");
                result.add(String.valueOf(entry.getSize()));
            }
        } catch (IOException | RuntimeException e) {
            result.clear();
            result.add(String.valueOf(RESULT_FATAL));
            result.add(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * Only the 7z format opens here, through commons-compress; the native 7z also reads zip, tar
     * and other archive formats, which here fail with exit code 2 or a failed listing.
     */
    private static SevenZFile open(Command cmd) throws IOException {
        File archive = new File(cmd.archive == null ? "" : cmd.archive);
        return cmd.password == null ? new SevenZFile(archive) : new SevenZFile(archive, cmd.password.toCharArray());
    }

    /** An entry is encrypted when its data can't be read without a password or is read through AES. */
    private static boolean isEncrypted(SevenZFile file, SevenZArchiveEntry entry) throws IOException {
        if (!entry.hasStream() || entry.getSize() == 0) {
            return false;
        }
        try {
            file.read(new byte[1], 0, 1);
        } catch (PasswordRequiredException e) {
            return true;
        }
        Iterable<? extends SevenZMethodConfiguration> methods = entry.getContentMethods();
        if (methods != null) {
            for (SevenZMethodConfiguration method : methods) {
                if (method.getMethod() == SevenZMethod.AES256SHA256) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reportProgress(int progress) {
        Object target = helper;
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod("reportProgress", int.class);
            method.invoke(target, progress);
        } catch (ReflectiveOperationException ignored) {
            // A helper without reportProgress takes no progress.
        }
    }

    private static final class Command {
        String verb;
        String archive;
        String outDir;
        String password;
        final List<String> includes = new ArrayList<>();

        static Command parse(String line) {
            Command cmd = new Command();
            List<String> tokens = new ArrayList<>();
            StringBuilder token = null;
            boolean quoted = false;
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                    if (token == null) {
                        token = new StringBuilder();
                    }
                } else if (c == ' ' && !quoted) {
                    if (token != null) {
                        tokens.add(token.toString());
                        token = null;
                    }
                } else {
                    if (token == null) {
                        token = new StringBuilder();
                    }
                    token.append(c);
                }
            }
            if (token != null) {
                tokens.add(token.toString());
            }
            // tokens[0] is "7z"
            for (int i = 1; i < tokens.size(); i++) {
                // Switches other than -o, -p and -i! (such as -aoa and -r) are skipped without
                // effect; existing files are still replaced, since FileOutputStream truncates
                // them.
                String t = tokens.get(i);
                if (cmd.verb == null) {
                    cmd.verb = t;
                } else if (t.startsWith("-o")) {
                    cmd.outDir = t.substring(2);
                } else if (t.startsWith("-p")) {
                    cmd.password = t.substring(2);
                } else if (t.startsWith("-i!")) {
                    cmd.includes.add(trimSlash(t.substring(3)));
                } else if (!t.startsWith("-") && cmd.archive == null) {
                    cmd.archive = t;
                }
            }
            return cmd;
        }

        /**
         * An -i! filter here matches only an exact entry path or a folder with all below it; 7z
         * also takes wildcards such as *.txt in these filters, which here match only an entry of
         * that literal name.
         */
        boolean isIncluded(String name) {
            if (includes.isEmpty()) {
                return true;
            }
            String entry = trimSlash(name);
            for (String include : includes) {
                if (entry.equals(include) || entry.startsWith(include + "/")) {
                    return true;
                }
            }
            return false;
        }

        private static String trimSlash(String path) {
            String result = path.replace('\\', '/');
            while (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
    }
}
