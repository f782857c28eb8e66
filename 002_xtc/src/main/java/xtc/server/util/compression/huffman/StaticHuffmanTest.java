/*
 * Runs a timing benchmark for StaticHuffman06 over a text file given as the first argument. A
 * first pass feeds every line to learnText, then createHuffman builds the code tree, which must
 * happen before any encode or decode. A second pass encodes each line and can compare output
 * lengths against StaticHuffman05. Each encoded line is written to a temporary file behind a
 * two-byte length header, and a third pass reads those records back and decodes them. The static
 * flags choose which phases run.
 */
package xtc.server.util.compression.huffman;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import xtc.server.util.XTCcalc;

public class StaticHuffmanTest {

  /**
   * sh is the implementation being timed, while sh_ref is trained and encoded only when reference
   * is true.
   */
  static StaticHuffman06 sh = new StaticHuffman06();
  static StaticHuffman05 sh_ref = new StaticHuffman05();

  /**
   * start and stop are reused by every phase, and each printed time is the difference between the
   * most recent two of them.
   */
  static long start;
  static long stop = 0;
  static long charCounter = 0;
  static boolean reference = false;
  static boolean decoding = true;
  static boolean check = false;
  static String fileName;

  static boolean debug = false;
  static final int waitTime = 0;

  @SuppressWarnings("unused")
  public static void main(String[] args) {

    if (args.length < 1) {
      System.out.println("Please specify a file containing strings!");
      System.exit(-1);
    }
    fileName = args[0];
    System.out.println("*** StaticHuffmanTest start ***");
    start = System.currentTimeMillis();
    try {
      BufferedReader rdr = new BufferedReader(new FileReader(fileName));
      String s;

      // Every line trains the frequency counts, and charCounter totals the source characters for
      // the report after tree creation.
      while ((s = rdr.readLine()) != null) {
        sh.learnText(s);
        if (reference) {
          sh_ref.learnText(s);
        }

        charCounter += s.length();
      }
      stop = System.currentTimeMillis();
      System.out.println("time to read file     = \t" + (stop-start) + " ms");

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // nun wird der HuffmanBaum erzeugt (wichtig!!!!)
    sh.createHuffman();
    if (reference) {
      sh_ref.createHuffman();
    }
    // Resetting start here makes start-stop measure only createHuffman, since stop still marks the
    // end of reading.
    start = System.currentTimeMillis();
    System.out.println("time to create Huffman= \t" + (start-stop)
                       + " ms" + " [charCounter=" + charCounter + "]");

    System.out.println("fall asleep for " + waitTime + " seconds...");
    try {
      Thread.sleep(waitTime * 1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
      System.exit(-1);
    }

    File encoded = null;
    BufferedOutputStream bos = null;
    // The same two-byte buffer holds each record's length header, both when writing and when
    // reading back.
    byte[] header = new byte[2];
    if (decoding) {
      try {
        encoded = File.createTempFile("staticHuffmanTest.encoded", ".tmp");
        bos = new BufferedOutputStream(new FileOutputStream(encoded));
      } catch (IOException e) {
        e.printStackTrace();
      }

    }

    start = System.currentTimeMillis();
    try {
      BufferedReader rdr = new BufferedReader(new FileReader(fileName));
      // From here charCounter counts encoded bytes rather than characters, so the report shows
      // compressed size.
      charCounter = 0;
      String s;
      while ((s = rdr.readLine()) != null) {
        if (debug) System.out.println("line = |" + s + "|");
        byte[] enc = sh.encode(s);
        charCounter += enc.length;
        if (reference) {
          byte[] enc_ref = sh_ref.encode(s);
          // Only byte counts are compared, not bit content. On a mismatch, both bit sets are
          // printed and the run stops.
          if (enc.length != enc_ref.length) {
            System.out.println("not equal to reference implementation!");
            System.out.println("ref: " + enc_ref.length + "  new: "
                               + enc.length + " line=" + s);
            System.out.println("ref Bits: " +
                               XTCcalc.getBitSet(enc_ref).toString());
            System.out.println("new Bits: " +
                               XTCcalc.getBitSet(enc).toString());
            System.exit(-1);
          }
        }

        if (decoding) {
          // write a 2 byte length header followed by the encoded line
          header = XTCcalc.getBytes(2, enc.length);
          bos.write(header);

          bos.write(enc);
        }
      }
      if (decoding) {
        bos.flush();
      }
      stop = System.currentTimeMillis();
      System.out.println("time to encode file   = \t" + (stop-start)
                         + " ms" + " [charCounter=" + charCounter + "]");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (decoding) {

      try {
        Thread.sleep(waitTime * 1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
        System.exit(-1);
      }
      // decoding
      int decSum = 0;
      start = System.currentTimeMillis();
      try {
        File myfile = new File("/tmp/myfile");
        if (check) {
          if (!myfile.exists()) myfile.createNewFile();
        }
        BufferedWriter bwr = new BufferedWriter(new FileWriter(myfile));
        BufferedInputStream bis = new BufferedInputStream(
            new FileInputStream(encoded));
        charCounter = 0;

        // Each record is a two-byte length followed by that many encoded bytes, so the header must
        // be read first to size the payload buffer.
        while (bis.available() > 0) {
          bis.read(header);
          int len = XTCcalc.getInt(header);
          byte[] b = new byte[len];
          bis.read(b);
          // charCounter sums encoded bytes read while decSum sums decoded characters, so the final
          // line prints both sizes side by side.
          charCounter += b.length;

          String dec = sh.decode(b);
          // With check on, each decoded line is written with a CRLF ending to /tmp/myfile so it
          // can be compared with the input file.
          if (check) {
            bwr.write(dec + "\r\n");
          }
          decSum += dec.length();
          if (debug) System.out.println("dec  = |" + dec + "|");
        }
        if (check) bwr.flush();

      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      stop = System.currentTimeMillis();
      System.out.println("time to decode file   = \t" + (stop-start)
                         + " ms" + " [charCounter=" + charCounter + "/" + decSum
                         + "]");

    }
  }
}
