/*
 * Reads a version of the form major.minor.patch-appendage from version.txt into static fields,
 * then loops on a Swing option dialog that raises or lowers each number or replaces the appendage.
 * Each button press changes the fields and shows the dialog again. Closing the dialog writes the
 * result to version.txt, to the "1.8-latest" entry under "promos" in version-check.json, and to
 * the version lines of build.gradle, skipping any of these files that does not exist. parseVersion
 * must run before getVersion, or the appendage prints as "null".
 */
package com.briroza.versionupdater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class Main {
    /**
     * Relative paths, so all three files are looked up in the working directory.
     */
    private static final String buildfilepath = "build.gradle";
    private static final String versioncheckfilepath = "version-check.json";
    private static final String versionfilepath = "version.txt";
    /**
     * Shared by parseVersion, the dialog loop and getVersion.
     */
    private static int major = 0;
    private static int minor = 0;
    private static int patch = 0;
    private static String appendage;

    public static void main(String[] args) throws IOException, NumberFormatException {
        File buildfile = new File(buildfilepath);
        File versioncheckfile = new File(versioncheckfilepath);
        File versionfile = new File(versionfilepath);
        try (Scanner scanner = new Scanner(versionfile)) {
            // Reads the whole first line, so an appendage may hold spaces. A missing file or an
            // empty file throws here, before any dialog appears.
            parseVersion(scanner.nextLine());
        }
        while (true) {
            int input = JOptionPane.showOptionDialog(null, "Current version: " + getVersion(), "Version Updater",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{
                    "+ major",
                    "- major",
                    "+ minor",
                    "- minor",
                    "+ patch",
                    "- patch",
                    "Change appendage"
            }, 0);
            // A button's result is its index in the options array, so 0 is "+ major" and 6 is
            // "Change appendage".
            switch (input) {
                // Closing the dialog writes the new version to the files that exist
                case JOptionPane.CLOSED_OPTION -> {
                    if (versionfile.exists()) {
                        versionfile.delete();
                        versionfile.createNewFile();
                        try (FileWriter writer = new FileWriter(versionfile)) {
                            writer.write(getVersion());
                        }
                    }
                    if (versioncheckfile.exists()) {
                        // The file needs a "promos" object or getJSONObject throws; by then
                        // version.txt has already been rewritten.
                        JSONObject obj = new JSONObject(readFile(versioncheckfilepath, StandardCharsets.UTF_8));
                        obj.getJSONObject("promos").put("1.8-latest", getVersion());
                        versioncheckfile.delete();
                        versioncheckfile.createNewFile();
                        try (FileWriter writer = new FileWriter(versioncheckfile, StandardCharsets.UTF_8)) {
                            // Writes with an indent of four spaces per level.
                            obj.write(writer, 4, 0);
                        }
                    }
                    if (buildfile.exists()) {
                        StringBuilder output = new StringBuilder();
                        // Lines are rebuilt with the platform separator, so the rewritten file
                        // ends with one even if the old file did not.
                        String buildstring = "version = " + "\"" + getVersion() + "\"" + System.lineSeparator();
                        try (Scanner scanner = new Scanner(buildfile)) {
                            while (scanner.hasNextLine()) {
                                String text = scanner.nextLine() + System.lineSeparator();
                                // Matches any line starting at column zero with "version", so a
                                // line such as "versionName = ..." is replaced too; indented lines
                                // are kept as they are.
                                if (text.startsWith("version")) {
                                    output.append(buildstring);
                                } else {
                                    output.append(text);
                                }
                            }
                        }
                        buildfile.delete();
                        buildfile.createNewFile();
                        try (FileWriter writer = new FileWriter(buildfile)) {
                            writer.write(output.toString());
                        }
                    }
                    return;
                }
                // Raising major resets the lower parts, e.g. 1.4.7-x becomes 2.0.0-x.
                case 0 -> {
                    major++;
                    minor = 0;
                    patch = 0;
                }
                // Clamping keeps major at zero, e.g. 0.3.2-x becomes 0.0.0-x.
                case 1 -> {
                    major--;
                    major = clampAtZero(major);
                    minor = 0;
                    patch = 0;
                }
                case 2 -> {
                    minor++;
                    patch = 0;
                }
                case 3 -> {
                    minor--;
                    minor = clampAtZero(minor);
                    patch = 0;
                }
                case 4 -> patch++;
                case 5 -> {
                    patch--;
                    patch = clampAtZero(patch);
                }
                case 6 -> {
                    // Cancel returns null and keeps the old appendage; an empty entry is kept and
                    // gives "1.2.3-".
                    String entered = JOptionPane.showInputDialog("Enter a new appendage", appendage);
                    if (entered != null) {
                        appendage = entered;
                    }
                }
            }
        }
    }

    /**
     * Loads the whole file into one string in the given charset.
     */
    private static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    private static String getVersion() {
        return major + "." + minor + "." + patch + "-" + appendage;
    }

    /**
     * Trace for "1.12.3-beta": major 1, rest "12.3-beta"; minor 12, rest "3-beta"; patch 3,
     * appendage "beta". Only the first "-" after the patch splits, so "1.2.3-rc-1" keeps "rc-1". A
     * missing "." or "-" makes indexOf return -1 and substring throw, and a non-numeric part
     * throws NumberFormatException.
     */
    private static void parseVersion(String rawVersion) {
        String majorVersion = rawVersion.substring(0, rawVersion.indexOf("."));
        rawVersion = rawVersion.substring(rawVersion.indexOf(".") + 1);
        major = Integer.parseInt(majorVersion);
        String minorVersion = rawVersion.substring(0, rawVersion.indexOf("."));
        rawVersion = rawVersion.substring(rawVersion.indexOf(".") + 1);
        minor = Integer.parseInt(minorVersion);
        String patchVersion = rawVersion.substring(0, rawVersion.indexOf("-"));
        rawVersion = rawVersion.substring(rawVersion.indexOf("-") + 1);
        patch = Integer.parseInt(patchVersion);
        appendage = rawVersion;
    }

    /**
     * Applied after each decrement so a part at 0 stays at 0 instead of going to -1.
     */
    private static int clampAtZero(int number) {
        return Math.max(0, number);
    }
}
