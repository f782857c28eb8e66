/*
 * Converts the trace that ReplayerWK replays into a text file instead of touching a buffer pool.
 * It reads the .aux offsets written by ReplayerWK.init and maps each 7-field line onto pool page
 * numbers in the same way. It then writes one line per page reference in the same "op,page" form
 * TraceGen emits, with 1 for a write and 0 for a read.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;

public class ReplayerWKOutput extends ReplayerWK {

	@Override
	void work(BufferedReader reader) throws BufferException {
		// Resolved against storeRoot, like ReplayerWK.
		String auxPath = new File(storeRoot, ReplayerWK.class.getSimpleName() + ".aux").getPath();
		// Holds up to 166 offset pairs; missing entries stay zero and leave trace pages unshifted.
		int traceBase[] = new int[166];
		int poolBase[] = new int[166];
		try {
			DataInputStream stream = new DataInputStream(new FileInputStream(
					auxPath));
			int i = 0;
			try {
				while (i < poolBase.length) {
					poolBase[i] = stream.readInt();
					traceBase[i] = stream.readInt();
					i++;
				}
			} catch (EOFException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// The output name is relative, so the file lands in the working directory, not under
			// storeRoot.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter("WeikumTrace-Converted.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.getLogger(this.getClass()).debug("line: " + line);
				String[] fields = line.split(" ");
				if (fields.length == 7) {
					int index = Integer.parseInt(fields[0].substring(3)) - 1;
					int page = Integer.parseInt(fields[2]) - traceBase[index] + poolBase[index];
					String op = fields[1];
					int count = Integer.parseInt(fields[4]);
					// A reference with count n expands to n lines for consecutive pages, e.g. page
					// 110 with count 3 gives 110, 111 and 112.
					for (int j = 0; j < count; j++){
						if (op.equalsIgnoreCase("w"))
							pw.println("1," + page);
						else
							pw.println("0," + page);
						page++;
					}
				}
			}
			pw.flush();
			pw.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
