/*
 * Random helpers for the benchmark: seed lists that are either split by locality or self-similar,
 * boolean operation masks, and random strings.
 */
package xtc.server.xmlSvc.procedure.damon2009;

import java.util.LinkedList;
import java.util.Random;

import xtc.server.util.StaUtil;

public class Util {
  public static LinkedList<Integer> rrSeeds, ruSeeds, riSeeds, srSeeds, suSeeds;

  public static LinkedList<Integer> generateSeeds(Random rand, double locality, int count,
      int range, boolean selfSimilar) {
    LinkedList<Integer> out = new LinkedList<Integer>();
    if (!selfSimilar) {
      // The split point is clamped to [1, range-1]. With probability locality a seed comes from
      // [recovery, range), otherwise from [0, recovery). For example, locality 0.8 and range 1000
      // send about 80% of seeds to the 200 values 800 to 999.
      int recovery = (int) (locality * range);
      if (recovery == 0)
        ++recovery;
      if (recovery == range) 
        --recovery;
      for (int i = 0; i < count; ++i) {
        if (rand.nextDouble() < locality) {
          out.addLast(rand.nextInt(range - recovery) + recovery);
        } else {
          out.addLast(rand.nextInt(recovery));
        }
      }
    } else {
      for (int i = 0; i < count; ++i)
        out.addLast(StaUtil.nextSelfSimilar(rand, range, locality));
    }
    return out;
  }

  public static boolean[] genearateOps(Random rand, double distr, int count) {
    boolean[] out = new boolean[count];
    // Each flag is true with probability distr.
    for (int i = 0; i < out.length; ++i)
      out[i] = (rand.nextDouble() < distr);
    return out;
  }

  public static String getRandomStr(String charString, int count) {
    String out = "";
    for (int i = 0; i < count; ++i) {
      // Uses Math.random rather than a passed Random, so strings differ between runs. The index
      // always stays below the string's length.
      out += charString.charAt((int) (Math.random() * charString.length()));
    }
    return out;
  }

  public static String getRandomStr(int count) {
    return getRandomStr(
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890", count);
  }

}
