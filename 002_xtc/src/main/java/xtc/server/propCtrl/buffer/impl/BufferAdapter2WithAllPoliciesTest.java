/*
 * Runs one fixed sequence of buffer test cases once for each of thirteen replacement policies,
 * choosing the policy before each run by writing its simple class name into the shared
 * configuration under BufferProperties.POLICY.
 */
package xtc.server.propCtrl.buffer.impl;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.impl.policy.ADLRU3;
import xtc.server.propCtrl.buffer.impl.policy.CFDC7;
import xtc.server.propCtrl.buffer.impl.policy.CFDC8;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU0;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU7;
import xtc.server.propCtrl.buffer.impl.policy.CLOCK;
import xtc.server.propCtrl.buffer.impl.policy.FIFO;
import xtc.server.propCtrl.buffer.impl.policy.GCLOCK;
import xtc.server.propCtrl.buffer.impl.policy.LRD2;
import xtc.server.propCtrl.buffer.impl.policy.LRU2;
import xtc.server.propCtrl.buffer.impl.policy.LRUWSR;
import xtc.server.propCtrl.buffer.impl.policy.LRUk2;
import xtc.server.propCtrl.buffer.impl.policy.REF;
import xtc.server.util.Config;

/**
 * <p>
 * Test test cases with all policies.
 * </p>
 * 
 * 
 */
public class BufferAdapter2WithAllPoliciesTest {

    /**
     * Run test cases with all policies
     */
    @Test
    public void testAll() {
        // A policy missing from this array is never exercised; names are the simple class names,
        // so each entry must match the policy class exactly.
        for (String policy : new String[] { ADLRU3.class.getSimpleName(), CFDC7.class.getSimpleName(),
                CFDC8.class.getSimpleName(), CFLRU0.class.getSimpleName(), CFLRU7.class.getSimpleName(),
                CLOCK.class.getSimpleName(), GCLOCK.class.getSimpleName(), FIFO.class.getSimpleName(),
                LRD2.class.getSimpleName(), LRU2.class.getSimpleName(), LRUk2.class.getSimpleName(),
                LRUWSR.class.getSimpleName(), REF.class.getSimpleName() }) {
            // The setting is global and is never reset after the loop, so the last entry, REF,
            // stays configured for any later code in the same process.
            Config.set(BufferProperties.POLICY, policy);
            testOne();
        }
    }
    
    /**
     * Run test cases for one policy.
     */
    public void testOne() {
        // A single test instance is reused for every case, and each case is bracketed by its own
        // setUp and tearDown call.
        BufferImplTest test = new BufferImplTest();
        try {
            test.setUp();
            test.testDelete();
            test.tearDown();

            test.setUp();
            test.testRecoveryWithUndo();
            test.tearDown();

            test.setUp();
            test.testReplacement();
            test.tearDown();

            test.setUp();
            test.testUndoAllocateWithFlush();
            test.tearDown();

            test.setUp();
            test.testUndoAllocateWithoutFlush();
            test.tearDown();

            test.setUp();
            test.testUndoDeallocateWithFlush();
            test.tearDown();

            test.setUp();
            test.testUndoDeallocateWithoutFlush();
            test.tearDown();

        } catch (Throwable e) {
            // The first failure of any kind ends the run: the remaining cases, that case's
            // tearDown and all later policies are skipped once Assert.fail throws.
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }
}
