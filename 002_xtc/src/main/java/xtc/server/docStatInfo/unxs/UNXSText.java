package xtc.server.docStatInfo.unxs;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.XTCestimatorParameters;
import xtc.server.docStatInfo.text.TextSummarization;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.XTCxpathPredicate;

/**
 * UNXS_text is an extension of U-NXS, particularly targeted to estimate the selectivity of queries
 * that involve texts from the leaf nodes.
 * 
 * The major idea is to summarize the texts in each node by using the keywords and their
 * frequency.
 * 
 */

public class UNXSText extends UNXS {

    private static final long serialVersionUID = 1L;

    /**
     * Mapping between the VocIDs of leaf nodes and how values look like by using a summarization of
     * an aggregate of keywords (i.e., text summarization)
     */
    protected Hashtable<Integer, TextSummarization> texts = null;

    /**
     * Creates and initializes a statistics framework for U-NXSText estimator
     * @param helper
     *            Helper providing the document parse and the vocabulary lookups
     * @throws XTCexception
     *             If there is any problem in the framework while building the statistics.
     */
    public UNXSText(BuildingHelper helper) throws XTCexception {
        super(helper);
        // The map must exist before parsing starts, because the handler calls addText while
        // saxParse runs.
        texts = new Hashtable<Integer, TextSummarization>();
        // Calling the parsing and building method
        helper.saxParse(new TextContentHandler(helper, recursive, supportsDPC, this));

        // Registered after parsing, so building the statistics never depends on this parameter.
        this.estimationParams.registerParameter("textmethod",
                XTCestimatorParameters.ParameterType.STRING, "word_occurrence");
    }

    /**
     * Adds a new text for a given voc id. Every time a new string is added, then a new word
     * accomplishment may take place and therefore, this method must be called for each leaf node
     * for which a text was found.
     * @param vocID
     *            node identifier (i.e., leaf node)
     * @param text
     *            text associated with the node
     * @throws XTCexception
     *             If there is any error in the framework
     */
    public void addText(Integer vocID, String text) throws XTCexception {
        // Get the small t-d matrix of this node
        TextSummarization summarization = texts.get(vocID);
        // The first text for a vocID creates its summarization; later texts for the same vocID
        // accumulate into it.
        if (summarization == null) {
            // There is not an histogram of this node, just create it
            summarization = new TextSummarization();
        }
        // Adding the new text...
        summarization.addText(text);
        // Putting back an existing entry is harmless; it matters only for a newly created
        // summarization.
        texts.put(vocID, summarization);
    }

    /**
     * Generate all histograms when parsing has finished, i.e., no more texts are processed
     */
    public void generateHistograms() {
        Iterator<TextSummarization> it = texts.values().iterator();
        TextSummarization summarization;
        while (it.hasNext()) {
            summarization = it.next();
            // Called once after all texts are added, so each summarization reflects every text of
            // its node.
            summarization.generateSummarization(false);
        }
    }

    @Override
    protected void estimatePredicate(XTCtransaction ctransaction, UNXSContext context)
            throws XTCexception {

        // The base estimate runs first; a text() predicate then replaces the result set by the
        // base class.
        super.estimatePredicate(ctransaction, context);

        XTCxpathPredicate predicate = context.getPredicate();

        // Only a predicate whose left side is exactly "./text()" is treated as a word lookup; any
        // other form keeps the base estimate.
        if (predicate.getXPathXObject1().toString().equals("./text()")) {
            // What must be estimated is the frequency of the word in its leaf node
            estimateText(context, predicate.getXPathXObject2().toString());
        }
    }

    protected void estimateText(UNXSContext context, String word) {
        // First we get the cardinality of the current node.
        // The last_step_cardinality of the context keeps that value

        // If the histogram of this node is null, then it means that it
        // does not have a valid summarization (e.g., outside the fragment),
        // return 0 as estimation..
        if (texts.get(context.getTargetVocID()) == null) {
            System.out.println("Text summarization in node " + context.getTargetVocID()
                    + " is null");
            // A node without a summarization contributes no matches, so the estimate is zero
            // rather than an error.
            context.setResult(0.0);
        } else {
            double freq = texts.get(context.getTargetVocID()).getFrequency(word);
            double estimation = 0;

            switch (context.paramEstimationMethod) {
                case TOTAL_FREQ:
                    // This estimate is a reflection of how many times that word
                    // appeared in all the texts of this node with respect
                    // to the total_freq of the set of nodes defined in the previous context
                    estimation = freq / nodeAxes.get(context.getPreviousVocID()).getFreq();
                    break;
                case NO_DIVISOR:
                case SOURCE_COUNT:
                case DPC:
                    // The estimation is exactly the frequency of that keyword in the leaf node
                    // because the cardinality of that word in such leaf node is 1 because it is
                    // text node..
                    estimation = freq;
                    break;
                case LAST_STEP:
                    // This is precisely to do the relative comparision between the last step
                    // and this word sintaxis
                    estimation = freq / context.getPreviousCardinality();
                    break;
                case INTERPOLATION:
                    // Here we just calculate the ratio between frequencies in the previous
                    double ratio = context.getLastNoDivisorCardinality()
                            / nodeAxes.get(context.getPreviousVocID()).getFreq();

                    // Example: last no-divisor cardinality 5, previous frequency 10 and freq 4
                    // give 0.5 * 4 = 2.0.
                    estimation = ratio * freq;

                    break;
                default:
                    break;
            }

            // WORD_OCCURRENCE uses the estimate as is; any other text method normalizes it by the
            // accumulated keyword frequency.
            if (context.paramTextEstimationMethod == TextEstimationMethod.WORD_OCCURRENCE) {
                context.setResult(estimation);
            } else {
                // It must be the estimation using the other method. The
                // logic here is to calculate the relation between this frequency
                // and the accumulated frequency of the keywords..
                int total = 0;

                Iterator<TextSummarization> it = texts.values().iterator();
                while (it.hasNext()) {
                    // The loop sums the accumulated frequency of every summarization visited.
                    total += it.next().getAccumulatedFreq();
                }

                // If total is zero, the double division gives infinity or NaN and does not throw.
                estimation = estimation / total;
                context.setResult(estimation * context.getPreviousCardinality());
            }
        }
    }

