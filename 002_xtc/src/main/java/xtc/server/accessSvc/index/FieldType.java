package xtc.server.accessSvc.index;

import xtc.server.accessSvc.elementless.ElementlessRecordAccess;
import xtc.server.accessSvc.full.FullRecordAccess;
import xtc.server.accessSvc.idxMgr.cas.impl.PCRClusteringEncoder;
import xtc.server.accessSvc.idxMgr.cas.impl.SplidClusteringEncoder;
import xtc.server.accessSvc.idxMgr.element.impl.NameDirectoyEncoderImpl;
import xtc.server.accessSvc.idxMgr.path.impl.PCRClusterPathEncoder;
import xtc.server.accessSvc.idxMgr.path.impl.SplidClusterPathEncoder;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisNodeRecordAccess;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;

/**
 * Definition of types that can appear in keys of indexes or nodeIDs.
 * 
 */
public enum FieldType 
{
	/**
	 * indicates invalidity of field
	 */
	NULL (0, 3),
	
	/**
	 * fields represent integers
	 */
	INTEGER (1, 1)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return Integer.toString(XTCcalc.getInt(value));
		}
	},
	
	/**
	 * fields represent strings
	 */
	STRING (2, 2)
	{
		/** {@inheritDoc} */	
		public String valueToString(byte[] value) 
		{
			return XTCcalc.getString(value);
		}		
		
	},
	
	/**
	 * fields represent byte arrays
	 */
	BYTEARRAY (3, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return String.format("[%s bytes]", value.length);
		}
	},
	
	/**
	 * fields represent DeweyIDs
	 */
	DEWEYID (4, 4)
	{
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			// Same null ordering as the default compare; only non-null pairs reach the DeweyID
			// comparison.
			if (src != null)
			{
				if (dst != null)
				{
					return (XTCdeweyID.compare(src, dst));
				}
				return (-1);
			}
			else if (dst != null)
			{
				return (+1);
			}
			return (0);
		}

		/** {@inheritDoc} */	
		public int compareAsPrefix(byte[] src, byte[] dst) 
		{
			return XTCdeweyID.compareAsPrefix(src, dst);
		}

		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			// The first constructor argument is passed as 0; only the byte encoding is used for
			// printing.
			return new XTCdeweyID(0, value).toString();
		}
	},

	/**
	 * fields represent pageIDs
	 */
	PAGEID (5, 1)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			PageID pid = PageID.fromBytes(value);
			// fromBytes may yield null, in which case null is returned instead of a string.
			return (pid != null ? pid.toString() : null);
		}

	},

	/**
	 * index for elementless records
	 */
	ELELMENTLESS_RECORD (6, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new ElementlessRecordAccess().toString(value));
		}
	},
	
	/**
	 * index for path synopsis
	 */
	PATHSYNOPSIS_RECORD (7, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new PathSynopsisNodeRecordAccess().valueToString(value));
		}
	},

	/**
	 * fields represent clustered cas entries
	 */
	CAS_SPLIDCLUSTERING (8, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new SplidClusteringEncoder(FieldType.STRING).valueToString(value));
		}
		
		//length-value comparison
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			if ((src != null) && (dst != null))
			{
				int i = -1;
				// The trailing 4 bytes take no part in ordering. Example: lengths 10 and 8 with
				// equal first 4 bytes give 6 - 4 = 2, so the longer entry sorts after.
				int srcLen = (src.length-4);					// the last 4 bytes are not considered
				int dstLen = (dst.length-4);
				int length = (srcLen <= dstLen ? srcLen : dstLen);
	
				while (++i < length)
				{
					// Bytes are masked to 0..255 so they compare unsigned; 0x80 sorts after 0x7F.
					int res = ((src[i]&0xFF) - (dst[i]&0xFF));
					if (res != 0)
					{
						return (res);
					}
				}
			    return(srcLen - dstLen);				// shorter array with equal content precedes
			}
			else if (src != null)	// && dst == null
			{
				return (-1);
			}
			else if (dst != null)	// && src == null
			{
				return (+1);
			}
			return (0);	// both null
		}		
	},
	
	/**
	 * fields represent clustered paths with extension pointers
	 */
	PATH_SPLIDCLUSTERING (9, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new SplidClusterPathEncoder().valueToString(value));
		}

		//length-value comparison
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			if ((src != null) && (dst != null))
			{
				int i = -1;
				// Same rule as CAS_SPLIDCLUSTERING: unsigned byte order over all but the last 4
				// bytes, then by remaining length.
				int srcLen = (src.length-4);					// the last 4 bytes are not considered
				int dstLen = (dst.length-4);
				int length = (srcLen <= dstLen ? srcLen : dstLen);
	
				while (++i < length)
				{
					int res = ((src[i]&0xFF) - (dst[i]&0xFF));
					if (res != 0)
					{
						return (res);
					}
				}
			    return(srcLen - dstLen);				// shorter array with equal content precedes
			}
			else if (src != null)	// && dst == null
			{
				return (-1);
			}
			else if (dst != null)	// && src == null
			{
				return (+1);
			}
			return (0);	// both null
		}		
	},
	
	/**
	 * fields represent clustered paths with extension pointers
	 */
	PATH_PCRCLUSTERING (10, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new PCRClusterPathEncoder().valueToString(value));
		}

		//length-value comparison
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			if ((src != null) && (dst != null))
			{
				byte[] src1 = new byte[4];			// first 4 bytes contain the vocID of the path
				byte[] dst1 = new byte[4];
				
				System.arraycopy(src, 0, src1, 0, 4);
				System.arraycopy(dst, 0, dst1, 0, 4);
				
				// Entries are grouped by the leading 4-byte int; the subtraction only has to
				// separate groups, not give a meaningful order.
				int result = (XTCcalc.getInt(src1) - XTCcalc.getInt(dst1));		// compare vocIDs -- no order just grouping
				if (result == 0)
				{
					// Starts at 3 so the pre-increment begins the byte scan at index 4, just past
					// the vocID.
					int i = 3;
					int srcLen = src.length;
					int dstLen = dst.length;
					int length = (srcLen <= dstLen ? srcLen : dstLen);
		
					while (++i < length)
					{
						result = ((src[i]&0xFF) - (dst[i]&0xFF));
						if (result != 0)
						{
							// Within a vocID group the remaining bytes are ordered descending,
							// unlike CAS_PCRCLUSTERING, which returns the difference unnegated.
							// The length tie-break still puts the shorter entry first.
							return (-result);
						}
					}
					return(srcLen - dstLen);				// shorter array with equal content precedes
				}
				return (result);
			}
			else if (src != null)	// && dst == null
			{
				return (-1);
			}
			else if (dst != null)	// && src == null
			{
				return (+1);
			}
			return (0);	// both null
		}		
	},
	
	/**
	 * fields represent clustered cas entries
	 */
	CAS_PCRCLUSTERING (11, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new PCRClusteringEncoder(FieldType.STRING).valueToString(value));
		}

		//length-value comparison
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			if ((src != null) && (dst != null))
			{
				byte[] src1 = new byte[4];			// first 4 bytes contain the vocID of the path
				byte[] dst1 = new byte[4];
				
				System.arraycopy(src, 0, src1, 0, 4);
				System.arraycopy(dst, 0, dst1, 0, 4);
				
				int result = (XTCcalc.getInt(src1) - XTCcalc.getInt(dst1));		// compare vocIDs -- no order just grouping
				if (result == 0)
				{
					int i = 3;
					int srcLen = src.length;
					int dstLen = dst.length;
					int length = (srcLen <= dstLen ? srcLen : dstLen);
	
					while (++i < length)
					{
						result = ((src[i]&0xFF) - (dst[i]&0xFF));
						if (result != 0)
						{
							// Within a vocID group the remaining bytes are ordered ascending and
							// unsigned; the shorter entry wins a tie.
							return (result);
						}
					}
					return(srcLen - dstLen);				// shorter array with equal content precedes
				}
				return (result);
			}
			else if (src != null)	// && dst == null
			{
				return (-1);
			}
			else if (dst != null)	// && src == null
			{
				return (+1);
			}
			return (0);	// both null
		}		
	},
	
	/**
	 * fields represent references to records stored in full representation
	 */
	FULL_RECORD (12, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new FullRecordAccess().toString(value));
		}
	},

	/**
	 * fields represent element name directory entries
	 */
	ELEMENT_NAMEDIRECTORY (13, 3)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return (new NameDirectoyEncoderImpl().valueToString(value));
		}
		
		// compares the integers stored behind the first byte
		/** {@inheritDoc} */		
		public int compare(byte[] src, byte[] dst) 
		{
			if ((src != null) && (dst != null))
			{
			    // Only the int after the first byte is compared; the first byte itself never
			    // affects the order.
			    return(XTCcalc.getInt(src, 1, src.length-1) -
			    	   XTCcalc.getInt(dst, 1, dst.length-1));
			}
			else if (src != null)	// && dst == null
			{
				return (-1);
			}
			else if (dst != null)	// && src == null
			{
				return (+1);
			}
			return (0);	// both null
		}		
	},
	
	/**
	 * fields represent doubles
	 */
	DOUBLE (14, 5)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return Double.toString(XTCcalc.getDouble(value));
		}
	},
	
	/**
	 * fields represent longs
	 */
	LONG (15, 6)
	{
		/** {@inheritDoc} */		
		public String valueToString(byte[] value) 
		{
			return Long.toString(XTCcalc.getLong(value));
		}
	},
	;

	//static members
	private static FieldType[] mapping = values();
	
	//creation
	/**
	 * Constructor
	 * 
	 * @param ID	key type ID
	 * @param compareID	comparison type passed to XTCcalc.compare
	 */
	private FieldType(int ID, int compareID)
	{
		this.ID = ID;
		this.compareID = compareID;
	}
	
	//static members
	/**
	 * @param id
	 * @throws RuntimeException if id is unknown
	 * @return key type with the specified id
	 */
	public static FieldType fromId(int id)
	{
		// Ids outside 0..15 are rejected here rather than surfacing as an
		// ArrayIndexOutOfBoundsException.
		if (id < 0 || id >= mapping.length)
			throw new RuntimeException(String.format("There is no key type with id %s", id));
		return (mapping[id]);
	}
	
	//methods
	/**
	 * @param value
	 * @return string representation of specified key
	 */
	public String valueToString(byte[] value)
	{
		// Prints each signed byte preceded by a space, so {1, -2} gives " 1 -2"; an empty array
		// yields null, not "".
		String retVal = null;
		for (int i=0; i<value.length; i++)
		{
			retVal = (retVal == null ? "" : retVal) + " " + value[i];
		}
		return (retVal);
	}

	/**
	 * @param src
	 * @param dst
	 * @return a negative integer if the key at src is ordered before the key at dst,
	 * 	a positive integer if it is ordered behind
	 * 	or 0 if they are equal
	 */
	public int compare(byte[] src, byte[] dst) 
	{
		// A null key sorts after any non-null key, and two nulls are equal; the overriding
		// comparators keep this same rule.
		if (src != null)
		{
			if (dst != null)
			{
				// compareID selects the comparison XTCcalc applies; several types share one, e.g.
				// INTEGER and PAGEID both use 1.
				return (XTCcalc.compare(src, dst, compareID));
			}
			return (-1);
		}
		else if (dst != null)
		{
			return (+1);
		}
		return (0);
	}		

	/**
	 * @param src
	 * @param dst
	 * @return result of comparing src with dst treated as a prefix
	 */
	public int compareAsPrefix(byte[] src, byte[] dst) 
	{
		return XTCcalc.compareAsPrefix(src, dst);
	}

	//instance members
	public final int ID;
	public final int compareID;
}
