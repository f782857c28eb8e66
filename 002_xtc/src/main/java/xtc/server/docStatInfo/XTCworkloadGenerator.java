package xtc.server.docStatInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.PSTextNode;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class XTCworkloadGenerator {

	private class aStep {

		public String nodeTest;

		public Axis axis;

		public aStep(final Axis axis, final String nodeTest) {
			this.axis = axis;
			this.nodeTest = nodeTest;
		}

		public aStep(final aStep step) {
			this.axis = step.axis;
			this.nodeTest = step.nodeTest;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			if (o.getClass() != this.getClass()) {
				return false;
			}
			final aStep other = (aStep) o;
			return (this.axis == other.axis)
					&& (this.nodeTest.equals(other.nodeTest));
		}

		@Override
		public aStep clone() {
			return new aStep(this);
		}
	}

	private class Predicate extends ArrayList<Query> {

		private static final long serialVersionUID = 1L;

		public String connector = "";

		@Override
		public String toString() {
			final StringBuffer buf = new StringBuffer();
			buf.append("[");
			for (int i = 0; i < this.size() - 1; i++) {
				buf.append(this.get(i).toString());
				buf.append(" ");
				buf.append(this.connector);
				buf.append(" ");
			}
			buf.append(this.get(this.size() - 1).toString());
			buf.append("]");
			return buf.toString();
		}

		public void negate(final String newValue) {

			if (this.connector.equals("AND")) {
				this.get(0).negate(newValue);
			}
			else {
				for (final Query q : this) {
					q.negate(newValue);
				}
			}
		}

		public Predicate(final XTCtransaction t, final Locator locator,
				final PSNode psNode, final PredicateType type, final int size)
				throws XTCexception {
			final List<PSNode> children = psNode.getChildren();
			Collections.shuffle(children);
			final Random r = new Random();

			if (children.size() <= 1) {
				throw new XTCexception(
						"Only nodes with 2 or more children can generate predicates");
			}

			for (int i = 0; i < 2; i++) {
				final PSNode child = children.get(r.nextInt(children.size()));
				final String name = dbServices.getName(t, locator, child
						.getVocid());

				this.add(new Query("/" + name, child));
			}

			if (type == PredicateType.ANY) {
				this.connector = (r.nextInt(2) == 0 ? "AND" : "OR");
			}
			else {
				this.connector = type.toString();
			}

		}

		public Predicate(final Predicate pred) {
			for (final Query q : pred) {
				this.add(q.clone());
			}
			this.connector = pred.connector;
		}

		@Override
		public Predicate clone() {
			return new Predicate(this);
		}

	}

	/*
	 * An XPath query: a list of steps, an optional predicate appended after
	 * the last step and the PS node selected by the steps.
	 */
	private class Query extends ArrayList<aStep> implements Comparable<Query> {

		private static final long serialVersionUID = 1L;

		private Predicate pred = null;
		public PSNode psNode = null;

		@Override
		public String toString() {
			final StringBuffer buf = new StringBuffer();
			for (final aStep s : this) {
				buf.append(s.axis.axis);
				buf.append(s.nodeTest);
			}
			if (this.pred != null) {
				buf.append(this.pred.toString());
			}
			return buf.toString();
		}

		@Override
		public boolean equals(final Object o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			if (o.getClass() != this.getClass()) {
				return false;
			}
			final Query other = (Query) o;
			if (this.size() != other.size()) {
				return false;
			}
			for (int i = 0; i < this.size(); i++) {
				if (!this.get(i).equals(other.get(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		public Query(final Query query) {
			for (final aStep s : query) {
				this.add(s.clone());
			}

			this.psNode = query.psNode;

			if (query.pred != null) {
				this.pred = query.pred.clone();
			}
		}

		@Override
		public Query clone() {
			return new Query(this);
		}

		public Query(final String xpath, final PSNode rootNode) {
			final String[] items = xpath.split("/");
			for (final String item : items) {
				if (item.length() != 0) {
					this.add(new aStep(Axis.CHILD, item));
				}
			}
			this.psNode = rootNode;
		}

		public void negate() {
			this.negate(this.get(0).nodeTest);
		}

		public Query negateReturn() {
			this.negate();
			return this;
		}

		public void negate(final String newValue) {
			if (this.pred != null) {
				this.pred.negate(newValue);
			}
			else {
				this.get(this.size() - 1).nodeTest = newValue;
			}
		}

		public void makeDescendant() {
			this.makeDescendant(1);
		}

		public void makeDescendant(final int nrSteps) {
			final Random2 rand = new Random2();
			int pivot = -1;
			int lowerBound = 0;
			for (int i = nrSteps; i > 0; i--) {
				int upperBound = this.size() - i;
				if (upperBound >= this.size()) {
					upperBound = this.size() - 1;
				}
				if (upperBound > lowerBound) {

					pivot = rand.nextInt(lowerBound, upperBound);
					final int randomStep = rand.nextInt(pivot, upperBound);
					final String endNode = this.get(randomStep).nodeTest;

					final int endLimit = ((nrSteps > 1) ? randomStep : this
							.size() - 1);

					for (int j = pivot; j <= endLimit; j++) {
						this.remove(pivot);
					}

					this.add(pivot, new aStep(Axis.DESC, endNode));

					lowerBound = pivot + 1;
					if (lowerBound >= (upperBound - 1)) {
						lowerBound = upperBound - 1;
					}
				}
			}
		}

		/*
		 * Truncates the query at a random step and attaches a predicate built
		 * from the children of the PS node reached there
		 */
		public void makePredicate(final XTCtransaction t, final Locator m)
				throws XTCexception {
			final int pivot = new Random2().nextInt(1, this.size());

			while (this.size() > pivot) {
				this.remove(this.size() - 1);
				this.psNode = this.psNode.getParentNode();
			}

			this.pred = new Predicate(t, m, this.psNode,
					XTCworkloadGenerator.this.genParameters.predType,
					XTCworkloadGenerator.this.genParameters.predSize);
		}

		@Override
		public int compareTo(final Query other) {
			return this.toString().compareTo(other.toString());
		}

		public void makeParent() {
			final aStep slast = this.get(this.size() - 2).clone();
			final aStep last = this.get(this.size() - 1).clone();

			slast.axis = Axis.PARENT;
			last.axis = Axis.DESC;

			final int pivot = new Random2().nextInt(0, this.size() - 1);

			while (this.size() > pivot) {
				this.remove(pivot);
			}
			this.add(last);
			this.add(slast);

		}

		public void makeAncestor() {
			final int pivot = new Random().nextInt(this.size() - 1);
			final aStep sAnc = this.get(pivot).clone();
			final aStep last = this.get(this.size() - 1).clone();

			sAnc.axis = Axis.ANCESTOR;
			last.axis = Axis.DESC;

			while (this.size() > pivot) {
				this.remove(pivot);
			}
			this.add(last);
			this.add(sAnc);
		}

		private class Random2 extends Random {

			static final long serialVersionUID = 1L;

			public int nextInt(final int min, final int max) {
				return this.nextInt(max - min) + min;
			}

		}

	}

	public class Parameters {
		public double schildAmount = 0, descAmount = 0, predAmount = 0,
				parentAmount = 0, ancAmount = 0, negAmount = 0, textAmount = 0;
		public int maxSteps = -1;
		public int predSize = 1;
		public PredicateType predType = PredicateType.ANY;
		public String document = null;
		public File outputDir = null;

		Parameters(final List<String> args) throws ParseException, XTCexception {

			try {
				while (!args.isEmpty()) {
					final String next = args.remove(0);

					if (next.charAt(0) != '-') {
						throw new ParseException(
								"Parameter does not begin with '-'", 0);
					}

					switch (next.charAt(1)) {
					case 'o':
						this.outputDir = new File(args.remove(0));
						if (!this.outputDir.exists()) {
							this.outputDir.mkdir();
						}
						if (!this.outputDir.isDirectory()) {
							throw new XTCexception(this.outputDir.toString()
									+ "is not a directory.");
						}
						break;
					case 's':
						this.schildAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'd':
						this.descAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'p':
						this.predAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'n':
						this.negAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'm':
						this.maxSteps = new Integer(args.remove(0)).intValue();
						break;
					case 't':
						this.predType = PredicateType.valueOf(args.remove(0)
								.toUpperCase());
						break;
					case 'r':
						this.predSize = new Integer(args.remove(0)).intValue();
						break;
					case 'e':
						this.parentAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'a':
						this.ancAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					case 'x':
						this.textAmount = new Double(args.remove(0))
								.doubleValue();
						break;
					}
				}

			} catch (final IndexOutOfBoundsException e) {
				throw new ParseException(
						"Throwed from IndexOutOfBounds, see usage. Message was: "
								+ e.getMessage(), 0);
			} catch (final NumberFormatException e) {
				throw new ParseException(
						"Throwed from NumberFormat, see usage. Message was: "
								+ e.getMessage(), 0);
			}

		}

	}

	/**
	 * Types of predicates that can be built by the generator.
	 */
	enum PredicateType {
		AND, OR, ANY
	}

	/**
	 * Axis of an xpath step and its textual prefix
	 */
	enum Axis {
		CHILD("/"), DESC("//"), PARENT("/parent::"), ANCESTOR("/ancestor::");

		public String axis = null;

		Axis(final String axis) {
			this.axis = axis;
		}
	}

	/**
	 * Usage
	 */
	public static String usage() {
		return "Usage: [GQW] <document> \n"
				+ "\t[-s simplechild_count] \n" + "\t[-d descendant_count] \n"
				+ "\t[-p predicate_count] \n" + "\t[-e parent_count] \n"
				+ "\t[-a ancestor_count] \n" + "\t[-n negative_count] \n"
				+ "\t[-x textpredicate_count] \n" + "\t[-m max_steps] \n"
				+ "\t[-t predicate_type] \n" + "\t[-r predicate_size] \n"
				+ "\t[-o output_directory] \n"
				+ "* values of s, d, p, n, x in (0;1] "
				+ "are considered percentual values over the total number "
				+ "of paths (complete simplechild)\n"
				+ "* t can be one of: AND, OR, ANY";

	}

	private final DBServices dbServices;

	private PSTree psTree = null;

	private List<Query> simpleChild = null, textPredicates = null,
			descendant = null, multDescendant = null, predicate = null,
			parent = null, ancestor = null, negative = null;

	private XTCtransaction t = null;
	private Locator locator = null;

	private Parameters genParameters = null;

	public XTCworkloadGenerator(final XTCtransaction t,
			final DBServices dbServices, final Locator locator,
			final PSTree psTree, final List<String> args) throws ParseException,
			XTCexception {
		this.dbServices = dbServices;
		if (psTree == null) {
			throw new XTCexception("A PS tree is required to generate workloads.");
		}

		this.psTree = psTree;

		this.simpleChild = new ArrayList<Query>();
		this.textPredicates = new ArrayList<Query>();
		this.descendant = new ArrayList<Query>();
		this.multDescendant = new ArrayList<Query>();
		this.predicate = new ArrayList<Query>();
		this.parent = new ArrayList<Query>();
		this.ancestor = new ArrayList<Query>();
		this.negative = new ArrayList<Query>();

		this.t = t;
		this.locator = locator;
		this.genParameters = new Parameters(args);
	}

	public void generateWorkload(final String outputFileStem)
			throws XTCexception {

		try {
			this.generateSimpleChild(this.psTree.getRoot(), "");
			if (this.genParameters.textAmount > 0) {
				this.generateTextSimpleChild(this.psTree.getRoot(), "");
			}
			this.generateDescendant();
			this.generateMultipleDescendant();
			this.generatePredicate();
			this.generateParent();
			this.generateAncestor();
			this.generateNegative();

			this.cutSimpleChild();

			this.writeFiles(this.genParameters.outputDir
					+ "/"
					+ outputFileStem);

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/*
	 * Private methods
	 */

	/**
	 * Recursive method to generate all the simple child queries, one for each
	 * path from the root to a node of the PS tree.
	 */
	private void generateSimpleChild(final PSNode node, final String xpath)
			throws XTCexception {
		final String name = this.dbServices.getName(this.t, this.locator, node
				.getVocid());
		final String xpath2 = String.format("%s/%s", xpath, name);

		/* Generate simple path */
		this.simpleChild.add(new Query(xpath2, node));

		// process children
		for (final PSNode child : node.getChildren()) {
			this.generateSimpleChild(child, xpath2);
		}

	}

	/**
	 * Recursive method to generate all the simple child queries that search the
	 * text. Only text nodes are candidates.
	 * 
	 */
	private void generateTextSimpleChild(final PSNode node, final String xpath)
			throws XTCexception {
		if (node.getClass() == PSTextNode.class) {
			final String name = this.dbServices.getName(this.t, this.locator,
					node.getVocid());
			final String xpath2 = String.format("%s/%s", xpath, name);

			final PSTextNode textNode = (PSTextNode) node;

			final Random r = new Random();
			final int t = textNode.getTextCount();

			/* Get the most common words */
			final ArrayList<String> mostFrequent = textNode
					.getWordsSortedByFreq(6);

			/* Get up to 4 other words */
			final Iterator<String> randomI = textNode.getWords().iterator();

			for (final String word : mostFrequent) {
				final String textXpath = "[text()='" + word + "']";
				this.textPredicates.add(new Query(xpath2 + textXpath, node));
			}

			for (int i = 0; i < 4; i++) {
				if (randomI.hasNext()) {
					final String word = randomI.next();
					if (!mostFrequent.contains(word)) {
						final String textXpath = "[text()='" + word + "']";
						this.textPredicates
								.add(new Query(xpath2 + textXpath, node));
					}
				}
			}

			/* process children */
			for (final PSNode child : node.getChildren()) {
				this.generateTextSimpleChild(child, xpath2);
			}
		}
		else {
			throw new XTCexception(
					"Generation of text queries requires a PS with text. "
							+ node.getClass());
		}
	}

	/**
	 * Cuts the Queries that are over a specific size and limits the number of
	 * remaining simple child queries
	 */
	private void cutSimpleChild() {

		if (this.genParameters.maxSteps <= 0) {
			return;
		}
		final ArrayList<Query> newSc = new ArrayList<Query>();

		/* Cut queries that are too long */
		for (final Query q : this.simpleChild) {
			if (q.size() <= this.genParameters.maxSteps) {
				newSc.add(q);
			}
		}
		this.simpleChild = newSc;
		final int lastIndex = this.getAmount(this.genParameters.schildAmount);
		while (this.simpleChild.size() > lastIndex) {
			this.simpleChild.remove(lastIndex);
		}
	}

	/* Values in (0;1] are a fraction of max, other values an absolute count */
	private static int getAmount(final double size, final int max) {
		int amount = 0;
		if (size < 0) {
			amount = 0;
		}
		else if ((size <= 1) && (size > 0)) {
			amount = (int) (size * max);
		}
		else {
			amount = (int) size;
		}
		return amount;
	}

	private int getAmount(final double size) {
		return XTCworkloadGenerator.getAmount(size, this.simpleChild.size());
	}

	private void generateNegative() throws XTCexception {
		Collections.shuffle(this.simpleChild);
		Collections.shuffle(this.descendant);
		Collections.shuffle(this.predicate);

		final int amount = this.getAmount(this.genParameters.negAmount);
		int i = 0;
		for (; i < (amount / 3); i++) {
			this.negative.add(this.simpleChild.get(i).clone().negateReturn());
			this.negative.add(this.descendant.get(i).clone().negateReturn());
			this.negative.add(this.predicate.get(i).clone().negateReturn());
		}
		/* Fill up the rest with negated simple child queries */
		for (; this.negative.size() < amount;) {
			this.negative.add(this.simpleChild.get(i).clone().negateReturn());
		}

	}

	private void generatePredicate() throws XTCexception {
		Collections.shuffle(this.simpleChild);

		final int lastIndex = this.getAmount(this.genParameters.predAmount);
		Query q = null;

		int counter = 0;
		while (counter < lastIndex) {
			/* If we are full break out of the loop */
			if (this.predicate.size() >= lastIndex) {
				return;
			}
			/* Keep getting queries */
			q = new Query(this.simpleChild.get(counter++));
			if ((q.size() == 1)
					|| (q.psNode.getChildren().size() == 0)) {
				continue; /* queries of size 1 are not considered */
			}
			try {
				q.makePredicate(this.t, this.locator);

				if (q.size() > this.genParameters.maxSteps) {
					continue;
				}

				this.predicate.add(q);

			} catch (final XTCexception e) {
				continue;
			}

		}

	}

	private void generateDescendant() throws XTCexception {
		Collections.shuffle(this.simpleChild);

		final int lastIndex = this.getAmount(this.genParameters.descAmount);
		int counter = 0;
		int doublecount = 0;
		Query q = null;
		while ((counter < lastIndex)
				&& (doublecount++ < this.simpleChild.size())) {

			/* If we are full break out of the loop */
			if (this.descendant.size() >= lastIndex) {
				return;
			}
			/* Keep getting queries */
			q = new Query(this.simpleChild.get(counter));
			if (q.size() == 1) {
				continue; /* queries of size 1 are not considered */
			}

			/* Queries without predicates */
			q.makeDescendant();
			if (q.size() > this.genParameters.maxSteps
					|| this.descendant.contains(q)) {
				continue;
			}

			this.descendant.add(q);
			counter++;
		}

	}

	private void generateMultipleDescendant() throws XTCexception {
		final Random r = new Random();

		Collections.shuffle(this.simpleChild);

		final int lastIndex = this.getAmount(this.genParameters.descAmount);
		/* Control the amount of iterations per query */
		int doublecount = 0;
		int queryCount = 0;
		int longQueries = 0;
		Query q = null;

		while ((queryCount < lastIndex)
				&& (queryCount++ < this.simpleChild.size())) {

			/* If we are full break out of the loop */
			if (this.multDescendant.size() >= lastIndex) {
				return;
			}
			/* Keep getting queries */
			q = new Query(this.simpleChild.get(doublecount++));
			if (q.size() == 1) {
				continue; /* queries of size 1 are not considered */
			}

			if (q.size() == 2) {
				q.makeDescendant();
			}
			else {
				int rand = r.nextInt(3) + 1;
				if (rand == 3) {
					if (++longQueries < 5) {
						rand = r.nextInt(2) + 1; /* redraw the first few 
													three-step choices */
					}
				}
				q.makeDescendant(rand);
			}
			if (q.size() > this.genParameters.maxSteps) {
				continue;
			}

			this.multDescendant.add(q);
		}

	}

	private void generateParent() throws XTCexception {
		Collections.shuffle(this.simpleChild);

		final int lastIndex = this.getAmount(this.genParameters.parentAmount);
		int counter = 0;
		int doublecount = 0;
		Query q = null;

		while ((counter < lastIndex)
				&& (doublecount++ < this.simpleChild.size())) {
			/* Keep getting queries */
			q = new Query(this.simpleChild.get(counter));
			System.out.println(q);
			if (q.size() == 1) {
				continue; /* queries of size 1 are not considered */
			}

			/* Queries with parent steps */
			q.makeParent();
			if (q.size() > this.genParameters.maxSteps
					|| this.parent.contains(q)) {
				continue;
			}

			this.parent.add(q);
			counter++;
		}

	}

	private void generateAncestor() throws XTCexception {
		Collections.shuffle(this.simpleChild);

		final int lastIndex = this.getAmount(this.genParameters.ancAmount);
		int counter = 0;
		int doublecount = 0;
		Query q = null;
		while ((counter < lastIndex)
				&& (doublecount++ < this.simpleChild.size())) {
			/* Keep getting queries */
			q = new Query(this.simpleChild.get(counter));
			System.out.println(q);
			if (q.size() == 1) {
				continue; /* queries of size 1 are not considered */
			}

			/* Queries with ancestor steps */
			q.makeAncestor();
			if (q.size() > this.genParameters.maxSteps
					|| this.ancestor.contains(q)) {
				continue;
			}

			this.ancestor.add(q);
			counter++;
		}

	}

	private List<Query> removeDuplicates(final List<Query> list) {
		final List<Query> newList = new ArrayList<Query>();
		for (final Query q : list) {
			if (!newList.contains(q)) {
				newList.add(q);
			}
		}
		return newList;
	}

	private void writeFiles(final String outputFileStem)
			throws FileNotFoundException {
		this.multDescendant = this.removeDuplicates(this.multDescendant);
		this.descendant = this.removeDuplicates(this.descendant);

		this.writeToFile(this.simpleChild, outputFileStem + ".simplechild");
		this.writeToFile(this.textPredicates, outputFileStem
				+ ".textpredicates");
		this.writeToFile(this.descendant, outputFileStem + ".descendant");
		this.writeToFile(this.multDescendant, outputFileStem
				+ ".multdescendant");
		this.writeToFile(this.predicate, outputFileStem + ".predicate");

		this.writeToFile(this.parent, outputFileStem + ".parent");
		this.writeToFile(this.ancestor, outputFileStem + ".ancestor");
		this.writeToFile(this.negative, outputFileStem + ".negative");

	}

	private void writeToFile(final List<Query> list, final String outputFileStem)
			throws FileNotFoundException {
		if (list.size() == 0) {
			return;
		}
		System.out.println("[GQW] writing file " + outputFileStem);

		final PrintWriter w = new PrintWriter(outputFileStem + ".workload");
		for (final Query q : list) {
			w.println(q.toString());
		}
		w.flush();
	}

	public Parameters getParameters() {
		return this.genParameters;
	}

}
