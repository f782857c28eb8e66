package xtc.server.docStatInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

public class XTCstatInfo00 implements XTCstatInfo{

    protected final DBServices dbServices;

    private Hashtable<String,XTCestimatorList> table=new Hashtable<String,XTCestimatorList>();
    
    /**
     * Create an instance of a summary.
     */
    public XTCstatInfo00(XTCnodeMgr nodeMgr, MetaDataMgr metaDataMgr,
            BufferManager bufferManager){
        dbServices = new DBServices(nodeMgr, bufferManager, metaDataMgr, this);
    }

    public class XTCestimatorDescriptor{

        public XTCestimatorDescriptor(XTCestimatorType type, int budget, int length){
        }
        public int length;
        public int budget;
    } 

    public class XTCestimatorList extends ArrayList<AbstractEstimator>{

        public void load(XTCtransaction xtct){

        }
        
        public void save(XTCtransaction xtct){

        }
        
        public int getIndexByDescriptor(XTCestimatorDescriptor descriptor){
            return 0;
        }
        
        public int getNextFreeSlot(){return 0;}
        
        public PSTree getPSWT(){
            return null; 
        }
        public PSTree getPS(){
            return null; 
        }
    }

    /**
     * Removes duplicates in the list.
     *
     * @param as
     */
    public static void removeDuplicates(ArrayList<Integer> as){
        Collections.sort(as);
        Integer lastseen = null;
        for (Iterator<Integer> iter = as.iterator(); iter.hasNext();) {
            Integer current = iter.next();
            if (current.equals(lastseen)) {
                iter.remove();
            } else {
                lastseen = current;
            }
        }
    }

    /**
     * Join a ArrayList of Strings into a fixed-form String.
     *
     * @param as
     * @param string
     * @return
     */
    public static String join(ArrayList<String> as, String string){

        StringBuilder sb = new StringBuilder();
        //assume that the string array is never empty
        int i;
        for (i = 0; i < as.size() - 1; i++) {
            sb.append(as.get(i));
            sb.append(string);
        }
        sb.append(as.get(i));
        return sb.toString();
    }

    /**
     * Prints a byte array to standard out.
     *
     * @param string
     * @param bs
     */
    public static void printBytes(String string, byte[] bs){

        System.out.printf(string);
        if (bs == null) {
            System.out.println("null");
            return;
        }
        for (byte b : bs) {
            System.out.printf(" %02X", b);
        }
        System.out.println();
    }

    /**
     * Debug function to view content of the stats hashtable.
     *
     * @param xtct
     * @throws XTCexception
     */
    private void showTable(XTCtransaction xtct) throws XTCexception{

        System.out.printf("{\n");
        for (Map.Entry<String, XTCestimatorList> entry : table.entrySet()) {
            System.out.printf("\tdocumento %s => [\n", entry.getKey());
            for (AbstractEstimator estimator : entry.getValue()) {
                // XXX: print estimator type?
            }
            System.out.printf("\t],\n");
        }
        System.out.printf("}\n");
    }

    private XTCestimatorList loadStatPage(XTCtransaction xtct, Locator loc)
            throws XTCexception{

        return loadStatPage(xtct, loc.getName());
    }

    /**
     * Gets the array of estimators for a given document.
     *
     * If none exists, it creates a new.
     *
     * @param xtct
     * @param docName
     * @return
     * @throws XTCexception
     */
    private XTCestimatorList loadStatPage(XTCtransaction xtct, String docName)
            throws XTCexception{

        XTCestimatorList l = table.get(docName);
        if (l == null) {
            l = new XTCestimatorList();
            table.put(docName, l);
        }

        l.load(xtct);
        return l;
    }

    private void saveStatPage(XTCtransaction xtct, Locator loc)
            throws XTCexception{

        try {
            saveStatPage(xtct, loc.getName());
        } catch (XTCexception e) { e.printStackTrace();
            throw new XTCexception(e.getMessage()); }
        catch (Throwable e) {
            e.printStackTrace();
            throw new XTCexception("GENERIC or UNEXPECTED EXCEPTION: "
                    + e.getMessage());
        }
    }

    /**
     * Save all statistics related to a document.
     *
     * @param xtct
     * @param docName
     * @throws XTCexception
     */
    private void saveStatPage(XTCtransaction xtct, String docName)
            throws XTCexception{

        XTCestimatorList l = table.get(docName);
        if (l == null) {
            l = new XTCestimatorList();
            table.put(docName, l);
        }

        l.save(xtct);
    }

