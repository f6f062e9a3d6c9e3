/*
 * Identifies a document's type by comparing its first bytes with fixed signatures held per type.
 * getFileFormat walks the known types in list order and returns the name of the first type with a
 * signature that prefixes the input. isFileFormat compares that name with an expected type.
 */
package org.welvavio.common.util;

import java.util.Arrays;
import java.util.List;

import org.welvavio.base.util.Bytes;
import org.welvavio.base.util.Pair;

public class DocumentFormatDetector {

    private static final Pair<DocFileType, byte[][]> PDF_MAGIC_NUMBERS;
    private static final Pair<DocFileType, byte[][]> ZIP_MAGIC_NUMBERS;
    /**
     * Types are checked in this order, and the first matching signature wins.
     */
    private static final List<Pair<DocFileType, byte[][]>> KNOWN_TYPES;
    static {
        PDF_MAGIC_NUMBERS = new Pair<DocFileType, byte[][]>(DocFileType.PDF, new byte[][] {{0x25, 0x50, 0x44, 0x46, 0x2D}});
        ZIP_MAGIC_NUMBERS = new Pair<DocFileType, byte[][]>(DocFileType.ZIP, new byte[][] {{0x50, 0x4b, 0x03, 0x04}});
        KNOWN_TYPES = Arrays.asList(PDF_MAGIC_NUMBERS, ZIP_MAGIC_NUMBERS);
    }
    public enum DocFileType {
        PDF,ZIP
    };

    public static boolean isFileFormat(byte[] bytes, DocFileType expectedFileType) throws FormatException {
        String type = getFileFormat(bytes);
        // Because an enum name is compared with the result, a null result gives false rather than
        // an exception.
        return expectedFileType.toString().equals(type);
    }

    public static String getFileFormat(byte[] bytes) throws FormatException {
        for (Pair<DocFileType, byte[][]> typeMagicNumbers : KNOWN_TYPES) {
            for (byte[] typeMagicNumber : typeMagicNumbers.getSecond()) {
                // Signatures longer than the input are skipped, so short or empty arrays match
                // nothing and the method returns null.
                if (bytes.length >= typeMagicNumber.length) {
                    if (Bytes.startsWith(bytes, typeMagicNumber)) {
                        return typeMagicNumbers.getFirst().toString();
                    }
                }
            }
        }
        return null;
    }

    public static class FormatException extends RuntimeException {
        public FormatException(String message) {
            // The superclass is built without a message, so the text can only be reached through
            // getCause().
            super.initCause(new Throwable(message));
        }
    }

}
