package xtc.server.util.compression;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.listener.CompressionHandler;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.huffman.StaticHuffman06;
import xtc.server.util.compression.wordbook.WordBook;
import xtc.server.util.compression.wordbook.WordBookES;

/**
 * A builder for {@link TextCompressor} objects.
 * 
 */
public class TextCompressorBuilder {
  /**
   * {@link Index} used to store compression tables.
   */
  private Index index;

  /**
   * Creates a new text compressor builder.
   * 
   * @param bufferMgr {@link BufferManager} used to access the index during the
   *          storage and the load of compression tables
   */
  public TextCompressorBuilder(BufferManager bufferMgr) {
    // The same index object serves every create, load and save call of this builder; each table
    // gets its own index page.
    index = new BPlusIndex(bufferMgr);
  }

  /**
   * Creates a text compressor of the wanted type and learns the expected text.
   * Furthermore it computes the internal table.
   * 
   * @param xtcTA transaction used to access the index during the storage
   *          compression tables
   * @param info information object of the document which shall be compressed
   * @return a text compressor of the wanted type
   * @throws XTCexception in case of access errors or parser errors during learning
   */
  public TextCompressor createCompressor(XTCtransaction xtcTA, PutInfoObject info)
      throws XTCexception {
    // Create text compressor of the wanted type
    TextCompressor tC;
    // Without a type, Huffman is taken (the default the PUT help names); it is set in info, whose
    // type the catalog entry of the document records.
    if (info.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.NONE) {
      info.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUFFMAN);
    }
    // Only these three types can be created; each must learn the text before computeCompression is
    // called.
    if (info.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.HUFFMAN) {
      tC = new StaticHuffman06();
    } else if (info.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOK) {
      tC = new WordBook();
    } else if (info.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.WORDBOOKES) {
      tC = new WordBookES();
    } else {
      // Any other compression type is rejected before the source file is opened.
      throw new XTCexception(
          "[FullRecordMgr] storeDocument: nothing but "
            + "Huffman or Wordbook compression implemented yet!");
    }

    // The whole source document is parsed once so the handler can feed its text to the compressor
    // through learnText.
    try {
      // Prepare parsing.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      // Validation and external entity loading are turned off, so only the content of the source
      // file itself is read.
      xmlReader.setFeature("http://xml.org/sax/features/validation", false);
      // Do not resolve external entities of the parsed document.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // Initialize text compressor handler.
      CompressionHandler handler = new CompressionHandler(xtcTA, tC);

      // Parse document.
      saxParser.parse(new FileInputStream(new File(info.getSource())), handler);
    } catch (SAXException sE) {
      throw new XTCexception(
          getClass(), "storeDocument", "An error occured while parsing document: %s", sE
            .getMessage());
    } catch (IOException iE) {
      throw new XTCexception(getClass(), "storeDocument",
          "An IO error occured while parsing document: %s", iE.getMessage());
    } catch (ParserConfigurationException pcE) {
      throw new XTCexception(
          getClass(), "storeDocument", "Could not initialize SAX parser: %s", pcE.getMessage());
    }

    // Must follow the parse: the code table is built from everything learned, and getKey/getValue
    // only return real data after this call.
    tC.computeCompression();

    // Store entries in index
    PageID indexPID;
    // Keys are integer codes and values byte arrays; the loaders below read them back with
    // XTCcalc.getInt and getString.
    try {
      // Create index.
      indexPID =
        index.createIndex(
        xtcTA,
        -1,
        FieldType.INTEGER,
        FieldType.BYTEARRAY,
        false,
        true);
      IndexIterator it = index.open(xtcTA, indexPID, SearchMode.FIRST, null, null, OpenMode.LOAD);

      // The iterator starts on the first entry, so the first pair is written before next() is
      // called; a table of n entries gives n inserts, an empty one none.
      if (tC.codeTableSize() > 0) {
        it.insert(tC.getKey(), tC.getValue());
      }
      while (tC.next()) {
        it.next();
        it.insert(tC.getKey(), tC.getValue());
      }
      it.close();
    } catch (IndexAccessException idxE) {
      throw new XTCexception(idxE);
    }

