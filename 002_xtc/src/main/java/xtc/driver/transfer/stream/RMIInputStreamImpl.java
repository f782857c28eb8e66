/*
 * Serves one local InputStream remotely: each RMIInputStream call is forwarded to it, IOExceptions
 * become RemoteExceptions carrying only the message, and bytes sent are counted.
 */
package xtc.driver.transfer.stream;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import xtc.driver.transfer.TransferProperties;

public class RMIInputStreamImpl extends UnicastRemoteObject implements RMIInputStream {

	private final InputStream in;
	private long transfered;

	public RMIInputStreamImpl(InputStream in) throws RemoteException {
		super();
		this.in = in;
	}

	@Override
	public long getTransferedBytes() {
		return transfered;
	}

	@Override
	public int available() throws RemoteException {
		try {
			return in.available();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void close() throws RemoteException {
		try {
			in.close();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		} finally {
			// An exported object keeps the JVM alive, so a closed stream is unexported.
			unexportObject(this, true);
		}
	}

	@Override
	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	@Override
	public int read() throws RemoteException {
		try {
			int res = in.read();
			// Each single-byte read adds 4, including one that returns -1 at end of stream.
			transfered += 4;
			return res;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public Data read(int length) throws RemoteException {
		try {
			if (length < 0) {
				throw new RemoteException("Invalid read length: " + length);
			}
			// The chunk is at most length, and otherwise the larger of in.available() and the 16K
			// default. For example, length 262144 with 1000 available gives 16384, and with 50000
			// available gives 50000.
			int size = Math.min(length, Math.max(in.available(), TransferProperties.DEFAULT_BUFFER_SIZE));
			byte buf[] = new byte[size];
			int len = in.read(buf, 0, size);
			// The count after the read goes back with the data, so the client's available() can
			// report it without another remote call.
			int available = in.available();
			Data data = new Data(buf, len, available);
			transfered += len;
			return data;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void reset() throws RemoteException {
		try {
			in.reset();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public long skip(long n) throws RemoteException {
		try {
			return in.skip(n);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

}
