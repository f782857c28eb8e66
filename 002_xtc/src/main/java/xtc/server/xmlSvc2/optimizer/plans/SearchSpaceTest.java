/*
 * JUnit test of plan cloning. setUp builds a three-node tree: a StructuralJoin with plan number 1
 * over two Access nodes numbered 2 and 3, linked by child and parent references in both
 * directions. testClone checks that clone copies that tree. The assertions require a new root
 * without a parent, whose two children are new objects with the same getQgmID values as the
 * originals and whose parent is the clone.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;

public class SearchSpaceTest
{
    Transformer transformer;
    StructuralJoin complete;
    @Before
    public void setUp() throws Exception
    {
        //Creating the transformer
        transformer = TransformerFactory.newInstance(null, null);
        //addin the SJ
        complete = new StructuralJoin(1);
        //Two AccessPlans
        Access a12 = new Access(2);
        Access a13 = new Access(3);
        complete.addChild(a12);
        complete.addChild(a13);
        a12.setParent(complete);
        a13.setParent(complete);
        
    }

    @After
    public void tearDown() throws Exception
    {
        transformer = null;
        complete = null;
    }


    /*
     * The complete plan is in this case only 1 Structuraljoin.
     */
    @Test
    public final void testClone()
    {
        // The clone() method
        Plan clone = complete.clone();
        Assert.assertNotNull(clone);
        Assert.assertTrue(clone != complete);
        // Check if parent is null is complete-Root.       
        Assert.assertTrue(clone.getParent() == null);        
        Assert.assertTrue(clone.getChildren().size() == 2);            
        Assert.assertTrue(clone.getChildren().get(0).getQgmID() == complete.getChildren().get(0).getQgmID());
        Assert.assertTrue(clone.getChildren().get(1).getQgmID() == complete.getChildren().get(1).getQgmID());
        Assert.assertTrue(clone.getChildren().get(0) != complete.getChildren().get(0));
        Assert.assertTrue(clone.getChildren().get(1) != complete.getChildren().get(1));
        // Parent links must point at the cloned root and not the original, or the copied tree
        // would still hang off the source plan.
        Assert.assertTrue(clone.getChildren().get(0).getParent() == clone);
        Assert.assertTrue(clone.getChildren().get(1).getParent() == clone);
    }
}