    /**
     * Gets the number of node texts summarized and their total size
     * 
     * We first show the number of pairs (node,text) used to summarize the word occurrences; then we
     * display each frequency vector in a different row
     * 
     * At the end we also provide the total size of the statisitcs text specific for this estimator
     * 
     * Methods to display the content of the framework used to summarize the words occurring in the
     * set of texts
     * 
     * @param writer
     *            PrintWriter to generate the output
     */
    @Override
    public void view(XTCtransaction ctransaction, String file, PrintWriter writer)
            throws XTCexception {
        // Show basic data from where this estimator does extends (Child and Subtree)
        super.view(ctransaction, file, writer);
        try {
            writer.println("===================================================");
            writer.print(" SUMMARIZED TEXTS  - Number of nodes: ");
            writer.println(texts.size());
            writer.println("===================================================");

            Iterator<Map.Entry<Integer, TextSummarization>> it = texts.entrySet().iterator();
            TextSummarization tmparray = null;
            int bytearray_size = 0, docsize = 0;
            int tmpVocID;

            while (it.hasNext()) {
                Map.Entry<Integer, TextSummarization> tmpentry = it.next();

                tmpVocID = tmpentry.getKey();
                // Get the name of the i-th element and write it in the map...
                writer.println("==========================================================================");
                writer.println(" NODE: " + dbServices.getName(ctransaction, file, tmpVocID));
                writer.println("==========================================================================");

                tmparray = tmpentry.getValue();
                tmparray.wordFreq.view(writer);
                // Size is the serialized byte length, so the totals below measure stored bytes,
                // not in-memory size.
                bytearray_size = tmpentry.getValue().toByteArray().length;
                docsize += bytearray_size;
            }
            writer.println("===================================================");
            writer.println("All histograms size: " + docsize + " bytes");
            // With no summarized nodes this prints NaN, because 0.0 / 0 is a double division.
            writer.println("Average histogram size per node: " + (double) docsize / texts.size()
                    + " bytes");
            writer.flush();
            // The writer is closed here, so callers cannot write to it after view returns.
            writer.close();
        } catch (IOException e) {
            throw new XTCexception(e);
        }
    }

    // /////////////////////////////////////////////
    // //
    // TextContentHandler //
    // //
    // /////////////////////////////////////////////

    protected class TextContentHandler extends UNXS.ContentHandler {

        /**
         * Pointer to the instance of the UNXSText the one executing, in order to be able to access
         * the internal data structures..
         */
        private UNXSText unxstext = null;

        private String currentNode = null;

        /**
         * Stays -1 until the first startElement, so text before any element is filed under -1.
         */
        private int currentVocID = -1;

        public TextContentHandler(BuildingHelper helper, boolean expand,
                                  boolean dpc_mappings, UNXSText unxstext)
                throws XTCexception {
            super(helper, expand, dpc_mappings, unxstext);
            this.unxstext = unxstext;
        }

        /**
         * Adds the text to the current leaf node being processed.
         * @param ch
         *            text of the leaf node
         * @param start
         *            start position
         * @param thelength
         *            length
         * @param id
         *            text value Dewey's id
         */
        @Override
        public void characters(char[] ch, int start, int thelength, XTCdeweyID id)
                throws SAXException {
            try {
                // Only the range given by start and thelength is summarized.
                unxstext.addText(currentVocID, new String(ch, start, thelength));
            } catch (XTCexception e) {
                throw new SAXException(e.getMessage());
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                InternalAttributes attr, XTCdeweyID id) throws SAXException {

            super.startElement(uri, localName, qName, attr, id);

            try {
                // The value of each attribute is summarized under the vocID of the
                // attribute's qualified name
                if (attr != null) {
                    // Attribute values are added before currentVocID is updated; they are keyed by
                    // the attribute name, not the element.
                    for (int i = 0; i < attr.getLength(); i++) {
                        int vocID = helper.getVocID(attr.getQName(i));
                        unxstext.addText(vocID, attr.getValue(i));
                    }
                }

                // Text that follows is attributed to the most recently started element, because
                // endElement does not reset this field.
                this.currentVocID = helper.getVocID(qName);

            } catch (XTCexception e) {
                throw new org.xml.sax.SAXException(e.getMessage());
            }
        }

        @Override
        public void endDocument() {
            // The base handler finishes first so histograms are built only after all parsing state
            // is complete.
            super.endDocument();
            // We terminated the parsing and now just perform the generation of
            // the histograms
            unxstext.generateHistograms();
        }
    }
}
