/*
 * Groups the standard, duplicate-key and concurrency B+ index test classes into one JUnit suite
 * run.
 */
package xtc.server.accessSvc.index.impl;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ BPlusIndexStandardTest.class, BPlusIndexDuplicateTest.class,
               BPlusIndexConcurrencyTest.class})
public class BPlusIndexTest {
}
