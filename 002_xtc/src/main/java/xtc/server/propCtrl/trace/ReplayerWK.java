/*
 * Replays a block-level page trace against a BufferPool in two passes. init reads 7-field lines
 * that each give a page count and a trace base page. It writes one int pair per line to an .aux
 * file under storeRoot and allocates as many pool pages as all counts add up to. work reads those
 * pairs back and maps each trace reference onto pool pages, fixing each page to write a zeroed
 * buffer or read one byte. It prints the time between stageStart and stageEnd, and relies on init
 * having run on the same storeRoot.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

public class ReplayerWK extends Replayer {

	@Override
	void init(BufferedReader reader) throws StoreException, BufferException {
		String auxPath = storeRoot + File.separator + ReplayerWK.class.getSimpleName() + ".aux";
		BlockSpace space = new DefaultBlockSpace(storeRoot, 0);
		space.create(pageSize, 32768, 1.0);
		BufferPool pool = new BufferPool(space, bufferSize);
		pool.open();
		try {
			// totalPages is the running sum of page counts, and each block's pool base is the sum
			// before it; e.g. counts 100 then 50 give bases 0 and 100 and 150 pages in all.
			int totalPages = 0;
			DataOutputStream stream = new DataOutputStream(new FileOutputStream(auxPath));
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.getLogger(this.getClass()).debug("line: " + line);
				String[] fields = line.split(" ");
				// ignore header
				if (fields.length == 7) {
					int traceBase = Integer.parseInt(fields[3]);
					int pageCount = Integer.parseInt(fields[2]);
					// The pool base is written before the trace base, and work reads the pair back
					// in that same order.
					stream.writeInt(totalPages);
					stream.writeInt(traceBase);
					totalPages += pageCount;
				}
			}
			stream.close();
			for (int i = 0; i < totalPages; i++) {
				// Each page is released right after it is allocated, so this loop only creates
				// pages and leaves none fixed.
				pool.unfix(pool.allocate(-1));
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		pool.close();
	}

	@Override
	void work(BufferedReader reader) throws BufferException {
		String auxPath = storeRoot + File.separator + ReplayerWK.class.getSimpleName() + ".aux";
		// At most 166 blocks are read. A shorter .aux file ends the loop on EOFException and
		// leaves the remaining slots zero, and a missing file leaves both arrays all zero, so
		// trace page numbers pass through unchanged.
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

		BufferPool pool = new BufferPool(new DefaultBlockSpace(storeRoot, 0), bufferSize);
		pool.open();

		byte buf[] = new byte[pageSize];
		String host = Config.getString("xtc.server.sam.host");
		int port = Config.getInteger("xtc.server.sam.port");
		AddOnDealer.getInstance().enableSamCC(host, port);
		
		AddOnDealer.getInstance().stageStart();
		long startMillis = System.currentTimeMillis();
		
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.getLogger(this.getClass()).debug("line: " + line);
				String[] fields = line.split(" ");
				// ignore header
				if (fields.length == 7) {
					// fields[0] holds a block number after a three-character prefix, and that
					// 1-based number picks the slot. Example: with traceBase 0 and poolBase 100 in
					// slot 1, a line for block 2 at page 10 with count 3 touches pool pages 110,
					// 111 and 112.
					int index = Integer.parseInt(fields[0].substring(3)) - 1;
					int page = Integer.parseInt(fields[2]) - traceBase[index] + poolBase[index];
					String op = fields[1];
					int count = Integer.parseInt(fields[4]);
					for (int j = 0; j < count; j++) {
						Page p = pool.fix(page);
						if (op.equalsIgnoreCase("w")){
							// buf is never filled, so every write stores the same zero-initialised
							// page image.
							p.replacePage(buf);
						} else{
							// A read is modelled by reading the single byte at half the page size.
							p.readByte(p.getPageSize() / 2);
						}
						pool.unfix(p);
						page++;
					}
				}
			}
			// With clearBuffer set, the flush happens before stageEnd, so its cost is included in
			// the printed time.
			if (clearBuffer){
				pool.flush();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AddOnDealer.getInstance().stageEnd();
		System.out.format("time used: %s ms %n", System.currentTimeMillis()-startMillis);

		pool.close();
	}
}
