/*
 * Bundles what an estimator constructor needs while building from a document: services,
 * transaction, descriptor, document name, the document's locator and a SAX parser over the node
 * manager. If the estimator type requires a PS tree, the tree is fetched up front and construction
 * fails when none exists.
 */
package xtc.server.docStatInfo;

import xtc.server.XTCexception;
import xtc.server.accessSvc.internalSax.InternalContentHandler;
import xtc.server.accessSvc.internalSax.InternalSaxParser;
import xtc.server.accessSvc.internalSax.InternalSaxParserInterface;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class BuildingHelper {
  public final DBServices dbServices;
  public final XTCtransaction transaction;
  public final EstimatorDescriptor descriptor;
  public final String document;
  public final Locator locator;
  public final InternalSaxParserInterface parser;
  public PSTree psTree;

  public BuildingHelper(DBServices dbServices, XTCtransaction transaction,
      EstimatorDescriptor descriptor, String document) throws XTCexception {
    this.dbServices = dbServices;
    this.transaction = transaction;
    this.descriptor = descriptor;
    this.document = document;
    // Resolved once here; getVocID uses this stored locator.
    this.locator = dbServices.getMetaDataMgr().getLocator(transaction, document);
    this.parser = new InternalSaxParser(dbServices.getNodeMgr(), null);

    if (descriptor.getEstimatorType().requiresPs()) {
      this.psTree = dbServices.getStatInfo().getPS(transaction, document);
      if (this.psTree == null) {
        throw new XTCexception("Could not find PS tree required by this summary");
      }
    } else {
      // psTree stays null for types that do not require it, and code for those types should not
      // read it.
      psTree = null;
    }
  }

  public void saxParse(InternalContentHandler handler) throws XTCexception {
    // The locator is resolved again on each call instead of reusing the stored field.
    final Locator locator = dbServices.getMetaDataMgr().getLocator(transaction,
        document);
    parser.saxParse(transaction, locator, handler);
  }

  public int getVocID(String voc) throws XTCexception {
    return dbServices.getVocID(transaction, locator, voc);
  }

}
