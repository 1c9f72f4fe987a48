/*
 * Static helpers that construct java.nio.file exceptions from their message arguments; the three
 * parameterless methods do nothing.
 */
package com.fenrelio.smart;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

public final class PermissionChecker$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * The three strings are passed to FileSystemException as file, other file and reason, in that
     * order; m_3 does the same for NoSuchFileException.
     */
    public static FileSystemException m(String str, String str2, String str3) {
        return new FileSystemException(str, str2, str3);
    }

    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static NoSuchFileException m_3(String str, String str2, String str3) {
        return new NoSuchFileException(str, str2, str3);
    }
}
