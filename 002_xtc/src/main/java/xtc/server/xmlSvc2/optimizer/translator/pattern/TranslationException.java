/*
 * A checked exception for translation failures. Its four constructors pass the message and cause
 * straight to Exception.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern;

public class TranslationException extends Exception {

	public TranslationException() {
		super();
	}
	
	public TranslationException(String message) {
		super(message);
	}
	
	public TranslationException(Throwable throwable) {
		super(throwable);
	}
	
	public TranslationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
