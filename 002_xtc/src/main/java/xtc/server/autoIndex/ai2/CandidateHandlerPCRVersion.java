package xtc.server.autoIndex.ai2;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

//TODO JavaDoc hinzufuegen, sobald die Implementierung feststeht.
public class CandidateHandlerPCRVersion implements CandidateHandler {

    /**
     * Resource manager.
     */
    private XTCtaMgr taMgr = null;
    /**
     * Constructur that initializez important fields.
     * @param taMgr Handle used for transaction management.
     */
    public CandidateHandlerPCRVersion(XTCtaMgr taMgr){
        this.taMgr = taMgr;
    }

    @Override
    public ArrayList<SingleIdxDefinition> getIndexDefinitions(Locator l, XTCtransaction tx,boolean virtual) throws XTCexception{
        //TODO in vorgefertigten Code einarbeiten.
        return null;
    }
    
    @Override
    public void analyzePalUsage(XTCxqueryContext queryContext){
        //TODO in vorgefertigten Code einarbeiten.
    }

    @Override
    public void removeLocator(Locator locator){
        //TODO in vorgefertigten Code einarbeiten.
    }

    @Override
    public AutoIndexEnumerationContext getEnumerationContext(XTCxqueryContext queryContext) {
        //TODO in vorgefertigten Code einarbeiten.
        return null;
    }

    @Override
    public boolean supportPalAnalysis() {
        //TODO in vorgefertigten Code einarbeiten.
        return true;
    }
    
    @Override
    public IndexBundle generateTop(int viable) {
        System.out.println(getClass().getName() + " generateTop: not implemented yet");
        // Returns an empty bundle rather than null, so callers can process it without special
        // handling.
        return new IndexBundle();
    }

    @Override
    public String list(AutoIndexEnumerationContext eContext, String msg) {
        return new String(getClass().getName() + " list: not implemented yet");
    }
    
    @Override
    public void shutdown() {
    }

    @Override
    public void analyzeAIContext(AutoIndexEnumerationContext aieContext){
    }
}
