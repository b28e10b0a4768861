/*
 * Turns the bytes of an EPW file into text and names the charset that reads them. A byte order
 * mark selects UTF-8, UTF-16 or UTF-32 (little or big endian) and is left out of the text. Without
 * one the bytes are read as UTF-8 when they are valid UTF-8, otherwise as windows-1252, and as
 * ISO-8859-1 when even that fails, since every byte sequence is valid there. The charset returned
 * never writes a byte order mark of its own, so callers can re-read or re-encode with it.
 */
package fenravo.epw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class EpwTextDecoder {

    record DecodedText(String text, Charset charset) {
    }

    DecodedText decodeFile(Path file) throws EpwParseException {
        try {
            return decode(file, Files.readAllBytes(file));
        } catch (IOException ex) {
            throw new EpwParseException(file, 0, "file", "Cannot read EPW file: " + ex.getMessage(), ex);
        }
    }

    DecodedText decode(Path sourceForMessages, byte[] bytes) throws EpwParseException {
        // The four-byte UTF-32 little-endian mark starts like the UTF-16 one, so it is tested first.
        if (starts(bytes, 0xFF, 0xFE, 0x00, 0x00)) return strict(sourceForMessages, bytes, 4, Charset.forName("UTF-32LE"));
        if (starts(bytes, 0x00, 0x00, 0xFE, 0xFF)) return strict(sourceForMessages, bytes, 4, Charset.forName("UTF-32BE"));
        if (starts(bytes, 0xEF, 0xBB, 0xBF)) return strict(sourceForMessages, bytes, 3, StandardCharsets.UTF_8);
        if (starts(bytes, 0xFF, 0xFE)) return strict(sourceForMessages, bytes, 2, StandardCharsets.UTF_16LE);
        if (starts(bytes, 0xFE, 0xFF)) return strict(sourceForMessages, bytes, 2, StandardCharsets.UTF_16BE);
        for (Charset charset : new Charset[] {StandardCharsets.UTF_8, Charset.forName("windows-1252")}) {
            try {
                return new DecodedText(decode(bytes, 0, charset), charset);
            } catch (CharacterCodingException ex) {
                // tries the next charset
            }
        }
        return new DecodedText(new String(bytes, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
    }

    private static DecodedText strict(Path source, byte[] bytes, int skip, Charset charset) throws EpwParseException {
        try {
            return new DecodedText(decode(bytes, skip, charset), charset);
        } catch (CharacterCodingException ex) {
            throw new EpwParseException(source, 0, "file",
                    "Bytes after the " + charset.name() + " byte order mark are not valid " + charset.name(), ex);
        }
    }

    private static String decode(byte[] bytes, int skip, Charset charset) throws CharacterCodingException {
        return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, skip, bytes.length - skip)).toString();
    }

    private static boolean starts(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] & 0xFF) != prefix[i]) return false;
        }
        return true;
    }
}
