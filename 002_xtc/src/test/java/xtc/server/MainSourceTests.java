/*
 * Gathers the JUnit classes kept with the main sources into one suite, so running this class runs
 * each of them in the listed order.
 */
package xtc.server;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The JUnit classes that live in src/main/java and pass here; README names those left unrun and
 * why.
 */
@RunWith(Suite.class)
@SuiteClasses({
		// A class runs here only while it is listed. Dropping an entry removes its tests without
		// any other sign.
		xtc.server.accessSvc.index.impl.BPlusIndexTest.class,
		xtc.server.accessSvc.index.impl.BPlusIndexLockingTest.class,
		xtc.server.accessSvc.page.slot.FieldCachingSlottedPageTest.class,
		xtc.server.accessSvc.blob.impl.SimpleBlobTest.class,
		xtc.server.propCtrl.buffer.impl.BufferAdapter2WithAllPoliciesTest.class,
		xtc.server.metaData.RegExpTest.class,
		xtc.server.propCtrl.buffer.impl.policy.CFDC9Test.class,
		xtc.server.propCtrl.buffer.impl.policy.CFDCTest.class,
		xtc.server.propCtrl.buffer.impl.policy.CFLRUTest.class,
		xtc.server.propCtrl.buffer.impl.policy.CLOCKTest.class,
		xtc.server.propCtrl.buffer.impl.policy.FIFOTest.class,
		xtc.server.propCtrl.buffer.impl.policy.GCLOCKTest.class,
		xtc.server.propCtrl.buffer.impl.policy.LRUTest.class,
		xtc.server.propCtrl.buffer.impl.policy.REFTest.class,
		xtc.server.util.LRDTest.class,
		xtc.server.xmlSvc.procedure.damon2009.IndexBufferAccess.class,
		xtc.server.xmlSvc2.optimizer.transformer.TransformationUtilTest.class })
public class MainSourceTests {
}
