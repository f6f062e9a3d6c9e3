package org.welvavio.common.mapobject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A file to hand to the user: its name, content type and contents, given as text (data), as bytes
 * (rawData) or as the path of a file already on disk (fileUri). A conversion that failed leaves
 * data null.
 */
public class ExportFile {

	public final String filename;
	public final String contentType;
	public final String data;
	public final byte[] rawData;
	public final String fileUri;

	public ExportFile(String filename, String contentType, String data, byte[] rawData, String fileUri) {
		this.filename = filename;
		this.contentType = contentType;
		this.data = data;
		this.rawData = rawData;
		this.fileUri = fileUri;
	}

	public ExportFile(String filename, String contentType, String data) {
		this(filename, contentType, data, null, null);
	}

	/** The contents in memory, or null for a file on disk. */
	public byte[] getBytes() {
		if (rawData != null) return rawData;
		return data != null ? data.getBytes(StandardCharsets.UTF_8) : null;
	}

	public void writeBytes(OutputStream out) throws IOException {
		byte[] bytes = getBytes();
		if (bytes != null) {
			out.write(bytes);
		} else if (fileUri != null) {
			Files.copy(Paths.get(fileUri), out);
		}
	}
}
