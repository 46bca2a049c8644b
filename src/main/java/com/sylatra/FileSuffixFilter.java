/*
 * Accepts files whose lowercased name ends with any of the given suffixes, so with no suffixes
 * nothing is accepted.
 */
package com.sylatra;

import java.io.File;
import java.io.FileFilter;

public class FileSuffixFilter implements FileFilter {
    private final String[] suffixes;

    public FileSuffixFilter(String... suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public boolean accept(File file) {
        String[] suffixList = this.suffixes;
        int count = suffixList.length;

        for (int i = 0; i < count; i++) {
            // Suffixes are not lowercased, so they must be given in lower case to match.
            if (file.getName().toLowerCase().endsWith(suffixList[i]))
                return true;
        }

        return false;
    }
}
