/*
 * Trains a WordBookES on sample German and English phrases with learnText, then calls
 * computeCompression, then round-trips each test string through encode and decode. Each result is
 * collected in one report: a mismatch is flagged, otherwise the encoded byte count is shown
 * against the text length.
 */
package xtc.server.util.compression.wordbook;

public class WordBookTest {

	// ----------------------------------
	public static void main( String args[] ) {
		WordBookES wordBook = new WordBookES();

		// These phrases differ only in leading, trailing and doubled spaces, and the two
		// whitespace-only texts after them are learned as well.
		wordBook.learnText( "eins " );
		wordBook.learnText( "zwei  " );
		wordBook.learnText( " eins" );
		wordBook.learnText( "  zwei" );
		
		wordBook.learnText( " " );
		wordBook.learnText( "  " );
		
		wordBook.learnText( "eine Tasse Tee ist leer. " );
		wordBook.learnText( "zwei Tassen Tee sind leer.  " );
		wordBook.learnText( "drei Tassen Tee sind leer. "+
						"Quarktaschenversandhandelsvertetereinkaufskorb"+
						"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes1" );
		wordBook.learnText( "keine Tasse Tee ist leer. "+
						"Quarktaschenversandhandelsvertetereinkaufskorb"+
						"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes1" );
		wordBook.learnText( "vier Tassen Tee sind leer. "+
						"Quarktaschenversandhandelsvertetereinkaufskorb"+
						"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes1" );
		wordBook.learnText( "fuenf Tassen Tee sind voll. "+
						"Quarktaschenversandhandelsvertetereinkaufskorb"+
						"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes1" );

		// The same text is learned three times, so it is seen repeatedly before the compression is
		// computed.
		wordBook.learnText( "DELIVER IN PERSON" );
		wordBook.learnText( "DELIVER IN PERSON" );
		wordBook.learnText( "DELIVER IN PERSON" );

		// All learning happens before this call, and every encode and decode below runs after it.
		wordBook.computeCompression();

		String test[] = {
			"", 
			" Tassen Tasse eine leer",
			"mein Hut hat 3 Ecken leer",
			"  ich K\u00f6nne",
			"Tassen  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer",
			"ich",
			"Quarktaschenversandhandelsvertetereinkaufskorb"+
			"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes",

			"                                                                                                                               ",
			
			"drei Tassen Tee sind leer. drei Tassen Tee sind leer. "+
			"drei Tassen Tee sind leer. drei Tassen Tee sind leer.",
			"Quarktaschenversandhandelsvertetereinkaufskorb"+
			"erlebnisbadespa\u00dfgef\u00e4hrtedesTodes1",
			"carefully ironic, bistum",
			"DELIVER IN PERSON"
		};
		StringBuilder sb = new StringBuilder();

		for( int i = 0; i < test.length; ++i ) {
			// A pair counts as correct only if decode exactly restores the original string.
			byte buf[] = wordBook.encode( test[ i ] );
			String text = wordBook.decode( buf );
			if( text.compareTo( test[ i ] ) != 0 ) {
				sb.append( "!!![Error] for :|" + text + "|\n" );
			} else {
				// The ratio is bytes per character. For example, 12 bytes for 24 characters prints
				// 0.5. An empty text divides by 1 instead of 0.
				sb.append( "Okay: ["+ buf.length +"/"+ text.length()+"="+
					(double)buf.length/(text.length() > 0? text.length(): 1) +
					"] |" + text + "|\n"
				);
			}
		}
		System.out.println( sb.toString() );
	}

}
