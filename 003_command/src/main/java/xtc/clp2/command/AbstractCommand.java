/*
 * Base for commands that keeps the names, usage, info and help texts given at construction and
 * builds tab completion from the names.
 */
package xtc.clp2.command;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.NullCompletor;
import xtc.clp2.command.completor.CaseInsensitiveSimpleCompletor;

/**
 * Base of all commands: holds the names and help texts and completes the command's names.
 */
public abstract class AbstractCommand implements Command {

	private final String[] names;
	private final String usage;
	private final String info;
	private final String help;

	protected AbstractCommand(final String[] names, final String usage, final String info,
			final String help) {
		this.names = names;
		this.usage = usage;
		this.info = info;
		this.help = help;
	}

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return usage;
	}

	public String getInfo() {
		return info;
	}

	public String getHelp() {
		return help;
	}

	/**
	 * The first word is completed from the command's names by CaseInsensitiveSimpleCompletor, and
	 * jline's NullCompletor offers no candidates for any word after it.
	 */
	public Completor getCompletor() {
		return new ArgumentCompletor(new Completor[] {
				new CaseInsensitiveSimpleCompletor(getNames()), new NullCompletor() });
	}
}
