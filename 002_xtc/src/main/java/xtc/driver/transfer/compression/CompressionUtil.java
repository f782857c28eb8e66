/*
 * Wraps streams for transfer: applyCompression gzips a whole source into a temporary file and
 * returns a buffered stream over it, while applyDecompression wraps a received stream to undo
 * gzip.
 */
package xtc.driver.transfer.compression;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import xtc.driver.transfer.TransferProperties;

public class CompressionUtil {

	public static InputStream applyDecompression(InputStream stream, Compression compression) throws IOException {
		InputStream wrappedStream = stream;
		
		switch (compression) {
		case NONE:
			break;
		case GZIP:
			// GZIPInputStream reads the gzip header in its constructor, so this call may block on,
			// or fail with, the stream's first bytes.
			wrappedStream = new GZIPInputStream(stream);
			break;
		}
		
		return wrappedStream;
	}
	
	public static InputStream applyCompression(InputStream stream, Compression compression) throws IOException, FileNotFoundException {
		InputStream wrappedStream = stream;
		
		switch (compression) {
		case NONE:
			break;
		case GZIP:
			// compress into a temporary file and stream from there
			File temp = File.createTempFile("tmp", "gz");
			temp.deleteOnExit();

			OutputStream os = new GZIPOutputStream(new FileOutputStream(temp));
			byte[] buf = new byte[TransferProperties.DEFAULT_BUFFER_SIZE];

			int read;
			while ((read = stream.read(buf)) != -1) {
				os.write(buf, 0, read);
			}

			// Closing the gzip stream writes its trailer, so the temporary file holds complete
			// gzip data only after this close and before the reopen below.
			stream.close();
			os.close();

			wrappedStream = new BufferedInputStream(new FileInputStream(temp.getAbsolutePath()));

			break;
		default:
			throw new IOException(String.format("Unsupported compression type: %s", compression));
		}
		
		return wrappedStream;
	}
}
