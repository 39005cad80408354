/*
 * Wraps a FileInputStream and hands each read and close call straight to it, so a file stream can
 * stand in wherever an InputStream is expected.
 */
package com.fennolix.threelm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PipedStream extends InputStream {

	FileInputStream istrm = null;
	public PipedStream(FileInputStream i)
	{
		istrm = i;
	}
	
	@Override
	public int read() throws IOException {
		return istrm.read();
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return istrm.read(b);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return istrm.read(b, off, len);
	}
	
	@Override
	public void close() throws IOException {
		// Closing this wrapper also closes the wrapped file stream.
		istrm.close();
	}
}
