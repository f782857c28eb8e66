/*
 * Tests DirectIOBlockFile on a file under /tmp with 4096-byte blocks, creating the file in setUp
 * if it is absent. The main test writes 1000 blocks, each filled with its block number mod 128. It
 * then reopens the file to check the block count, and finally reads one random block to check its
 * first byte.
 */
package xtc.server.store;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class DirectIOBlockFileTest extends TestCase
{
	private static final int blockcount = 1000;
	private static final int blocksize = 4096;
	private static final String fileLocation = "/tmp/test.file";

	private DirectIOBlockFile file;

	public DirectIOBlockFileTest( String name ) throws IOException {
		super( name );
	}

	protected void setUp() throws IOException
	{ 
		File file = new File( fileLocation );
		
		if( !file.exists() ) file.createNewFile();
		
		this.file = new DirectIOBlockFile( fileLocation, blocksize );
	}

	protected void tearDown()
	{
		file = null;
	}

	public void testOpenClose() throws FileException
	{
		file.open( false );

		file.close();
	}

	public void testOpenWriteCheckBlockCountReadClose() throws FileException
	{
		byte[] buffer = new byte[blocksize];

		file.open( false );
		
		for( int blockNumber = 0; blockNumber < blockcount; blockNumber++ )
		{
			// Block 130 is filled with 130 % 128 = 2, which keeps each value within the positive
			// byte range.
			byte value = (byte) (blockNumber % 128);

			 for( int j = 0; j < buffer.length; j++ ) buffer[j] = value;

			 file.write( blockNumber, buffer );
		}
		
		// Because autoSync is false, the writes are synced here by close.
		file.close();
		file.open( false );
		
		int blockCnt = file.getBlockCnt();
		
		file.close();
		
		assertEquals( blockcount, blockCnt );
		
		file.open( false );

		byte[] readBuffer = new byte[blocksize];
		int blockNumber = (int) ( Math.random() * blockcount );

		file.read( blockNumber, readBuffer );

		// Only the first byte is checked, against the same formula used when the block was
		// written.
		assertEquals( (byte) (blockNumber % 128), readBuffer[0] );

		file.close();
	}
}
