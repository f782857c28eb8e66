/*
 * Builds both ends of a remote stream transfer: the sender wraps a stream or file, compressed as
 * asked, in an exported RMIInputStreamImpl; the receiver wraps the remote stub in buffering and
 * the matching decompression.
 */
package xtc.driver.transfer.stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.compression.CompressionUtil;

public final class RMIInputStreamFactory {
	
	private RMIInputStreamFactory() {
	}

	public static RMIInputStream createFromStream(InputStream stream, Compression compression) throws RemoteException, IOException {
		return new RMIInputStreamImpl(CompressionUtil.applyCompression(stream, compression));
	}

	public static RMIInputStream createFromFile(File file, Compression compression) throws RemoteException, IOException {
		return new RMIInputStreamImpl(prepareInputFile(file, compression));
	}

	public static InputStream createInputStream(RMIInputStream stream, Compression compression, int bufferSize) throws IOException {
		// The receiver must pass the Compression the sender used; otherwise gzip bytes come out
		// raw, or GZIPInputStream fails on plain data.
		return CompressionUtil.applyDecompression(new BufferedInputStream(new BufferedRemoteInputStream(stream, bufferSize)), compression);
	}
	
	private static InputStream prepareInputFile(File file, Compression compression) throws IOException{
		return CompressionUtil.applyCompression(new BufferedInputStream((new FileInputStream(file))), compression);
	}
}
