package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class ParentResolutionOperator extends PalAbstractOperator {

    private PalOperator input;
    
    public ParentResolutionOperator(PalOperator input, XTCxqueryContext context) {
        super(context);
        this.input = input;
    }
    
    @Override
    public void close() {
        input.close();
    }

    @Override
    public PalTuple next() throws XTCexception {
        PalTuple tuple = input.next();
        
        if (tuple != null) {
            XTCnode cnode = (XTCnode)tuple;
            XTCnode parentNode = context.getNodeMgr().getParentNode(context.getTransaction(), cnode);
            // Counted only for non-null tuples, so inputCount equals the number of parent lookups
            // made.
            inputCount++;
            return parentNode;
        }
        
        return tuple;
    }

    @Override
    public void open() throws XTCexception {
        input.open();
    }

    @Override
    public String toDotString() throws XTCexception {
        String dot = "";
        
        String[] row1 = new String[] {"Parent Resolution ("+id+")"};
        
        dot = getDotTableStart();
        dot += getDotTableRow(2,row1);
        dot += getDotTableEnd();
        dot = "node"+id+" [shape=\"box\",label=<"+dot+">,color=\""+DotColorManager.getColor("PalAbstractTupleGenerator")+"\"];\n";
        
        dot += input.toDotString();
        String inputCountString = "";
        if (inputCount!=0) inputCountString = "[label=\" #Input: "+inputCount+"\"]";
        dot += "node"+id+" -> node"+input.getId()+inputCountString+";\n";
        
        return dot;
    }
}