    // The returned compressor remembers where its table lives, so it can later be reloaded with
    // loadCompressor.
    tC.setCompressionID(indexPID);
    return tC;
  }

  /**
   * Loads a text compressor of a specified type with the page.
   * 
   * @param xtcTA transaction used to access the index
   * @param pageID the page id of the index where the compression table is stored
   * @param type the type of the compressor which will be created
   * @return a new text compressor
   * @throws XTCexception in case database access problems occur during the load
   */
  public TextCompressor loadCompressor(XTCtransaction xtcTA, PageID pageID,
      PutInfoObject.COMPRESSION_TYPE type) throws XTCexception {

    // Use the help structure for loading HUFFMAN compressors
    if (type == PutInfoObject.COMPRESSION_TYPE.HUFFMAN) {
      // Huffman tables always hold 256 entries, one per byte value shifted by 128, so the stored
      // integer key is used as the array slot directly.
      String[] charTable = new String[256];

      try {
        IndexIterator it = index.open(xtcTA, pageID, SearchMode.FIRST, null, null, OpenMode.READ);

        // Reads until the iterator runs out of keys; a key outside 0..255 raises
        // ArrayIndexOutOfBoundsException.
        while (it.getKey() != null) {
          charTable[XTCcalc.getInt(it.getKey())] = XTCcalc.getString(it.getValue());
          it.next();
        }
        it.close();
      } catch (IndexAccessException idxE) {
        throw new XTCexception(idxE);
      }

      // The compressor is rebuilt from the stored codes alone; no text is learned again.
      TextCompressor tC = new StaticHuffman06(charTable);
      tC.setCompressionID(pageID);
      return tC;
    }

    // Storage and load of small word book tables.
    if (type == PutInfoObject.COMPRESSION_TYPE.WORDBOOK) {
      WordBook wordBook = new WordBook();
      
      try {
        IndexIterator it = index.open(xtcTA, pageID, SearchMode.FIRST, null, null, OpenMode.READ);

        while (it.getKey() != null) {
          // Word book entries are added in index order, keyed by their stored integer code.
          wordBook.addEntry(XTCcalc.getInt(it.getKey()), XTCcalc.getString(it.getValue()));
          it.next();
        }
        it.close();
      } catch (IndexAccessException idxE) {
        throw new XTCexception(idxE);
      }

      wordBook.setCompressionID(pageID);
      return wordBook;
    }
    
    // Storage and load of large wordbook tables.
    if (type == PutInfoObject.COMPRESSION_TYPE.WORDBOOKES) {
      WordBookES wordBook = new WordBookES();
      
      try {
        IndexIterator it = index.open(xtcTA, pageID, SearchMode.FIRST, null, null, OpenMode.READ);

        while (it.getKey() != null) {
          wordBook.addEntry(XTCcalc.getInt(it.getKey()), XTCcalc.getString(it.getValue()));
          it.next();
        }
        it.close();
      } catch (IndexAccessException idxE) {
        throw new XTCexception(idxE);
      }

      wordBook.setCompressionID(pageID);
      return wordBook;
    }

    // Unknown types give null rather than an exception, so callers must check the result.
    return null;
  }

  /**
   * Iterates through a {@link TextCompressor} object and stores all the
   * compression tables in an index. Usually a {@link PutInfoObject} holds this
   * index {@link PageID} to allow retrieval of the compression table needed for
   * a decompression.
   * 
   * @param xtcTA transaction used to access the index during the storage
   * @param tC a text compression object, containing the compression table
   * @return the index page id which contains the compression table information
   * @throws XTCexception if access errors occur during the store process
   */
  public PageID saveCompressor(XTCtransaction xtcTA, TextCompressor tC) throws XTCexception {
    try {
      PageID pageID =
        index.createIndex(
        xtcTA,
        -1,
        FieldType.INTEGER,
        FieldType.BYTEARRAY,
        false,
        true);

      // Like createCompressor, the current entry is stored before next() moves on, so the iterator
      // should be at its first entry when this is called.
      index.insert(xtcTA, pageID, tC.getKey(), tC.getValue());
      while (tC.next()) {
        index.insert(xtcTA, pageID, tC.getKey(), tC.getValue());
      }
      return pageID;
    } catch (IndexAccessException idxE) {
      throw new XTCexception(idxE);
    }
  }
}
