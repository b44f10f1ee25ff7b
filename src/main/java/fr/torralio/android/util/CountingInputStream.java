/*
 * Wraps an InputStream and counts the bytes consumed through read and skip, so callers can ask how
 * much has passed; the other calls go straight to the wrapped stream.
 */
package fr.torralio.android.util;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
	private final InputStream wrapped;
	private long bytesRead;

	public CountingInputStream(InputStream in) {
		wrapped = in;
		resetCount();
	}

	public void resetCount() {
		bytesRead = 0;
	}

	public final long getBytesRead() {
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		int i = wrapped.read();
		// A return of -1 means end of stream and adds nothing to the count.
		if (i > -1) {
			bytesRead++;
		}
		return i;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = wrapped.read(b, off, len);
		if (n > -1) {
			bytesRead += n;
		}
		return n;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int n = wrapped.read(b);
		if (n > -1) {
			bytesRead += n;
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		return wrapped.available();
	}

	@Override
	public void close() throws IOException {
		wrapped.close();
	}

	@Override
	public void mark(int readlimit) {
		wrapped.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return wrapped.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		// On reset the count restarts at zero rather than going back to its value at the mark.
		resetCount();
		wrapped.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		n /*numberOfBytesSkipped*/= wrapped.skip(n);
		// Only the amount actually skipped is added, and it may be less than requested.
		bytesRead += n;
		return n;
	}


}
