/*
 * Loads the XQuery compiler's rule repositories from a `compilerRules.xml` file, unless the
 * inherited `useStandardConfiguration` flag is already set. The file is parsed with SAX into a
 * `CompilerRulesContentHandler`. The four repositories are then taken from that handler, and each
 * loader's name is printed to the diagnostics. Any failure while loading or printing sets the
 * flag, so the default rule setup is used instead. Loading happens once, from the constructor;
 * `stopMgr` only emits its diagnostic markers.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import xtc.server.config.Resource;
import xtc.server.config.RuntimeArgs;
import xtc.server.util.XTCdiagMgr;

public class StaticCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager, Resource
  {
	
	/**
	 * Calls `init(null)` right away, so the rule file is read when the manager is built. `init`
	 * never reads its argument, so null is acceptable here.
	 */
	public StaticCompilationRuleManager()
	  {
		super();
		this.init(null);
	  }
	
	/***************************************************************************/
	/*  I N I T  */
	/***************************************************************************/
	@Override
	public void init(RuntimeArgs args)
	  {
		XTCdiagMgr.startStop(2, "CompilationRuleManager", "CompilationRuleManager", "");
		// When the inherited flag is already true, no file is opened and only the two diagnostic
		// markers are written.
		if(!useStandardConfiguration)
		  {
			try
			  {
				SAXParser p = SAXParserFactory.newInstance().newSAXParser();
				// Turns off the standard SAX validation feature, so the file is not checked
				// against a DTD while it is parsed.
				p.getXMLReader().setFeature("http://xml.org/sax/features/validation", false);
				CompilerRulesContentHandler cr = new CompilerRulesContentHandler();
				// The path is relative to the process working directory. The parser reads through
				// a character stream decoded as ISO-8859-1, so that charset decides how the bytes
				// become characters.
				p.parse(new InputSource(new InputStreamReader(new FileInputStream("compilerRules.xml") , "ISO-8859-1")), cr);
				
				// Retrieve our repositories from the handler
				this.simplificationRepository = cr.getSimplificationRepository();
				this.restructuringRepository = cr.getRestructuringRepository();
				this.optimizationRepository = cr.getOptimizationRepository();
				this.transformationRepository = cr.getTransformationRepository();
				
				// Each repository is iterated as a sequence of `RuleLoader`s. A null repository
				// from the handler would throw here and land in the catch below.
				XTCdiagMgr.println("| - Simplification Rules: ");
				for (RuleLoader loader : simplificationRepository)
					XTCdiagMgr.println("|      " + loader.getName());

				XTCdiagMgr.println("| - Restructuring Rules: ");
				for (RuleLoader loader : restructuringRepository)
					XTCdiagMgr.println("|      " + loader.getName());
				
				XTCdiagMgr.println("| - Optimization Rules: ");
				for (RuleLoader loader : optimizationRepository)
					XTCdiagMgr.println("|      " + loader.getName());
				
				XTCdiagMgr.println("| - Transformation Rules: ");
				for (RuleLoader loader : transformationRepository)
					XTCdiagMgr.println("|      " + loader.getName());

			  }
			catch (Exception e)
			  {
				// Catches every exception, including one thrown after some repositories were
				// already assigned. Those assignments stay in place while the flag switches to the
				// default setup.
				XTCdiagMgr.println("Could not load the XQuery compiler rules file 'compilerRules.xml'.\nSwitching to default rule setup.");
				useStandardConfiguration = true;
			  }
		  }
		XTCdiagMgr.startStop(3, "CompilationRuleManager", "CompilationRuleManager", "");
	  }
	

	
	/***************************************************************************/
	/*  S T O P  M G R  */
	/***************************************************************************/
	public void stopMgr()
	  {
		// Nothing is released on stop; the method only emits a pair of diagnostic markers.
		XTCdiagMgr.startStop(4, "CompilationRuleManager", "stopMgr", "");
				
		XTCdiagMgr.startStop(7, "CompilationRuleManager", "stopMgr", "");		
	  }


	
  }