    public String runXmlStats(XTCtransaction xtct, ArrayList<String> params)
            throws XTCexception{

        // Default values
        String docName = "";

        int budget = 0;
        int length = 0;
        int slot = 0;

        boolean fflag = false;

        XTCestimatorType estimatorType = XTCestimatorType.test;

        // Buffer for the output
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        String cmd = "";

        cmd = join(params, " ");
        if (params.size() < 2) {

            throw new XTCexception("[RXS] <doc> <type> [parms] [-f]\n");
        }
        System.out.printf("\n$ RXS %s\n\n", cmd);

        XTCestimatorList loc;
        // Parsers for the command's arguments
        try {
            docName = params.remove(0);
            loc = loadStatPage(xtct, docName);
            estimatorType =
                    XTCestimatorType.valueOf(params.remove(0).toLowerCase());

            while (params.size() > 0) {
                String lookahead = params.remove(0).toLowerCase();
                if ("-f".equals(lookahead)) fflag = true;
                else if (budget == 0) budget = Integer.valueOf(lookahead);
                else if (length == 0) length = Integer.valueOf(lookahead);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new XTCexception("[RXS] <doc> <type> [parms] [-f]\n");
        }

        try {
            if (slot == -1)
                slot = loc.getNextFreeSlot();
            else if (!fflag) return
            "[RUNXMLSTATS] there is already a structure like that. Use -f to force\n";

            out.flush();
            return sw.toString();

        } catch (Exception e) {
            e.printStackTrace();
            throw new XTCexception(
                                "Generic Exception - Error responding to command. See dump.\n");
        } catch (Throwable e) {
            e.printStackTrace();
            throw new XTCexception(
                                "Error responding to command. See dump.\n");
        }
    }

    /**
     * DXS doc (type|entry)* ex: DXS doc 1 2 3 4
     *
     * @param xtct
     * @param params
     * @return
     * @throws XTCexception
     */
    public String deleteXmlStats(XTCtransaction xtct, ArrayList<String> params)
            throws XTCexception{
        String docName = null;

        
        ArrayList<XTCestimatorType> list = new ArrayList<XTCestimatorType>();
        ArrayList<Integer>		entries = new ArrayList<Integer>();

        String cmd = null;
        // Buffer for the output
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        cmd = join(params, " ");
        XTCestimatorList xe;

        try {
            docName = params.remove(0);
            xe = loadStatPage(xtct, docName);
            while (params.size() > 0) {
                String param = params.remove(0).toLowerCase();
                if ("*".equals(param) || "all".equals(param)) {
                    for (int i = 0; i < xe.size(); i++)
                        if (xe.get(i) != null)
                            entries.add(i);
                } else if (XTCestimatorType.isValue(param))
                    list.add(XTCestimatorType.valueOf(param));
                else entries.add(Integer.valueOf(param));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new XTCexception("[DXS] <doc> [type*|entry*]\n");
        }

        try {
            out.printf("\n$ DXS %s\n\n", cmd);

            // "type" is not operational
            for (XTCestimatorType type : list) {
            }
            removeDuplicates(entries);

            for (Integer i : entries) {
                XTCestimator estimator = xe.remove(i.intValue());
                if (estimator == null) { }
            }
            saveStatPage(xtct, docName);
            out.flush();

            return sw.toString();

        } catch (Throwable e) {
            e.printStackTrace();
            throw new XTCexception("Error responding to command\n");
        }
    }

    
    /**
     * LXS doc ([type*] | [entry*]) [-o outfile]
     * 
     * @param xtct
     * @param params
     * @return
     * @throws XTCexception
     */
    public String listXmlStats(XTCtransaction xtct, ArrayList<String> params)
            throws XTCexception{
        String doc = null;

        ArrayList<XTCestimatorType> list = 
        							new ArrayList<XTCestimatorType>();
        ArrayList<Integer>		entries = new ArrayList<Integer>();

        PrintWriter out, out0;
        // Buffer for the output
        StringWriter sw = new StringWriter();
        out = new PrintWriter(sw);
        out0 = out;
        String cmd = join(params, " ");
        XTCestimatorList xe;

        try {
            doc = params.remove(0);
            xe = loadStatPage(xtct, doc);
            //Difference: all is included in types*
            while (params.size() > 0) {
                String param = params.remove(0).toLowerCase();
                //MODE 1
                if ("*".equals(param) || "all".equals(param)) {
                    for (int i = 0; i < xe.size(); i++)
                        if (xe.get(i) != null)
                            entries.add(i);
                } else if ("-o".equals(param)) {
                    String strOx = params.remove(0);
                    out0.printf("Output written to %s", strOx);
                    out = new PrintWriter(strOx);
                }
                //MODE 2
                else if (XTCestimatorType.isValue(param))
                        list.add(XTCestimatorType.valueOf(param));
                else entries.add(Integer.valueOf(param));
            }
        } catch (Throwable e) {
            e.printStackTrace();

            throw new XTCexception("[LXS] <doc> [type*|entry*] [-o outfile]\n");
        }

        try {
            out.printf("\n$ LXS %s\n\n", cmd);

            // "type" is not operational, but "*" is an actual type listed
            for (XTCestimatorType type : list) {
            }
            removeDuplicates(entries);

            for (Integer i : entries) {
                XTCestimator xs = xe.get(i);
            }
            out.printf("%d structures listed\n", entries.size());
            out.flush();
            out0.flush();
            return sw.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            e.printStackTrace(out);
            throw new XTCexception(
                                "Error responding to command. See dumpfile.\n");
        }

    }

    public String viewXmlStats(XTCtransaction xtct, ArrayList<String> params)
            throws XTCexception{
        String docName = null;

        ArrayList<XTCestimatorType> list = new ArrayList<XTCestimatorType>();
        ArrayList<Integer>		entries = new ArrayList<Integer>();

        double st = System.currentTimeMillis();
        PrintWriter out, out0;
        
        // Buffer for the output
        StringWriter sw = new StringWriter();
        out = new PrintWriter(sw);
        out0 = out;
        join(params, " ");
        XTCestimatorList xe;

        try {
            docName = params.remove(0);
            xe = loadStatPage(xtct, docName);
            //Difference: all is included in types*
            while (params.size() > 0) {
                String param = params.remove(0).toLowerCase();
                //MODE 1
                if ("-o".equals(param)) {
                    String strOx = params.remove(0);
                    out0.printf("Output written to %s", strOx);
                    out = new PrintWriter(strOx);
                    //MODE 2
                } else if ("*".equals(param) || "all".equals(param)) {
                    for (int i = 0; i < xe.size(); i++)
                        if (xe.get(i) != null)
                            entries.add(i);
                } else if (XTCestimatorType.isValue(param))
                    list.add(XTCestimatorType.valueOf(param));
                else entries.add((Integer.valueOf(param)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new XTCexception("[VXS] <doc> [type*|entry*] [-o outfile]\n");
        }

        try {
            for (XTCestimatorType type : list) {
            }
            removeDuplicates(entries);
            for (Integer i : entries) {
                AbstractEstimator xs = xe.get(i);

                if (xs == null) out.printf("[VXS] #%d is null\n", i);
                else xs.view(xtct, docName, out);
                out.println();
            }
            out.flush();
            out0.flush();
            return sw.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            e.printStackTrace(out);
            throw new XTCexception(
                                "Error responding to command. See dumpfile.\n");

        }
    }

    
    /**
     * EXPE doc "xpath with wildcards" (type|entry)*
     *
     * @param xtct
     * @param params
     * @return
     * @throws XTCexception
     */
    public String estimateSelectivity(XTCtransaction xtct,
            ArrayList<String> params) throws XTCexception{

        String docName = null;
        String pparm = null;
        String ret = null;
        String[] parms = null;

        ArrayList<XTCestimatorType> list = new ArrayList<XTCestimatorType>();
        ArrayList<Integer>	entries = new ArrayList<Integer>();

        PrintWriter out, out0;
        
        // Buffer for the output
        StringWriter sw = new StringWriter();
        out = new PrintWriter(sw);
        out0 = out;
        String cmd = join(params, " ");
        XTCestimatorList xe;

        String query = "";
        try {
            docName = params.remove(0);
            xe = loadStatPage(xtct, docName);
            query = params.remove(0);
            while (params.size() > 0) {
                String param = params.remove(0).toLowerCase();
                if ("and".equals(param) || "or".equals(param)) query =
                                        String.format("%s %s %s", query,
                                                param, params.remove(0));
                else if ("*".equals(param) || "all".equals(param)) {
                    for (int i = 0; i < xe.size(); i++)
                        if (xe.get(i) != null)
                            entries.add(i);
                } else if ("-o".equals(param)) {
                    String strOx = params.remove(0);
                    out0.printf("Output written to %s", strOx);
                    out = new PrintWriter(strOx);
                } else {
                    // "<entry>:<p1>:<p2>..." passes parameters to the estimator
                    pparm = "";
                    int index = param.indexOf(":");
                    String idx = param;
                    if (index != -1) {
                        idx = param.substring(0, index);
                        pparm = param.substring(index + 1);
                        parms = pparm.split(":");
                    }

                    if (XTCestimatorType.isValue(idx)) list.add(XTCestimatorType.valueOf(idx));
                    else entries.add(Integer.valueOf(idx));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            e.printStackTrace(out);
            throw new XTCexception(
                                "EXPE <document> <query> [type*|entry*] -o file\n");
        }

        try {
            for (XTCestimatorType type : list) {
            }
            removeDuplicates(entries);
                
            System.out.printf("\n$ EXPE %s\n\n", cmd);
            Locator loc0 = dbServices.getMetaDataMgr().getLocator(xtct, docName);
            for (Integer i : entries) {
                XTCestimator xs = xe.get(i);
                if (xs != null && parms != null && parms.length > 0) ((AbstractEstimator)xs).setParameters(parms);

                if (xs == null) out.printf("[EXPE] #%d is null\n", i);
                else {
                    ret = ((AbstractEstimator)xs).estimate(xtct, loc0, 
                                                            query).toString();
                    out.print(ret);
                }
                out.println();
            }
            out.flush();
            out0.flush();
            return sw.toString();

        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(out);
            throw new XTCexception(
                                "Error responding to command. See dumpfile.\n");
        }
    }

    @Override
    public PSTree getPS(XTCtransaction xtct, String doc) throws XTCexception {
         loadStatPage(xtct, doc);

        throw new XTCexception("No PS was found for document "+doc);
    }

    /**
     * Generates workloads of document queries.
     *
     * @param xtct
     * @param line
     * @return String with status complete info.
     * @throws XTCexception
     */
    public String generateQueryWorkload(XTCtransaction xtct,
            ArrayList<String> line) throws XTCexception{

        double st;

        st = System.currentTimeMillis();

        // Buffer for the output
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        Locator loc;
        PSTree tree;

        try {
            if (line.size() == 0) return XTCworkloadGenerator.usage();

            String docName = line.get(0);
            XTCestimatorList xe = loadStatPage(xtct, docName);
            loc =
                        dbServices.getMetaDataMgr().getLocator(xtct,
                                                docName);

            // Prefer the PSWT summary, fall back to the PS
            tree = xe.getPSWT();
            tree = (tree == null ? xe.getPS() : tree);

            new XTCworkloadGenerator(xtct, dbServices, loc, tree,
                                    line).generateWorkload(docName);

            return String.format(
                                "[GQW] Output printed to %s_*.txt files\n",
                                docName);

        } catch (ParseException e) {
            return XTCworkloadGenerator.usage();
        } catch (Throwable e) {
            e.printStackTrace();
            throw new XTCexception(
                                "Error responding to command. See dumpfile.\n");
        }

    }


    public EstimatedStepResult estimateStep(XTCtransaction xtct,
            String docName, XTCestimatorType type, EstimationContext context)
            throws XTCexception{

        XTCestimator xtce = getEstimator(xtct, type, docName);
        if (xtce == null) throw new XTCexception("Document " + docName + " does not " +
                                "have an estimator of type " +
                                type.toString()); 
        
        return null;
    }
    
    private XTCestimator getEstimator(XTCtransaction xtct, XTCestimatorType 
            type, String docName) throws XTCexception{
        loadStatPage(xtct, docName);
        return null;
    }

    @Override
    public String deleteXmlStats(XTCtransaction xtc, String docName,
            XTCestimatorType type, String parameters) throws XTCexception {
        return null;
    }

    
    @Override
    public String listXmlStats(XTCtransaction xtc, String docName) throws 
            XTCexception {
        //No-op
        return null;
    }

    @Override
    public String runXmlStats(XTCtransaction xtc, String docName,
            XTCestimatorType type, boolean createStandBy, String parameters) throws 
            XTCexception {
      //No-op
        return null;
    }

    @Override
    public String viewXmlStats(XTCtransaction xtc, String docName,
            XTCestimatorType type, String parameters) throws XTCexception {
        // No-op
        return null;
    }

    @Override
    public String generateQueryWorkload(XTCtransaction xtc, 
            String docName, List<String> parameters) throws XTCexception {
        // No-op
        return null;
    }

    @Override
    public XTCestimator getEstimator(XTCtransaction xtc, Locator loc,
            XTCestimatorType type, String parameters) throws XTCexception {
        // No-op
        return null;
    }

    @Override
    public XTCestimator getEstimator(XTCtransaction xtc,
            Locator loc, XTCestimatorType type) throws XTCexception {
        // No-op
        return null;
    }

    @Override
    public String estimate(XTCtransaction xtc, 
            String doc, XTCestimatorType type, String xpath, String parameters,
            String remotePath) throws XTCexception {
        // No-op
        return null;
    }



}
