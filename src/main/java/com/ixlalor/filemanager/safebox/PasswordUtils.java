/*
 * Stores and checks the safe-box password as a salted hash in a file named passwd inside the
 * current storage location's safe directory. savePassword and checkPassword both go through
 * computeHash, which appends "|" and the app's Base64 signing certificate to the password, takes
 * SHA-256 and Base64-encodes the digest; the file holds that hash on its first line. Because the
 * salt comes from the signing certificate, a stored hash only matches while the app keeps the same
 * signature. Resolving the file path creates the safe directory if it is missing, even for reads
 * and deletes.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.ixlalor.filemanager.safebox.storage.StorageLocation;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordUtils {
    /**
     * The flag value fixes the exact text form of stored hashes; changing it makes every existing
     * passwd file stop matching.
     */
    private static String toBase64(byte[] hash) {
        return Base64.encodeToString(hash, 11);
    }

    /**
     * Yields null when the platform lacks the algorithm, which digestBytes passes on as a null
     * result.
     */
    private static MessageDigest getDigest(String algorithm) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
        }
        return md;
    }

    public static boolean hasCustomFingerprintSupport() {
        boolean hasSupported = SystemUtils.isOpFeatureSupported("OP_FEATURE_SUPPORT_CUSTOM_FINGERPRINT");
        return hasSupported;
    }

    /**
     * Returns false both when no file exists and when deletion fails; looking up the path still
     * creates the safe directory.
     */
    public static boolean deletePasswordFile(Context context) {
        File passwordFile = getPasswordFile(context);
        if (!passwordFile.exists()) {
            return false;
        }
        return passwordFile.delete();
    }

    /**
     * Empty input and an empty computed hash are rejected before any file read. A missing or
     * unreadable file makes readPassword return null, and equals(null) is false, so with no stored
     * password every check fails.
     */
    public static boolean checkPassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        String hashedPassword = computeHash(context, password);
        if (TextUtils.isEmpty(hashedPassword)) {
            return false;
        }
        boolean result = hashedPassword.equals(readPassword(context));
        Logger.logInfo("PasswordUtils checkPassword result = " + result);
        return result;
    }

    /**
     * Three outcomes: null input gives an empty array, a missing algorithm gives null, and an
     * encoding or digest failure gives an empty array. An empty array Base64-encodes to an empty
     * string, which checkPassword treats as a failed check.
     */
    private static byte[] digestBytes(String s, String algorithm) {
        if (s == null) {
            return new byte[0];
        }
        MessageDigest digest = getDigest(algorithm);
        if (digest == null) {
            return null;
        }
        try {
            return digest.digest(s.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Creates the directory tree on first use so savePassword can open the file for writing; if
     * creation fails, later opens of the returned file throw IOException.
     */
    private static File getPasswordFileIn(Context context, StorageLocation location) {
        File safeDirectory = new File(location.getSafeDirectory(context));
        if (!safeDirectory.exists()) {
            safeDirectory.mkdirs();
        }
        return new File(safeDirectory, "passwd");
    }

    private static String getSignatureString(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return Base64.encodeToString(pm.getPackageInfo(context.getPackageName(), 64).signatures[0].toByteArray(), 2);
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback salt when the own package info cannot be read
            return "SIGNATURE_FALLBACK_PLACEHOLDER";
        }
    }

    /**
     * For password "1234" the digested text is "1234|" followed by the Base64 signature. An empty
     * password short-circuits to an empty string, so saving an empty password writes an empty
     * file.
     */
    private static String computeHash(Context context, String password) {
        return (TextUtils.isEmpty(password)) ? "" : hashPassword(password + "|" + getSignatureString(context));
    }

    private static String hashPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        byte[] hashedPassword = digestBytes(password, "SHA-256");
        return (hashedPassword != null) ? toBase64(hashedPassword) : null;
    }

    /**
     * Only the first line is returned, so a trailing newline does not affect comparison; an empty
     * file makes readLine return null, and any IOException, including a missing file, also yields
     * null.
     */
    public static String readPasswordFile(Context context, StorageLocation location) {
        File passwordFileIn = getPasswordFileIn(context, location);
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(passwordFileIn), "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            return bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static String readPassword(Context context) {
        return readPasswordFile(context, StorageLocations.getCurrent());
    }

    private static File getPasswordFile(Context context) {
        return getPasswordFileIn(context, StorageLocations.getCurrent());
    }

    /**
     * Truncates the file (append false) and writes the salted hash. Unlike writeRawPassword, an
     * I/O failure is rethrown as RuntimeException, after finally has flushed and closed the
     * writer.
     */
    public static void savePassword(Context ctx, String password) {
        File file = getPasswordFile(ctx);
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "utf-8");
            outputStreamWriter.write(computeHash(ctx, password));
            outputStreamWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to save password", e);
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                } catch (IOException e) {
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes the given text verbatim, with no salt or hashing, and only logs I/O errors.
     * checkPassword succeeds afterwards only if this text already equals the computeHash output
     * for the password being checked.
     */
    public static void writeRawPassword(Context context, String password) {
        File file = getPasswordFile(context);
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "utf-8");
            outputStreamWriter.write(password);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                } catch (IOException e) {
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
