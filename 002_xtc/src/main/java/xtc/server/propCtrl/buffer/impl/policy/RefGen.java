/*
 * Random workload helpers for buffer tests: page reference strings drawn from two page ranges,
 * per-reference modify flags, and blocks of random bytes.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Random;

public class RefGen {
  public static int[] generateRefs(Random rnd, double hotRatio, final int nRefs,
      final int bcbSize) {
    int[] refs = new int[nRefs];
    // split point between the two page ranges, kept away from both ends
    int VWPageNum = (int) (hotRatio * bcbSize);
    // Both adjustments keep each range non-empty, which nextInt needs: a ratio of 0.0 with 8 pages
    // gives split 1, and 1.0 gives 7.
    if (VWPageNum == 0) {
      ++VWPageNum;
    }
    if (VWPageNum == bcbSize) {
      --VWPageNum;
    }
    for (int i = 0; i < refs.length; ++i) {
      // With ratio 0.75 and 8 pages, about 75% of references fall in pages 6–7 and the rest in
      // 0–5.
      if (rnd.nextDouble() < hotRatio) {
        refs[i] = rnd.nextInt(bcbSize - VWPageNum) + VWPageNum;
      } else {
        refs[i] = rnd.nextInt(VWPageNum);
      }
    }
    return refs;
  }

  public static boolean[] genearateOps(Random rnd, double modifiedRatio, final int nRefs){
    boolean[] ops=new boolean[nRefs];
    for(int i=0; i<ops.length;++i){
      // Each flag is true with probability modifiedRatio.
      ops[i]=rnd.nextDouble()<modifiedRatio;
    }
    return ops;
  }
  public static byte[] makeBlock(int bs, Random r) {
    byte[] tmp = new byte[bs];
    for (int i = 0; i < tmp.length; ++i) {
      tmp[i] = (byte) r.nextInt(256);
    }
    return tmp;
  }
}
