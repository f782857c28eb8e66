/*
 * Holds a vocabulary id and a cardinality taken from a PSNode, and converts them to and from a
 * fixed 6-byte form. That form is 2 bytes of vocid followed by 4 bytes of cardinality, big-endian
 * as DataOutputStream writes them.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

import xtc.server.docStatInfo.ps.PSNode;

public class SingletonBucket implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int vocid;
	public int cardinality;
		
	public SingletonBucket(PSNode psnode){
		// The cast keeps the cardinality within int range, whatever type getCardinality returns.
		cardinality = (int)psnode.getCardinality();
		vocid = psnode.getVocid();
	}

	public SingletonBucket(byte[] data) throws Exception{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(in);
		// Reads the two fields in the same order toByteArray writes them. vocid is stored in 16
		// bits and read back unsigned.
		vocid = dis.readUnsignedShort();
		cardinality = dis.readInt();
	}

	public byte[] toByteArray() throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream(2 + 4);
		DataOutputStream dos = new DataOutputStream(out);
		// writeShort keeps only the low 16 bits, so only vocids from 0 to 65535 come back
		// unchanged. A vocid of 70000 would be read back as 4464.
		dos.writeShort(vocid);
		dos.writeInt(cardinality);
		dos.flush();
		return out.toByteArray();
	}
	
	@Override
	public String toString(){
		return String.format("%d:%d", vocid, cardinality);
	}
}
