/*
 * Looks up display colors for query-plan nodes by their runtime simple class name. A static
 * initializer fills a name-to-color table and a set of names whose labels need white text. The
 * static lookups only read these afterwards. Box-color lookups fall back to grey90 for any name
 * not in the table, and font lookups return white only for names in the inverted set, black
 * otherwise. The overload taking a number appends it to the class name, so numbered keys such as
 * QgmTupleVariable1 and QgmTupleVariable2 let one class get different colors.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.HashMap;
import java.util.HashSet;

public class DotColorManager
{
    /**
     * Keys are simple class names, some with a numeric suffix, and values are color name strings.
     * It is filled once in the static block and never changed by the methods below.
     */
    private static HashMap<String, String> boxColorMap = null;
    /**
     * Names whose label text is drawn white instead of black, for example over the pink box of
     * QgmHtjOp.
     */
    private static HashSet<String> invertFont = null;

    /**
     * Runs once when the class loads. The lookups do not check either collection for null, so they
     * depend on this block having filled both first.
     */
    static
    {
        boxColorMap = new HashMap<String, String>();

        boxColorMap.put("QgmMergeSpecification", "lightgoldenrodyellow");
        boxColorMap.put("QgmNestingSpecification", "lightgoldenrodyellow");
        boxColorMap.put("QgmProjectionSpecification", "lightgoldenrodyellow");
        boxColorMap.put("QgmSortingSpecification", "lightgoldenrodyellow");
        boxColorMap.put("predicate", "lightgoldenrodyellow");
        boxColorMap.put("QgmHtjSpecification", "lightgoldenrodyellow");

        // Numbered keys are reached through getColor(Object, int), or through getColor(String)
        // with the number already in the string. A plain QgmTupleVariable name has no entry and
        // gets grey90.
        boxColorMap.put("QgmTupleVariable1", "grey85");
        boxColorMap.put("QgmTupleVariable2", "grey65");
        
        boxColorMap.put("QgmAccessOp1", "skyblue4");
        boxColorMap.put("QgmAccessOp2", "lightskyblue");
        
        boxColorMap.put("QgmGroupByOp", "lavender");
        boxColorMap.put("QgmSelectOp", "lemonchiffon2");
        boxColorMap.put("QgmStructuralJoinOp", "seagreen1");
        boxColorMap.put("QgmHtjOp", "pink");
        
        // All five QgmHtjNode keys map to the same dark grey.
        boxColorMap.put("QgmHtjNode1", "grey10");
        boxColorMap.put("QgmHtjNode2", "grey10");
        boxColorMap.put("QgmHtjNode3", "grey10");
        boxColorMap.put("QgmHtjNode4", "grey10");
        boxColorMap.put("QgmHtjNode5", "grey10");
        
        boxColorMap.put("QgmMergeOp", "lightpink");
        boxColorMap.put("QgmSetOp", "sandybrown");
        boxColorMap.put("QgmSplitOp", "tan");
        boxColorMap.put("QgmUnnestOp", "darkseagreen3");
        
        // The set only decides font color. A name can be in it and also have a box color in the
        // table.
        invertFont = new HashSet<String>();
        
        invertFont.add("QgmHtjOp");
        
        // From here on, many operators share black; names missing from the table still get grey90,
        // not black.
        boxColorMap.put("PalNavTreeOperator", "skyblue");
        boxColorMap.put("PalDependentHashJoinOperator", "mediumseagreen");
        boxColorMap.put("PalProjectOperator", "black");
        boxColorMap.put("PalSelectOperator", "black");
        boxColorMap.put("TwigOptOperator", "lightcyan");
        boxColorMap.put("TwigOptNode", "lightblue4");
        boxColorMap.put("PalSplitOperator", "black");
        boxColorMap.put("PalTupleAccessOperator", "black");
        boxColorMap.put("PalAbstractAxisOperator", "black");
        boxColorMap.put("PalDdoCpCsOperator", "black");
        boxColorMap.put("PalDocScanFilter", "black");
        boxColorMap.put("PalElIdxScanFilter", "black");
        boxColorMap.put("PalDocumentAccessOperator", "black");
        boxColorMap.put("PalExceptOperator", "black");
        boxColorMap.put("PalIntersectOperator", "black");
        boxColorMap.put("PalGroupingOperator", "black");
        
        boxColorMap.put("PalInputBufferOperator", "black");
        boxColorMap.put("PalMergeOperator", "black");
        
        boxColorMap.put("PalCasIndexScan", "aquamarine4");
        boxColorMap.put("PalContentIndexScan", "darkgreen");
        boxColorMap.put("PalPathIndexScan", "goldenrod3");
        boxColorMap.put("PalDocumentPartitionScan", "crimson");
        boxColorMap.put("PalElIdxPartitionScan", "indigo");
        
        boxColorMap.put("PalStackTreeOperator", "darkolivegreen2");
        
        boxColorMap.put("PalAbstractTupleGenerator", "black");
        boxColorMap.put("DocRootNodeCursor", "black");

        // Both canvas names get white, which a caller can use as a background that differs from
        // the grey90 default.
        boxColorMap.put("QgmCanvas", "white");
        boxColorMap.put("PalCanvas", "white");
    }
    
    /**
     * getFontColor
     * 
     * @param operatorInstance object whose simple class name selects the font color
     * @return String color name
     */

    public static String getFontColor(Object operatorInstance)
    {
        String boxColor = null;
        
        // getSimpleName drops the package, so same-named classes in different packages share a
        // color. A subclass is looked up by its own name, not its parent's. A null argument fails
        // with a NullPointerException here.
        String className = operatorInstance.getClass().getSimpleName();
        // Example: a QgmHtjOp instance gives white; a QgmSelectOp instance gives black.
        if (invertFont.contains(className))
        {
            boxColor = "white";
        }
        else
        {
            boxColor = "black";
        }
        
        return boxColor;
    }
    
    /**
     * getFontColor
     * 
     * @param classname simple class name
     * @return String color name
     */
    
    public static String getFontColor(String classname)
    {
        String boxColor = null;
        
        // Same rule as the Object overload, but the caller supplies the name, so a wrong or fully
        // qualified name simply gives black.
        if (invertFont.contains(classname))
        {
            boxColor = "white";
        }
        else
        {
            boxColor = "black";
        }
        
        return boxColor;
    }
    
    /**
     * getColor
     * 
     * @param operatorInstance object whose simple class name selects the box color
     * @return String color name
     */
    
    public static String getColor(Object operatorInstance)
    {
        String boxColor = null;
        
        String className = operatorInstance.getClass().getSimpleName();
        // Example: a QgmSelectOp instance gives lemonchiffon2, while a class with no entry gives
        // the grey90 default.
        if (boxColorMap.containsKey(className) == false)
        {
            boxColor = "grey90";
        }
        else
        {
            boxColor = boxColorMap.get(className);
        }
        
        return boxColor;
    }
    
    /**
     * getColor
     * 
     * @param classname simple class name
     * @return String color name
     */
    
    public static String getColor(String classname)
    {
        String boxColor = null;
        
        // Unlike the Object overload, the name can already carry a numeric suffix, e.g.
        // QgmAccessOp1 gives skyblue4.
        if (boxColorMap.containsKey(classname) == false)
        {
            boxColor = "grey90";
        }
        else
        {
            boxColor = boxColorMap.get(classname);
        }
        
        return boxColor;
    }
    
    /**
     * getColor
     * 
     * @param operatorInstance object whose simple class name, followed by number, selects the box color
     * @param number suffix appended to the class name
     * @return String color name
     */
    
    public static String getColor(Object operatorInstance, int number)
    {
        String boxColor = null;
        
        // The number is appended to the simple name. For a QgmAccessOp instance, 2 builds
        // QgmAccessOp2 and gives lightskyblue, while 3 has no entry and gives grey90.
        String className = operatorInstance.getClass().getSimpleName() + number;
        if (boxColorMap.containsKey(className) == false)
        {
            boxColor = "grey90";
        }
        else
        {
            boxColor = boxColorMap.get(className);
        }
        
        return boxColor;
    }
}
